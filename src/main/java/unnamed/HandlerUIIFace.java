/*
 * Declares the receiving side of incoming packets: an implementer reacts to each callback. Every
 * callback except onConnectionError names the account it concerns as its first argument, so a
 * receiver can tell the accounts apart.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Callbacks from the server connection's packet router to the MIDlet, one per incoming packet
 * type that the user interface handles.
 */
public interface HandlerUIIFace {
	/**
	 * The only callback that carries no account id.
	 */
	void onConnectionError(String localizedError);

	void onContactsList(int accountId, String groupName, String[] entries);

	void onMessageReceived(int accountId, String buddyId, String text, long timestamp);

	void onBuzz(int accountId, String buddyId);

	void onStatusText(int accountId, String buddyId, String status);

	void onPresenceChanged(int accountId, String buddyId, int state);

	void onAddRequest(int accountId, String buddyId, String displayName, String message);

	void onContactAdded(int accountId, String groupName, String buddyId, int state, String displayName);

	void onAddDeclined(int accountId, String buddyId);

	void onProfileChanged(int accountId, String buddyId, String profileText);

	/**
	 * Delivers the decoded image itself, keyed by user name rather than buddy id.
	 */
	void onAvatarReceived(int accountId, String userName, Image avatar);

	/**
	 * Carries no image, only the account and buddy.
	 */
	void updateAvatar(int accountId, String buddyId);

	void onDisconnected(int accountId);

	void onConferenceMessage(int accountId, String conferenceId, String senderId, String text);

	void onConferenceAlert(int accountId, String buddyId, String alert);

	void onConferenceMember(int accountId, String conferenceId, String buddyId, int state);

	void onConferenceInvite(int accountId, String conferenceId, String inviterId, String message);
}
