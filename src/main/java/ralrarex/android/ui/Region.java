package ralrarex.android.ui;

/** A strip of equal cells over one image; frame n is the n-th cell. */
public final class Region
{
	private final int cellWidth;
	private final int cellHeight;
	// 0 = cells counted from the left edge, 1 = from the right edge.
	private int mode;

	Region(int cellWidth, int cellHeight)
	{
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	/** Back to the start state: cells counted from the left. */
	public void reset()
	{
		mode = 0;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void draw(Painter p, int x, int y, ImageResource img, int frame)
	{
		int sx = frame * cellWidth;
		if(mode == 1)
		{
			sx = img.getWidth() - (frame + 1) * cellWidth;
		}
		p.drawRegion(img, x, y, sx, 0, cellWidth, cellHeight);
	}
}
