package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

/**
 * Uploads the given bytes as a file, then sets that file as the user's own avatar.
 */
final class AvatarUploadThread extends Thread
{
	private final byte[] data;

	AvatarUploadThread(byte[] data)
	{
		this.data = data;
	}

	public final void run()
	{
		// Names the file after the current time in milliseconds, so concurrent uploads within one
		// millisecond would share a name.
		String resourceName = (new StringBuffer (String.valueOf (System.currentTimeMillis ()))).append (".jpg").toString ();
		
		try 
		{
			Main.sendFileBytes (null, resourceName, data);
			// This is reached only after sendFileBytes returns without throwing.
			Main.session.sendOwnAvatar (resourceName);
		}
		catch (InterruptedIOException ex)
		{
			// An interrupted transfer is only logged, with no alert.
			ex.printStackTrace ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
			ScreenManager.showAlert((new StringBuffer()).append(Labels.formatLabel(ChatController.errSendFileMsg, new String[] { resourceName })).append("\n").append(ex).toString());
		}
	}
}
