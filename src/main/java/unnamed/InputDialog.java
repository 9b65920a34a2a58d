package unnamed;

/**
 * A blocking "enter text" prompt: a full-screen dialog with the title as caption, one text field
 * and OK/Cancel commands. promptText waits on the calling (command) thread until a command
 * arrives; the commands themselves then run on another thread.
 */
public final class InputDialog extends ScrollPanel implements CommandHandler {
	private final TreeItem okCommand = new TreeItem(this, Labels.getLabel("shGUICmdOK"));
	private final TreeItem cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));
	private final TextField field = new TextField(this);
	private boolean done;
	private boolean accepted;

	public InputDialog() {
		super(Component.ui, new FormLayout());
		addItem(field);
		addCommand(okCommand);
		setDefaultCommand(cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Returns the text entered, or null when cancelled.
	 */
	public String promptText(String title, String initial) {
		setCaption(title);
		field.setText(initial);
		ui.pushDialog(this);
		synchronized (this) {
			// Loops against spurious wake-ups. An interrupt does not end the wait.
			while (!done) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// The waiting thread pops the dialog, not onCommand.
		ui.popDialog(this);
		return accepted ? field.getText() : null;
	}

	public void onCommand(TreeItem item) {
		synchronized (this) {
			accepted = item == okCommand;
			done = true;
			// Runs under the same lock as the wait loop, so a result set before wait starts is
			// still seen through done.
			notifyAll();
		}
	}
}
