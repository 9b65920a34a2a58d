package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/** Start-up: the MIDlet loads its label pack and bundled theme and shows the accounts screen. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void startShowsAccountsScreenWithLabelsAndTheme() {
		// With no account connected, the first screen is the accounts screen.
		assertEquals(Main.ui.accountsScreen, ScreenManager.getInstance().getScreen());
		assertEquals("Connect", Labels.getLabel("srvCmdConnect"));
		assertTrue(ScreenManager.running);
		// A cursor sprite shows that the bundled theme has been loaded.
		assertNotNull(Theme.cursorSprite);
	}
}
