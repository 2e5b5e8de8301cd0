package ralrarex.android.ui;

import android.graphics.Bitmap;

/** An image: a Bitmap that painters draw and draw into. */
public final class ImageResource
{
	private final Bitmap bitmap;

	public ImageResource(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/** A new transparent w x h image. */
	public static ImageResource create(int w, int h)
	{
		return (new ImageResource(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
	}

	public int getWidth()
	{
		return (bitmap.getWidth());
	}

	public int getHeight()
	{
		return (bitmap.getHeight());
	}

	public Bitmap getBitmap()
	{
		return (bitmap);
	}
}
