/*
 * Frames traffic to the server in two forms. writeFrame and writePacket write plain frames, and
 * readPacket reads them back. writeEncrypted builds encrypted frames and blocks until key is set,
 * or connected is cleared and lock is notified. Writes to a stream are serialized by locking that
 * stream, and crypto is locked so one cipher serves all senders.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * A transport to the server: writes and reads the frames (command byte, 32-bit big-endian length,
 * payload) and encrypts packets with the session key.
 */
public abstract class Transport
{
	protected boolean connected;
	protected String address;
	protected DataSource key;
	protected final Object lock = new Object();
	protected final AesCipher crypto = new AesCipher();
	protected final RsaCipher rsa = new RsaCipher();

	public abstract void connect(String host, int port, TransportListener listener,
	                             String tunnelHost, int tunnelPort) throws IOException;

	public abstract void sendPacket(int type, int target, byte[] body);

	public abstract void sendRaw(int type, int target, byte[] body);

	public abstract void sendEcho(byte[] packet, int length);

	public abstract void disconnect();

	public abstract StreamConnection openConnection() throws IOException;

	public final boolean isConnected()
	{
		return connected;
	}

	// Writes one plain frame: 0, length + 2, type, target, body. Not flushed.
	public static void writeFrame(OutputStream out, int type, int target, byte[] body, int off, int len) throws IOException
	{
		// The 7-byte header is command, 4 length bytes, type and target. The length counts type
		// and target, so a len of 10 gives a length field of 12.
		byte[] frame = new byte[7 + len];
		frame[0] = 0;
		frame[1] = (byte) ((len + 2) >> 24);
		frame[2] = (byte) ((len + 2) >> 16);
		frame[3] = (byte) ((len + 2) >> 8);
		frame[4] = (byte) (len + 2);
		frame[5] = (byte) type;
		frame[6] = (byte) target;

		if(len > 0)
			System.arraycopy(body, off, frame, 7, len);

		// Locking the stream keeps frames from concurrent writers whole.
		synchronized(out)
		{
			out.write(frame);
		}
	}

	public static void writePacket(OutputStream out, int type, byte[] body) throws IOException
	{
		writeFrame(out, type, 0, body, 0, (body == null) ? 0 : body.length);
	}

	// Reads one frame; returns its payload for a plain packet (command 0), else null.
	public static byte[] readPacket(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		int command = data.readUnsignedByte();
		byte[] payload = new byte[data.readInt()];

		data.readFully(payload);

		// A frame of any other command still has its payload read fully, so the stream stays
		// aligned on the next frame.
		return (command == 0) ? payload : null;
	}

	// Waits for the session key, then writes the packet as one encrypted frame (command 1).
	protected final void writeEncrypted(OutputStream out, int type, int target, byte[] body)
	{
		try
		{
			synchronized(lock)
			{
				// The loop ends only when a key arrives or the connection drops.
				while(key == null && connected)
					lock.wait();
			}

			// Reached after a drop with no key. The IOException becomes a RuntimeException below.
			if(key == null)
				throw new IOException("No session key.");

			int len = (body == null) ? 0 : body.length;
			// Padding is 1 to 16 bytes, each holding the pad count. For len 20: 22 % 16 = 6,
			// padding is 10, and size is 32.
			int padding = 16 - ((len + 2) % 16);
			int size = len + 2 + padding;
			// The length field is the padded size, always a multiple of 16.
			byte[] frame = new byte[5 + size];

			frame[0] = 1;
			frame[1] = (byte) (size >> 24);
			frame[2] = (byte) (size >> 16);
			frame[3] = (byte) (size >> 8);
			frame[4] = (byte) size;
			frame[5] = (byte) type;
			frame[6] = (byte) target;

			if(len > 0)
				System.arraycopy(body, 0, frame, 7, len);

			for(int i = 7 + len; i < frame.length; i++)
				frame[i] = (byte) padding;

			synchronized(crypto)
			{
				// The cipher is re-initialized for each frame. The command and length bytes 0 to 4
				// are left unencrypted.
				crypto.init(true, key);

				// processBlock returns the bytes it handled, and encryption works in place from
				// offset 5.
				for(int offset = 5; offset < frame.length;)
					offset += crypto.processBlock(frame, offset, frame, offset);
			}

			synchronized(out)
			{
				out.write(frame);
			}
		}
		catch(RuntimeException e)
		{
			// Runtime exceptions pass through unchanged. Checked ones, such as a missing key or a
			// write failure, become RuntimeException because the method declares none.
			throw e;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
