package ralrarex.core.config;

/** Debug switches. */
public final class DebugConfig
{
	/** Debug level; 1 makes the map draw its floor labels. */
	public static int level;

	private DebugConfig()
	{
	}
}
