package unnamed;

import java.util.Vector;

final class TaskRunner2 extends Thread
{
	private Vector tasks = new Vector();

	final synchronized void enqueue(StatusBar task)
	{
		tasks.addElement(task);

		// Already holding this monitor; the nested block only wraps notify.
		synchronized (this)
		{
			this.notify();
		}
	}
	final synchronized void dequeue(StatusBar task)
	{
		tasks.removeElement(task);
	}

	public final void run()
	{
		while (true)
		{
			// sleep until woken when idle or after a minute without user input
			if ((tasks.size() == 0) || (System.currentTimeMillis() > Component.ui.lastInputTime + 60000))
			{
				try
				{
					synchronized (this)
					{
						// Checked again under the lock, so a task enqueued since the check above is not missed.
						if ((tasks.size() == 0) || (System.currentTimeMillis() > Component.ui.lastInputTime + 60000))
							this.wait();
					}
				}
				catch (Exception e) 
				{
				}
			}

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e) {}

			// Under the lock, so a dequeue cannot shrink the list between the size check and elementAt.
			synchronized (this)
			{
				for (int i = 0; i < tasks.size(); i++)
				{
					StatusBar task = (StatusBar) tasks.elementAt(i);

					// State 1 flips to -1 once no longer ready, and -1 flips back to 1 once no longer
					// expired.
					if (task.state == 1)
					{
						if (!task.isReady())
							task.state = -task.state;
					}
					else if (task.state == -1)
					{
						if (!task.isExpired())
							task.state = -task.state;
					}
				}
			}
		}
	}
}
