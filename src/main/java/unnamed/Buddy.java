package unnamed;

/**
 * A buddy of an account; status starts at 1 (offline) and displayName starts as the user name given
 * at construction.
 */
public final class Buddy {
	public String userName;
	public String displayName;
	public int accountId;
	public int status;
	public boolean notInList;

	public Buddy(int accountId, String userName) {
		this.userName = userName;
		displayName = userName;
		this.accountId = accountId;
		this.status = 1;
	}

	/**
	 * Equal only when both user name and account id match; a null user name on the argument throws.
	 */
	public final boolean matches(Buddy other) {
		// Display name, status and notInList play no part, so a renamed buddy still matches.
		return other.userName.equals(userName) && other.accountId == accountId;
    }
}
