/*
 * Runs the single top-level screen of the interface: it owns the current screen, a stack of
 * dialogs on top of it, a soft-key command bar or optional virtual-keyboard bar, a timed message
 * box and a progress popup, and it draws them onto one canvas. Resizing computes the fonts, bar
 * heights and a clip area, then places the screen and every stacked dialog in that area. Key and
 * pointer input goes first to the top dialog, then to an installed key handler, then to the
 * screen, and unhandled soft keys run the command items. Repaints are either full or limited to
 * one component, chosen through a shared repaint target under a paint lock. Static helpers play
 * short sounds, show dialogs and draw nine-tile frames.
 */
package unnamed;

import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager extends Container implements PlayerListener {
	public static final String yesLabel = Labels.getLabel("shGUICmdYes");
	public static final String noLabel = Labels.getLabel("shGUICmdNo");

	public static int padding = 10;
	public static int volume = 100;

	public static Font smallFont;
	public static Font smallBoldFont;
	public static Font smallUnderlineFont;
	public static Font mediumBoldFont;
	private static Font largeFont;
	public static Font largeBoldFont;

	public static Font normalFont;
	public static Font boldFont;

	public static boolean running = false;
	public static boolean showDebug = false;
	public static boolean suspended;

	static Display display;
	static Component grabTarget;
	static int barHeight;

	private static int softKeyWidth;
	private static int titleHeight;
	private static final String optionsLabel = Labels.getLabel("shGUICmdOptions");
	private static SubMenu popupMenu;
	private static MessagePopup progress;
	private static Player player;
	private static boolean playing;
	private static String currentSound = "";
	private static Object soundLock = new Object();
	private static Object paintLock = new Object();

	/**
	 * Time of the last key or pointer event; every input handler below refreshes it.
	 */
	public long lastInputTime = System.currentTimeMillis();
	/**
	 * Command items collected for the left soft key; handleKey and paintCommands both count the
	 * visible ones to decide between running a single command and opening the options menu.
	 */
	Vector items = new Vector();
	TreeItem rightCommand;
	DelayedActionThread updater;
	/**
	 * Component to repaint alone on the next paint; this manager means a full repaint, and null
	 * means no repaint is pending, so repaintComponent may target a single child.
	 */
	Component repaintTarget = this;

	protected static AppCanvas canvas=null;

	private boolean messageShowing = false;
	private String message = "";
	private String title = "";
	private MessageTimeoutThread messageThread;
	/**
	 * The current base screen, shown under any dialogs.
	 */
	private Component screen2;
	/**
	 * The top of screenStack, or null when the stack is empty; it takes keys, pointer events and
	 * focus before screen2.
	 */
	private Component dialog;
	/**
	 * Right and bottom limits of the usable area; bottomEdge sits above the virtual-keyboard bar
	 * when that bar is enabled.
	 */
	private int rightEdge;
	private int bottomEdge;
	private Stack screenStack = new Stack();
	private MIDlet midlet;
	/**
	 * Area for a screen or dialog, computed by computeClip: the full size minus the soft-key bar,
	 * minus the title row for a captioned component and minus the keyboard bar when enabled.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private Calendar calendar = Calendar.getInstance();
	/**
	 * 0 picks font sizes from the screen height, 1 keeps small fonts, 2 uses medium and 3 or more
	 * uses large fonts.
	 */
	private int fontLevel;
	private VirtualKeyboard commandBar;
	private boolean commandBarEnabled;

	/**
	 * The static canvas doubles as the singleton guard, so a second construction throws; the
	 * constructor also sets Component.ui, which getInstance and the static helpers read, and
	 * starts the message, delayed-action and clock threads.
	 */
	public ScreenManager(final MIDlet midlet) {
		display = Display.getDisplay(midlet);
		this.midlet = midlet;

		if (canvas != null){
			throw new RuntimeException("Can't create more instances of class Screen.");
		}
		Component.ui = this;
		canvas=new AppCanvas(this,display,this);
		popupMenu = new SubMenu(this);
		InputMode.init();
		new TextEditor();
		messageThread = new MessageTimeoutThread(this);
		messageThread.start();
		updater = new DelayedActionThread(this);
		updater.start();
		progress = new MessagePopup();

		new ClockThread(this).start();
	}

	public final void setFontLevel(int level) {
		fontLevel = level;
		// Sizing needs the width and height from a first setSize call, so before that the new
		// level only takes effect at the first resize.
		if (this.sized) {
			setSize(this.width, this.height);
		}
	}

	/**
	 * Only the top component caption counts; for a captioned component with the keyboard bar on,
	 * the area runs from titleHeight down to the keyboard bar minus the soft-key bar.
	 */
	private void computeClip(final Component component) {
		clipX = posX;
		clipY = posY;
		clipWidth = width;
		clipHeight = height - barHeight;

		if (null != component.caption) {
			clipY += titleHeight;
			clipHeight -= titleHeight;
		}

		if (commandBarEnabled) {
			clipHeight -= commandBar.height;
		}
	}

	/**
	 * Recomputes the layout for a new size; the fonts and bar sizes must be set before the screen
	 * and stacked dialogs are placed, because computeClip uses barHeight and titleHeight.
	 */
	protected final void setSize(final int w, final int h) {
		synchronized (lock) {
			posX = 0;
			posY = 0;
			width = w;
			height = h;
			rightEdge = posX + w;

			if (commandBarEnabled) {
				commandBar.setSize(width, height);
				// The keyboard bar sits at the bottom of the area, and bottomEdge moves up by its
				// height so the soft-key bar is drawn above it.
				commandBar.setLocation(posX, height - commandBar.height);
				bottomEdge = posY + height - commandBar.height;
			} else {
				bottomEdge = posY + height;
			}
			final int levelCopy = fontLevel;
			final Component topBoundaryComponent = this;

			fontLevel = levelCopy;
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			smallUnderlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

			//higher levels use larger fonts
			if (levelCopy > 1 || (levelCopy == 0 && (topBoundaryComponent.height / smallFont.getHeight() > 20))) {
				smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				smallUnderlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			}
			//higher levels use larger fonts
			if (levelCopy > 2 || (levelCopy == 0 && (topBoundaryComponent.height / smallFont.getHeight() > 20))) {
				smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				smallUnderlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
			}
			// Screens up to 320 by 320 use the scaled small fonts for body text; larger ones use
			// the plain large fonts, which the level never changes.
			if (width <= 320 && height <= 320) {
				normalFont = smallFont;
				boldFont = smallBoldFont;
			} else {
				normalFont = largeFont;
				boldFont = largeBoldFont;
			}

			// At least 16 px high; for example a 12 px bold font gives 16 and a 20 px one gives
			// 22.
			barHeight = boldFont.getHeight() + 2 > 16 ? boldFont.getHeight() + 2 : 16;
			// Both soft-key areas are as wide as eight capital O letters in the large bold font;
			// onPointerReleased uses the same width for its tap areas.
			softKeyWidth = largeBoldFont.stringWidth("OOOOOOOO");
			titleHeight = mediumBoldFont.getHeight() + 2;

			if (screen2 != null) {
				placeScreen(screen2);
			}
			for (int i = 0; i < screenStack.size(); i++) {
				placeInStack((Component)screenStack.elementAt(i));
			}
			sized = true;
		}
	}

	/**
	 * Dialogs get the same area as the screen, so a dialog with a caption also leaves room for its
	 * own title row.
	 */
	private void placeInStack(final Component component) {
		computeClip(component);
		component.setSize(clipWidth, clipHeight);
		component.setLocation(clipX, clipY);
	}

	private void placeScreen(final Component component) {
		computeClip(component);
		component.setSize(clipWidth, clipHeight);
		component.setLocation(clipX, clipY);
	}

	/**
	 * Only the top dialog, or the screen when no dialog shows, follows the manager's focus.
	 */
	protected final void setFocused(final boolean focused) {
		synchronized (lock) {
			super.setFocused(focused);
			if (dialog != null) {
				dialog.setFocused(focused);
			} else if (screen2 != null) {
				screen2.setFocused(focused);
			}
		}
	}

	/**
	 * Creates the keyboard bar on first use and resizes so that bottomEdge and the clip area
	 * account for the bar being shown or hidden.
	 */
	protected final void enableCommandBar(final boolean value) {
		if (commandBar == null) {
			commandBar = new VirtualKeyboard();
		}
		commandBarEnabled = value;
		//rebuild size
		setSize(width, height);
		commandBar.setRepaintRequested(value);
		commandBar.setFocused(value);
		repaint();
	}

	protected final boolean isCommandBarEnabled() {
		return commandBarEnabled;
	}

	/**
	 * Passes the flag to the screen and every stacked dialog so that they start or stop asking for
	 * repaints together with the manager.
	 */
	protected final void setRepaintRequested(final boolean value) {
		synchronized (lock) {
			super.setRepaintRequested(value);
			for (int i = 0; i < screenStack.size(); i++) {
				((Component)screenStack.elementAt(i)).setRepaintRequested(value);
			}
			if (dialog != null) {
				dialog.setRepaintRequested(value);
			}
			if (screen2 != null) {
				screen2.setRepaintRequested(value);
			}
		}
	}

	/**
	 * Replaces the base screen; the old one loses focus and repaint requests, an open popup menu
	 * is closed, and the command items are rebuilt from the new screen.
	 */
	public final void setScreen(final Component component) {
		synchronized (lock) {
			if (screen2 != null) {
				screen2.setFocused(false);
				screen2.setRepaintRequested(false);
			}

			if (popupMenu.isRepaintRequested()) {
				popupMenu.close();
			}

			screen2 = component;

			if (screen2 != null) {
				if (sized) {
					placeScreen(screen2);
				}

				// Clears the old screen's commands and has the new screen supply its own, so the
				// soft keys match it.
				flushCommands();
				if (repaintRequested) {
					screen2.setRepaintRequested(true);
				}
				//a showing dialog keeps the focus
				if (dialog == null) {
					screen2.setFocused(true);
				}
			}
		}
		repaint();
	}

	/**
	 * Stacks a dialog above the screen and any earlier dialogs; a null component throws before any
	 * state changes.
	 */
	public final void pushDialog(final Component component) {
		synchronized (lock) {
			if (component == null) {
				throw new NullPointerException();
			}
			if (screen2 != null) {
				if (screen2.focused) {
					screen2.setFocused(false);
				}
			}
			if (dialog != null) {
				dialog.setFocused(false);
			}
			dialog = component;
			// Earlier dialogs stay in the stack and are still painted beneath the new one by a
			// full repaint.
			screenStack.push(dialog);

			if (sized) {
				placeInStack(dialog);
			}
			if (repaintRequested) {
				dialog.setRepaintRequested(true);
			}
			if (focused) {
				dialog.setFocused(true);
			}
		}
		repaint();
	}

	/**
	 * Removes the component from anywhere in the stack, not only the top, then hands focus to the
	 * new top dialog or back to the screen.
	 */
	public final void popDialog(final Component component) {
		synchronized (lock) {
			screenStack.removeElement(component);

			component.setFocused(false);
			component.setRepaintRequested(false);

			if (screenStack.size() > 0) {
				dialog = (Component) screenStack.peek();

				// Recomputing the clip here keeps paintChild's clip in line with the component now
				// on top.
				computeClip(dialog);
				if (focused) {
					dialog.setFocused(true);
				}
			} else {
				dialog = null;
				if (screen2 != null) {
					computeClip(screen2);
					if (focused) {
						screen2.setFocused(true);
					}
				}
			}
		}
		repaint();
	}

	/**
	 * A full repaint is only requested when the manager is visible, sized and running; otherwise
	 * the call is ignored.
	 */
	public final void repaint() {
		synchronized (paintLock) {
			if (repaintRequested && sized && running) {
				repaintTarget = this;
				canvas.repaint();
			}
		}
	}

	/**
	 * Asks to repaint one component alone when no other repaint is pending; if a different target
	 * is already pending, the request widens to a full repaint so neither change is lost.
	 */
	protected final void repaintComponent(final Component component) {
		synchronized (paintLock) {
			//only dialogs can repaint themselves if a dialog is showing
			if (!component.focused && dialog != null && component != dialog) {
				repaint();
			} else if (repaintTarget != null) {
				if (repaintTarget == component) {
					canvas.repaint();
				} else {
					repaint();
				}
			} else if (repaintRequested && sized && running) {
				repaintTarget = component;
				canvas.repaint();
			}
		}
	}

	/**
	 * Draws one component for a partial repaint; with a dialog showing, the full area is used as
	 * clip and a child of the dialog is drawn through the dialog's own paintChild.
	 */
	protected final void paintChild(final Graphics g, final Component component) {
		if (component == commandBar) {
			commandBar.paint(g, false);
		} else if (dialog != null) {
			if (component == dialog) {
				g.setClip(posX, posY, width, height);
				component.paint(g, false);
			} else {
				if (dialog instanceof Container) {
					((Container)dialog).paintChild(g, component);
				}
			}
		} else {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if (component == screen2) {
				screen2.paint(g, false);
			} else if (screen2 instanceof Container) {
				((Container)screen2).paintChild(g, component);
			}
		}
		if (showDebug) {
			paintDebugGrid(g);
		}
	}

	public final void paint(final Graphics g, final boolean force) {
		synchronized (lock) {
			// A single-component repaint draws only that component and the message box, then
			// clears the target so the next request can pick a new one.
			if (repaintTarget != null && repaintTarget != this) {
				paintChild(g, repaintTarget);
				if (messageShowing && message != null) {
					paintMessage(g);
				}
				repaintTarget = null;
				return;
			}

			// Full repaint order is background, command bar, screen with its title, lower dialogs,
			// dialog frame, top dialog and finally the message box, so each later layer covers the
			// earlier ones.
			paintBackground(g);

			//COMMANDS
			if (commandBarEnabled) {
				commandBar.paint(g, force);
			} else {
				paintCommands(g);
			}

			//SCREEN
			g.setClip(posX, posY, width, height);

			if (screen2 != null) {
				if (screen2.caption != null) {
					paintTitle(g, screen2.caption);
				}
				screen2.paint(g, true);
			}
			if (dialog != null) {
				// Every dialog except the top one is drawn here; the top one is drawn after the
				// frame.
				for (int i = 0; i < screenStack.size() - 1; i++) {
					Component component = (Component)screenStack.elementAt(i);
					g.setClip(posX, posY, width, height);

					if (component.caption != null) {
						paintTitle(g, component.caption);
					}
					component.paint(g, true);
				}
				g.setClip(posX, posY, clipWidth, clipHeight);
				paintFrame(g, Theme.dialogFrameImage, posX, posY, width, height);
				if (dialog != null) {
					if (dialog.caption != null) {
						paintTitle(g, dialog.caption);
					}
					dialog.paint(g, true);
				}
			}

			if (messageShowing && message != null) {
				paintMessage(g);
			}
		}

		if (showDebug) {
			paintDebugGrid(g);
		}
		repaintTarget = null;
		g.setClip(posX, posY, width, height);
	}

	//INTERNAL METHODS

	protected final void paintBackground(final Graphics g) {
		// A background image is centred on the screen; only when there is none is the area filled
		// with the background colour.
		if (Theme.backgroundImage!=null) {
			g.drawImage(Theme.backgroundImage, posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(Theme.backgroundColor);
			g.fillRect(posX, posY, width, height);
		}
	}

	private void paintTitle(final Graphics g, final String title) {
		g.setClip(posX, posY, width, height);
		g.setFont(mediumBoldFont);
		//paint title line
		g.setColor(Theme.titleColor);
		g.fillRect(posX, posY, width, titleHeight);
		if (Theme.titleImage != null) {
			int tiles = Theme.titleImage.getWidth();
			int tileHeight = Theme.titleImage.getHeight();
			// Tiles the title image across the width with width / imageWidth + 1 copies; for
			// example a 240 px width and a 50 px image give 5 copies covering 250 px.
			for (int x = 0; x < width / Theme.titleImage.getWidth() + 1; x++) {
				g.drawRegion(Theme.titleImage, 0, 0,  tiles, tileHeight, Sprite.TRANS_NONE, x * tiles, posY + titleHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		g.setColor(Theme.titleTextColor);
		g.drawString(title, posX + width / 2, posY + titleHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(Theme.titleLineColor);
		g.drawLine(posX, posY + titleHeight - 1, posX + width, posY + titleHeight - 1);
	}

	/**
	 * Draws the message in a frame at the top right corner, 16 px wider than the text and 4 px
	 * taller than the font; for example a 60 px text gives a 76 px box starting at width - 76.
	 */
	private void paintMessage(Graphics g) {
		g.setClip(0, 0, width, height);
		int y = smallFont.getHeight() + 4;
		int x = smallFont.stringWidth(message) + 16;
		paintFrame(g, Theme.messageFrameImage, width - x, 0, x, y);
		g.setColor(Theme.messageTextColor);
		g.setFont(smallFont);
		g.drawString(message, width - x + 8, 2, 0);
	}

	/**
	 * The left label follows the same rule as the left soft key in handleKey: the command's own
	 * label when exactly one item is visible, the options label when more are, and none when no
	 * item is visible.
	 */
	public final void paintCommands(final Graphics g) {
		g.setClip(posX, posY, width, height);

		String left = null;
		String right = null;
		TextItem item;
		int menuItems = 0;
		TextItem leftCommand = null;

		for (int i = 0; i < items.size(); i++) {
			item = (TreeItem) items.elementAt(i);
			if (item.visible) {
				leftCommand = item;
				menuItems += 1;
			}
		}

		if (menuItems > 0) {
			left = menuItems == 1 ? leftCommand.label : optionsLabel;
		}
		if (rightCommand != null) {
			right = rightCommand.label;
		}
		paintCommandBar(g, left, right);
	}

	/**
	 * Draws the soft-key bar just above bottomEdge, with the left and right labels in the corners
	 * and the title centred between them in the status colour.
	 */
	public final void paintCommandBar(final Graphics g, final String left, final String right) {
		g.setClip(posX, bottomEdge - barHeight, width, barHeight);

		g.setColor(Theme.commandBarColor);

		g.fillRect(posX, bottomEdge - barHeight, width, barHeight);
		if (Theme.commandBarImage != null) {
			int tiles = Theme.commandBarImage.getWidth();
			// The bar image is cut to barHeight so it never spills out of the bar.
			int tileHeight = Theme.commandBarImage.getHeight() > barHeight ? barHeight : Theme.commandBarImage.getHeight();
			for (int x = 0; x < width / Theme.commandBarImage.getWidth() + 1; x++) {
				g.drawRegion(Theme.commandBarImage, 0, 0,  tiles, tileHeight, Sprite.TRANS_NONE, x * tiles, bottomEdge - barHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (Theme.leftSoftKeyImage!=null) {
			paintFrame(g, Theme.leftSoftKeyImage, posX, bottomEdge - barHeight, softKeyWidth, barHeight);
		}
		if (Theme.rightSoftKeyImage!=null) {
			paintFrame(g, Theme.rightSoftKeyImage, rightEdge - softKeyWidth, bottomEdge - barHeight, softKeyWidth, barHeight);
		}
		g.setColor(Theme.commandBarLineColor);
		g.drawLine(posX, bottomEdge - barHeight, rightEdge, bottomEdge - barHeight);

		g.setColor(Theme.commandTextColor);
		g.setFont(boldFont);

		if (left != null) {
			g.drawString(left, posX + 2, bottomEdge - 1, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right != null) {
			g.drawString(right, rightEdge - 2, bottomEdge - 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
		g.setColor(Theme.statusTextColor);
		g.setFont(smallBoldFont);
		g.drawString(title, posX + width / 2, bottomEdge, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Draws three horizontal lines at one, two and three quarters of bottomEdge, coloured green,
	 * blue and red by i % 3.
	 */
	private void paintDebugGrid (final Graphics g) {
		g.setClip(0, 0, width, height);
		int size = bottomEdge / 4;
		for (int i = 1; i < 4; i++) {
			switch (i % 3) {
			case 1:
				g.setColor(0x00ff00);
				break;
			case 2:
				g.setColor(0x0000ff);
				break;
			default:
				g.setColor(0xff0000);
				break;
			}
			g.drawLine(0, i * size, rightEdge, i * size);
		}
	}

	// COMMAND HANDLING

	protected final boolean onKeyRelease(final int key) {
		lastInputTime = System.currentTimeMillis();
		updater.cancel();
		return false;
	}

	/**
	 * Returns true only when the top dialog, the key handler or the screen consumes the key; soft
	 * keys run here afterwards and still return false.
	 */
	protected final boolean handleKey(final int privateCode) {
		lastInputTime = System.currentTimeMillis();

		//a letter key code means a full keyboard is present
		if (InputMode.keyboardType == 0 && privateCode >= 65 && privateCode <= 122) {
			InputMode.keyboardType = 1;
		}

		if (dialog != null && dialog.handleKey(privateCode)) {
			return true;
		}

		if (keyHandler != null && keyHandler.onKeyPressed(privateCode)) {
			return true;
		}

		if (screen2 != null && screen2.handleKey(privateCode)) {
			return true;
		}
		TreeItem item;
		int menuItems = 0;
		TreeItem leftCommand = null;

		switch (privateCode) {
		case -7:
			if (rightCommand != null) {
				SubMenu.execute(rightCommand);
			}
			break;
		case -6:
			for (int i = 0; i < items.size(); i++) {
				item = (TreeItem) items.elementAt(i);
				if (item.visible) {
					leftCommand = item;
					menuItems += 1;
				}
			}

			// More than one visible command opens the popup menu over all items, while exactly one
			// runs directly without a menu.
			if (menuItems > 1) {
				popupMenu.open(items, 0, -1);
			} else if (menuItems == 1) {
				SubMenu.execute(leftCommand);
			}
			break;
		default:
				break;
		}
		return false;
	}

	/**
	 * Key releases follow the same order as presses: top dialog, then key handler, then screen.
	 */
	protected final boolean dispatchKey(final int privateCode) {
		if (dialog != null && dialog.dispatchKey(privateCode)) {
			return true;
		}
		if (keyHandler != null && keyHandler.onKeyReleased(privateCode)) {
			return true;
		}
		if (screen2 != null && screen2.dispatchKey(privateCode)) {
			return true;
		}
		return false;
	}

	/**
	 * Clearing grabTarget at each press lets the component that takes the press capture the
	 * following drags and release.
	 */
	protected final boolean onPointerPressed(final int x, final int y) {
		lastInputTime = System.currentTimeMillis();
		//reset captured component
		grabTarget = null;

		// The keyboard bar only gets presses below bottomEdge; with a dialog showing, every other
		// press goes to the dialog even if it lies outside its area.
		if (y > bottomEdge && commandBarEnabled) {
			return commandBar.onPointerPressed(x, y);
		} else if (dialog != null) {
			return dialog.onPointerPressed(x, y);
		} else if (screen2 != null) {
			return screen2.onPointerPressed(x, y);
		}
		return false;
	}

	protected final boolean onPointerReleased(final int x, final int y) {
		lastInputTime = System.currentTimeMillis();

		// A captured component gets the release wherever it happens.
		if (grabTarget != null) {
			return grabTarget.onPointerReleased(x, y);
		}
		if (y > bottomEdge && commandBarEnabled) {
			return commandBar.onPointerReleased(x, y);
		} else if (y > bottomEdge - barHeight) {
			if (x < posX + softKeyWidth) {
				return handleKey(-6);
			} else if (x > rightEdge - softKeyWidth) {
				return handleKey(-7);
			}
		} else {
			if (dialog != null) {
				return dialog.onPointerReleased(x, y);
			} else if (screen2 != null) {
				return screen2.onPointerReleased(x, y);
			}
		}
		return false;
	}

	protected final boolean onPointerDragged(final int x, final int y) {
		lastInputTime = System.currentTimeMillis();

		if (grabTarget != null) {
			return grabTarget.onPointerDragged(x, y);
		}
		if (y > bottomEdge && commandBarEnabled) {
			return commandBar.onPointerDragged(x, y);
		} else if (dialog != null) {
			return dialog.onPointerDragged(x, y);
		} else if (screen2 != null) {
			return screen2.onPointerDragged(x, y);
		}
		return false;
	}

	/**
	 * While a popup SubMenu is the top dialog, the current items and right command are kept so the
	 * menu still lists them; otherwise they are cleared and rebuilt by the top dialog or the
	 * screen.
	 */
	protected final void flushCommands() {
		if (dialog == null || !(dialog instanceof SubMenu)) {
			items.removeAllElements();
			rightCommand = null;
		}
		if (dialog != null) {
			if (!(dialog instanceof SubMenu)) {
				dialog.flushCommands();
			}
		} else if (screen2 != null) {
			screen2.flushCommands();
		}
		super.flushCommands();
	}

	//STATIC METHODS

	static void closePopup() {
		popupMenu.close();
	}

	public static ScreenManager getInstance() {
		return ui;
	}

	public final void setKeyHandler(final KeyHandler kh) {
		keyHandler = kh;
	}

	public static void showCanvas() {
		canvas.display.setCurrent(canvas);
	}

	/**
	 * Sets the text and display time, then either calls requestStop on the timer thread if a
	 * message is already showing, or marks the message as showing and wakes the waiting thread;
	 * notify needs the thread's monitor, hence the synchronized block.
	 */
	public static void showMessage(final String string, final int timeout) {
		ui.message = string.toString();
		ui.messageThread.interval = timeout;
		if (ui.messageShowing) {
			ui.messageThread.requestStop();
		} else {
			ui.messageShowing = true;
			MessageTimeoutThread thread = ui.messageThread;
			try {
				synchronized (thread) {
					//wake up thread
					thread.notify();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		ui.repaint();
	}

	public static void showProgress(String message) {
		progress.show(message);
		ui.repaint();
	}

	public static void hideProgress() {
		progress.hide();
	}

	public static void showAlert(final String msg) {
		ErrorDialog alert = new ErrorDialog();
		alert.show(msg);
	}

	public static void showInfo(String msg) {
		IconTextItem ok = new IconTextItem();
		ok.show(msg);
	}

	public static int askYesNo(String message) {
		QuestionDialog ok = new QuestionDialog();
		return ok.show(message);
	}

	/**
	 * Plays one sound at a time: while the playing flag is set, or when volume is 0 or less, the
	 * call returns at once.
	 */
	public static void playSound(final String resource) {
		synchronized (soundLock) {
			if (playing || volume <= 0) {
				return;
			}
			playing = true;
		}

		try {
			// The realized player is reused when the same resource is requested again; a different
			// resource closes the old player and loads a new one as WAV.
			if (currentSound == null || !resource.equals(currentSound)) {
				currentSound = resource;
				if (player != null) {
					player.close();
				}

				player = Manager.createPlayer(ui.getClass().getResourceAsStream(resource), "audio/x-wav");
				player.addPlayerListener(ui);
				player.realize();
			}
			VolumeControl volumeCtrl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeCtrl != null) {
				volumeCtrl.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
			// After a failure the name is reset so the next call builds a new player, and the flag
			// is cleared so later sounds are not blocked.
			currentSound = "";
			playing = false;
			e.printStackTrace();
		}
	}

	/**
	 * Clears the playing flag when playback ends, fails or the player closes, so the next
	 * playSound call can start.
	 */
	public final void playerUpdate(final Player player, final String event, final Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)
		|| event.equals(PlayerListener.ERROR)
		|| event.equals(PlayerListener.CLOSED)) {
			synchronized (soundLock) {
				playing = false;
			}
		}
	}

	public static Canvas getCanvas() {
		return canvas;
	}

	public final Component getScreen() {
		return screen2;
	}

	public final void openUrl(final String url) {
		String tmp = url;
		if (!tmp.startsWith("http://") && !tmp.startsWith("https")) {
			tmp = "http://" + tmp;
		}
		try {
			midlet.platformRequest(tmp);
		} catch (Exception e) {
			showAlert(e.toString());
		}
	}

	public final String getTitle() {
		return title;
	}

	public static void vibrate() {
		display.vibrate(500);
	}

	public static void flashBacklight() {
		display.flashBacklight(5000);
	}

	public static void paintFrame(final Graphics g, int x, int y, int w, int h) {
		paintFrame(g, Theme.frameImage, x, y, w, h);
	}

	/**
	 * Draws a frame from an image split into 3x3 tiles; the middle area is clipped to the screen height.
	 */
	public static void paintFrame(final Graphics g, final Image image, int tx, int ty, int tw, int th) {
		// The image holds a 3 by 3 grid of square tiles whose side is a third of its height, and
		// internalWidth is the width of the middle column; for example a 30 by 30 image gives 10
		// px tiles and a 10 px middle column.
		int tileSize = image.getHeight() / 3;
		int internalWidth = image.getWidth() - (tileSize << 1);

		// A frame lying wholly above the top or below the bottom of the screen is not drawn.
		if (ty > ui.height || ty + th < ui.posY) {
			return;
		}
		//draw top left tile
		g.drawRegion(image, 0, 0, tileSize, tileSize, Sprite.TRANS_NONE, tx, ty, Graphics.LEFT | Graphics.TOP);
		//draw top right tile
		g.drawRegion(image, tileSize + internalWidth, 0, tileSize, tileSize, Sprite.TRANS_NONE, tx + tw - tileSize, ty, Graphics.LEFT | Graphics.TOP);
		//draw bottom left tile
		g.drawRegion(image, 0, tileSize << 1, tileSize, tileSize, Sprite.TRANS_NONE, tx, ty + th - tileSize, Graphics.LEFT | Graphics.TOP);
		//draw bottom right tile
		g.drawRegion(image, tileSize + internalWidth, tileSize << 1, tileSize, tileSize, Sprite.TRANS_NONE, tx + tw - tileSize, ty + th - tileSize, Graphics.LEFT | Graphics.TOP);

		int beginY = ty + tileSize;
		int height = th - (tileSize << 1);
		int heightLimit = 0;
		int heightUsed = 0;
		boolean heightKnown; //does height hold the height left to draw?

		// When the middle area starts above the top of the screen, drawing starts at the top and
		// the height is cut by the part that lies above it.
		if (beginY < ui.posY) {
			beginY = ui.posY;
			height = th - ui.posY + ty - tileSize;
		}
		if (beginY + height > ui.height) {
			//the middle area is cut at the screen bottom
			heightLimit = ui.height;
			heightUsed = beginY;
			heightKnown = false;
		} else {
			heightKnown = true;
		}

		// Fills the centre row by row: with heightKnown true, one row up to tileSize high is drawn
		// at beginY; with it false, height becomes heightLimit - heightUsed, so each pass takes
		// one tile off the remaining height; for example th 50 with 10 px tiles leaves 30, drawn
		// as three 10 px rows before height reaches 0.
		while (true) {
			if (heightKnown) {
				// Once the centre is filled, the top and bottom edges and the left and right sides
				// are drawn and the method returns.
				if (height <= 0) {
					//top
					//draw middle internal middle tiles
					int horizontalOffset = tx + tileSize;
					int fullInternalTiles = tw - (tileSize << 1);
					// Edges are drawn in pieces of internalWidth, with a shorter last piece; for
					// example tw 45 with 10 px tiles leaves 25 px, drawn as 10, 10 and 5.
					while ((fullInternalTiles) > 0) {
						g.drawRegion(image, tileSize, 0,  fullInternalTiles > internalWidth ? internalWidth : fullInternalTiles, tileSize, Sprite.TRANS_NONE, horizontalOffset, ty, Graphics.LEFT | Graphics.TOP);
						horizontalOffset += fullInternalTiles > internalWidth ? internalWidth : fullInternalTiles;

						fullInternalTiles -= internalWidth;
					}

					// bottom
					horizontalOffset = tx + tileSize;
					fullInternalTiles = tw - (tileSize << 1);
					while ((fullInternalTiles) > 0) {
						g.drawRegion(image, tileSize, tileSize << 1,  fullInternalTiles > internalWidth ? internalWidth : fullInternalTiles, tileSize, Sprite.TRANS_NONE, horizontalOffset, ty + th - tileSize, Graphics.LEFT | Graphics.TOP);
						horizontalOffset += fullInternalTiles > internalWidth ? internalWidth : fullInternalTiles;

						fullInternalTiles -= internalWidth;
					}
					//middle
					int entireScreenVertical = 0;
					int offsetTileY = ty + tileSize;
					entireScreenVertical = th - (tileSize << 1);
					while ((entireScreenVertical) > 0) {
						// Side tiles that lie wholly outside the screen height are skipped but
						// still advance the position.
						if (offsetTileY + tileSize <= ui.posY || offsetTileY >= ui.height) {
							offsetTileY += entireScreenVertical > tileSize ? tileSize : entireScreenVertical;
							entireScreenVertical -= tileSize;
							continue;
						}

						g.drawRegion(image, 0, tileSize, tileSize, entireScreenVertical > tileSize ? tileSize : entireScreenVertical, Sprite.TRANS_NONE, tx, offsetTileY, Graphics.LEFT | Graphics.TOP);

						g.drawRegion(image, tileSize + internalWidth, tileSize, tileSize, entireScreenVertical > tileSize ? tileSize : entireScreenVertical, Sprite.TRANS_NONE, tx + tw - tileSize, offsetTileY, Graphics.LEFT | Graphics.TOP);

						offsetTileY += entireScreenVertical > tileSize ? tileSize : entireScreenVertical;

						entireScreenVertical -= tileSize;
					}
					return;
				}

				//one row of middle tiles
				int horizontalOffset2 = tx + tileSize;
				int fullInternalTiles = tw - (tileSize << 1);

				while (fullInternalTiles > 0) {
					g.drawRegion(image, tileSize, tileSize,  fullInternalTiles > internalWidth ? internalWidth : fullInternalTiles, height > tileSize ? tileSize : height, Sprite.TRANS_NONE, horizontalOffset2, beginY, Graphics.LEFT | Graphics.TOP);
					horizontalOffset2 += fullInternalTiles > internalWidth ? internalWidth : fullInternalTiles;

					fullInternalTiles -= internalWidth;
				}
				beginY += height > tileSize ? tileSize : height;
				heightLimit = height;
				heightUsed = height > tileSize ? tileSize : height;
				heightKnown = false;
				continue;
			}
			// On the first pass for a frame cut at the screen bottom this gives ui.height -
			// beginY, the part down to the screen bottom; for example beginY 300 on a 320 px
			// screen leaves 20 px.
			height = heightLimit - heightUsed;
			heightKnown = true;
		}
	}

	//static accessors
	static boolean isMessageShowing(ScreenManager object) {
		return object.messageShowing;
	}

	static void clearMessage(ScreenManager object) {
		object.messageShowing = false;
	}

	static Calendar getCalendar(ScreenManager object) {
		return object.calendar;
	}

	static void setTitle(ScreenManager object, String value) {
		object.title = value;
	}
}
