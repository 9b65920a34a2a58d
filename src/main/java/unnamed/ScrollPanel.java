/*
 * Vertically scrolling list of child components. A Layout positions the items shifted by
 * scrollOffset, and a ScrollBar mirrors that offset. One item holds focus. Keys move focus to the
 * next or previous qualifying item, or scroll by 20 pixels when the focused item runs past the
 * visible edge. Pointer events focus tapped items or grab the panel for drag scrolling. Painting
 * clips to the view and draws only items that intersect it. Sizing, adding and removing items, and
 * scroll, run under Component.lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollPanel extends Container implements InputHandler {
	/**
	 * Children in layout order; index order is also the order the key handlers step through.
	 */
	Vector items = new Vector();
	/**
	 * Total laid-out content height. Scroll clamping and the thumb use it, and while it is 0 the
	 * thumb is not updated.
	 */
	protected int contentHeight;
	protected int viewWidth;
	/**
	 * Content shift in pixels. The clamps below keep it from rising above 0 or falling past height
	 * - contentHeight.
	 */
	private int scrollOffset = 0;
	private Component focusedItem;
	private Layout layout;
    private ScrollBar scrollBar = new ScrollBar(this);
    /**
     * Clip saved in paint and paintChild so that each child starts from the same clip and it can
     * be restored afterwards.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
	private int clipBottom;
    /**
     * Y of the last press. A drag becomes a scroll once it moves more than ScreenManager.padding
     * from here.
     */
    private int lastPointerY;
	/**
	 * When set by enableCycling, key navigation wraps from the last item to the first and back.
	 */
	private boolean cyclic;

	public ScrollPanel(Container parent, Layout layout) {
		super(parent);
		this.layout = layout;
		layout.setOwner(this);
	}

	/**
	 * sized is set last, so a setLocation arriving before the first setSize moves only the panel,
	 * not the layout.
	 */
	protected void setSize(int width, int height) {
		synchronized (Component.lock) {
			layout.setSize(width, height);
			layoutItems();
			updateThumb();
            sized = true;
		}
	}

	protected void setLocation(int x, int y) {
        synchronized (Component.lock) {
            super.setLocation(x, y);
            if (sized) {
				// Items sit at the padded origin shifted by scrollOffset.
				layout.setLocation(x + padX, y + padY + scrollOffset);
                updateThumb();
            }
        }
	}

    protected void setRepaintRequested(boolean repaint) {
        super.setRepaintRequested(repaint);
        for (int i = 0; i < items.size(); i++) {
            ((Component) items.elementAt(i)).setRepaintRequested(repaint);
        }
    }

    protected void setFocused(boolean foc) {
		super.setFocused(foc);
        if (focusedItem != null) {
			focusedItem.setFocused(foc);
        }
	}

	protected final void onLayout() {
        synchronized (Component.lock) {
			// When updateScroll changes the offset, positioning runs twice. The first pass gives
			// the focused item the coordinates updateScroll reads, and the second applies the
			// corrected offset.
			layout.update();
			layout.setLocation(posX + padX, posY + padY + scrollOffset);
			if (updateScroll()) {
				layout.setLocation(posX + padX, posY + padY + scrollOffset);
			}
            updateThumb();
        }
	}

	protected void layoutItems() {}

	// scrolls so that the focused item is visible; true if the offset changed
	private boolean updateScroll() {
		if (focusedItem == null) {
			return false;
		}
		// An item taller than the view that already overflows both edges is left where it is.
		if (focusedItem.posY < posY + padY && focusedItem.posY + focusedItem.height > posY + height - padY) {
			return false;
		}
		boolean repositioned = false;
		// For an item past the bottom, a tall item is aligned to the padded top and a short one
		// has its bottom aligned to the padded bottom. For example, with posY 0, height 100, padY
		// 0 and the item at 90 with height 20, the offset drops by 110 - 100 = 10.
		if (focusedItem.posY + focusedItem.height > posY + height - padY) {
			if (focusedItem.height > height) {
				scrollOffset -= focusedItem.posY - (posY + padY);
			} else {
				scrollOffset -= (focusedItem.posY + focusedItem.height) - posY - height + padY;
			}
			repositioned = true;
		} else if (focusedItem.posY < posY + padY) {
			// For an item above the top, a tall item gets its bottom on the padded bottom and a
			// short one its top on the padded top.
			if (focusedItem.height > height) {
				scrollOffset += (posY + height) - (focusedItem.posY + focusedItem.height + padY);
			} else {
				scrollOffset += posY - focusedItem.posY + padY;
			}
			repositioned = true;
		}
		// Clamping runs after alignment, first to height - contentHeight and then to 0, so content
		// shorter than the panel stays pinned at the top.
		if (scrollOffset + contentHeight < height) {
			scrollOffset = height - contentHeight;
			repositioned = true;
		}
		if (scrollOffset > 0) {
			scrollOffset = 0;
			repositioned = true;
		}
		// The bar gets the offset even when nothing moved.
		scrollBar.setScrollOffset(scrollOffset);
		return repositioned;
	}

	/**
	 * Returns -1 when nothing is focused or the focused item is no longer in the list.
	 */
	private int indexOfFocused() {
		return items.indexOf(focusedItem);
	}

    protected final void flushCommands() {
        if (focusedItem != null) {
            focusedItem.flushCommands();
        }
        super.flushCommands();
    }

	/**
	 * Children's focus flags change only while the panel itself is focused. Otherwise only the
	 * reference moves, and setFocused on the panel passes the flag on later.
	 */
	private void focusOn(Component focusedItem) {
        if (this.focusedItem != null) {
    		if (focused) {
				this.focusedItem.setFocused(false);
			}
        }
        this.focusedItem = focusedItem;
        if (focusedItem != null) {
			if (focused) {
				this.focusedItem.setFocused(true);
			}
        }
	}

	/**
	 * Places the bar at posX + viewWidth, spanning the panel height, and is skipped while
	 * contentHeight is 0.
	 */
	private void updateThumb() {
		if (contentHeight != 0) {
			scrollBar.setBounds(posX + viewWidth, posY, height, height, contentHeight, scrollOffset);
		}
    }
	
	/**
	 * Acts only while this panel holds the grab set in onPointerDragged. dy is added and then
	 * clamped. For example, offset -50, dy -80, contentHeight 300 and height 200 give -130, which
	 * is clamped to -100.
	 */
	public final void scroll(int dy) {
		if (ScreenManager.grabTarget != this) {
			return;
		}
        synchronized (Component.lock) {
            scrollOffset += dy;
            if (scrollOffset + contentHeight < height) {
            	scrollOffset = height - contentHeight;
            }
            if (scrollOffset > 0) {
            	scrollOffset = 0;
            }
            scrollBar.setScrollOffset(scrollOffset);
			layout.setLocation(posX + padX, posY + padY + scrollOffset);
        }
        repaint();
	}

	/**
	 * Background, scroll bar and focus frame are drawn before the clip is narrowed to viewWidth,
	 * so they can sit outside the item area. Items are drawn afterwards.
	 */
	protected void paint(Graphics g, boolean needsBackground) {
        if (sized == false) {
            return;
        }
        ui.paintCommands(g);
		g.setClip(posX, posY, width, height);
 		paintBackground(g);
		if (scrollBarVisible) {
			scrollBar.paint(g);
		}
		// Focus frames are drawn only for focusable items that are not containers.
		if (focused && focusedItem != null && focusedItem.focusable && !(focusedItem instanceof Container)) {
			ScreenManager.paintFrame(g, focusedItem.posX, focusedItem.posY, focusedItem.width, focusedItem.height);
		}
		g.clipRect(posX + padX, posY, viewWidth, height);
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
		clipBottom = clipY + clipHeight;
		for (int i = 0; i < items.size(); i++) {
			Component header = (Component) items.elementAt(i);
			// Each overlapping item is painted with the saved clip restored first, since a child
			// may narrow it. The loop stops at the first item starting below the clip, which
			// assumes items run top to bottom.
			if (header.posY + header.height > clipY && header.posY < clipBottom) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
				header.paint(g, true);
			}
			if (header.posY > clipBottom) {
				break;
			}
		}
        g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Repaints one descendant without background by searching the direct items and recursing into
	 * nested containers. Nothing happens unless a repaint was requested.
	 */
	protected final void paintChild(Graphics g, Component child) {
		if (repaintRequested == false) {
			return;
		}

        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
		g.clipRect(posX + padX, posY + padY, viewWidth - 2 * padX, height - 2 * padY);
		for (int i = 0; i < items.size(); i++) {
			Component header = (Component) items.elementAt(i);
			if (child == header) {
				child.paint(g, false);
				return;
			}
			if (header instanceof Container) {
				((Container) header).paintChild(g, child);
			}
		}
        g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Keys go first to the focused item and then to keyHandler. Only keys neither of them handles
	 * reach the navigation below.
	 */
	protected final boolean handleKey(int keyCode) {
		if (!focused) {
			return false;
		}
		if (focusedItem != null && focusedItem.handleKey(keyCode)) {
			return true;
		}
        if (keyHandler != null && keyHandler.onKeyPressed(keyCode)) {
            return true;
        }
		switch (keyCode) {
			// move down
			case -39:
			case -2:
				if (focusedItem == null) {
					return false;
				}
				ScrollPanel scrollPanel = this;
				// While the focused item runs past the bottom, a press scrolls 20 pixels instead
				// of moving focus, so a tall item can be read to its end.
				if (scrollPanel.focusedItem.posY + scrollPanel.focusedItem.height > scrollPanel.posY + scrollPanel.height - scrollPanel.padY) {
					scrollPanel.scrollOffset -= 20;
					if (scrollPanel.scrollOffset + scrollPanel.contentHeight < scrollPanel.height) {
						scrollPanel.scrollOffset = scrollPanel.height - scrollPanel.contentHeight;
					}
					scrollPanel.scrollBar.setScrollOffset(scrollPanel.scrollOffset);
					scrollPanel.layout.setLocation(scrollPanel.posX + scrollPanel.padX, scrollPanel.posY + scrollPanel.padY + scrollPanel.scrollOffset);
				} else {
					int origIndex;
					int focusedIndex = origIndex = scrollPanel.indexOfFocused();
					Component nextItem = null;
					// Steps forward, wrapping only when cyclic, past unfocusable items that still
					// fit above the bottom edge. An unfocusable item reaching below the edge is
					// taken, so the panel can scroll to it. Returning to the start index means no
					// item qualifies.
					do {
						focusedIndex++;
						if (focusedIndex >= scrollPanel.items.size()) {
							if (scrollPanel.cyclic) {
								focusedIndex = 0;
							} else {
								return false;
							}
						}
					} while (origIndex != focusedIndex && !(nextItem = (Component) scrollPanel.items.elementAt(focusedIndex)).focusable && nextItem.posY + nextItem.height <= scrollPanel.posY + scrollPanel.height - scrollPanel.padY);
					if (origIndex == focusedIndex) {
						return false;
					}
					scrollPanel.focusOn(nextItem);
					if (scrollPanel.updateScroll()) {
						scrollPanel.layout.setLocation(scrollPanel.posX + scrollPanel.padX, scrollPanel.posY + scrollPanel.padY + scrollPanel.scrollOffset);
					}
				}
				scrollPanel.repaint();
				return true;
			// move up
			case -38:
			case -1:
				if (focusedItem == null) {
					return false;
				}
				ScrollPanel scrollPanel2 = this;
				// Mirrors the down case. While the focused item's top is visible, focus moves back
				// to the previous qualifying item; otherwise the view scrolls up 20 pixels, capped
				// at offset 0.
				if (scrollPanel2.focusedItem.posY >= scrollPanel2.posY + scrollPanel2.padY) {
					int focusedIndex;
					int origIndex;
					focusedIndex = origIndex = scrollPanel2.indexOfFocused();
					Component nextItem = null;
					do {
						focusedIndex--;
						if (focusedIndex < 0) {
							if (scrollPanel2.cyclic) {
								focusedIndex = scrollPanel2.items.size() - 1;
							} else {
								return false;
							}
						}
					} while (origIndex != focusedIndex && !(nextItem = (Component) scrollPanel2.items.elementAt(focusedIndex)).focusable && nextItem.posY >= scrollPanel2.posY + scrollPanel2.padY);
					if (origIndex == focusedIndex) {
						return false;
					}
					scrollPanel2.focusOn(nextItem);
					if (scrollPanel2.updateScroll()) {
						scrollPanel2.layout.setLocation(scrollPanel2.posX + scrollPanel2.padX, scrollPanel2.posY + scrollPanel2.padY + scrollPanel2.scrollOffset);
					}
				} else {
					scrollPanel2.scrollOffset += 20;
					if (scrollPanel2.scrollOffset > 0) {
						scrollPanel2.scrollOffset = 0;
					}
					scrollPanel2.scrollBar.setScrollOffset(scrollPanel2.scrollOffset);
					scrollPanel2.layout.setLocation(scrollPanel2.posX + scrollPanel2.padX, scrollPanel2.posY + scrollPanel2.padY + scrollPanel2.scrollOffset);
				}
				scrollPanel2.repaint();
				return true;
			default:
				return false;
		}
	}

	protected final boolean onKeyRelease(int keyCode) {
		if (!focused) {
			return false;
		}
		if (focusedItem != null && focusedItem.onKeyRelease(keyCode)) {
			return true;
        }
		return false;
	}

	/**
	 * On the release path, the focused item and then keyHandler see the key first. Any remaining
	 * navigation codes are run through handleKey.
	 */
	protected final boolean dispatchKey(int keyCode) {
		if (!focused) {
			return false;
		}
		if (focusedItem != null && focusedItem.dispatchKey(keyCode)) {
			return true;
        }
        if (keyHandler != null && keyHandler.onKeyReleased(keyCode)) {
            return true;
        }
		if (keyCode == -39 || keyCode == -38 || keyCode == -1 || keyCode == -2) {
			return handleKey(keyCode);
		}
		return false;
    }

    /**
     * Returns the first item whose interior strictly contains the point, so points on an edge
     * match nothing. Returns null when no item matches.
     */
    private Component itemAt(int x, int y) {
        Component item = null;
        int i = 0;
        while (i < items.size()) {
            item = (Component) items.elementAt(i);
            if (item.posX < x && item.posX + item.width > x && item.posY < y && item.posY + item.height > y) {
                break;
            }
            item = null;
            i++;
        }
        return item;
    }

	/**
	 * Presses inside the focused item go straight to it. Otherwise only an InputHandler item under
	 * the pointer takes focus and the press. lastPointerY is recorded first for drag detection.
	 */
	protected final boolean onPointerPressed(int x, int y) {
		lastPointerY = y;
		if (focusedItem != null && focusedItem.posX < x && focusedItem.posX + focusedItem.width > x && focusedItem.posY < y && focusedItem.posY + focusedItem.height > y) {
			return focusedItem.onPointerPressed(x, y);
		}
        Component item = itemAt(x, y);
        if (item == null) {
			return false;
        }
        if (item instanceof InputHandler) {
			focusOn(item);
			if (updateScroll()) {
				layout.setLocation(posX + padX, posY + padY + scrollOffset);
			}
			item.onPointerPressed(x, y);
			screen.repaint();
			return true;
        }
        return false;
    }

	/**
	 * A release after a grab passes the final y to the scroll bar and returns false. Otherwise a
	 * tap on a focusable item focuses it.
	 */
	protected final boolean onPointerReleased(int x, int y) {
		if (ScreenManager.grabTarget == this) {
			scrollBar.flingTo(y);
			return false;
		}
		if (focusedItem != null && focusedItem.posX < x && focusedItem.posX + focusedItem.width > x && focusedItem.posY < y && focusedItem.posY + focusedItem.height > y) {
			return focusedItem.onPointerReleased(x, y);
		}
		Component item = itemAt(x, y);
		if (item != null && item.focusable) {
			focusOn(item);
			if (updateScroll()) {
				layout.setLocation(posX + padX, posY + padY + scrollOffset);
			}
			repaint();
			return true;
		}
		return false;
	}

	protected final boolean onPointerDragged(int x, int y) {
		if (ScreenManager.grabTarget == this) {
			scrollBar.onDrag(y);
			return true;
		}
		if (focusedItem != null && focusedItem.posX < x && focusedItem.posX + focusedItem.width > x && focusedItem.posY < y && focusedItem.posY + focusedItem.height > y && focusedItem.onPointerDragged(x, y)) {
			return true;
		}
		// a drag past the threshold grabs the panel for scrolling
		if (contentHeight > height && (y - lastPointerY > ScreenManager.padding || y - lastPointerY < -ScreenManager.padding)) {
			ScreenManager.grabTarget = this;
			scrollBar.onPress(y);
			return true;
		}
		return false;
	}

	/**
	 * Stores the argument in prefHeight with prefWidth -1, returning early when both already
	 * match. When the panel is sized, the layout is redone under the lock, and the screen is then
	 * relaid out and repainted outside it.
	 */
	public final void setPreferredHeight(int selectedIndex) {
        synchronized (Component.lock) {
			if (prefWidth == -1 && selectedIndex == prefHeight) {
				return;
			}
	        prefWidth = -1;
	        prefHeight = selectedIndex;
            if (sized) {
				layout.setSize(width, height);
				layout.setLocation(posX + padX, posY + padY + scrollOffset);
				updateThumb();
            }
        }
		if (sized) {
            screen.onLayout();
            repaint();
		}
    }

	/**
	 * Sets the offset to height - contentHeight, which lines the end of the content up with the
	 * panel bottom. The clamp then brings it to 0 when the content fits.
	 */
	public final void resetScroll() {
        synchronized (Component.lock) {
            scrollOffset = height - contentHeight;
            if (scrollOffset + contentHeight < height) {
            	scrollOffset = height - contentHeight;
            }
            if (scrollOffset > 0) {
            	scrollOffset = 0;
            }
			layout.setLocation(posX + padX, posY + padY + scrollOffset);
            updateThumb();
        }
        repaint();
    }

    /**
     * Once the panel is sized, a new item is sized to the padded view and laid out at once.
     */
    public final void addItem(Component item) {
        synchronized (Component.lock) {
            items.addElement(item);
            if (sized) {
                item.setSize(viewWidth - 2 * padX, height - 2 * padY);
                if (repaintRequested) {
                    item.setRepaintRequested(true);
                }
				layout.update();
				layout.setLocation(posX + padX, posY + padY + scrollOffset);
            }
			// Focus moves to the new item when it is the first item, when nothing is focused, or
			// when the current focus is unfocusable and the new item ends above the panel bottom.
			if (items.size() == 1 || focusedItem == null || (!focusedItem.focusable && item.posY + item.height < posY + height)) {
				focusOn(item);
				if (updateScroll()) {
					layout.setLocation(posX + padX, posY + padY + scrollOffset);
				}
			}
            if (sized) {
            	updateThumb();
            }
        }
		repaint();
    }

    public final void removeItem(Component item) {
    	int index;
    	if ((index = items.indexOf(item)) != -1) {
    		removeItemAt(index);
        }
    }

    /**
     * focusedIndex is read before the removal, so after an earlier item is removed it points one
     * past the old focus.
     */
    public final void removeItemAt(int index) {
        synchronized (Component.lock) {
            Component item = (Component) items.elementAt(index);
			int focusedIndex = indexOfFocused();
			item.setFocused(false);
			item.setRepaintRequested(false);
            items.removeElementAt(index);

			layout.update();
			if (items.size() != 0) {
	            if (sized) {
					layout.setLocation(posX + padX, posY + padY + scrollOffset);
	            }
				int length = items.size();
				// look backwards for a focusable item
				if (index < focusedIndex || focusedIndex == length) {
					while (--focusedIndex >= 0 && !((Component) items.elementAt(focusedIndex)).focusable) {
					}
				}
				// If the focused item itself was removed, the item that took its index gets focus
				// when it is focusable; otherwise focus is cleared.
				if (focusedIndex >= 0 && ((Component) items.elementAt(focusedIndex)).focusable) {
					focusOn((Component) items.elementAt(focusedIndex));
					if (sized && updateScroll()) {
						layout.setLocation(posX + padX, posY + padY + scrollOffset);
					}
				} else {
					focusOn((Component) null);
				}
			} else {
				focusOn((Component) null);
			}
			updateThumb();
			// With no focus left, Component.flushUi runs while the lock is still held.
			if (focusedItem == null) {
				Component.flushUi();
			}
        }
        repaint();
    }

    public final boolean isActive() {
    	return focused;
    }

	/**
	 * Unlike focusOn, this also corrects scrolling, and it repaints only when the panel is
	 * focused. It takes no lock.
	 */
	public final void setFocusedItem(Component item) {
		focusOn(item);
		if (updateScroll()) {
			layout.setLocation(posX + padX, posY + padY + scrollOffset);
		}
		if (focused) {
			repaint();
		}
	}

	public final void enableCycling() {
		cyclic = true;
	}
}
