package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian binary reads and writes for save data and HTTP bodies: int 4 bytes, short 2,
 * boolean and byte 1. A String is an int byte count followed by its UTF-8 bytes.
 */
public final class StreamUtil
{
	private StreamUtil()
	{
	}

	// One unsigned byte; the end of the stream is an error.
	private static int next(InputStream in) throws IOException
	{
		int b = in.read();
		if(b < 0)
		{
			throw (new EOFException());
		}
		return (b);
	}

	// next(in) for the readers that declare no IOException: it comes wrapped in a RuntimeException.
	private static int nextUnchecked(InputStream in)
	{
		try
		{
			return (next(in));
		}
		catch(IOException ex)
		{
			throw (new RuntimeException(ex));
		}
	}

	public static int readInt(InputStream in)
	{
		return ((nextUnchecked(in) << 24) | (nextUnchecked(in) << 16) | (nextUnchecked(in) << 8) | nextUnchecked(in));
	}

	public static short readShort(InputStream in)
	{
		return ((short)((nextUnchecked(in) << 8) | nextUnchecked(in)));
	}

	public static boolean readBoolean(InputStream in)
	{
		return (nextUnchecked(in) != 0);
	}

	public static String readString(InputStream in)
	{
		byte[] buf = new byte[readInt(in)];
		for(int i = 0; i < buf.length; i++)
		{
			buf[i] = (byte)nextUnchecked(in);
		}
		return (new String(buf, StandardCharsets.UTF_8));
	}

	public static byte readByte(InputStream in) throws IOException
	{
		return ((byte)next(in));
	}

	/** Reads what the stream has ready, at most max bytes and at least one. */
	public static byte[] readBytes(InputStream in, int max) throws IOException
	{
		byte[] buf = new byte[max];
		int n = in.read(buf, 0, max);
		if(n < 0)
		{
			throw (new EOFException());
		}
		if(n == max)
		{
			return (buf);
		}
		byte[] ret = new byte[n];
		System.arraycopy(buf, 0, ret, 0, n);
		return (ret);
	}

	/** Reads the stream to its end. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while((n = in.read(buf)) >= 0)
		{
			out.write(buf, 0, n);
		}
		return (out.toByteArray());
	}

	public static void writeInt(OutputStream out, int v) throws IOException
	{
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeShort(OutputStream out, short v) throws IOException
	{
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeBoolean(OutputStream out, boolean v) throws IOException
	{
		out.write(v ? 1 : 0);
	}

	public static void writeString(OutputStream out, String s) throws IOException
	{
		byte[] buf = s.getBytes(StandardCharsets.UTF_8);
		writeInt(out, buf.length);
		out.write(buf);
	}

	/** Writes the bytes as they are, with no length before them. */
	public static void writeBytes(OutputStream out, byte[] data) throws IOException
	{
		out.write(data);
	}
}
