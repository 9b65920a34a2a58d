/*
 * A single-line text component that does not edit its text, painted in the label color; it calls
 * the overridable fire hook on select keys or on a pointer release.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Component {
    private String text = "";

    public TextLabel(Container screen, String text) {
        super(screen);
        this.text = text.toString();
    }

    protected final void setSize(int width, int height) {
        synchronized (Component.lock) {
            this.width = width;

            // Height is the bold font height plus 4 when that height exceeds 16, else a fixed 20;
            // an 18-pixel font gives 22 and a 14-pixel font gives 20.
            this.height = ScreenManager.smallBoldFont.getHeight() > 16 ?
                    ScreenManager.smallBoldFont.getHeight() + 4 : 20;

            sized = true;
        }
    }

    protected final void paint(Graphics g, boolean fullRepaint) {
        if (!sized) return;

        g.setColor(Theme.labelColor);
        g.setFont(ScreenManager.smallBoldFont);
        g.drawString(text, posX + 4, posY + this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected void fire() {

    }

    /**
     * A custom key handler gets the key first; only keys -5, -42 and KEY_NUM5 then reach fire and
     * are consumed.
     */
    protected final boolean handleKey(int k) {
        if (keyHandler != null)
            if (keyHandler.onKeyPressed(k))
                return true;

        if (k == -5 || k == -42 || k == Canvas.KEY_NUM5) {
            fire();
            return true;
        }

        return false;
    }

    protected final boolean onKeyRelease(int k) {
        return false;
    }

    protected final boolean onPointerReleased(int x, int y) {
        fire();
        return true;
    }

}
