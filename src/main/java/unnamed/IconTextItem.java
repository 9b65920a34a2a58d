package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal message dialog: an icon beside wrapped text inside a frame, opened by show and closed by
 * the right soft key or any tap.
 */
public class IconTextItem extends Container {
	private static final String okCommandText = Labels.getLabel("shGUICmdOK");
    protected Image icon = Theme.dialogIcon;
    private MessageTextView textBox;
    protected String soundPath = "/shm/mobile/shgui/res/snd/sndInfo.wav";
    private int itemHeight;

    public IconTextItem() {
        super(Component.ui);
    }

    protected final void setSize(int width, int height) {
        synchronized (Component.lock) {
            this.width = width;
            this.height = height;
            // The text gets the width left after the icon and three 8-pixel gaps, e.g. width 240
            // with a 32-pixel icon leaves 240 - 24 - 32 = 184.
            textBox.setSize(this.width - 8 - 8 - 8 - icon.getWidth(), this.height);
            // The frame is as tall as the taller of text and icon, plus 8 pixels above and below.
            itemHeight = (textBox.height > icon.getHeight()) ? textBox.height + 8 + 8 : icon.getHeight() + 8 + 8;
            sized = true;
        }
    }

    protected final void setLocation(int x, int y) {
        synchronized (Component.lock) {
            // Moves the frame to the bottom of the area it was sized for, since itemHeight is
            // usually less than height.
            y += (height - itemHeight);
            super.setLocation(x, y);
            int xOffset = 8 + icon.getWidth() + 8;
            // Centres the text vertically inside the frame.
            y += ((itemHeight - textBox.height) / 2);
            textBox.setLocation(x + xOffset, y);
        }
    }

    protected void paint(Graphics g, boolean needsBackground) {
        g.setClip(ui.posX, ui.posY, ui.width, ui.height);
        ScreenManager.paintFrame(g, Theme.dialogFrame, posX, posY, width, itemHeight);
		g.drawImage(icon, posX + 8, posY + 8, Graphics.LEFT | Graphics.TOP);
		textBox.paint(g, true);
        ui.paintCommandBar(g, "", okCommandText);
	}

    /**
     * Builds a fresh text view each time, so show must run before setSize, setLocation or
     * paint, which all read textBox. Always returns 0.
     */
    public int show(String text) {
    	textBox = new MessageTextView(this);
        textBox.setPadX(0);
        textBox.setPadY(0);
        textBox.appendText(text, -1);
        textBox.setRepaintRequested(true);
        textBox.setFocused(true);
        ScreenManager.playSound(soundPath);
        ui.pushDialog(this);
        return 0;
    }

    public final void dismiss() {
        ui.popDialog(this);
	}

    protected boolean handleKey(int keyCode) {
        // key code -7 closes the dialog, every other key goes to the text
        if (keyCode == -7) {
            ui.popDialog(this);
        } else {
			textBox.handleKey(keyCode);
        }
        return true;
    }

    protected final boolean onPointerReleased(int x, int y) {
        ui.popDialog(this);
        return true;
    }
}
