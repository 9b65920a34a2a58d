/*
 * Implements a single-choice drop-down field: a collapsed box showing the selected item that grows
 * in place into a scrollable list when expanded, with Select and Cancel labels on the command bar.
 * Keys, taps and drags all lead into setExpanded, selectIndex and scroll, which update
 * selectedIndex and scrollOffset and then repaint. Expanding records savedIndex so that cancel
 * paths can restore it. Every expand or collapse reruns updateLayout and asks the screen to lay
 * out again. The listener is told the index only when a choice is confirmed, not while the
 * highlight moves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DropDownList extends Container implements InputHandler {

    private static final String selectLabel = Labels.getLabel("shGUICmdSelect");
    private static final String cancelLabel = Labels.getLabel("shGUICmdCancel");

    private String title = null;
    private ScrollBar scrollBar = new ScrollBar(this);
    private int selectedIndex = -1;
    private Vector items = new Vector();
    private boolean expanded = false;
    /**
     * Height of the collapsed part, meaning the title row plus the value box; the list begins just
     * below it.
     */
    private int y_scrollbar;
    private int listAreaHeight;
    private int listHeight;
    private int scrollbar_x;
    /**
     * Zero or negative; with itemHeight 16, a value of -32 moves the items up by two rows.
     */
    private int scrollOffset;
    /**
     * Absolute y of the list frame, 4 pixels above the end of the collapsed part, so the two
     * overlap.
     */
    private int listWindowY;
    private int lastPointerY;
    private int itemHeight;
    /**
     * Selection at the last expand or collapse; cancel paths copy it back into selectedIndex
     * before collapsing.
     */
    private int savedIndex;
    private IntListener selectionListener = null;

    public DropDownList(ScrollPanel parent, String title) {
        super(parent);
        padX = 5;
        padY = 4;
        this.title = title;
        caption = title;
    }

    public DropDownList(ScrollPanel parent) {
        super(parent);
    }

    /**
     * The height argument is ignored, because height comes from updateLayout as prefHeight. sized
     * gates painting and the relayout done in addItem and clearItems.
     */
    protected final void setSize(int width, int height) {
        synchronized (Component.lock) {
            this.width = width;
            updateLayout();
            sized = true;
        }
    }

    /**
     * Example: a bold font of 14 and padY 4 give itemHeight 16, prefHeight 30 and y_scrollbar 30.
     * On a 320-pixel screen the list window is (320-30)/2=145, minus 8 is 137, rounded down to
     * 128, plus 12 is 140. Five items need 5*16+12=92, so listAreaHeight becomes 92 and prefHeight
     * 122. Twenty items need 332, so it stays 140 and a scroll bar is shown.
     */
    private void updateLayout() {
        itemHeight = ScreenManager.smallBoldFont.getHeight() + 2;
        prefHeight = ScreenManager.smallBoldFont.getHeight() + 8 + padY + padY;
        if (title != null) {
            prefHeight += ScreenManager.smallFont.getHeight();
        }
        y_scrollbar = prefHeight;

        if (expanded) {
            // half of the space left on the screen, rounded down to whole items
            listAreaHeight = (screen.height - y_scrollbar) / 2;
            listAreaHeight -= padY + padY;
            listAreaHeight = listAreaHeight / itemHeight * itemHeight;
            listAreaHeight += padY + padY + 4;

            listHeight = items.size() * itemHeight + padY + padY + 4;
            listAreaHeight = listAreaHeight > listHeight ? listHeight : listAreaHeight;
            prefHeight += listAreaHeight;

            scrollbar_x = width - 8;
            if (listHeight > listAreaHeight) {
                scrollbar_x -= 4;
            }
        }
    }

    /**
     * Uses y_scrollbar, so updateLayout must already have run; the value is recomputed on every
     * move because posY changes.
     */
    protected final void setLocation(int x, int y) {
        synchronized (Component.lock) {
            super.setLocation(x, y);
            listWindowY = y + y_scrollbar - 4;
        }
    }

    /**
     * Losing focus while open acts as a cancel: the highlight returns to the saved selection and
     * the list closes.
     */
    protected final void setFocused(boolean flag) {
        super.setFocused(flag);
        if (!flag && expanded) {
            selectedIndex = savedIndex;
            setExpanded(false);
        }
    }

    /**
     * Shifts scrollOffset by the smallest amount that brings the selected row inside the list's
     * inner bounds. Example: with padY 4, itemHeight 16, listAreaHeight 140, offset 0 and index 8,
     * the row's bottom lands 148 below the list top, past the limit of 136, so the offset becomes
     * -12.
     */
    private void clampScroll() {
        int listY = posY + y_scrollbar - padY;
        int itemY;
        if ((itemY = scrollOffset + listY + padY + selectedIndex * itemHeight) < listY + padY) {
            scrollOffset += (listY + padY) - itemY;
        } else if (itemY + itemHeight > (listY + listAreaHeight) - padY) {
            scrollOffset -= (itemY + itemHeight) - ((listY + listAreaHeight) - padY);
        }
        if (expanded && listHeight > listAreaHeight) {
            scrollBar.setScrollOffset(scrollOffset);
        }
    }

    private void selectIndex(int index) {
        if (index < 0 || index >= items.size()) {
            throw new RuntimeException("Index out of bounds.");
        } else {
            selectedIndex = index;
            clampScroll();
            repaint();
        }
    }

    private void notifySelected(int index) {
        if (selectionListener != null) {
            selectionListener.onSelected(index);
        }
    }

    /**
     * Expanding with nothing selected does nothing, so an empty list never opens. savedIndex is
     * taken after the change, so on a collapse it becomes the confirmed choice; cancel paths must
     * restore selectedIndex before calling this. The screen lays out again because prefHeight has
     * changed.
     */
    private void setExpanded(boolean flag) {
        if (flag && selectedIndex == -1) {
            return;
        }
        expanded = flag;
        updateLayout();
        savedIndex = selectedIndex;
        if (flag) {
            clampScroll();
        }
        screen.onLayout();
        screen.repaint();
    }

    /**
     * Acts only while this list holds the pointer grab. The offset is clamped to the range
     * listAreaHeight - listHeight to 0: with heights 332 and 140 that is -192 to 0, so a delta of
     * -250 from 0 stops at -192.
     */
    public final void scroll(int delta) {
        if (ScreenManager.grabTarget != this) {
            return;
        }
        synchronized (Component.lock) {
            scrollOffset += delta;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            } else if (scrollOffset + listHeight < listAreaHeight) {
                scrollOffset = listAreaHeight - listHeight;
            }
            scrollBar.setScrollOffset(scrollOffset);
        }
        repaint();
    }

    public final void hideScrollBar() {
    }

    protected final void paint(Graphics graphics, boolean paintChildren) {
        if (!sized) {
            return;
        }

        graphics.clipRect(posX, posY, width, prefHeight);
        if (focused && !expanded) {
            ScreenManager.paintFrame(graphics, posX, posY, width, prefHeight);
        }
        // The value box sits 4 pixels inside the collapsed part; a title pushes its top down and
        // shrinks it by one small-font line.
        int boxY = posY + 4;
        int boxHeight = y_scrollbar - 8;
        if (title != null) {
            if (paintChildren) {
                graphics.setColor(Theme.labelColor);
                graphics.setFont(ScreenManager.smallFont);
                graphics.drawString(title, posX + 4, posY + 3, Graphics.TOP | Graphics.LEFT);
            }
            boxY += ScreenManager.smallFont.getHeight();
            boxHeight -= ScreenManager.smallFont.getHeight();
        }

        ScreenManager.paintFrame(graphics, Theme.fieldFrame, posX + 4, boxY, width - 8, boxHeight);
        graphics.drawImage(Theme.dropDownArrow, posX + width - 4, boxY + boxHeight / 2, Graphics.VCENTER | Graphics.RIGHT);

        graphics.setFont(ScreenManager.smallBoldFont);
        graphics.setColor(Theme.fieldTextColor);

        if (selectedIndex != -1) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawString(items.elementAt(selectedIndex).toString(), posX + 4 + padX, boxY + padY, 20);
        }

        if (expanded) {
            ScreenManager.paintFrame(graphics, Theme.dropDownFrame, posX + 4, listWindowY, width - 8, listAreaHeight);
            if (listHeight > listAreaHeight) {
                scrollBar.setBounds(posX + scrollbar_x, listWindowY, listAreaHeight - 2, listAreaHeight, listHeight, scrollOffset);
                scrollBar.paint(graphics);
            }
            int itemX = posX + 8 + padX;
            int itemY;
            graphics.setColor(Theme.dropDownItemColor);
            graphics.clipRect(posX + 12, listWindowY + padY, scrollbar_x - 16, listAreaHeight - padY - padY);
            // The first row starts scrollOffset pixels from the inner top, and the loop stops once
            // a row's top passes the inner bottom; rows above the top are still drawn but clipped.
            itemY = scrollOffset + listWindowY + padY;
            for (int i = 0; i < items.size(); i++) {
                if (itemY > listWindowY + listAreaHeight - padY) {
                    break;
                }
                if (i == selectedIndex) {
                    ScreenManager.paintFrame(graphics, posX + 12, itemY, scrollbar_x - 16, itemHeight);
                }
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, which puts the text one pixel
                // above the row's bottom.
                graphics.drawString(items.elementAt(i).toString(), itemX + 4, itemY + itemHeight - 1, 36);
                itemY += itemHeight;
            }
            Component.ui.paintCommandBar(graphics, selectLabel, cancelLabel);
        }
    }

    /**
     * Checks, in order, an active drag grab, the scroll bar strip, the value box and then the item
     * rows; the first match consumes the release.
     */
    protected final boolean onPointerReleased(int pointerX, int pointerY) {
        lastPointerY = pointerY;
        if (ScreenManager.grabTarget == this) {
            scrollBar.flingTo(pointerY);
            return true;
        }
        if (expanded && pointerX > posX + scrollbar_x - 2 && pointerX < posX + scrollbar_x - 2 + 4) {
            scrollBar.onPress(pointerY);
            return true;
        }
        // The vertical range is the box height of 2*padY plus one bold line, ending 4 pixels above
        // the end of the collapsed part. Tapping it while open cancels and restores the saved
        // selection.
        if (pointerX > posX + 4 && pointerX < posX + width - 4 && pointerY < posY + y_scrollbar - 4 && pointerY > (posY + y_scrollbar) - (2 * padY) - (ScreenManager.smallBoldFont.getHeight()) - 4) {
            if (expanded) {
                selectedIndex = savedIndex;
            }
            setExpanded(!expanded);
            return true;
        }
        if (pointerX > posX + 12 && pointerX < (posX + width) - 24 && pointerY > listWindowY + padY && pointerY < (listWindowY + listAreaHeight) - padY) {
            // Example: padY 4, listWindowY 100, offset -12, itemHeight 16 and y 150 give
            // (150-4-100+12+16)/16-1 = 74/16-1 = 3, and row 3 spans 140 to 156. Tapping the row
            // that is already highlighted confirms; any other row is only highlighted.
            int index = (((pointerY - padY) - listWindowY) - scrollOffset + itemHeight) / itemHeight - 1;
            if (selectedIndex == index) {
                setExpanded(false);
                notifySelected(selectedIndex);
                return true;
            } else if (index >= 0 && index < items.size()) {
                selectIndex(index);
                return true;
            }
        }
        return false;
    }

    protected final boolean onPointerPressed(int pointerX, int pointerY) {
        lastPointerY = pointerY;
        return false;
    }

    /**
     * Only an open list reacts. Once it holds the grab, y goes to the scroll bar; before that, a
     * vertical move of more than ScreenManager.padding pixels from the last press or release
     * starts the grab.
     */
    protected final boolean onPointerDragged(int pointerX, int pointerY) {
        if (expanded) {
            if (ScreenManager.grabTarget == this) {
                scrollBar.onDrag(pointerY);
                return true;
            }
            if (pointerY - lastPointerY > ScreenManager.padding || pointerY - lastPointerY < -ScreenManager.padding) {
                ScreenManager.grabTarget = this;
                scrollBar.onPress(pointerY);
                return true;
            }
        }
        return false;
    }

    protected final boolean handleKey(int keyCode) {
        if (!focusable) {
            {
                return false;
            }
        }
        if (keyHandler != null && keyHandler.onKeyPressed(keyCode)) {
            {
                return true;
            }
        }
        // While collapsed, -6 and -7 fall through to the -2 case and reach its break, so they
        // return false. -2 and -1 consume the key even at either end of the list.
        switch (keyCode) {
            case -6:
                // confirm the highlighted item
                if (expanded) {
                    setExpanded(false);
                    notifySelected(selectedIndex);
                    return true;
                }
            case -7:
                // cancel and restore the previous selection
                if (expanded) {
                    selectedIndex = savedIndex;
                    setExpanded(false);
                    return true;
                }
            case -2:
                if (expanded) {
                    if (selectedIndex < items.size() - 1) {
                        selectIndex(selectedIndex + 1);
                    }
                    return true;
                }
                break;
            case -5:
            case '\n':
            case '\r':
            // Going from open to closed confirms and notifies. On an empty list setExpanded
            // refuses to open, so expanded stays false with selectedIndex -1 and nothing is sent.
            case '5':
                setExpanded(!expanded);
                if (!expanded && selectedIndex != -1) {
                    notifySelected(selectedIndex);
                }
                return true;
            case -1:
                if (expanded) {
                    if (selectedIndex > 0) {
                        selectIndex(selectedIndex - 1);
                    }
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    protected final boolean onKeyRelease(int i) {
        return false;
    }


    public final Object getSelectedItem() {
        if (selectedIndex != -1) {
            return items.elementAt(selectedIndex);
        } else {
            return null;
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Stores the index as given, without the range check or scroll adjustment that selectIndex
     * does, and without updating savedIndex or notifying the listener.
     */
    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        repaint();
    }

    /**
     * The first item added becomes both selected and saved. Layout is redone only after setSize
     * has run, and the relayout and repaint run outside the lock.
     */
    public final void addItem(Object item) {
        synchronized (Component.lock) {
            items.addElement(item);
            if (selectedIndex == -1) {
                savedIndex = selectedIndex = 0;
            }
            if (sized) {
                updateLayout();
            }
        }
        if (sized) {
            screen.onLayout();
            repaint();
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Both indices return to -1. Layout is redone only while open, because the collapsed height
     * does not depend on the items.
     */
    public final void clearItems() {
        if (items.size() == 0) {
            return;
        }
        synchronized (Component.lock) {
            selectedIndex = -1;
            savedIndex = -1;
            items.removeAllElements();
            if (sized) {
                if (expanded) {
                    updateLayout();
                    screen.onLayout();
                }
                repaint();
            }
        }
    }

    public final void setSelectionListener(IntListener listener) {
        selectionListener = listener;
    }
}
