/*
 * Clears the screen's message after a delay. While no message shows, the loop waits on this thread
 * object's monitor, so whatever shows a message must notify this object. It then counts out
 * interval milliseconds in 200 ms sleeps. A requestStop during the count skips that clearing and
 * is reset; otherwise the message is cleared and the screen repainted.
 */
package unnamed;

final class MessageTimeoutThread extends Thread
{
	int interval;

	private boolean stopRequested;
	private ScreenManager owner;

	MessageTimeoutThread(ScreenManager owner)
	{
		this.owner = owner;
		interval = (2 * 1000); // 2 seconds
	}

	public final synchronized void requestStop()
	{
		stopRequested = true;
	}

	public final void run()
	{
		while(true)
		{
			try
			{
				if(!ScreenManager.isMessageShowing(owner))
				{
					try
					{
						synchronized(this)
						{
							// Checked again under the lock, so a message shown since the check above is not missed.
							if(!ScreenManager.isMessageShowing(owner))
								wait();
						}
					}
					catch(Exception e) { }
				}

				int delay = interval;
				long start = System.currentTimeMillis();

				// Short sleeps let a stop request take effect within about 200 ms.
				while(System.currentTimeMillis() - start < delay)
				{
					try
					{
						sleep(200);
					}
					catch(Exception e) { }

					if(stopRequested)
						break;
				}

				if(stopRequested)
					stopRequested = false;

				else
				{
					ScreenManager.clearMessage(owner);
					owner.repaint();
				}
			}
			catch(Exception e) { }
		}
	}
}
