package unnamed;

import javax.microedition.lcdui.Image;

final class InlineImage
{	
	Image image;
	int x, y;
	String name;
}
