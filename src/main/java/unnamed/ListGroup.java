/*
 * Group header row in a list: before each paint it picks the highlighted icon when expanded and
 * the normal one otherwise, and takes the current theme list colour, so theme changes show on the
 * next paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ListGroup extends TextItem {
    public int startIndex;
    public int itemCount;
    public int visibleItems;
    boolean expanded = false;

    public ListGroup(String text) {
        super(text, null);
    }

    public final void paint(Graphics graphics, int x, int y, int width) {
        this.icon = this.expanded ? Theme.highlightedIcon : Theme.normalIcon;
        if (this.colour != Theme.listColour) {
            this.colour = Theme.listColour;
        }
        super.paint(graphics, x, y, width);
    }
}
