package unnamed;

final class PhotoReceiver implements PacketListener
{
	/**
	 * Each packet is saved on a new thread so receiving does not block.
	 */
	public final void receive(byte[] data)
	{
		(new PhotoSaveThread2(data)).start();
	}
}
