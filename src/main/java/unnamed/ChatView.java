package unnamed;

/**
 * A chat that the smiley picker inserts into.
 */
interface ChatView {
	/**
	 * Inserts the first code of smiley image imageIndex.
	 */
	void insertSmiley(int imageIndex);
}
