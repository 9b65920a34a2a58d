package unnamed;

public final class CommandDispatcher extends Thread
{
	private TreeItem pending;
	private boolean busy;

	public CommandDispatcher()
	{
		this.start();
	}

	public final synchronized void execute(TreeItem item)
	{
		// while a command is still running or not yet taken up, run the new one on its own thread
		if (busy || pending != null)
		{
			(new TaskThread(item)).start();
			return;
		}

		pending = item;

		synchronized (this)
		{
			this.notifyAll();
		}
	}

	public final void run()
	{
		while (true)
		{
			synchronized (this)
			{
				// Marks idle before waiting so execute can hand over the next command.
				busy = false;

				try
				{
					// A command handed over before this wait is taken up at once.
					if (pending == null)
						this.wait();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				busy = true;
			}

			try
			{
				// Runs the pending command outside the lock so execute is not blocked.
				pending.getOwner().notifyCommand(pending);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			pending = null;
		}
	}
}
