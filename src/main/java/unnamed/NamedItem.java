/*
 * TextItem, built with null as second argument, that also keeps a separate name.
 */
package unnamed;

public final class NamedItem extends TextItem
{
	private String name;

	public NamedItem(String name, String text)
	{
		super(text, null);
		this.name = name;
	}
	
	public final String getName()
	{
		return name;
	}
}
