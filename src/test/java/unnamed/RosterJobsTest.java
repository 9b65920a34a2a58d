package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/**
 * Issue 9: buddies, groups, the ignore list, own status, search and group messages, each run through the roster's
 * own commands with two IM accounts of the MIDlet signed in (u9a, u9b) and protocol peers as the other users.
 */
public class RosterJobsTest {
	static Contact a, b;
	static Peer p;

	@BeforeClass
	public static void signIn() throws Exception {
		Harness.start();
		Harness.server.addBuddy("u9a", "Friends", "u9p");
		p = Peer.signIn(0, "u9p", "pw");
		set(get(Main.ui.infoScreen, "usernameField"), "u9");
		set(get(Main.ui.infoScreen, "passwordField"), "pw");
		a = addAccount(ServiceConstants.serviceNames[0], "u9a");
		b = addAccount(ServiceConstants.serviceNames[1], "u9b");
		run("srvCmdConnect");
		waitFor("the roster", () -> screen() == Main.ui.screens && a.selected && b.selected && roster("u9p") != null);
		run("listCmdShowHide"); // offline buddies too
	}

	@AfterClass
	public static void signOff() throws Exception {
		p.close();
		Main.ui.showMainList();
		run("listCmdShowHide");
		Main.ui.showInfo();
		run("srvCmdDisconnect");
		for (Contact c : new Contact[] { a, b }) {
			Main.ui.infoScreen.setFocusedItem(c.item);
			SubMenu.push(c.item.getDefaultCommand());
			answer(true);
			waitFor("the account removed", () -> !Main.accounts.contains(c));
		}
	}

	// ------------------------------------------------------------------------------------------------------
	// Helpers: the user's hands

	static Contact addAccount(String service, String name) throws Exception {
		run("srvCmdAddAccount", service);
		waitFor("the account editor", () -> screen() instanceof StatusHandler);
		Object editor = screen();
		set(get(editor, "nameField"), name);
		set(get(editor, "passwordField"), "pw");
		run("shGUICmdOK");
		waitFor("the accounts screen", () -> screen() == Main.ui.infoScreen);
		return (Contact) Main.accounts.lastElement();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, final Check c) throws Exception {
		Harness.waitFor(what, new Harness.Condition() {
			boolean holds() throws Exception {
				return c.holds();
			}
		});
	}

	static Component screen() {
		return ScreenManager.getInstance().getScreen();
	}

	static Component dialog() throws Exception {
		return (Component) get(ScreenManager.getInstance(), "dialog");
	}

	/** Runs the shown command (a menu entry, then submenu entries, or the right soft key) by label keys or texts. */
	static void run(String... path) throws Exception {
		TreeItem c = command(path);
		assertTrue("command " + path[path.length - 1] + " enabled", c.visible);
		SubMenu.push(c);
	}

	static TreeItem command(String... path) {
		Vector items = ScreenManager.getInstance().items;
		TreeItem c = null;
		if (ScreenManager.getInstance().rightCommand != null) {
			items = (Vector) items.clone();
			items.addElement(ScreenManager.getInstance().rightCommand);
		}
		for (String label : path) {
			c = null;
			for (int i = 0; items != null && i < items.size() && c == null; i++) {
				TreeItem t = (TreeItem) items.elementAt(i);
				c = t.label.equals(Labels.labels.containsKey(label) ? Labels.getLabel(label) : label) ? t : null;
			}
			assertNotNull("command " + label, c);
			items = c.getChildren();
		}
		return c;
	}

	/** Waits for a dialog of this type (a question, an input prompt) and returns it. */
	static Component waitDialog(final Class<?> type) throws Exception {
		waitFor(type.getSimpleName(), () -> type.isInstance(dialog()));
		return dialog();
	}

	/** Answers the question shown with the left (yes) or right (no) soft key. */
	static void answer(boolean yes) throws Exception {
		waitDialog(QuestionDialog.class);
		key(yes ? -6 : -7);
	}

	/** Types into the shown input prompt and confirms it. */
	static void prompt(String text) throws Exception {
		set(get(waitDialog(InputDialog.class), "field"), text);
		run("shGUICmdOK");
	}

	static void key(int code) {
		((GameCanvas) ScreenManager.getCanvas()).keyPressed(code);
		((GameCanvas) ScreenManager.getCanvas()).keyReleased(code);
	}

	/** Moves the roster's selection with the down key onto this row, opening its group with select on the way. */
	static void select(Widget row) throws Exception {
		BuddyListScreen r = Main.ui.rosterScreen;
		for (int i = 0; i < 60 && r.getSelectedItem() != row; i++) {
			Widget at = r.getSelectedItem();
			key(at instanceof ListGroup && !((ListGroup) at).expanded && r.groups.indexOf(at) == row.width ? -5 : -2);
		}
		assertTrue("row selected", r.getSelectedItem() == row);
	}

	/** The roster row of a buddy by name, or null. */
	static IconListItem roster(String name) {
		for (Object o : Main.ui.rosterScreen.items) {
			if (o instanceof IconListItem && ((IconListItem) o).item.label.equals(name)) {
				return (IconListItem) o;
			}
		}
		return null;
	}

	static GroupEntry group(Contact acc, String name) {
		for (Object o : Main.ui.rosterScreen.groups) {
			if (((GroupEntry) o).info.id == acc.id && ((GroupEntry) o).info.name.equals(name)) {
				return (GroupEntry) o;
			}
		}
		return null;
	}

	static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void set(Object textField, String text) {
		((TextField) textField).setText(text);
	}

	/** Opens a form's drop-down list, moves to the entry and confirms it, with the keys. */
	static void choose(ScrollPanel form, DropDownList list, int index) {
		form.setFocusedItem(list);
		key(-5);
		for (int i = 0; i < 20; i++) {
			key(-1);
		}
		for (int i = 0; i < index; i++) {
			key(-2);
		}
		key(-5);
		assertEquals(index, list.getSelectedIndex());
	}

	/** A buddy that the server puts on u9a's roster in this group, as an accepted add request does. */
	static IconListItem buddy(String group, String name) throws Exception {
		Harness.server.addBuddy("u9a", group, name);
		waitFor(name + " on the roster", () -> roster(name) != null);
		return roster(name);
	}

	/** The next packet of this type that the peer gets about this user. */
	static String[] expect(Peer peer, int type, String who) throws Exception {
		while (true) {
			String[] f = Peer.fields(peer.expect(type));
			if (f[0].equals(who)) {
				return f;
			}
		}
	}

	static String text(Component messageDialog) throws Exception {
		return String.valueOf(get(get(messageDialog, "textBox"), "text"));
	}

	// ------------------------------------------------------------------------------------------------------
	// The jobs

	@Test
	public void addBuddyThroughTheFormAndTheOtherUsersAcceptance() throws Exception {
		Peer q = Peer.signIn(0, "u9q", "pw");
		try {
			Main.ui.showMainList();
			run("listCmdBuddy", "listCmdAddBuddy");
			waitFor("the add-buddy form", () -> screen() instanceof AddBuddyScreen);
			set(get(screen(), "nameField"), "u9q");
			choose((ScrollPanel) screen(), (DropDownList) get(screen(), "groupList"), 0);
			run("listCmdAddBuddy");
			assertEquals("u9a", Peer.fields(q.expect(10))[0]);
			q.send(11, new String[] { "u9a", "0" });
			waitFor("u9q on the roster", () -> roster("u9q") != null);
			assertTrue(Harness.server.getRoster("u9a").get("Friends").containsKey("u9q"));
			assertTrue(Harness.server.getRoster("u9q").get("Buddies").containsKey("u9a"));
		} finally {
			q.close();
		}
	}

	@Test
	public void removeBuddyOnlyAfterConfirmation() throws Exception {
		select(buddy("Friends", "u9r"));
		run("listCmdBuddy", "listCmdRemoveBuddy");
		answer(false);
		run("listCmdBuddy", "listCmdRemoveBuddy");
		answer(true);
		waitFor("u9r removed", () -> roster("u9r") == null && !Harness.server.getRoster("u9a").get("Friends").containsKey("u9r"));
	}

	@Test
	public void renameBuddy() throws Exception {
		IconListItem row = buddy("Friends", "u9s");
		select(row);
		run("listCmdBuddy", "listCmdRenameBuddy");
		prompt("Sam");
		waitFor("the new name", () -> "Sam".equals(Harness.server.getRoster("u9a").get("Friends").get("u9s")));
		assertEquals("Sam", row.toString());
	}

	@Test
	public void moveBuddyToAnotherGroup() throws Exception {
		buddy("Work", "u9w");
		IconListItem row = buddy("Friends", "u9m");
		select(row);
		run("listCmdBuddy", "listCmdMoveBuddy");
		waitFor("the move form", () -> screen() == Main.ui.accountScreen);
		DropDownList groups = (DropDownList) get(screen(), "buddyList");
		int work = -1;
		for (int i = 0; i < groups.getItemCount(); i++) {
			work = "Work".equals(((Vector) get(groups, "items")).elementAt(i)) ? i : work;
		}
		choose(Main.ui.accountScreen, groups, work);
		run("moveBuddyCmdMove");
		waitFor("u9m in Work", () -> Harness.server.getRoster("u9a").get("Work").containsKey("u9m") && roster("u9m") != null);
		assertEquals(Main.ui.rosterScreen.groups.indexOf(group(a, "Work")), roster("u9m").width);
		assertEquals(screen(), Main.ui.screens);
	}

	@Test
	public void ignoreBuddy() throws Exception {
		select(buddy("Friends", "u9i"));
		run("listCmdBuddy", "listCmdIgnoreBuddy");
		answer(true);
		waitFor("u9i ignored", () -> Harness.server.getIgnoreList("u9a").contains("u9i") && roster("u9i") == null);
		assertTrue(a.messages.contains("u9i"));
		assertTrue(!Harness.server.getRoster("u9a").get("Friends").containsKey("u9i"));
	}
}
