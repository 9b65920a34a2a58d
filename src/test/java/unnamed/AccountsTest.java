package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/**
 * IM accounts on the accounts screen, connect (socket, HTTP, tunnel), disconnect, reconnect after a sign-out
 * pushed by the server, and what exit keeps for the next start; driven through the accounts screen's own commands
 * and keys against the stand-in server.
 */
public class AccountsTest {
	static ScreenManager ui;
	static AccountsScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		ui = ScreenManager.getInstance();
		screen = Main.ui.accountsScreen;
	}

	/** Every test leaves the gateway disconnected, no dialog open and no IM account of its own. */
	@After
	public void neutral() throws Exception {
		// Closes up to three stacked dialogs. The bound stops a dialog that never closes from
		// looping forever.
		for (int i = 0; i < 3 && dialog() instanceof IconTextItem; i++) {
			key(-7);
		}
		Main.ui.showAccounts();
		if (Main.isConnected()) {
			disconnect();
		}
		// Always removes the last account, so no index shifts during the loop.
		while (Main.accounts.size() > 0) {
			screen.removeAccount((Account) Main.accounts.lastElement());
		}
		// Puts back the gateway login, connection type and autoReconnect setting that the tests
		// change.
		login("", "");
		Main.instance.setConnType(0);
		Main.settings.put("autoReconnect", "true");
	}

	@AfterClass
	public static void restore() {
		// Only the HTTP and tunnel tests set the proxy, so it is cleared once at the end.
		Main.settings.remove("proxyHost");
		Main.settings.remove("proxyPort");
	}

	@Test
	public void accountIsAddedEditedToggledAndRemovedAfterConfirmation() throws Exception {
		Account c = addAccount(1, "u7e", "s7e");
		// restart saves only id >> 4, so the low four bits of an id are not stored.
		assertEquals(0x10, c.id);
		assertTrue(c.online && c.item.isChecked());
		assertEquals("u7e s7e", c.name + " " + c.password);
		// the toggle of an account that is not signed in clears it; a cleared toggle opens the editor
		screen.setFocusedItem(c.item);
		key(-5);
		assertFalse(c.online || c.item.isChecked());
		key(-5);
		waitFor("the editor", () -> ui.getScreen() instanceof AccountEditor);
		Vector form = ((ScrollPanel) ui.getScreen()).items;
		assertEquals("u7e", ((TextField) form.elementAt(0)).getText());
		((TextField) form.elementAt(1)).setText("t7e");
		run("shGUICmdOK");
		waitFor("the accounts screen", () -> ui.getScreen() == screen);
		assertTrue(c.online && c.item.isChecked());
		assertEquals("t7e", c.password);
		// remove: the right soft key asks first; "no" keeps the account, "yes" removes it
		key(-7);
		answer(false);
		// Answering no changes nothing there is to wait for, so a fixed pause is used instead.
		Thread.sleep(300);
		assertTrue(Main.accounts.contains(c) && screen.items.contains(c.item));
		key(-7);
		answer(true);
		waitFor("the account removed", () -> !Main.accounts.contains(c) && !screen.items.contains(c.item));
		// the text is set just after the row goes
		waitFor("no accounts", () -> Labels.getLabel("srvNoAccounts").equals(((MessageTextView) screen.items.elementAt(2)).getText()));
	}

	@Test
	public void connectSignsInEachAccountAndShowsTheRoster() throws Exception {
		Account a = addAccount(0, "u7a", "s7a");
		Account b = addAccount(2, "u7b", "s7b");
		Harness.server.addBuddy("u7a", "Friends", "u7c");
		connect("gw7", "pw7", a, b);
		waitFor("the roster", () -> ui.getScreen() == Main.ui.screens);
		assertSame(Main.ui.rosterScreen, Main.ui.screens.getTab(0));
		// A buddy is found by account id and name, so it has to be one of account a's buddies.
		assertNotNull(Main.ui.rosterScreen.findItem(new Buddy(a.id, "u7c")));
		assertTrue(Harness.server.isSignedIn("u7b"));
		services();
		assertNotNull(command("srvCmdShowBuddylist"));
	}

	@Test
	public void disconnectSignsOutAndShowsTheAccountsScreen() throws Exception {
		final Account a = addAccount(0, "u7a", "s7a");
		connect("gw7", "pw7", a);
		services();
		run("srvCmdDisconnect");
		waitFor("signed out, Connect again", () -> !server.isSignedIn("u7a") && command("srvCmdConnect") != null);
		assertFalse(Main.isConnected() || a.signedIn);
		assertTrue(a.online && a.item.isChecked());
		assertSame(screen, ui.getScreen());
	}

	@Test
	public void refusedLogins() throws Exception {
		login("", "pw7");
		run("srvCmdConnect");
		assertEquals(Labels.getLabel("srvErrNoAccount"), alert(ErrorDialog.class));
		login("gw7", "");
		run("srvCmdConnect");
		assertEquals(Labels.getLabel("srvErrNoPassword"), alert(ErrorDialog.class));
		// a known gateway user with another password: the server's text
		connect("gw7r", "pw7");
		disconnect();
		login("gw7r", "other");
		run("srvCmdConnect");
		assertEquals("Wrong user name or password.", alert(ErrorDialog.class));
		assertFalse(Main.isConnected());
		// a known IM account with a wrong secret: the server's text, and the toggle clears
		Peer.signIn(0x50, "u7d", "right").close();
		Account d = addAccount(5, "u7d", "wrong");
		login("gw7", "pw7");
		run("srvCmdConnect");
		assertEquals(ServiceConstants.serviceNames[5] + " (u7d): Wrong password for u7d.", alert(ErrorDialog.class));
		assertFalse(d.online || d.signedIn || d.item.isChecked());
	}

	@Test
	public void httpModeAndTunnelConnect() throws Exception {
		Account a = addAccount(0, "u7h", "s7h");
		Main.instance.setConnType(1);
		connect("gw7", "pw7", a);
		assertEquals(1, Main.session.getMode());
		services();
		// (the HTTP goodbye never leaves a JSE host: the server ends the session when it idles)
		disconnect();
		Main.settings.put("proxyHost", "127.0.0.1");
		Main.settings.put("proxyPort", "" + Harness.server.getHttpPort());
		Main.instance.setConnType(2);
		connect("gw7", "pw7", a);
		assertEquals(2, Main.session.getMode());
	}

	@Test
	public void serverSignOutSignsInAgainOnlyWithAutoReconnect() throws Exception {
		final Account a = addAccount(0, "u7a", "s7a");
		connect("gw7", "pw7", a);
		assertTrue(Harness.server.kick("u7a"));
		waitFor("signed in again", () -> a.signedIn && server.isSignedIn("u7a"));
		Main.settings.put("autoReconnect", "false");
		assertTrue(Harness.server.kick("u7a"));
		assertEquals(Labels.formatLabel(ChatController.loggedOutMsg, new String[] { "u7a" }), alert(ErrorDialog.class));
		// Gives any reconnect attempt time to happen before checking that none did.
		Thread.sleep(500);
		assertFalse(a.signedIn || a.online || Harness.server.isSignedIn("u7a"));
		assertFalse("toggle", a.item.isChecked());
	}

	@Test
	public void encryptedSignInPadsToWholeBlocksEvenOnABlockBoundary() throws Exception {
		// [0][acct] name 0 secret 0, each 0 written by writeUTF as C0 80: a 7-byte secret fills one block, so a whole
		// block of padding follows; a 6-byte one leaves one byte of padding. The server reads the length from the last byte.
		Account p = addAccount(0, "u7p", "s7p1234");
		Account q = addAccount(1, "u7q", "s7q123");
		// There is no assertion beyond connect: it fails if either padded login cannot be read by
		// the server.
		connect("gw7", "pw7", p, q);
	}

	@Test
	public void exitAsksFirstAndSavedAccountsComeBackAtTheNextStart() throws Exception {
		run("mainCmdExit");
		answer(false);
		waitFor("the accounts screen again", () -> dialog() == null && ui.getScreen() == screen);
		Account s = addAccount(0, "u7s", "s7s");
		Account t = addAccount(2, "u7t", "s7t");
		screen.setFocusedItem(s.item);
		key(-5);
		// As in the first test, the second select opens the editor.
		key(-5);
		waitFor("the editor", () -> ui.getScreen() instanceof AccountEditor);
		((ToggleItem) ((ScrollPanel) ui.getScreen()).items.elementAt(2)).setChecked(true);
		run("shGUICmdOK");
		waitFor("the accounts screen", () -> ui.getScreen() == screen);
		screen.setFocusedItem(t.item);
		// Clears t's toggle, so t comes back with online false.
		key(-5);
		login("gw7", "pw7");
		restart(() -> {
			assertEquals("gw7", Main.settings.get("proxyUsername"));
			assertEquals("pw7", Main.settings.get("proxyPassword"));
			assertEquals(2, Main.accounts.size());
			Account s2 = (Account) Main.accounts.elementAt(0), t2 = (Account) Main.accounts.elementAt(1);
			assertEquals(s.id + " u7s s7s true true", s2.id + " " + s2.name + " " + s2.password + " " + s2.online + " " + s2.invisible);
			assertEquals(t.id + " u7t s7t false false", t2.id + " " + t2.name + " " + t2.password + " " + t2.online + " " + t2.invisible);
			return true;
		});
	}

	@Test
	public void allSixteenAccountsComeBackAtTheNextStart() throws Exception {
		for (int i = 0; i < 16; i++) {
			// The last name checks that the order survives the round trip.
			addAccount(0, "u7n" + i, "s7n");
		}
		restart(() -> Main.accounts.size() == 16 && "u7n15".equals(((Account) Main.accounts.lastElement()).name));
	}

	@Test
	public void disconnectSaysGoodbyeToTheServer() throws Exception {
		Account a = addAccount(0, "u7y", "s7y");
		connect("gw7", "pw7", a);
		// Empties the log so that only traffic from the disconnect is searched.
		log.setLength(0);
		disconnect();
		waitFor("the goodbye", () -> log.indexOf("<- 255 goodbye") >= 0);
	}

	@Test
	public void ignoreListAfterANewConnectHoldsEachNameOnce() throws Exception {
		Peer p = Peer.signIn(0, "u7g", "s7g");
		// Puts u7x on u7g's ignore list at the server, as the wait below confirms.
		p.transport.sendPacket(23, 0, "u7x".getBytes());
		waitFor("u7x ignored", () -> server.getIgnoreList("u7g").contains("u7x"));
		p.close();
		Account g = addAccount(0, "u7g", "s7g");
		connect("gw7", "pw7", g);
		disconnect();
		// A second connect on the same account must not add the names again.
		connect("gw7", "pw7", g);
		assertEquals(server.getIgnoreList("u7g"), g.ignoreList);
	}

	@Test
	public void aTunnelCutBeforeTheEndOfItsHeadersFailsTheConnect() throws Exception {
		try (ServerSocket proxy = tunnelMode()) {
			// The reply has no blank line, so the proxy cuts the link before the headers end.
			tunnel(proxy, "HTTP/1.1 200 OK\r\n");
			run("srvCmdConnect");
			assertEquals(Labels.getLabel("msgConnectionFailed"), alert(ErrorDialog.class));
			assertFalse(Main.isConnected());
		}
	}

	@Test
	public void aGatewayThatSaysGoodbyeDuringTheLoginEndsIt() throws Exception {
		try (ServerSocket proxy = tunnelMode()) {
			FutureTask<Socket> link = tunnel(proxy, "HTTP/1.1 200 Connection established\r\n\r\n");
			new Thread(() -> {
				try (Socket s = link.get(15, TimeUnit.SECONDS)) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					byte[] modulus = new byte[128];
					Arrays.fill(modulus, (byte) -1);
					// Frames 32 and 33 go first; the client then sends its encrypted login.
					frame(out, 32, modulus);
					frame(out, 33, new byte[32]);
					// the encrypted login (command 1) is answered by the gateway's disconnect packet 245
					while (in.read() != 1) {
						in.readFully(new byte[in.readInt()]);
					}
					// Skips the encrypted login itself; the loop has already consumed its command
					// byte.
					in.readFully(new byte[in.readInt()]);
					// The packet is type, target, text; byte 1 stays 0 as the target.
					byte[] text = "Gateway closed.".getBytes(), packet = new byte[2 + text.length];
					packet[0] = (byte) 245;
					System.arraycopy(text, 0, packet, 2, text.length);
					frame(out, 0, packet);
					// Blocks until the client sends or closes, before the socket is closed.
					in.read();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			run("srvCmdConnect");
			waitFor("the gateway's text", () -> dialog() instanceof ErrorDialog && dialogText(dialog()).equals("Gateway closed."));
			assertFalse(Main.isConnected());
		}
	}

	/** The tunnel mode (connType 2) through a proxy on loopback that the test plays, and the gateway user filled in. */
	static ServerSocket tunnelMode() throws Exception {
		// Loopback only, with a backlog of 1: one CONNECT is expected.
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Main.settings.put("proxyHost", "127.0.0.1");
		Main.settings.put("proxyPort", "" + proxy.getLocalPort());
		Main.instance.setConnType(2);
		login("gw7", "pw7");
		return proxy;
	}

	static void frame(DataOutputStream out, int command, byte[] payload) throws Exception {
		out.write(command);
		out.writeInt(payload.length);
		out.write(payload);
	}

	/**
	 * A proxy for the tunnel mode (connType 2) on loopback: it takes the next CONNECT, answers it and hands on the link,
	 * or cuts it where the answer does not end its headers.
	 */
	static FutureTask<Socket> tunnel(ServerSocket proxy, String reply) {
		FutureTask<Socket> link = new FutureTask<>(() -> {
			Socket s = proxy.accept();
			// A 10 s read timeout keeps a silent client from blocking this thread forever.
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			// Reads byte by byte up to the blank line that ends the CONNECT request. End of stream
			// before that fails the task.
			for (String request = ""; !request.endsWith("\r\n\r\n");) {
				int c = in.read();
				if (c < 0) {
					throw new EOFException();
				}
				request += (char) c;
			}
			s.getOutputStream().write(reply.getBytes());
			if (!reply.endsWith("\r\n\r\n")) {
				s.close(); // cut before the end of the headers
			}
			return s;
		});
		new Thread(link).start();
		return link;
	}

	/**
	 * What destroyApp writes (it ends the MIDlet, so not here), read back as Main.init reads it at the next start; then
	 * the check, and the accounts, labels and settings before are put back.
	 */
	static void restart(Condition check) throws Exception {
		Main.settings.put("proxyUsername", screen.getUsername());
		Main.settings.put("proxyPassword", screen.getPassword());
		RecordStoreHelper.saveProperties("shmessenger.settings", Main.settings);
		Hashtable h = new Hashtable();
		for (int i = 0; i < Main.accounts.size(); i++) {
			Account c = (Account) Main.accounts.elementAt(i);
			// Same record layout loadSettings reads: id >> 4, online, invisible, name and
			// password, NUL-separated and keyed by position.
			h.put("" + i, (c.id >> 4) + "\0" + (c.online ? '1' : '0') + '\0' + (c.invisible ? '1' : '0') + '\0' + c.name + '\0' + c.password);
		}
		RecordStoreHelper.saveProperties("shmessenger.accounts", h);
		Vector before = Main.accounts;
		Hashtable labels = Labels.labels, settings = Main.settings;
		// Starts from an empty Vector, so the accounts read back do not mix with the current ones.
		Main.accounts = new Vector();
		try {
			// loadSettings is private, so it is called through reflection.
			Method m = Main.class.getDeclaredMethod("loadSettings");
			m.setAccessible(true);
			m.invoke(null);
			assertTrue("read back as written", check.holds());
		} finally {
			Main.accounts = before;
			Labels.labels = labels;
			Main.settings = settings;
			RecordStore.deleteRecordStore("shmessenger.settings");
			RecordStore.deleteRecordStore("shmessenger.accounts");
		}
	}

	/** The roster's Services command: back to the accounts screen. */
	static void services() throws Exception {
		waitFor("the roster", () -> ui.getScreen() == Main.ui.screens);
		run("listCmdServices");
		waitFor("the accounts screen", () -> ui.getScreen() == screen);
	}
}
