package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of the item lists (GroupedItemList, ScrollableItemList); not a Component. visible means
 * shown (for a command: enabled), and width is a spare int that GroupedItemList uses as the row's
 * group index.
 */
public abstract class Widget {
	public boolean visible = true;
	public int width;

	public abstract void paint(Graphics g, int x, int y, int height);

	public abstract int getHeight();
}
