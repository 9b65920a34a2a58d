/*
 * Abstract base for components that hold others: it paints a background that is either the theme
 * image centred in its bounds or, when no image is set, a rectangle filled with the theme colour.
 * Its layout, child-painting and scroll hooks do nothing here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Container extends Component {
	protected boolean scrollBarVisible = true;
	protected boolean enabled;

	Container() {}

	protected Container(Container parent) {
		super(parent);
	}

	protected void paintBackground(Graphics g) {
		if (Theme.backgroundImage != null) {
			g.drawImage(Theme.backgroundImage, posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(Theme.backgroundColor);
			g.fillRect(posX, posY, width, height);
		}
	}

	protected void onLayout() {}

	protected void paintChild(Graphics g, Component child) {}

	public void scroll(int dy) {}

	public void hideScrollBar() {
		scrollBarVisible = false;
	}
}
