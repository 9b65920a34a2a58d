/*
 * A form where the user types one message and ticks the groups that should receive it. setGroups()
 * rebuilds the tick list from the groups whose id passes Main.hasFlag(id, 32), then shows the
 * dialog, or shows an info message if no group passes. onCommand() sends the text once for each
 * ticked group and then closes the dialog. Items 0 and 1 are the message field and the label, so
 * toggle item i maps to groupIds[i - 2].
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Main;

public final class GroupMessageScreen extends ScrollPanel implements CommandHandler {
	private int[] groupIds;
	private TextField messageField;
	private MessageTextView groupList;
	private final TreeItem sendCommand = new TreeItem(this, Labels.getLabel("imCmdSend"));
	private final TreeItem cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));

	public GroupMessageScreen(Container parent) {
		super(parent, new FormLayout());
		this.setCaption(Labels.getLabel("grpMsgTitle"));
		this.messageField = new TextField(this, Labels.getLabel("grpMsgMessage"),
				true, true, (byte) 0);
		this.groupList = new MessageTextView(this);
		this.groupList.setText(Labels.getLabel("grpMsgGroups"));
		this.groupList.disableFocus();
		this.addItem(this.messageField);
		this.addItem(this.groupList);
		this.addCommand(this.sendCommand);
		this.addCommand(this.cancelCommand);
		this.setDefaultCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	public final void setGroups(Vector groups) {
		// Removes only items after index 1, keeping the field and label, so repeated calls don't
		// pile up toggles.
		for (int i = this.items.size() - 1; i > 1; --i) {
			this.removeItemAt(i);
		}

		int count = 0;
		// Sized for every group, but only the first count slots are filled, in the same order as
		// the toggles.
		this.groupIds = new int[groups.size()];

		for (int i = 0; i < groups.size(); ++i) {
			GroupInfo info;
			if (Main.hasFlag((info = ((GroupEntry) groups.elementAt(i)).info).id, 32)) {
				this.addItem(new ToggleItem(this, info.name));
				this.groupIds[count++] = info.id;
			}
		}

		if (count == 0) {
			ScreenManager.showInfo(ChatController.featureNotSupportedMsg);
		} else {
			ui.pushDialog(this);
		}
	}

	public final void onCommand(TreeItem command) {
		if (command.equals(this.sendCommand)) {
			// An empty message closes the dialog without sending anything.
			if (!this.messageField.getText().equals("")) {
				GroupMessageScreen self = this;

				Vector controllerItems = this.items;
				for (int i = 2; i < controllerItems.size(); ++i) {
					ToggleItem item;
					if ((item = (ToggleItem) controllerItems.elementAt(i)).isChecked()) {
						Main.session.sendGroupMessage(this.groupIds[i - 2], this.messageField.getText(), item.getText());
					}
				}
			}
			ui.popDialog(this);
		} else if (command.equals(this.cancelCommand)) {
			ui.popDialog(this);
		}
	}
}
