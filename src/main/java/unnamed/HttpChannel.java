/*
 * Packet transport over HTTP in which each send writes into the shared buffer2 and wakes a
 * PollThread. That thread is started on connect and joined on disconnect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class HttpChannel extends Transport
{
	private TransportListener listener;
	private ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
	private PollThread writer;
	private int state;

	public final void connect(String domain, int ip, TransportListener listener, String token, int encryption) throws IOException
	{
		if (connected)
			throw new RuntimeException("Already connected.");
		
		buffer2.reset();
		key = null;
		connected = true;
		address = domain;
		this.listener = listener;
		writer = new PollThread(this);
		writer.start(); 

		// connected is set before the thread starts. connect then waits while the thread's state
		// is 1, and if connected has been cleared by then it fails with an IOException.
		synchronized (writer)
		{
			if (writer.state == 1)
				try
				{
					writer.wait();
				}
				catch (Exception ex) {}
		}
		
		if (!connected)
			throw new IOException("Connection failed");
	}

	// frame layout: type byte, 32-bit big-endian length, payload
	private void queueFrame(int type, byte[] data)
	{
		try
		{		
			// The header and payload go in under the buffer lock, so frames from different threads
			// cannot interleave. A 300-byte payload gets the length bytes 0, 0, 1, 44; write keeps
			// only the low 8 bits, so the top byte needs no mask. Errors are printed, never
			// thrown.
			synchronized (buffer2)
			{
				buffer2.write (type);
				int length = (data == null) ? 0 : data.length;
				buffer2.write (length >> 24);
				buffer2.write (length >> 16 & 0xff);
				buffer2.write (length >> 8 & 0xff);
				buffer2.write (length & 0xff);

				if (data != null)
					buffer2.write (data);
			}

			synchronized (writer)
			{
				writer.notifyAll();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void sendPacket(int mainService, int subService, byte[] packet)
	{
		// Packets sent while disconnected are dropped without notice.
		if (!connected) return;

		try
		{
			writeFrame (buffer2, mainService, subService, packet, 0, (packet == null) ? 0 : packet.length);

			synchronized (writer)
			{
				writer.notifyAll();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void sendEcho(byte[] packet, int length)
	{
		if (!connected) return;

		try
		{
			// Echo frames use services 63 and 255 and take the packet from offset 2.
			writeFrame (buffer2, 63, 255, packet, 2, length);

			synchronized (writer)
			{
				writer.notifyAll();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void sendRaw(int mainService, int subService, byte[] packet)
	{
		writeEncrypted (buffer2, mainService, subService, packet);

		synchronized (writer)
		{
			writer.notifyAll();
		}
	}

	public final void disconnect()
	{
		synchronized (buffer2)
		{
			// The empty type-255 frame is queued only while still connected, so repeated calls
			// queue it once. queueFrame can take the buffer lock again because Java monitors are
			// reentrant.
			if (connected)
			{
				queueFrame (255, null);
				connected = false;
			}
		}

		synchronized (writer)
		{
			writer.notifyAll();
		}

		try
		{
			// Returns only after the poll thread has ended.
			writer.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final StreamConnection openConnection() throws IOException
	{
		// Mode 3 is Connector.READ_WRITE. Each connection is a POST to the root of the address,
		// returned wrapped together with its output stream.
		HttpConnection connection = (HttpConnection)
			Connector.open (Http.buildUrl("http://" + address + "/", true), 3);

		connection.setRequestMethod("POST");
    	connection.setRequestProperty("Connection", "close");
		Http.configure(connection);
		OutputStream outStream = ((OutputConnection) connection).openOutputStream();
		return new HttpUploadConnection (outStream, connection);
	}

	static TransportListener getListener(HttpChannel channel)
	{
		return channel.listener;
	}

	static ByteArrayOutputStream getBuffer(HttpChannel channel)
	{
		return channel.buffer2;
	}

	static void writeFrameTo(HttpChannel channel, int type, byte[] data)
	{
		channel.queueFrame(type, data);
	}

	static int getState(HttpChannel channel)
	{
		return channel.state;
	}

	static void setState(HttpChannel channel, int state)
	{
		channel.state = state;
	}
}
