package ralrarex.android.util;

import java.util.HashMap;

/** Display texts looked up by key, from the text and softkey tables. */
public final class Localizer
{
	private static HashMap<String, String> table = new HashMap<String, String>();
	private static boolean localized;

	private Localizer()
	{
	}

	/** Rows of text.txt: row[0] key, row[1] text. Rows without a text are skipped. */
	public static void loadText(String[][] rows)
	{
		put(rows);
		if(rows.length > 0)
		{
			localized = true;
		}
	}

	/** Rows of softkey.txt: row[0] key, row[1] label; looked up like the texts. */
	public static void loadSoftkeys(String[][] rows)
	{
		put(rows);
	}

	private static void put(String[][] rows)
	{
		for(String[] row : rows)
		{
			if(row.length > 1)
			{
				table.put(row[0], row[1]);
			}
		}
	}

	/** The loaded text for the key, else the key itself. */
	public static String localize(String key)
	{
		String text = table.get(key);
		return (text != null ? text : key);
	}

	/** Whether a text table with at least one row is loaded. */
	public static boolean isLocalized()
	{
		return (localized);
	}
}
