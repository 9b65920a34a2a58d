/*
 * Base for every on-screen widget: it holds bounds, padding, caption, focus and repaint flags, and
 * a list of commands. When a component gains focus, it asks the shared ScreenManager to rebuild
 * its commands, and flushCommands copies this component's commands into that manager. Key and
 * pointer hooks return false by default, so subclasses consume only the events they override.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
    /**
     * Shared by all components, so it must be set before any focus, repaint or command method
     * runs, since each one dereferences it.
     */
    protected static ScreenManager ui;

    protected int posX;                /* Component bounds */

    protected int posY;

    protected int width;

    protected int height;

    protected int prefWidth = -1;

    protected int prefHeight = -1;

    protected int padX = 2;

    protected int padY = 2;

    protected boolean sized;  /* Set once the component has been sized. */

    protected boolean focused;

    protected boolean repaintRequested;

    protected boolean focusable = true;

    protected Container screen;

    protected String caption;

    protected KeyHandler keyHandler;

    private Vector commands = new Vector();

    protected TreeItem defaultCommand;

    /**
     * One monitor shared by all components, so bounds written under it in setLocation and in
     * subclass setSize calls are not seen half-updated by code that synchronizes on the same
     * object.
     */
    protected static Object lock = new Object();

    private Object userData;

    /* command handler */
    private CommandHandler commandListener = null;

    public final void setCommandListener(CommandHandler commandListener) {
        this.commandListener = commandListener;
    }

    final void notifyCommand(TreeItem item) {
        if (commandListener != null) {
            commandListener.onCommand(item);
        }
    }

    Component() {
    }

    public Component(Container owner) {
        this.screen = owner;
    }

    protected abstract void setSize(int width, int height);

    protected void setLocation(int x, int y) {
        synchronized (lock) {
            posX = x;
            posY = y;
        }
    }

    /**
     * Gaining focus triggers a command rebuild on the manager, while losing focus only clears the
     * flag.
     */
    protected void setFocused(boolean x) {
        if (x) {
            ui.flushCommands();
        }
        this.focused = x;
    }

    protected void setRepaintRequested(boolean b) {
        repaintRequested = b;
    }

    protected abstract void paint(Graphics g, boolean drawCaption);

    /**
     * Does nothing unless repaintRequested is true; when it is, the manager repaints only this
     * component.
     */
    public void repaint() {
        if (repaintRequested) ui.repaintComponent(this);
    }

    /**
     * Appends the commands in insertion order to the manager's item list; the default command
     * becomes the right command only when that slot is still empty.
     */
    protected void flushCommands() {
        for (int i = 0; i < commands.size(); i++)
            ui.items.addElement(commands.elementAt(i));

        if (defaultCommand != null && ui.rightCommand == null)
            ui.rightCommand = defaultCommand;
    }

    protected static void flushUi() {
        ui.flushCommands();
    }

    /**
     * While the component is focused, the new command reaches the manager at once through a
     * rebuild; otherwise it waits for the next focus gain.
     */
    public final void addCommand(TreeItem cmd) {
        commands.addElement(cmd);
        if (focused) ui.flushCommands();
    }

    public final void setDefaultCommand(TreeItem cmd) {
        defaultCommand = cmd;
        if (focused) ui.flushCommands();
    }

    public final TreeItem getDefaultCommand() {
        return defaultCommand;
    }

    protected boolean handleKey(int k) {
        return false;
    }

    protected boolean onKeyRelease(int k) {
        return false;
    }

    /**
     * By default this forwards to handleKey, so subclasses that override only handleKey treat both
     * entry points the same way.
     */
    protected boolean dispatchKey(int k) {
        return handleKey(k);
    }

    protected boolean onPointerPressed(int x, int y) {
        return false;
    }

    protected boolean onPointerReleased(int x, int y) {
        return false;
    }

    protected boolean onPointerDragged(int x, int y) {
        return false;
    }

    public void setKeyHandler(KeyHandler h) {
        keyHandler = h;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setCaption(String s) {
        caption = s;
    }

    public final String getCaption() {
        return caption;
    }

    public final void setPadX(int i) {
        padX = i;
    }

    public final void setPadY(int i) {
        padY = i;
    }

    public final void disableFocus() {
        this.focusable = false;
    }

    public final boolean isRepaintRequested() {
        return repaintRequested;
    }

    public final boolean isFocused() {
        return focused;
    }

    /**
     * User data
     */
    public final Object getUserData() {
        return userData;
    }

    /**
     * @param item the reference to associate
     */
    public final void setUserData(Object item) {
        this.userData = item;
    }
}
