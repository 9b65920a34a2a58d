/*
 * Grabs a snapshot on its own thread and stores its bytes in the camera screen. It then hides the
 * video and stops the player; a failure stops the camera and alerts. Whenever bytes are stored
 * afterwards, the overlay loads the image.
 */
package unnamed;

// Takes a snapshot and stops the camera.
final class SnapshotThread extends Thread
{
	private CameraScreen owner;
	
	SnapshotThread(CameraScreen owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		try
		{
			CameraScreen.setPhotoBytes(owner, CameraScreen.takeSnapshotOf(owner));

			CameraScreen.getVideoControl(owner).setVisible(false);
			CameraScreen.getPlayer(owner).stop();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			owner.stopCamera();
			ScreenManager.showAlert(e.toString());
		}

		if(CameraScreen.getPhotoBytes(owner) != null)
		{
			CameraScreen.getOverlay(owner).loadImage();
		}
	}
}
