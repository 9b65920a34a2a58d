/*
 * Draws a caption over a frame and fills the frame in proportion to value over maxValue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One transfer row: the caption above a progress bar filled to value/maxValue. Also the base of
 * Slider.
 */
public class FileTransferItem extends Component {
	protected long value;
	protected long maxValue;

	public FileTransferItem(Container parent, String caption) {
		super(parent);
		this.caption = caption;
	}

	public final void setTotalBytes(long total) {
		maxValue = total;
	}

	/**
	 * Stores v clamped to 0..maxValue.
	 */
	public final void setValue(long v) {
		// Clamps against the current maxValue, so setTotalBytes must come first; while maxValue is
		// 0 every value becomes 0.
		value = v < 0 ? 0 : v > maxValue ? maxValue : v;
		repaint();
	}

	public final long getValue() {
		return value;
	}

	protected void setSize(int w, int h) {
		width = w;
		// The given height is ignored and is always two small-font lines plus 10.
		height = 2 * ScreenManager.smallFont.getHeight() + 10;
		sized = true;
	}

	protected void paint(Graphics g, boolean drawCaption) {
		if (!sized) {
			return;
		}
		int barY = posY + ScreenManager.smallFont.getHeight() + 5;
		int barHeight = ScreenManager.smallFont.getHeight();
		g.setFont(ScreenManager.smallFont);
		g.setColor(Theme.labelColor);
		g.drawString(caption, posX + 4, posY + 3, Graphics.TOP | Graphics.LEFT);
		ScreenManager.paintFrame(g, Theme.fieldFrame, posX + 4, barY, width - 8, barHeight);
		// With no total the bar stays empty, which avoids dividing by zero.
		if (maxValue > 0) {
			g.setColor(Theme.selectionColor);
			// The product is a long; for example, width 112, value 50 and max 200 give 100*50/200
			// = 25 pixels.
			g.fillRect(posX + 6, barY + 2, (int) ((width - 12) * value / maxValue), barHeight - 4);
		}
	}
}
