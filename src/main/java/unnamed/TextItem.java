package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A label in a menu, etc. */
public class TextItem extends Widget
{
	public String label;
	public Image icon;
	/**
	 * -1 means the theme text colour is used.
	 */
	protected int colour = -1;

	public TextItem(String label, Image icon)
	{
		this.label = label;
		this.icon = icon;
	}

	/* Parameters:
	 * Graphics g: The graphics object for drawing to.
	 * x: The x coordinate the item is to be drawn at.
	 * y: The y coordinate the item is to be drawn at.
	 * height: The height of the item.
	 */
	public void paint(Graphics g, int x, int y, int height)
	{
		g.setColor((colour == -1) ? Theme.textColour : colour);
		g.setFont(ScreenManager.smallBoldFont);

		// With an icon, the label is centred vertically beside it. Without one, the label's bottom
		// sits 3 pixels above the item's bottom edge.
		if(icon != null)
		{
			g.drawImage(icon, x + 4, y + (height / 2), Graphics.VCENTER | Graphics.LEFT);
			g.drawString(label, x + icon.getWidth() + 8, y + (height - ScreenManager.smallBoldFont.getHeight()) / 2,
			             Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawString(label, x + 4, y + height - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public int getHeight()
	{
		// Font height plus 4, but at least 18 pixels.
		return ((ScreenManager.smallBoldFont.getHeight() + 4) > 18)
		       ? ScreenManager.smallBoldFont.getHeight() + 4
		       : 18;
	}

	public final void setEnabled(boolean value)
	{
		// Disabling hides the item, and SubMenu skips invisible items when opening.
		this.visible = value;
	}

	public String toString()
	{
		return label;
	}
}
