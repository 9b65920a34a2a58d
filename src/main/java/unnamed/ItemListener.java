package unnamed;

/**
 * Asked by a ToggleItem before it toggles; true lets the change happen.
 */
public interface ItemListener {
	boolean allowChange(ToggleItem item);
}
