/*
 * Writes each reported result into its LicenseChecker. Three callbacks set checked to 1 with
 * licenseResult 0, 1 or 2, while the int form only records the error code and leaves checked
 * unchanged.
 */
package ralrarex.android.license;

import com.android.vending.licensing.l;
import com.android.vending.licensing.r;

final class LicenseListener implements l
{
	private LicenseChecker owner;

	LicenseListener(LicenseChecker owner)
	{
		this.owner = owner;
	}

	@Override
	public final void a(int iReason)
	{
		this.owner.errorCode = iReason;
	}

	@Override
	public final void a(r data)
	{
		this.owner.checked = 1;
		this.owner.licenseResult = 0;
		this.owner.errorMessage = data.toString();
	}

	@Override
	public final void a()
	{
		this.owner.checked = 1;
		this.owner.licenseResult = 1;
	}

	@Override
	public final void b()
	{
		this.owner.checked = 1;
		this.owner.licenseResult = 2;
	}
}
