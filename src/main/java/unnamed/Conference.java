package unnamed;

import java.util.Hashtable;

/**
 * A conference: its id, name, account id and participants.
 */
public final class Conference {
  public String groupId;
  public String groupName;
  public int accountId;
  /**
   * Values are Buddies; Client casts each element to Buddy.
   */
  public Hashtable buddies;
  
  public Conference(int accountId, String groupId, String groupName) {
    this.buddies = new Hashtable();
    this.groupId = groupId;
    this.accountId = accountId;
    this.groupName = groupName;
  }
}
