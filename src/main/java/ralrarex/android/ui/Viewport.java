package ralrarex.android.ui;

/** The logical drawing area and its offset on the view. */
public final class Viewport
{
	// Made with the class, so the game and UI threads always share the one instance.
	private static final Viewport instance = new Viewport();

	// Read by the view on the UI thread.
	private volatile int offsetX;
	private volatile int offsetY;

	private Viewport()
	{
	}

	public static Viewport getInstance()
	{
		return (instance);
	}

	/** Moves the drawn buffer on the view by (x,y) logical pixels. */
	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	/** Logical width: the screen's, 240 at least. */
	public int getWidth()
	{
		return (Math.max(240, Screen.getInstance().getWidth()));
	}

	public int getHeight()
	{
		return (Screen.getInstance().getHeight());
	}

	/** Margin on each side of a centred 240-wide area. */
	public int getMarginX()
	{
		return ((getWidth() - 240) / 2);
	}

	public int getOffsetX()
	{
		return (offsetX);
	}

	public int getOffsetY()
	{
		return (offsetY);
	}
}
