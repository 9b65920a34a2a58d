/*
 * Exercises the roster's buddy, group, ignore-list, status, search and group-message commands as a
 * user would. The MIDlet's accounts u9a and u9b are signed in, and peer u9p sits in u9a's Friends
 * group. Setup connects both accounts and shows offline buddies, onTheRoster returns to the roster
 * tab before each test, and signOff hides offline buddies again and removes both accounts. Most
 * tests put their buddy on the roster through the server's addBuddy, act through command paths and
 * prompts, and then wait until the server's roster and the screen agree. Tests that change
 * Main.accountFlags copy the array first and restore it in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/**
 * Buddies, groups, the ignore list, own status, search and group messages, each run through the roster's
 * own commands with two IM accounts of the MIDlet signed in (u9a, u9b) and protocol peers as the other users.
 */
public class RosterJobsTest {
	/**
	 * a is on service 0 and b on service 1. Shifting an id right by 4 gives the index into
	 * accountFlags.
	 */
	static Account a, b;
	/**
	 * Peer u9p, in a's Friends group, which hears group messages and status changes.
	 */
	static Peer p;

	@BeforeClass
	public static void signIn() throws Exception {
		Harness.start();
		Harness.server.addBuddy("u9a", "Friends", "u9p");
		p = Peer.signIn(0, "u9p", "pw");
		a = addAccount(0, "u9a", "pw");
		b = addAccount(1, "u9b", "pw");
		connect("u9", "pw", a, b);
		// The roster counts as shown once the main list is the screen and u9p's row exists.
		waitFor("the roster", () -> screen() == Main.ui.screens && roster("u9p") != null);
		run("listCmdShowHide"); // offline buddies too
		// showHidden is read by reflection, and the test waits for the new value before it goes
		// on.
		waitFor("offline buddies shown", () -> (Boolean) get(Main.ui.rosterScreen, "showHidden"));
	}

	/** Every job starts on the roster tab of the main list, with no dialog open. */
	@Before
	public void onTheRoster() throws Exception {
		// Waits out any dialog left open, then shows the roster tab of the main list.
		waitFor("no dialog", () -> dialog() == null);
		Main.ui.showRoster();
		Main.ui.showMainList();
	}

	@AfterClass
	public static void signOff() throws Exception {
		p.close();
		waitFor("no dialog", () -> dialog() == null);
		Main.ui.showRoster();
		Main.ui.showMainList();
		// Turns the showing of offline buddies off again.
		run("listCmdShowHide");
		waitFor("offline buddies hidden", () -> !(Boolean) get(Main.ui.rosterScreen, "showHidden"));
		disconnect();
		removeAccount(a);
		removeAccount(b);
	}

	// ------------------------------------------------------------------------------------------------------
	// Helpers: the user's hands

	/** Types into the shown input prompt and confirms it. */
	static void prompt(String text) throws Exception {
		setText(waitDialog(InputDialog.class), "field", text);
		run("shGUICmdOK");
	}

	/** Moves the roster's selection with the down key (at least once) onto this row, opening its group with select on the way. */
	static void select(Widget row) throws Exception {
		BuddyListScreen r = Main.ui.rosterScreen;
		// Presses at least once, since i == 0 ignores the current selection, and at most 60 times.
		// For example, with the target row in the collapsed group at index 3, reaching that
		// group's header sends -5 to expand it, and then -2 moves into its rows.
		for (int i = 0; i < 60 && (i == 0 || r.getSelectedItem() != row); i++) {
			Widget at = r.getSelectedItem();
			key(at != row && at instanceof ListGroup && !((ListGroup) at).expanded && r.groups.indexOf(at) == row.groupIndex ? -5 : -2);
		}
		// The failure message lists the selection, items, screen, dialog and focus, to show where
		// the walk ended.
		assertTrue("row selected " + row + " at " + r.getSelectedItem() + " in " + r.items + " screen " + screen() + " dialog " + dialog() + " focused " + r.focused, r.getSelectedItem() == row);
	}

	/** The roster row of a buddy by name, or null. */
	static IconListItem roster(String name) {
		// Reads a snapshot from toArray and returns the first row with this user name, whichever
		// account it belongs to.
		for (Object o : Main.ui.rosterScreen.items.toArray()) {
			if (o instanceof IconListItem && ((IconListItem) o).item.userName.equals(name)) {
				return (IconListItem) o;
			}
		}
		return null;
	}

	static GroupEntry group(Account acc, String name) {
		for (Object o : Main.ui.rosterScreen.groups.toArray()) {
			// Matches both the account id and the group name, because both accounts can have a
			// group of the same name.
			if (((GroupEntry) o).info.id == acc.id && ((GroupEntry) o).info.name.equals(name)) {
				return (GroupEntry) o;
			}
		}
		return null;
	}

	/** Opens a form's drop-down list, moves to the entry and confirms it, with the keys. */
	static void choose(ScrollPanel form, DropDownList list, int index) throws Exception {
		form.setFocusedItem(list);
		key(-5);
		// Twenty presses of up put any list of up to 21 entries on its first entry, so index
		// presses of down then land on the wanted one.
		for (int i = 0; i < 20; i++) {
			key(-1);
		}
		for (int i = 0; i < index; i++) {
			key(-2);
		}
		key(-5);
		// A list that did not take the index fails here.
		assertEquals(index, list.getSelectedIndex());
	}

	/** A buddy that the server puts on u9a's roster in this group, as an accepted add request does. */
	static IconListItem buddy(String group, String name) throws Exception {
		// The buddy is added only on the server, and the wait covers the time until the MIDlet
		// shows it.
		Harness.server.addBuddy("u9a", group, name);
		waitFor(name + " on the roster", () -> roster(name) != null);
		return roster(name);
	}

	/** Whether the server has this buddy in this group of the user's roster. */
	static boolean onServer(String user, String group, String buddy) {
		// Checks the group first, because get on a missing group gives null.
		return Harness.server.getRoster(user).containsKey(group) && Harness.server.getRoster(user).get(group).containsKey(buddy);
	}

	static ToggleItem toggle(ScrollPanel form, String text) {
		for (Object o : form.items) {
			if (o instanceof ToggleItem && ((ToggleItem) o).getText().equals(text)) {
				return (ToggleItem) o;
			}
		}
		return null;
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
			setText(screen(), "nameField", "u9q");
			// u9b is a new account: its only group is the network's default one
			DropDownList groups = (DropDownList) get(screen(), "groupList");
			// Finds the entry the form shows for u9b's group, with the account name in brackets.
			choose((ScrollPanel) screen(), groups, ((Vector) get(groups, "items")).indexOf("Buddies (u9b)"));
			run("listCmdAddBuddy");
			// q hears packet 10 with u9b first. Its answer 11 with 0 puts u9q on u9b's roster and
			// each user in the other's Buddies group on the server.
			assertEquals("u9b", Peer.fields(q.expect(10))[0]);
			q.send(11, new String[] { "u9b", "0" });
			waitFor("u9q on the roster", () -> Main.ui.rosterScreen.findItem(new Buddy(b.id, "u9q")) != null);
			assertTrue(onServer("u9b", "Buddies", "u9q") && onServer("u9q", "Buddies", "u9b"));
		} finally {
			q.close();
		}
	}

	@Test
	public void removeBuddyOnlyAfterConfirmation() throws Exception {
		select(buddy("Friends", "u9r"));
		run("listCmdBuddy", "listCmdRemoveBuddy");
		// The first No leaves u9r in place, and only the second run with Yes removes it from the
		// screen and from the server.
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
		// Renaming changes the name stored under u9s on the server and the row's text.
		waitFor("the new name", () -> "Sam".equals(Harness.server.getRoster("u9a").get("Friends").get("u9s")) && "Sam".equals(row.toString()));
	}

	@Test
	public void moveBuddyToAnotherGroup() throws Exception {
		buddy("Work", "u9w");
		IconListItem row = buddy("Friends", "u9m");
		select(row);
		run("listCmdBuddy", "listCmdMoveBuddy");
		waitFor("the move form", () -> screen() == Main.ui.moveBuddyScreen);
		DropDownList groups = (DropDownList) get(screen(), "buddyList");
		int work = -1;
		for (int i = 0; i < groups.getItemCount(); i++) {
			// Keeps the index of the entry equal to Work, or -1 if there is none.
			work = "Work".equals(((Vector) get(groups, "items")).elementAt(i)) ? i : work;
		}
		choose(Main.ui.moveBuddyScreen, groups, work);
		run("moveBuddyCmdMove");
		waitFor("u9m in Work", () -> Harness.server.getRoster("u9a").get("Work").containsKey("u9m") && roster("u9m") != null);
		// The moved row's groupIndex must be the position of a's Work group, and the form must be
		// back on the main list.
		assertEquals(Main.ui.rosterScreen.groups.indexOf(group(a, "Work")), roster("u9m").groupIndex);
		assertEquals(screen(), Main.ui.screens);
	}

	@Test
	public void ignoreBuddy() throws Exception {
		select(buddy("Friends", "u9i"));
		run("listCmdBuddy", "listCmdIgnoreBuddy");
		answer(true);
		// Ignoring adds u9i to the server's ignore list and to a.ignoreList, and takes it off the
		// roster and out of Friends.
		waitFor("u9i ignored", () -> Harness.server.getIgnoreList("u9a").contains("u9i") && roster("u9i") == null);
		assertTrue(a.ignoreList.contains("u9i"));
		assertTrue(!Harness.server.getRoster("u9a").get("Friends").containsKey("u9i"));
	}

	@Test
	public void groupsCreateRenameDelete() throws Exception {
		select(group(a, "Friends"));
		run("listCmdGrpGroup", "listCmdGroupCreate");
		prompt("Temp");
		waitFor("the new group", () -> group(a, "Temp") != null);
		buddy("Old", "u9o");
		select(group(a, "Old"));
		run("listCmdGrpGroup", "listCmdGroupRename");
		prompt("New");
		// Renaming Old carries its buddy u9o to New on the server, and no Old group remains.
		waitFor("the renamed group", () -> group(a, "New") != null && onServer("u9a", "New", "u9o"));
		assertTrue(!Harness.server.getRoster("u9a").containsKey("Old"));
		select(group(a, "Temp"));
		// The empty Temp group is deleted without a question.
		run("listCmdGrpGroup", "listCmdGroupDelete");
		waitFor("the group deleted", () -> group(a, "Temp") == null);
	}

	@Test
	public void ignoreListShowAddRefuseRemove() throws Exception {
		// Making u9p a buddy of u9b sets up the refusal below of an ignore entry for someone on
		// the roster.
		Harness.server.addBuddy("u9b", "Buddies", "u9p");
		waitFor("u9p on u9b's roster", () -> Main.ui.rosterScreen.findItem(new Buddy(b.id, "u9p")) != null);
		run("listCmdGrpIgnoreList", "u9b");
		waitFor("the ignore list", () -> screen() instanceof IgnoreListScreen);
		IgnoreListScreen list = (IgnoreListScreen) screen();
		// u9b's ignore list starts empty.
		assertEquals(0, list.getItemCount());
		run("listCmdAddBuddy");
		prompt("u9z");
		waitFor("u9z ignored", () -> Harness.server.getIgnoreList("u9b").contains("u9z") && list.getItemCount() == 1);
		run("listCmdAddBuddy");
		prompt("u9z");
		// A second u9z is refused with the duplicate message. u9p, who is on u9b's roster, is
		// refused with the message that names it twice.
		assertTrue(alert(ErrorDialog.class).contains(Labels.formatLabel(ChatController.ignoreDuplicateMsg, new String[] { "u9z" })));
		run("listCmdAddBuddy");
		prompt("u9p");
		assertTrue(alert(ErrorDialog.class).contains(Labels.formatLabel(ChatController.ignoredInListMsg, new String[] { "u9p", "u9p" })));
		waitFor("no dialog", () -> dialog() == null);
		run("shGUICmdBack");
		waitFor("the main list", () -> screen() == Main.ui.screens);
		run("listCmdGrpIgnoreList", "u9b");
		// Reopening shows the same screen object, again holding u9z.
		waitFor("the list shown again", () -> screen() == list && list.getItemCount() == 1 && "u9z".equals(list.getItem(0).toString()));
		// Remove, confirmed with Yes, acts on the only entry.
		run("srvCmdRemove");
		answer(true);
		waitFor("u9z removed", () -> Harness.server.getIgnoreList("u9b").isEmpty() && list.getItemCount() == 0);
		// Afterwards the account's own ignore list equals the server's, and both are empty.
		assertEquals(Harness.server.getIgnoreList("u9b"), b.ignoreList);
		run("shGUICmdBack");
	}

	@Test
	public void groupMessageToTheCheckedGroups() throws Exception {
		run("listCmdIM", "listCmdGroupMsg");
		// The group-message form is shown as a dialog, so waitDialog finds it.
		GroupMessageScreen form = (GroupMessageScreen) waitDialog(GroupMessageScreen.class);
		setText(form, "messageField", "hello friends");
		form.setFocusedItem(toggle(form, "Friends"));
		// Select checks the focused Friends toggle, and p, who is in Friends, hears packet 3 from
		// u9a with the text.
		key(-5);
		run("imCmdSend");
		await(p, 3, "u9a", "hello friends");
		waitFor("the form closed", () -> dialog() == null);
		int[] flags = Main.accountFlags.clone();
		try {
			// With bit 32 cleared for both accounts' services, the command shows a plain alert
			// whose text is featureNotSupportedMsg.
			Main.accountFlags[a.id >> 4] &= ~32;
			Main.accountFlags[b.id >> 4] &= ~32;
			run("listCmdIM", "listCmdGroupMsg");
			String error = alert(IconTextItem.class);
			assertEquals(ChatController.featureNotSupportedMsg, error);
		} finally {
			System.arraycopy(flags, 0, Main.accountFlags, 0, flags.length);
		}
	}

	@Test
	public void ownStatusReachesThePeersAndKeepsTheCustomText() throws Exception {
		run("listCmdSetStatus");
		waitFor("the status form", () -> screen() instanceof StatusForm);
		StatusForm form = (StatusForm) screen();
		DropDownList choice = (DropDownList) get(form, "statusChoice");
		// Choice 1 goes out as status code 2 in packet 9, and the custom text goes out in packet
		// 7.
		choose(form, choice, 1);
		setText(form, "customStatusField", "in a meeting");
		run("settingsSet");
		await(p, 9, "u9a", "2");
		await(p, 7, "u9a", "in a meeting");
		// codes[i] is the status code expected for choice i, so choices 2, 3, 4 and 0 give 3, 1, 0
		// and 0.
		String[] codes = { "0", "2", "3", "1", "0" };
		for (int i : new int[] { 2, 3, 4, 0 }) {
			waitFor("the main list", () -> screen() == Main.ui.screens);
			run("listCmdSetStatus");
			waitFor("the status form", () -> screen() == form);
			assertEquals("in a meeting", ((TextField) get(form, "customStatusField")).getText());
			choose(form, choice, i);
			run("settingsSet");
			await(p, 9, "u9a", codes[i]);
			// Choice 3 sends no text packet and choice 4 sends the fixed default text. Choices 2
			// and 0 send the custom text again, and the setting keeps it throughout.
			if (i != 3) {
				await(p, 7, "u9a", i == 4 ? "I'm on shMessenger Mobile http://www.im-client.example/" : "in a meeting");
			}
		}
		assertEquals("in a meeting", Main.settings.get("customStatus"));
	}

	@Test
	public void searchFiltersContactsAndOpensTheChat() throws Exception {
		run("searchContactsTitle");
		waitFor("the search screen", () -> screen() == Main.ui.searchScreen);
		// Typing p leaves only rows containing p, fewer than the full contact list.
		key('p');
		ContactSearchScreen search = Main.ui.searchScreen;
		assertTrue(search.getItemCount() > 0);
		for (int i = 0; i < search.getItemCount(); i++) {
			assertTrue(search.getItem(i).toString().contains("p"));
		}
		assertTrue(search.getItemCount() < ((Vector) get(search, "contacts")).size());
		Buddy chosen = ((IconListItem) search.getSelectedItem()).item;
		key(-5);
		// Select opens the chosen buddy's chat as the last tab of the main list.
		waitFor("the chat", () -> screen() == Main.ui.screens && Main.ui.screens.getTab(Main.ui.screens.getTabCount() - 1) == Main.ui.findChat(chosen));
		Client chat = Main.ui.findChat(chosen);
		assertTrue(chat.isActive());
		run("shGUICmdClose");
		waitFor("the chat closed", () -> Main.ui.findChat(chosen) == null);
		// on a full keyboard a letter typed on the roster starts the search with it
		Main.ui.showRoster();
		key('u');
		waitFor("the search screen", () -> screen() == Main.ui.searchScreen);
		// The typed letter becomes the search filter.
		assertEquals("u", get(search, "filter"));
		// Sets InputMode.keyboardType to 0 before leaving the search.
		InputMode.keyboardType = 0;
		run("shGUICmdBack");
	}

	// ------------------------------------------------------------------------------------------------------
	// The rules the jobs rest on

	static boolean enabled(String... path) {
		// Treats the visible flag as enabled. The path must be shown, or command gives null.
		return command(path).visible;
	}

	@Test
	public void capabilityFlagsEnableTheCommands() throws Exception {
		IconListItem row = buddy("Flags", "u9f");
		select(group(a, "Flags"));
		run("listCmdGrpGroup", "listCmdGroupCreate");
		prompt("Empty");
		waitFor("the empty group", () -> group(a, "Empty") != null);
		int[] flags = Main.accountFlags.clone();
		int service = a.id >> 4;
		try {
			// Each mask keeps the low 20 bits set but clears three of them. The assertions after
			// each mask record which group and buddy commands it turns off.
			Main.accountFlags[service] = 0xfffff & ~(65536 | 1024 | 16384);
			select(group(a, "Flags"));
			assertFalse(enabled("listCmdGrpGroup", "listCmdGroupRename"));
			assertFalse(enabled("listCmdGrpGroup", "listCmdGroupDelete")); // not empty
			select(row);
			assertFalse(enabled("listCmdBuddy", "listCmdIgnoreBuddy"));
			assertFalse(enabled("listCmdBuddy", "listCmdRemoveBuddy"));
			assertTrue(enabled("listCmdBuddy", "listCmdRenameBuddy"));
			assertTrue(enabled("listCmdBuddy", "listCmdMoveBuddy"));
			// Under the first mask, Delete stays on for the empty group, while it is off for
			// Flags, which holds u9f.
			select(group(a, "Empty"));
			assertTrue(enabled("listCmdGrpGroup", "listCmdGroupDelete"));
			Main.accountFlags[service] = 0xfffff & ~(131072 | 2048 | 8192);
			select(group(a, "Flags"));
			select(group(a, "Empty"));
			// Under the second mask each command flips: group Delete and buddy Rename and Move are
			// off, while group Rename and buddy Ignore and Remove are on.
			assertFalse(enabled("listCmdGrpGroup", "listCmdGroupDelete"));
			assertTrue(enabled("listCmdGrpGroup", "listCmdGroupRename"));
			select(row);
			assertTrue(enabled("listCmdBuddy", "listCmdIgnoreBuddy"));
			assertTrue(enabled("listCmdBuddy", "listCmdRemoveBuddy"));
			assertFalse(enabled("listCmdBuddy", "listCmdRenameBuddy"));
			assertFalse(enabled("listCmdBuddy", "listCmdMoveBuddy"));
		} finally {
			System.arraycopy(flags, 0, Main.accountFlags, 0, flags.length);
		}
	}

	@Test
	public void groupsSortTheirBuddiesAndCountThoseOnline() throws Exception {
		buddy("Sort", "u9zb");
		buddy("Sort", "U9ZC");
		buddy("Sort", "u9za");
		GroupEntry sort = group(a, "Sort");
		int g = Main.ui.rosterScreen.groups.indexOf(sort);
		StringBuffer order = new StringBuffer();
		for (int i = 0; i < Main.ui.rosterScreen.getGroupItemCount(g); i++) {
			order.append(Main.ui.rosterScreen.getItem(g, i)).append(' ');
		}
		// Names sort without regard to case: u9za, u9zb, U9ZC.
		assertEquals("u9za u9zb U9ZC ", order.toString());
		// The label shows the online count over the total, here 0 of 3.
		assertEquals("Sort (0/3)", sort.label);
		Peer z = Peer.signIn(0, "u9za", "pw");
		try {
			waitFor("one online", () -> "Sort (1/3)".equals(sort.label));
			run("listCmdShowHide");
			// With offline buddies hidden, the label shows only the online count and the offline
			// rows turn invisible.
			waitFor("offline buddies hidden", () -> "Sort (1)".equals(sort.label) && !roster("u9zb").visible && roster("u9za").visible);
			run("listCmdShowHide");
			waitFor("offline buddies shown", () -> "Sort (1/3)".equals(sort.label) && roster("u9zb").visible);
		} finally {
			z.close();
		}
		// The count falls back to 0 once z closes.
		waitFor("none online", () -> "Sort (0/3)".equals(sort.label));
		// a buddy sorted in at the selected row leaves the selection on the row the user chose
		select(roster("u9zb"));
		// u9zaa sorts in before u9zb, yet the selection stays on u9zb.
		buddy("Sort", "u9zaa");
		assertEquals(roster("u9zb"), Main.ui.rosterScreen.getSelectedItem());
	}

	@Test
	public void aHiddenRowRemovedAboveTheSelectionLeavesTheSelectionWhereItIs() throws Exception {
		buddy("Hide", "u9ha"); // offline: hidden below
		IconListItem online = buddy("Hide", "u9hb");
		// u9hb signs in so that it stays visible while offline buddies are hidden.
		Peer h = Peer.signIn(0, "u9hb", "pw");
		try {
			run("listCmdShowHide");
			waitFor("u9ha hidden", () -> !roster("u9ha").visible && online.visible);
			select(online);
			inject(11, a.id, new String[] { "1", "u9ha" }); // the server takes u9ha off the roster
			// The removal raises a plain alert, which alert dismisses.
			alert(IconTextItem.class);
			assertEquals(null, roster("u9ha"));
			// The selection stays on u9hb even though a hidden row above it went away.
			assertEquals(online, Main.ui.rosterScreen.getSelectedItem());
		} finally {
			h.close();
			// Shows offline buddies again whatever the outcome.
			run("listCmdShowHide");
			waitFor("offline buddies shown", () -> (Boolean) get(Main.ui.rosterScreen, "showHidden"));
		}
	}

	@Test
	public void removeBuddyFromOneOfItsGroupsKeepsItInTheNextGroup() throws Exception {
		// the server lists u9d in two groups: last in Both1 and first in Both2 just below it
		inject(11, a.id, new String[] { "0", "Both1", "u9d", "1", "u9d" });
		inject(11, a.id, new String[] { "0", "Both2", "u9d", "1", "u9d" });
		select(roster("u9d"));
		run("listCmdBuddy", "listCmdRemoveBuddy");
		answer(true);
		// Yes takes u9d out of Both1 only: Both1's label drops to 0/0, and u9d's row now belongs
		// to Both2.
		waitFor("u9d off Both1", () -> "Both1 (0/0)".equals(group(a, "Both1").label));
		assertTrue("u9d still in Both2", roster("u9d") != null && roster("u9d").groupIndex == Main.ui.rosterScreen.groups.indexOf(group(a, "Both2")));
	}
}
