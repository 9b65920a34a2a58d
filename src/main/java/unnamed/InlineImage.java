/*
 * Holds one image shown within text, with its size and name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class InlineImage
{	
	Image image;
	int width, height;
	String name;
}
