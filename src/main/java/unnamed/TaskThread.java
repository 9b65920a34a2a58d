package unnamed;

/**
 * Runs a tree item's command on its own thread, through its owner's command listener.
 */
final class TaskThread extends Thread {
	private final TreeItem command;

	TaskThread(TreeItem command) {
		this.command = command;
	}

    public final void run() {
        try {
			command.getOwner().notifyCommand(command);
        } catch (Exception badEx) {
            // Failures are only printed.
            badEx.printStackTrace();
        }
    }
}
