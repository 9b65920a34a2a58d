package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The native full-screen text editor (an lcdui TextBox) behind "Native input": OK hands the text
 * to the field, and both OK and Cancel return to the canvas.
 */
final class TextEditor implements CommandListener {
	private static TextEditor instance;
	private final Command okCommand = new Command(Labels.getLabel("shGUICmdOK"), Command.OK, 1);
	private final Command cancelCommand = new Command(Labels.getLabel("shGUICmdCancel"), Command.CANCEL, 2);
	private EditableText target;

	/**
	 * The most recently constructed editor is the one show uses. show throws NullPointerException
	 * if none exists.
	 */
	TextEditor() {
		instance = this;
	}

	/**
	 * constraints are those of the lcdui TextField.
	 */
	static void show(EditableText target, String title, String text, int constraints) {
		instance.target = target;
		// Input is capped at 500 characters, whatever the field itself allows.
		TextBox box = new TextBox(title, text, 500, constraints);
		box.addCommand(instance.okCommand);
		box.addCommand(instance.cancelCommand);
		box.setCommandListener(instance);
		ScreenManager.display.setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// Only OK copies the text back. Every command returns to the canvas.
			target.setText(((TextBox) d).getString());
		}
		ScreenManager.showCanvas();
	}
}
