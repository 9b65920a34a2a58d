/*
 * A centred modal panel three quarters the screen's width and height, shown and hidden through the
 * UI's dialog stack; a press outside its content area dismisses it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Dialog extends ScrollableItemList
{
	private int fullWidth, fullHeight;

	public Dialog()
	{
		super(Component.ui);
	}

	protected final void setSize(int width, int height)
	{
		this.fullWidth = width;
		this.fullHeight = height;

		// Keeps the full size so setLocation can centre the smaller box; for example, 240x320
		// gives a 180x240 dialog.
		super.setSize(3 * width / 4, 3 * height / 4);
	}

	protected final void setLocation(int x, int y)
	{
		// The given position is ignored: with the sizes above the box sits at (30, 40). This
		// relies on setSize having run first.
		super.setLocation((fullWidth - width) / 2, (fullHeight - height) / 2);
	}

	protected final void paintBackground(Graphics g)
	{
		g.setClip(posX - 1, posY - 1, width + 2, height + 2);
		ScreenManager.paintFrame(g, Theme.dialogFrame, posX - 1, posY - 1, width + 2, height + 2);
	}

	protected final boolean onPointerPressed(int x, int y)
	{
		if(x >= posX && y >= posY && x <= contentRight && y <= contentBottom)
			return super.onPointerPressed(x, y);
		else
		{
			Component.ui.popDialog(this);
			return true;
		}
	}

	public final void show()
	{
		Component.ui.pushDialog(this);
	}

	public final void hide()
	{
		Component.ui.popDialog(this);
	}
}
