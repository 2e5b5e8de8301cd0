package ralrarex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** A message box with an OK button. */
public final class MessageDialog
{
	private final int type;
	private final String title;
	private String message;

	/** Type 0 is information; other types show the alert icon. */
	public MessageDialog(int type, String title)
	{
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/** Shows the dialog on the UI thread; called from another thread it waits until it is dismissed. */
	public void show()
	{
		final Activity activity = IApplication.getActivity();
		final CountDownLatch closed = new CountDownLatch(1);
		Runnable open = () ->
		{
			try
			{
				new AlertDialog.Builder(activity)
						.setIcon(type == 0 ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton("OK", null)
						.setOnDismissListener(d -> closed.countDown())
						.show();
			}
			catch(RuntimeException e)
			{
				// A finishing activity cannot show it; the caller must not wait for ever.
				closed.countDown();
			}
		};
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			open.run();
			return;
		}
		activity.runOnUiThread(open);
		try
		{
			closed.await();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
