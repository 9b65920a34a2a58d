package unnamed;

/**
 * Receives the TreeItem commands of a component; called on the command thread, never on the event
 * thread, so it may block.
 */
public interface CommandHandler {
	/**
	 * Handlers tell commands apart by comparing item with the TreeItems they created, by identity.
	 */
	void onCommand(TreeItem item);
}
