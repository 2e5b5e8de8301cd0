package ralrarex.android.core;

import java.util.Vector;

import ralrarex.android.c.Scene;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;

/**
 * The main loop: a stack of scenes; each step() is one frame of the top scene.
 * replaceScene(s) replaces the top, pushScene(s) pushes over it, popScene() pops it.
 */
public class GameLoop
{
	// Bottom scene first.
	private final Vector<Scene> scenes = new Vector<Scene>();

	protected GameLoop()
	{
	}

	/** Starts over with first as the only scene. */
	public void setGameState(Scene first)
	{
		clearScenes();
		scenes.add(first);
		first.onEnter();
	}

	public int pendingCount()
	{
		return (scenes.size());
	}

	/** One frame: input, the top scene's update, its paint if it is still on the stack, then endFrame(). */
	public void step()
	{
		beginFrame();
		Scene top = currentScene();
		if(top != null)
		{
			top.update();
			if(scenes.contains(top))
			{
				Painter p = Screen.getInstance().getRenderer().begin();
				top.paint(p);
			}
		}
		endFrame();
	}

	/** The scene at i (bottom = 0) as text, for the error log. */
	public String getMessage(int i)
	{
		return (String.valueOf(scenes.get(i)));
	}

	/** Ends the loop: every scene leaves, so pendingCount() is 0. */
	public void stop()
	{
		clearScenes();
	}

	/** The top scene, or null. */
	public Scene currentScene()
	{
		synchronized(scenes)
		{
			return (scenes.isEmpty() ? null : scenes.lastElement());
		}
	}

	/** Replaces the top scene with s: the old one leaves, s is entered. */
	public boolean replaceScene(Scene s)
	{
		Scene old = pop();
		if(old != null)
		{
			old.onLeave();
		}
		scenes.add(s);
		return (s.onEnter());
	}

	/** Pushes s over the top scene, which is covered. */
	public boolean pushScene(Scene s)
	{
		Scene top = currentScene();
		if(top != null)
		{
			top.onCover();
		}
		scenes.add(s);
		return (s.onEnter());
	}

	/** Pops the top scene, which leaves; the one below gets the next frames. False when empty. */
	public boolean popScene()
	{
		Scene old = pop();
		return (old != null && old.onLeave());
	}

	/** Empties the stack from the top; each scene leaves. */
	public void clearScenes()
	{
		Scene old;
		while((old = pop()) != null)
		{
			old.onLeave();
		}
	}

	/** Start of a frame: latches the input and gives its events to the top scene. */
	protected void beginFrame()
	{
		Screen screen = Screen.getInstance();
		screen.latch();
		Scene top = currentScene();
		if(top == null)
		{
			return;
		}
		for(int bit = 0; bit < 32; bit++)
		{
			int mask = 1 << bit;
			if(screen.isKeyPressed(mask))
			{
				top.onKey(0, mask);
			}
			if(screen.isKeyReleased(mask))
			{
				top.onKey(1, mask);
			}
		}
		if(screen.hasFlag(1))
		{
			top.onTouch(screen.x, screen.y);
		}
	}

	/** End of a frame: presents it. */
	protected void endFrame()
	{
		Screen.getInstance().getRenderer().present();
	}

	private Scene pop()
	{
		synchronized(scenes)
		{
			return (scenes.isEmpty() ? null : scenes.remove(scenes.size() - 1));
		}
	}
}
