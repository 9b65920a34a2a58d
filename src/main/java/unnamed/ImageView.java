/*
 * Shows a CameraScreen's captured photo. loadImage decodes the source's photo bytes, shrinks them
 * when they exceed the preview bounds and stores the result back on the source, and paint shows a
 * wait message until that image exists. The commands and the listener all come from the source
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageView extends Component {
	private CameraScreen source;
	
	public ImageView(CameraScreen source) {
		super(Component.ui);

		this.source = source;

		addCommand(CameraScreen.getAcceptCommand(source));
		setDefaultCommand(CameraScreen.getBackCommand(source));
		setCommandListener(CameraScreen.getSelf(source));
    }

	protected final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
        sized = true;
	}
	
	public final void loadImage() {
        // Clearing the image and showing this view first makes paint show the wait message while
        // decoding and scaling run.
        CameraScreen.setPhotoImage(source, null);
		
		ui.setScreen(this);
		
		Image tmpImg = Image.createImage(CameraScreen.getPhotoBytes(source), 0, CameraScreen.getPhotoBytes(source).length);
		if (tmpImg.getWidth() > source.previewWidth || tmpImg.getHeight() > source.previewHeight) {
			int scaledWidth = source.previewWidth;
			int scaledHeight = source.previewHeight;
			int srcWidth = tmpImg.getWidth();
			int srcHeight = tmpImg.getHeight();
			// a side given as -1 follows the aspect ratio of the photo
			if (scaledHeight == -1) {
				// For example, a 640x480 photo with preview width 160 and height -1 gives
				// 160*480/640 = 120 rows.
				scaledHeight = scaledWidth * srcHeight / srcWidth;
			} else if (scaledWidth == -1) {
				scaledWidth = scaledHeight * srcWidth / srcHeight;
			}
			Image picImg = Image.createImage(scaledWidth, scaledHeight);
			Graphics picG = picImg.getGraphics();
			// nearest-neighbour scaling, one pixel at a time
			for (int y = 0; y < scaledHeight; y++) {
				for (int x = 0; x < scaledWidth; x++) {
					picG.setClip(x, y, 1, 1);
					// Each 1x1 clip shows source pixel x*srcWidth/scaledWidth. With 640 source and
					// 160 target columns, x=3 draws the image at 3-12 = -9, so source column 12
					// lands at 3.
					picG.drawImage(tmpImg, x - x * srcWidth / scaledWidth, y - y * srcHeight / scaledHeight, Graphics.LEFT | Graphics.TOP);
				}
			}
            CameraScreen.setPhotoImage(source, Image.createImage(picImg));
			System.gc();
		} else {
            CameraScreen.setPhotoImage(source, tmpImg);
		}
		repaint();
	}

	public final void paint(Graphics g, boolean needsBackground) {
		g.setColor(Theme.previewBackgroundColor);
		g.fillRect(posX, posY, width, height);
		if (CameraScreen.getPhotoImage(source) == null) {
			g.setColor(Theme.previewTextColor);
			g.drawString(CameraScreen.getWaitMessage(), posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.TOP);
		} else {
			g.drawImage(CameraScreen.getPhotoImage(source), posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
