package unnamed;

/**
 * Told when an option changes.
 */
public interface SelectionListener {
	void optionChanged(Buddy option);
}
