package unnamed;

/**
 * Reads the frames of a socket transport until stopped; a failed read while connected closes the
 * transport and tells its listener.
 */
final class ReaderThread extends Thread
{
	private SocketTransport owner;
	private boolean stopped;

	ReaderThread(SocketTransport owner)
	{
		this.owner = owner;
	}

	// The blocking read is ended by the socket close in shutdown.
	void requestStop()
	{
		stopped = true;
	}

	public final void run()
	{
		boolean failed = false;

		try
		{
			while(!stopped)
				SocketTransport.readMessage(owner);
		}
		catch(Throwable e)
		{
			// A failure after requestStop is the read cut off by shutdown and is not reported.
			failed = !stopped && owner.connected;

			if(failed)
				SocketTransport.shutdownFrom(owner);
		}

		// Wakes a writer still waiting for the key before the listener is told, since the
		// listener may need a monitor that the waiting writer holds.
		synchronized(owner.lock)
		{
			owner.lock.notifyAll();
		}

		if(failed)
			SocketTransport.getListener(owner).onClosed();
	}
}
