package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of the smiley images shown as a dialog at the bottom of the screen. The chosen smiley is
 * inserted into the chat that last gained focus.
 */
final class SmileySelector extends Component {
	private static final String selectLabel = Labels.getLabel("shGUICmdSelect");
	private static final String cancelLabel = Labels.getLabel("shGUICmdCancel");

	private int panelHeight, columns, cellWidth, cellHeight, selected, gridX;
	private ChatView target;

	SmileySelector(Container parent) {
		super(parent);
	}

	/**
	 * Cells are sized from image 0 plus 4 px; the panel is the grid plus 5 px above and below.
	 */
	protected final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		Image first = Client.getSmileyImage(0);
		cellWidth = first.getWidth() + 4;
		cellHeight = first.getHeight() + 4;
		// Keeps 2 px of margin on each side. For example, 240 px with 20 px cells gives 11
		// columns.
		columns = (width - 4) / cellWidth;
		// Rows are rounded up, and the panel adds 5 px above and below the grid. For example, 25
		// smileys in 8 columns give 4 rows, so the height is 4 * cellHeight + 10.
		panelHeight = (Client.getSmileyCount() + columns - 1) / columns * cellHeight + 10;
		sized = true;
	}

	protected final void setLocation(int x, int y) {
		// Centres the grid across the full width, then anchors the panel to the bottom of the
		// given area.
		gridX = x + (width - cellWidth * columns) / 2;
		super.setLocation(x, y + height - panelHeight);
	}

	final void setTargetChat(ChatView chat) {
		target = chat;
	}

	final void show() {
		ui.pushDialog(this);
	}

	private void choose(int index) {
		// target must be set through setTargetChat first; otherwise the insert throws
		// NullPointerException.
		ui.popDialog(this);
		target.insertSmiley(index);
	}

	protected final boolean handleKey(int keyCode) {
		// The arrow keys only move selected, and the wrap below brings it back into 0..count-1.
		// For example, -1 with 25 smileys becomes 24.
		int count = Client.getSmileyCount();
		if (keyCode == -7) {
			ui.popDialog(this);
			return true;
		} else if (keyCode == -5 || keyCode == -6 || keyCode == -42 || keyCode == Canvas.KEY_NUM5) {
			choose(selected);
			return true;
		} else if (keyCode == -3 || keyCode == -38 || keyCode == Canvas.KEY_NUM4) {
			selected--;
		} else if (keyCode == -4 || keyCode == -39 || keyCode == Canvas.KEY_NUM6) {
			selected++;
		} else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
			selected -= columns;
		} else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
			selected += columns;
		}
		// Moving past either end wraps around.
		selected = (selected % count + count) % count;
		repaint();
		return true;
	}

	protected final boolean onPointerReleased(int x, int y) {
		// A tap above the panel closes it without inserting anything.
		if (y < posY) {
			ui.popDialog(this);
			return true;
		}
		// Integer division truncates toward zero, so a tap just left of gridX still gives column
		// 0. The x >= gridX test below rejects it.
		int col = (x - gridX) / cellWidth;
		// Rows start 5 px below posY, the same offset that paint uses.
		int index = (y - posY - 5) / cellHeight * columns + col;
		if (x >= gridX && col < columns && index < Client.getSmileyCount()) {
			choose(index);
		}
		return true;
	}

	protected final void paint(Graphics g, boolean full) {
		ScreenManager.paintFrame(g, Theme.frameImage, posX, posY, width, panelHeight);
		g.setColor(Theme.highlightColor);
		// The highlight uses the same row and column arithmetic as the pointer hit test.
		g.fillRect(gridX + cellWidth * (selected % columns), posY + 5 + cellHeight * (selected / columns), cellWidth, cellHeight);
		for (int i = 0; i < Client.getSmileyCount(); i++) {
			Image image = Client.getSmileyImage(i);
			// A missing image leaves its cell empty, but the cell can still be selected.
			if (image != null) {
				g.drawImage(image, gridX + cellWidth * (i % columns) + cellWidth / 2, posY + 5 + cellHeight * (i / columns) + cellHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		ui.paintCommandBar(g, selectLabel, cancelLabel);
	}
}
