package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.Main;

/**
 * Creates the screen manager and every screen once, and is the one place that the screens, Main and
 * the server connection use to navigate and to reach the chats. The tabs of screens are the only
 * record of open chats: the roster first, then every chat and room, and the transfers screen while
 * it is shown.
 */
public final class ChatController implements ServiceConstants, CommandHandler, IntListener {
	public static final String confRequestMsg = Labels.getLabel("imMsgConfRequest");
	public static final String addRequestReceivedMsg = Labels.getLabel("listMsgAddRequest");
	public static final String addRequestSentMsg = Labels.getLabel("listMsgAddBack");
	public static final String signingInMsg = Labels.getLabel("msgSigningIn");
	public static final String authenticatingMsg = Labels.getLabel("msgAuthenticating");
	public static final String ignoreDuplicateMsg = Labels.getLabel("ignoreListMsgDuplicate");
	public static final String ignoredInListMsg = Labels.getLabel("ignoreListMsgInContacts");
	public static final String loggedOutMsg = Labels.getLabel("msgLoggedOut");
	public static final String messageMsg = Labels.getLabel("imMsgNewMessage");
	public static final String buzzMsg = Labels.getLabel("imMsgBuzz");
	public static final String confMessageMsg = Labels.getLabel("imMsgConfMessage");
	public static final String addDeclinedMsg = Labels.getLabel("listMsgRequestDeclined");
	public static final String themesApplyingMsg = Labels.getLabel("themesApplying");
	public static final String themesSavingMsg = Labels.getLabel("themesSaving");
	public static final String themeErrorMsg = Labels.getLabel("themesError");
	public static final String featureNotSupportedMsg = Labels.getLabel("errFeatureNotSupported");
	public static final String errSendFileMsg = Labels.getLabel("errSendFile");
	private static final String exitConfirmMsg = Labels.getLabel("mainConfirmExit");

	/**
	 * This is set once by ensureCreated and is null before that.
	 */
	public static ChatController instance;
	/**
	 * Indexed by service (account id >> 4), then by state: 0 available, 1 offline, 2 busy, 3 away.
	 */
	public static Image[][] statusIcons;
	/**
	 * Shared menu entries owned by the screen manager, so they reach onCommand here.
	 */
	public static TreeItem settingsCommand, exitCommand;

	public final TabBar screens;
	public final BuddyListScreen rosterScreen;
	public final ContactSearchScreen searchScreen;
	public final FileTransfersScreen transfersScreen;
	public final AccountsScreen accountsScreen;
	public final MoveBuddyScreen moveBuddyScreen;
	private final StatusForm statusForm;
	private final SettingsScreen settingsScreen;
	private final GroupMessageScreen groupMessageScreen;
	private final IgnoreListScreen ignoreListScreen;
	private final AddBuddyScreen addBuddyScreen;
	/**
	 * The contact picker of a room's invite command, and the room it invites to.
	 */
	private final Dialog picker = new Dialog();
	/**
	 * Set by showInvitePicker and read by onSelected when a contact is chosen.
	 */
	private Client inviteRoom;

	private ChatController(ScreenManager ui) {
		screens = new TabBar(ui);
		rosterScreen = new BuddyListScreen(this, screens);
		// The roster is added first and so stays tab 0.
		screens.addTab(rosterScreen);
		// The transfers screen is built here but becomes a tab only through showTransfers.
		transfersScreen = new FileTransfersScreen(screens);
		accountsScreen = new AccountsScreen(ui);
		moveBuddyScreen = new MoveBuddyScreen(ui);
		statusForm = new StatusForm(ui);
		settingsScreen = new SettingsScreen(ui);
		groupMessageScreen = new GroupMessageScreen(ui);
		ignoreListScreen = new IgnoreListScreen(ui);
		searchScreen = new ContactSearchScreen(ui);
		addBuddyScreen = new AddBuddyScreen(ui);
		// This cancel is the picker's only command, so onCommand treats every unmatched command as
		// it.
		picker.setDefaultCommand(new TreeItem(picker, Labels.getLabel("shGUICmdCancel")));
		picker.setCommandListener(this);
		// A chosen contact arrives through onSelected, and the cancel through onCommand.
		picker.setSelectionListener(this);
	}

	/**
	 * Runs once. The status icons and the two shared commands must exist before the screens are
	 * built, and the sized screen manager before all. The splash stays until a theme is loaded.
	 */
	public static void ensureCreated(int fontLevel) {
		// Later calls return at once, so their fontLevel is ignored.
		if (instance != null) {
			return;
		}
		ScreenManager ui = new ScreenManager(Main.instance);
		ui.setFontLevel(fontLevel);
		// The fonts exist only once the manager is sized, and the tab bar measures with them.
		ui.setSize(ScreenManager.getCanvas().getWidth(), ScreenManager.getCanvas().getHeight());
		settingsCommand = new TreeItem(ui, Labels.getLabel("mainCmdSettings"));
		exitCommand = new TreeItem(ui, Labels.getLabel("mainCmdExit"));
		// Six services of four states, service by service, each image framed as in the smiley packs.
		RecordStoreHelper pack = new RecordStoreHelper(ui.getClass().getResourceAsStream("/res/img/status.pak"));
		// i >> 2 is the service and i & 3 the state: i = 9 fills statusIcons[2][1].
		statusIcons = new Image[6][4];
		for (int i = 0; i < 24; i++) {
			statusIcons[i >> 2][i & 3] = pack.readImage();
		}
		// instance is assigned before the canvas is shown, so its events find the controller
		// built.
		ui.setCommandListener(instance = new ChatController(ui));
		ScreenManager.showCanvas();
	}

	public static void showLoginError(Account acc, String error) {
		// The account row is refreshed before the alert appears.
		AccountsScreen.updateAccount(acc);
		// The alert reads "<service> (<name>): <error>".
		ScreenManager.showAlert(serviceNames[acc.id >> 4] + " (" + acc.name + "): " + error);
	}

	public final void showAccounts() {
		Component.ui.setScreen(accountsScreen);
	}

	public final void showRoster() {
		screens.selectTabItem(rosterScreen);
	}

	public final void showMainList() {
		Component.ui.setScreen(screens);
	}

	public final void showProfile() {
		Component.ui.setScreen(statusForm);
	}

	public final void showMoveBuddy() {
		Component.ui.setScreen(moveBuddyScreen);
	}

	/**
	 * Shows the transfers screen, adding its tab when it is not there.
	 */
	public final void showTransfers() {
		if (!screens.containsTab(transfersScreen)) {
			screens.addTab(transfersScreen);
		}
		screens.selectTabItem(transfersScreen);
		showMainList();
	}

	public final void showGroupMessage(Vector groups) {
		groupMessageScreen.setGroups(groups);
	}

	public final void showIgnoreList(Account acc) {
		ignoreListScreen.loadAccount(acc);
	}

	public final void showSearch() {
		searchScreen.reset();
		Component.ui.setScreen(searchScreen);
	}

	/**
	 * The add-buddy form; accountId -1 offers the groups of every account.
	 */
	public final void showAddBuddy(Vector groups, String name, int accountId) {
		addBuddyScreen.open(groups, name, accountId);
		Component.ui.setScreen(addBuddyScreen);
	}

	/**
	 * Asks for a contact id and opens a conversation with it on the account of the selected group.
	 */
	public final void openConversation() {
		GroupEntry group = (GroupEntry) rosterScreen.getSelectedGroup();
		// The prompt is shown even with no group selected. The id is then dropped.
		String id = new InputDialog().promptText(Labels.getLabel("listOpenConvTitle"), "");
		// A cancelled prompt gives null. A null or empty id opens nothing.
		if (group != null && id != null && id.length() > 0) {
			Main.instance.openChat(group.info.accountId, id);
		}
	}

	/**
	 * Creates a group on the account of the selected group. It is local until a buddy is moved into
	 * it.
	 */
	public final void createGroup() {
		GroupEntry group = (GroupEntry) rosterScreen.getSelectedGroup();
		String name = new InputDialog().promptText(Labels.getLabel("listCmdGroupCreate"), "");
		if (group != null && name != null && name.length() > 0) {
			rosterScreen.ensureGroup(group.info.accountId, name);
			rosterScreen.updateMetrics();
		}
	}

	public final void onCommand(TreeItem command) {
		if (command == settingsCommand) {
			settingsScreen.onShow();
			// The answer fills the theme list through setServerItems.
			if (Main.isConnected()) {
				Main.session.requestThemeList();
			}
		} else if (command == exitCommand) {
			// Exits at once unless confirmExit is "true". Otherwise it exits only when askYesNo
			// returns 0.
			if (!Main.settings.get("confirmExit").equals("true") || ScreenManager.askYesNo(exitConfirmMsg) == 0) {
				Main.instance.destroyApp(true);
			}
		} else {
			// the picker's cancel command
			picker.hide();
		}
	}

	public final Client findChat(Buddy c) {
		for (int i = 0; i < screens.getTabCount(); i++) {
			Container tab = screens.getTab(i);
			// Only one-to-one chats have a buddy, so rooms are passed over.
			if (tab instanceof Client && ((Client) tab).getBuddy() != null && ((Client) tab).getBuddy().matches(c)) {
				return (Client) tab;
			}
		}
		return null;
	}

	/**
	 * A new chat is added as a tab and announced to the server, but not selected.
	 */
	public final synchronized Client getOrCreateChat(Buddy c) {
		Client chat = findChat(c);
		if (chat == null) {
			chat = new Client(screens, c, null, Main.findAccount(c.accountId));
			chat.setCaption(c.displayName);
			chat.setStatus(null);
			screens.addTab(chat);
			// The server is told only while connected and while this account is signed in.
			if (Main.isConnected() && Main.findAccount(c.accountId).signedIn) {
				Main.session.sendChatOpened(c.accountId, c.userName);
			}
		}
		return chat;
	}

	/**
	 * The conference's flags hold its account id.
	 */
	public final synchronized Client getOrCreateRoom(Conference conf) {
		for (int i = 0; i < screens.getTabCount(); i++) {
			Container tab = screens.getTab(i);
			// Rooms are matched by the identity of the Conference object, not by its id or name.
			if (tab instanceof Client && ((Client) tab).getGroup() == conf) {
				return (Client) tab;
			}
		}
		Client room = new Client(screens, null, conf, Main.findAccount(conf.flags));
		room.setCaption(conf.groupName);
		screens.addTab(room);
		return room;
	}

	/**
	 * Offers the roster contacts of the account; the one chosen is invited to the room.
	 */
	public final void showInvitePicker(int accountId, Client room) {
		inviteRoom = room;
		picker.clearItems(false);
		for (int i = 0; i < rosterScreen.items.size(); i++) {
			Object row = rosterScreen.items.elementAt(i);
			// Only contact rows of this account are offered. Other kinds of row are skipped.
			if (row instanceof IconListItem && ((IconListItem) row).item.accountId == accountId) {
				// New rows wrap the same contact, so the roster keeps its own rows.
				picker.insertItem(new IconListItem(((IconListItem) row).item), false);
			}
		}
		picker.show();
	}

	public final void onSelected(int index) {
		picker.hide();
		// The invite goes to the room passed to the last showInvitePicker.
		inviteRoom.invite(((IconListItem) picker.getSelectedItem()).item);
	}

	/**
	 * Drops the cached avatars (keyed by account id and name) that no open chat or room and no own
	 * account uses.
	 */
	public final void pruneImages() {
		Hashtable used = new Hashtable();
		for (int i = 0; i < Main.accounts.size(); i++) {
			Account acc = (Account) Main.accounts.elementAt(i);
			// Keys join the account id and the name with no separator: id 17 and "bob" give
			// "17bob".
			used.put("" + acc.id + acc.name, acc);
		}
		for (int i = 0; i < screens.getTabCount(); i++) {
			Container tab = screens.getTab(i);
			if (tab instanceof Client) {
				Buddy buddy = ((Client) tab).getBuddy();
				if (buddy != null) {
					used.put("" + buddy.accountId + buddy.userName, buddy);
				} else {
					// A tab without a buddy is a room, and every member of it counts as in use.
					Enumeration e = ((Client) tab).getGroup().buddies.elements();
					while (e.hasMoreElements()) {
						Buddy member = (Buddy) e.nextElement();
						used.put("" + member.accountId + member.userName, member);
					}
				}
			}
		}
		Enumeration keys = Main.instance.avatars.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (!used.containsKey(key)) {
				Main.instance.avatars.remove(key);
			}
		}
	}

	/**
	 * The small avatar goes to the message blocks of every chat and room of the contact's account,
	 * while avatars are shown in chats.
	 */
	public final void setAvatarFor(Buddy c, Image img) {
		// Nothing is updated while the imAvatars setting is not "true".
		if (!Main.settings.get("imAvatars").equals("true")) {
			return;
		}
		for (int i = 0; i < screens.getTabCount(); i++) {
			Container tab = screens.getTab(i);
			if (tab instanceof Client) {
				Client chat = (Client) tab;
				// A room carries its account id in flags, and a chat carries it in its buddy.
				if ((chat.getBuddy() != null ? chat.getBuddy().accountId : chat.getGroup().flags) == c.accountId) {
					chat.updateAvatar(c.userName, img);
				}
			}
		}
	}

	public final void setContactAvatar(Buddy c, Image img) {
		// Only an open one-to-one chat with c is changed. Without one the image is dropped.
		Client chat = findChat(c);
		if (chat != null) {
			chat.setAvatar(img);
		}
	}

	/**
	 * Connected state.
	 */
	public final void showConnected() {
		accountsScreen.setConnected();
		rosterScreen.enableCommands();
	}

	/**
	 * Disconnected state: the roster is cleared and the accounts screen shown. Chat tabs stay open
	 * and are announced again on the next sign-in.
	 */
	public final void showDisconnected() {
		accountsScreen.setDisconnected();
		rosterScreen.clearRoster();
		searchScreen.removeAccount(-1);
		showAccounts();
	}

	/**
	 * Removes a signed-off account from the roster, its submenus and the search list.
	 */
	public final void removeAccount(Account acc) {
		// Groups, then menu entries, then search results are removed, and the accounts row is
		// refreshed last.
		rosterScreen.removeAccountGroups(acc.id);
		rosterScreen.removeAccountMenuItems(acc);
		searchScreen.removeAccount(acc.id);
		AccountsScreen.updateAccount(acc);
	}

	/**
	 * c.status already holds the new state; prevState is the one before.
	 */
	public final void updateStatus(Buddy c, int prevState) {
		rosterScreen.setBuddyStatus(c, prevState);
		Client chat = findChat(c);
		// A contact with no open chat only changes in the roster.
		if (chat != null) {
			chat.setStatus(null);
		}
	}

	/**
	 * The theme list: parts[0] is the count, then count pairs of name (sent back on selection) and
	 * display text.
	 */
	public final void setServerItems(int count, String[] parts) {
		settingsScreen.clearItems(false);
		for (int k = 0; k < count; k++) {
			// Entry k reads parts[2k+1] and parts[2k+2]: k = 1 uses parts[3] and parts[4]. parts
			// needs 2 * count + 1 elements.
			settingsScreen.insertItem(new NamedItem(parts[1 + 2 * k], parts[2 + 2 * k]), false);
		}
		settingsScreen.repaint();
	}

	/**
	 * Width, height, colours, alpha levels, pointer support and font height of the display.
	 */
	public final int[] getLayoutMetrics() {
		ScreenManager ui = Component.ui;
		// The order is fixed. Slot 4 is 1 when the canvas has pointer events and 0 otherwise.
		return new int[] { ui.getWidth(), ui.getHeight(), ScreenManager.display.numColors(), ScreenManager.display.numAlphaLevels(),
				ScreenManager.getCanvas().hasPointerEvents() ? 1 : 0, ScreenManager.normalFont.getHeight() };
	}
}
