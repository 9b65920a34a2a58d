package unnamed;

/**
 * The data of one roster group: id and accountId are both the account id.
 */
public final class GroupInfo {
	public int id;
	public String name;
	public int accountId;
	public int onlineCount;

	/**
	 * accountId is not set here and stays 0 until it is assigned.
	 */
	public GroupInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
