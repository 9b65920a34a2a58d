package shm.mobile.shmessenger;

import unnamed.ChatController;
import unnamed.Labels;
import unnamed.Buddy;
import unnamed.ScreenManager;

/**
 * Asks the user whether to accept an add request and sends the answer; on acceptance it also
 * offers to add the requester back.
 */
final class ContactAddTask implements Runnable {
    private final String userName;
    private final String displayName;
    private final String message;
    private final int accountId;

    ContactAddTask(final String userName, final String displayName, final String message, final int accountId) {
        this.userName = userName;
        this.displayName = displayName;
        this.message = message;
        this.accountId = accountId;
    }

    public final void run() {
        // Shows just the user name when it equals the display name, otherwise "display (user)".
        final String s = (this.userName.equals(this.displayName))
            ? this.userName
            : new StringBuffer(String.valueOf(this.displayName)).append(" (").append(this.userName).append(")")
                .toString();
        final int measureText = ScreenManager
            .askYesNo(Labels.formatLabel(ChatController.addRequestReceivedMsg, new String[] { s, this.message }));
        // The reply is sent whatever the choice; 0 from askYesNo is the accept answer.
        Main.session.sendAddAnswer(this.accountId, this.userName, measureText);
        // Offers adding back only when the request was accepted and the user is not yet in the
        // list.
        if (measureText == 0
            && Main.ui.rosterScreen.findItem(new Buddy(this.accountId, this.userName)) == null
            && ScreenManager.askYesNo(Labels.formatLabel(ChatController.addRequestSentMsg, new String[] { s })) == 0) {
            Main.ui.showAddBuddy(Main.ui.rosterScreen.getGroups(), this.userName, this.accountId);
        }
    }
}
