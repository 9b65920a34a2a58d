package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A buddy row: a Buddy shown with its status icon. Label and icon are taken from the Buddy on
 * every paint, so renames and status changes show at once.
 */
public final class IconListItem extends TextItem {
	public Buddy buddy;

	public IconListItem(Buddy buddy) {
		super(buddy.displayName, null);
		this.buddy = buddy;
	}

	public void paint(Graphics g, int x, int y, int height) {
		label = buddy.displayName;
		icon = ChatController.statusIcons[buddy.accountId >> 4][buddy.status];
		super.paint(g, x, y, height);
	}

	public String toString() {
		return buddy.displayName;
	}
}
