/*
 * Opens the chosen URL for reading and streams its contents to Main.sendFileStream under the name
 * after the last slash, then announces that file as the user's avatar. Interrupted transfers are
 * only logged; other failures also show an alert with the file name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.Main;

final class UrlDownloadThread extends Thread
{
	private final String url;
	private final long size;
	
	UrlDownloadThread(String url, long size)
	{
		this.url = url;
		this.size = size;
	}

	public final void run()
	{
		StreamConnection connection = null;
		DataInputStream inputStream = null;
		// The sent file name is everything after the last '/' in the URL.
		String resourceName = url.substring (url.lastIndexOf ('/') + 1);

		try 
		{
			connection = (StreamConnection) Connector.open(Http.buildUrl(url, true), Connector.READ);
			if (connection instanceof HttpConnection) Http.configure ((HttpConnection) connection);
	
			inputStream = ((InputConnection) connection).openDataInputStream();
			// The size is narrowed to int for the send.
			Main.sendFileStream (null, resourceName, inputStream, (int) size);
			Main.session.sendOwnAvatar (resourceName);
		}
		catch (InterruptedIOException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ScreenManager.showAlert((new StringBuffer()).append(Labels.formatLabel(ChatController.errSendFileMsg, new String[] { resourceName })).append("\n").append(ex).toString());
		}
		finally
		{
			// Each close has its own catch, so a failing close, or a null stream or connection
			// left by an earlier failure, does not stop the other.
			try
			{
				inputStream.close();
			}
			catch (Exception ex) {}

			try
			{
				connection.close();
			}
			catch (Exception ex) {}
		}
	}
}
