/*
 * Drives conferences and buddy-add requests end to end through the running MIDlet. The class setup
 * signs in two protocol peers and then the MIDlet's account u10a, which has both peers on its
 * roster. Each test acts as the user through the Harness keys and commands, while the peers send
 * raw packets and await them. All tests share the one signed-in account and the two peers, and
 * each test that opens a room leaves it again with confLeaveCommand before it ends. The helpers at
 * the end find rooms, read a chat's text and match the server's packet log against the account's
 * id in hex.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/**
 * Conferences and incoming add requests: one signed-in Yahoo account "u10a" in the MIDlet, with protocol
 * peers u10b and u10c on its roster and further peers as requesters. Questions are answered with the soft keys.
 */
public class ConferenceAndAddRequestTest {
	/**
	 * The MIDlet's account, set by signIn. Its id addresses injected packets, and as two hex
	 * digits it marks the server's log lines.
	 */
	static Account account;
	/**
	 * Protocol peers u10b and u10c, open for the whole class and closed in signOut.
	 */
	static Peer b, c;

	@BeforeClass
	public static void signIn() throws Exception {
		Harness.start();
		// The roster entries are put on the server before the account signs in, so the roster the
		// account receives already holds both peers.
		Harness.server.addBuddy("u10a", "Buddies", "u10b");
		Harness.server.addBuddy("u10a", "Buddies", "u10c");
		b = Peer.signIn(0, "u10b", "pb");
		c = Peer.signIn(0, "u10c", "pc");
		account = addAccount(0, "u10a", "pa");
		// connect returns only once the account is signed in both in the MIDlet and on the server.
		connect("u10", "pw", account);
		waitFor("u10a's roster", () -> Main.ui.rosterScreen.findItem(new Buddy(account.id, "u10c")) != null);
	}

	@AfterClass
	public static void signOut() throws Exception {
		disconnect();
		removeAccount(account);
		// Empties the gateway user and password fields that connect filled.
		login("", "");
		b.close();
		c.close();
	}

	@Test
	public void conferenceFromRosterInviteTalkMembersLeave() throws Exception {
		final Client room = startConference();
		final String conf = room.getGroup().groupId;
		// Each invite runs the room's Invite command and picks the buddy in the picker. The peer
		// then hears an invitation whose second field is the inviter.
		invite(room, "u10b");
		invite(room, "u10c");
		assertEquals("u10a", await(b, 84, conf)[1]);
		// b answers with an 82 naming the room, the inviter and 0, and the room's participant list
		// grows.
		b.send(82, new String[] { conf, "u10a", "0" });
		await(c, 84, conf);
		c.send(82, new String[] { conf, "u10a", "0" });
		// The participant list counts the two joined peers, and it drops to 1 once u10c leaves.
		waitFor("both members joined", () -> participants(room).getItemCount() == 2 && text(room).indexOf("u10c joined the conference") >= 0);
		b.send(81, new String[] { conf, "hello from b" });
		waitForText(room, "hello from b");
		setText(room, "inputField", "hi all");
		// c hears the sent text as packet 81, with the room, the sender and the text as its first
		// three fields.
		run((TreeItem) get(room, "sendCommand"));
		assertEquals("hi all", await(c, 81, conf, "u10a")[2]);
		// c leaves by a raw packet 85 whose body is the room id alone, not the zero-terminated
		// field list that send would build.
		c.transport.sendPacket(85, c.account, conf.getBytes());
		waitFor("u10c gone from the room", () -> participants(room).getItemCount() == 1 && text(room).indexOf("u10c left the conference") >= 0);
		run((TreeItem) get(room, "confLeaveCommand"));
		// Leaving closes the room's tab and tells the remaining member b with an 83 whose last
		// field is 1.
		assertFalse(Main.ui.screens.containsTab(room));
		await(b, 83, conf, "u10a", "1");
	}

	@Test
	public void conferenceInvitationAcceptOpensRoomDeclineOpensNothing() throws Exception {
		// A packet 84 from the peer, naming the room and the inviter, makes the MIDlet ask the
		// user whether to join.
		b.send(84, new String[] { "u10join", "u10a" });
		String q = question();
		assertTrue(q, q.indexOf("u10b") >= 0 && q.indexOf("Join my conference") >= 0);
		answer(true);
		Client room = room("u10join");
		assertTrue(room.isActive());
		// Accepting tells b with an 83 whose last field is 0, and logs an outgoing 82 with 0.
		// Declining below logs 1 instead.
		await(b, 83, "u10join", "u10a", "0");
		assertSent("82 conf-answer", "u10join|u10b|0|");

		// The tab count before the declined invitation, to show that declining opens no room.
		int tabs = Main.ui.screens.getTabCount();
		b.send(84, new String[] { "u10nojoin", "u10a" });
		answer(false);
		// b hears an 82 whose third field is "declined".
		await(b, 82, "u10nojoin", "u10a", "declined");
		assertSent("82 conf-answer", "u10nojoin|u10b|1|");
		assertEquals(tabs, Main.ui.screens.getTabCount());
		run((TreeItem) get(room, "confLeaveCommand"));
	}

	@Test
	public void addRequestAcceptOffersAddBackDeclineAnswersOnly() throws Exception {
		Peer d = Peer.signIn(0, "u10d", "pd"), e = Peer.signIn(0, "u10e", "pe");
		try {
			// Packet 10 with an empty message field still yields a question that carries the text
			// "Please add me to your list.".
			d.send(10, new String[] { "u10a", "" });
			String q = question();
			assertTrue(q, q.indexOf("u10d") >= 0 && q.indexOf("Please add me to your list.") >= 0);
			answer(true);
			// Accepting answers d with packet 11, whose first field is 0 and third field is u10a.
			assertEquals("u10a", await(d, 11, "0")[2]);
			assertSent("11 add-answer", "u10d|0|");
			// A second question follows the acceptance. Yes opens the add-buddy form with u10d
			// already in nameField.
			assertTrue(question().indexOf("u10d") >= 0);
			answer(true);
			ScrollPanel form = (ScrollPanel) get(Main.ui, "addBuddyScreen");
			waitFor("the add-buddy form", () -> screen() == form);
			assertEquals("u10d", ((TextField) get(form, "nameField")).getText());
			run((TreeItem) get(form, "addCommand"));
			assertSent("10 add-buddy", "u10d|Buddies|");

			e.send(10, new String[] { "u10a", "" });
			answer(false);
			await(e, 11, "1", "u10a");
			assertSent("11 add-answer", "u10e|1|");
			// Declining e only answers: the 11 with 1 goes out, and after a 300 ms pause no dialog
			// is shown.
			Thread.sleep(300);
			assertNull(dialog());
		} finally {
			d.close();
			e.close();
		}
	}

	@Test
	public void requesterSeesAddedOrDeclined() throws Exception {
		Peer f = Peer.signIn(0, "u10f", "pf"), g = Peer.signIn(0, "u10g", "pg");
		try {
			// addBuddy submits the roster's add form, and the peer then hears packet 10 from u10a.
			addBuddy("u10f");
			await(f, 10, "u10a");
			// An answer of 0 puts u10f on the roster. g's answer of 1 below brings a plain notice
			// naming u10g, which the right soft key dismisses.
			f.send(11, new String[] { "u10a", "0" });
			waitFor("u10f on the roster", () -> Main.ui.rosterScreen.findItem(new Buddy(account.id, "u10f")) != null);
			addBuddy("u10g");
			await(g, 10, "u10a");
			g.send(11, new String[] { "u10a", "1" });
			waitFor("the declined notice", () -> dialog() instanceof IconTextItem && dialogText(dialog()).indexOf("u10g declined") >= 0);
			key(-7);
		} finally {
			f.close();
			g.close();
		}
	}

	/** Packets 81/83 for rooms unknown or left change nothing; a joining member's 32 px avatar is asked only when not cached. */
	@Test
	public void conferenceEventsForUnknownOrLeftRoomsIgnoredAvatarAskedOnlyWhenNotCached() throws Exception {
		Client room = startConference();
		String conf = room.getGroup().groupId;
		// Caches a 32×32 image under the account id followed by the name, so only u10b lacks an
		// avatar. Emptying the log makes the checks below see only this test's packets.
		Main.instance.avatars.put(account.id + "u10c", Image.createImage(32, 32));
		log.setLength(0);
		inject(83, account.id, new String[] { conf, "u10c", "0" });
		inject(83, account.id, new String[] { conf, "u10b", "0" });
		assertEquals(2, participants(room).getItemCount());
		// the requests go out in order on one connection, so u10c's would be logged before u10b's
		assertSent("14 avatar-request", "u10b|png|32|32|");
		// No avatar-request line for u10c from this account may appear.
		assertEquals(-1, log.indexOf("avatar-request [" + hex() + "] u10c|"));
		// Removes the entry again, since the avatar cache is shared with later tests.
		Main.instance.avatars.remove(account.id + "u10c");

		run((TreeItem) get(room, "confLeaveCommand"));
		int tabs = Main.ui.screens.getTabCount();
		// Messages and joins for the room just left, and for a room never opened, must add no tab
		// and must keep the connection up.
		String[] rooms = { conf, "u10unknown" };
		for (int i = 0; i < rooms.length; i++) {
			inject(81, account.id, new String[] { rooms[i], "u10b", "anyone?" });
			inject(83, account.id, new String[] { rooms[i], "u10c", "0" });
		}
		assertEquals(tabs, Main.ui.screens.getTabCount());
		assertTrue(Main.isConnected());
	}

	// helpers

	static Client startConference() throws Exception {
		BuddyListScreen roster = Main.ui.rosterScreen;
		Vector entries = ((TreeItem) get(roster, "conferenceCmd")).getChildren();
		int tabs = Main.ui.screens.getTabCount();
		for (int i = 0; i < entries.size(); i++) {
			// The conference command has one entry per account, and only u10a's is run.
			if (((AccountMenuItem) entries.elementAt(i)).item == account) {
				run((TreeItem) entries.elementAt(i));
			}
		}
		assertEquals(tabs + 1, Main.ui.screens.getTabCount());
		// The room is appended, so it sits at index tabs, the old count.
		Client room = (Client) Main.ui.screens.getTab(tabs);
		assertTrue(room.isActive());
		return room;
	}

	/** The room's Invite command, then the buddy chosen in the picker with the arrow and select keys. */
	static void invite(Client room, String buddy) throws Exception {
		run((TreeItem) get(room, "confInviteCommand"));
		Dialog picker = (Dialog) get(Main.ui, "picker");
		assertEquals(picker, dialog());
		// Moves down with -2 until the picker's selected row is this buddy.
		while (!((IconListItem) picker.getSelectedItem()).item.userName.equals(buddy)) {
			key(-2);
		}
		// Select sends the invitation. A message naming the buddy follows, and the right soft key
		// dismisses it.
		key(-5);
		assertTrue(dialogText(dialog()).indexOf(buddy) >= 0);
		key(-7);
	}

	static void addBuddy(String name) throws Exception {
		run((TreeItem) get(Main.ui.rosterScreen, "addBuddyCmd"));
		ScrollPanel form = (ScrollPanel) get(Main.ui, "addBuddyScreen");
		// Only the name is filled in, and the group is left as the form shows it.
		setText(form, "nameField", name);
		run((TreeItem) get(form, "addCommand"));
	}

	static Client room(final String conf) throws Exception {
		// Waits up to the Harness timeout for the room's tab, then looks it up again, because the
		// condition's result is not kept.
		waitFor("room " + conf, () -> findRoom(conf) != null);
		return findRoom(conf);
	}

	static Client findRoom(String conf) {
		for (int i = 0; i < Main.ui.screens.getTabCount(); i++) {
			Container tab = Main.ui.screens.getTab(i);
			// Tabs that are not chats, or that have no group, are skipped.
			if (tab instanceof Client && ((Client) tab).getGroup() != null && ((Client) tab).getGroup().groupId.equals(conf)) {
				return (Client) tab;
			}
		}
		return null;
	}

	static Dialog participants(Client room) throws Exception {
		return (Dialog) get(room, "participants");
	}

	/** The notices and message blocks of a chat, in order. */
	static String text(Client room) throws Exception {
		StringBuffer s = new StringBuffer();
		Vector items = ((ScrollPanel) get(room, "messageList")).items;
		for (int i = 0; i < items.size(); i++) {
			// A row is either a MessageTextView itself or an object holding one in its editor
			// field, and each row adds one line.
			Object item = items.elementAt(i);
			s.append(item instanceof MessageTextView ? ((MessageTextView) item).getText()
					: ((MessageTextView) get(item, "editor")).getText()).append('\n');
		}
		return s.toString();
	}

	static void waitForText(final Client room, final String text) throws Exception {
		waitFor(text, () -> text(room).indexOf(text) >= 0);
	}

	/** The stand-in server logged this packet from the MIDlet's account. */
	static void assertSent(final String packet, final String body) throws Exception {
		// The MIDlet's lines read "<- ", then the packet label, the account id in brackets and the
		// |-terminated body. For example, id 16 gives [10].
		waitFor(packet + " " + body, () -> log.indexOf("<- " + packet + " [" + hex() + "] " + body) >= 0);
	}

	static String hex() {
		// Two lowercase hex digits: id 16 gives 10 and id 10 gives 0a.
		return String.format("%02x", account.id);
	}

	@Test
	public void aNoticeIsLaidOutWithItsLineHeight() throws Exception {
		Client room = startConference();
		// An injected join adds a notice as the last row of the message list.
		inject(83, account.id, new String[] { room.getGroup().groupId, "u10c", "0" });
		MessageTextView notice = (MessageTextView) ((ScrollPanel) get(room, "messageList")).items.lastElement();
		WrappedLine line = (WrappedLine) ((Vector) get(notice, "items")).elementAt(0);
		// The notice's first wrapped line must have a width equal to the notice's height minus its
		// top and bottom padding.
		assertEquals(notice.height - 2 * notice.padY, line.width); // its bottom: painted while any of it shows
		run((TreeItem) get(room, "confLeaveCommand"));
	}
}
