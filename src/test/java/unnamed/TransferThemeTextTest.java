package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Harness.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shm.mobile.shmessenger.Main;

/**
 * File transfer, themes, language packs, text entry and the info dialog, through the program's own screens
 * against the stand-in server. Gateway user u11, IM accounts u11a (the MIDlet) and u11b (a protocol peer).
 */
public class TransferThemeTextTest {
	/**
	 * Folder under the temp directory that serves as the device's file-system root. The file
	 * browser's paths such as c/docs map into it.
	 */
	static final File root = new File(System.getProperty("java.io.tmpdir"), "fs-issue11");
	static Peer peer;
	static Client chat;

	@BeforeClass
	public static void start() throws Exception {
		new File(root, "c/docs").mkdirs();
		// The test expects 40000 bytes to be shown in the link text as 39 KB (40000 / 1024 is
		// 39.06).
		write(new File(root, "c/docs/note.txt"), 40000);
		// MicroEmulator's JSR-75 file system over a private folder, as --impl org.microemu.cldc.file.FileSystem does.
		Map params = new HashMap();
		params.put("fsRoot", root.getPath());
		// The file system is registered before Harness.start, so the file-system implementation is
		// in place before the MIDlet starts.
		new org.microemu.cldc.file.FileSystem().registerImplementation(params);
		Harness.start();
		connect("u11", "pw", addAccount(0, "u11a", "secret"));
		waitFor("the main list", () -> screen() == Main.ui.screens);
		peer = Peer.signIn(0, "u11b", "pw");
		// The peer sends a type 3 message to u11a; the message opens a chat tab, which the next
		// line waits for.
		peer.send(3, new String[] { "u11a", "hello" });
		waitFor("the chat", () -> Main.ui.screens.getTabCount() > 1);
		// Tab 0 is the main list, so the first chat is tab 1.
		chat = (Client) Main.ui.screens.getTab(1);
	}

	@AfterClass
	public static void restore() throws Exception {
		Main.ui.screens.selectTabItem(chat);
		run((TreeItem) get(chat, "closeCommand"));
		disconnect();
		// The account added in start is the last one in Main.accounts.
		removeAccount((Account) Main.accounts.lastElement());
		waitFor("no accounts", () -> Main.accounts.isEmpty());
		peer.close();
		Clipboard.text = null;
	}

	static void write(File f, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < size; i++) {
			// Fills the file with a repeating a to z pattern, so the byte-for-byte comparison
			// after a download can catch a shifted or missing byte.
			out.write('a' + i % 26);
		}
		out.close();
	}

	static void tap(Component c) {
		// Presses and releases at the component's centre, which stands in for a tap.
		ScreenManager.getInstance().onPointerPressed(c.posX + c.width / 2, c.posY + c.height / 2);
		ScreenManager.getInstance().onPointerReleased(c.posX + c.width / 2, c.posY + c.height / 2);
	}

	/** Moves the focus down the list shown to the row with this label and selects it with the fire key. */
	static void choose(final String label) throws Exception {
		// Waits until a list screen shows the row, since the list may still be loading, for
		// example the theme list from the server.
		waitFor("the row " + label, () -> {
			if (!(screen() instanceof ScrollableItemList)) {
				return false;
			}
			ScrollableItemList l = (ScrollableItemList) screen();
			for (int i = 0; i < l.getItemCount(); i++) {
				if (((TextItem) l.getItem(i)).label.equals(label)) {
					return true;
				}
			}
			return false;
		});
		ScrollableItemList l = (ScrollableItemList) screen();
		// Nothing bounds this loop: it steps down until the row with this label is selected.
		while (l.getSelectedItem() == null || !((TextItem) l.getSelectedItem()).label.equals(label)) {
			key(-2);
		}
		key(-5);
	}

	static FileTransferItem lastTransfer() {
		return (FileTransferItem) Main.ui.transfersScreen.items.lastElement();
	}

	static final Condition noTransfersTab = () -> !Main.ui.screens.containsTab(Main.ui.transfersScreen);

	@Test
	public void sendFileFromChatUploadsAndLinks() throws Exception {
		Main.ui.screens.selectTabItem(chat);
		run((TreeItem) get(chat, "sendFileCommand"));
		choose("c/");
		choose("c/docs/");
		choose("c/docs/note.txt");
		String[] link = Peer.fields(peer.expect(3));
		assertEquals("u11a", link[0]);
		assertTrue(link[1], link[1].endsWith("/note.txt (39 KB)"));
		final FileTransferItem item = lastTransfer();
		assertSame(Main.ui.transfersScreen, Main.ui.screens.getTab(Main.ui.screens.getTabCount() - 1));
		// The default command becomes Remove only when the transfer has ended. At that point
		// getValue is the number of bytes sent.
		waitFor("the transfer to end", () -> item.getDefaultCommand().label.equals(Labels.getLabel("srvCmdRemove")));
		assertEquals(40000, item.getValue());
		InputStream in = new URL(link[1].substring(0, link[1].indexOf(' '))).openStream();
		assertArrayEquals(Files.readAllBytes(new File(root, "c/docs/note.txt").toPath()), readAll(in));
		run(item.getDefaultCommand());
		waitFor("the transfers tab to close", noTransfersTab);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * A file of this size; it records the chunk size of each read and the transfer's progress at that moment, and
	 * can hold the upload after the first chunk until it is released.
	 */
	static final class FileStream extends InputStream {
		/**
		 * Each read adds one entry to both vectors at the same index: the requested length and the
		 * transfer's value before that read.
		 */
		final Vector chunks = new Vector(), progress = new Vector();
		/**
		 * The field is volatile because the test thread polls it while the upload thread lowers
		 * it.
		 */
		volatile int left;
		boolean hold;
		FileTransferItem item;

		FileStream(int size, boolean hold) {
			left = size;
			this.hold = hold;
		}

		public int read() {
			throw new UnsupportedOperationException();
		}

		public synchronized int read(byte[] b, int off, int len) throws InterruptedIOException {
			// When hold is set, the first read goes through and every later read waits until
			// release. The transfer therefore stays at its first chunk.
			while (hold && !chunks.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			// The item is looked up at the first read, so the transfer item must already be listed
			// when reading starts.
			if (item == null) {
				item = lastTransfer();
			}
			chunks.addElement(Integer.valueOf(len));
			progress.addElement(Long.valueOf(item.getValue()));
			// A read past the end returns 0 rather than -1.
			int n = Math.min(len, left);
			left -= n;
			return n;
		}

		synchronized void release() {
			hold = false;
			notifyAll();
		}
	}

	/**
	 * Uploads a stream on a thread as the file browser's DownloadThread does, but for no contact (no link message);
	 * returns its failure, if any.
	 */
	static Throwable[] upload(final InputStream in, final int size) {
		// A one-element array lets the upload thread hand its exception back to the caller after
		// upload has already returned.
		final Throwable[] failure = new Throwable[1];
		new Thread() {
			public void run() {
				try {
					Main.sendFileStream(null, "data.bin", in, size);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		}.start();
		return failure;
	}

	@Test
	public void uploadChunkIsAnEighthClampedAndProgressCountsBytesSent() throws Exception {
		// Each case holds a size and the expected chunk. 40000 / 8 is 5000. 5 / 8 is 0, which is
		// raised to 1. 200000 / 8 is 25000, which is capped at 16384.
		int[][] cases = { { 40000, 5000 }, { 5, 1 }, { 200000, 16384 } };
		for (int c = 0; c < cases.length; c++) {
			final int size = cases[c][0];
			FileStream in = new FileStream(size, false);
			upload(in, size);
			// The check for exactly one item relies on each earlier case removing its transfer
			// before the next starts.
			waitFor("the end of the upload", () -> Main.ui.transfersScreen.items.size() == 1 && lastTransfer().getDefaultCommand().label.equals(Labels.getLabel("srvCmdRemove")));
			assertEquals(size, lastTransfer().getValue());
			long sent = 0;
			for (int i = 0; i < in.chunks.size(); i++) {
				assertEquals(cases[c][1], ((Integer) in.chunks.elementAt(i)).intValue());
				assertEquals(sent, ((Long) in.progress.elementAt(i)).longValue());
				// The value recorded before read i is min(size, i × chunk). In the last case that
				// is 0, 16384, 32768 and so on, up to 196608 before the thirteenth read.
				sent = Math.min(size, sent + cases[c][1]);
			}
			// The number of reads is the size divided by the chunk, rounded up: 8, 5 and 13
			// (200000 / 16384 is 12.2).
			assertEquals((size + cases[c][1] - 1) / cases[c][1], in.chunks.size());
			run(lastTransfer().getDefaultCommand());
			waitFor("the transfers tab to close", noTransfersTab);
		}
	}

	@Test
	public void stopAbortsRunningUploadAfterConfirmation() throws Exception {
		final FileStream in = new FileStream(100000, true);
		final Throwable[] failure = upload(in, 100000);
		// 12500 is 100000 / 8. Because the stream holds, the value stays there while Stop is
		// tested.
		waitFor("the first chunk", () -> Main.ui.transfersScreen.items.size() == 1 && lastTransfer().getValue() == 12500);
		TreeItem stop = lastTransfer().getDefaultCommand();
		assertEquals(Labels.getLabel("fileTransfersCmdStop"), stop.label);
		run(stop);
		// Declining the confirmation must leave the transfer and its tab as they were.
		answer(false);
		waitFor("no dialog", () -> dialog() == null);
		assertTrue(Main.ui.screens.containsTab(Main.ui.transfersScreen));
		assertEquals(1, Main.ui.transfersScreen.items.size());
		run(stop);
		answer(true);
		waitFor("the transfers tab to close", noTransfersTab);
		// The stream is released only after the tab has closed. The held read then returns, and
		// the upload thread must end with an IOException instead of reading to the end.
		in.release();
		waitFor("the upload to end", () -> in.left == 0 || failure[0] != null);
		assertTrue("the upload goes on after Stop: " + failure[0], failure[0] instanceof java.io.IOException);
	}

	@Test
	public void settingsListsServerThemesAppliesAndSavesOneAndShowsBrokenThemesError() throws Exception {
		run(ChatController.settingsCommand);
		choose("Forest");
		final byte[] forest = Files.readAllBytes(new File("stubs/server/themes/Forest.shtheme").toPath());
		// Bytes 9 to 11 of the theme file are read as red, green and blue and packed into the
		// 0xRRGGBB value that Theme.backgroundColor should take.
		final int background = (forest[9] & 0xff) << 16 | (forest[10] & 0xff) << 8 | forest[11] & 0xff;
		// The theme is applied and also saved, in a record named after the gateway user u11.
		waitFor("the Forest theme", () -> Theme.backgroundColor == background && RecordStoreHelper.loadRecord("shmessenger.theme.u11") != null);
		// Main.init loads this record again at the next start.
		assertArrayEquals(forest, RecordStoreHelper.loadRecord("shmessenger.theme.u11"));
		choose("Broken");
		// A theme that fails to load shows the error dialog. The previous theme stays applied and
		// saved, as the next two assertions check.
		assertEquals(ChatController.themeErrorMsg, alert(ErrorDialog.class));
		assertEquals(background, Theme.backgroundColor);
		assertArrayEquals(forest, RecordStoreHelper.loadRecord("shmessenger.theme.u11"));
		key(-7);
		waitFor("the screen before the settings", () -> !(screen() instanceof SettingsScreen));
		// Theme.changeTheme("") is called before the test returns. In the next test the same call
		// also clears ScreenManager.showDebug.
		Theme.changeTheme("");
	}

	@Test
	public void themeFormatRejectsOldVersionsSkipsExtraEntriesAndKeepsDebugThemesUnsaved() throws Exception {
		byte[] def = readAll(Theme.class.getResourceAsStream("/shm/mobile/shgui/themes/default.shtheme"));
		int background = Theme.backgroundColor;
		byte[] old = (byte[]) def.clone();
		// Byte 2 is set to version 4. Byte 9 is also flipped, so a partial load would show in
		// backgroundColor.
		old[2] = 4;
		old[9] = (byte) ~old[9];
		try {
			Theme.loadTheme(new ByteArrayInputStream(old));
			fail("a version 4 theme loads");
		} catch (RuntimeException e) {
			assertEquals(background, Theme.backgroundColor);
		}
		// 41 colours: the extra one is skipped; a wrong skip shifts the images after it.
		ByteArrayOutputStream more = new ByteArrayOutputStream();
		// The eight header bytes are copied, and the count at byte 8 is then replaced by 41. The
		// 120 bytes from offset 9 hold 40 three-byte colours, so the extra colour goes in at 9 +
		// 120 = 129, ahead of the rest of the file.
		more.write(def, 0, 8);
		more.write(41);
		more.write(def, 9, 120);
		more.write(new byte[] { 1, 2, 3 });
		more.write(def, 129, def.length - 129);
		int tabColour = Theme.tabColour;
		// Both colours are zeroed first, so the equality checks prove that the load set them
		// again.
		Theme.backgroundColor = Theme.tabColour = 0;
		Theme.loadTheme(new ByteArrayInputStream(more.toByteArray()));
		assertEquals(background, Theme.backgroundColor);
		assertEquals(tabColour, Theme.tabColour);
		// A debug theme (field 2 = 0) from the server is applied but not saved.
		byte[] saved = RecordStoreHelper.loadRecord("shmessenger.theme.u11");
		// Two leading bytes stand in for the packet's type and target, which importTheme is given
		// along with the theme's length.
		byte[] packet = new byte[def.length + 2];
		System.arraycopy(def, 0, packet, 2, def.length);
		packet[2 + 5] = 0;
		Main.importTheme(packet, def.length);
		assertTrue(ScreenManager.showDebug);
		assertArrayEquals(saved, RecordStoreHelper.loadRecord("shmessenger.theme.u11"));
		Theme.changeTheme("");
		assertFalse(ScreenManager.showDebug);
	}

	@Test
	public void languagePackDownloadsLoadsAndStoresWithEveryEnglishKey() throws Exception {
		try {
			Main.downloadLanguagePack(4);
			assertEquals("Retour", Labels.getLabel("shGUICmdBack"));
			// The loaded table and the one stored in the shmessenger.lang record must be equal.
			assertEquals(Labels.labels, RecordStoreHelper.loadProperties("shmessenger.lang"));
			Hashtable english = english();
			for (java.util.Enumeration e = english.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				assertTrue("the French pack lacks " + k, Labels.labels.containsKey(k));
			}
		} finally {
			restoreEnglish();
		}
	}

	@Test
	public void missingLanguagePackFailsAndKeepsLabelsAndStore() throws Exception {
		try {
			Main.downloadLanguagePack(4);
			Hashtable french = Labels.labels;
			try {
				// Pack 0 is one the server lacks. The failure must leave the same table object in
				// place and the stored copy unchanged.
				Main.downloadLanguagePack(0);
				fail("a pack the server lacks loads");
			} catch (RuntimeException e) {
				assertSame(french, Labels.labels);
				assertEquals(french, RecordStoreHelper.loadProperties("shmessenger.lang"));
			}
		} finally {
			restoreEnglish();
		}
	}

	static Hashtable english() throws Exception {
		Hashtable keep = Labels.labels;
		// Labels.load replaces Labels.labels, so the current table is kept and put back. The
		// caller then gets a freshly loaded English table.
		Labels.load(Main.class.getResourceAsStream("/res/l10n/labels_en.pak"));
		Hashtable english = Labels.labels;
		Labels.labels = keep;
		return english;
	}

	static void restoreEnglish() throws Exception {
		Labels.labels = english();
		try {
			// The store may not exist, so a failed delete is ignored.
			RecordStore.deleteRecordStore("shmessenger.lang");
		} catch (Exception e) {
		}
	}

	static TextField chatField() throws Exception {
		Main.ui.showMainList();
		Main.ui.screens.selectTabItem(chat);
		TextField field = (TextField) get(chat, "inputField");
		// The field is cleared, so text left by one test does not reach the next.
		field.setText("");
		return field;
	}

	@Test
	public void textEntryMultiTapSymbolPickerCopyAndPaste() throws Exception {
		TextField field = chatField();
		// Multi-tap typing: two presses of 4 give h and one of 2 gives a, so the field reads ha
		// before the symbol picker adds the third character.
		type("442");
		key('*');
		waitDialog(CharPicker.class);
		for (int i = 0; i < 4; i++) {
			key(-4);
		}
		key(-6);
		assertEquals("ha!", field.getText());
		peer.send(3, new String[] { "u11a", "copy me" });
		waitFor("the message", () -> ((MessageTextView) get(get(chat, "currentMessage"), "editor")).getText().endsWith("copy me"));
		key(-1);
		key(-7);
		// After up and the soft key, the clipboard holds the text of the message that was just
		// received.
		assertTrue(Clipboard.text, Clipboard.text.endsWith("copy me"));
		key(-2);
		run((TreeItem) get(field, "pasteCommand"));
		// Paste inserts after the existing text, giving ha followed by the clipboard.
		waitFor("the paste", () -> ((TextField) get(chat, "inputField")).getText().equals("ha!" + Clipboard.text));
	}

	@Test
	public void virtualKeyboardWhenSettingIsOnNativeEditorOtherwise() throws Exception {
		final TextField field = chatField();
		ScreenManager ui = ScreenManager.getInstance();
		assertTrue(TextField.allowEditing);
		tap(field);
		assertTrue(ui.isCommandBarEnabled());
		VirtualKeyboard vk = (VirtualKeyboard) get(ui, "commandBar");
		// The keyboard is split into five equal rows. The tap in the second row, at a twentieth of
		// the width, is expected to type q.
		int row = vk.height / 5;
		ui.onPointerPressed(vk.posX + vk.width / 20, vk.posY + row + row / 2);
		ui.onPointerReleased(vk.posX + vk.width / 20, vk.posY + row + row / 2);
		assertEquals("q", field.getText());
		ui.onPointerReleased(vk.posX + vk.width / 14, vk.posY + 4 * row + row / 2);
		assertFalse(ui.isCommandBarEnabled());
		// With on-canvas editing off, a tap opens the native TextBox. Its OK command copies the
		// text back into the field and returns to the canvas.
		TextField.allowEditing = false;
		try {
			tap(field);
			waitFor("the native editor", () -> ScreenManager.display.getCurrent() instanceof TextBox);
			TextBox box = (TextBox) ScreenManager.display.getCurrent();
			box.setString("native");
			TextEditor editor = (TextEditor) get(TextEditor.class, "instance");
			editor.commandAction((javax.microedition.lcdui.Command) get(editor, "okCommand"), box);
			assertEquals("native", field.getText());
			waitFor("the canvas", () -> ScreenManager.display.getCurrent() == ScreenManager.getCanvas());
		} finally {
			// The flag is put back even when an assertion fails, because later tests type on the
			// canvas.
			TextField.allowEditing = true;
		}
	}

	@Test
	public void multiTapCyclesCommitsOnTimeoutChangesCaseAndHeldKeyGivesDigit() throws Exception {
		TextField field = chatField();
		// Five presses of 2 cycle a, b, c, 2 and back to a, with the pending character replaced on
		// each press.
		String[] cycle = { "a", "b", "c", "2", "a" };
		for (int i = 0; i < cycle.length; i++) {
			key('2');
			assertEquals(cycle[i], field.getText());
		}
		// The pause is longer than the multi-tap timeout, so a is committed and the next press
		// starts a new character.
		Thread.sleep(1200);
		key('2');
		assertEquals("aa", field.getText());
		key('#');
		key('2');
		assertEquals("aaA", field.getText());
		key('#');
		key('2');
		key('2');
		assertEquals("aaA22", field.getText());
		key('#');
		key('3');
		// A held key, dispatched between the two presses, turns the pending letter into the digit
		// 3. The next press then starts a new letter d.
		ScreenManager.getInstance().dispatchKey('3');
		key('3');
		assertEquals("aaA223d", field.getText());
		assertEquals(2, InputMode.mode);
	}

	@Test
	public void infoCommandShowsInfoDialog() throws Exception {
		Main.ui.showAccounts();
		run((TreeItem) get(Main.ui.accountsScreen, "infoCommand"));
		String info = alert(IconTextItem.class);
		// The platform name must appear after the start of the info text. Once the alert is
		// answered, no dialog is left.
		assertTrue(info, info.indexOf(Main.platform) > 0);
		assertEquals(null, dialog());
	}

	@Test
	public void savedRecordHoldsTheBytesFromTheOffsetGiven() throws Exception {
		// Offset 1 and length 3 must save bytes 2, 3 and 4 only.
		RecordStoreHelper.saveRecord("shmessenger.test", new byte[] { 1, 2, 3, 4 }, 1, 3);
		assertArrayEquals(new byte[] { 2, 3, 4 }, RecordStoreHelper.loadRecord("shmessenger.test"));
		RecordStore.deleteRecordStore("shmessenger.test");
	}

	@Test
	public void tapBesideTheSymbolGridInsertsNothing() throws Exception {
		TextField field = chatField();
		key('*');
		CharPicker picker = (CharPicker) waitDialog(CharPicker.class);
		// The y value is the middle of the first row of cells, taken 5 pixels below the picker's
		// top.
		int y = picker.posY + 5 + (Integer) get(picker, "cellHeight") / 2;
		ScreenManager.getInstance().onPointerReleased(picker.posX + picker.width - 1, y); // right of the last column
		assertEquals("", field.getText());
		assertSame(picker, dialog());
		key(-7);
	}

	@Test
	public void tapRightOfAPendingLetterCommitsItAndLongPastedTextScrolls() throws Exception {
		TextField field = chatField();
		ScreenManager ui = ScreenManager.getInstance();
		tap(field); // the virtual keyboard
		key('4');
		// A tap to the right of the text commits the pending g, so the next 4 starts a new g
		// instead of cycling to h.
		ui.onPointerReleased(field.posX + field.width - 10, field.posY + field.height / 2);
		key('4');
		assertEquals("gg", field.getText());
		String clip = Clipboard.text;
		Clipboard.text = new String(new char[600]).replace('\0', 'x');
		try {
			run((TreeItem) get(field, "pasteCommand"));
			// 2 characters plus 600 pasted gives 602, so a 600-character paste is taken in whole.
			assertEquals(602, field.getText().length());
		} finally {
			Clipboard.text = clip;
			ui.enableCommandBar(false);
		}
	}
}
