/*
 * Adapts a connected socket and its open streams to StreamConnection. Each open method returns the
 * same stored stream, or a new Data wrapper around it. close shuts output, input, then the socket.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * A socket whose streams are already open, used for an upload.
 */
final class StreamConnectionWrapper implements StreamConnection
{
	private InputStream in;
	private SocketConnection socket;
	private OutputStream out;

	StreamConnectionWrapper(InputStream in, SocketConnection socket, OutputStream out)
	{
		this.in = in;
		this.socket = socket;
		this.out = out;
	}

	public InputStream openInputStream()
	{
		return in;
	}

	public DataInputStream openDataInputStream()
	{
		return new DataInputStream(in);
	}

	public OutputStream openOutputStream()
	{
		return out;
	}

	public DataOutputStream openDataOutputStream()
	{
		return new DataOutputStream(out);
	}

	public void close() throws IOException
	{
		// Failures closing either stream are ignored, so the socket is still closed. Only its
		// IOException reaches the caller.
		try
		{
			out.close();
		}
		catch(Exception e) { }

		try
		{
			in.close();
		}
		catch(Exception e) { }

		socket.close();
	}
}
