package ralrarex.android.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/**
 * Numbered data packs. Packs 1 and up are read-only assets of the app, entry e of pack p being
 * the asset "p/e.dat". Pack 0 is the writable store in the app's own storage, entry e being the
 * file store0/e.dat.
 */
public final class ResourceLoader
{
	private final int pack;
	// Entries allocate has handled so far; the next call handles this entry.
	private int allocated;

	private ResourceLoader(int pack)
	{
		this.pack = pack;
	}

	public static ResourceLoader getPack(int pack)
	{
		return (new ResourceLoader(pack));
	}

	private static File storeFile(int entry)
	{
		return (new File(IApplication.getActivity().getFilesDir(), "store0/" + entry + ".dat"));
	}

	public static InputStream open(int pack, int entry) throws IOException
	{
		if(pack == 0)
		{
			return (new FileInputStream(storeFile(entry)));
		}
		Context context = IApplication.getActivity();
		return (context.getAssets().open(pack + "/" + entry + ".dat"));
	}

	/** The whole entry. */
	public static byte[] load(int pack, int entry) throws IOException
	{
		InputStream in = open(pack, entry);
		try
		{
			return (StreamUtil.readAll(in));
		}
		finally
		{
			in.close();
		}
	}

	public byte[] read(int entry) throws IOException
	{
		return (load(pack, entry));
	}

	/**
	 * Store 0: creates the next entry (0 on the first call, then 1, ...) as size zero bytes. An
	 * entry file that already exists is left as it is.
	 */
	public void allocate(int size)
	{
		int entry = allocated++;
		if(storeFile(entry).exists())
		{
			return;
		}
		try
		{
			write(entry, new byte[size]);
		}
		catch(IOException ex)
		{
			throw (new RuntimeException(ex));
		}
	}

	/** Store 0: replaces the entry's contents with data. */
	public void write(int entry, byte[] data) throws IOException
	{
		File file = storeFile(entry);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}

	public boolean exists(int entry)
	{
		if(pack == 0)
		{
			return (storeFile(entry).exists());
		}
		try
		{
			open(pack, entry).close();
			return (true);
		}
		catch(IOException ex)
		{
			return (false);
		}
	}
}
