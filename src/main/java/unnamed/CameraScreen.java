/*
 * Plays the device camera as direct video over a plain background and keeps the player, the video
 * control and the latest snapshot bytes and image in fields, which SnapshotThread and ImageView
 * reach through the static accessors. capture must run first, because it creates the player and
 * video control that every command path uses. The commands move the screen between live preview,
 * captured photo and the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera preview and capture. Capture takes a snapshot on a SnapshotThread and shows it in an
 * ImageView; accepting it hands the bytes to the target, and back shows the preview again.
 */
final class CameraScreen extends Component implements CommandHandler {
	/**
	 * Looked up once and shared by every instance.
	 */
	private static final String waitMessage = Labels.getLabel("shGUIMsgLoading");
	private final TreeItem captureCommand = new TreeItem(this, Labels.getLabel("camCmdCapture"));
	private final TreeItem cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));
	private final TreeItem acceptCommand = new TreeItem(this, Labels.getLabel("shGUICmdOK"));
	private final TreeItem backCommand = new TreeItem(this, Labels.getLabel("shGUICmdBack"));
	/**
	 * Built after the commands, which its constructor reads.
	 */
	private final ImageView overlay = new ImageView(this);
	/**
	 * The size ImageView scales the photo to; -1 follows the photo's aspect ratio.
	 */
	int previewWidth, previewHeight = -1;
	private Player player;
	private VideoControl videoControl;
	private byte[] photoBytes;
	private Image photoImage;
	/**
	 * Set by capture and used only by the accept command.
	 */
	private PhotoListener target;
	/**
	 * The screen shown when capture began, which stopCamera returns to.
	 */
	private Component previous;

	CameraScreen(String title) {
		super(Component.ui);
		setCaption(title);
		addCommand(captureCommand);
		setDefaultCommand(cancelCommand);
		setCommandListener(this);
	}

	protected final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Only the width follows the screen, so previewHeight keeps its -1 and the photo keeps its
		// aspect ratio.
		previewWidth = width;
		sized = true;
	}

	protected final void paint(Graphics g, boolean full) {
		// Only the background is painted here, because the video itself is drawn by the device
		// into the area that showPreview gives it.
		g.setColor(Theme.previewBackgroundColor);
		g.fillRect(posX, posY, width, height);
	}

	/**
	 * Starts the preview over this screen; the photo goes to target once accepted.
	 */
	final void capture(PhotoListener target) {
		this.target = target;
		previous = ui.getScreen();
		try {
			// The MMAPI camera locator; controls can be fetched only after realize, so the order
			// of these calls matters.
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ScreenManager.getCanvas());
			showPreview();
		} catch (Exception e) {
			e.printStackTrace();
			ScreenManager.showAlert(e.toString());
		}
	}

	private void showPreview() throws MediaException {
		// The screen is made current before its position and size are handed to the video control.
		ui.setScreen(this);
		videoControl.setDisplayLocation(posX, posY);
		videoControl.setDisplaySize(width, height);
		videoControl.setVisible(true);
		player.start();
	}

	public final void onCommand(TreeItem command) {
		if (command == captureCommand) {
			// The old snapshot is dropped before the thread takes a new one.
			photoBytes = null;
			(new SnapshotThread(this)).start();
		} else if (command == acceptCommand) {
			// The photo is handed on before the player is closed.
			target.receive(photoBytes);
			stopCamera();
		} else if (command == backCommand) {
			try {
				showPreview();
			} catch (Exception e) {
				e.printStackTrace();
				ScreenManager.showAlert(e.toString());
			}
		} else {
			// Cancel, and any other command, closes the camera without handing a photo on.
			stopCamera();
		}
	}

	final void stopCamera() {
		// Closing releases the camera, so each capture builds a new player.
		player.close();
		ui.setScreen(previous);
	}

	/**
	 * Accessors for SnapshotThread and ImageView.
	 */
	static byte[] takeSnapshotOf(CameraScreen cs) throws MediaException {
		// Photos are sent as .jpg files.
		return cs.videoControl.getSnapshot("encoding=jpeg");
	}

	static VideoControl getVideoControl(CameraScreen cs) {
		return cs.videoControl;
	}

	static Player getPlayer(CameraScreen cs) {
		return cs.player;
	}

	static byte[] getPhotoBytes(CameraScreen cs) {
		return cs.photoBytes;
	}

	static void setPhotoBytes(CameraScreen cs, byte[] bytes) {
		cs.photoBytes = bytes;
	}

	static Image getPhotoImage(CameraScreen cs) {
		return cs.photoImage;
	}

	static void setPhotoImage(CameraScreen cs, Image image) {
		cs.photoImage = image;
	}

	static ImageView getOverlay(CameraScreen cs) {
		return cs.overlay;
	}

	static TreeItem getAcceptCommand(CameraScreen cs) {
		return cs.acceptCommand;
	}

	static TreeItem getBackCommand(CameraScreen cs) {
		return cs.backCommand;
	}

	static CommandHandler getSelf(CameraScreen cs) {
		return cs;
	}

	static String getWaitMessage() {
		return waitMessage;
	}
}
