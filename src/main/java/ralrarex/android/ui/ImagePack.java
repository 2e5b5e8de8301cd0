package ralrarex.android.ui;

import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ralrarex.android.util.StreamUtil;

/** Image pack: the images of a zip with the sprites and regions drawn from them. */
public final class ImagePack
{
	public ImageResource[] images = new ImageResource[0];
	public Sprite[] sprites = new Sprite[0];
	public Region[] regions = new Region[0];

	/**
	 * Loads a zip: "<i>.png" becomes images[i]; sprites.txt has one part a line (sprite, frame, image,
	 * sx, sy, w, h, dx, dy), regions.txt one region a line (region, cellW, cellH), tab-separated.
	 */
	public void load(byte[] data)
	{
		HashMap<Integer, ImageResource> pngs = new HashMap<Integer, ImageResource>();
		String spriteText = null;
		String regionText = null;
		try
		{
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
			ZipEntry entry;
			while((entry = in.getNextEntry()) != null)
			{
				String name = entry.getName();
				name = name.substring(name.lastIndexOf('/') + 1);
				byte[] bytes = StreamUtil.readAll(in);
				if(name.endsWith(".png"))
				{
					pngs.put(Integer.parseInt(name.substring(0, name.length() - 4)),
							new ImageResource(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
				}
				else if(name.equals("sprites.txt"))
				{
					spriteText = new String(bytes, StandardCharsets.UTF_8);
				}
				else if(name.equals("regions.txt"))
				{
					regionText = new String(bytes, StandardCharsets.UTF_8);
				}
			}
			in.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}

		int count = 0;
		for(int i : pngs.keySet())
		{
			count = Math.max(count, i + 1);
		}
		images = new ImageResource[count];
		for(int i : pngs.keySet())
		{
			images[i] = pngs.get(i);
		}
		sprites = (spriteText == null ? new Sprite[0] : readSprites(rows(spriteText)));
		regions = (regionText == null ? new Region[0] : readRegions(rows(regionText)));
	}

	/** Releases the pack: recycles the bitmaps and empties the arrays. */
	public void release()
	{
		for(ImageResource img : images)
		{
			if(img != null)
			{
				img.getBitmap().recycle();
			}
		}
		Arrays.fill(images, null);
		Arrays.fill(sprites, null);
		Arrays.fill(regions, null);
	}

	// Non-empty lines as int fields; a line may end in '\r'.
	private static ArrayList<int[]> rows(String text)
	{
		ArrayList<int[]> rows = new ArrayList<int[]>();
		for(String line : text.split("\n"))
		{
			line = line.trim();
			if(line.length() == 0)
			{
				continue;
			}
			String[] fields = line.split("\t");
			int[] row = new int[fields.length];
			for(int i = 0; i < fields.length; i++)
			{
				row[i] = Integer.parseInt(fields[i].trim());
			}
			rows.add(row);
		}
		return (rows);
	}

	// Length of an array indexed by the rows' first field.
	private static int count(ArrayList<int[]> rows)
	{
		int count = 0;
		for(int[] row : rows)
		{
			count = Math.max(count, row[0] + 1);
		}
		return (count);
	}

	private static Sprite[] readSprites(ArrayList<int[]> rows)
	{
		Sprite[] result = new Sprite[count(rows)];
		for(int[] row : rows)
		{
			Sprite sprite = result[row[0]];
			if(sprite == null)
			{
				sprite = result[row[0]] = new Sprite();
			}
			int frame = row[1];
			if(sprite.parts.length <= frame)
			{
				int old = sprite.parts.length;
				sprite.parts = Arrays.copyOf(sprite.parts, frame + 1);
				for(int i = old; i <= frame; i++)
				{
					sprite.parts[i] = new int[0][];
				}
			}
			int[][] parts = Arrays.copyOf(sprite.parts[frame], sprite.parts[frame].length + 1);
			parts[parts.length - 1] = Arrays.copyOfRange(row, 2, 9);
			sprite.parts[frame] = parts;
		}
		return (result);
	}

	private static Region[] readRegions(ArrayList<int[]> rows)
	{
		Region[] result = new Region[count(rows)];
		for(int[] row : rows)
		{
			result[row[0]] = new Region(row[1], row[2]);
		}
		return (result);
	}
}
