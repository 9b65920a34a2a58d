package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Callbacks from the server connection's packet router to the MIDlet, one per incoming packet
 * type that the user interface handles.
 */
public interface HandlerUIIFace {
	void onConnectionError(String localizedError);

	void onContactsList(int accountId, String contactId, String[] p);

	void onMessageReceived(int accountId, String contact, String text, long timestamp);

	void onBuzz(int accountId, String buddyId);

	void onStatusText(int id, String buddyId, String status);

	void onPresenceChanged(int accountId, String buddyId, int state);

	void onAddRequest(int accountId, String buddyId, String displayName, String message);

	void onContactAdded(int id, String name, String label, int state, String rawName);

	void onContactRemoved(int id, String name);

	void onProfileChanged(int id, String name, String profileText);

	void onAvatarReceived(int id, String name, Image avatar);

	void updateAvatar(int id, String name);

	void onDisconnected(int accountId);

	void onConferenceMessage(int accountId, String conferenceId, String subject, String text);

	void onConferenceAlert(int accountId, String buddyId, String alert);

	void onConferenceMember(int accountId, String conferenceId, String subject, int state);

	void onConferenceInvite(int accountId, String conferenceId, String inviterId, String message);
}
