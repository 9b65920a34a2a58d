package unnamed;

/**
 * Told the new text of a TextField after each change.
 */
public interface TextListener {
	/**
	 * Receives the whole current text, not just the part that changed.
	 */
	void onTextChanged(String text);
}
