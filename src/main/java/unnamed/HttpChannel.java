package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpChannel extends Transport
{
	private TransportListener listener;
	private ByteArrayOutputStream queue = new ByteArrayOutputStream();
	private PollThread pollThread;
	private int retriesLeft;

	public final void connect(String domain, int ip, TransportListener listener, String tunnelHost, int encryption) throws IOException
	{
		if (connected)
			throw new RuntimeException("Already connected.");
		
		// Resets buffered output and the key so nothing from an earlier session is sent.
		queue.reset();
		key = null;
		connected = true;
		address = domain;
		this.listener = listener;
		pollThread = new PollThread(this);
		pollThread.start(); 

		// Waits while the poll thread is still in state 1; the poll thread clears connected on failure,
		// which triggers the exception below.
		synchronized (pollThread)
		{
			if (pollThread.state == 1)
				try
				{
					pollThread.wait();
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
			synchronized (queue)
			{
				// The type is written before the lock is released so frames never interleave with
				// other writers.
				queue.write (type);
				int length = (data == null) ? 0 : data.length;
				// Example: length 300 gives bytes 0, 0, 1, 44.
				queue.write (length >> 24);
				queue.write (length >> 16 & 0xff);
				queue.write (length >> 8 & 0xff);
				queue.write (length & 0xff);

				if (data != null)
					queue.write (data);
			}

			synchronized (pollThread)
			{
				pollThread.notifyAll();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void sendPacket(int mainService, int subService, byte[] packet)
	{
		if (!connected) return;

		try
		{
			writeFrame (queue, mainService, subService, packet, 0, (packet == null) ? 0 : packet.length);

			synchronized (pollThread)
			{
				pollThread.notifyAll();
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
			// The packet body, from offset 2, goes back as type 63 with target 255.
			writeFrame (queue, 63, 255, packet, 2, length);

			synchronized (pollThread)
			{
				pollThread.notifyAll();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void sendRaw(int mainService, int subService, byte[] packet)
	{
		writeEncrypted (queue, mainService, subService, packet);

		synchronized (pollThread)
		{
			pollThread.notifyAll();
		}
	}

	public final void disconnect()
	{
		synchronized (queue)
		{
			// The 255 end frame is queued only once, under the same lock as the connected flag.
			if (connected)
			{
				queueFrame (255, null);
				connected = false;
			}
		}

		synchronized (pollThread)
		{
			pollThread.notifyAll();
		}

		try
		{
			// Blocks until the poll thread has flushed and exited.
			pollThread.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final StreamConnection openConnection() throws IOException
	{
		HttpConnection connection = (HttpConnection)
			Connector.open (Http.buildUrl("http://" + address + "/", true), Connector.READ_WRITE);

		connection.setRequestMethod("POST");
    	connection.setRequestProperty("Connection", "close");
		Http.configure(connection);
		OutputStream outStream = connection.openOutputStream();
		return new HttpUploadConnection (outStream, connection);
	}

	static TransportListener getListener(HttpChannel channel)
	{
		return channel.listener;
	}

	static ByteArrayOutputStream getBuffer(HttpChannel channel)
	{
		return channel.queue;
	}

	static void writeFrameTo(HttpChannel channel, int type, byte[] data)
	{
		channel.queueFrame(type, data);
	}

	static int getRetriesLeft(HttpChannel channel)
	{
		return channel.retriesLeft;
	}

	static void setRetriesLeft(HttpChannel channel, int retriesLeft)
	{
		channel.retriesLeft = retriesLeft;
	}
}
