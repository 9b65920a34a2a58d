package unnamed;

final class FileDownloader extends FileBrowser
{
	FileDownloader(Container parent)
	{
		super(parent);
	}

	/**
	 * The chosen file is uploaded as the avatar on its own thread.
	 */
	protected final void fileChosen(String url, long size)
	{
		(new UrlDownloadThread(url, size)).start();
	}
}
