package unnamed;

/**
 * Runs a tree item's command on its own thread, through its owner's command listener.
 */
final class TaskThread extends Thread {
	private final TreeItem task;

	TaskThread(TreeItem task) {
		this.task = task;
	}

    public final void run() {
        try {
			task.getOwner().notifyCommand(task);
        } catch (Exception badEx) {
            // Failures are only printed.
            badEx.printStackTrace();
        }
    }
}
