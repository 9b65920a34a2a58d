/*
 * Shows a centred busy box as a dialog. show pushes it once and starts a FrameThread if none is
 * held, and hide pops it. The static accessors let a caller check showing and clear worker, so the
 * next show starts a new FrameThread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The modal busy popup behind ScreenManager.showProgress: a framed box across the middle of the
 * screen with the animated cursor sprite and a text. FrameThread animates it while it shows, and
 * keys are swallowed meanwhile.
 */
final class MessagePopup extends Component {
	private String text = "";
	private boolean showing;
	private FrameThread worker;
	private int areaHeight;

	MessagePopup() {
		super(Component.ui);
	}

	void show(String text) {
		this.text = text;
		// The showing flag keeps a repeated show from pushing the dialog twice, so a repeat only
		// replaces the text.
		if (!showing) {
			showing = true;
			ui.pushDialog(this);
		}
		if (worker == null) {
			worker = new FrameThread(this);
			worker.start();
		}
		repaint();
	}

	void hide() {
		if (showing) {
			showing = false;
			ui.popDialog(this);
		}
	}

	protected void setSize(int w, int h) {
		areaHeight = h;
		width = w - 16;
		int spriteHeight = Theme.cursorSprite.getHeight();
		// Height is the taller of sprite and font plus 8 px above and below. For example, a 24 px
		// sprite and a 15 px font give 40.
		height = (spriteHeight > ScreenManager.smallBoldFont.getHeight() ? spriteHeight : ScreenManager.smallBoldFont.getHeight()) + 16;
		sized = true;
	}

	protected void setLocation(int x, int y) {
		// Centring uses the areaHeight stored by setSize, so setSize must run before setLocation.
		super.setLocation(x + 8, y + (areaHeight - height) / 2);
	}

	protected void paint(Graphics g, boolean drawCaption) {
		if (!sized) {
			return;
		}
		ScreenManager.paintFrame(g, Theme.dialogFrame, posX, posY, width, height);
		g.clipRect(posX, posY, width, height);
		Theme.cursorSprite.setPosition(posX + 8, posY + (height - Theme.cursorSprite.getHeight()) / 2);
		Theme.cursorSprite.paint(g);
		g.setColor(Theme.textColor);
		g.setFont(ScreenManager.smallBoldFont);
		// The text starts 8 px right of the sprite, which itself sits 8 px inside the box.
		g.drawString(text, posX + 16 + Theme.cursorSprite.getWidth(), posY + (height - ScreenManager.smallBoldFont.getHeight()) / 2,
		             Graphics.TOP | Graphics.LEFT);
	}

	protected boolean handleKey(int k) {
		return true;
	}

	static boolean isShowing(MessagePopup p) {
		return p.showing;
	}

	static void clearWorker(MessagePopup p) {
		p.worker = null;
	}
}
