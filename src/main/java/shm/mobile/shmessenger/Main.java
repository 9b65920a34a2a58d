/*
 * Acts as the MIDlet entry point and the receiver of server events for a multi-account instant
 * messenger. startApp creates an Http object with this instance. init, on its first successful
 * run, reads device properties, loads settings and saved accounts from record stores, builds the
 * ChatController UI and applies a stored theme. One ServerConnection in the static session field
 * carries every account: syncAccounts logs in and signs in each account marked online, and the on*
 * callbacks keep the buddies and conferences maps and the chat screens in step. destroyApp writes
 * settings and accounts back in the format that loadSettings parses.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AccountsScreen;
import unnamed.ChatController;
import unnamed.Client;
import unnamed.Container;
import unnamed.Account;
import unnamed.Conference;
import unnamed.FileTransferItem;
import unnamed.HandlerUIIFace;
import unnamed.Http;
import unnamed.InputMode;
import unnamed.Labels;
import unnamed.Buddy;
import unnamed.RecordStoreHelper;
import unnamed.ScreenManager;
import unnamed.ScrollPanel;
import unnamed.ServiceConstants;
import unnamed.TaskRunner;
import unnamed.TextField;
import unnamed.Theme;

public final class Main extends MIDlet implements HandlerUIIFace, ServiceConstants  {
	/**
	 * Per-service flag masks, indexed by the service type in the upper bits of an account id (id
	 * >> 4), so six service types are covered; hasFlag tests them. Bit 64 decides whether
	 * syncAccounts requests the account's own avatar. Only the entry at index 5 has bit 64 as its
	 * sole bit, and entries 3 and 4 have no bits set.
	 */
	public static int[] accountFlags = { 0xfffff, 0x8802f, 0x886ef, 0, 0, 64 };
    /**
     * Known roster buddies, keyed by account id concatenated with user name. Entries for an
     * account are dropped when it signs out or the session resets.
     */
    private Hashtable buddies = new Hashtable();
    /**
     * Open conferences, keyed by account id concatenated with conference id, in the same way as
     * buddies.
     */
    private Hashtable conferences = new Hashtable();
    public static Main instance;
    public static ChatController ui;
    public static Hashtable settings;
    private Http initThread;  
    /**
     * Small avatar images keyed like buddies. onAvatarReceived stores only images 32 pixels wide
     * here.
     */
    public Hashtable avatars = new Hashtable();
    public Hashtable chatHistory = new Hashtable();
    /**
     * Both flags stay false until init probes the device.
     */
    public static boolean snapshotSupported, fileSupported = false;
    /**
     * Set only at the end of a successful setup, so a failed init runs the whole setup again on
     * the next call.
     */
    private boolean initialized;
    /**
     * Shared by every account; null means not connected, and isConnected and getConnType rely on
     * that.
     */
    public static ServerConnection session;
    public static String version = "", platform = "";

    /**
     * instance is set on every call, but setup runs only while initialized is false. Any throwable
     * during setup is shown in an error Alert and leaves initialized false. The descriptor check
     * after the try runs on every call.
     */
    public final void init() {
        try {
            instance = this;
            if (!initialized) {
    			String m;
    			// version stays empty when the descriptor has no MIDlet-Version.
    			if ((m = getAppProperty("MIDlet-Version")) != null) {
    				version = m;
    			}
    			
    			m = null;
    			platform = System.getProperty("microedition.platform");
    			// Probes vendor-specific system properties for a device identifier in a fixed
    			// order and keeps the first non-null one. An exception from any lookup leaves m
    			// null.
    			try {
                    System.getProperty("phone.imei");
                    if ((m = System.getProperty("com.sonyericsson.imei")) == null) {
                        m = System.getProperty("com.siemens.IMEI");
                    }
                    if (m == null) {
                        m = System.getProperty("com.nokia.mid.imei");
                    }
                    if (m == null) {
                        m = System.getProperty("com.nokia.IMEI");
                    }
                    if (m == null) {
                        m = System.getProperty("IMEI");
                    }
                    if (m == null) {
                        m = System.getProperty("com.samsung.imei");
                    }
                    if (m == null) {
                        m = System.getProperty("com.motorola.IMEI");
                    }
                    if (m == null) {
                        m = System.getProperty("com.lge.imei");
                    }
                } catch (Exception e) {
                    m = null;
                }
                // When no identifier is found, null is appended as text, e.g. a platform "X"
                // becomes "X/null".
                platform += "/" + m;

                try {
        	    	// Class.forName fails with a Throwable on devices without the file API, which
        	    	// leaves fileSupported false.
        	    	fileSupported = Class.forName("javax.microedition.io.file.FileConnection").isInterface();
                } catch (Throwable t) {
                }
                
                snapshotSupported = (System.getProperty("video.snapshot.encodings") != null);
                System.getProperty("microedition.configuration");
                // Must run before the lines below, because fontSize, sndVolume and virtualKeyboard
                // are read without null checks and rely on the defaults it fills in.
                loadSettings();
                // Reloads the bundled English labels when the stored pack has no version entry or
                // one that differs from the MIDlet version, e.g. a stored "1.2" with version
                // "1.3". The language setting is reset to match.
                if (Labels.labels.get("version") == null || !Labels.labels.get("version").equals(version)) {
                	try {
						Labels.load(getClass().getResourceAsStream("/res/l10n/labels_en.pak"));
					} catch (Exception e) {
						e.printStackTrace();
					}
                	settings.put("language", "en");
                }
                int keybType = 0;
                // A missing or non-numeric keybType falls back to 0.
                try {
                    keybType = Integer.parseInt(settings.get("keybType").toString());
                }catch(Exception e) {
                }
                InputMode.keyboardType = keybType;

    			// A half keyboard reported by the platform overrides the saved keyboard type with
    			// 2.
    			if ((m = System.getProperty("com.nokia.keyboard.type")) != null && m.equals("HalfKeyboard")) {
    				InputMode.keyboardType = 2;
    			}
                // ChatController.instance is read only after ensureCreated, which takes the saved
                // font size.
                ChatController.ensureCreated(Integer.parseInt(settings.get("fontSize").toString()));
                ui = ChatController.instance;
                // Editing is allowed only when the setting is exactly "true".
                TextField.allowEditing = settings.get("virtualKeyboard").equals("true");
                // The setting is on a 0 to 10 style scale and is multiplied by 10, so the default
                // "10" gives a volume of 100.
                ScreenManager.volume = Integer.parseInt(settings.get("sndVolume").toString()) * 10;
                byte[] theme;
                // Themes are stored per user, e.g. user "user1" gives "shmessenger.theme.user1".
                // importTheme writes records under the same name pattern.
                String name = "shmessenger.theme." + settings.get("proxyUsername");
                if ((theme = RecordStoreHelper.loadRecord(name)) != null) {
                    try {
                        // A theme that fails to load falls back to the default theme, and its
                        // record store is deleted so the next start does not try it again.
                        Theme.loadTheme(new ByteArrayInputStream(theme, 0, theme.length));
                    } catch (Exception e) {
                    	Theme.changeTheme("");
                        try {
                            RecordStore.deleteRecordStore(name);
                        } catch (Exception ex) {
                            System.err.println("Store name: " + name);
                            ex.printStackTrace();
                        }
                    }
                } else {
                	Theme.changeTheme("");
                }
                // initialized is set only after the accounts screen is shown, so any earlier
                // failure repeats the setup.
                ui.showAccounts();
                initialized = true;
			}
        } catch (Throwable t) {
        	t.printStackTrace();
            Display.getDisplay(this).setCurrent(new Alert("Init error", t.toString(), null, AlertType.ERROR));
        }
        // Exits unless both descriptor properties start with the expected decoded prefix
        String encoded = ";Tb+')(0Mc\\a]f=5";
        byte[] encodedSuffix = { 0x4D, 0x3C, 0x3C, 0x59, 0x65, 0x62, 0x19, 0x3D, 0x49, 0x6D, 0x58 };
 		String expected = AccountsScreen.decodeString(encoded.getBytes());
 		String propertySuffix = AccountsScreen.decodeString(encodedSuffix);
 		String propertyPrefix = AccountsScreen.decodeString("559dZl".getBytes());
 		String property = getAppProperty(propertyPrefix + propertySuffix);
 		String secondProperty = getAppProperty(propertyPrefix + "-1").substring(0, expected.length());
 		if (!property.startsWith(expected) || !secondProperty.startsWith(expected)) {
 			System.out.println(AccountsScreen.decodeString("8UgYXq".getBytes()));
 			notifyDestroyed();
 		}
    }
    
    /**
     * Ignores its argument and always saves and exits. Settings go first, then accounts, then the
     * session is reset, and notifyDestroyed comes last.
     */
    public final void destroyApp(boolean b) {
        ScreenManager.showProgress(Labels.getLabel("msgSavingSettings"));
        // The current credentials from the accounts screen are saved, so init finds the theme
        // record of this user on the next start.
        settings.put("proxyUsername", ui.accountsScreen.getUsername());
        settings.put("proxyPassword", ui.accountsScreen.getPassword());
        settings.put("keybType", InputMode.keyboardType + "");
        RecordStoreHelper.saveProperties("shmessenger.settings", settings);
        Hashtable h = new Hashtable();
        // Each account is stored under its index as key ("0", "1", ...) because loadSettings stops
        // at the first missing key. The id is reduced in place, e.g. 0x23 becomes (0x23 & 0xff) >>
        // 4 = 2, so the objects no longer carry runtime ids after this loop.
        for (int i = 0; i < accounts.size(); i++) {
            Account c = (Account)accounts.elementAt(i);
            c.id = (c.id & 0xff) >> 4; // keep only the service type
            // Record format: type \0 online \0 invisible \0 name \0 password. loadSettings relies on
            // the flags being single characters at fixed offsets.
            h.put("" + i, "" + c.id 
                + '\0' + (c.online ? '1' : '0') + '\0' + (c.invisible ? '1' : '0') + '\0' + c.name + '\0' + c.password);
        }
        RecordStoreHelper.saveProperties("shmessenger.accounts", h);
        // The server session is closed only after everything has been saved.
        if (session != null) {
        	ScreenManager.showProgress(Labels.getLabel("msgDisconnecting"));
        	session.reset();
        	session = null;
        }
        ScreenManager.hideProgress();
        notifyDestroyed();
    }

    /**
     * Frees memory before telling the platform that the MIDlet is paused.
     */
    public final void pauseApp() {
    	System.gc();
    	notifyPaused();
    }
    
    /**
     * Time of the last vibration in milliseconds. It starts at 0, so the first alert always
     * vibrates.
     */
    private long lastVibrateTime;

	/**
	 * Vibrates at most once every 10 seconds. For messages at 0 s, 4 s and 12 s, only the first
	 * and the third vibrate. Any setting value other than "false" enables it.
	 */
	private void vibrateIfEnabled() {
		if (settings.get("vibration").equals("false")) return;
		if (System.currentTimeMillis() - lastVibrateTime > 10000) {
			lastVibrateTime = System.currentTimeMillis();
			ScreenManager.vibrate();
		}
	}

	/**
	 * Flashes unless the setting is "false"; default is "false" from loadSettings.
	 */
	private static void flashBacklight() {
		if (settings.get("backlight").equals("false")) return;
		ScreenManager.flashBacklight();
	}

    /**
     * Linear scan in which c keeps the last element examined. The loop stops at the first id
     * match, so i equals the size only when nothing matched; an empty list also returns null.
     */
    public static Account findAccount(int id) {
        int i;
        Account c = null;
        for (i = 0; i < accounts.size() && (c = (Account)accounts.elementAt(i)).id != id; i++) {
        }
        if (i == accounts.size()) {
            return null;
        }
        return c;
    }
	
    /**
     * Creates the Http object only once, so resuming after pauseApp starts nothing new.
     */
    public final void startApp() {
        if (initThread == null) {
    	    initThread = new Http(this);
        }
    }

    /**
     * Stored values win, and defaults are added only for keys that are missing. Accounts are then
     * appended to the static vector in stored order.
     */
    private static void loadSettings() {
        Labels.labels = RecordStoreHelper.loadProperties("shmessenger.lang");
        settings = RecordStoreHelper.loadProperties("shmessenger.settings");
        if (settings.get("vibration") == null) {
            settings.put("vibration", "true");
        }
        if (settings.get("language") == null) {
            settings.put("language", "en");
        }
        if (settings.get("backlight") == null) {
            settings.put("backlight", "false");
        }
        if (settings.get("connType") == null) {
            settings.put("connType", "0");
        }
        if (settings.get("imAvatars") == null) {
            settings.put("imAvatars", "true");
        }
        if (settings.get("keybType") == null) {
            settings.put("keybType", "0");
        }
        if (settings.get("confirmExit") == null) {
            settings.put("confirmExit", "true");
        }
        if (settings.get("fontSize") == null) {
            settings.put("fontSize", "0");
        }
        if (settings.get("sndVolume") == null) {
            settings.put("sndVolume", "10");
        }
        if (settings.get("virtualKeyboard") == null) {
            settings.put("virtualKeyboard", "true");
        }
        if (settings.get("recentHistory") == null) {
            settings.put("recentHistory", "true");
        }
        if (settings.get("autoReconnect") == null) {
            settings.put("autoReconnect", "true");
        }
        Hashtable ht = RecordStoreHelper.loadProperties("shmessenger.accounts");
        int i = 0;
        Object ob;
        // Reads keys "0" up to "15" and stops at the first gap.
        while (i < 16 && (ob = ht.get("" + (i++))) != null) {
            // Worked example: "2\01\00\0user\0pw" gives j = 1 and id 2. The rest,
            // "1\00\0user\0pw", has '1' at 0 (online) and '0' at 2 (not invisible). substring(4)
            // leaves "user\0pw", which splits into name "user" and password "pw".
            String s = ob.toString();
            Account c = new Account();
            int j = s.indexOf(0);
            c.id = Integer.parseInt(s.substring(0, j));
            s = s.substring(j + 1);
            c.online = s.charAt(0) == '1';
            c.invisible = s.charAt(2) == '1';
            s = s.substring(4);
            j = s.indexOf(0);
            c.name = s.substring(0, j);
            s = s.substring(j + 1);
            int k;
            // The password runs to the next \0 or to the end of the string.
            if ((k = s.indexOf(0)) == -1) {
                k = s.length();
            }
            c.password = s.substring(0, k);
            // service type in the upper bits, account index in the lower four
            c.id = (c.id & 0xff) << 4 | (accounts.size() & 0xf);
            accounts.addElement(c);
        }
    }

	/**
	 * The position of an account here matches the low four bits of its id, as loadSettings assigns
	 * them.
	 */
	public static Vector accounts = new Vector();

    /**
     * Shows an alert and returns false when the account with this id is not signed in.
     */
    public static boolean isAccountActive(int id) {
        if (!findAccount(id).signedIn) {
            ScreenManager.showAlert(Labels.getLabel("msgAccountInactive"));
            return false;
        }
        return true;
    }

    /**
     * The type is always saved, but a live session is dropped only when it uses another mode. The
     * next syncAccounts creates a session with the new type.
     */
    public final void setConnType(int connType) {
        settings.put("connType", "" + connType);
        if (session != null && session.getMode() != connType) {
        	disconnect();
        }
    }

    public static boolean isConnected() {
        return session != null;
    }
   
    /**
     * 0 without a session, which is also the stored default type.
     */
    public static int getConnType() {
        return session == null ? 0 : session.getMode();
    }
    
    /**
     * E.g. sid 0x52 selects accountFlags[5], and hasFlag(0x52, 64) is true.
     */
    public static boolean hasFlag(int sid, int i) {
        return (accountFlags[sid >> 4] & i) != 0;
    }
    
	public final void openChat(int accountId, String contact) {
        Buddy c;
        // Buddies are keyed by account id followed by contact label, for example "35" + "bob". A
        // chat opened for an unknown contact is not added to that map.
        if ((c = (Buddy)buddies.get(accountId + contact)) == null) {
            (c = new Buddy(accountId, contact)).notInList = true;
        }
        // Opens the existing chat for this buddy, or creates one, and brings it to the front.
        ui.getOrCreateChat(c).show();
	}
    
    /**
     * Uses the same accountId + userName key that onContactsList and onContactAdded insert under.
     */
    public final void removeBuddy(Buddy contact) {
    	buddies.remove(contact.accountId + contact.userName);
    }
    
    /**
     * A new session is created and logged in only when none exists; a login error string clears it
     * again and stops the sync. fromCache only chooses the progress text.
     */
    public static void syncAccounts(boolean fromCache) {
    	String error;
        if (session == null && (error = (session = new ServerConnection(Integer.parseInt((String)settings.get("connType")))).login(
            ui.accountsScreen.getUsername(), ui.accountsScreen.getPassword())) != null) {
            session = null;
            ScreenManager.hideProgress();
            ScreenManager.showAlert(error);
            System.gc();
            return;
        }
        ui.showConnected();
        boolean flag = false;
        // A link lost during a sign-in ends the session (onConnectionError), and with it the pass.
        for (int i = 0; session != null && i < accounts.size(); i++) {
            Account acc;
            // Only accounts saved as online but not yet signed in are handled. Accounts already
            // signed in are skipped.
            if ((acc = (Account)accounts.elementAt(i)).online && !acc.signedIn) {
                // The service name comes from serviceNames indexed by the service type, id >> 4.
                ScreenManager.showProgress(fromCache ? Labels.formatLabel(ChatController.signingInMsg, 
                        new String[] { serviceNames[acc.id >> 4] }) : Labels.formatLabel(ChatController.authenticatingMsg, 
                                new String[] { serviceNames[acc.id >> 4] }));
                // A non-null result is an error. The account is marked offline, so later passes
                // skip it until the user turns it on again.
                if ((error = session.signIn(acc.id, acc.name, acc.password, acc.invisible)) != null) {
                    acc.online = false;
                    ChatController.showLoginError(acc, error);
                } else {
                    acc.signedIn = true;
                    if (hasFlag(acc.id, 64)) {
                        session.requestAvatar(acc.id, acc.name, 32, 32);
                    }
                    ui.rosterScreen.addAccountMenuItems(acc);
                }
                // flag becomes true if any account signed in during this pass; accounts already
                // signed in before do not set it.
                flag |= acc.signedIn;
            }
        }
        ui.rosterScreen.refreshBuddies();
        if (flag) {
            // Tells the server again about each open chat tab whose buddy's account is now signed
            // in, so those chats resume.
            for (int i = 0; i < ui.screens.getTabCount(); i++) {
                Container screen;
                Buddy chat;
                if ((screen = ui.screens.getTab(i)) instanceof Client && (chat = ((Client)screen).getBuddy()) != null && findAccount(chat.accountId).signedIn) {
                    session.sendChatOpened(chat.accountId, chat.userName);
                }
            }
            ui.showRoster();
            ui.showMainList();
        }
        ScreenManager.hideProgress();
    }
    
    /**
     * Takes a single account offline: signs it out on the server if connected, clears its state
     * and removes its buddies from the map.
     */
    public final void resetAccount(Account contact) {
        if (session != null) {
            session.signOut(contact.id);
        }
        contact.signedIn = false;
        contact.online = false;     
        // The ignore list is dropped together with every chat entry of the account.
        contact.ignoreList.removeAllElements();       
        Enumeration e = buddies.keys();
        while (e.hasMoreElements()) {
        	Object key = e.nextElement();
            if (((Buddy)buddies.get(key)).accountId == contact.id) {
            	buddies.remove(key);
            }
        }
    }

	/**
	 * Does nothing without a session. Otherwise the connection is reset before local state is
	 * cleared.
	 */
	public final void disconnect() {
        if (session != null) {
			ScreenManager
					.showProgress(Labels.getLabel("msgDisconnecting"));
			session.reset();
			resetSession();
			ScreenManager.hideProgress();
		}
    }

	private void resetSession() {
		// Every account is marked as not signed in, so the next syncAccounts signs them all in
		// again; its ignore list is cleared, as the next sign-in sends it anew.
		session = null;
		for (int i = 0; i < accounts.size(); i++) {
			((Account) accounts.elementAt(i)).signedIn = false;
			((Account) accounts.elementAt(i)).ignoreList.removeAllElements();
		}
		// All buddies are dropped, since no account is signed in after this.
		buddies.clear();
		ui.showDisconnected();
		System.gc();
	}

    /**
     * Sends a byte array as a file, with its length as the transfer size.
     */
    public static void sendFileBytes(Buddy sender, String fileName, byte[] bytes) throws java.io.IOException {
		sendFileStream(sender, fileName, new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * Numbers new conferences; the increment comes before use, so the first is titled "(Conf 1)".
	 */
	private int conferenceCount;

	public static void sendFileStream(Buddy contact, final String fileName,
			final InputStream stream, final int length) throws java.io.IOException {
		FileTransferItem t = null;
		try {
			// endTransfer in finally ends the transfer item even if the upload throws.
			t = ui.transfersScreen.addTransfer(fileName, length);
			// Spaces in the upload name become underscores, e.g. "my photo.jpg" is sent as
			// "my_photo.jpg". The transfer list keeps the original name.
			StringBuffer sb = new StringBuffer(fileName);
			for (int j = 0; j < sb.length(); j++) {
				if (sb.charAt(j) == ' ') {
					sb.setCharAt(j, '_');
				}
			}
			ui.showTransfers();
			// The URL returned by the upload is what gets sent to the contact. With a null contact
			// the file is only uploaded.
			String url = session.uploadFile(t, sb.toString(), stream, length);
			if (contact != null) {
				// Size is in whole kilobytes, truncated: 1500 bytes shows "1 KB" and anything
				// under 1024 shows "0 KB".
				session.sendMessage(contact.accountId, contact.userName, url + " ("
						+ (length / 1024) + " KB)");
				Client chat;
				// The link is echoed into the chat only if one is open, with direction 1 rather
				// than the 0 used for incoming text.
				if ((chat = ui.findChat(contact)) != null) {
					chat.addMessage(url + " (" + (length / 1024) + " KB)",
							1,
							Theme.NOTICE, -1L, true);
				}
			}
		} finally {
			if(t != null) ui.transfersScreen.endTransfer(t);
		}
	}

    /**
     * localeIndex selects an entry of localeCodes, and the path includes the MIDlet version, so
     * the pack matches this build. Any failure, checked or not, is rethrown to the caller without
     * a throws clause.
     */
    public static void downloadLanguagePack(int localeIndex) {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(Http.buildUrl(
                "http://www.langpacks.example/files/langPacks/v" + version + "/labels_" + localeCodes[localeIndex] + ".pak", true));
            c.setRequestMethod(HttpConnection.GET);
            Http.configure(c);
            // A non-200 response closes the connection and fails the download.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                c.close();
                throw new RuntimeException("Download failed.");
            } else {
                InputStream in = c.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                // Reads the whole body into memory in 1024-byte chunks before parsing.
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                in.close();
                byte[] b = out.toByteArray();
                ByteArrayInputStream bais;
                Labels.load(bais = new ByteArrayInputStream(b));
                bais.close();
                c.close();
                // The loaded labels are saved as a whole, so loadSettings reads them on the next
                // start and init compares their version entry.
                RecordStoreHelper.saveProperties("shmessenger.lang", Labels.labels);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Looks up the account by id and delegates to addToIgnoreList.
     */
    public final boolean ignoreBuddy(int accountId, String data) {
        Account contact = findAccount(accountId);
        return addToIgnoreList(contact, data);
    }
    
    public final boolean addToIgnoreList(Account contact, String text) {
        // Rejects a buddy already on this account's ignore list, and one that is in the buddy
        // list. Nothing is sent when it returns false.
        if (contact.ignoreList.contains(text)) {
            ScreenManager.showAlert(Labels.formatLabel(ChatController.ignoreDuplicateMsg, new String[] { text }));
            return false;
        }
        Buddy c;
        if ((c = (Buddy)buddies.get(contact.id + text)) != null) {
            ScreenManager.showAlert(Labels.formatLabel(ChatController.ignoredInListMsg, new String[] { text, c.displayName }));
            return false;
        }
        // The request goes to the server before the local list is updated.
        session.sendIgnore(contact.id, text);
        contact.ignoreList.addElement(text);
        return true;
    }
    
    /**
     * Sends the request even if id is not on the list; the local removal then changes nothing.
     */
    public static void removeFromIgnoreList(Account contact, String id) {
        session.sendUnignore(contact.id, id);
        contact.ignoreList.removeElement(id);
    }
    
    /**
     * Called when the server signs out a single account. Its buddies and ignore list are cleared
     * and it is removed from the UI.
     */
    public final void onDisconnected(int accountId) {
    	Account acc;
        (acc = findAccount(accountId)).signedIn = false;
        acc.ignoreList.removeAllElements();
        Enumeration e = buddies.keys();
        while (e.hasMoreElements()) {
        	Object key = e.nextElement();
            if (((Buddy)buddies.get(key)).accountId == accountId) {
            	buddies.remove(key);
            }
        }
        ui.removeAccount(acc);
        // With auto-reconnect the account stays marked online and a ReconnectTask is queued.
        // Otherwise it is marked offline and the accounts screen is updated.
        if (settings.get("autoReconnect").equals("true")) {
        	taskQueue.enqueue(new ReconnectTask(this));
        } else {
        	ScreenManager.showAlert(Labels.formatLabel(ChatController.loggedOutMsg,
        		new String[] { findAccount(accountId).name }));
            acc.online = false;
            AccountsScreen.updateAccount(acc);
        }
    }
    
    /**
     * The whole session is gone, so every account is reset. The error is prefixed with the current
     * screen title, e.g. "(Roster) timeout".
     */
    public final void onConnectionError(String localizedError) {
    	ScreenManager.hideProgress();
		resetSession();
        ScreenManager.showAlert("(" + ScreenManager.getInstance().getTitle() + ") " + localizedError);
    }
    
    public final void onContactsList(int accountId, String contactId, String[] p) {
        // All listed buddies join the group that ensureGroup returns for contactId.
        int groupIndex = ui.rosterScreen.ensureGroup(accountId, contactId);
        // p holds triples from index 2 onward: contact id, display label and state. A length
        // other than 2 + 3n throws on the last triple. Known buddies keep their existing entry.
        for (int i = 2; i < p.length; i += 3) {
        	Buddy contact;
            // E.g. p = {a, b, "x", "X", "1"} holds one triple: id "x", label "X", state 1.
            if ((contact = (Buddy)buddies.get(accountId + p[i])) == null) {
                (contact = new Buddy(accountId, p[i])).displayName = p[i + 1];
                contact.status = Integer.parseInt(p[i + 2]);
                buddies.put(accountId + p[i], contact);
                ui.searchScreen.add(contact);
            }
            ui.rosterScreen.insertBuddy(contact, groupIndex, false);
        }
    }
    
    /**
     * Updates for buddies not in the map are ignored. Sounds and messages play only while the
     * account is signed in, and only on a change into or out of state 1.
     */
    public final void onPresenceChanged(int accountId, String buddyId, int state) {
        Buddy contact;
        if ((contact = (Buddy)buddies.get(accountId + buddyId)) == null) {
            return;
        }
        if (findAccount(accountId).signedIn) {
            if (contact.status == 1 && state != 1) {
                ScreenManager.playSound("/res/snd/online.wav");
                ScreenManager.showMessage(contact.displayName + " - online.", 2000);
            } else if (contact.status != 1 && state == 1) {
                ScreenManager.playSound("/res/snd/offline.wav");
                ScreenManager.showMessage(contact.displayName + " - offline.", 2000);
            }
        }
        // The previous state is passed on so that the UI can move the buddy between its positions.
        int prevState = contact.status;
        contact.status = state;
        ui.updateStatus(contact, prevState);
    }
    
    /**
     * A timestamp of -1 marks a live message; messages carrying a real time are added without
     * alerts.
     */
    public final void onMessageReceived(int accountId, String contact, String text,
        long timestamp) {
        Buddy contact0;
        if ((contact0 = (Buddy)buddies.get(accountId + contact)) == null) {
            (contact0 = new Buddy(accountId, contact)).notInList = true;
        }
        Client chat = ui.getOrCreateChat(contact0);
        chat.addMessage(text, 0, 
            Theme.INCOMING, timestamp, false);
        // The tab is flagged even when the chat is in front.
        ui.screens.flagTab(chat);
        if (!chat.isActive() && timestamp == -1L) {
        	ScreenManager.showMessage(Labels.formatLabel(ChatController.messageMsg, new String[] { contact0.displayName }), 2000);
        	vibrateIfEnabled();
        	flashBacklight();
            ScreenManager.playSound("/res/snd/message.wav");
        }
    }
    
    /**
     * Vibration and backlight run for every buzz, still within the 10-second limit. The on-screen
     * message appears only when the chat is not active and the account is signed in.
     */
    public final void onBuzz(int id, String name) {
        Buddy c;
        if ((c = (Buddy)buddies.get(id + name)) == null) {
            (c = new Buddy(id, name)).notInList = true;
        }
        Client chat = ui.getOrCreateChat(c);
        chat.playBuzz(0);
        ui.screens.flagTab(chat);
        vibrateIfEnabled();
        flashBacklight();
        boolean activeAccount = findAccount(id).signedIn;
        if (!chat.isActive() && activeAccount) {
            ScreenManager.showMessage(Labels.formatLabel(ChatController.buzzMsg, new String[] { c.displayName }), 2000);
        }
    }
    
    /**
     * Updates the status line only of a chat that is already open.
     */
    public final void onStatusText(int id, String buddyId, String status) {
        Buddy contact;
        if ((contact = (Buddy)buddies.get(id + buddyId)) == null) {
            // An unknown contact gets a throwaway Buddy used only for the lookup. It is not
            // stored.
            contact = new Buddy(id, buddyId);
        }
        Client chat;
        if ((chat = ui.findChat(contact)) != null) {
            chat.setStatus(status);
        }
    }
    
    /**
     * Passes the profile text to an open chat for this buddy, if any.
     */
    public final void onProfileChanged(int id, String name, String profileText) {
        Buddy contact;
        if ((contact = (Buddy)buddies.get(id + name)) == null) {
            contact = new Buddy(id, name);
        }
        Client chat;
        if ((chat = ui.findChat(contact)) != null) {
        	chat.onPresenceChanged(profileText);
        }
    }
        
    /**
     * Always builds a new Buddy, replacing any entry under the same key. name selects the group,
     * and insertBuddy gets true here but false from onContactsList.
     */
    public final void onContactAdded(int id, String name, String label, int state, String rawName) {
        Buddy contact;
        (contact = new Buddy(id, label)).displayName = rawName;
        contact.status = state;
        int groupIndex = ui.rosterScreen.ensureGroup(id, name);
        this.buddies.put(id + label, contact);
        ui.rosterScreen.insertBuddy(contact, groupIndex, true);
        ui.searchScreen.add(contact);
    }

    /**
     * Removes the buddy from the map and the roster, then tells the user.
     */
    public final void onAddDeclined(int id, String name) {
        Buddy contact;
        contact = (Buddy)buddies.remove(id + name);
        ui.rosterScreen.removeBuddy(contact);
        ScreenManager.showInfo(Labels.formatLabel(ChatController.addDeclinedMsg, new String[] { name }));
    }
    
    /**
     * Queued, so the request is handled later by a ContactAddTask rather than during the callback.
     */
    public final void onAddRequest(int id, String buddyId, String subject, String text) {
        taskQueue.enqueue(new ContactAddTask(buddyId, subject, text, id));
    }
    
    public final void onAvatarReceived(int id, String name, Image avatar) {
        Buddy contact;
        if ((contact = (Buddy)buddies.get(id + name)) == null) {
            contact = new Buddy(id, name);
        }
        // Images 32 pixels wide are the small avatars requested by syncAccounts and updateAvatar.
        // When the name is the account's own, it becomes the account avatar. Other widths go to
        // the chat screen.
        if (avatar.getWidth() == 32) {
            Account acc;
            if ((acc = findAccount(id)).name.equals(name)) {
                acc.avatar = avatar;
            }
            avatars.put(id + name, avatar);
            ui.setAvatarFor(contact, avatar);
        } else {
            ui.setContactAvatar(contact, avatar);
        }
    }
    
    /**
     * The large avatar is requested only for an open chat that already shows one: 64 pixels on
     * screens under 208 pixels tall, else 96. A height of 208 gives 96.
     */
    public final void updateAvatar(int id, String name) {
        Buddy contact;
        if ((contact = (Buddy)buddies.get(id + name)) == null) {
            contact = new Buddy(id, name);
        }
        Client chat;
        if ((chat = ui.findChat(contact)) != null && chat.avatar != null) {
            session.requestAvatar(id, name, ScreenManager.getInstance().getHeight() < 208 ? 64 : 96, ScreenManager.getInstance().getHeight() < 208 ? 64 : 96);
        }
        // The small avatar is requested again only if avatars are enabled and one was already
        // cached.
        if (settings.get("imAvatars").equals("true") && 
            avatars.get(id + name) != null) {
            session.requestAvatar(id, name, 32, 32);
        }
    }
    
    public static void showMessage(String s) {
        ScreenManager.showInfo(s);
    }
    
    /**
     * Holds work started by server events: contact add requests, conference invites and
     * reconnects.
     */
    private TaskRunner taskQueue = new TaskRunner();
    
    /**
     * The conference id is the account name plus the current time in milliseconds, e.g.
     * "user-123456". It is keyed under the account id like other conferences.
     */
    public final void createConference(Account contact) {
        String conferenceId = contact.name + "-" + System.currentTimeMillis();
        Conference conference = new Conference(contact.id, conferenceId, "(Conf " + (++conferenceCount) + ")");
        conferences.put(contact.id + conferenceId, conference);
        ui.getOrCreateRoom(conference).show();
    }
    
    /**
     * Events for unknown conferences are ignored. State 0 adds the member, and any other value
     * removes it.
     */
    public final void onConferenceMember(int accountId, String conferenceId, String subject, int state) {
    	Conference conference;
        if ((conference = (Conference)conferences.get(accountId + conferenceId)) == null) {
            return;
        }
        Buddy contact;
        if ((contact = (Buddy)buddies.get(accountId + subject)) == null) {
            contact = new Buddy(accountId, subject);
        }
        if (state == 0) {
            conference.buddies.put(subject, contact);
            // A small avatar is requested only for members without one in the cache.
            if (!avatars.containsKey(accountId + subject)) {
                session.requestAvatar(contact.accountId, contact.userName, 32, 32);
            }
        } else {
            conference.buddies.remove(subject);
        }
        ui.getOrCreateRoom(conference).onParticipantChange(contact, state);
    }
    
    /**
     * The sender shows under the buddy's display name when known, otherwise under the raw id.
     * Alerts fire only when the room is not in front.
     */
    public final void onConferenceMessage(int accountId, String conferenceId, String subject, String text) {
        Conference conference;
        if ((conference = (Conference)conferences.get(accountId + conferenceId)) == null) {
            return;
        }
        Client chat = ui.getOrCreateRoom(conference);
        Buddy buddy;
        String formattedSubject = (buddy = (Buddy)buddies.get(accountId + subject)) == null ? subject : buddy.displayName;
        chat.appendMessage(subject, formattedSubject, text, 0, Theme.INCOMING, -1L, false);
        ui.screens.flagTab(chat);
        if (!chat.isActive()) {
            ScreenManager.showMessage(Labels.formatLabel(ChatController.confMessageMsg, new String[] { formattedSubject }), 2000);
            vibrateIfEnabled();
            flashBacklight();
            ScreenManager.playSound("/res/snd/message.wav");
        }
    }
    
    public final void onConferenceInvite(int accountId, String subjectType, String subjectId, String noticeText) {
        // Queued, so the invite is handled later by a ConferenceCreateTask.
        taskQueue.enqueue(new ConferenceCreateTask(this, accountId, subjectId, noticeText, subjectType));
    }
    
    public final void onConferenceAlert(int accountId, String buddyId, String alert) {
    	Buddy buddy;
		// Shows the buddy's display name when known, otherwise the raw id.
		String subject = (buddy = (Buddy)buddies.get(accountId + buddyId)) == null ? buddyId : buddy.displayName;
        ScreenManager.showInfo(Labels.formatLabel(ChatController.confRequestMsg, 
                new String[] { subject, alert }));
    }
    
    public final void leaveConference(int accountId, String subject) {
        // Removed locally before the leave is sent, so later events for it are ignored.
        conferences.remove(accountId + subject);
        session.sendLeaveConference(accountId, subject);
    }
    
    /**
     * Asks the server for a theme.
     */
    public static void requestTheme(String body) {
    	 session.requestTheme(body);
    }
    
    /**
     * The first two bytes of buf are skipped, and the theme runs from offset 2 for length bytes.
     * It is saved under the current user's theme record, unless debug display is on, so init
     * applies it on the next start.
     */
    public static void importTheme(byte[] buf, int length) {
        ScreenManager.showProgress(ChatController.themesApplyingMsg);
        try {
            Theme.loadTheme(new ByteArrayInputStream(buf, 2, length));
            if (!ScreenManager.showDebug) {
                ScreenManager.showProgress(ChatController.themesSavingMsg);
                RecordStoreHelper.saveRecord("shmessenger.theme." + ui.accountsScreen.getUsername(), buf, 2, length);
            }
        } catch (Exception e) {
            ScreenManager.showAlert(ChatController.themeErrorMsg);
        }
        ScreenManager.hideProgress();
    }

    //static accessors for the tasks
    static Hashtable getBuddies(Main m) { return m.buddies; }
    /**
     * Package-level accessors let the task classes in this package read and change this instance's
     * private state.
     */
    static Hashtable getConferences(Main m) { return m.conferences; }
    static int getConferenceCount(Main m) { return m.conferenceCount; }
    static void setConferenceCount(Main m, int count) { m.conferenceCount = count; }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, and T is inferred as RuntimeException at call sites, so callers
        // need no throws clause. The return type lets them write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

}
