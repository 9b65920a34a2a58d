package unnamed;

import java.util.Hashtable;

/**
 * A conference: its id, name, flags and participants.
 */
public final class Conference {
  public String groupId;
  public String groupName;
  /**
   * ChatController reads flags as the conference's account id, both to find the account and to
   * match avatars.
   */
  public int flags;
  /**
   * Values are Buddies; Client casts each element to Buddy.
   */
  public Hashtable buddies;
  
  public Conference(int flags, String groupId, String groupName) {
    this.buddies = new Hashtable();
    this.groupId = groupId;
    this.flags = flags;
    this.groupName = groupName;
  }
}
