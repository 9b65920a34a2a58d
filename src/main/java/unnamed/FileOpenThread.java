package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Opens a file. */
final class FileOpenThread extends Thread
{
	private FileBrowser owner;
	private final int index;

	FileOpenThread(FileBrowser owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}

	/**
	 * Runs off the calling thread. The read count rises only when both opening and reading
	 * succeed; any failure shows the error alert instead.
	 */
	public final void run()
	{
		try
		{
			// Open a FileConnection to the selected file.
			FileBrowser.setFileConnection(owner, (FileConnection)Connector.open("file:///" + ((TextItem) owner.getItem(index)).label, Connector.READ));
			FileBrowser.readFile(owner);
			FileBrowser.setFilesRead(owner, FileBrowser.getFilesRead(owner) + 1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ScreenManager.showAlert(FileBrowser.getErrorMessage());
		}
	}
}
