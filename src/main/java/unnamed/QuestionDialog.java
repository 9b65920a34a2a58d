/*
 * Asks a question with the question icon and sound, and blocks the caller of show until a key
 * answers. handleKey stores 0 for the select key or 1 for cancel, dismisses the dialog and wakes
 * the waiting thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A dialog asking the user a yes/no question. */
public final class QuestionDialog extends IconTextItem
{
	private int result = -1;

	public QuestionDialog()
	{
		this.icon = Theme.questionIcon;
		this.soundPath = "/shm/mobile/shgui/res/snd/sndQuestion.wav";
	}

	// Blocks.
	public final int show(String s)
	{
		super.show(s);

		synchronized(this)
		{
			try
			{
				// An interrupt ends the wait early. show then returns whatever result holds, which
				// is -1 if no key has set it yet.
				wait();
			}
			catch(Exception e) { }
		}

		return result;
	}

	protected final void paint(Graphics g, boolean forced)
	{
		super.paint(g, forced);
		Component.ui.paintCommandBar(g, ScreenManager.yesLabel, ScreenManager.noLabel);
	}

	protected final boolean handleKey(int key)
	{
		switch(key)
		{
			// Cancel
			case -7:
				result = 1;
				dismiss();

				synchronized(this)
				{
					notifyAll();
				}
				break;

			// Select
			case -6:
				result = 0;
				dismiss();

				synchronized(this)
				{
					notifyAll();
				}
				break;
		}
		return true;
	}
}
