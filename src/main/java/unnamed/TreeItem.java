package unnamed;

import java.util.Vector;

/**
 * A command or menu entry: a soft-key command, an options-menu item or a submenu node. The owner's
 * CommandHandler receives it; its children, if any, form a submenu.
 */
public class TreeItem extends TextItem {
	private Component owner;
	private Vector children;

	public TreeItem(Component owner, String label) {
		super(label, null);
		this.owner = owner;
	}

	public final Component getOwner() {
		return owner;
	}

	/**
	 * The Vector is created lazily, so an item stays a leaf (null children) until its first child.
	 */
	public final void addChild(TreeItem c) {
		if (children == null) {
			children = new Vector();
		}
		children.addElement(c);
	}

	public final void removeChild(TreeItem c) {
		if (children != null) {
			// Removing from a leaf, or removing an absent child, does nothing. Emptying the list
			// leaves an empty Vector, not null.
			children.removeElement(c);
		}
	}

	/**
	 * The live submenu Vector, or null (a leaf) until the first addChild.
	 */
	public final Vector getChildren() {
		return children;
	}
}
