package unnamed;

import javax.microedition.lcdui.Image;

final class Sprite2
{	
	Image image;
	int width, height;
	String name;
}
