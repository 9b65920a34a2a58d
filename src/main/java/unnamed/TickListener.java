package unnamed;

/**
 * Told the new value of a Slider after each change.
 */
public interface TickListener {
	void onValueChanged(long value);
}
