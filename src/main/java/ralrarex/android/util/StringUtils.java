package ralrarex.android.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class StringUtils
{
	private StringUtils()
	{
	}

	/** Every field between separators, in order; empty fields, a trailing one too, are kept. */
	public static String[] split(String s, String sep)
	{
		return (split(s, sep, false));
	}

	/** As split(s, sep); with trim each field loses surrounding whitespace such as '\r'. */
	public static String[] split(String s, String sep, boolean trim)
	{
		ArrayList<String> fields = new ArrayList<String>();
		int start = 0;
		int i;
		while((i = s.indexOf(sep, start)) != -1)
		{
			fields.add(s.substring(start, i));
			start = i + sep.length();
		}
		fields.add(s.substring(start));
		String[] ret = fields.toArray(new String[fields.size()]);
		if(trim)
		{
			for(i = 0; i < ret.length; i++)
			{
				ret[i] = ret[i].trim();
			}
		}
		return (ret);
	}

	/**
	 * The lines of a UTF-8 text entry, each without a trailing '\r'; empty lines are skipped.
	 * Null when the archive has no such entry.
	 */
	public static String[] readLines(ResourceArchive a, String entry) throws IOException
	{
		InputStream in;
		try
		{
			in = a.open(entry);
		}
		catch(FileNotFoundException ex)
		{
			return (null);
		}
		String text = new String(StreamUtil.readAll(in), StandardCharsets.UTF_8);
		in.close();
		ArrayList<String> lines = new ArrayList<String>();
		for(String line : split(text, "\n"))
		{
			if(line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			if(line.length() > 0)
			{
				lines.add(line);
			}
		}
		return (lines.toArray(new String[lines.size()]));
	}

	/**
	 * Replaces <0>, <1> ... in the template with the tab-separated fields of args, for example
	 * fill("<1> on <0>", "3F\tShop") gives "Shop on 3F". Null args leave the template as it is.
	 */
	public static String fill(String template, String args)
	{
		if(args == null)
		{
			return (template);
		}
		String[] fields = split(args, "\t");
		for(int i = 0; i < fields.length; i++)
		{
			template = template.replace("<" + i + ">", fields[i]);
		}
		return (template);
	}
}
