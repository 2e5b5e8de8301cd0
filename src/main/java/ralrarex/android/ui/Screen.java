package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ralrarex.android.b.Renderer;

/**
 * The display and input surface: a 240x400 back buffer that the game thread draws into, shown
 * scaled on its own View, and the key and touch state of the current frame.
 * Keys are masks: LEFT 65536, UP 131072, RIGHT 262144, DOWN 524288, SELECT 1048576, digit n 1<<n,
 * '*' 1024, '#' 2048, soft keys 4194304 (left) and 8388608 (right).
 * Touch flags: 1 went down this frame, 16 held, 2 released this frame.
 */
public final class Screen
{
	private static Screen instance;

	private static final int WIDTH = 240;
	private static final int HEIGHT = 400;

	private final ImageResource buffer = ImageResource.create(WIDTH, HEIGHT);
	// Copy of the last presented frame; the view draws it while holding its lock.
	private final ImageResource shown = ImageResource.create(WIDTH, HEIGHT);
	private final Canvas shownCanvas = new Canvas(shown.getBitmap());
	private final Renderer renderer = new Renderer(this, new Painter(new Canvas(buffer.getBitmap())));
	private Activity activity;
	private volatile View view;
	private volatile int background = 0xFF000000;

	// Raw input: written by the UI thread, read by latch() on the game thread, under this lock.
	private final Object inputLock = new Object();
	private int rawHeld;
	private int rawDown;
	private int rawUp;
	private boolean rawTouching;
	private boolean rawTouchDown;
	private boolean rawTouchUp;
	private int rawX;
	private int rawY;

	// State of the current frame, set by latch().
	private int held;
	private int pressed;
	private int released;
	private int touchFlags;
	/** Touch position in logical coordinates. */
	public int x;
	public int y;

	private Screen(Activity activity)
	{
		this.activity = activity;
	}

	public static Screen getInstance()
	{
		if(instance == null)
		{
			instance = new Screen(IApplication.getActivity());
		}
		return (instance);
	}

	/** The view that shows the screen; made for the owning activity on first use. */
	public View getView()
	{
		if(view == null)
		{
			view = new ScreenView(activity != null ? activity : IApplication.getActivity());
		}
		return (view);
	}

	public int getWidth()
	{
		return (WIDTH);
	}

	public int getHeight()
	{
		return (HEIGHT);
	}

	/** Held key bits. */
	public int getFlags()
	{
		return (held);
	}

	public boolean isKeyHeld(int mask)
	{
		return ((held & mask) != 0);
	}

	/** Whether a key of the mask went down since the previous frame. */
	public boolean isKeyPressed(int mask)
	{
		return ((pressed & mask) != 0);
	}

	public boolean isKeyReleased(int mask)
	{
		return ((released & mask) != 0);
	}

	/** Touch flags of this frame. */
	public boolean hasFlag(int mask)
	{
		return ((touchFlags & mask) != 0);
	}

	/** Colour of the area around the buffer and of each cleared frame. */
	public void setBackground(int rgb)
	{
		background = rgb;
	}

	public int getBackground()
	{
		return (background);
	}

	/** Binds the screen to the app; a view made for another activity is dropped for a new one. */
	public void attach(IApplication app)
	{
		if(activity != app)
		{
			activity = app;
			view = null;
		}
	}

	public void clearKeys()
	{
		held = 0;
		pressed = 0;
		released = 0;
	}

	public void clearTouch()
	{
		touchFlags = 0;
	}

	/** Drops the key and touch events not yet latched. */
	public void flush()
	{
		synchronized(inputLock)
		{
			rawDown = 0;
			rawUp = 0;
			rawTouchDown = false;
			rawTouchUp = false;
		}
	}

	public Renderer getRenderer()
	{
		return (renderer);
	}

	/** Turns the events since the last call into this frame's key and touch state. */
	public void latch()
	{
		synchronized(inputLock)
		{
			held = rawHeld;
			pressed = rawDown;
			released = rawUp;
			rawDown = 0;
			rawUp = 0;
			touchFlags = (rawTouchDown ? 1 : 0) | (rawTouching ? 16 : 0) | (rawTouchUp ? 2 : 0);
			rawTouchDown = false;
			rawTouchUp = false;
			x = rawX;
			y = rawY;
		}
	}

	/** Hands the back buffer to the view and asks it to redraw. */
	public void present()
	{
		synchronized(shown)
		{
			shownCanvas.drawBitmap(buffer.getBitmap(), 0.0F, 0.0F, null);
		}
		View v = view;
		if(v != null)
		{
			v.postInvalidate();
		}
	}

	// Key mask of an Android key code, 0 for keys the game does not use.
	private static int keyMask(int keyCode)
	{
		if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
		{
			return (1 << (keyCode - KeyEvent.KEYCODE_0));
		}
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return (65536);
			case KeyEvent.KEYCODE_DPAD_UP:
				return (131072);
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return (262144);
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return (524288);
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return (1048576);
			case KeyEvent.KEYCODE_STAR:
				return (1024);
			case KeyEvent.KEYCODE_POUND:
				return (2048);
			case KeyEvent.KEYCODE_SOFT_LEFT:
				return (4194304);
			case KeyEvent.KEYCODE_SOFT_RIGHT:
			case KeyEvent.KEYCODE_BACK:
				return (8388608);
			default:
				return (0);
		}
	}

	/** Shows the whole buffer scaled to fit the view, centred across it, moved by the Viewport offset. */
	private final class ScreenView extends View
	{
		ScreenView(Context context)
		{
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		private float scale()
		{
			return (Math.min(getWidth() / (float) WIDTH, getHeight() / (float) HEIGHT));
		}

		// Left edge of the buffer drawn at that scale.
		private float left(float scale)
		{
			return ((getWidth() - WIDTH * scale) / 2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			Viewport viewport = Viewport.getInstance();
			float scale = scale();
			canvas.drawColor(background);
			canvas.save();
			canvas.translate(left(scale), 0.0F);
			canvas.scale(scale, scale);
			canvas.translate(viewport.getOffsetX(), viewport.getOffsetY());
			synchronized(shown)
			{
				canvas.drawBitmap(shown.getBitmap(), 0.0F, 0.0F, null);
			}
			canvas.restore();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			int mask = keyMask(keyCode);
			if(mask == 0)
			{
				return (super.onKeyDown(keyCode, event));
			}
			synchronized(inputLock)
			{
				if(event.getRepeatCount() == 0)
				{
					rawDown |= mask;
				}
				rawHeld |= mask;
			}
			return (true);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			int mask = keyMask(keyCode);
			if(mask == 0)
			{
				return (super.onKeyUp(keyCode, event));
			}
			synchronized(inputLock)
			{
				rawHeld &= ~mask;
				rawUp |= mask;
			}
			return (true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			Viewport viewport = Viewport.getInstance();
			float scale = scale();
			synchronized(inputLock)
			{
				rawX = (int) ((event.getX() - left(scale)) / scale) - viewport.getOffsetX();
				rawY = (int) (event.getY() / scale) - viewport.getOffsetY();
				switch(event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						rawTouching = true;
						rawTouchDown = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						rawTouching = false;
						rawTouchUp = true;
						break;
					default:
						break;
				}
			}
			return (true);
		}
	}
}
