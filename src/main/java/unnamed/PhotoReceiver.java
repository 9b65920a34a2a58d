package unnamed;

final class PhotoReceiver implements PhotoListener
{
	/**
	 * Each photo is uploaded as the avatar on a new thread so receiving does not block.
	 */
	public final void receive(byte[] data)
	{
		(new AvatarUploadThread(data)).start();
	}
}
