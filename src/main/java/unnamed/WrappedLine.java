package unnamed;

/**
 * A run of text that MessageTextView wraps at its width. startX is where the first row begins,
 * top and bottom are offsets from the view's top; color stays -1 for the theme's text colour.
 */
final class WrappedLine
{
	StringBuffer buffer;
	int startX, top, bottom, color = -1;
	boolean isLink;
}
