/*
 * Shows a received contact-add request and sends the user's yes/no answer at once. After a yes,
 * the user is offered adding the contact back, but only if no matching buddy is on the roster; a
 * second yes opens the add-buddy screen.
 */
package shm.mobile.shmessenger;

import unnamed.ChatController;
import unnamed.Labels;
import unnamed.Buddy;
import unnamed.ScreenManager;

final class ContactAddTask implements Runnable {
    private final String userName;
    private final String displayName;
    private final String status;
    private final int contactId;

    ContactAddTask(final String userName, final String displayName, final String status, final int contactId) {
        this.userName = userName;
        this.displayName = displayName;
        this.status = status;
        this.contactId = contactId;
    }

    public final void run() {
        // The name is shown once when both are equal; otherwise, e.g. "bob" with display name "Bob
        // B" gives "Bob B (bob)".
        final String s = (this.userName.equals(this.displayName))
            ? this.userName
            : new StringBuffer(String.valueOf(this.displayName)).append(" (").append(this.userName).append(")")
                .toString();
        final int measureText = ScreenManager
            .askYesNo(Labels.formatLabel(ChatController.addRequestReceivedMsg, new String[] { s, this.status }));
        // The answer goes out before any roster check, whatever the user chose.
        Main.session.sendAddAnswer(this.contactId, this.userName, measureText);
        // The && chain short-circuits, so the second prompt appears only after a yes and when the
        // roster has no item for this id and name.
        if (measureText == 0
            && Main.ui.rosterScreen.findItem(new Buddy(this.contactId, this.userName)) == null
            && ScreenManager.askYesNo(Labels.formatLabel(ChatController.addRequestSentMsg, new String[] { s })) == 0) {
            Main.ui.showAddBuddy(Main.ui.rosterScreen.getGroups(), this.userName, this.contactId);
        }
    }
}
