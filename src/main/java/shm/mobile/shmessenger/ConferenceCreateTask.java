/*
 * Asks the user whether to join a conference and records the answer. The inviter is shown by the
 * display name of the buddy stored under the chat id plus the participant string, or by that raw
 * string if no buddy is found. Accepting creates a numbered Conference, stores it and opens its
 * room. The answer is sent to the server in every case.
 */
package shm.mobile.shmessenger;

import unnamed.ChatController;
import unnamed.Conference;
import unnamed.Labels;
import unnamed.Buddy;
import unnamed.ScreenManager;

final class ConferenceCreateTask implements Runnable {
    /**
     * Main instance whose buddy table, conference table and counter are reached through Main's
     * static accessors.
     */
    private Main owner;
    private final String key;
    private final String label;
    private final int chatId;
    private final String chatName;

    ConferenceCreateTask(final Main owner, final int chatId, final String participants, final String label, final String chatName) {
        super();
        this.owner = owner;
        this.key = participants;
        this.label = label;
        this.chatId = chatId;
        this.chatName = chatName;
    }

    public final void run() {
        // Buddies are keyed by chat id followed by the participant string.
        Buddy option = (Buddy) Main.getBuddies(owner).get(new StringBuffer(String.valueOf(chatId)).append(this.key).toString());
        // No buddy under that key means the raw participant string is shown instead.
        final String originalLabel = ((option == null) ? this.key : option.displayName);
        final int measureText = ScreenManager
            .askYesNo(Labels.formatLabel(ChatController.confRequestMsg, new String[] { originalLabel, this.label }));
        // Only 0 from askYesNo is handled as acceptance; any other value skips creating the
        // conference.
        if (measureText == 0) {
            // The counter is raised before the title is built, so with 2 stored the new room is
            // titled "(Conf 3)".
            final int count = Main.getConferenceCount(owner) + 1;
            Main.setConferenceCount(owner, count);
            Conference conference = new Conference(chatId, chatName, new StringBuffer("(Conf ").append(count).append(")").toString());
            // Stored under the chat id followed by the chat name, e.g. 5 and "team" give "5team".
            Main.getConferences(owner).put(new StringBuffer(String.valueOf(this.chatId)).append(this.chatName).toString(), conference);
            Main.ui.getOrCreateRoom(conference).show();
        }
        // Sent for both outcomes, carrying askYesNo's raw result as the answer.
        Main.session.sendConferenceAnswer(chatId, this.chatName, key, measureText);
    }
}
