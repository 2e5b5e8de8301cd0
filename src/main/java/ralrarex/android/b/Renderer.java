package ralrarex.android.b;

import android.graphics.Canvas;

import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;

/** Renderer: hands out painters for the screen's back buffer and for images, and presents frames. */
public final class Renderer
{
	private final Screen screen;
	private final Painter painter;

	/** Renderer of the screen; painter draws into its back buffer. */
	public Renderer(Screen screen, Painter painter)
	{
		this.screen = screen;
		this.painter = painter;
	}

	/** Presents the back buffer: the view redraws with it. */
	public void present()
	{
		screen.present();
	}

	/** A painter drawing into img. */
	public Painter obtain(ImageResource img)
	{
		return (new Painter(new Canvas(img.getBitmap())));
	}

	/** Ends a painter from obtain(): its canvas gets back the state it had when obtained. */
	public void release(Painter p)
	{
		p.clearClip();
		p.setOrigin(0, 0);
	}

	/** The back buffer's painter, cleared with the background colour, with no origin, clip or blend. */
	public Painter begin()
	{
		painter.clearClip();
		painter.setOrigin(0, 0);
		painter.setBlend(0, 255, 0);
		painter.setColor(screen.getBackground());
		painter.fillRect(0.0F, 0.0F, screen.getWidth(), screen.getHeight());
		return (painter);
	}
}
