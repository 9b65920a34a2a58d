/*
 * Text target that CharPicker fills with insertChar and then closes with finish.
 */
package unnamed;

public interface EditableText 
{
	public abstract void insertChar(char ch);

	public abstract void finish();

	public abstract void pressKey(int key);	

	public abstract void setText(String text);

	public abstract void setCaretVisible(boolean visible);
}
