package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file browser over the JSR-75 file system. Each row is a path without the "file:///" prefix;
 * selecting a folder lists it, and selecting a file closes the browser and hands the file to
 * fileChosen. The opening itself runs on a FileOpenThread.
 */
abstract class FileBrowser extends ScrollableItemList implements IntListener, CommandHandler {
	private static final String errorMessage = Labels.getLabel("fileErrOpen");
	private final TreeItem backCommand = new TreeItem(this, Labels.getLabel("shGUICmdBack"));
	private Component previous;
	private FileConnection file;
	/**
	 * Counts the successful opens.
	 */
	private int filesRead;

	FileBrowser(Container parent) {
		super(parent);
		setSelectionListener(this);
		setDefaultCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Lists the file system roots.
	 */
	final void show() {
		// The screen shown before is kept so that Back and a chosen file return to it.
		previous = ui.getScreen();
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			insertItem(new TextItem((String) roots.nextElement(), null), false);
		}
		ui.setScreen(this);
	}

	protected abstract void fileChosen(String url, long size);

	public final void onSelected(int index) {
		(new FileOpenThread(this, index)).start();
	}

	/**
	 * Back closes the browser.
	 */
	public final void onCommand(TreeItem command) {
		ui.setScreen(previous);
	}

	static void setFileConnection(FileBrowser d, FileConnection fc) {
		d.file = fc;
	}

	/**
	 * A folder replaces the rows with its entries; a file closes the browser and is handed on.
	 */
	static void readFile(FileBrowser d) throws IOException {
		// setFileConnection must have been called before this runs.
		FileConnection fc = d.file;
		if (fc.isDirectory()) {
			String dir = fc.getURL().substring("file:///".length());
			d.clearItems(false);
			Enumeration entries = fc.list();
			while (entries.hasMoreElements()) {
				d.insertItem(new TextItem(dir + entries.nextElement(), null), false);
			}
			fc.close();
			d.repaint();
		} else {
			// The previous screen is restored first, so a screen that fileChosen sets is not
			// replaced afterwards.
			ui.setScreen(d.previous);
			d.fileChosen(fc.getURL(), fc.fileSize());
			fc.close();
		}
	}

	static int getFilesRead(FileBrowser d) {
		return d.filesRead;
	}

	static void setFilesRead(FileBrowser d, int n) {
		d.filesRead = n;
	}

	static String getErrorMessage() {
		return errorMessage;
	}
}
