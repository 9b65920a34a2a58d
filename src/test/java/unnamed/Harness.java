package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import shm.mobile.shmessenger.Main;
import standin.StandInServer;

/**
 * Starts the stand-in server on loopback and the MIDlet in-process, the way the host does, once per test JVM; and the
 * user's hands every test class shares: keys, commands, questions and alerts, accounts, connect and disconnect.
 * A user is never as quick as a test: each action here first waits until the program can take it.
 */
final class Harness {
	static StandInServer server;
	/** Everything printed since the start, the stand-in server's packet log included. */
	static final StringBuffer log = new StringBuffer();

	/**
	 * Synchronized and guarded by server, so every test class may call it while the server, the
	 * MIDlet and the queue start once per JVM.
	 */
	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		PrintStream stdout = System.out;
		// Every byte printed goes both to the real output and to log, which the checks search;
		// autoflush is on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int x) {
				stdout.write(x);
				log.append((char) x);
			}
		}, true));
		server = StandInServer.start(StandInServer.DEFAULT_SOCKET_PORT, StandInServer.DEFAULT_HTTP_PORT);
		// The system class loader makes Main, ScreenManager and the rest the same classes the
		// tests read; the record store lives in memory, so nothing outlives the JVM.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "shm.mobile.shmessenger.Main" });
		// Main.ui, not ChatController.instance: the controller's class may only load after init read the labels.
		waitFor("the accounts screen", () -> Main.ui != null && screen() == Main.ui.accountsScreen);
		// MicroEmulator's event queue clears its scheduled repaint outside the lock its put holds, so a repaint from
		// another thread may fail in put (NullPointerException) and end that thread's work: the program's reader, a
		// command, a test. The display gets a queue whose put tries again.
		EventDispatcher queue = new EventDispatcher() {
			public void put(Event e) {
				while (true) {
					try {
						super.put(e);
						return;
					} catch (NullPointerException scheduledPaintCleared) {
					}
				}
			}
		};
		// Runs the replacement queue's dispatch loop; as a daemon it never keeps the JVM alive
		// after the tests.
		Thread events = new Thread(queue, "event-thread");
		events.setDaemon(true);
		events.start();
		// Swapped in by reflection once the accounts screen is up; events put from then on go
		// through the retrying put.
		Field f = Display.class.getDeclaredField("eventDispatcher");
		f.setAccessible(true);
		f.set(ScreenManager.display, queue);
	}

	/** A state the test waits for, checked every 50 ms. */
	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		// The condition is checked before the deadline, so one that holds on the last poll still
		// passes; after 15 s an AssertionError names what was awaited.
		for (long end = System.currentTimeMillis() + 15000; !c.holds();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** A field of the object (or of the class, for a static one), found up the class chain. */
	static Object get(Object o, String name) throws Exception {
		// A Class argument starts the search at that class; f.get then ignores the object for a
		// static field.
		for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass();; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// The lookup fails only after Object has been searched.
				if (k.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Puts this text in the object's text field of this name. */
	static void setText(Object o, String field, String text) throws Exception {
		((TextField) get(o, field)).setText(text);
	}

	static Component screen() {
		return ScreenManager.getInstance().getScreen();
	}

	static Component dialog() throws Exception {
		return (Component) get(ScreenManager.getInstance(), "dialog");
	}

	/** Waits for a dialog of this type (a question, an input prompt) and returns it. */
	static Component waitDialog(Class<?> type) throws Exception {
		waitFor(type.getSimpleName(), () -> type.isInstance(dialog()));
		return dialog();
	}

	/** The text of a message dialog. */
	static String dialogText(Object dialog) throws Exception {
		return ((MessageTextView) get(dialog, "textBox")).getText();
	}

	// ---- keys

	/**
	 * A key pressed and released, as the canvas hands it on (but failing with the exception the canvas only prints):
	 * -6/-7 left/right soft key, -5 select, -1/-2 up/down, -3/-4 left/right. Waits first until the command thread has
	 * taken the command an earlier key pushed (CommandDispatcher.execute overwrites one not yet taken).
	 */
	static void key(int code) throws Exception {
		CommandDispatcher d = (CommandDispatcher) get(SubMenu.class, "dispatcher");
		// WAITING means the command thread is idle; busy means it has already taken the last
		// command.
		waitFor("the command thread", () -> d.getState() == Thread.State.WAITING || (Boolean) get(d, "busy"));
		ScreenManager.getInstance().handleKey(code);
		ScreenManager.getInstance().onKeyRelease(code);
	}

	static void type(String s) throws Exception {
		for (int i = 0; i < s.length(); i++) {
			// A char goes in as its positive code, apart from the negative codes of the named
			// keys.
			key(s.charAt(i));
		}
	}

	// ---- commands

	/**
	 * The shown command (a soft-key command or an entry of their submenus, found by label key or text), then along the
	 * path an entry of its submenus; or null.
	 */
	static TreeItem command(String... path) {
		// A copy, so adding the right soft key's command leaves the manager's list as it was.
		Vector items = (Vector) ScreenManager.getInstance().items.clone();
		if (ScreenManager.getInstance().rightCommand != null) {
			items.addElement(ScreenManager.getInstance().rightCommand);
		}
		TreeItem c = null;
		for (String label : path) {
			// A key of Labels becomes its text; anything else is matched as shown text.
			if ((c = find(items, Labels.labels.containsKey(label) ? Labels.getLabel(label) : label)) == null) {
				return null;
			}
			items = c.getChildren();
		}
		return c;
	}

	static TreeItem find(Vector items, String label) {
		for (Object o : items == null ? new Object[0] : items.toArray()) { // the program may change the list meanwhile
			TreeItem t = (TreeItem) o;
			// Depth first: a top-level match wins, otherwise the first match in its submenus, in
			// list order.
			TreeItem c = t.label.equals(label) ? t : find(t.getChildren(), label);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Runs the shown command of this path (see command), once it is shown; it must be enabled. */
	static void run(String... path) throws Exception {
		TreeItem[] c = new TreeItem[1];
		waitFor("the command " + String.join("/", path), () -> (c[0] = command(path)) != null);
		// visible is what counts as enabled here; a disabled command fails the test instead of
		// being run.
		assertTrue("command " + path[path.length - 1] + " enabled", c[0].visible);
		run(c[0]);
	}

	/**
	 * Runs a command through its owner as the menu's command thread does, on a thread of its own. Returns when it has
	 * ended, failing with its exception (the menu only prints it), or waits for the answer to the dialog it shows.
	 */
	static void run(TreeItem command) throws Exception {
		// One slot, filled on the command's thread and read only after that thread has ended.
		Throwable[] failure = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				command.getOwner().notifyCommand(command);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		t.start();
		// A command that shows a question blocks until it is answered, so the test gets control
		// back to answer it.
		waitFor("the command " + command.label + " to end", () -> !t.isAlive() || waitsOn(t, dialog()));
		if (failure[0] != null) {
			throw new AssertionError("the command " + command.label + " failed", failure[0]);
		}
	}

	/** Whether this thread (or any, for null) waits on this object, as the thread that shows a question for its answer. */
	static boolean waitsOn(Thread t, Object o) {
		for (ThreadInfo i : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			if ((t == null || i.getThreadId() == t.getId()) && o != null && i.getThreadState() == Thread.State.WAITING
					&& i.getLockInfo() != null && i.getLockInfo().getIdentityHashCode() == System.identityHashCode(o)) {
				return true;
			}
		}
		return false;
	}

	// ---- dialogs

	/** The text of the yes/no question shown, once the thread that asks it waits for the answer (else a key is lost). */
	static String question() throws Exception {
		waitFor("a question", () -> dialog() instanceof QuestionDialog && waitsOn(null, dialog()));
		return dialogText(dialog());
	}

	/** Answers the question shown with the left (yes) or right (no) soft key. */
	static void answer(boolean yes) throws Exception {
		question();
		key(yes ? -6 : -7);
	}

	/** The text of the alert of this kind shown next (ErrorDialog, or IconTextItem for a plain one); it is dismissed. */
	static String alert(Class<?> type) throws Exception {
		// The exact class, so a subclass of the kind asked for does not match.
		waitFor(type.getSimpleName(), () -> dialog() != null && dialog().getClass() == type);
		String s = dialogText(dialog());
		key(-7);
		return s;
	}

	// ---- accounts

	/** Add account -> service -> the editor: name and secret -> OK. */
	static Account addAccount(int service, String name, String secret) throws Exception {
		run("srvCmdAddAccount", ServiceConstants.serviceNames[service]);
		waitFor("the account editor", () -> screen() instanceof AccountEditor);
		setText(screen(), "nameField", name);
		setText(screen(), "passwordField", secret);
		run("shGUICmdOK");
		// The account just added is taken to be the last of Main.accounts.
		return (Account) Main.accounts.lastElement();
	}

	/** The gateway user and password on the accounts screen. */
	static void login(String user, String password) throws Exception {
		setText(Main.ui.accountsScreen, "usernameField", user);
		setText(Main.ui.accountsScreen, "passwordField", password);
	}

	/** Fills user and password, chooses Connect and waits until every given account is signed in. */
	static void connect(String user, String password, Account... accounts) throws Exception {
		login(user, password);
		run("srvCmdConnect");
		waitFor("signed in", () -> {
			for (Account c : accounts) {
				// Both sides must agree, the MIDlet's flag and the server's session; with no
				// accounts given, only isConnected counts.
				if (!c.signedIn || !server.isSignedIn(c.name)) {
					return false;
				}
			}
			return Main.isConnected();
		});
	}

	/** The accounts screen's Disconnect. */
	static void disconnect() throws Exception {
		Main.ui.showAccounts();
		run("srvCmdDisconnect");
		waitFor("disconnected", () -> !Main.isConnected());
	}

	/** The account's Remove command (its right soft key) on the accounts screen, and Yes. */
	static void removeAccount(Account c) throws Exception {
		Main.ui.showAccounts();
		Main.ui.accountsScreen.setFocusedItem(c.item);
		run(c.item.getDefaultCommand());
		answer(true);
		waitFor("the account removed", () -> !Main.accounts.contains(c));
	}

	// ---- the server's side

	/** A packet from the server as the transport hands it to the program's connection. */
	static void inject(int type, int account, String[] fields) {
		// Type byte, account byte, then the fields as Peer.list encodes them; each header value is
		// cut to a byte.
		byte[] body = Peer.list(fields), p = new byte[body.length + 2];
		p[0] = (byte) type;
		p[1] = (byte) account;
		System.arraycopy(body, 0, p, 2, body.length);
		// Handed in on the caller's thread, not on the connection's reader.
		Main.session.onPacket(p, p.length);
	}

	/** The next packet of this type the peer hears whose fields start with these values. */
	static String[] await(Peer p, int type, String... start) throws Exception {
		while (true) {
			String[] f = Peer.fields(p.expect(type));
			int i = 0;
			// A packet with fewer fields than start, or whose leading fields differ, is skipped.
			while (i < start.length && i < f.length && start[i].equals(f[i])) {
				i++;
			}
			if (i == start.length) {
				return f;
			}
		}
	}
}
