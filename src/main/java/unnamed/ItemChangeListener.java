package unnamed;

/**
 * Listener of a GroupedItemList: removeItem(item) means the row was activated, and
 * removeItem(item, isGroupHeader) means the selection moved to it.
 */
public interface ItemChangeListener {
	void removeItem(Widget item);

	void removeItem(Widget item, boolean isGroupHeader);
}
