/*
 * Draws a strip of caption tabs across the top and shows only the selected tab's container in the
 * area below. Each tab is sized and placed to that content area. Focus, repaint requests, key and
 * pointer events and command flushing go to the selected tab first, and keys it leaves unhandled
 * can switch tabs. Tab positions come from adding each caption's width plus 16 px per tab, in the
 * bold font for the selected tab and the normal font otherwise, shifted by scrollX, which
 * selectTabItem adjusts to keep the selected tab in view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends Container {
	/**
	 * Horizontal shift applied to every tab, starting as a 20 px margin.
	 */
	private int scrollX=20;
	private Vector tabs = new Vector();
	private Container selectedTab;
	private int tabHeight;
	private int selectedTabIndex;

	public TabBar(Container parent) {
		super(parent);
	}

	protected final void setSize(int w,int h) {
		width=w;
		height=h;
		// Strip height is the bold font height plus 2, but never below 16.
		tabHeight=ScreenManager.boldFont.getHeight()+2<16?16:ScreenManager.boldFont.getHeight()+2;
		w-=2*padX;
		h=h-tabHeight-2*padY;
		
		for (int i = 0; i < tabs.size(); i++) {
			((Component) tabs.elementAt(i)).setSize(w, h);
		}

		sized=true;
	}

	protected final void setLocation(int x, int y) {
		super.setLocation(x, y);
		x+=padX;
		y=y+tabHeight+padY;
		
		for (int i = 0; i < tabs.size(); i++) {
			((Component) tabs.elementAt(i)).setLocation(x, y);
		}
	}

	/**
	 * The selected tab paints itself; any other component is handed to the selected tab to paint
	 * within its own tree.
	 */
	protected final void paintChild(Graphics g, Component c) {
		if (c==selectedTab) {
			selectedTab.paint(g, false);
			return;
		}

		selectedTab.paintChild(g, c);
	}

	protected final void paint(Graphics g, boolean resume) {
		if (!sized) {
			return;
		}

		int x;
		Container current;
		int nextX;
		int w,h;
		int chunk;

		g.clipRect(posX, posY, width, height);

		g.setColor(Theme.tabBarBackground);
		g.fillRect(posX, posY, width, height);

		g.setColor(Theme.tabBarLine);
		g.drawLine(posX, posY+tabHeight-1, posX+width,posY+tabHeight-1);

		x=posX+scrollX;

		for (int i = 0; i < tabs.size(); i++) {
			current=(Container) tabs.elementAt(i);

			nextX=x;

			int tx=0;

			Image tabImage;

			if (current==selectedTab) {
				g.setColor(Theme.selectedTabColour);
				g.setFont(ScreenManager.boldFont);

				if (current.getCaption()!=null) {
					tx=ScreenManager.boldFont.stringWidth(current.getCaption());
				}

				tabImage=Theme.selectedTabImage;
			} else {
				if (current.enabled) {
					g.setColor(Theme.enabledTabColour);
				} else {
					g.setColor(Theme.tabColour);
				}
				g.setFont(ScreenManager.normalFont);
				if (current.getCaption()!=null) {
					tx=ScreenManager.normalFont.stringWidth(current.getCaption());
				}

				tabImage=Theme.tabImage;
			}

			// A 16 px image is drawn in three parts: an 8 px left cap, a middle tiled from source
			// x 8 in pieces of up to 48 px, and an 8 px right cap from source x 56. A 100 px
			// caption tiles 48, 48 and 4 and puts the cap at start+108; x then returns to the tab
			// start, so the caption is drawn at start+8.
			if (tabImage.getHeight()==16) {
				h=tabImage.getHeight();
				g.drawRegion(tabImage, 0, 0, 8, h, 0, x, posY, Graphics.TOP|Graphics.LEFT);
				x+=8;
				w=tx;
				while (w>0) {
					chunk=(w>48?48:w);
					g.drawRegion(tabImage, 8, 0, chunk, h, 0, x, posY, Graphics.TOP|Graphics.LEFT);
					x+=chunk;
					w-=chunk;
				}

				g.drawRegion(tabImage, 56, 0, 8, h, 0, x, posY, Graphics.TOP|Graphics.LEFT);

				x-=tx+8;
			} else {
				ScreenManager.paintFrame(g, tabImage, x, posY, 16+tx, tabHeight);
			}
			
			if (current.getCaption()!=null) {
				g.drawString(current.getCaption(), x+8, posY+tabHeight-1, Graphics.BOTTOM|Graphics.LEFT);
			}

			// Each tab spans 8+caption+8 px on either drawing path.
			x=nextX+(8+tx+8);
		}

		if (selectedTab!= null) {
			selectedTab.paint(g, true);
		}

		Component.ui.paintCommands(g);
	}

	private boolean changeTab(int key) {

		// Two key codes move one tab right or left. At either end false is returned, so the key
		// stays unhandled and there is no wrap.
		switch (key) {
			case	-4:
				if(selectedTabIndex<tabs.size()-1){
					selectTab(++selectedTabIndex);
					return true;
				} else return false;
			case	-3:
				if(selectedTabIndex>0){
					selectTab(--selectedTabIndex);
					return true;
				} else return false;
			default:
				return false;
		}
	}
	

	protected final void setFocused(boolean f) {
		super.setFocused(f);

		if (selectedTab!= null) {
			selectedTab.setFocused(f);
		}
	}
	 
	protected final void setRepaintRequested(boolean rq) {
		super.setRepaintRequested(rq);
		
		if (selectedTab != null) {
			selectedTab.setRepaintRequested(rq);
		}
	}

	protected final boolean handleKey(int key) {
		if (!focused) {
			return false;
		}

		// The selected tab gets the key first, then this bar's own handler, and only then tab
		// switching.
		if (selectedTab!=null) {
			if (selectedTab.handleKey(key)) {
				return true;
			}
		}
		
		if (keyHandler != null && keyHandler.onKeyPressed(key)) {
			return true;
		}
		
		return changeTab(key);
	}
	
	protected final boolean onKeyRelease(int key) {
		if (!focused) {
			return false;
		}

		if (selectedTab!= null) {
			if (selectedTab.onKeyRelease(key)) {
				return true;
			}
		}
		
		return false;
	}

	protected final boolean dispatchKey(int key) {
		if (!focused) {
			return false;
		}

		if (selectedTab != null) {
			if (selectedTab.dispatchKey(key)) {
				return true;
			}
		}

		if (keyHandler != null && keyHandler.onKeyReleased(key)) {
			return true;
		}
		
		return changeTab(key);
	}

	protected final boolean onPointerReleased(int x, int y) {
		// Releases at or below the strip's lower edge, from posX+2 rightwards, go to the selected
		// tab's content.
		if (selectedTab != null && x>=posX+2 && y>=posY+tabHeight && posX<=posX+(width-2) && posY<=posY+(height-2)) {
			return selectedTab.onPointerReleased(x, y);
		}

		int i;

		// Scanning back from the last tab, the first tab whose left edge lies left of x is hit; a
		// release left of every tab selects nothing.
		for (i=tabs.size()-1; i>=0; i--) {
			if (x>tabX((Component) tabs.elementAt(i))+scrollX) {
				break;
			}
		}

		if (i!=-1) {
			selectTab(i);
			return true;
		}

		return false;
	}
	
	protected final boolean onPointerPressed(int x, int y) {
		if (selectedTab!= null) {
			return selectedTab.onPointerPressed(x,y);
		} else{
			return false;
		}
	}
	
	protected final boolean onPointerDragged(int x, int y) {
		if (selectedTab!= null) {
			return selectedTab.onPointerDragged(x,y);
		} else{
			return false;
		}
	}

	/**
	 * Returns t's left edge before scrolling: posX plus caption width and 16 for each earlier tab,
	 * using the same fonts as paint. For a tab not in the list it gives the end of the last tab.
	 */
	private int tabX(Component t) {
		int x;
		int i;
		Font f;
		String caption;
		Component current;

		x=posX;
		for (i = 0; i < tabs.size(); i++) {
			current=(Component) tabs.elementAt(i);
			if (tabs.elementAt(i) == t) {
				break;
			}

			if (current== selectedTab) {
				f = ScreenManager.boldFont;
			} else {
				f = ScreenManager.normalFont;
			}

			caption = ((Component) tabs.elementAt(i)).getCaption();
			x += (caption == null ? 0 : f.stringWidth(caption)) + 16;
		}

		return x;
	}

	public final void addTab(Container t) {
		synchronized (unnamed.Component.lock) {
			// setSize and setLocation only reach tabs already present, so a tab added after layout
			// is sized and placed here.
			if (sized) {
				t.setSize(width-2*padX, height-tabHeight-2*padY);
				t.setLocation(posX+padX, posY+tabHeight+padY);
			}
			tabs.addElement(t);
			if (tabs.size()==1) {
				selectTabItem(t);
			}
		}
		
		repaint();
	}

	public final void removeTab(Container t) {
		synchronized (unnamed.Component.lock) {
			int index=tabs.indexOf(t);
			tabs.removeElement(t);
			
			// Follows the selected tab when one before it goes, and keeps the index in range; when
			// the list becomes empty it falls to -1.
			if((index!=-1&&index<selectedTabIndex)||selectedTabIndex>=tabs.size()){
				selectedTabIndex--;
			} 
			
			if(selectedTabIndex==-1){
				//tab bar is empty
				selectedTab=null;
				repaint();
			} else {
				selectTab(selectedTabIndex);
			}
		}
	}

	/**
	 * Marks a background tab enabled, which paint draws in enabledTabColour; selecting the tab
	 * clears the flag.
	 */
	public final void flagTab(Container t) {
		if (t!= selectedTab) {
			if (!t.enabled) {
				t.enabled=true;
				repaint();
			}
		}
	}

	public final Container getTab(int i) {
		return (Container) tabs.elementAt(i);
	}

	private void selectTab(int index) {
		selectTabItem((Container) tabs.elementAt(index));
	}

	public final void selectTabItem(Container t) {
		int x;
		int width;

		synchronized (unnamed.Component.lock) {
			t.enabled=false;
			selectedTabIndex = tabs.indexOf(t);

			// The previous tab loses focus and repaint requests, and the new one inherits this
			// bar's state.
			if (selectedTab!=null) {
				selectedTab.setFocused(false);
				selectedTab.setRepaintRequested(false);
			}

			selectedTab=t;

			if (repaintRequested) {
				selectedTab.setRepaintRequested(true);
			}

			if (this.focused) {
				selectedTab.setFocused(true);
			}

			x=tabX(selectedTab);
			width=16;
			
			if (selectedTab.getCaption()!=null) {
				width+=ScreenManager.boldFont.stringWidth(selectedTab.getCaption());
			}

			// Keeps 20 px margins. With posX 0, width 240, scrollX 20 and a 56 px tab at 200, its
			// end 276 passes 220, so scrollX becomes 240-20-56-200-1 = -37 and the tab spans 163
			// to 219.
			if (scrollX+x+width>this.width-20) {
				scrollX=this.width-20-width-x-1;
			}

			if (scrollX+x<this.posX+20) {
				scrollX=this.posX+20-x;
			}
		}
		
		repaint();
	}

	public final int getTabCount() {
		return tabs.size();
	}

	public final boolean containsTab(unnamed.Component t) {
		return tabs.contains(t);
	}

	protected final void flushCommands() {
		// The selected tab's commands are flushed before this bar's own.
		if (selectedTab!=null) {
			selectedTab.flushCommands();
		}

		super.flushCommands();
	}
}
