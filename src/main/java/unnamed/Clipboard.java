package unnamed;

/**
 * Holds null until the first copy; each copy overwrites the previous text.
 */
public final class Clipboard
{
	// Text stored by the copy command
	public static String text;
}
