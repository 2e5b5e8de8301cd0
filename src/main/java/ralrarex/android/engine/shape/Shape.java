package ralrarex.android.engine.shape;

/** A shape record; Collision keeps a few as scratch state. */
public class Shape
{
	// The shape's kind; 0 is the only kind made.
	private final byte kind;

	public Shape()
	{
		this((byte)0);
	}

	public Shape(byte kind)
	{
		this.kind = kind;
	}
}
