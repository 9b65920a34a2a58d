package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageTextView extends Component {
	private int lineCount = 1;
	private int lineHeight;
	private Vector items = new Vector();
	private Vector selectableItems = new Vector();
	private WrappedLine selected;
	private int selectedIndex = -1;
	private IndexRef cursor = new IndexRef(0);
	private static int minLineHeight;

	public MessageTextView(Container parent) {
		super(parent);
		this.padX = 4;
	}

	protected final void setSize(int newWidth, int newHeight) {
		synchronized (lock) {
			this.width = newWidth;
			this.updateHeight(); // the line height the layout needs
			this.layoutItems();
			this.updateHeight();
			this.sized = true;
		}
	}

	private boolean updateHeight() {
		synchronized (lock) {
			this.lineHeight = ScreenManager.smallFont.getHeight();
			if (this.lineHeight < minLineHeight) {
				this.lineHeight = minLineHeight;
			}

			int oldHeight = this.height;
			if (this.width <= 16) {
				return false;
			} else {
				this.height = this.lineCount * this.lineHeight + (this.padY << 1);
				if (this.height < 0) {
					this.height = 0;
				}

				if (this.width < 0) {
					this.width = 0;
				}

				return oldHeight != this.height;
			}
		}
	}

	private void layoutItems() {
		this.lineCount = 1;
		if (this.width < 16) {
			return;
		}
		IndexRef pos = new IndexRef(0);

		for (int i = 0; i < this.items.size(); ++i) {
			if (this.items.elementAt(i) instanceof WrappedLine) {
				WrappedLine line;
				(line = (WrappedLine) this.items.elementAt(i)).end = (this.lineCount - 1) * this.lineHeight;
				line.start = pos.value;
				this.layoutText(line, pos,
						(line.hyphenated ? ScreenManager.smallUnderlineFont : ScreenManager.smallFont));
				line.width = this.lineCount * this.lineHeight;
			} else if (this.items.elementAt(i) instanceof InlineImage) {
				InlineImage sprite;
				(sprite = (InlineImage) this.items.elementAt(i)).height = (this.lineCount - 1) * this.lineHeight;
				sprite.width = pos.value;
				this.layoutImage(sprite, pos);
			}
		}

		this.cursor = pos;
	}

	// wraps the text to the view width by marking break points in the buffer
	private void layoutText(WrappedLine line, IndexRef pos, Font font) {
		if (this.width < 16) {
			return;
		}
		StringBuffer buffer = line.buffer;
		line.end = (this.lineCount - 1) * this.lineHeight;
		line.start = pos.value;
		int lastSpace = -1;
		int lineWidth = pos.value + (this.padX << 1);

		for (int i = 0; i < buffer.length(); ++i) {
			char ch;
			if ((ch = buffer.charAt(i)) == '\u0000') {
				buffer.setCharAt(i, ' ');
				ch = ' ';
			} else if (ch == '\u0001') {
				buffer.deleteCharAt(i);
				ch = buffer.charAt(i);
			}
			if (ch == ' ') {
				lastSpace = i;
			} else if (ch == '\n') {
				lastSpace = -1;
				pos.value = 0;
				++this.lineCount;
				lineWidth = this.padX << 1;
				continue;
			}
			if ((lineWidth += font.charWidth(ch)) > this.width) {
				if (lastSpace == -1) {
					if (pos.value != 0) {
						buffer.insert(0, '\u0001');
						i = 0;
					} else {
						buffer.insert(i, '\u0001');
					}
				} else {
					buffer.setCharAt(lastSpace, '\u0000');
					i = lastSpace;
				}
				lineWidth = this.padX << 1;
				lastSpace = -1;
				pos.value = 0;
				++this.lineCount;
			}
		}
		pos.value = lineWidth - (this.padX << 1);
	}

	private void layoutImage(InlineImage sprite, IndexRef pos) {
		Image img = sprite.image;
		if (pos.value + img.getWidth() + (this.padX << 1) > this.width) {
			++this.lineCount;
			pos.value = 0;
		}

		sprite.height = (this.lineCount - 1) * this.lineHeight;
		sprite.width = pos.value;
		pos.value += img.getWidth() + 1;
	}

	public final void paint(Graphics g, boolean hasFocus) {
		if (!this.sized) {
			return;
		}
		int clipY = g.getClipY();
		int clipHeight = clipY + g.getClipHeight();
		IndexRef pos = new IndexRef(this.posY + this.padY);

		for (int i = 0; i < this.items.size() && pos.base <= clipHeight; ++i) {
			Object obj;
			if ((obj = this.items.elementAt(i)) instanceof WrappedLine) {
				WrappedLine line = (WrappedLine) obj;
				if (this.posY + line.width < clipY) {
					continue;
				}
				if (this.posY + line.end >= clipHeight) {
					continue;
				}
				pos.value = line.start;
				pos.base = this.posY + this.padY + line.end;

				WrappedLine line2 = line;
				Graphics graphics2 = g;
				MessageTextView view = this;
				Font font = line2.hyphenated ? ScreenManager.smallUnderlineFont : ScreenManager.smallFont;
				graphics2.setFont(font);

				StringBuffer buffer = line2.buffer;
				int yMin = graphics2.getClipY();
				int yMax;
				int lastNewline = 0;
				yMax = yMin + graphics2.getClipHeight();

				for (int i2 = lastNewline; i2 < buffer.length(); ++i2) {
					if (buffer.charAt(i2) == '\n' || buffer.charAt(i2) == '\u0000'
							|| buffer.charAt(i2) == '\u0001') {
						char[] chars = new char[i2 - lastNewline];
						buffer.getChars(lastNewline, i2, chars, 0);
						if (pos.base >= yMax) {
							break;
						}
						if (pos.base + view.lineHeight > yMin) {
							if (line2 == view.selected && view.focused) {
								graphics2.setColor(Theme.selectionColor);
								graphics2.fillRect(view.posX + pos.value + view.padX, pos.base,
										font.charsWidth(chars, 0, chars.length), view.lineHeight);
							}

							graphics2.setColor(line2.hyphenated ? Theme.linkColor
									: (line2.breakAt != -1 ? line2.breakAt : Theme.textColor));
							graphics2.drawChars(chars, 0, chars.length, view.posX + pos.value + view.padX,
									pos.base + view.lineHeight, 36);
						}
						pos.base += view.lineHeight;
						pos.value = 0;
						lastNewline = i2 + 1;
					}
				}

				if (lastNewline < buffer.length()) {
					char[] chars2 = new char[buffer.length() - lastNewline];
					buffer.getChars(lastNewline, buffer.length(), chars2, 0);
					if (pos.base < yMax && pos.base + view.lineHeight > yMin) {
						if (line2 == view.selected && view.focused) {
							graphics2.setColor(Theme.selectionColor);
							graphics2.fillRect(view.posX + pos.value + view.padX, pos.base,
									font.charsWidth(chars2, 0, chars2.length), view.lineHeight);
						}

						graphics2.setColor(line2.hyphenated ? Theme.linkColor
								: (line2.breakAt >= 0 ? line2.breakAt : Theme.textColor));
						graphics2.drawChars(chars2, 0, chars2.length, view.posX + pos.value + view.padX,
								pos.base + view.lineHeight, 36);
					}
					pos.value += font.charsWidth(chars2, 0, chars2.length);
				}
			} else if (obj instanceof InlineImage) {
				InlineImage sprite = (InlineImage) obj;
				if (this.posY + sprite.height + sprite.image.getHeight() < clipY) {
					continue;
				}
				if (this.posY + sprite.height < clipHeight) {
					pos.value = sprite.width;
					pos.base = this.posY + this.padY + sprite.height;

					InlineImage sprite2 = sprite;
					Graphics graphics2 = g;
					MessageTextView view = this;
					Image image = sprite2.image;
					graphics2.drawImage(image, view.posX + pos.value + view.padX,
							pos.base + view.lineHeight / 2, 6);
					pos.value += image.getWidth() + 1;
				}
			}
		}

	}

	protected final boolean handleKey(int keyCode) {
		if (this.keyHandler != null && this.keyHandler.onKeyPressed(keyCode)) {
			return true;
		} else {
			WrappedLine line;
			switch (keyCode) {
			case -42:
			case -5:
				if (this.selected == null) {
					break;
				}

				StringBuffer trimmed;
				for (int i = (trimmed = new StringBuffer(this.selected.buffer.toString())).length() - 1; i >= 0; --i) {
					char ch;
					if ((ch = trimmed.charAt(i)) == '\u0000' || ch == '\u0001') {
						trimmed.deleteCharAt(i);
					}
				}

				String url;
				if (!(url = trimmed.toString()).startsWith("http://") && !url.startsWith("https://")) {
					url = (new StringBuffer("http://")).append(url).toString();
				}

				ui.openUrl(url);
				break;
			
			case -39:
			case -2:
				if (this.selectedIndex >= this.selectableItems.size() - 1) {
					break;
				}

				line = (WrappedLine) this.selectableItems.elementAt(++this.selectedIndex);
				if (this.posY + line.end < this.posY + this.height) {
					this.selected = line;
					this.screen.repaint();
					return true;
				}
				break;
			
			case -38:
			case -1:
				if (this.selectedIndex <= 0) {
					break;
				}

				line = (WrappedLine) this.selectableItems.elementAt(--this.selectedIndex);
				if (this.posY + line.end >= this.posY) {
					this.selected = line;
					this.screen.repaint();
					return true;
				}
				break;
			}

			return false;
		}
	}

	protected final boolean onKeyRelease(int keyCode) {
		return false;
	}

	protected final boolean onPointerReleased(int x, int y) {
		Object obj;
		for (int i = this.items.size() - 1; i >= 0; --i) {
			WrappedLine line;
			if ((obj = this.items.elementAt(i)) instanceof WrappedLine
					&& (line = (WrappedLine) obj).hyphenated
					&& (x > this.posX + line.start && x < this.posX + this.width)
					&& (y > this.posY + line.end && y < this.posY + line.width)) {
				this.selectedIndex = this.selectableItems.indexOf(line);
				this.selected = line;
				StringBuffer trimmed;
				for (int j = (trimmed = new StringBuffer(line.buffer.toString())).length() - 1; j >= 0; --j) {
					char ch;
					if ((ch = trimmed.charAt(j)) == '\u0000' || ch == '\u0001') {
						trimmed.deleteCharAt(j);
					}
				}

				String url;
				if (!(url = trimmed.toString()).startsWith("http://") && !url.startsWith("https://")) {
					url = (new StringBuffer("http://")).append(url).toString();
				}

				ui.openUrl(url);
				this.screen.repaint();
				return true;
			}
		}

		return false;
	}

	// splits the text into plain runs and link runs
	public final void appendText(String str, int color) {
		String replaced = str.replace('\r', '\n');
		synchronized (lock) {
			while (replaced.length() > 0) {
				int idx = replaced.indexOf("http://");
				String prefix;
				int other = replaced.indexOf("https://");
				// The earliest of the http, https and www links comes first.
				if (idx == -1 || (other != -1 && other < idx)) {
					idx = other;
				}

				other = replaced.indexOf("www.");
				if (idx == -1 || (other != -1 && other < idx)) {
					idx = other;
				}

				if (idx == -1) {
					prefix = "wap.";
					idx = replaced.indexOf(prefix);
					if (idx > 0) {
						char previous;
						if ((previous = replaced.charAt(idx - 1)) != '\n' && previous != ' ') {
							idx = -1;
						}
					}
				}

				if (idx == -1) {
					break;
				}

				this.addParagraph(replaced.substring(0, idx), color, false);

				String rest = replaced.substring(idx);
				idx = rest.indexOf(' ');
				int newline;
				if ((newline = rest.indexOf('\n')) != -1 && (idx < 0 || newline < idx)) {
					idx = newline;
				}

				if (idx == -1) {
					idx = rest.length();
				}

				String link = rest.substring(0, idx);
				this.addParagraph(link, -1, true);
				if (idx != rest.length()) {
					replaced = rest.substring(idx);
				} else {
					replaced = "";
				}
			}

			if (replaced.length() > 0) {
				this.addParagraph(replaced, color, false);
			}

			this.updateHeight();
		}
		if (this.sized) {
			this.screen.onLayout();
			this.screen.repaint();
		}
	}

	private void addParagraph(String paragraph, int color, boolean isLink) {
		StringBuffer buffer = new StringBuffer(paragraph);
		WrappedLine line = new WrappedLine();
		if (isLink) {
			this.selected = line;
			++this.selectedIndex;
		}

		line.buffer = buffer;
		line.hyphenated = isLink;
		line.breakAt = color;
		this.items.addElement(line);
		if (isLink) {
			this.selectableItems.addElement(line);
		}

		if (this.sized) {
			this.layoutText(line, this.cursor,
					(isLink ? ScreenManager.smallUnderlineFont : ScreenManager.smallFont));
			line.width = this.lineCount * this.lineHeight;
		}
	}

	public final void appendImage(Image image, String name) {
		synchronized (lock) {
			InlineImage sprite;
			(sprite = new InlineImage()).image = image;
			sprite.name = name;
			this.items.addElement(sprite);
			if (this.sized) {
				this.layoutImage(sprite, this.cursor);
			}
		}

		if (this.sized) {
			if (this.updateHeight()) {
				this.screen.onLayout();
			}

			this.screen.repaint();
		}
	}

	public final void setText(String text) {
		synchronized (lock) {
			this.items.removeAllElements();
			this.selectableItems.removeAllElements();
			this.selected = null;
			this.selectedIndex = -1;
			WrappedLine line;
			(line = new WrappedLine()).buffer = new StringBuffer(text);
			this.items.addElement(line);
			if (this.sized) {
				this.layoutItems();
			}
		}

		if (this.sized) {

			if (this.updateHeight()) {

				this.screen.onLayout();

			}

			this.screen.repaint();

		}

	}

	public static void setMinLineHeight(int height) {
		minLineHeight = height;
	}

	public final boolean isEmpty() {
		if (this.items.size() == 0) {
			return true;
		}
		return false;
	}

	public final String getText() {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < this.items.size(); ++i) {
			Object obj;
			WrappedLine line;
			if ((obj = this.items.elementAt(i)) instanceof WrappedLine) {
				line = (WrappedLine) obj;

				for (int j = 0; j < line.buffer.length(); ++j) {
					char ch;
					if ((ch = line.buffer.charAt(j)) == '\u0000') {
						result.append(' ');
					} else if (ch != '\u0001') {
						result.append(ch);
					}
				}
			} else {
				InlineImage sprite;
				if (obj instanceof InlineImage && (sprite = (InlineImage) obj).name != null) {
					result.append(sprite.name);
				}
			}
		}

		return result.toString();
	}
}
