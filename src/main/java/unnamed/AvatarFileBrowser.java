package unnamed;

/**
 * A file browser for picking the avatar. The url and the size of the chosen file go to
 * UrlDownloadThread.
 */
final class AvatarFileBrowser extends FileBrowser
{
	AvatarFileBrowser(Container parent)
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
