package ralrarex.android.util;

/** Bit-mask helpers; the second argument is always a mask such as 1, 2, 4 or 1 << n. */
public final class BitFlags
{
	private BitFlags()
	{
	}

	// True when any bit of the mask is set in v.
	public static boolean isSet(int v, int mask)
	{
		return ((v & mask) != 0);
	}

	public static int set(int v, int mask)
	{
		return (v | mask);
	}

	public static int clear(int v, int mask)
	{
		return (v & ~mask);
	}
}
