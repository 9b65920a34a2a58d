/*
 * Text field that opens the editor with password constraints and paints its content masked. It
 * draws the caption in small font above a themed frame, asterisks for all characters but a pending
 * one, and a caret, and scrolls the text sideways to keep the caret in view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PasswordField extends TextField {
	private int constraints = javax.microedition.lcdui.TextField.PASSWORD;

    public PasswordField(Container parent, String label) {
        super(parent, label);
        constraints = javax.microedition.lcdui.TextField.PASSWORD;
    }

    public PasswordField(Container parent) {
        super(parent);
        constraints = javax.microedition.lcdui.TextField.PASSWORD;
    }

	public final void openEditor() {
        TextEditor.show(this, (caption == null) ? "" : caption, getText(), constraints);
    }
	
	protected final void paint(Graphics g, boolean needsBackground) {
        if (sized == false) {
            return;
        }

        g.clipRect(posX + 2, posY, width - 4, height);

		// Leaves a 4-pixel inset plus padding on each side, so width 100 with padX 2 leaves 100 -
		// 12 = 88 pixels for text.
		int availWidth = width - 2 * (4 + padX);
        int availHeight = height - 2 * (4 + padY);

        int xOffset = posX + 4 + padX;
		int yOffset = posY + 4 + padY;

		if (caption != null) {
			if (needsBackground) {
				g.setColor(Theme.labelColor);
				g.setFont(ScreenManager.smallFont);
				g.drawString(caption, posX + 4, posY + 3, Graphics.LEFT | Graphics.TOP);
			}
			// A caption takes one small-font line from the text area and moves the text down by
			// that line.
			availHeight -= ScreenManager.smallFont.getHeight();
			yOffset += ScreenManager.smallFont.getHeight();
		}

		ScreenManager.paintFrame(g, Theme.fieldFrame, posX + 4, yOffset - padY, width - 8, availHeight + 2 * padY);

		g.setFont(ScreenManager.smallBoldFont);
        g.setColor(Theme.fieldTextColor);

		char[] passText = new char[content.length()];

		// every character is masked except the one still being typed at the caret
		for (int i = 0; i < passText.length; i++) {
			passText[i] = '*';
			if (i == caretPos && pendingChar != 0) {
				passText[i] = content.charAt(caretPos);
			}
		}

        int caretX = xOffset + ScreenManager.smallBoldFont.charsWidth(passText, 0, caretPos) + scrollX;

		// When the caret plus the pending character would pass the right edge, scrollX shifts left
		// by the overflow. For example, caret 110, edge 100 and width 6 move the text 16 left. A
		// caret left of the start shifts the text right instead.
		if (caretX + ScreenManager.smallBoldFont.charWidth(pendingChar) > xOffset + availWidth) {
			scrollX -= caretX - xOffset - availWidth + ScreenManager.smallBoldFont.charWidth(pendingChar);
			caretX = xOffset + ScreenManager.smallBoldFont.charsWidth(passText, 0, caretPos) + scrollX;
		} else if (caretX < xOffset) {
			scrollX += xOffset - caretX;
			caretX = xOffset + ScreenManager.smallBoldFont.charsWidth(passText, 0, caretPos) + scrollX;
		}
		
		g.clipRect(xOffset, posY, availWidth, height);
		g.setColor(Theme.fieldTextColor);
		g.drawString(new String(passText), xOffset + scrollX, yOffset, Graphics.LEFT | Graphics.TOP);

		if (caretVisible) {
			g.setColor(Theme.caretColor);
			g.drawLine(caretX, yOffset, caretX, yOffset + ScreenManager.smallBoldFont.getHeight());
		}

		// needsRedraw makes the command bar repaint once, after which the flag is cleared.
		if (needsRedraw) {
            ui.paintCommands(g);
            needsRedraw = false;
        }
	}
}
