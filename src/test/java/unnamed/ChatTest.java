/*
 * Tests the buddy list, chats and avatars end to end: signIn starts the harness once and connects
 * the gateway with u8a, and every test then starts from u8a's roster. The tests share the static
 * ui, a, peer and added fields, so each one relies on tidy after the previous test having closed
 * dialogs and extra tabs and signed u8b out. Most checks read the client's private state through
 * Harness.get, and the blocks and last helpers turn a chat into "caption|text" strings for
 * comparison. restore undoes what the class changed globally and removes every account it added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/**
 * Buddy list, chat and avatars: the MIDlet signs in u8a (and u8c to u8e, more accounts of the same service,
 * where a test needs them); u8b is a protocol peer. Jobs go through the screens' own commands and keys and Main's handlers.
 */
public class ChatTest {
	/**
	 * The ScreenManager singleton, fetched only after Harness.start has run.
	 */
	static ScreenManager ui;
	/**
	 * u8a, signed in for the whole class; signOff and signOn sign it out and in again within a
	 * test.
	 */
	static Account a;
	/** The IM accounts this class added, removed again at the end. */
	static Vector added = new Vector();
	/**
	 * The peer signed in as u8b by the current test; tidy signs it out only when the server still
	 * reports u8b as signed in.
	 */
	static Peer peer;

	@BeforeClass
	public static void signIn() throws Exception {
		Harness.start();
		ui = ScreenManager.getInstance();
		// u8b is put in u8a's Friends group before the account is added and connected.
		Harness.server.addBuddy("u8a", "Friends", "u8b");
		a = addAccount("u8a");
		connect("gw8", "pw8", a);
		// connect can return before the roster is shown, so the tests wait for the screens
		// container.
		waitFor("u8a's roster", () -> ui.getScreen() == Main.ui.screens);
	}

	@AfterClass
	public static void restore() throws Exception {
		InputMode.keyboardType = 0; // typing letters made it a full keyboard
		new org.microemu.cldc.file.FileSystem().registerImplementation(new HashMap()); // the default file system root
		disconnect();
		// Accounts are removed from the end, one element at a time, so added shrinks to empty and
		// the loop ends.
		while (!added.isEmpty()) {
			removeAccount((Account) added.lastElement());
			added.removeElementAt(added.size() - 1);
		}
	}

	/** Back to the roster with the peer signed out, also after a failure: dialogs and other tabs closed. */
	@After
	public void tidy() throws Exception {
		// The loop is bounded at five presses of -7, the right soft key, so a dialog that does not
		// close cannot hang the cleanup.
		for (int i = 0; i < 5 && dialog() != null; i++) {
			key(-7);
		}
		// Tab 0 is the roster. Each pass selects tab 1 and closes it if it is a chat, or hides it
		// otherwise, until only the roster is left.
		while (Main.ui.screens.getTabCount() > 1) {
			Container tab = Main.ui.screens.getTab(1);
			Main.ui.showMainList();
			Main.ui.screens.selectTabItem(tab);
			run(tab instanceof Client ? "Close" : "Hide");
		}
		Main.ui.showMainList();
		if (Harness.server.isSignedIn("u8b")) {
			closePeer();
		}
	}

	@Test
	public void buddyListCountsPresenceShowsOfflineAndOpensChat() throws Exception {
		final GroupEntry friends = (GroupEntry) Main.ui.rosterScreen.groups.elementAt(Main.ui.rosterScreen.findGroupIndex(a.id, "Friends"));
		IconListItem b = Main.ui.rosterScreen.findItem(new Buddy(a.id, "u8b"));
		// While offline buddies are hidden, the label counts only online buddies. With them shown
		// it reads online/total, as in "Friends (0/1)".
		assertEquals("Friends (0)", friends.label);
		assertFalse(b.visible);
		run("Show/hide offline");
		assertEquals("Friends (0/1)", friends.label);
		assertTrue(b.visible);
		run("Show/hide offline");
		assertFalse(b.visible);
		peer = Peer.signIn(0x10, "u8b", "pw");
		waitFor("u8b online", () -> friends.label.equals("Friends (1)"));
		// The screen manager's private message field holds the latest notice text.
		assertEquals("u8b - online.", get(ui, "message"));
		assertTrue(b.visible);
		Client chat = openChat("u8b");
		assertTrue(chat.isActive());
		assertEquals("u8b", chat.getCaption());
		closePeer();
		waitFor("u8b offline", () -> friends.label.equals("Friends (0)"));
		assertEquals("u8b - offline.", get(ui, "message"));
		run("Close");
		assertNull(Main.ui.findChat(b.item));
		assertTrue(Main.ui.rosterScreen.isFocused());
	}

	@Test
	public void chatSendsReceivesBuzzesAndTakesSmileysAndNativeInput() throws Exception {
		peer = Peer.signIn(0x10, "u8b", "pw");
		final Client chat = openChat("u8b");
		TextField input = Client.getInputField(chat);
		type("hi :)");
		run("Send");
		run("Send"); // the input is empty now: nothing is sent
		type("again");
		run("Send");
		// The two non-empty sends reach the peer as two packets, in the order they were sent; the
		// empty send between them produced none.
		assertEquals("[u8a, hi :)]", Arrays.asList(Peer.fields(peer.expect(3))).toString());
		assertEquals("[u8a, again]", Arrays.asList(Peer.fields(peer.expect(3))).toString());
		// Either ending is accepted, because two messages from the same sender in the same minute
		// share one block, and a minute boundary between the sends splits them.
		assertTrue(last(chat).endsWith(") u8a|hi [:)]\nagain") || last(chat).endsWith(") u8a|again"));
		peer.send(3, new String[] { "u8a", "hello" });
		waitFor("the message in front", lastEnds(chat, "hello"));
		// enabled is the tab's flag for unread messages, so it stays false while the chat is in
		// front.
		assertFalse(chat.enabled);
		key(-3); // to the roster tab: the chat is no longer in front
		assertFalse(chat.isActive());
		peer.send(3, new String[] { "u8a", "still there?" });
		waitFor("the message notice", notice("New message from u8b"));
		assertTrue(last(chat).endsWith("still there?"));
		assertTrue(chat.enabled); // the tab is flagged
		peer.transport.sendPacket(6, peer.account, "u8a".getBytes());
		waitFor("the buzz notice", notice("u8b buzzed you!"));
		assertTrue(last(chat).endsWith("BUZZ!!!"));
		key(-4);
		assertTrue(chat.isActive());
		assertFalse(chat.enabled);
		run("Buzz");
		// The packet's first two bytes are the type and target header, so the 3-byte name starts
		// at offset 2.
		assertEquals("u8a", new String(peer.expect(6), 2, 3));
		assertTrue(last(chat).endsWith(") u8a|BUZZ!!!"));
		peer.send(21, new String[] { "2", "in a meeting" });
		waitFor("the status text", () -> "u8b - in a meeting".equals(get(get(chat, "statusBar"), "text")));
		run("Insert smiley");
		assertEquals(Client.smileyPicker, dialog());
		key(-4);
		key(-6);
		assertEquals(":(", input.getText());
		run("Native input");
		waitFor("the native editor", () -> ScreenManager.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) ScreenManager.display.getCurrent();
		assertEquals(":(", box.getString());
		box.setString("typed natively");
		// The native editor's singleton and its OK command are private, so they are read by
		// reflection; the OK action copies the TextBox text into the chat input.
		Object editor = get(TextEditor.class, "instance");
		((TextEditor) editor).commandAction((Command) get(editor, "okCommand"), box);
		assertEquals("typed natively", input.getText());
		run("Send");
		assertEquals("[u8a, typed natively]", Arrays.asList(Peer.fields(peer.expect(3))).toString());
		run("Close");
		assertNull(Main.ui.findChat(chat.getBuddy()));
		closePeer();
	}

	@Test
	public void offlineMessagesArriveAtSignInWithTheirTimestamps() throws Exception {
		// u8a signs out first, so the server has to keep the message that the peer sends next.
		signOff(a);
		peer = Peer.signIn(0x10, "u8b", "pw");
		peer.send(3, new String[] { "u8a", "while you were out :p" });
		peer.send(64, new String[0]);
		peer.expect(64); // the server has kept the message by now
		closePeer();
		signOn(a);
		// The chat opens by itself at sign-in with the stored message, and its tab is flagged.
		waitFor("the offline message in a flagged tab", () -> {
			Client c = Main.ui.findChat(new Buddy(a.id, "u8b"));
			return c != null && c.enabled;
		});
		Client chat = Main.ui.findChat(new Buddy(a.id, "u8b"));
		// Offline messages keep their original time, which is shown in the caption as (yyyy-MM-dd
		// HH:mm), and ":p" is shown as the smiley [:p].
		assertTrue(last(chat), last(chat).matches("\\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\) u8b\\|while you were out \\[:p\\]"));
	}

	@Test
	public void avatarsShowInChatAndOwnAvatarIsSetFromFile() throws Exception {
		// A temporary folder becomes the file system root, with "c" as its only root folder
		// holding a 48 px PNG.
		File root = Files.createTempDirectory("fs8").toFile();
		new File(root, "c").mkdir();
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", new File(root, "c/me8.png"));
		HashMap<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", root.getPath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(fs); // the file system, on a folder of the test
		Harness.server.addBuddy("u8a", "Family", "u8c");
		run("Services");
		addAccount("u8c"); // connected: it signs in at once
		peer = Peer.signIn(0x10, "u8b", "pw");
		run("From file");
		final FileBrowser files = (FileBrowser) ui.getScreen();
		// The browser lists the roots first. Select opens "c/", and then selects me8.png as the
		// own avatar.
		waitFor("the roots", rows(files, "c/"));
		key(-5);
		waitFor("the folder", rows(files, "c/me8.png"));
		key(-5);
		assertEquals("u8a", new String(peer.expect(16), 2, 3)); // uploaded, then packet 15: the watchers hear of it
		peer.send(14, new String[] { "u8a", "png", "32", "32" });
		assertEquals("u8a", Peer.fields(peer.expect(14))[0]);
		run("Hide"); // the transfers tab
		final Client chat = openChat("u8c");
		run("Show avatar");
		waitFor("the chat avatar", () -> chat.avatar != null);
		assertEquals(96, chat.avatar.getWidth()); // a screen 208 px or taller
		assertTrue(Client.isAvatarVisible(chat));
		run("Hide");
		assertFalse(Client.isAvatarVisible(chat));
		run("Close");
		signOff(a);
		signOn(a); // the own 32 px avatar comes with the sign-in, and marks the own blocks (imAvatars)
		waitFor("the own avatar", () -> a.avatar != null);
		assertEquals(32, a.avatar.getWidth());
		Client mine = openChat("u8b");
		type("see me");
		run("Send");
		// The block of the own message carries the own avatar as its icon.
		assertEquals(a.avatar, get(last(mine, 0), "icon"));
	}

	@Test
	public void messagesGroupBySenderAndMinute() throws Exception {
		// The month is 0-based, so 8 is September. 08:05:10 plus 40 s is 08:05:50, the same
		// minute, so "one" and "two" share a block. Plus 60 s is 08:06:10, which starts a new
		// block.
		long t = new GregorianCalendar(2024, 8, 5, 8, 5, 10).getTimeInMillis();
		Main.instance.onMessageReceived(a.id, "u8g", "one", t);
		Main.instance.onMessageReceived(a.id, "u8g", "two", t + 40000);
		Main.instance.onMessageReceived(a.id, "u8g", "three", t + 60000);
		// Month 9 is October, so this message gets its own block captioned 2024-10-15 18:30.
		Main.instance.onMessageReceived(a.id, "u8g", "four", new GregorianCalendar(2024, 9, 15, 18, 30).getTimeInMillis());
		Client chat = Main.ui.findChat(new Buddy(a.id, "u8g"));
		// The chat is brought to the front so that the Send command below acts on it.
		chat.show();
		type("mine");
		run("Send");
		Vector b = blocks(chat);
		assertEquals("[(2024-09-05 08:05) u8g|one\ntwo, (2024-09-05 08:06) u8g|three, (2024-10-15 18:30) u8g|four]",
				b.subList(0, 3).toString());
		assertTrue(b.size() == 4 && ((String) b.lastElement()).endsWith(") u8a|mine"));
	}

	@Test
	public void offlineBuddyIsWrittenToOnlyWhenTheServiceKeepsOfflineMessages() throws Exception {
		String all = "1048575";
		// The first field differs from the other five by exactly 2, the bit the comment calls
		// feature 2.
		inject(30, 0, new String[] { "1048573", all, all, all, all, all }); // without feature 2 for the account's service
		Main.instance.openChat(a.id, "u8b"); // u8b is offline
		Client chat = Main.ui.findChat(new Buddy(a.id, "u8b"));
		int before = blocks(chat).size();
		type("hello?");
		run("Send");
		// A refused send shows errOfflineMessage and adds no block to the chat.
		Object alert = dialog();
		assertTrue(alert instanceof ErrorDialog);
		assertEquals(Labels.getLabel("errOfflineMessage"), dialogText(alert));
		assertEquals(before, blocks(chat).size());
		key(-7);
		inject(30, 0, new String[] { all, all, all, all, all, all }); // as the server sends it
		type("later");
		run("Send");
		assertTrue(last(chat).endsWith(") u8a|later"));
		peer = Peer.signIn(0x10, "u8b", "pw");
		// Once u8b signs in, the server delivers the kept message, with its text in field 2.
		assertEquals("later", Peer.fields(peer.expect(4))[2]);
	}

	@Test
	public void presenceReachesAnAccountAddedAfterOneSinceRemoved() throws Exception {
		Harness.server.addBuddy("u8e", "Mates", "u8b");
		run("Services");
		Account d = addAccount("u8d");
		run("Services");
		Account e = addAccount("u8e");
		run("Services");
		removeAccount(d); // u8e's id no longer tells its place in the account list
		// d was removed here, so it is dropped from added to keep restore from removing it a
		// second time.
		added.removeElement(d);
		run("Show contact list");
		final GroupEntry mates = (GroupEntry) Main.ui.rosterScreen.groups.elementAt(Main.ui.rosterScreen.findGroupIndex(e.id, "Mates"));
		peer = Peer.signIn(0x10, "u8b", "pw");
		waitFor("u8b online for u8e", () -> mates.label.equals("Mates (1)"));
		assertTrue(Main.isConnected());
	}

	@Test
	public void smileysMatchInTableOrderAnywhereIgnoringCase() throws Exception {
		// The time -1L stands for no timestamp. The expected text shows that smileys are matched
		// without regard to case and written in table form (":D" becomes [:d]), with no spaces
		// needed around them (";):P" becomes [;)][:p]).
		Main.instance.onMessageReceived(a.id, "u8s", "A:D b :) c;):P", -1L);
		Client chat = Main.ui.findChat(new Buddy(a.id, "u8s"));
		assertTrue(last(chat).endsWith(") u8s|A[:d] b [:)] c[;)][:p]"));
	}

	@Test
	public void reopenedChatShowsTheLastThreeMessagesOldestFirst() throws Exception {
		// Month 0 is January, so m1 to m4 arrive at 03:05 to 03:08. The reopened chat shows only
		// m2 to m4 in a single "Recent history" block.
		long t = new GregorianCalendar(2024, 0, 2, 3, 4).getTimeInMillis();
		for (int i = 1; i <= 4; i++) {
			Main.instance.onMessageReceived(a.id, "u8h", "m" + i, t + i * 60000);
		}
		Main.ui.findChat(new Buddy(a.id, "u8h")).show();
		run("Close");
		Main.instance.openChat(a.id, "u8h");
		Client chat = Main.ui.findChat(new Buddy(a.id, "u8h"));
		assertEquals("[Recent history|(2024-01-02 03:06) u8h\nm2\n(2024-01-02 03:07) u8h\nm3\n(2024-01-02 03:08) u8h\nm4]",
				blocks(chat).toString());
	}

	// ---------------------------------------------------------------------------------------------------------

	static Account addAccount(String name) throws Exception {
		// A service-0 account with password "pw", recorded in added so that restore removes it.
		added.addElement(Harness.addAccount(0, name, "pw"));
		return (Account) added.lastElement();
	}

	/** The account's toggle on the accounts screen, unticked: it signs out. */
	static void signOff(final Account c) throws Exception {
		// At most nine presses of left are made to reach the roster tab, whose Services command
		// opens the accounts screen.
		for (int i = 0; i < 9 && !Main.ui.rosterScreen.isFocused(); i++) {
			key(-3); // left, to the roster tab
		}
		run("Services");
		Main.ui.accountsScreen.setFocusedItem(c.item);
		// Select on the toggle of a signed-in account clears it, which signs the account out.
		key(-5);
		waitFor("signed out", () -> !c.signedIn && !Harness.server.isSignedIn(c.name));
	}

	/** The toggle again: the account form, whose OK signs in. */
	static void signOn(final Account c) throws Exception {
		// This relies on focus still being on the toggle from signOff. A cleared toggle opens the
		// account editor, and its OK signs the account in.
		key(-5);
		run("OK");
		waitFor("signed in", () -> c.signedIn && ui.getScreen() == Main.ui.screens);
	}

	/** Selects the buddy on the roster with the keys, expanding its group on the way. */
	static Client openChat(String label) throws Exception {
		BuddyListScreen r = Main.ui.rosterScreen;
		final IconListItem item = r.findItem(new Buddy(a.id, label));
		waitFor(label + " online", () -> item.visible);
		ListGroup g = (ListGroup) r.groups.elementAt(item.groupIndex);
		for (int i = 0; i < 20 && r.getSelectedItem() != item; i++) {
			// Select expands the buddy's group when that collapsed group is selected; otherwise -2
			// moves the selection on. The loop stops after 20 presses.
			key(r.getSelectedItem() == g && !g.expanded ? -5 : -2);
		}
		assertEquals(item, r.getSelectedItem());
		key(-5);
		return Main.ui.findChat(item.item);
	}

	static Condition rows(final FileBrowser d, final String row) {
		// The check passes once the first row's label matches, meaning the listing has loaded.
		return () -> d.getItemCount() > 0 && row.equals(((TextItem) d.getItem(0)).label);
	}

	static Condition notice(final String text) {
		return () -> text.equals(get(ui, "message"));
	}

	/** Signs the peer out and waits until the server, and u8a's roster if signed in, know it. */
	static void closePeer() throws Exception {
		peer.close();
		final Buddy b = new Buddy(a.id, "u8b");
		// The roster part of the check only applies while u8a is signed in.
		waitFor("u8b offline", () -> !Harness.server.isSignedIn("u8b") && (!a.signedIn || Main.ui.rosterScreen.findItem(b).item.status == 1));
	}

	static Condition lastEnds(final Client c, final String end) {
		return () -> last(c).endsWith(end);
	}

	/** The message blocks of a chat as "caption|text", smileys as [code]. */
	static Vector blocks(Client chat) throws Exception {
		Vector r = new Vector();
		Vector items = ((ScrollPanel) get(chat, "messageList")).items;
		for (int i = 0; i < items.size(); i++) {
			StringBuffer s = new StringBuffer(((Component) items.elementAt(i)).caption + "|");
			Vector parts = (Vector) get(get(items.elementAt(i), "editor"), "items");
			for (int j = 0; j < parts.size(); j++) {
				Object o = parts.elementAt(j);
				// Parts are appended without separators, so a line break such as the one in
				// "one\ntwo" comes from the lines' own text.
				s.append(o instanceof InlineImage ? "[" + ((InlineImage) o).name + "]" : ((WrappedLine) o).buffer.toString());
			}
			r.addElement(s.toString());
		}
		return r;
	}

	static String last(Client chat) throws Exception {
		Vector b = blocks(chat);
		// A chat with no blocks gives "", so endsWith checks on it simply fail instead of
		// throwing.
		return b.isEmpty() ? "" : (String) b.lastElement();
	}

	/**
	 * The int argument only sets this overload apart; it returns the last block component itself
	 * rather than its text.
	 */
	static Object last(Client chat, int unused) throws Exception {
		Vector items = ((ScrollPanel) get(chat, "messageList")).items;
		return items.lastElement();
	}
}
