package ralrarex.android.c;

import ralrarex.android.ui.Painter;
import ralrarex.android.util.Localizer;

/**
 * A scene on the GameLoop's stack. The loop calls a() when it is entered, c() when another scene
 * covers it, d() when it leaves, and, while it is on top, b() and a(Painter) once a frame and
 * a(int,int) / b(int,int) for key and touch events.
 */
public class a_2
{
	private final int id;
	/** Soft-key labels: [0] left, [1] right. */
	public String[] softLabels = new String[2];

	public a_2(int id)
	{
		this.id = id;
	}

	/** Scene type id. */
	public int getId()
	{
		return (id);
	}

	/** Entered. */
	public boolean a()
	{
		return (true);
	}

	/** Per-frame update. */
	public boolean b()
	{
		return (true);
	}

	/** Paints the frame; the base resets origin and clip. */
	public void a(Painter p)
	{
		p.setOrigin(0, 0);
		p.clearClip();
	}

	/** Key event: 0 pressed, 1 released, for the key mask; the base handles none and gives 0. */
	public int a(int event, int key)
	{
		return (0);
	}

	/** Touch went down at (x,y); the base takes it as the select key. */
	public void b(int x, int y)
	{
		a(0, 1048576);
	}

	/** Covered by another scene. */
	public boolean c()
	{
		return (true);
	}

	/** Left the stack. */
	public boolean d()
	{
		return (true);
	}

	/** Sets the soft-key labels, localized. */
	public void c(String left, String right)
	{
		softLabels[0] = Localizer.localize(left);
		softLabels[1] = Localizer.localize(right);
	}
}
