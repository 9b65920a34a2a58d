package unnamed;

/**
 * Listener of a GroupedItemList: onItemActivated(item) means the row was activated, and
 * onSelectionMoved(item, isGroupHeader) means the selection moved to it.
 */
public interface ItemChangeListener {
	void onItemActivated(Widget item);

	void onSelectionMoved(Widget item, boolean isGroupHeader);
}
