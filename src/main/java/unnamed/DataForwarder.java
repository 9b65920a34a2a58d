package unnamed;

/**
 * Receives a captured photo for a chat and sends it to the chat's buddy on a PhotoSaveThread.
 */
final class DataForwarder implements PacketListener {
	final Client owner;

	DataForwarder(Client owner) {
		this.owner = owner;
	}

	public final void receive(byte[] data) {
		(new PhotoSaveThread(this, data)).start();
	}
}
