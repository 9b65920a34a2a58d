package unnamed;

import org.microemu.app.Headless;

import shm.mobile.shmessenger.Main;
import standin.StandInServer;

/**
 * Starts the stand-in server on loopback and the MIDlet in-process, the way the host does, once per test JVM.
 */
final class Harness {
	static StandInServer server;

	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = StandInServer.start(StandInServer.DEFAULT_SOCKET_PORT, StandInServer.DEFAULT_HTTP_PORT);
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "shm.mobile.shmessenger.Main" });
		// Main.ui, not ChatController.instance: the controller's class may only load after init read the labels.
		waitFor("the accounts screen", new Condition() {
			boolean holds() {
				return Main.ui != null && ScreenManager.getInstance().getScreen() == Main.ui.infoScreen;
			}
		});
	}

	/** A state the test waits for, checked every 50 ms. */
	abstract static class Condition {
		abstract boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !c.holds();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
