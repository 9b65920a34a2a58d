package unnamed;

/**
 * The screen manager's key handler while a chat is shown. It takes no key, so keys go on to the
 * chat screen.
 */
final class DefaultKeyHandler implements KeyHandler {
	public final boolean onKeyPressed(int keyCode) {
		// False leaves the key unhandled, so the chat screen gets it.
		return false;
	}

	public final boolean onKeyReleased(int keyCode) {
		return false;
	}
}
