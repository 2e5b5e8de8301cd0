package ralrarex.android.core.math;

public final class MathUtils
{
	private MathUtils()
	{
	}

	/** Sine of an angle given in degrees, so sin(90) is 1. */
	public static float sin(float degrees)
	{
		return ((float)Math.sin(Math.toRadians(degrees)));
	}
}
