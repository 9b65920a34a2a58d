/*
 * Checkbox row that draws a checked or unchecked icon, an optional icon and a text, and flips its
 * state on a tap or a select key. A set ItemListener can veto each flip through allowChange. State
 * and text changes repaint the screen only while repaintRequested is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleItem extends Component 
{
	private String text = "";
	private boolean checked = false;
	private ItemListener listener;
	private Image icon;

	public ToggleItem(Container parent, String text)
	{
		super(parent);
		this.text = text.toString();
	}

	protected final void setSize(int width, int height)
	{
		synchronized (lock) {
			this.width = width;
			// Height is the small bold font height plus 4 when the font is taller than 16, else
			// 20, and never less than the check icon height plus 2. An 18 px font gives 22, but a
			// 24 px icon raises it to 26.
			this.height = (ScreenManager.smallBoldFont.getHeight() > 16) ? ScreenManager.smallBoldFont.getHeight() + 4 : 20;
			
			if (this.height < Theme.checkedIcon.getHeight() + 2)
				this.height = Theme.checkedIcon.getHeight() + 2;

			sized = true;
		}
	}

	final protected void paint(Graphics g, boolean full)
	{
		if (!sized)
			return;
			
		// With a 16 px check icon, text starts at posX + 24. A 16 px extra icon is drawn there
		// instead and moves the text to posX + 43.
		int textX = posX + 5 + Theme.checkedIcon.getWidth() + 3;
		
		if (icon != null)
			textX += icon.getWidth () + 3;

		g.clipRect(posX + padX, posY, width - 2 * padX, height);
		g.setColor(Theme.textColor);
		g.setFont(ScreenManager.smallBoldFont);
		g.drawString(text, textX, posY + height - 3, Graphics.BOTTOM | Graphics.LEFT);

		if (checked)
			g.drawImage(Theme.checkedIcon, posX + 5, posY + (height / 2), Graphics.LEFT | Graphics.VCENTER);
		else
			g.drawImage(Theme.uncheckedIcon, posX + 5, posY + (height / 2), Graphics.LEFT | Graphics.VCENTER);
		
		if (icon != null)
			g.drawImage(icon, posX + 3 + Theme.checkedIcon.getWidth () + 5, posY + (height / 2), Graphics.LEFT | Graphics.VCENTER);
	}

	final protected boolean onPointerReleased(int x, int y)
	{
		// A vetoed tap returns false, so it is not consumed, while a vetoed select key below still
		// is.
		if (listener != null && !listener.allowChange(this))
			return false;
		
		setChecked(!checked);
		return true;
	}

	final protected boolean handleKey(int keyCode)
	{
		if (keyHandler != null && keyHandler.onKeyPressed(keyCode))
			return true;

		if (keyCode == -5 || keyCode == -42 || keyCode == 13 || keyCode == 10 || keyCode == Canvas.KEY_NUM5)
		{
			if (listener == null || listener.allowChange(this))
				setChecked(!checked);
			
			return true;
		}
			
		return false;
	}

	final protected boolean onKeyRelease(int keyCode)
	{
		return false;
	}

	public final void setListener (ItemListener listener)
	{
		this.listener = listener;
	}
	
	public final void setIcon (Image icon)
	{
		this.icon = icon;
	}

	public final boolean isChecked()
	{
		return checked;
	}

	public final void setChecked (boolean state)
	{
		this.checked = state;
		
		if (repaintRequested)
			screen.repaint();
	}

	/**
	 * Retrieves the contents of this text item
	 * 
	 * @return string corresponding to contents of this text item
	 */
	public final String getText()
	{
		return text;
	}

	/**
	 * Sets the contents of the label
	 * 
	 * @param text new label text
	 */
	public final void setText (String text)
	{
		// A null text throws NullPointerException through toString.
		this.text = text.toString();

		if (repaintRequested)
			screen.repaint();
	}
}
