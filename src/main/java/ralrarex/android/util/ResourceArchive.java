package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A zip archive of named entries, read whole into memory when it is opened. */
public final class ResourceArchive
{
	private HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

	/** Reads every entry of the zip, then closes the stream. */
	public ResourceArchive(InputStream in) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(in);
		try
		{
			ZipEntry e;
			while((e = zip.getNextEntry()) != null)
			{
				if(!e.isDirectory())
				{
					entries.put(e.getName(), StreamUtil.readAll(zip));
				}
			}
		}
		finally
		{
			zip.close();
		}
	}

	public ResourceArchive(byte[] data) throws IOException
	{
		this(new ByteArrayInputStream(data));
	}

	/** The entry's bytes as a stream; FileNotFoundException when the archive has no such entry. */
	public InputStream open(String entry) throws IOException
	{
		byte[] data = entries.get(entry);
		if(data == null)
		{
			throw (new FileNotFoundException(entry));
		}
		return (new ByteArrayInputStream(data));
	}

	// Drops the entries read into memory.
	public void close()
	{
		entries.clear();
	}
}
