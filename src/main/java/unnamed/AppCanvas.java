/*
 * Full-screen canvas that hosts the ScreenManager application: it shows a loading splash until the
 * app is sized, asked to repaint and running, and then hands painting over to it. Platform
 * callbacks are forwarded to the app, and the key and pointer handlers catch and print exceptions,
 * while key repeats go to the owner's updater instead. showNotify sizes the app on its first
 * appearance and marks it focused and due for repaint. hideNotify cancels the updater and clears
 * both flags, so any paint while hidden falls back to the splash branch.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AppCanvas extends Canvas {
  private final String loadingText;
  Display display;
  private ScreenManager owner;
  private ScreenManager app;
  private Image icon;
  
  public AppCanvas(ScreenManager owner, Display display, ScreenManager app) {
    this.owner = owner;
    this.loadingText = Labels.getLabel("shGUIMsgLoading");
    try {
      // A missing or unreadable icon only prints the error, and the splash then shows just the
      // text.
      this.icon = Image.createImage(getClass().getResourceAsStream("/icon.png"));
    }
    catch (Exception e) {
      e.printStackTrace();
    } 
    this.display = display;
    this.app = app;
    setFullScreenMode(true);
  }
  
  public final void paint(Graphics g) {
    try {
      // The clip is reset to the whole canvas so that a clip left from an earlier paint cannot cut
      // this frame.
      g.setClip(0, 0, getWidth(), getHeight());
      if (this.app.repaintRequested && this.app.sized && ScreenManager.running) {
        // The icon is released once the app paints; if the splash branch runs again later, it
        // draws without the icon.
        if (this.icon != null)
          this.icon = null; 
        this.app.paint(g, true);
      } else {
        // splash screen until the application is ready
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.icon != null)
          g.drawImage(this.icon, getWidth() / 2, 
                      getHeight() / 2 - 10, 17); 
        g.setColor(4228798);
        g.setFont(ScreenManager.mediumBoldFont);
        // The text x is the centre shifted right by half the width of three dots, so a 176 px
        // canvas with dots 12 px wide gives x 94. The text sits below the middle by the icon's
        // full height.
        g.drawString(this.loadingText, 
                     (getWidth() + ScreenManager.mediumBoldFont.stringWidth("...")) / 2, 
                     getHeight() / 2 + ((this.icon == null) ? 0 : this.icon
                                        .getHeight()), 17);
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected final void sizeChanged(int w, int h) {
    this.app.setSize(w, h);
    this.app.repaint();
  }
  
  protected final void showNotify() {
	// The size is taken from the canvas only while the app is not yet sized; later changes arrive
	// through sizeChanged.
	if (!this.app.sized) {
      int w = super.getWidth();
      int h = super.getHeight();
      this.app.setSize(w, h);
    } 
    this.app.setRepaintRequested(true);
    this.app.setFocused(true);
    this.app.repaintTarget = this.app;
    this.app.repaint();
  }
  
  protected final void hideNotify() {
    this.app.updater.cancel();
    this.app.setFocused(false);
    this.app.setRepaintRequested(false);
  }
  
  protected final void keyReleased(int keyCode) {
    try {
      this.app.onKeyRelease(keyCode);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected final void keyPressed(int keyCode) {
    try {
      this.app.handleKey(keyCode);
    }
    catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected final void keyRepeated(int keyCode) {
    // Repeats go to the owner's updater, not to the app like the other key events.
    this.owner.updater.startRepeat(keyCode);
  }
  
  protected final void pointerPressed(int x, int y) {
    // Any touch sets the shared suspended flag, and nothing in this class clears it.
    if (!ScreenManager.suspended)
      ScreenManager.suspended = true; 
    try {
      this.app.onPointerPressed(x, y);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected final void pointerReleased(int x, int y) {
    try {
      this.app.onPointerReleased(x, y);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected final void pointerDragged(int x, int y) {
    try {
      this.app.onPointerDragged(x, y);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
}
