package unnamed;

public final class IndexRef
{
	/**
	 * The x and y where MessageTextView lays out or paints next; x starts at 0.
	 */
	public int x = 0, y;

	public IndexRef()
	{
		this(0);
	}

	public IndexRef(int y)
	{
		this.y = y;
	}
}
