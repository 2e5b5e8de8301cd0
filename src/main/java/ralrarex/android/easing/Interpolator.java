/*
 * Maps a step within a period onto a value between two endpoints, using a straight line plus a
 * sine term scaled by a slack amount. The int and float versions take the same steps, and both
 * clamp the result to the endpoints.
 */
package ralrarex.android.easing;

import ralrarex.android.core.math.MathUtils;

public final class Interpolator
{
	private Interpolator()
	{
	}

	public static int interpolateInt(int iMinValue, int iMaxValue, int iTotalPeriod, int iPeriod, int iSlack)
	{
		int p = 0;
		// Before the start the result is the first endpoint, and at or past the end it is the
		// second. So a total period of zero or less never reaches the division below.
		if(iPeriod < 0)
		{
			p = iMinValue;
		}
		else
		{
			if(iPeriod >= iTotalPeriod)
			{
				p = iMaxValue;
			}
			else
			{
				float period = (float)iPeriod / (float)iTotalPeriod;
				// The PI factors cancel, so angle is period times 180: step 5 of 10 gives period
				// 0.5 and angle 90.
				float angle = (float)Math.PI * period * (float)180 / (float)Math.PI;
				float sin = MathUtils.sin(angle);
				// iSlack is an int divided by a float literal, so this is float division and a
				// slack of 1 is not truncated to 0.
				float acc = sin * (iSlack / 314.15927f);
				// With slack 0 the sine term is zero and the result is linear, so endpoints 0 and
				// 100 at period 0.5 give 50; the cast truncates toward zero.
				p = (int)((period + acc) * (iMaxValue - iMinValue) + iMinValue);
				// Clamping keeps any sine overshoot between the two endpoints, whichever of them
				// is larger.
				if(iMinValue < iMaxValue)
				{
					if(p < iMinValue)
					{
						p = iMinValue;
					}
					if(p > iMaxValue)
					{
						p = iMaxValue;
					}
				}
				else
				{
					if(p > iMinValue)
					{
						p = iMinValue;
					}
					if(p < iMaxValue)
					{
						p = iMaxValue;
					}
				}
			}
		}
		return (p);
	}

	public static float interpolateFloat(float iMinValue, float iMaxValue, float iTotalPeriod, float iPeriod, float iSlack)
	{
		float p = 0;
		if(iPeriod < 0)
		{
			p = iMinValue;
		}
		else
		{
			if(iPeriod >= iTotalPeriod)
			{
				p = iMaxValue;
			}
			else
			{
				// Same steps as interpolateInt, except that the result keeps its fraction.
				float period = (float)iPeriod / (float)iTotalPeriod;
				float angle = (float)Math.PI * period * (float)180 / (float)Math.PI;
				float sin = MathUtils.sin(angle);
				float acc = sin * (iSlack / 314.15927f);
				p = ((float)(period + acc) * (float)(iMaxValue - iMinValue) + iMinValue);
				if(iMinValue < iMaxValue)
				{
					if(p < iMinValue)
					{
						p = iMinValue;
					}
					if(p > iMaxValue)
					{
						p = iMaxValue;
					}
				}
				else
				{
					if(p > iMinValue)
					{
						p = iMinValue;
					}
					if(p < iMaxValue)
					{
						p = iMaxValue;
					}
				}
			}
		}
		return (p);
	}
}
