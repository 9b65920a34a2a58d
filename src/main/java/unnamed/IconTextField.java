/*
 * A captioned text box with an optional icon on the left or right. A bold caption line sits above
 * an inner text view that holds the text and images. setSize sizes the editor first, and
 * updateHeight then derives this field's height from the editor's. setLocation places the editor
 * under the caption inside the text column. The copy command and copy keys put the editor's text
 * on the clipboard, and other keys and pointer releases go to the editor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** It's a combination of icon, label and text view. */
public final class IconTextField extends Container
{
	private MessageTextView editor;
	private Image icon;
	/**
	 * iconWidth and iconGap stay 0 while no icon is shown, so layout ignores the icon. textX is
	 * the left edge of the frame and the caption.
	 */
	private int iconWidth = 0, iconGap = 0, textX;
	private boolean showIcon = true;
	private int alignment;
	private static final String copyLabel = Labels.getLabel("shGUICmdCopy");

	public IconTextField(Container parent, String caption, int alignment)
	{
		super(parent);
		this.caption = caption;
		this.alignment = alignment;
		editor = new MessageTextView(this);
		editor.setPadY(0);
		editor.setPadX(0);
		padX = 4;
		padY = 2;
		setDefaultCommand(new TreeItem(this, copyLabel));
	}

	protected final void setSize(int width, int height)
	{
		synchronized(Component.lock)
		{
			this.width = width;
			// The editor's width excludes the icon and both side pads, and its height leaves room
			// for the caption line and three vertical pads; for example, width 200, a 24-pixel
			// icon and padX 4 give 200 - 32 - 8 = 160.
			editor.setSize(width - (iconWidth + iconGap) - 2 * padX, (height - ScreenManager.smallBoldFont.getHeight() - 3 * padY));
			updateHeight();
			sized = true;
		}
	}

	private void updateHeight()
	{
		synchronized(Component.lock)
		{
			// Height is caption plus editor plus two pads plus 2, and is never below 32 pixels.
			height = ScreenManager.smallBoldFont.getHeight() + editor.height + 2 * padY + 2;

			if(height < 32)
				height = 32;
		}
	}

	protected final void setLocation(int x, int y)
	{
		synchronized(Component.lock)
		{
			super.setLocation(x, y);

			// Alignment 0 draws the icon at the left, so the frame and text start after it; any
			// other alignment draws the icon at the right and starts the text at x.
			textX = (alignment == 0) ? (x + iconWidth + iconGap) : x;
			editor.setLocation(textX + padX, y + 2 * padY + ScreenManager.smallBoldFont.getHeight());
		}
	}

	protected final void onLayout()
	{
		// The editor's height may have changed, so this field's height is recomputed before the
		// screen lays out again.
		updateHeight();
		screen.onLayout();
	}

	protected final void setFocused(boolean value)
	{
		super.setFocused(value);
		editor.setFocused(value);
	}

	protected final void setRepaintRequested(boolean value)
	{
		super.setRepaintRequested(value);
		editor.setRepaintRequested(value);
	}

	protected final void paintChild(Graphics g, Component child)
	{
		if(child == editor)
			editor.paint(g, false);
	}

	protected final void paint(Graphics g, boolean forced)
	{
		// Each clipRect intersects with the current clip, so the caption drawn later is limited to
		// both the field and the text column.
		g.clipRect(posX, posY, width, height);

		if(focused)
			ScreenManager.paintFrame(g, (alignment == 0) ? Theme.focusedLeft : Theme.focusedRight, textX, posY, (width - (iconWidth + iconGap)), height);
		else
			ScreenManager.paintFrame(g, (alignment == 0) ? Theme.unfocusedLeft : Theme.unfocusedRight, textX, posY, (width - (iconWidth + iconGap)), height);

		if(icon != null && showIcon)
		{
			if(alignment == 0)
			{
				// The pointer image is anchored by its right edge one pixel into the frame's left
				// edge, 8 pixels below the top.
				g.drawImage(Theme.iconLeft, textX + 1, posY + 8, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(icon, posX, posY, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(Theme.iconRight, posX + width - (iconWidth + iconGap) - 1, posY + 8, Graphics.LEFT | Graphics.TOP);
				g.drawImage(icon, posX + width - iconWidth, posY, Graphics.LEFT | Graphics.TOP);
			}
		}

		g.clipRect(posX, posY, width - (editor.padX + 2), height);
		g.setColor(Theme.captionColour);
		g.setFont(ScreenManager.smallBoldFont);

		g.clipRect(textX, posY, width - (editor.padX + 2 + iconWidth + iconGap), height);
		g.drawString(caption, textX + padX + 2, posY + padY + 2, Graphics.LEFT | Graphics.TOP);

		editor.paint(g, true);
	}

	public final void repaint()
	{
		screen.repaint();
	}

	public final void setIcon(Image icon)
	{
		this.icon = icon;

		if(showIcon)
		{
			// The first icon set while icons are shown goes through setIconVisible, so its width
			// enters the layout. Later icons keep the stored width and only repaint.
			if(iconWidth == 0)
				setIconVisible(true);

			else
			{
				screen.repaint();
			}
		}
	}

	public final void appendImage(Image icon, String name)
	{
		this.editor.appendImage(icon, name);
	}

	public final void appendText(String text)
	{
		editor.appendText(text, (alignment == 0) ? Theme.textStyleLeft
		                             : Theme.textStyleRight);
	}

	public final void appendText(String text, int textStyle)
	{
		editor.appendText(text, textStyle);
	}

	public final void setIconVisible(boolean value)
	{
		synchronized(Component.lock)
		{
			if(value && icon != null)
			{
				this.iconWidth = icon.getWidth();
				this.iconGap = 8;

				// Before the first setSize the width is not known, so the editor is sized later by
				// setSize instead.
				if(sized)
					editor.setSize(width - (iconWidth + iconGap) - 2 * padX, height);
			}
			else
			{
				iconWidth = 0;
				iconGap = 0;
			}

			showIcon = value;
		}

		if(sized)
		{
			updateHeight();
			screen.onLayout();
			screen.repaint();
		}
	}

	// Copy the text on the copy keys, pass other keys to the editor
	protected final boolean handleKey(int keyCode)
	{
		if(keyCode == -7 || (InputMode.mode == 1
		                               && keyCode == 3))
		{
			Clipboard.text = editor.getText();
			return true;
		}

		return editor.handleKey(keyCode);
	}

	protected final boolean onKeyRelease(int keyCode)
	{
		return editor.onKeyRelease(keyCode);
	}

	protected final boolean onPointerReleased(int x, int y)
	{
		return editor.onPointerReleased(x, y);
	}

	/* Returns whether the text box holds any text. */
	public final boolean hasContent()
	{
		return !editor.isEmpty();
	}
}
