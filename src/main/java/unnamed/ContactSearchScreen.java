/*
 * Keeps its own list of contacts, filled with add and pruned with removeEntry and removeAccount,
 * and rebuilds the rows from that list and the filter text each time the filter changes.
 */
package unnamed;

import java.util.Vector;

/**
 * Search contacts: lists the known contacts whose name contains the typed text. Letter keys extend
 * the text and backspace shortens it; selecting a contact opens its chat.
 */
public final class ContactSearchScreen extends ScrollableItemList implements IntListener, CommandHandler {
	private static final String title = Labels.getLabel("searchContactsTitle");
	private final TreeItem backCmd = new TreeItem(this, Labels.getLabel("shGUICmdBack"));
	private final Vector contacts = new Vector();
	/**
	 * Always lower case, because appendKey lowercases it and backspace only shortens it.
	 */
	private String filter = "";

	ContactSearchScreen(Container parent) {
		super(parent);
		setSelectionListener(this);
		setDefaultCommand(backCmd);
		setCommandListener(this);
	}

	public final void add(Buddy buddy) {
		contacts.addElement(buddy);
	}

	public final void removeEntry(Buddy buddy) {
		// Goes backwards so that removing an element does not skip the next one, and removes every
		// matching entry.
		for (int i = contacts.size() - 1; i >= 0; i--) {
			if (((Buddy) contacts.elementAt(i)).matches(buddy)) {
				contacts.removeElementAt(i);
			}
		}
	}

	/**
	 * Forgets the contacts of one account, or of every account when id is -1.
	 */
	final void removeAccount(int id) {
		for (int i = contacts.size() - 1; i >= 0; i--) {
			if (id == -1 || ((Buddy) contacts.elementAt(i)).accountId == id) {
				contacts.removeElementAt(i);
			}
		}
	}

	public final void appendKey(int key) {
		// For example, filter "ab" and key 67 give "abC", lowercased to "abc".
		filter = (filter + (char) key).toLowerCase();
		update();
	}

	final void reset() {
		filter = "";
		update();
	}

	private void update() {
		clearItems(false);
		for (int i = 0; i < contacts.size(); i++) {
			Buddy buddy = (Buddy) contacts.elementAt(i);
			// Both sides are lower case, so matching ignores case; an empty filter matches every
			// contact.
			if (buddy.displayName.toLowerCase().indexOf(filter) != -1) {
				insertItem(new IconListItem(buddy), false);
			}
		}
		setCaption(title + " " + filter);
		ui.repaint();
	}

	protected final boolean handleKey(int key) {
		// Codes 65 to 122 run from 'A' to 'z' and also include the six symbols that sit between
		// them.
		if (key >= 65 && key <= 122) {
			appendKey(key);
			return true;
		}
		// With an empty filter, backspace falls through to the list's own key handling.
		if ((key == 8 || key == -8) && filter.length() > 0) {
			filter = filter.substring(0, filter.length() - 1);
			update();
			return true;
		}
		return super.handleKey(key);
	}

	public final void onSelected(int index) {
		ChatController.instance.getOrCreateChat(((IconListItem) getItem(index)).item).show();
		ChatController.instance.showMainList();
	}

	public final void onCommand(TreeItem command) {
		ChatController.instance.showMainList();
	}
}
