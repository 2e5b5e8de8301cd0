package ralrarex.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** Draws on one Canvas with one Paint: colour, blend alpha, origin and clip are kept here. */
public final class Painter
{
	private final Canvas canvas;
	private final Paint paint = new Paint();
	// Save count of the canvas state at construction; origin and clip are applied over it.
	private final int baseCount;
	private final Rect src = new Rect();
	private final RectF dst = new RectF();
	private int color = 0xFF000000;
	private int alpha = 255;
	private int originX;
	private int originY;
	// Clip in canvas coordinates (origin already added), or null for none.
	private RectF clip;

	public Painter(Canvas canvas)
	{
		this.canvas = canvas;
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(12.0F);
		paint.setColor(color);
		baseCount = canvas.save();
	}

	/** An opaque ARGB colour. */
	public static int rgb(int r, int g, int b)
	{
		return (Color.rgb(r & 0xFF, g & 0xFF, b & 0xFF));
	}

	public void setColor(int color)
	{
		this.color = color;
		paint.setColor(color);
		if(alpha != 255)
		{
			paint.setAlpha(alpha);
		}
	}

	public void fillRect(float x, float y, float w, float h)
	{
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/** Outline of the rectangle from (x,y) to (x+w,y+h). */
	public void drawRect(float x, float y, float w, float h)
	{
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + w, y + h, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawImage(ImageResource img, float x, float y)
	{
		canvas.drawBitmap(img.getBitmap(), x, y, paint);
	}

	/** Draws the w x h part of img at (sx,sy) to (dx,dy). */
	public void drawRegion(ImageResource img, float dx, float dy, int sx, int sy, int w, int h)
	{
		src.set(sx, sy, sx + w, sy + h);
		dst.set(dx, dy, dx + w, dy + h);
		canvas.drawBitmap(img.getBitmap(), src, dst, paint);
	}

	/** Text with its baseline-left corner at (x,y). */
	public void drawString(String s, float x, float y)
	{
		canvas.drawText(s, x, y, paint);
	}

	/** Text on the baseline y; anchor 1 centres it on x, 8 ends it at x, otherwise it starts at x. */
	public void drawString(String s, int x, int y, int anchor)
	{
		float left = x;
		if((anchor & 1) != 0)
		{
			left -= paint.measureText(s) / 2.0F;
		}
		else if((anchor & 8) != 0)
		{
			left -= paint.measureText(s);
		}
		canvas.drawText(s, left, y, paint);
	}

	/** Mode 1 draws images and fills with alpha srcA; any other mode draws opaque. */
	public void setBlend(int mode, int srcA, int dstA)
	{
		alpha = (mode == 1 ? srcA & 0xFF : 255);
		paint.setColor(color);
		paint.setAlpha(alpha);
	}

	/** Limits drawing to the rectangle, given relative to the current origin. */
	public void setClip(float x, float y, float w, float h)
	{
		clip = new RectF(originX + x, originY + y, originX + x + w, originY + y + h);
		apply();
	}

	public void clearClip()
	{
		clip = null;
		apply();
	}

	/** Everything drawn after this is moved by (x,y); (0,0) draws at the canvas's own origin again. */
	public void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
		apply();
	}

	// Restores the canvas state saved at construction and applies clip and origin anew.
	private void apply()
	{
		canvas.restoreToCount(baseCount);
		canvas.save();
		if(clip != null)
		{
			canvas.clipRect(clip);
		}
		canvas.translate(originX, originY);
	}
}
