package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class SocketTransport extends Transport
{
	private SocketConnection socket;
	private DataInputStream input;
	private DataOutputStream output;
	private boolean secure;
	private TransportListener listener;
	private ReaderThread readerThread;
	private PingThread writerThread;
	

	private String tunnelHost;
	private int port, tunnelPort;

	/**
	 * Shared by all instances. Every connect resets it, and a 241 message overrides it.
	 */
	private static int timeout;

	public final void connect(String address, int port, TransportListener listener,
	                          String tunnelHost, int tunnelPort) throws IOException
	{
		if(connected) throw new RuntimeException("Already connected.");

		// Port 443 switches to tunnelling through the CONNECT proxy. secure is never reset, so it
		// stays on for later connects. The timeout is 9 seconds when tunnelling and 10 minutes
		// otherwise.
		if(port == 443)
			secure = true;
		if(secure)
			timeout = 9000;
		else
			timeout = 600000;

		connected = true;
		key = null;
		this.listener = listener;
		this.address = address;
		this.port = port;
		this.tunnelHost = tunnelHost;
		this.tunnelPort = tunnelPort;

		if(secure) // if we're tunneling an https conn inside a CONNECT conn
			socket = (SocketConnection)Connector.open(Http.buildUrl("socket://" + tunnelHost + ":" + tunnelPort, true) , Connector.READ_WRITE);

		else // just a regular socket conn
			socket = (SocketConnection)Connector.open(Http.buildUrl("socket://" + address + ":" + port, true) , Connector.READ_WRITE);

		try
		{
			// Failures to set socket options are ignored, and the connection goes ahead without
			// them.
			socket.setSocketOption(SocketConnection.KEEPALIVE, 1); // Make sure we don't time out

		}
		catch(Exception e) { }

		try
		{
			socket.setSocketOption(SocketConnection.DELAY, 0); // Send small packets without delay

		}
		catch(Exception e) { }

		input = ((InputConnection)socket).openDataInputStream();
		output = ((OutputConnection)socket).openDataOutputStream();

		if(secure) // if we're tunneling an https conn inside a CONNECT conn
		{
			try
			{
				establishTunnel(input, output, address);
			}
			catch(IOException e)
			{
				// a refused tunnel leaves nothing open, so the transport can connect again
				connected = false;
				input.close();
				output.close();
				socket.close();
				throw e;
			}
		}

		// The reader and ping threads start only after the tunnel is up, so they never see the
		// proxy's response.
		readerThread = new ReaderThread(this);
		writerThread = new PingThread(this);

		readerThread.start();
		writerThread.start();
	}


	// Sends an HTTP CONNECT request and reads the response headers.
	// If it succeeds the response starts with "HTTP/1.1 200" or "HTTP/1.0 200".
	private static void establishTunnel(InputStream is, OutputStream os, String address) throws IOException {

		// The tunnel always targets port 443 of address, whatever port was given.
		os.write( ("CONNECT " + address + ":443 HTTP/1.1\r\n" +
		           "Proxy-Connection: keep-alive\r\n" +
		           "Host: " + address + "\r\n" +
		           "\r\n").getBytes() );

		os.flush();

		// read the response up to the first empty line
		boolean firstLine = true;
		StringBuffer connectResp = new StringBuffer();

		while(true)
		{
			int read = is.read();
			if(read < 0)
				throw new IOException("Connection failed.");

			char c = (char)read;
			connectResp.append(c);

			// A line feed clears firstLine and any character except CR sets it again. The headers
			// therefore end at the first line feed that follows another with only CRs between
			// them.
			if(c=='\n')
			{
				if(firstLine)
					firstLine = false;

				else
				{
					// done with headers.  we must have found the response
					// line by now.
					if ( connectResp.toString().startsWith("HTTP/1.1 200")  ||
					        connectResp.toString().startsWith("HTTP/1.0 200") )
					{
						break;

					}
					else
					{
						throw new IOException("Connection failed.");

					}
				}
			}
			else if(c!='\r')
			{
				firstLine = true;
			}
		}

	}

	private void sendMessage(int command, byte[] data) throws IOException
	{
		// Locking output keeps one message's command byte, length and data together when the ping
		// and reader threads both send.
		synchronized(output)
		{
			output.write(command);
			// The length is written as four big-endian bytes; null data goes out as length 0.
			output.writeInt((data == null) ? 0 : data.length);

			if(data != null)
				output.write(data);

			output.flush();
		}
	}

	public final void sendEcho(byte[] data, int length)
	{
		try
		{
			Transport.writeFrame(output, 0x3f, 0xff, data, 2, length);
			output.flush();

		}
		catch(Exception e)
		{
			// Any send failure tears down the whole connection.
			shutdown();

		}
	}

	public final void sendPacket(int type, int flags, byte[] data)
	{
		try
		{
			Transport.writeFrame(output, type, flags, data, 0, (data == null) ? 0 : data.length);
			output.flush();

		}
		catch(Exception e)
		{
			shutdown();

		}
	}

	public final void sendRaw(int type, int flags, byte[] data)
	{
		try
		{
			writeEncrypted(output, type, flags, data);
			output.flush();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			shutdown();

		}
	}

	// Blocks until the connection is closed and the threads are finished
	public final void disconnect()
	{
		if(connected)
		{
			try
			{
				Thread.sleep(500);

			}
			catch(Exception e) { }

			shutdown();

			// The reader thread may call this itself, so it does not join when run there.
			if(Thread.currentThread() != readerThread)
			{
				try
				{
					readerThread.join();

				}
				catch(Exception e) { }
				try
				{
					writerThread.join();

				}
				catch(Exception e) { }

			}
		}
	}

	private void shutdown()
	{
		// Each close is tried on its own so that one failure does not leave the others open. The
		// threads are told to stop afterwards.
		connected = false;

		try
		{
			output.close();

		}
		catch(Exception e) { }

		try
		{
			input.close();

		}
		catch(Exception e) { }

		try
		{
			socket.close();

		}
		catch(Exception e) { }

		writerThread.requestStop();
		readerThread.requestStop();
	}

	/**
	 * Opens a second connection the same way connect does, then drops the first two packets before
	 * handing over the streams.
	 */
	public final StreamConnection openConnection() throws IOException
	{
		SocketConnection socket;

		if(secure) // if we're tunneling an https conn inside a CONNECT conn
		{
			socket = (SocketConnection)Connector.open(Http.buildUrl("socket://" + tunnelHost + ":" + tunnelPort, true) , Connector.READ_WRITE);

		}
		else // just a regular socket conn
		{
			socket = (SocketConnection)Connector.open(Http.buildUrl("socket://" + address + ":" + port, true) , Connector.READ_WRITE);

		}
		
		try
		{
			socket.setSocketOption(SocketConnection.KEEPALIVE, 1); // Make sure we don't time out

		}
		catch(Exception e) { }

		try
		{
			socket.setSocketOption(SocketConnection.DELAY, 0); // Send small packets without delay

		}
		catch(Exception e) { }

		OutputStream output = ((OutputConnection)socket).openOutputStream();
		InputStream input = ((InputConnection)socket).openInputStream();

		if(secure) // if we're tunneling an https conn inside a CONNECT conn
			establishTunnel(input, output, address);
		
		Transport.readPacket(input);
		Transport.readPacket(input);

		return new StreamConnectionWrapper(input, socket, output);
	}

	static int getTimeout()
	{
		return timeout;
	}

	static void sendPing(SocketTransport transport) throws IOException
	{
		transport.sendMessage(0xf0, null);
	}

	static TransportListener getListener(SocketTransport transport)
	{
		return transport.listener;
	}

	static void shutdownFrom(SocketTransport transport)
	{
		transport.shutdown();
	}

	static void readMessage(SocketTransport transport) throws IOException
	{
		// A message is a command byte, a four-byte length and then the data. At end of stream,
		// readInt throws EOFException.
		int command = transport.input.read();
		int length = transport.input.readInt();
		byte[] data = new byte[length];
		
		transport.input.readFully(data);
		
		switch(command)
		{
			// Raw packet data
			case 0:
			{
				transport.listener.onPacket(data, data.length);
				return;
			}
			
			// Encrypted packet data
			case 1:
			{
				byte[] plaintext = new byte[data.length];
				
				synchronized(transport.crypto)
				{
					transport.crypto.init(false, transport.key);
					
					for(int offset = 0; offset < data.length;)
						offset += transport.crypto.processBlock(data, offset, plaintext, offset);

					// The last plaintext byte gives how many trailing bytes to drop; for example,
					// a final 4 passes length minus 4.
					transport.listener.onPacket(plaintext, plaintext.length - plaintext[plaintext.length - 1]);
				}
				
				return;
			}
			
			// Received public key
			case 32:
			{
				// The received bytes become the modulus and 65537 the exponent.
				transport.rsa.setKey(new KeyPair(new BigNum(data, (byte) 0), BigNum.valueOf(65537L)));
				return;
			}
			
			// Server requesting our session key
			case 33:
			{
				// Generate the session key
				byte[] sessionKey = new byte[32]; // 256 bit keysize
				SecureRandom random = new SecureRandom();
				// The server's bytes fill the start of the 32-byte key and random bytes fill the
				// rest. More than 32 bytes from the server makes the copy throw.
				System.arraycopy(data, 0, sessionKey, 0, length);
				
				for(int i = length; i < sessionKey.length; i++)
					sessionKey[i] = (byte) random.nextInt();
				
				// Encrypt and send it
				synchronized(transport.lock)
				{
					// The key is stored and the waiters are woken under the lock, only after the
					// encrypted key has gone out.
					transport.key = new ByteData(sessionKey);

					transport.sendMessage(38,
										  transport.rsa.encrypt(sessionKey, sessionKey.length));
					transport.lock.notifyAll();
				}
				
				return;
			}
			
			// Timeout update
			case 241:
			{
				// A big-endian 32-bit value: bytes 00 00 23 28 give 9000. At least four data bytes
				// are needed.
				timeout = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) |
				           ((data[2] & 0xff) << 8) | (data[3] & 0xff);
				return;
			}
		}
	}
}
