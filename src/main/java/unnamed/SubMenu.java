/*
 * A popup list of TreeItems that opens a nested copy of itself for items with children. Each level
 * is pushed as a dialog and shifted right by its depth. open fills the list with the visible
 * items, computeLayout sets the width from the widest label, and setLocation moves a short menu
 * down. Choosing a leaf closes the popup and runs the item through one dispatcher shared by all
 * menus. close closes any open child first, so deeper levels are popped before their parent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SubMenu extends ScrollableItemList
{
	private static final String cancelLabel = Labels.getLabel("shGUICmdCancel"),
	                            selectLabel = Labels.getLabel("shGUICmdSelect");
	/**
	 * Keeps every item, hidden ones too; in this class it is used only to measure label widths,
	 * while the list holds just the visible items.
	 */
	private Vector allItems;
	/**
	 * maxWidth caps the menu's y in setLocation, with -1 meaning no cap. submenu is the child
	 * opened from this menu.
	 */
	private int depth = 0, maxWidth = -1;
	private SubMenu submenu;
	private static CommandDispatcher dispatcher = new CommandDispatcher();

	SubMenu(Container parent)
	{
		super(parent);
		padY = 4;
		padX = 4;
	}

	protected final void setFocused(boolean value)
	{
		super.setFocused(value);

		// Focus returning to this menu drops the child reference, so a later close does not close
		// that child again.
		if(value)
			submenu = null;
	}

	protected final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		super.setSize(width, height);
	}

	protected final void setLocation(int x, int y)
	{
		super.setLocation(x, y);

		// When the content is shorter than the area, the menu moves down so its bottom stays at
		// contentBottom, and it shrinks to the content; for example, contentBottom 300,
		// contentHeight 120 and y 40 give y 180. A set cap then keeps a child menu from starting
		// below the parent row it came from.
		if(contentBottom - contentHeight > y)
		{
			y = contentBottom - contentHeight;
			height = contentHeight;

			if(y > maxWidth && maxWidth != -1)
				y = maxWidth;
		}

		// Each nesting level is placed 10 pixels further right.
		super.setLocation(x + 10 * depth, y);
	}

	protected final void computeLayout()
	{
		int maxItemWidth = 0, w;

		for(int i = 0; i < allItems.size(); i++)
		{
			int z = ScreenManager.boldFont.stringWidth(((TreeItem) allItems.elementAt(i)).label);

			if(maxItemWidth < z)
			{
				maxItemWidth = z;
			}
		}

		// The width is raised to three quarters of the available width less 6 per depth, but never
		// exceeds the available width; for example, width 240, depth 1, labels 80 wide and padX 4
		// give 80+18+12 = 110, raised to 174.
		w = maxItemWidth + 18 + 3 * padX;

		if(w < 3 * width / 4 - depth * 6)
		{
			w = 3 * width / 4 - depth * 6;
		}

		if(w < width)
		{
			width = w;
		}

		super.computeLayout();
	}

	protected final void open(Vector items, int depth, int rightMargin)
	{
		this.depth = depth;
		this.maxWidth = rightMargin;
		this.allItems = items;

		clearItems(false);

		for(int i = 0; i < items.size(); i++)
		{
			TreeItem item;

			if((item = (TreeItem) items.elementAt(i)).visible)
				insertItem(item, false);
		}

		Component.ui.pushDialog(this);
	}

	private void selectItem()
	{
		TreeItem item = (TreeItem) super.getSelectedItem();
		Vector subitems;

		if((subitems = item.getChildren()) != null)
		{
			submenu = new SubMenu(Component.ui);
			// The child's y cap is the selected row's top; for example, posY 40, padY 4,
			// scrollOffset 0, focusIndex 3 and itemHeight 20 give 104.
			submenu.open(subitems, depth + 1, posY + padY + scrollOffset + focusIndex * itemHeight);
		}
		else
		{
			// The whole popup closes before the chosen command runs.
			ScreenManager.closePopup();
			SubMenu.execute(item);
		}
	}

	protected final boolean handleKey(int key)
	{
		// Every key counts as handled. Key -3 closes only this level, while -7 closes the whole
		// popup.
		switch(key)
		{
			case -3:
				// Close the menu
				close();
				return true;

			case -5:
			case -6:
			case -42:
				// Select the item
				selectItem();
				return true;

			case -4:
				// Open submenu
				if(((TreeItem) super.getSelectedItem()).getChildren() != null)
					selectItem();
				return true;

			case -7:
				// Cancel
				ScreenManager.closePopup();
				return true;

			default:
				super.handleKey(key);
				return true;
		}
	}

	protected final boolean dispatchKey(int key)
	{
		// Key -6 reports unhandled on this path, although handleKey called directly treats it as
		// select.
		if(key == -6)
			return false;
		else
			return handleKey(key);
	}

	protected final boolean onPointerReleased(int x, int y)
	{
		// A release outside the menu closes only this level. Inside it, when another component
		// holds the grab, the list handles the release and the item under it is selected. When
		// this menu holds the grab, the release goes only to the list.
		if(y < posY || y > posY + height
		   || x < posX || x > posX + width)
		{
			close();
		}
		else
		{
			if(ScreenManager.grabTarget != this)
			{
				super.onPointerReleased(x, y);
				selectItem();
			}
			else
			{
				return super.onPointerReleased(x, y);
			}
		}

		return true;
	}

	protected final void paintBackground(Graphics g)
	{
		ScreenManager.paintFrame(g, Theme.menuFrame, posX, posY, width, height);
	}

	protected final void paint(Graphics g, boolean forced)
	{
		super.paint(g, forced);

		TreeItem item;
		// yyy is the current row's top, shifted by scrollOffset. Rows wholly above posY get no
		// arrow, and the loop stops once a row starts below contentBottom.
		int yyy = posY + padY + scrollOffset;

		g.setFont(ScreenManager.boldFont);

		for(int i = 0; i < items.size(); i++)
		{
			item = (TreeItem) items.elementAt(i);

			// Stop below the visible area
			if(yyy > contentBottom)
				break;

			if(yyy + itemHeight >= posY)
			{
				if(item.getChildren() != null)
				{
					// Items with children get an arrow at the right edge of the content, centred
					// in their row.
					g.drawImage(Theme.submenuArrow, posX + contentWidth - 2 * padX,
					            yyy + (itemHeight / 2), Graphics.VCENTER | Graphics.RIGHT);
				}
			}

			yyy += itemHeight;
		}

		Component.ui.paintCommandBar(g, selectLabel, cancelLabel);
	}

	public final void close()
	{
		// Close submenu if open
		if(submenu != null)
		{
			submenu.close();
			submenu = null;
		}

		Component.ui.popDialog(this);
	}

	/**
	 * Being static and synchronized, commands from any menu run one at a time.
	 */
	public static synchronized void execute(TreeItem item)
	{
		dispatcher.execute(item);
	}
}
