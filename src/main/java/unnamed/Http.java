package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

import shm.mobile.shmessenger.Main;

/**
 * Starts the MIDlet's setup (Main.init) on its own thread, and holds the URL and header helpers
 * for network connections.
 */
public final class Http extends Thread
{
	private Main main;

	public Http(Main main)
	{
		this.main = main;
		// The thread starts in the constructor, so init runs as soon as the object exists.
		start();
	}

	public final void run()
	{
		main.init();
	}

	// Returns the URL to open, unchanged.
	public static String buildUrl(String url, boolean flag)
	{
		// The flag has no effect.
		return url;
	}

	// Sets the request headers common to every HTTP request.
	public static void configure(HttpConnection connection) throws IOException
	{
		connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
	}
}
