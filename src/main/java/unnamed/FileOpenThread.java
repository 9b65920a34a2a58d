package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Opens a file. */
final class FileOpenThread extends Thread
{
	private Downloader owner;
	private final int index;

	FileOpenThread(Downloader owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}

	public final void run()
	{
		try
		{
			// Open a FileConnection to the selected file.
			Downloader.setFileConnection(owner, (FileConnection)Connector.open("file:///" + ((TextItem) owner.getItem(index)).label, Connector.READ));
			Downloader.readFile(owner);
			Downloader.setFilesRead(owner, Downloader.getFilesRead(owner) + 1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ScreenManager.showAlert(Downloader.getErrorMessage());
		}
	}
}
