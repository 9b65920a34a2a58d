/*
 * Plain record for one wrapped line; breakAt starts at -1.
 */
package unnamed;

final class WrappedLine
{
	StringBuffer buffer;
	int start, end, width, breakAt = -1;
	boolean hyphenated;
}
