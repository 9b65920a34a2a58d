package unnamed;

/**
 * Receives the packets of a transport and is told when the transport closes.
 */
public interface TransportListener
{
	// length counts the two header bytes (type and target)
	void onPacket(byte[] packet, int length);

	/**
	 * Called after the transport has closed; no reason is passed.
	 */
	void onClosed();
}
