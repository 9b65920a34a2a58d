package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A buddy row: a Buddy shown with its status icon. Label and icon are taken from the Buddy on
 * every paint, so renames and status changes show at once.
 */
public final class IconListItem extends TextItem {
	public Buddy item;

	public IconListItem(Buddy item) {
		super(item.displayName, null);
		this.item = item;
	}

	public void paint(Graphics g, int x, int y, int height) {
		label = item.displayName;
		// The row comes from accountId >> 4, so accountId 35 uses row 2. status picks the column.
		icon = ChatController.statusIcons[item.accountId >> 4][item.status];
		super.paint(g, x, y, height);
	}

	public String toString() {
		return item.displayName;
	}
}
