package unnamed;

/**
 * Callback with the index of the selected item of a list.
 */
public interface IntListener {
	void onSelected(int index);
}
