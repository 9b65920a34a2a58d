/*
 * Draws a vertical scroll track and thumb from a three-part image, and turns pointer gestures into
 * scroll amounts for its owner. setBounds fixes the geometry and thumb length, and setScrollOffset
 * tracks the owner's position. Pointer input runs onPress, onDrag, then flingTo. A press halts any
 * fling, a drag scrolls by 1.5 times the motion at most every 50 ms, and a release soon after a
 * drag starts a fling. All bars share one FlingThread, started when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollBar
{
	/**
	 * trackLength excludes the 16 pixels of end caps. paint moves the thumb down as scrollOffset
	 * grows more negative.
	 */
	private int left, top, trackLength, scrollOffset, thumbLength, lastPosition;
	private int maxScroll, viewLength;
	private int flingSpeed;
	private long lastTickTime;
	private InputHandler owner;
	private static FlingThread flingThread;

	static
	{
		(flingThread = new FlingThread()).start();
	}

	public ScrollBar(InputHandler owner)
	{
		this.owner = owner;
	}

	final void setBounds(int left, int top, int height, int viewLength, int maxScroll, int scrollOffset)
	{
		height -= 16;
		this.left = left;
		this.top = top;
		this.trackLength = height;
		this.maxScroll = maxScroll;
		this.scrollOffset = scrollOffset;
		this.viewLength = viewLength;
		// The thumb is the view's share of the track plus 16 for its caps; for example, height 216
		// becomes 200, and with view 100 and maxScroll 400 that gives 200*100/400 + 16 = 66.
		// maxScroll must be non-zero.
		this.thumbLength = (height * viewLength) / maxScroll + 16;
	}

	final void setScrollOffset(int scrollOffset)
	{
		this.scrollOffset = scrollOffset;
	}

	final void paint(Graphics g)
	{
		drawTrack(g, Theme.scrollTrack, left, top, trackLength + 16);

		// With trackLength 200, maxScroll 400 and offset -200, the thumb is drawn 100 pixels below
		// the top.
		if(maxScroll > viewLength)
			drawTrack(g, Theme.scrollThumb, left, top - (scrollOffset * trackLength) / maxScroll, thumbLength);
	}

	/**
	 * The image has an 8-row top cap at row 0, a middle strip from row 8 and a bottom cap at row
	 * 68. Height includes both caps, so the middle is tiled in pieces of at most 60 rows; for
	 * example, a height of 146 draws 60, 60 and 10.
	 */
	private static void drawTrack(Graphics g, Image track, int x, int y, int height)
	{
		// Draw top.
		g.drawRegion(track, 0, 0, 4, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

		y += 8;
		height -= 16;

		// Draw middle.
		for(int thisHeight = 0; height > 0; height -= thisHeight)
		{
			thisHeight = height > 60 ? 60 : height;
			g.drawRegion(track, 0, 8, 4, thisHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			y += thisHeight;
		}

		// Draw bottom.
		g.drawRegion(track, 0, 68, 4, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	final void onPress(int position)
	{
		lastPosition = position;
		synchronized(flingThread)
		{
			// Zeroing the shared velocity under its lock halts any fling in progress.
			flingThread.velocity = 0;
		}
	}

	final void onDrag(int position)
	{
		// Handle at most one drag update every 50 ms
		if(System.currentTimeMillis() >= lastTickTime + 50)
		{
			lastTickTime = System.currentTimeMillis();

			// Drag one and a half pixels for each pixel of pointer motion
			flingSpeed = (3 * (position - lastPosition)) / 2;

			owner.scroll(flingSpeed);
			lastPosition = position;
		}
	}

	final void flingTo(int position)
	{
		// Only fling if the pointer was dragged recently.
		if(System.currentTimeMillis() < lastTickTime + 200)
		{
			// Uses the last drag's speed, or 1.5 times the motion since the last handled drag when
			// that speed was 0.
			flingThread.fling(owner, (flingSpeed == 0) ? (3 * (position - lastPosition)) / 2 : flingSpeed);
		}
	}
}
