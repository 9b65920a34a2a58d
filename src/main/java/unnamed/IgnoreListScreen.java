/*
 * Shows one account's ignore list and lets the user add or remove names, sending each change
 * through Main before the list updates. loadAccount must run first: it sets the account, remembers
 * the current screen for Back, fills the rows and switches to this screen. The remove command is
 * kept enabled only while the list has at least one row.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class IgnoreListScreen extends ScrollableItemList implements CommandHandler{
    private final TreeItem backCmd = new TreeItem(this, Labels.getLabel("shGUICmdBack"));
    private final TreeItem addCmd = new TreeItem(this, Labels.getLabel("listCmdAddBuddy"));
    private final TreeItem removeCmd = new TreeItem(this, Labels.getLabel("srvCmdRemove"));

    private static final String removeMsg = Labels.getLabel("ignoreListMsgRemove");
    private static final String addMsg = Labels.getLabel("ignoreListMsgAdd");
    /**
     * The screen shown before loadAccount, restored by the Back command.
     */
    private Component store;
    private Account account;

    public IgnoreListScreen(ScreenManager manager) {
        super(manager);
        setCaption(Labels.getLabel("listCmdGrpIgnoreList"));
        setDefaultCommand(backCmd);
        addCommand(addCmd);
        addCommand(removeCmd);
        setCommandListener(this);
    }

    public final void onCommand(TreeItem command) {
        if (command.equals(backCmd)) {
            Component.ui.setScreen(store);
        } else if (command == removeCmd) {
            // An answer of 0 confirms. The selected name is removed through Main first, then its
            // row is removed from the list.
            String[] refs = new String[] { getSelectedItem().toString() };
            int code = ScreenManager.askYesNo(Labels.formatLabel(removeMsg, refs));
            if(code == 0) {
                Main.removeFromIgnoreList(account, getSelectedItem().toString());
                removeItem(getSelectedItem(), true);

                // The remove command is disabled when the last row goes, and enabled again when
                // the first row is added.
                if(getItemCount() == 0) {
                    removeCmd.setEnabled(false);
                    screen.repaint();
                }
            }
        } else if(command == addCmd) {
            InputDialog dlg = new InputDialog();
            String buddy = dlg.promptText(addMsg, "");
            // A row is added only for non-empty input that Main.addToIgnoreList accepts, so a name
            // Main rejects never appears.
            if (buddy != null && buddy.length() > 0 && Main.instance.addToIgnoreList(account, buddy)) {
                insertItem(new TextItem(buddy, null), true);

                if(getItemCount() == 1) {
                    removeCmd.setEnabled(true);
                    screen.repaint();
                }
            }
        }
    }

    /**
     * Shows Ignore-List for the specified account.
     */
    public final void loadAccount(Account c) {
        account = c;
        store = Component.ui.getScreen();
        // Rows from a previously shown account are cleared before the new account's names are
        // inserted in stored order.
        clearItems(true);

        int length = account.ignoreList.size();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                insertItem(new TextItem((String) account.ignoreList.elementAt(i), null), true);
            }

            removeCmd.setEnabled(true);
        } else {
            removeCmd.setEnabled(false);
        }

        Component.ui.setScreen(this);
    }
}
