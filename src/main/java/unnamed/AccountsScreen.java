/*
 * Builds the accounts screen: proxy username and password fields, a status line, and one toggle
 * row per entry in Main.accounts, plus menu entries for connecting, adding an account per service,
 * disconnecting and removing. onCommand handles menu choices, and allowChange decides whether a
 * row's checkbox may flip. Main.accounts is the shared list, and each Account's item field links
 * it to its screen row, so every lookup here scans that list for a matching item. setConnected and
 * setDisconnected swap the connect entry's label and enable or disable disconnect.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class AccountsScreen extends ScrollPanel implements ServiceConstants, CommandHandler, ItemListener {
    /**
     * Localized strings read once from Labels in the constructor and reused whenever the status
     * line or alerts change.
     */
    private final String connectLabel;
    private final String buddylistLabel;
    private final String noAccountsLabel;
    private final String accountsLabel;
    private final String maxAccountsLabel;
    private final String noAccountLabel;
    private final String noPasswordLabel;
    private final String defineLabel;
    /**
     * Menu entries that onCommand tells apart by identity or equals, so each must stay the same
     * instance for the screen's lifetime.
     */
    private final TreeItem connectCommand;
    private final TreeItem addAccountCommand;
    private final TreeItem yahooCommand;
    private final TreeItem msnCommand;
    private final TreeItem gtalkCommand;
    private final TreeItem aimCommand;
    private final TreeItem icqCommand;
    private final TreeItem facebookCommand;
    private final TreeItem disconnectCommand;
    private TextField usernameField;
    private PasswordField passwordField;
    /**
     * Unfocusable status line above the account rows, holding accountsLabel when accounts exist
     * and noAccountsLabel otherwise.
     */
    private MessageTextView accountList;
    /**
     * Opened for a newly added account and for a row whose checkbox is unchecked when toggled.
     */
    private AccountEditor accountEditor;
    /**
     * Static yet reassigned by every constructor call; onCommand compares against the latest
     * instance with ==.
     */
    private static TreeItem infoCommand;

    /**
     * Order matters: the two fields and the status line are added before the account rows, because
     * addAccount appends each row at the end of the screen.
     */
    public AccountsScreen(Container parent) {
        super(parent, new FormLayout());
        byte[] infoBytes = new byte[]{(byte) 48, (byte) 77, (byte) 99, (byte) 92, (byte) 97, (byte) 93, (byte) 102, (byte) 8, (byte) 57, (byte) 90, (byte) 102, (byte) 106};
        // decodeString rewrites infoBytes in place and returns the text used as the info entry's
        // label.
        infoCommand = new TreeItem(this, decodeString(infoBytes));
        this.connectLabel = Labels.getLabel("srvCmdConnect");
        this.buddylistLabel = Labels.getLabel("srvCmdShowBuddylist");
        this.noAccountsLabel = Labels.getLabel("srvNoAccounts");
        this.accountsLabel = Labels.getLabel("srvAccounts");
        this.maxAccountsLabel = Labels.getLabel("srvErrMaxNAccounts");
        this.noAccountLabel = Labels.getLabel("srvErrNoAccount");
        this.noPasswordLabel = Labels.getLabel("srvErrNoPassword");
        this.defineLabel = Labels.getLabel("srvDefine");
        this.connectCommand = new TreeItem(this, this.connectLabel);
        this.addAccountCommand = new TreeItem(this, Labels.getLabel("srvCmdAddAccount"));
        this.yahooCommand = new TreeItem(this, serviceNames[0]);
        this.msnCommand = new TreeItem(this, serviceNames[1]);
        this.gtalkCommand = new TreeItem(this, serviceNames[2]);
        this.aimCommand = new TreeItem(this, serviceNames[3]);
        this.icqCommand = new TreeItem(this, serviceNames[4]);
        this.facebookCommand = new TreeItem(this, serviceNames[5]);
        this.disconnectCommand = new TreeItem(this, Labels.getLabel("srvCmdDisconnect"));
        AccountsScreen instance = this;
        byte[] bArr = new byte[]{(byte) 16, (byte) 52, (byte) 86, (byte) 102, (byte) 89, (byte) 100, (byte) 89, (byte) 90, (byte) 65, (byte) 62, (byte) 37, (byte) 66, (byte) 103, (byte) 88, (byte) 17};
        instance.setCaption(decodeString(bArr));
        instance.accountEditor = new AccountEditor(instance);
        instance.usernameField = new TextField(instance, Labels.getLabel("srvUser"));
        instance.passwordField = new PasswordField(instance, Labels.getLabel("srvPass"));
        instance.accountList = new MessageTextView(instance);
        instance.accountList.disableFocus();
        // Either setting may be absent (null), which leaves that field empty.
        Object value = Main.settings.get("proxyUsername");
        if (value != null) {
            instance.usernameField.setText(value.toString());
        }
        value = Main.settings.get("proxyPassword");
        if (value != null) {
            instance.passwordField.setText(value.toString());
        }
        instance.addItem(instance.usernameField);
        instance.addItem(instance.passwordField);
        instance.addItem(instance.accountList);
        // With no stored accounts only the status line is shown; otherwise a row is added for each
        // account in list order.
        if (Main.accounts.size() != 0) {
            instance.accountList.setText(instance.accountsLabel);
            for (int i = 0; i < Main.accounts.size(); i++) {
                instance.addAccount((Account) Main.accounts.elementAt(i));
            }
        } else {
            instance.accountList.setText(instance.noAccountsLabel);
        }
        instance.addAccountCommand.addChild(instance.yahooCommand);
        instance.addAccountCommand.addChild(instance.msnCommand);
        instance.addAccountCommand.addChild(instance.gtalkCommand);
        instance.addAccountCommand.addChild(instance.facebookCommand);
        // Disconnect stays disabled until setConnected enables it.
        instance.disconnectCommand.setEnabled(false);
        instance.setDefaultCommand(ChatController.exitCommand);
        instance.addCommand(instance.connectCommand);
        instance.addCommand(infoCommand);
        instance.addCommand(instance.addAccountCommand);
        instance.addCommand(ChatController.settingsCommand);
        instance.addCommand(instance.disconnectCommand);
        instance.addCommand(ChatController.exitCommand);
        instance.setCommandListener(this);
    }

    /**
     * Creates the toggle row for an account and appends it to the screen. The constructor calls it
     * for accounts already in Main.accounts, while onCommand calls it before adding the new
     * account to the list, so the size check below fires only when the first account is added and
     * switches the status text to accountsLabel.
     */
    private void addAccount(Account contact) {
        boolean z;
        if (Main.accounts.size() == 0) {
            this.accountList.setText(this.accountsLabel);
        }
        // A blank name shows defineLabel, prompting the user to fill the account in.
        contact.item = new ToggleItem(this, contact.name.length() > 0 ? contact.name : this.defineLabel);
        if (contact.online) {
            z = true;
        } else {
            z = false;
        }
        contact.item.setChecked(z);
        // The icon row is chosen by the service nibble: id 35 (0x23) gives 35 >> 4 = 2, so
        // statusIcons[2][0].
        contact.item.setIcon(ChatController.statusIcons[contact.id >> 4][0]);
        // The item's default command is its remove entry, and onCommand reaches it through
        // getOwner.
        contact.item.setDefaultCommand(new TreeItem(contact.item, Labels.getLabel("srvCmdRemove")));
        // The listener makes allowChange decide every checkbox flip, and the command listener
        // routes the row's remove entry to onCommand.
        contact.item.setListener(this);
        contact.item.setCommandListener(this);
        addItem(contact.item);
    }

    /**
     * Only drops the account from the list and the screen; callers sign it out first, as onCommand
     * does.
     */
    final void removeAccount(Account contact) {
        Main.accounts.removeElement(contact);
        removeItem(contact.item);
        if (Main.accounts.size() == 0) {
            this.accountList.setText(this.noAccountsLabel);
        }
    }

    /**
     * Finds the Account owning this toggle by scanning Main.accounts; the toggle must belong to a
     * listed account, or elementAt runs past the end. An unchecked row opens the editor and
     * refuses the flip. A checked row of a signed-in account is reset and dropped from the chat
     * controller, again refusing the flip. Otherwise the account is marked offline and the flip is
     * allowed.
     */
    public final boolean allowChange(ToggleItem toggleItem) {
        Account contact;
        int i = 0;
        while (true) {
            contact = (Account) Main.accounts.elementAt(i);
            if (contact.item != toggleItem) {
                i++;
            } else if (!contact.item.isChecked()) {
                this.accountEditor.editAccount(contact, false);
                return false;
            } else if (contact.signedIn) {
                Main.instance.resetAccount(contact);
                ChatController.instance.removeAccount(contact);
                return false;
            } else {
                contact.online = false;
                return true;
            }
        }
    }

    /**
     * Handles every menu choice on this screen and on the account rows: info, connect, disconnect,
     * the per-service add entries and each row's remove entry.
     */
    public final void onCommand(TreeItem treeItem) {
        if (treeItem == infoCommand) {
            InfoDialog.show();
        } else if (treeItem.equals(this.connectCommand)) {
            // While connected, setConnected has relabelled this entry as the buddy list, so
            // choosing it shows the roster and main list instead of connecting.
            if (Main.isConnected()) {
                ChatController.instance.showRoster();
                ChatController.instance.showMainList();
                return;
            }
            try {
                String username = this.usernameField.getText();
                String password = this.passwordField.getText();
                // The username "version" displays text built from the offsets below instead of
                // connecting.
                if (username.equals("version")) {
                    StringBuffer stringBuffer = new StringBuffer("s");
                    int[] ia = new int[83];
                    ia[0] = -11;
                    ia[1] = -27;
                    ia[2] = 24;
                    ia[3] = 14;
                    ia[5] = -14;
                    ia[6] = 9;
                    ia[7] = -7;
                    ia[8] = -2;
                    ia[9] = 13;
                    ia[10] = -82;
                    ia[11] = 86;
                    ia[12] = -67;
                    ia[13] = -5;
                    ia[14] = 4;
                    ia[15] = -40;
                    ia[16] = 57;
                    ia[17] = 44;
                    ia[18] = 1;
                    ia[19] = 9;
                    ia[20] = -7;
                    ia[21] = -9;
                    ia[22] = -2;
                    ia[23] = 1;
                    ia[24] = 12;
                    ia[25] = -76;
                    ia[26] = 59;
                    ia[27] = -58;
                    ia[28] = -9;
                    ia[29] = 18;
                    ia[30] = -2;
                    ia[32] = 5;
                    ia[33] = -8;
                    ia[34] = 5;
                    ia[35] = -2;
                    ia[36] = 1;
                    ia[37] = -1;
                    ia[38] = -16;
                    ia[39] = 35;
                    ia[40] = 41;
                    ia[41] = -11;
                    ia[42] = 20;
                    ia[43] = -17;
                    ia[44] = 5;
                    ia[45] = 12;
                    ia[46] = -72;
                    ia[47] = 22;
                    ia[48] = 47;
                    ia[49] = -9;
                    ia[50] = 10;
                    ia[51] = 1;
                    ia[52] = -11;
                    ia[53] = -8;
                    ia[54] = 13;
                    ia[55] = -78;
                    ia[56] = 45;
                    ia[57] = 20;
                    ia[58] = 19;
                    ia[59] = -15;
                    ia[60] = 4;
                    ia[61] = -59;
                    ia[62] = -36;
                    ia[63] = 55;
                    ia[64] = 43;
                    ia[66] = -76;
                    ia[67] = 82;
                    ia[68] = -9;
                    ia[69] = -2;
                    ia[70] = 1;
                    ia[71] = 12;
                    ia[72] = -1;
                    ia[73] = -83;
                    ia[74] = 82;
                    ia[75] = -13;
                    ia[76] = 14;
                    ia[77] = -14;
                    ia[78] = 13;
                    ia[79] = 4;
                    ia[80] = -17;
                    ia[81] = -1;
                    ia[82] = -54;
                    int[] iArr = ia;
                    // Each character is the previous one shifted by the next offset
                    for (int i3 = 0; i3 < iArr.length; i3++) {
                        stringBuffer.append((char) (stringBuffer.charAt(stringBuffer.length() - 1) + iArr[i3]));
                    }
                    ScreenManager.showInfo(stringBuffer.toString());
                } else if (username.length() == 0) {
                    ScreenManager.showAlert(this.noAccountLabel);
                } else if (password.length() == 0) {
                    ScreenManager.showAlert(this.noPasswordLabel);
                } else {
                    Main.syncAccounts(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (treeItem.equals(this.disconnectCommand)) {
            Main.instance.disconnect();
        } else {
            // Anything other than a service entry that reaches this branch is treated as a row's
            // remove entry, the default command set in addAccount.
            if (!(treeItem == this.yahooCommand || treeItem == this.gtalkCommand || treeItem == this.msnCommand || treeItem == this.aimCommand || treeItem == this.icqCommand || treeItem == this.facebookCommand)) {
                // A nonzero answer aborts; only 0 goes on to remove.
                if (ScreenManager.askYesNo(Labels.getLabel("srvConfirmRemove")) != 0) {
                    return;
                }
                // The remove entry's owner is the account's toggle row, which identifies the
                // Account in the scan below.
                ToggleItem toggleItem = (ToggleItem) treeItem.getOwner();
                Account contact;
                int i5 = 0;
                while (true) {
                    contact = (Account) Main.accounts.elementAt(i5);
                    if (contact.item == toggleItem) {
                        break;
                    }
                    i5++;
                }
                // Signs the account out only when a session exists and the account is signed in;
                // it is then taken off the list in every case.
                if (!(Main.session == null || !contact.signedIn)) {
                    ChatController.instance.removeAccount(contact);
                    Main.instance.resetAccount(contact);
                }
                removeAccount(contact);
            } else if (Main.accounts.size() >= 16) {
                ScreenManager.showAlert(this.maxAccountsLabel);
            } else {
                Account contact2 = new Account();
                int i4 = 0;
                // The candidate index starts one past the last account's index: a last id of 19
                // (0x13) gives 19 & 15 = 3, so the candidate is 4.
                if (Main.accounts.size() > 0) {
                    i4 = 1 + (((Account) Main.accounts.lastElement()).id & 15);
                }
                // An index that an account already has (past 15, once earlier accounts were removed)
                // moves on to the next free one, wrapping round; fewer than 16 accounts leave one free.
                for (int j = 0; j < Main.accounts.size(); j++) {
                    if ((((Account) Main.accounts.elementAt(j)).id & 15) == (i4 & 15)) {
                        i4++;
                        j = -1;
                    }
                }
                // Masks a candidate that ran past 15 back into 0..15; for example, 16 becomes 0.
                i4 &= 15;
                // High nibble selects the service, low nibble is the account index
                if (treeItem == this.yahooCommand) {
                    contact2.id = i4;
                } else if (treeItem == this.gtalkCommand) {
                    contact2.id = 32 | i4;
                } else if (treeItem == this.msnCommand) {
                    contact2.id = 16 | i4;
                } else if (treeItem == this.aimCommand) {
                    contact2.id = 48 | i4;
                } else if (treeItem == this.icqCommand) {
                    contact2.id = 64 | i4;
                } else if (treeItem == this.facebookCommand) {
                    contact2.id = 80 | i4;
                }
                // The row is created before the account joins the list, so addAccount's
                // first-account check sees the old size; the new row is then focused and opened in
                // the editor as a new account.
                addAccount(contact2);
                Main.accounts.addElement(contact2);
                setFocusedItem(contact2.item);
                this.accountEditor.editAccount(contact2, true);
            }
        }
    }

    /**
     * Syncs the row's checkbox with the online flag; the account must already have a row from
     * addAccount.
     */
    public static void updateAccount(Account contact) {
        boolean z = false;
        if (contact.online) {
            z = true;
        }
        contact.item.setChecked(z);
    }

    /**
     * Undoes setConnected: the connect entry regains its label and disconnect is disabled again.
     */
    final void setDisconnected() {
        this.connectCommand.label = this.connectLabel;
        this.disconnectCommand.setEnabled(false);
    }

    final void setConnected() {
        this.connectCommand.label = this.buddylistLabel;
        this.disconnectCommand.setEnabled(true);
    }

    /**
     * Both getters read the fields live, so they return whatever the user has typed since
     * construction.
     */
    public final String getUsername() {
        return this.usernameField.getText();
    }

    public final String getPassword() {
        return this.passwordField.getText();
    }

    /**
     * Rewrites the caller's array in place, so decoding the same array twice gives a different
     * result. Each byte becomes key[i % 7] + b - 97, truncated to a byte, and the bytes are turned
     * into a String with the platform default charset.
     */
    public static String decodeString(byte[] bArr) {
        int i;
        byte[] key = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        // Shifts each byte by the repeating key
        for (i = 0; i < bArr.length; i++) {
            bArr[i] = (byte) (key[i % key.length] + bArr[i] - 97);
        }
        return new String(bArr);
    }
}
