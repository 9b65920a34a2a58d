/*
 * Form for moving a buddy into another group of its account. open fills a drop-down with those
 * groups and sets a heading naming the buddy. Move then sends the request to the session, updates
 * the roster locally and returns to the main list, while Cancel, the default command, only
 * returns. open must run before Move, because the command reads the buddy and source group that
 * open stores.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Main;

public final class MoveBuddyScreen extends ScrollPanel implements CommandHandler {
  private DropDownList buddyList;
  private MessageTextView header;
  private final TreeItem moveCommand = new TreeItem(this, Labels.getLabel("moveBuddyCmdMove"));
  private final TreeItem cancelCommand = new TreeItem(this, Labels.getLabel("shGUICmdCancel"));
  private final String titleText = Labels.getLabel("moveBuddyTitle");
  private final String labelText = Labels.getLabel("moveBuddyLabel");
  private Buddy buddy;
  private String sourceGroup;
  
  public MoveBuddyScreen(Container container) {
    super(container, new FormLayout());
    setCaption(titleText);
    this.header = new MessageTextView(this);
    this.header.disableFocus();
    this.buddyList = new DropDownList(this);
    addItem(this.header);
    addItem(this.buddyList);
    addCommand(this.moveCommand);
    setDefaultCommand(this.cancelCommand);
    setCommandListener(this);
  }
  
  public final void open(Vector groups, String source, Buddy buddy) {
    this.sourceGroup = source;
    this.buddy = buddy;
    this.header.setText(Labels.formatLabel(this.labelText, new String[] { buddy.displayName }));
    this.buddyList.clearItems();
    for (int i = 0; i < groups.size(); i++) {
      GroupInfo group;
      // Only groups whose id equals the buddy's account id are listed, and the source group is not
      // filtered out.
      if ((group = ((GroupEntry)groups.elementAt(i)).info).id == buddy.accountId)
        this.buddyList.addItem(group.name); 
    } 
    setFocusedItem(this.buddyList);
  }
  
  public final void onCommand(TreeItem command) {
    if (command.equals(this.moveCommand)) {
      String destGroup = (String)this.buddyList.getSelectedItem();
      // The server request and the local roster move use the same source group and chosen
      // destination name.
      Main.session.sendMoveBuddy(this.buddy.accountId, this.buddy.userName, this.sourceGroup, destGroup);
      ChatController.instance.rosterScreen.moveBuddy(this.buddy, this.sourceGroup,
                                                     destGroup);
      ChatController.instance.showMainList();
    } else if (command.equals(this.cancelCommand)) {
      ChatController.instance.showMainList();
    } 
  }
}
