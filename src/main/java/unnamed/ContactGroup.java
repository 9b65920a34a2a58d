package unnamed;

import java.util.Hashtable;

/**
 * A conference: its id, name, flags and participants.
 */
public final class ContactGroup {
  public String groupId;
  public String groupName;
  public int flags;
  /**
   * Values are Options; Client casts each element to Option.
   */
  public Hashtable buddies;
  
  public ContactGroup(int flags, String groupId, String groupName) {
    this.buddies = new Hashtable();
    this.groupId = groupId;
    this.flags = flags;
    this.groupName = groupName;
  }
}
