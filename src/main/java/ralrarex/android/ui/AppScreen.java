package ralrarex.android.ui;

/** Something whose life-cycle state the main loop watches. */
public interface AppScreen
{
	/** 0 before start, 1 running, 2 paused, 3 destroyed or finishing. */
	int getState();
}
