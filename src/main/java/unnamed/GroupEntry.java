package unnamed;

/**
 * A group header row of the buddy list, carrying its GroupInfo.
 */
public final class GroupEntry extends ListGroup {
	public GroupInfo info;

	public GroupEntry(GroupInfo info) {
		// The header only gets the name string, so a later change to info.name does not reach it.
		super(info.name);
		this.info = info;
	}
}
