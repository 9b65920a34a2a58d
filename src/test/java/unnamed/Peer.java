package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A second IM user for the tests: a plain protocol peer on the program's own socket transport, logged in to the
 * stand-in server beside the MIDlet.
 */
final class Peer implements TransportListener {
	final SocketTransport transport = new SocketTransport();
	final int account;
	private final Vector packets = new Vector();

	private Peer(int account) {
		this.account = account;
	}

	/** Logs a gateway user in and signs in one IM account (service in the high nibble of the id). */
	static Peer signIn(int account, String name, String secret) throws Exception {
		Peer p = new Peer(account);
		p.transport.connect("auth.chat-service.example", 6652, p, null, 0);
		// The reply's first field is sent back to the host named in its second field, both on port
		// 6652.
		p.transport.sendRaw(242, 255, list(new String[] { "peer-" + name, "pw" }));
		String[] login = fields(p.expect(242));
		p.transport.disconnect();
		p.transport.connect(login[1], 6652, p, null, 0);
		p.transport.sendRaw(244, 0, login[0].getBytes());
		p.expect(244);
		p.transport.sendRaw(0, account, list(new String[] { name, secret }));
		p.expect(0);
		return p;
	}

	void send(int type, String[] fields) {
		transport.sendPacket(type, account, list(fields));
	}

	/** The next packet of this type within 10 s; packets of other types are skipped. */
	byte[] expect(int type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (packets) {
			while (true) {
				// Packets of other types are removed for good, so a later expect for one of them
				// waits for a new packet.
				while (!packets.isEmpty()) {
					byte[] p = (byte[]) packets.elementAt(0);
					packets.removeElementAt(0);
					if ((p[0] & 0xff) == type) {
						return p;
					}
				}
				// Recomputed on every wake-up, so unrelated packets cannot stretch the wait past
				// the 10 s deadline.
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no packet " + type);
				}
				packets.wait(left);
			}
		}
	}

	void close() {
		transport.disconnect();
	}

	public void onPacket(byte[] packet, int length) {
		// Only the first length bytes are the packet; the copy keeps it apart from the array
		// passed in.
		byte[] p = new byte[length];
		System.arraycopy(packet, 0, p, 0, length);
		synchronized (packets) {
			packets.addElement(p);
			packets.notifyAll();
		}
	}

	public void onClosed() {
	}

	/**
	 * Each field is followed by a zero byte: { "a", "bc" } gives a 0 b c 0.
	 */
	static byte[] list(String[] fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i++) {
			byte[] b = fields[i].getBytes();
			out.write(b, 0, b.length);
			out.write(0);
		}
		return out.toByteArray();
	}

	/** The zero-terminated fields of a packet's body. */
	static String[] fields(byte[] p) {
		Vector v = new Vector();
		// The body starts after the two header bytes; trailing bytes with no closing zero are
		// dropped.
		for (int i = 2, start = 2; i < p.length; i++) {
			if (p[i] == 0) {
				v.addElement(new String(p, start, i - start));
				start = i + 1;
			}
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}
}
