package unnamed;

import shm.mobile.shmessenger.Main;

/**
 * The about box: the product name, its version and the platform it runs on.
 */
final class InfoDialog {
	static void show() {
		// Name with version on one line, platform on the next.
		ScreenManager.showInfo("shMessenger Mobile " + Main.version + "\n" + Main.platform);
	}
}
