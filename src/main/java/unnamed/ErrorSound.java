package unnamed;

/**
 * An item showing the theme error icon with the error sound resource.
 */
public final class ErrorSound extends IconTextItem {
	public ErrorSound() {
		this.icon = Theme.errorIcon;
		this.soundPath = "/shm/mobile/shgui/res/snd/sndError.wav";
	}
}
