package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextField extends Component implements CommandHandler, EditableText {
    public static boolean allowEditing = true;

    private static final String pasteLabel = Labels.getLabel("shGUICmdPaste");

    private static final String clearLabel = Labels.getLabel("shGUICmdClear");

    private static final String nativeInputLabel = Labels.getLabel("shGUICmdNativeInput");

    /**
     * Number of text lines shown.
     */
    private int lineCount = 1;

    protected char pendingChar = '\u0000';

    protected boolean caretVisible;

    protected int caretPos = 0;

    protected StringBuffer content = new StringBuffer();

    protected int scrollX; /* Pixels scrolled. */

    private int mark;

    private TreeItem pasteCommand = new TreeItem(this, pasteLabel);

    private TreeItem clearCommand = new TreeItem(this, clearLabel);

    private TreeItem nativeInputCommand = new TreeItem(this, nativeInputLabel);

    private TextListener changeListener;

    private boolean allowPaste;

    private int textX;

    private int textY;

    private int textWidth;

    private int lineHeight;

    private int caretX;

    /**
     * Used for text scroll.
     */
    private char[] charBuf = new char[512];

    /**
     * Requests repainting the commands on the next paint.
     */
    protected boolean needsRedraw;

    public TextField(Container container) {
        this(container, null, false, false, (byte) 0);
    }

    public TextField(Container screen, String caption) {
        this(screen, caption, false, false, (byte) 0);

    }

    /**
     * Creates a new input text field.
     *
     * @param screen       The owning container
     * @param caption      The caption drawn above the field
     * @param allowPaste   If paste support is requested
     * @param allowNative  If native input support is requested
     * @param graphicsMode Unused
     */
    public TextField(Container screen, String caption, boolean allowPaste, boolean allowNative, byte graphicsMode) {
        this(screen, caption, allowPaste, allowNative);
    }

    private TextField(Container screen, String caption, boolean allowPaste, boolean allowNative) {
        super(screen);

        padX = 5;
        padY = 4;

        this.caption = caption;

        this.allowPaste = allowPaste;

        if (allowPaste) addCommand(pasteCommand);
        if (allowNative) addCommand(nativeInputCommand);

        setCommandListener(this);

        this.mark = -1;
    }

    protected final void setSize(int width, int height) {
        this.width = width;
        updateMetrics();
        this.sized = true;
    }

    protected void paint(Graphics g, boolean drawCaption) {
        if (!sized) return;

        if (caption != null) {
            if (drawCaption) {
                g.clipRect(posX + 2, posY, width - 4, height);
                g.setFont(ScreenManager.smallFont);
                g.setColor(Theme.labelColor);
                g.drawString(caption, posX + 4, posY + 3, Graphics.TOP | Graphics.LEFT);
            }

        } else if (!focused) {
            ScreenManager.paintFrame(g, posX, posY, width, height);
        }

        ScreenManager.paintFrame(g, Theme.fieldFrame, posX + 4, textY - padY, width - 8, lineHeight + 2 * padY);

        updateScroll();

        g.setFont(ScreenManager.smallBoldFont);
        g.setColor(Theme.textColor);
        g.clipRect(textX, posY, textWidth, height);

        g.setColor(Theme.textColor);
        g.drawString(content.toString(), textX + scrollX, textY + lineHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (caretVisible) {
            g.setColor(Theme.caretColor);
            g.drawLine(caretX, textY, caretX, textY
                    + ScreenManager.smallBoldFont.getHeight());
        }

        if (needsRedraw) {
            ui.paintCommands(g);
            needsRedraw = false;
        }
    }

    private void updateScroll() {
        caretX = textX;

        if (caretPos == 0) { /* Caret is at beginning. */
            scrollX = 0;

            return;
        }

        if (caretPos > charBuf.length) charBuf = new char[caretPos];

        try {
            content.getChars(0, caretPos, charBuf, 0);
        } catch (Exception e) {
        }

        caretX += ScreenManager.smallBoldFont.charsWidth(charBuf, 0, caretPos) + scrollX;

        if (caretX + ScreenManager.smallBoldFont.charWidth('W') >= textX + textWidth) {
            int diff = caretX - textX - textWidth
                    + ScreenManager.smallBoldFont.charWidth('W');
            scrollX -= diff;
            caretX -= diff;

            return;
        }

        if (caretX < textX) {
            scrollX += textWidth / 2;
            if (scrollX > 0) scrollX = 0;

            caretX = textX + ScreenManager.smallBoldFont.charsWidth(charBuf, 0,
                    caretPos)
                    + scrollX;
        }
    }

    private void updateMetrics() {
        lineHeight = ScreenManager.smallBoldFont.getHeight() * lineCount;

        height = lineHeight + 2 * (4 + padY);

        if (caption != null) {
            height += ScreenManager.smallFont.getHeight();
        }

        textWidth = width - 2 * (4 + padX);
    }

    protected final void setLocation(int x, int y) {
        super.setLocation(x, y);
        textX = x + 4 + padX;
        textY = y + 4 + padY;
        if (caption != null) textY += ScreenManager.smallFont.getHeight();
    }

    protected final void setFocused(boolean focused) {
        super.setFocused(focused);

        if (focused) {
            InputMode.setEditor(this);
            VirtualKeyboard.setKeyListener(this);
            if (mark != -1) InputMode.setCurrent(mark, false);
            pasteCommand.setEnabled(Clipboard.text != null);

            if (content.length() > 0) setDefaultCommand(clearCommand);
            else if (Clipboard.text != null && allowPaste) setDefaultCommand(pasteCommand);
            else setDefaultCommand(null);

            updateScroll();
        } else {
            caretVisible = false;

            InputMode.setEditor(null);
            VirtualKeyboard.setKeyListener(null);
        }
    }

    public final void setCaretVisible(boolean visible) {
        caretVisible = visible;
        repaint();
    }

    public final void insertChar(char ch) {
        if (pendingChar == '\u0000') {
            content.insert(caretPos, ch);
        } else {
            content.setCharAt(caretPos, ch);
        }

        pendingChar = ch;

        setCaretVisible(false);
    }

    public final void finish() {
        if (pendingChar != '\u0000') {
            pendingChar = '\u0000';
            caretPos++;
            updateScroll();

            if (content.length() == 1) {
                setDefaultCommand(clearCommand);
                needsRedraw = true;
            }

            InputMode.finish();

            if (changeListener != null) {
                changeListener.onTextChanged(content.toString());
            }
        }
    }

    public final void pressKey(int keyCode) {
        if (keyCode == -5) {
            if (keyHandler != null)
                keyHandler.onKeyPressed(-5);

            return;
        }

        if (content.length() == 0) {
            setDefaultCommand(clearCommand);
            needsRedraw = true;
        }

        content.insert(caretPos++, (char) keyCode);
        updateScroll();
        pendingChar = '\u0000';

        InputMode.finish();

        if (changeListener != null) {
            changeListener.onTextChanged(content.toString());
        }
    }

    public final void setText(String value) {
        setContent(value);
    }

    public final String getText() {
        return content.toString();
    }

    public final void setContent(String text) {
        content = new StringBuffer(text);

        if (content.length() > 0) setDefaultCommand(clearCommand);
        else if (Clipboard.text != null && allowPaste) setDefaultCommand(pasteCommand);
        else setDefaultCommand(null);

        caretPos = content.length();
        pendingChar = '\u0000';

        if (repaintRequested) {
            updateScroll();

            if (focused) InputMode.finish();
            else repaint();
        }

        /* Notify someone about change.*/
        if (changeListener != null) {
            changeListener.onTextChanged(content.toString());
        }
    }

    public final void insertText(String text) {
        content.insert(caretPos, text);

        if (content.length() > 0) setDefaultCommand(clearCommand);
        else if (Clipboard.text != null && allowPaste) setDefaultCommand(pasteCommand);
        else setDefaultCommand(null);

        caretPos += text.length();
        updateScroll();

        needsRedraw = true;
        InputMode.finish();

        if (changeListener != null) {
            changeListener.onTextChanged(content.toString());
        }
    }

    public final void setCaption(String caption) {
        super.setCaption(caption);
        updateMetrics();
        repaint();
    }

    public final void setChangeListener(TextListener l) {
        changeListener = l;
    }

    /**
     * @return <code>true</code> if the key was consumed
     */
    private boolean processKey(int k) {
        if ((k == Canvas.KEY_POUND || k == 19) && mark != -1) return true;

        /* Move caret left. */
        if (k == -3) {
            if (content.length() == 0) return false;

            if (pendingChar == '\u0000') {
                caretPos--;

                if (caretPos < 0) caretPos = content.length();
                updateScroll();
                InputMode.finish();
            } else {
                finish();
            }

            return true;
        }

        /* Move caret right. */
        if (k == -4) {
            if (content.length() == 0) return false;

            if (pendingChar == '\u0000') {
                caretPos++;

                if (caretPos > content.length()) caretPos = 0;
                updateScroll();

                InputMode.finish();
            } else {
                finish();
            }
            return true;
        }

        /* Delete character on backspace. */
        if (k == -7 && defaultCommand == clearCommand
                || k == -8 || k == 127
                || k == 8) {
            if (pendingChar != '\u0000') {
                pendingChar = '\u0000';
                caretPos++;
            }

            if (caretPos > 0) {
                content.deleteCharAt(--caretPos);
                updateScroll();

                if (changeListener != null) {
                    changeListener.onTextChanged(content.toString());
                }
            }

            if (content.length() == 0) {
                setDefaultCommand(null);
                needsRedraw = true;
            }

            InputMode.finish();

            /* Intercept backspace on Clear. */
            return true;
        }

        /* Finish pending input on up/down arrows. */
        if (k == -1 || k == -2) {
            finish();
            return false;
        }

        /* Open text editor on fire or enter keys. */
        if (k == -5 || k == 13 || k == 10) {
            openEditor();
            /* Stop further processing. */
            return true;
        }

        /* Paste. */
        if (InputMode.mode == 1 && k == 22
                && Clipboard.text != null) {
            insertText(Clipboard.text);
            return true;
        }

        if (content.length() >= 500) return true;

        InputMode.pressKey(k);
        return false;
    }

    protected final boolean handleKey(int k) {
        if (keyHandler != null) {
            if (keyHandler.onKeyPressed(k)) return true;
        }

        return processKey(k);
    }

    protected final boolean dispatchKey(int k) {
        if (keyHandler != null) {
            if (keyHandler.onKeyReleased(k)) return true;
        }

        if (k == -7 && defaultCommand == clearCommand
                || k == -8 || k == 127
                || k == 8 || k == -3 || k == -4
                || k == -1 || k == -2) {
            return processKey(k);
        }

        if (content.length() >= 500) return true;

        /* Else route event to text editing support. */
        InputMode.keyRepeated(k);
        return false;
    }

    protected final boolean onKeyRelease(int k) {
        return false;
    }

    public final void onCommand(TreeItem action) {
        if (action == pasteCommand && Clipboard.text != null) {
            insertText(Clipboard.text);
        }

        if (action == nativeInputCommand) openEditor();
    }

    protected final boolean onPointerReleased(int x, int y) {
        if (!ui.isCommandBarEnabled()) {
            if (allowEditing) ui.enableCommandBar(true);
            else openEditor();
            return true;
        }

        int caret = this.textX + scrollX;

        for (int i = 0; i < content.length(); i++) {
            caret += ScreenManager.smallBoldFont.charWidth(content.charAt(i));

            if (caret > x) {
                finish();
                caretPos = i;

                updateScroll();
                InputMode.finish();

                return true;
            }
        }

        finish();
        caretPos = content.length();
        updateScroll();
        InputMode.finish();

        return true;
    }

    /**
     * Opens native text editor.
     */
    public void openEditor() {
        TextEditor.show(this, caption == null ? "" : caption, content.toString(), javax.microedition.lcdui.TextField.ANY);
    }
}
