/*
 * Popup grid of punctuation characters, picked by keys or touch and inserted into an EditableText.
 * setSize computes the cell size, columns and rows, which setLocation then needs to center the
 * grid and place the panel at the bottom; open sets the target before any key or tap uses it. A
 * pick inserts the character, calls finish and pops the dialog.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CharPicker extends Component 
{	
	private static final String selectLabel = Labels.getLabel("shGUICmdSelect");
	private static final String cancelLabel = Labels.getLabel("shGUICmdCancel");

	private int panelHeight, rows, columns;
	private char[] chars =
	{
		'.', ',', '\'', '?', '!', '"', '-', '(', ')', '@',
		'/', ':', '_', ';', '+', '&', '%', '*', '=', '<',
		'>', '$', '[', ']', '{', '}', '\\', '~', '^', '#', '|'
	};

	private int cellWidth, cellHeight, selCol, selRow, gridX;
	private EditableText target;

	protected CharPicker()
	{
		super(Component.ui);
	}

	protected final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;

		// With a 10 px 'M' on a 240 px area, cells are 14 wide, 236 / 14 gives 16 columns, and the
		// 31 characters need 2 rows.
		cellWidth = ScreenManager.mediumBoldFont.charWidth('M') + 4;
		columns = (this.width - 4) / cellWidth;
		rows = chars.length / columns;
		
		if (chars.length % columns != 0)
			rows++;

		cellHeight = ScreenManager.mediumBoldFont.getHeight() + 4;

		panelHeight = rows * cellHeight + 10;
		sized = true;
	}

	protected final void setLocation(int x, int y)
	{
		// In that case 16 columns of 14 px leave 16 px spare, so gridX = x + 8.
		gridX = x + (width - cellWidth * columns) / 2;
		// the picker sits at the bottom of the available area
		super.setLocation(x, y + height - panelHeight);
	}
	
	final protected boolean handleKey(int keyCode)
	{
		if (keyHandler != null && keyHandler.onKeyPressed(keyCode))
			return true;
		
		// Every path returns true, so each key counts as handled.
		if (keyCode == -7)
		{
			Component.ui.popDialog(this);
			return true;
		}
		else if (keyCode == -5 || keyCode == -6 || keyCode == -42 || keyCode == Canvas.KEY_NUM5)
		{
			target.insertChar (chars[selRow * columns + selCol]);
			target.finish ();
			Component.ui.popDialog(this);
			return true;
		}
		else if (keyCode == -3 || keyCode == -38 || keyCode == Canvas.KEY_NUM4)
			selCol--;
		else if (keyCode == -4 || keyCode == -39 || keyCode == Canvas.KEY_NUM6)
			selCol++;
		else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2)
			selRow--;
		else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8)
			selRow++;
		
		// Moves wrap across row ends and from the last row to the first. A cell past the last
		// character resets the selection: with 16 columns, moving right from index 30 lands on 31
		// and returns to 0, 0.
		if (selCol < 0)
		{
			selRow--;
			selCol = columns - 1;
		}
		
		if (selCol >= columns)
		{
			selCol = 0;
			selRow++;
		}
		
		if (selRow < 0)
			selRow = rows - 1;
		
		if (selRow >= rows)
			selRow = 0;

		if (selRow * columns + selCol >= chars.length)
			selCol = selRow = 0;

		super.repaint();
		return true;
	}

	final protected boolean onPointerReleased(int x, int y)
	{
		if (y < posY)
		{
			Component.ui.popDialog(this);
			return true;
		}
		
		// Division truncates toward zero, so a tap just left of the grid also gives column 0;
		// hence the x >= gridX test below.
		int col = (x - gridX) / cellWidth;
		int row = (y - posY - 5) / cellHeight;
		int index = row * columns + col;

		// Taps beside the grid or on an empty trailing cell are ignored but still consumed.
		if (x >= gridX && col < columns && index < chars.length)
		{
			target.insertChar (chars[index]);
			target.finish();
			Component.ui.popDialog(this);
		}

		return true;
	}

	final protected void paint(Graphics g, boolean full)
	{
		ScreenManager.paintFrame(g, Theme.frameImage, posX, posY, width, panelHeight);

		g.setColor(Theme.gridColor);
		g.drawRect(gridX, posY + 5, columns * cellWidth - 1, panelHeight - 11);
		g.setFont(ScreenManager.mediumBoldFont);

		for (int row = 1; row < rows; row++)
			g.drawLine(gridX, posY + 5 + cellHeight * row, gridX + columns * cellWidth - 1, posY + 5 + cellHeight * row);

		for (int col = 1; col < columns; col++)
			g.drawLine(gridX + cellWidth * col, posY + 5, gridX + cellWidth * col, posY + 5 + cellHeight * rows - 1);

		g.setColor(Theme.highlightColor);
		// The highlight sits 1 px inside the grid lines of the selected cell.
		g.fillRect(gridX + cellWidth * selCol + 1, posY + cellHeight * selRow + 6, cellWidth - 1, cellHeight - 1);

		g.setColor(Theme.charColor);
		int i = 0;
		
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < columns; col++)
			{
				// Each character is centered in its cell by its own width, 2 px below the cell
				// top.
				g.drawChar(chars[i], gridX + cellWidth * col + (cellWidth - ScreenManager.mediumBoldFont.charWidth(chars[i])) / 2, posY + 7 + cellHeight * row, 0);
				i++;
				
				if (i >= chars.length)
					break;
			}

		Component.ui.paintCommandBar(g, CharPicker.selectLabel, CharPicker.cancelLabel);
	}

	public final void dismiss()
	{
		Component.ui.popDialog(this);
	}

	protected final void open(EditableText target)
	{
		selRow = selCol = 0;
		this.target = target;
		Component.ui.pushDialog(this);
	}

	public final void repaint()
	{
		super.repaint();
	}
}
