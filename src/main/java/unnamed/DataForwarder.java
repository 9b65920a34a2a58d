package unnamed;

/**
 * Receives a captured photo for a chat and sends it to the chat's buddy on a PhotoSendThread.
 */
final class DataForwarder implements PhotoListener {
	final Client owner;

	DataForwarder(Client owner) {
		this.owner = owner;
	}

	/**
	 * Sending runs on its own thread, so receive returns at once.
	 */
	public final void receive(byte[] data) {
		(new PhotoSendThread(this, data)).start();
	}
}
