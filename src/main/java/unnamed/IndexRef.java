/*
 * Mutable int pair: value starts at zero, base at the given index.
 */
package unnamed;

public final class IndexRef
{
	public int value = 0, base;

	public IndexRef()
	{
		this(0);
	}

	public IndexRef(int index)
	{
		base = index;
	}
}
