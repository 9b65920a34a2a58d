package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One-column scrolling list of Widget rows, all as tall as the tallest, with one focused row; the
 * base of menus, popup lists and list screens. scrollOffset is zero or negative. The select keys,
 * or a tap on the focused row, report the focused index to the selection listener.
 */
public class ScrollableItemList extends Container implements InputHandler {
	protected Vector items = new Vector();
	protected int itemHeight;
	protected int focusIndex = -1;
	protected int scrollOffset;
	protected int contentHeight;
	protected int contentWidth;
	protected int contentRight;
	protected int contentBottom;
	private IntListener selectionListener;
	private ScrollBar scrollBar = new ScrollBar(this);
	private int pressY;

	public ScrollableItemList(Container parent) {
		super(parent);
	}

	protected void setSize(int width, int height) {
		synchronized (Component.lock) {
			this.width = width;
			this.height = height;
			computeLayout();
			sized = true;
		}
	}

	protected void setLocation(int x, int y) {
		synchronized (Component.lock) {
			super.setLocation(x, y);
			contentRight = x + width;
			contentBottom = y + height;
		}
	}

	protected void computeLayout() {
		itemHeight = 0;
		for (int i = 0; i < items.size(); i++) {
			int h = ((Widget) items.elementAt(i)).getHeight();
			if (h > itemHeight) {
				itemHeight = h;
			}
		}
		// Every row takes the tallest height. Five rows, tallest 20, padY 2 give 104.
		contentHeight = items.size() * itemHeight + 2 * padY;
		// The 4 px for the scroll bar are taken only when the content overflows.
		contentWidth = (scrollBarVisible && contentHeight > height) ? width - 4 : width;
		scrollToFocus();
	}

	/**
	 * Brings the focused row into view, then clamps so the content leaves no gap below or above.
	 */
	private void scrollToFocus() {
		if (focusIndex != -1) {
			// The focused row's top relative to the list top. Negative means it is above the view.
			int y = padY + scrollOffset + focusIndex * itemHeight;
			if (y < 0) {
				scrollOffset -= y;
			} else if (y + itemHeight > height) {
				scrollOffset -= y + itemHeight - height;
			}
		}
		// The bottom clamp runs before the top clamp, so short content stays at offset 0. Height
		// 100 with content 60 gives 40, then 0.
		if (scrollOffset + contentHeight < height) {
			scrollOffset = height - contentHeight;
		}
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
		scrollBar.setScrollOffset(scrollOffset);
	}

	protected void paint(Graphics g, boolean drawCaption) {
		if (!sized) {
			return;
		}
		ui.paintCommands(g);
		g.setClip(posX, posY, width, height);
		paintBackground(g);
		if (scrollBarVisible && contentHeight > height) {
			scrollBar.setBounds(posX + width - 4, posY, height, height, contentHeight, scrollOffset);
			scrollBar.paint(g);
		}
		g.clipRect(posX, posY, contentWidth, height);
		int y = posY + padY + scrollOffset;
		for (int i = 0; i < items.size(); i++) {
			// Only rows overlapping the list are drawn.
			if (y + itemHeight > posY && y < posY + height) {
				if (i == focusIndex && focused) {
					ScreenManager.paintFrame(g, posX + padX, y, contentWidth - 2 * padX, itemHeight);
				}
				((Widget) items.elementAt(i)).paint(g, posX + padX, y, itemHeight);
			}
			y += itemHeight;
		}
	}

	protected boolean handleKey(int key) {
		if (!focused || items.size() == 0) {
			return false;
		}
		switch (key) {
			// Up and down wrap around.
			case -38:
			case -1:
				// From the first row, or with no focus, goes to the last row.
				focusIndex = (focusIndex <= 0 ? items.size() : focusIndex) - 1;
				break;
			case -39:
			case -2:
				// From no focus (-1) this goes to row 0.
				focusIndex = (focusIndex + 1) % items.size();
				break;
			case -42:
			case -5:
			case 10:
			case 13:
			case Canvas.KEY_NUM5:
				if (selectionListener != null) {
					selectionListener.onSelected(focusIndex);
				}
				// Select keys are consumed even without a listener.
				return true;
			default:
				return false;
		}
		// Takes the same lock as setSize, which also changes scrollOffset.
		synchronized (Component.lock) {
			scrollToFocus();
		}
		repaint();
		return true;
	}

	protected boolean onPointerPressed(int x, int y) {
		pressY = y;
		return true;
	}

	protected boolean onPointerDragged(int x, int y) {
		if (ScreenManager.grabTarget == this) {
			scrollBar.onDrag(y);
			return true;
		}
		// a drag past the threshold grabs the list for scrolling
		if (contentHeight > height && (y - pressY > ScreenManager.padding || y - pressY < -ScreenManager.padding)) {
			ScreenManager.grabTarget = this;
			scrollBar.onPress(y);
			return true;
		}
		return false;
	}

	/**
	 * A tap moves focus to the tapped row; a tap on the focused row selects it.
	 */
	protected boolean onPointerReleased(int x, int y) {
		if (ScreenManager.grabTarget == this) {
			scrollBar.flingTo(y);
			return true;
		}
		int top = posY + padY + scrollOffset;
		// The itemHeight check avoids dividing by zero. Taps above the rows or below the last row
		// are ignored.
		if (y < top || itemHeight == 0 || (y - top) / itemHeight >= items.size()) {
			return false;
		}
		int index = (y - top) / itemHeight;
		if (index == focusIndex) {
			if (selectionListener != null) {
				selectionListener.onSelected(focusIndex);
			}
		} else {
			focusIndex = index;
			synchronized (Component.lock) {
				scrollToFocus();
			}
			repaint();
		}
		return true;
	}

	public void scroll(int dy) {
		if (ScreenManager.grabTarget != this) {
			return;
		}
		synchronized (Component.lock) {
			// Positive dy moves the content down. The result is clamped the same way as in
			// scrollToFocus.
			scrollOffset += dy;
			if (scrollOffset + contentHeight < height) {
				scrollOffset = height - contentHeight;
			}
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			scrollBar.setScrollOffset(scrollOffset);
		}
		repaint();
	}

	/**
	 * Appends a row; the first row gets focus.
	 */
	public final void insertItem(Widget w, boolean repaint) {
		synchronized (Component.lock) {
			items.addElement(w);
			if (focusIndex == -1) {
				focusIndex = 0;
			}
			// The layout is computed only once setSize has run.
			if (sized) {
				computeLayout();
			}
		}
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Removes a row; focus stays on the same row, or moves up when the last row goes.
	 */
	public final void removeItem(Widget w, boolean repaint) {
		synchronized (Component.lock) {
			int i = items.indexOf(w);
			if (i != -1) {
				items.removeElementAt(i);
				// Rows 0..4 with focus 4: removing row 4 leaves focus 3. Removing the only row
				// sets focus to -1.
				if (focusIndex > i || focusIndex == items.size()) {
					focusIndex--;
				}
				if (sized) {
					computeLayout();
				}
			}
		}
		if (repaint) {
			repaint();
		}
	}

	public final void clearItems(boolean repaint) {
		synchronized (Component.lock) {
			items.removeAllElements();
			focusIndex = -1;
			scrollOffset = 0;
			if (sized) {
				computeLayout();
			}
		}
		if (repaint) {
			repaint();
		}
	}

	/**
	 * The focused row, or null when the list is empty.
	 */
	public final Widget getSelectedItem() {
		return focusIndex == -1 ? null : (Widget) items.elementAt(focusIndex);
	}

	public final Widget getItem(int i) {
		return (Widget) items.elementAt(i);
	}

	public final int getItemCount() {
		return items.size();
	}

	public final void setSelectionListener(IntListener l) {
		selectionListener = l;
	}
}
