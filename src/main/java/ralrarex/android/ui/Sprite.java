package ralrarex.android.ui;

/** Frames made of image parts; each part is a rectangle of one image drawn at an offset. */
public final class Sprite
{
	// parts[frame] = {image, sx, sy, w, h, dx, dy} for each part, in drawing order.
	int[][][] parts = new int[0][][];

	/** Draws the parts of the frame with (x,y) as the sprite's origin. */
	public void draw(Painter p, float x, float y, ImageResource[] images, int frame)
	{
		for(int[] part : parts[frame])
		{
			p.drawRegion(images[part[0]], x + part[5], y + part[6], part[1], part[2], part[3], part[4]);
		}
	}
}
