/*
 * Keeps one flat Vector in which each ListGroup header is followed by its members, and draws it as
 * a collapsible, scrollable list with a selection frame. Each group's startIndex, itemCount and
 * visibleItems (the last two counting the header), the list-wide visibleCount and the selection,
 * held both as a shown-row number and as an items index, are kept in step by every mutator.
 * Mutators set needsLayout, and paint then recomputes the content height and scrolls the selection
 * into view. Keys and taps move the selection through onKeyAction, which maps a shown row back to
 * its items index and tells the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Flat list of group headers each followed by their items; a group's items live at
 * items[startIndex+1 .. startIndex+itemCount-1], and an item's groupIndex field holds its group index.
 */
public class GroupedItemList extends Container implements unnamed.InputHandler {
	/**
	 * Headers and members in display order; a collapsed group's members stay here and are only
	 * skipped when drawing.
	 */
	protected Vector items = new Vector();
	protected Vector groups = new Vector();
	/**
	 * Zero or negative; rows move up as the list scrolls down.
	 */
	private int scrollOffset = 0;
	private int clipBottom;
	private ItemChangeListener listener;
	private ListGroup lastGroup = null;
	private ListGroup selectedGroup = null;
	/**
	 * Shown rows: every header plus the visible members of expanded groups.
	 */
	private int visibleCount = 0;
	/**
	 * Selected row counted among shown rows only, -1 when nothing is selected; it differs from
	 * selectedItemIndex once rows are hidden or collapsed.
	 */
	private int selectedPosition = -1;
	private int selectedItemIndex = -1;
	private boolean groupSelected;
	private boolean needsLayout;
	private ScrollBar scrollBar = new ScrollBar(this);
	private int innerWidth;
	private int contentHeight;
	private int pressY;
	/**
	 * One height shared by all rows, so a row's position is its number times this value.
	 */
	private int itemHeight = 0;
	
	public GroupedItemList(Container parent) {
		super(parent);
	}

	protected final void setSize(int width, int height) {
		synchronized (unnamed.Component.lock) {
			//set the item height to the first item in the list
			if (items.size()>0) {
				itemHeight=((Widget)items.elementAt(0)).getHeight();
			}
			this.width=width;
			this.height=height;
			scrollOffset=0;
			updateMetrics();
			sized=true;
		}
	}

	private void updateMetrics() {
			// For example, 10 rows of 20 px with padY 2 give 204. The 4 px kept from innerWidth is
			// the column where paint draws the scroll bar.
			contentHeight=visibleCount*itemHeight+(padY<<1);
			innerWidth=width;
			if (scrollBarVisible) {
				innerWidth-=4;
			}
	}

	protected final void setLocation(int x, int y) {
		synchronized (lock) {
			super.setLocation(x,y);
			// Uses the current height, so setSize has to run before setLocation.
			clipBottom=y+height;
		}
	}

	

	protected final void paint(Graphics g, boolean resume) {
		if (!sized) {
			return;
		}

		if (needsLayout) {
			updateMetrics();
			scrollToSelection();
			needsLayout=false;
		}
		
		int i;
		Widget current;
		int indent;
		int y;
		ListGroup currentGroup=null;

		g.clipRect(posX, posY, width, height);
		paintBackground(g);

		if (scrollBarVisible) {
			scrollBar.setBounds(posX+width-4, posY, height, height, contentHeight, scrollOffset);
			scrollBar.paint(g);
		}

		y=posY+padY+scrollOffset;

		g.clipRect(posX+padX, posY, innerWidth-2*padX, height);
		
		for (i = 0; i < items.size(); i++) {
			if (i==selectedItemIndex&&focused) {
				ScreenManager.paintFrame(g, posX+padX, y, innerWidth-2*padX, itemHeight);
			}

			if ((current=(Widget) items.elementAt(i)) instanceof ListGroup) {
				currentGroup=(ListGroup) current;
				indent=0;
			} else {
				indent=8;
			}

			if (current.visible) {
				// Rows outside the viewport still advance y but are not drawn.
				if ((y+itemHeight)>posY&&y<clipBottom) {
					current.paint(g, posX+padX+indent, y, itemHeight);
				}

				y+=itemHeight;
			}

			// Adding itemCount-1 lands on the group's last member, so the loop's i++ reaches the
			// next header.
			if (!currentGroup.expanded) {
				i+=currentGroup.itemCount-1;
			}
		}
	}

	private void scrollToSelection() {
		int y;

		if (selectedPosition==-1) {
			return;
		}

		y=posY+padY+selectedPosition*itemHeight+scrollOffset;
		
		if (selectedPosition!=0&&contentHeight>height) {
			if (selectedPosition== visibleCount -1&&(y+itemHeight)>clipBottom) {
				scrollOffset=height-contentHeight;
			} else {
				if ((y+itemHeight)>clipBottom) {
					// With posY 0, padY 2, itemHeight 20, height 100 and 10 rows (contentHeight
					// 204), selecting row 6 gives y 122. Its bottom, 142, passes clipBottom by 42,
					// so scrollOffset becomes -42.
					scrollOffset-=(y+itemHeight)-clipBottom;
				} else {
					if (y<posY) {
						scrollOffset+=posY-y;
					}
				}
			}
		} else {
			scrollOffset=0;
		}

		// These clamps stop the content bottom from rising above clipBottom and keep the offset at
		// or below zero. Content shorter than the viewport therefore sits at the top.
		if ((scrollOffset+posY+contentHeight)<clipBottom) {
			scrollOffset=clipBottom-contentHeight-posY;
		}

		if (scrollOffset>0) {
			scrollOffset=0;
		}

		scrollBar.setScrollOffset(scrollOffset);
	}

	/**
	 * Walks items from the start until visibleIndex+1 shown rows are passed. Headers always count,
	 * visible members count, hidden members are stepped over, and collapsed groups are skipped
	 * whole. For [G0 expanded, a, b hidden, c], row 2 passes G0 and a, steps over b, and ends on c
	 * at index 3. Rows outside 0..visibleCount-1 change nothing.
	 */
	private void onKeyAction(int visibleIndex) {
		int realIndex;
		int index;
		ListGroup currentGroup;
		Widget selectedItem=null;

		if (visibleIndex<0||visibleIndex>= visibleCount) {
			return;
		}
		realIndex=0;
		index=visibleIndex;
		this.selectedPosition=visibleIndex;
		currentGroup=(ListGroup) items.elementAt(0);
		while (index>=0) {
			this.selectedItemIndex=realIndex;
			if ((selectedItem=(Widget) items.elementAt(realIndex)) instanceof ListGroup) {
				currentGroup=(ListGroup) selectedItem;
				if (!currentGroup.expanded) {
					realIndex+=currentGroup.itemCount-1;
				}
				index--;
			} else {
				if (selectedItem.visible) {
					index--;
				}
			}

			realIndex++;
		}

		selectedGroup=currentGroup;

		// The header counts as selected when the resolved index is its group's startIndex.
		groupSelected=selectedItemIndex==selectedGroup.startIndex;
		
		if (listener!=null) {
			this.listener.onSelectionMoved(selectedItem,groupSelected);
		}
	}

	private void shiftGroupsAfter(int index) {

		// Only groups after the one that gained a row shift down by one.
		index++;
		
		while (index<groups.size()) {			
			((ListGroup) groups.elementAt(index)).startIndex++;
			index++;
		}
	}

	private void shiftGroupsBy(int index,int value) {

		index++;

		while (index<groups.size()) {
			((ListGroup) groups.elementAt(index)).startIndex-=value;
			index++;
		}
	}

	private void toggleGroup() {
		if (selectedItemIndex==-1) {
			return;
		}

		if (groupSelected) {
			if (selectedGroup.expanded) {
				ListGroup currentGroup=selectedGroup;
				synchronized (lock) {
					currentGroup.expanded=false;
					// Collapsing keeps the header shown, hence visibleItems-1; a group whose only
					// shown row is its header never expands.
					visibleCount-=currentGroup.visibleItems-1;
					needsLayout=true;
				}
				
				repaint();
			} else {
				if (selectedGroup.visibleItems>1) {
					ListGroup currentGroup=selectedGroup;
					synchronized (lock) {
						currentGroup.expanded=true;
						visibleCount+=currentGroup.visibleItems-1;
						needsLayout=true;
					}
					
					repaint();
				}
			}
		} else {
			if (listener!=null) {
				listener.onItemActivated((Widget)items.elementAt(selectedItemIndex));
			}
		}
	}

	protected final boolean handleKey(int key) {
		if (!focused) {
			return false;
		}

		if (this.keyHandler!=null&&keyHandler.onKeyPressed(key)) {
			return true;
		}

		if (items.size()==0) {
			return false;
		}
		
		// Codes sharing a case with KEY_NUM5 toggle a header or activate a member. Those with
		// KEY_NUM2 or KEY_NUM8 step one row and wrap at either end. KEY_NUM3 and KEY_NUM9 jump
		// five rows and stop at the ends.
		switch (key) {
			case -42:
			case -5:
			case 10:
			case 13:
			case Canvas.KEY_NUM5:
				toggleGroup();
				return true;
			case Canvas.KEY_NUM2:
			case -38:
			case -1:
				if (visibleCount!=0) {
					selectedPosition--;
					if (selectedPosition<0) {
						selectedPosition= visibleCount -1;
					}
					onKeyAction(this.selectedPosition);
				}
				scrollToSelection();
				repaint();
				return true;
			case Canvas.KEY_NUM3:
				this.selectedPosition-=5;
				if (this.selectedPosition<0) {
					this.selectedPosition=0;
				}
				onKeyAction(this.selectedPosition);
				scrollToSelection();
				repaint();
				return true;
			case Canvas.KEY_NUM9:
				this.selectedPosition+=5;
				if (this.selectedPosition>= visibleCount) {
					this.selectedPosition= visibleCount -1;
				}
				onKeyAction(this.selectedPosition);
				scrollToSelection();
				repaint();
				return true;
			case Canvas.KEY_NUM8:
			case -39:
			case -2:
				if (visibleCount!=0) {
					selectedPosition++;
					if (selectedPosition>= visibleCount) {
						selectedPosition=0;
					}
					onKeyAction(this.selectedPosition);
				}
				scrollToSelection();
				repaint();
				return true;
			default:
				return false;
		}
	}

	protected final boolean onKeyRelease(int key) {
		if (!focused) {
			return false;
		}

		return false;
	}

	protected final boolean onPointerPressed(int x, int y) {
		if (items.size()==0) {
			return false;	
		}
		// Kept so onPointerDragged can tell a drag from a tap.
		pressY=y;
		return true;
	}

	protected final boolean onPointerReleased(int x, int y) {
		int index;

		if (items.size()==0) {
			return false;	
		}

		// A drag made this list the grab target, so the release flings the scroll bar instead of
		// selecting.
		if (unnamed.ScreenManager.grabTarget==this) {
			scrollBar.flingTo(y);
		} else {
				// Adding itemHeight before dividing and subtracting 1 afterwards turns taps just
				// above the first row into -1. With itemHeight 20 and a tap 5 px above,
				// (-5+20)/20-1 is -1, where -5/20 would give row 0.
				index=(y-(posY+scrollOffset+padY)+itemHeight)/itemHeight-1;
				// onKeyAction drops rows at or past visibleCount; tapping the selected row again
				// acts like the fire key.
				if ((index>=0)&&index<items.size()) {
					if (index==selectedPosition) {
						toggleGroup();
					} else {
						onKeyAction(index);
						scrollToSelection();
						repaint();
					}
			}
		}

		return true;
	}
	
	protected final boolean onPointerDragged(int x, int y) {
		if (items.size()==0) {
			return false;
		}

		// The list takes the grab once the pointer has moved more than ScreenManager.padding from
		// pressY; later drags then go to the scroll bar.
		if (contentHeight>height) {
			if (unnamed.ScreenManager.grabTarget== this) {
				scrollBar.onDrag(y);
			} else if ((y-pressY)>unnamed.ScreenManager.padding||(y-pressY)<-unnamed.ScreenManager.padding) {
				unnamed.ScreenManager.grabTarget= this;
				scrollBar.onPress(y);
			}
		}

		return true;
	}

	
 	public final void clear() {
		synchronized (lock) {
			items.removeAllElements();
			groups.removeAllElements();
			selectedItemIndex=-1;
			lastGroup=null;
			visibleCount =0;
			selectedPosition=-1;
			scrollOffset=0;
			
			needsLayout=true;
		}

		repaint();
	}

	public final void removeGroup(ListGroup group) {
		int i, j;

		try {
			synchronized (lock) {
				if (groups.size()==1) {
					clear();
					return;
				}
				
				// Later groups start itemCount rows earlier, header included.
				shiftGroupsBy(group.groupIndex, group.itemCount);

				i=group.startIndex+group.itemCount;
				j=group.startIndex;
				// Later items hold their group index in groupIndex, which drops by one as this group
				// leaves.
				while (i<items.size()) {
					((Widget) items.elementAt(i)).groupIndex -=1;
					i++;
				}

				// Removing from the last member backwards keeps lower indices valid. Members
				// reduce visibleCount only if the group was expanded; the header is subtracted
				// below.
				i=group.startIndex+group.itemCount-1;
				while ((i>j)) {
					if (group.expanded) {		
						if (((Widget)items.elementAt(i)).visible) {
							visibleCount--;
						}
					}
					
					items.removeElementAt(i);
					i--;
				}

				items.removeElementAt(group.startIndex);
				
				groups.removeElementAt(group.groupIndex);
				visibleCount--;

				// The selection falls back to the first row, since its old indices may now point
				// elsewhere.
				onKeyAction(0);
				needsLayout=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		repaint();
	}
	
	public final void removeItem(Widget item) {
		int i;
		ListGroup group;

		synchronized (lock) {
			group=(ListGroup) groups.elementAt(item.groupIndex);
		
			// i is the widget's 0-based place among its group's members. A header or a widget
			// outside the group gives an index out of range and is rejected.
			if ((i=items.indexOf(item)-group.startIndex-1)<0||i>=group.itemCount-1) {
				throw new RuntimeException("Index out of bounds.");
			}
			
			items.removeElement(item);

			group.itemCount--;
			if (item.visible) {
				group.visibleItems--;
			
				if (group.expanded) {				
					visibleCount--;
				}
			}
	
			// Later groups start one row earlier.
			shiftGroupsBy(item.groupIndex, 1);
	
			// Keeps the selection on the same row when a shown row above it vanishes or it now lies
			// past the end.
			if (group.startIndex+i+1<selectedItemIndex||selectedPosition>= visibleCount) {
				if (group.expanded && item.visible) {
					selectedPosition--;
				}
			}
			
			// selectedItemIndex is resolved again from the row number, since indices after the
			// removed widget have moved.
			onKeyAction(selectedPosition);
	
			needsLayout=true;
		}
	}
	

	/**
	 * The member stays in items with visible false, keeping its index, so showItem can bring it
	 * back; only the counts and the selection change.
	 */
	public final void hideItem(Widget item) {
		if (!item.visible) {
			return;
		}

		synchronized (lock) {
			int i;
			ListGroup group;

			group=(ListGroup) groups.elementAt(item.groupIndex);
		
			if ((i=items.indexOf(item)-group.startIndex-1)<0||i>=group.itemCount-1) {
				throw new RuntimeException("Item not found.");
			}
			
			group.visibleItems--;
			
			if (group.expanded) {				
				visibleCount--;
			}
	
			item.visible=false;
			
			if (group.startIndex+i+1<selectedItemIndex||selectedPosition>= visibleCount) {
				if (group.expanded) {
					selectedPosition--;
				}
			}
			
			onKeyAction(selectedPosition);
		}
		 needsLayout=true;
	}

	public final void showItem(Widget item) {
		int index;
		ListGroup group;

		synchronized (lock) {
			if (item.visible) {
				return;
			}

			index=items.indexOf(item);
			
			group=(ListGroup) groups.elementAt(item.groupIndex);

			group.visibleItems++;
			
			if (group.expanded) {				
				visibleCount++;
			}
			
			item.visible=true;
			
			// A member shown before the selection in an expanded group pushes the selected row
			// down one, so the same widget stays selected.
			if (index<selectedItemIndex) {
				if (group.expanded) {
					selectedPosition++;
				}
			}
			
			onKeyAction(selectedPosition);
		}
		
		needsLayout=true;
	}

	/**
	 * index counts members only. 0 puts the item right after the header and itemCount-1 appends
	 * it, so a group of 3 members accepts 0 to 3.
	 */
	public final void insertItem(int groupIndex, int index, Widget item) {
		ListGroup group;

		synchronized (lock) {
			item.groupIndex=groupIndex;
			group=(ListGroup) groups.elementAt(groupIndex);
			if (index<0||index>(group.itemCount-1)) {
				throw new RuntimeException("Invalid insertion index.");
			}

			group.itemCount++;

			if (item.visible) {
				group.visibleItems++;
			}

			items.insertElementAt(item, group.startIndex+index+1);

			shiftGroupsAfter(groupIndex);

			if (group.expanded) {
				if (item.visible) {
					visibleCount++;
				}
			}

			// An insert at or before the selected widget moves its items index; its row number
			// moves only if the new item is shown.
			if (group.startIndex+index+1<=selectedItemIndex) {
				selectedItemIndex++;

				if (group.expanded) {
					if (item.visible) {
						selectedPosition++;
						scrollToSelection();
					}
				}
			}

			needsLayout=true;
		}
		
		if (group.expanded) {
			repaint();
		}
	}

	/**
	 * The header goes at the current end of items, and the first group added while nothing is
	 * selected becomes the selection. visibleCount counts the header here because addItem skips
	 * it.
	 */
	public final void addGroup(ListGroup group) {
		synchronized (lock) {
			lastGroup = group;
			lastGroup.startIndex=items.size();
			if (selectedPosition==-1) {
				selectedItemIndex=0;
				selectedPosition=0;
				groupSelected=true;
				selectedGroup=lastGroup;
			}
			groups.addElement(lastGroup);
			addItem(group);
			visibleCount++;
		}
		
		repaint();
	}

	private void addItem(Widget item) {
		synchronized (lock) {
			if (lastGroup==null) {
				throw new RuntimeException("No groups created.");
			}

			// The widget added while the last group is still empty sets the row height for the
			// whole list.
			if (lastGroup.itemCount==0) {		
				itemHeight=item.getHeight();			
			}

			items.addElement(item);

			// A group's own header is counted by addGroup.
			if (lastGroup.expanded && item != lastGroup) {
				if (item.visible) {
					visibleCount++;
				}
			}

			if (item.visible) {
				lastGroup.visibleItems++;
			}

			lastGroup.itemCount++;
			// New members always join the most recently added group.
			item.groupIndex=groups.size()-1;
	
			needsLayout=true;
		}

		if (lastGroup.expanded) {
			repaint();
		}
	}
	
	public final ListGroup getSelectedGroup() {
		return selectedGroup;
	}

	public final Widget getSelectedItem() {
		return (Widget) items.elementAt(selectedItemIndex);
	}

	public final Widget getItem(int groupIndex, int itemIndex) {
		ListGroup group;

		group=(ListGroup) groups.elementAt(groupIndex);
		// itemIndex counts members from 0, so the header is skipped.
		return (Widget) items.elementAt(group.startIndex+itemIndex+1);
	}

	public final int getGroupItemCount(int groupIndex) {
		ListGroup group;

		group=(ListGroup) groups.elementAt(groupIndex);
		return group.itemCount-1;
	}

	public final void setSelectionListener(ItemChangeListener listener) {
		this.listener=listener;
	}

	/**
	 * Applies a drag delta only while this list holds the grab, with the same clamps as
	 * scrollToSelection.
	 */
	public final void scroll(int dY) {
		if (unnamed.ScreenManager.grabTarget != this) {
			return;
		}

		synchronized (unnamed.Component.lock) {
			scrollOffset+=dY;

			if ((scrollOffset+posY+contentHeight)<clipBottom) {
				scrollOffset=clipBottom-contentHeight-posY;
			}

			if (scrollOffset>0) {
				scrollOffset=0;
			}

			scrollBar.setScrollOffset(scrollOffset);
		}

		repaint();
	}

}
