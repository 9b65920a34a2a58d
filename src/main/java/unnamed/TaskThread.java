package unnamed;

/**
 * Removes a tree item from its owner on its own thread.
 */
final class TaskThread extends Thread {
	private final TreeItem task;

	TaskThread(TreeItem task) {
		this.task = task;
	}

    public final void run() {
        try {
			task.getOwner().removeChild(task);
        } catch (Exception badEx) {
            // Failures are only printed, so the item may stay in place.
            badEx.printStackTrace();
        }
    }
}
