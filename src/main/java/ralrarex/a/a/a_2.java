package ralrarex.a.a;

/** Framework flag holder. */
public final class a_2
{
	/** Framework flag; the boot form toggles it on a key press. */
	public static boolean e;

	private a_2()
	{
	}
}
