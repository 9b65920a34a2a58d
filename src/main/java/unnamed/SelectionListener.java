package unnamed;

/**
 * Told when a buddy changes.
 */
public interface SelectionListener {
	/**
	 * Receives the buddy that changed as its only argument.
	 */
	void buddyChanged(Buddy buddy);
}
