/*
 * A compile-only stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl,
 * which no served jar holds. It declares only the members CameraScreen calls. The camera is a
 * device and is not rebuilt: on a phone the platform supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Real VideoControl extends GUIControl, not Control.
 */
public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
