package ralrarex.android.util;

/** A growable list; items[0] to items[size - 1] hold what was added, in order. */
public final class ChunkList
{
	public int size;
	public Object[] items = new Object[4];

	public void add(Object o)
	{
		if(size == items.length)
		{
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}
}
