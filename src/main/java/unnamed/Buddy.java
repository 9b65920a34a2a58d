package unnamed;

/**
 * A selectable entry; status starts at 1 (offline) and displayName starts as the label given at
 * construction.
 */
public final class Buddy {
	public String label;
	public String displayName;
	public int accountId;
	public int status;
	public boolean selected;

	public Buddy(int id, String label) {
		this.label = label;
		displayName = label;
		this.accountId = id;
		this.status = 1;
	}

	/**
	 * Equal only when both label and id match; a null label on the argument throws.
	 */
	public final boolean matches(Buddy option) {
		return option.label.equals(label) && option.accountId == accountId;
    }
}
