/*
 * Performs blocking HTTP GET or POST requests and returns the body read in pieces. The result
 * code, message and failing URL of the latest call are kept in static fields for callers to read
 * afterwards. Score lookups are answered locally, and registration URLs run a license check
 * instead of a request. A response header starting with NG turns the reply into a server error
 * code and message.
 */
package ralrarex.android.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.license.LicenseChecker;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ChunkList;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtils;

public final class ServerClient
{
	private static int s_iResultCode;
	private static String s_objResultMessage = null;
	private static String s_sLastUrl = null;
	private static HttpURLConnection connection;

	protected ServerClient()
	{
	}

	public static int getResultCode()
	{
		return (s_iResultCode);
	}

	public static byte[] request(String url, byte[] post, boolean hasHeader) throws IOException
	{
		byte[][] ret = doRequest(url, post, hasHeader);
		return (ret[0]);
	}

	public static String getResultMessage()
	{
		return (s_objResultMessage);
	}

	private static byte[][] doRequest(String url, byte[] post, boolean hasHeader) throws IOException
	{
		// Score URLs return a fixed reply before the reset below, so the previous code and message
		// stay readable.
		if(url.indexOf("get_score.php") != -1)
		{
			byte[][] ret = {"OK\n0,0".getBytes()};
			return (ret);
		}
		s_iResultCode = 0;
		s_objResultMessage = null;
		s_sLastUrl = null;
		if(url.indexOf("regist.php") != -1)
		{
			// ライセンス認証。
			LicenseChecker lic = new LicenseChecker(IApplication.getActivity());
			lic.start();
			// Blocks the calling thread, polling every 50 ms until a listener callback sets
			// checked to 1.
			while(lic.getChecked() != 1)
			{
				try
				{
					Thread.sleep(50);
				}
				catch(Exception ex)
				{
				}
			}
			int err = lic.getErrorCode();
			// Error reason 4 maps to -98, and reasons 5 and 257 map to -99. Anything else,
			// including the initial Integer.MAX_VALUE, maps to -1, with the listener's message
			// appended when present.
			if(lic.getLicenseResult() != 1)
			{
				switch(err)
				{
				case 4:
					s_iResultCode = -98;
					s_objResultMessage = "发生服务错误。";
					break;
				case 5:
				case 257:
					s_iResultCode = -99;
					s_objResultMessage = "请确认通信信号状态。";
					break;
				default:
					s_iResultCode = -1;
					s_objResultMessage = Localizer.localize("认证失败。");
					String msg = lic.getErrorMessage();
					if(msg != null)
					{
						s_objResultMessage += "\n" + msg;
					}
					break;
				}
				throw new IOException();
			}
			// After a passed check this fixed reply is returned and no request is sent.
			byte[][] ret = {"1\n100".getBytes()};
			return (ret);
		}
		String sPipedUrl = url;
		int i = 0;
		// Every occurrence of the marker is replaced; searching from the start again terminates
		// because android_id does not contain the marker.
		while((i = sPipedUrl.indexOf("NULLGWDOCOMO")) != -1)
		{
			String sBuf = sPipedUrl.substring(0, i);
			sBuf += "android_id" + sPipedUrl.substring(i + "NULLGWDOCOMO".length());
			sPipedUrl = sBuf;
		}
		DataOutputStream in = null;
		DataInputStream out = null;
		try
		{
			URL server = new URL(sPipedUrl);
			if(post == null)
			{
				connection = (HttpURLConnection)server.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
			}
			else
			{
				connection = (HttpURLConnection)server.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				in = new DataOutputStream(connection.getOutputStream());
				StreamUtil.writeBytes(in, post);
				StreamUtil.writeInt(in, 1234567890);
				in.flush();
				in.close();
				in = null;
			}
			if(connection == null)
			{
				throw (new IOException());
			}
			connection.connect();
			int iLength = connection.getContentLength();
			// A missing Content-Length, reported as -1, fails the call because reading is driven
			// by the declared length.
			if(iLength < 0)
			{
				throw (new IOException());
			}
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw (new IOException());
			}
			out = new DataInputStream(connection.getInputStream());
			int iReaded = 0;
			// The first two bytes, plus a third when present, are consumed as a header and counted
			// in iReaded, so they never appear in the returned data.
			if(hasHeader && 2 <= iLength)
			{
				boolean bSuccess = false;
				byte b1 = StreamUtil.readByte(out);
				byte b2 = StreamUtil.readByte(out);
				iReaded += 2;
				if(3 <= iLength)
				{
					StreamUtil.readByte(out);
					iReaded++;
				}
				// An "NG" header carries an error code and a message line.
				if(b1 == (byte)'N' && b2 == (byte)'G')
				{
					// The rest of an NG body is decoded as Shift_JIS: line one is the result code,
					// and line two is the message with | turned into newlines.
					byte[] buf = StreamUtil.readBytes(out, iLength - iReaded);
					String[] msgs = StringUtils.split(new String(buf, "Shift_JIS"), "\n");
					if(0 < msgs.length)
					{
						// A non-numeric code throws NumberFormatException, which the generic catch
						// turns into -99.
						s_iResultCode = Integer.parseInt(msgs[0]);
					}
					if(1 < msgs.length)
					{
						s_objResultMessage = msgs[1].replace('|', '\n');
					}
					bSuccess = true;
				}
				// An NG reply always ends in IOException; the catch keeps the server's code unless
				// that code was 0.
				if(bSuccess)
				{
					throw (new IOException());
				}
			}
			ChunkList chunks = new ChunkList();
			// Each piece's length advances iReaded until the declared length has been collected.
			while(iReaded < iLength)
			{
				byte[] buf = StreamUtil.readBytes(out, iLength - iReaded);
				chunks.add(buf);
				iReaded += buf.length;
			}
			byte data[][];
			// An empty body still yields one zero-length array, so element 0 always exists for
			// request.
			if(chunks.size == 0)
			{
				data = new byte[1][0];
			}
			else
			{
				data = new byte[chunks.size][];
			}
			for(i = 0; i < chunks.size; i++)
			{
				data[i] = (byte[])chunks.items[i];
			}
			return (data);
		}
		catch(IOException ex)
		{
			// IOExceptions, including the deliberate ones above, default the code to -98 only when
			// none was set earlier.
			s_sLastUrl = sPipedUrl;
			if(s_iResultCode == 0)
			{
				s_iResultCode = -98;
			}
			throw (ex);
		}
		catch(Exception ex)
		{
			s_sLastUrl = sPipedUrl;
			// Any other exception overrides whatever code was set with -99.
			s_iResultCode = -99;
			throw (ex);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception ex)
				{
				}
			}
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(Exception ex)
				{
				}
			}
			if(connection != null)
			{
				try
				{
					connection.disconnect();
				}
				catch(Exception ex)
				{
				}
			}
			// connection is static, so it is cleared for the next call.
			connection = null;
		}
	}

	public static String getLastUrl()
	{
		return (s_sLastUrl);
	}
}
