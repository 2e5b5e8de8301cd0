package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ralrarex.android.core.GameLoop;

/** The app's activity: shows the Screen and runs the main loop on the "game" thread. */
public abstract class IApplication extends Activity implements AppScreen
{
	private static IApplication instance;

	private volatile int state;

	public static Activity getActivity()
	{
		return (instance);
	}

	/** The activity is reachable as soon as it has a context, so its storage can be read before onCreate. */
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		instance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		state = 1;
		Screen screen = Screen.getInstance();
		screen.attach(this);
		View view = screen.getView();
		setContentView(view);
		view.requestFocus();
		new Thread(this::runMainLoop, "game").start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		state = 2;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		state = 1;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		state = 3;
	}

	/** Runs the game until it ends; called on the game thread. */
	protected abstract void runMainLoop();

	public abstract void stopMainLoop();

	public abstract GameLoop getGameLoop();

	/** Called when the main loop has ended: finishes the activity. */
	protected void afterMainLoop()
	{
		state = 3;
		runOnUiThread(this::finish);
	}

	@Override
	public int getState()
	{
		return (state);
	}
}
