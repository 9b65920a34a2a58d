package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Main;

/**
 * Lets the user ask to add a buddy to one of the roster groups. The roster changes when the server
 * confirms the add.
 */
final class AddBuddyScreen extends ScrollPanel implements CommandHandler {
	private final TreeItem addCommand = new TreeItem(this, Labels.getLabel("listCmdAddBuddy"));
	private final TreeItem cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));
	private final DropDownList groupList;
	private final TextField nameField;
	/**
	 * The GroupInfo of each entry of groupList, in the same order.
	 */
	private final Vector shownGroups = new Vector();

	AddBuddyScreen(Container container) {
		super(container, new FormLayout());
		setCaption(Labels.getLabel("listCmdAddBuddy"));
		this.nameField = new TextField(this, Labels.getLabel("addBuddyUser"));
		this.groupList = new DropDownList(this, Labels.getLabel("listCmdGrpGroup"));
		addItem(this.nameField);
		addItem(this.groupList);
		addCommand(this.addCommand);
		setDefaultCommand(this.cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Offers the groups of the account, or of every account when accountId is -1, each with the
	 * account name.
	 */
	final void open(Vector groups, String name, int accountId) {
		this.nameField.setText(name);
		this.groupList.clearItems();
		// Both lists are rebuilt together, so an index into groupList is always the same index
		// into shownGroups.
		this.shownGroups.removeAllElements();
		for (int i = 0; i < groups.size(); i++) {
			GroupInfo group = ((GroupEntry) groups.elementAt(i)).info;
			if (accountId == -1 || group.id == accountId) {
				this.shownGroups.addElement(group);
				// Account.toString gives the user name, so an entry reads like "Friends (user1)".
				this.groupList.addItem(group.name + " (" + Main.findAccount(group.id) + ")");
			}
		}
		// The name field gets the focus even when the list is empty.
		setFocusedItem(this.nameField);
	}

	public final void onCommand(TreeItem command) {
		if (command == this.addCommand) {
			// Without a name or a group the form stays open.
			int index = this.groupList.getSelectedIndex();
			if (index == -1 || this.nameField.getText().length() == 0) {
				return;
			}
			// The selected index is used directly on shownGroups, which holds the shown groups in
			// list order.
			GroupInfo group = (GroupInfo) this.shownGroups.elementAt(index);
			Main.session.sendAddBuddy(group.accountId, this.nameField.getText(), group.name);
		}
		// Both Cancel and a sent request go back to the main list. Nothing here waits for the
		// server.
		ChatController.instance.showMainList();
	}
}
