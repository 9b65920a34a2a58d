package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Account
{
	/**
	 * The service is the upper bits of the id: serviceNames and statusIcons are indexed by id >>
	 * 4.
	 */
	public int id;
	public String name = "", password = "";
	public boolean online, invisible, signedIn;
	public ToggleItem item;
	public Vector ignoreList = new Vector();
	public Image avatar;

	/**
	 * The user name is used wherever an account is shown as text.
	 */
	public final String toString()
	{
		return this.name;
	}
}
