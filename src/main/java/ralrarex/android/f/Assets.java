package ralrarex.android.f;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/** Loads named assets of the app. */
public final class Assets
{
	private Assets()
	{
	}

	/** The whole asset, e.g. "load.dat"; an unreadable asset gives a RuntimeException. */
	public static byte[] read(String assetName)
	{
		try
		{
			InputStream in = IApplication.getActivity().getAssets().open(assetName);
			try
			{
				return (StreamUtil.readAll(in));
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException ex)
		{
			throw (new RuntimeException(ex));
		}
	}
}
