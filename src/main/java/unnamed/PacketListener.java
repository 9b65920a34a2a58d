package unnamed;

public interface PacketListener
{
	void receive(byte[] data);
}
