/*
 * Single callback that is handed one byte array through receive.
 */
package unnamed;

public interface PhotoListener
{
	void receive(byte[] data);
}
