package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status bar of a chat screen: the buddy's status icon and a "name - status" text, drawn in
 * the title colours. It takes no focus. TaskRunner2 could also run it as a periodic task (state 1
 * and -1 alternate); nothing feeds it, so it stays idle (state 0).
 */
public final class StatusBar extends Component {
	int state;
	private Image icon;
	private String text = "";

	public StatusBar(Container parent) {
		super(parent);
		// Set in the constructor, so the bar never takes focus.
		focusable = false;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
	}

	public final void setText(String text) {
		this.text = text;
		repaint();
	}

	protected void setSize(int w, int h) {
		width = w;
		// As TextLabel: the bold font height plus 4, at least 20, and at least the icon height plus 2.
		height = ScreenManager.smallBoldFont.getHeight() > 16 ? ScreenManager.smallBoldFont.getHeight() + 4 : 20;
		// For example, a 15 px font gives 20 and an 18 px font gives 22. A 24 px icon then raises
		// the height to 26.
		if (icon != null && icon.getHeight() + 2 > height) {
			height = icon.getHeight() + 2;
		}
		sized = true;
	}

	protected void paint(Graphics g, boolean drawCaption) {
		// Nothing is drawn until setSize has run.
		if (!sized) {
			return;
		}
		// clipRect narrows the existing clip, so long text is cut at the bar's edge.
		g.clipRect(posX, posY, width, height);
		g.setColor(Theme.titleColor);
		g.fillRect(posX, posY, width, height);
		int x = posX + 4;
		if (icon != null) {
			g.drawImage(icon, x, posY + height / 2, Graphics.VCENTER | Graphics.LEFT);
			x += icon.getWidth() + 4;
		}
		g.setColor(Theme.titleTextColor);
		g.setFont(ScreenManager.smallBoldFont);
		g.drawString(text, x, posY + height - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Always false, so as a task the bar is never due to run.
	 */
	boolean isReady() {
		return false;
	}

	/**
	 * Always false, so the bar is never dropped as finished.
	 */
	boolean isExpired() {
		return false;
	}
}
