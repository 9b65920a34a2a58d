package unnamed;

/**
 * Vertical layout of a ScrollPanel: the items are stacked top to bottom, each as wide as the view,
 * with a fixed gap between them. It also stores the panel's own size, which ScrollPanel does not.
 * An item's height is its prefHeight when set, else its height.
 */
final class FormLayout extends Layout {
	private int gap;

	FormLayout() {
		this(2);
	}

	FormLayout(int gap) {
		this.gap = gap;
	}

	public void setSize(int w, int h) {
		owner.width = w;
		owner.height = owner.prefHeight != -1 ? owner.prefHeight : h;
		// 4 px are kept for the scroll bar only while it is visible.
		owner.viewWidth = w - (owner.scrollBarVisible ? 4 : 0);
		for (int i = 0; i < owner.items.size(); i++) {
			((Component) owner.items.elementAt(i)).setSize(owner.viewWidth - 2 * owner.padX, owner.height - 2 * owner.padY);
		}
		update();
	}

	public void update() {
		int h = 2 * owner.padY;
		for (int i = 0; i < owner.items.size(); i++) {
			// Gaps fall only between items. Example: padY 2, items 10 and 20, gap 2 give 4+10+20+2
			// = 36.
			h += heightOf((Component) owner.items.elementAt(i)) + (i > 0 ? gap : 0);
		}
		owner.contentHeight = h;
	}

	/**
	 * (x, y) is the content origin, padding and scroll offset included.
	 */
	public void setLocation(int x, int y) {
		for (int i = 0; i < owner.items.size(); i++) {
			Component item = (Component) owner.items.elementAt(i);
			item.setLocation(x, y);
			// Each item starts below the previous one's height plus the gap.
			y += heightOf(item) + gap;
		}
	}

	private static int heightOf(Component item) {
		return item.prefHeight != -1 ? item.prefHeight : item.height;
	}
}
