/*
 * Holds the outcome of one license check that reports back through a LicenseListener, which writes
 * the package-private fields. Callers run start and then poll getChecked until it reads 1.
 */
package ralrarex.android.license;

import android.app.Activity;

import com.android.vending.licensing.j;
import com.android.vending.licensing.l;
import com.android.vending.licensing.o;

public final class LicenseChecker
{
	private o checker;
	private l callback;
	int checked;
	int licenseResult;
	int errorCode;
	String errorMessage;

	public LicenseChecker(Activity activity)
	{
		this.callback = new LicenseListener(this);
		this.checked = 0;
		this.licenseResult = 2;
		this.checker = new o(activity, new j(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	}

	public final void start()
	{
		this.checked = 0;
		this.licenseResult = 2;
		// Integer.MAX_VALUE means no error reason has been reported yet.
		this.errorCode = Integer.MAX_VALUE;

		this.checker.a(this.callback);
	}

	public final int getChecked()
	{
		return this.checked;
	}

	public final int getLicenseResult()
	{
		return this.licenseResult;
	}

	public final int getErrorCode()
	{
		return this.errorCode;
	}

	public final String getErrorMessage()
	{
		return this.errorMessage;
	}
}
