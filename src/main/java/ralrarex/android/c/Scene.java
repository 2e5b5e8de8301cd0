package ralrarex.android.c;

import ralrarex.android.ui.Painter;
import ralrarex.android.util.Localizer;

/**
 * A scene on the GameLoop's stack. The loop calls onEnter() when it is entered, onCover() when another scene
 * covers it, onLeave() when it leaves, and, while it is on top, update() and paint() once a frame and
 * onKey() / onTouch() for key and touch events.
 */
public class Scene
{
	private final int id;
	/** Soft-key labels: [0] left, [1] right. */
	public String[] softLabels = new String[2];

	public Scene(int id)
	{
		this.id = id;
	}

	/** Scene type id. */
	public int getId()
	{
		return (id);
	}

	/** Entered. */
	public boolean onEnter()
	{
		return (true);
	}

	/** Per-frame update. */
	public boolean update()
	{
		return (true);
	}

	/** Paints the frame; the base resets origin and clip. */
	public void paint(Painter p)
	{
		p.setOrigin(0, 0);
		p.clearClip();
	}

	/** Key event: 0 pressed, 1 released, for the key mask; the base handles none and gives 0. */
	public int onKey(int event, int key)
	{
		return (0);
	}

	/** Touch went down at (x,y); the base takes it as the select key. */
	public void onTouch(int x, int y)
	{
		onKey(0, 1048576);
	}

	/** Covered by another scene. */
	public boolean onCover()
	{
		return (true);
	}

	/** Left the stack. */
	public boolean onLeave()
	{
		return (true);
	}

	/** Sets the soft-key labels, localized. */
	public void setSoftKeys(String left, String right)
	{
		softLabels[0] = Localizer.localize(left);
		softLabels[1] = Localizer.localize(right);
	}
}
