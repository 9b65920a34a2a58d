package unnamed;

final class FileDownloader extends Downloader
{
	FileDownloader(Container parent)
	{
		super(parent);
	}

	/**
	 * Each download runs on its own thread.
	 */
	protected final void fileChosen(String url, long size)
	{
		(new UrlDownloadThread(url, size)).start();
	}
}
