package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of the item lists (GroupedItemList, ScrollableItemList); not a Component. visible means
 * shown (for a command: enabled), and groupIndex is the row's group index in a GroupedItemList.
 */
public abstract class Widget {
	/**
	 * A new row starts shown (or, for a command, enabled).
	 */
	public boolean visible = true;
	public int groupIndex;

	public abstract void paint(Graphics g, int x, int y, int height);

	/**
	 * Height of the row in pixels, as the lists lay it out.
	 */
	public abstract int getHeight();
}
