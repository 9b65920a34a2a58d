package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The on-screen keyboard of touch devices, at the bottom of the screen while
 * ScreenManager.enableCommandBar(true) is in effect. A key acts when the pointer is released on
 * it: characters go to the focused editor, and the special keys are backspace, send (the select
 * key), shift (for the next letter) and hide.
 */
final class VirtualKeyboard extends Component {
	private static final char BACKSPACE = '\b', SEND = '\n', SHIFT = '\u000e', HIDE = '\u001b';
	private static final String[] rows = { "1234567890", "qwertyuiop", "asdfghjkl\b", "\u000ezxcvbnm.\n", "\u001b,?! @-" };
	private static EditableText listener;
	private int keyHeight;
	private int pressedRow = -1;
	private int pressedColumn;
	private boolean shift;

	VirtualKeyboard() {
		super(Component.ui);
	}

	static void setKeyListener(EditableText l) {
		listener = l;
	}

	protected void setSize(int w, int h) {
		width = w;
		keyHeight = ScreenManager.smallBoldFont.getHeight() + 8;
		height = rows.length * keyHeight;
		sized = true;
	}

	protected void paint(Graphics g, boolean drawCaption) {
		ui.paintCommands(g);
		g.setClip(posX, posY, width, height);
		g.setColor(Theme.commandBarColor);
		g.fillRect(posX, posY, width, height);
		g.setFont(ScreenManager.smallBoldFont);
		for (int r = 0; r < rows.length; r++) {
			int n = rows[r].length();
			int y = posY + r * keyHeight;
			for (int c = 0; c < n; c++) {
				int x = posX + c * width / n;
				int w = posX + (c + 1) * width / n - x;
				if (r == pressedRow && c == pressedColumn) {
					ScreenManager.paintFrame(g, x, y, w, keyHeight);
				}
				g.setColor(Theme.commandBarLineColor);
				g.drawRect(x, y, w - 1, keyHeight - 1);
				g.setColor(Theme.commandTextColor);
				g.drawString(label(rows[r].charAt(c)), x + w / 2, y + (keyHeight - ScreenManager.smallBoldFont.getHeight()) / 2,
				             Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private String label(char ch) {
		switch (ch) {
			case BACKSPACE:
				return "<-";
			case SEND:
				return "OK";
			case SHIFT:
				return shift ? "ABC" : "abc";
			case HIDE:
				return "v";
			default:
				return String.valueOf(shift ? Character.toUpperCase(ch) : ch);
		}
	}

	/**
	 * Marks the key under the pointer as pressed (none outside the keys) and returns its row.
	 */
	private int hit(int x, int y) {
		int r = (y - posY) / keyHeight;
		pressedRow = -1;
		if (y >= posY && r < rows.length && x >= posX && x < posX + width) {
			pressedRow = r;
			pressedColumn = (x - posX) * rows[r].length() / width;
		}
		repaint();
		return pressedRow;
	}

	protected boolean onPointerPressed(int x, int y) {
		hit(x, y);
		return true;
	}

	protected boolean onPointerDragged(int x, int y) {
		hit(x, y);
		return true;
	}

	protected boolean onPointerReleased(int x, int y) {
		int r = hit(x, y);
		pressedRow = -1;
		if (r == -1) {
			return true;
		}
		char ch = rows[r].charAt(pressedColumn);
		if (ch == SHIFT) {
			shift = !shift;
		} else if (ch == HIDE) {
			ui.enableCommandBar(false);
		} else if (ch == BACKSPACE) {
			ui.handleKey(-8);
		} else if (listener != null) {
			listener.pressKey(ch == SEND ? -5 : shift ? Character.toUpperCase(ch) : ch);
			shift = false;
		}
		repaint();
		return true;
	}
}
