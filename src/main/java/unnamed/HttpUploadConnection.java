package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * An HTTP POST used for an upload: the request body is written first, and opening the input
 * ends it and reads the response.
 */
final class HttpUploadConnection implements StreamConnection
{
	private OutputStream out;
	private HttpConnection conn;

	HttpUploadConnection(OutputStream out, HttpConnection conn)
	{
		this.out = out;
		this.conn = conn;
	}

	public OutputStream openOutputStream()
	{
		return out;
	}

	public DataOutputStream openDataOutputStream()
	{
		return new DataOutputStream(out);
	}

	public InputStream openInputStream() throws IOException
	{
		try
		{
			// Closing the body ends the request before the response is read. Close errors are
			// ignored.
			out.close();
		}
		catch(Exception e) { }

		return conn.openInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public void close() throws IOException
	{
		try
		{
			out.close();
		}
		catch(Exception e) { }

		// Errors from closing the body are ignored, so the HTTP connection is still closed.
		conn.close();
	}
}
