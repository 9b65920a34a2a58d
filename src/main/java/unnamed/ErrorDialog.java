/*
 * An IconTextItem preset with the theme's error icon and an error sound resource.
 */
package unnamed;

public final class ErrorDialog extends IconTextItem {
	public ErrorDialog() {
		this.icon = Theme.errorIcon;
		this.soundPath = "/shm/mobile/shgui/res/snd/sndError.wav";
	}
}
