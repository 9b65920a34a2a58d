package shm.mobile.shmessenger;

import unnamed.ChatController;
import unnamed.Conference;
import unnamed.Labels;
import unnamed.Buddy;
import unnamed.ScreenManager;

/**
 * Asks the user to join a conference and reports the choice to the server.
 */
final class ConferenceCreateTask implements Runnable {
    private Main owner;
    private final String inviterId;
    private final String message;
    private final int accountId;
    private final String conferenceId;

    ConferenceCreateTask(final Main owner, final int accountId, final String inviterId, final String message, final String conferenceId) {
        super();
        this.owner = owner;
        this.inviterId = inviterId;
        this.message = message;
        this.accountId = accountId;
        this.conferenceId = conferenceId;
    }

    public final void run() {
        // Buddies are keyed by account id followed by the user name.
        Buddy option = (Buddy) Main.getBuddies(owner).get(new StringBuffer(String.valueOf(accountId)).append(this.inviterId).toString());
        // Falls back to the inviter's user name when the option is not known.
        final String originalLabel = ((option == null) ? this.inviterId : option.displayName);
        final int measureText = ScreenManager
            .askYesNo(Labels.formatLabel(ChatController.confRequestMsg, new String[] { originalLabel, this.message }));
        if (measureText == 0) {
            // The count only grows, so each accepted conference gets a distinct "(Conf n)" title.
            final int count = Main.getConferenceCount(owner) + 1;
            Main.setConferenceCount(owner, count);
            Conference conference = new Conference(accountId, conferenceId, new StringBuffer("(Conf ").append(count).append(")").toString());
            // Conferences are keyed by account id followed by the conference id.
            Main.getConferences(owner).put(new StringBuffer(String.valueOf(this.accountId)).append(this.conferenceId).toString(), conference);
            Main.ui.getOrCreateRoom(conference).show();
        }
        // The answer is sent whether or not the request was accepted.
        Main.session.sendConferenceAnswer(accountId, this.conferenceId, inviterId, measureText);
    }
}
