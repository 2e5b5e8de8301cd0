package ralrarex.android.core;

import java.util.Vector;

import ralrarex.android.c.a_2;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;

/**
 * The main loop: a stack of scenes; each step() is one frame of the top scene.
 * a(s) replaces the top, b(s) pushes over it, i() pops it.
 */
public class GameLoop
{
	// Bottom scene first.
	private final Vector<a_2> scenes = new Vector<a_2>();

	protected GameLoop()
	{
	}

	/** Starts over with first as the only scene. */
	public void setGameState(a_2 first)
	{
		c();
		scenes.add(first);
		first.a();
	}

	public int pendingCount()
	{
		return (scenes.size());
	}

	/** One frame: input, the top scene's update, its paint if it is still on the stack, then f(). */
	public void step()
	{
		e();
		a_2 top = currentScene();
		if(top != null)
		{
			top.b();
			if(scenes.contains(top))
			{
				Painter p = Screen.getInstance().getRenderer().begin();
				top.a(p);
			}
		}
		f();
	}

	/** The scene at i (bottom = 0) as text, for the error log. */
	public String getMessage(int i)
	{
		return (String.valueOf(scenes.get(i)));
	}

	/** Ends the loop: every scene leaves, so pendingCount() is 0. */
	public void stop()
	{
		c();
	}

	/** The top scene, or null. */
	public a_2 currentScene()
	{
		synchronized(scenes)
		{
			return (scenes.isEmpty() ? null : scenes.lastElement());
		}
	}

	/** Replaces the top scene with s: the old one leaves, s is entered. */
	public boolean a(a_2 s)
	{
		a_2 old = pop();
		if(old != null)
		{
			old.d();
		}
		scenes.add(s);
		return (s.a());
	}

	/** Pushes s over the top scene, which is covered. */
	public boolean b(a_2 s)
	{
		a_2 top = currentScene();
		if(top != null)
		{
			top.c();
		}
		scenes.add(s);
		return (s.a());
	}

	/** Pops the top scene, which leaves; the one below gets the next frames. False when empty. */
	public boolean i()
	{
		a_2 old = pop();
		return (old != null && old.d());
	}

	/** Empties the stack from the top; each scene leaves. */
	public void c()
	{
		a_2 old;
		while((old = pop()) != null)
		{
			old.d();
		}
	}

	/** Start of a frame: latches the input and gives its events to the top scene. */
	protected void e()
	{
		Screen screen = Screen.getInstance();
		screen.latch();
		a_2 top = currentScene();
		if(top == null)
		{
			return;
		}
		for(int bit = 0; bit < 32; bit++)
		{
			int mask = 1 << bit;
			if(screen.isKeyPressed(mask))
			{
				top.a(0, mask);
			}
			if(screen.isKeyReleased(mask))
			{
				top.a(1, mask);
			}
		}
		if(screen.hasFlag(1))
		{
			top.b(screen.x, screen.y);
		}
	}

	/** End of a frame: presents it. */
	protected void f()
	{
		Screen.getInstance().getRenderer().f();
	}

	private a_2 pop()
	{
		synchronized(scenes)
		{
			return (scenes.isEmpty() ? null : scenes.remove(scenes.size() - 1));
		}
	}
}
