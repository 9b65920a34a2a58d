package unnamed;

/**
 * Callback that receives a long value on each tick.
 */
public interface TickListener {
	void onTick(long value);
}
