/*
 * Shows the contact list as group headers with contact rows beneath them, and keeps a per-group
 * online count that updateMetrics writes into each header label. The constructor builds the
 * command tree. onSelectionMoved enables buddy commands only on contact rows and group commands
 * only on headers, checking account flags through Main.hasFlag. onCommand then acts on the
 * selected row, sending the change through Main.session and updating the list. The insert, remove,
 * move and status methods share one walk over the flat items vector, where each header is followed
 * by its group's rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import shm.mobile.shmessenger.Main;

public final class BuddyListScreen extends GroupedItemList implements ServiceConstants, ItemChangeListener, CommandHandler, KeyHandler, SelectionListener {
    private final TreeItem transfersCmd = new TreeItem(this, Labels.getLabel("listCmdTransfers"));
    private final TreeItem showHideCmd = new TreeItem(this, Labels.getLabel("listCmdShowHide"));
    private final TreeItem searchCmd = new TreeItem(this, Labels.getLabel("searchContactsTitle"));
    private final TreeItem buddyCmd = new TreeItem(this, Labels.getLabel("listCmdBuddy"));
    private final TreeItem addBuddyCmd = new TreeItem(this, Labels.getLabel("listCmdAddBuddy"));
    private final TreeItem removeBuddyCmd = new TreeItem(this, Labels.getLabel("listCmdRemoveBuddy"));
    private final TreeItem moveBuddyCmd = new TreeItem(this, Labels.getLabel("listCmdMoveBuddy"));
    private final TreeItem ignoreBuddyCmd = new TreeItem(this, Labels.getLabel("listCmdIgnoreBuddy"));
    private final TreeItem renameBuddyCmd = new TreeItem(this, Labels.getLabel("listCmdRenameBuddy"));
    private final TreeItem setStatusCmd = new TreeItem(this, Labels.getLabel("listCmdSetStatus"));
    private final TreeItem groupAvatarCmd = new TreeItem(this, Labels.getLabel("listCmdGrpSetAvatar"));
    private final TreeItem avatarFileCmd = new TreeItem(this, Labels.getLabel("listCmdSetAvatarFile"));
    private final TreeItem avatarCaptureCmd = new TreeItem(this, Labels.getLabel("listCmdSetAvatarCapture"));
    private final TreeItem imCmd = new TreeItem(this, Labels.getLabel("listCmdIM"));
    private final TreeItem groupMsgCmd = new TreeItem(this, Labels.getLabel("listCmdGroupMsg"));
    private final TreeItem openConvCmd = new TreeItem(this, Labels.getLabel("listCmdOpenConv"));
    private final TreeItem servicesCmd = new TreeItem(this, Labels.getLabel("listCmdServices"));
    private final TreeItem groupCmd = new TreeItem(this, Labels.getLabel("listCmdGrpGroup"));
    private final TreeItem groupCreateCmd = new TreeItem(this, Labels.getLabel("listCmdGroupCreate"));
    private final TreeItem groupDeleteCmd = new TreeItem(this, Labels.getLabel("listCmdGroupDelete"));
    private final TreeItem groupRenameCmd = new TreeItem(this, Labels.getLabel("listCmdGroupRename"));
    private final TreeItem ignoreListCmd = new TreeItem(this, Labels.getLabel("listCmdGrpIgnoreList"));
    private final TreeItem conferenceCmd = new TreeItem(this, Labels.getLabel("listCmdStartConference"));
    /**
     * Confirmation and dialog templates; the two confirm messages are filled with the contact's
     * name through Labels.formatLabel.
     */
    private final String removeConfirmMsg = Labels.getLabel("listRemoveConfirmMsg");
    private final String ignoreConfirmMsg = Labels.getLabel("listIgnoreConfirmMsg");
    private final String renameBuddyTitle = Labels.getLabel("listRenameBuddyTitle");
    private final String renameGroupTitle = Labels.getLabel("listRenameGroupTitle");
    private final String avatarCaptureTitle = Labels.getLabel("listSetAvatarCaptureTitle");

    /**
     * Receives the screen switches (profile, search, chats, move screen) that commands trigger.
     */
    private ChatController screenOwner;
    /**
     * Account id of the last contact row selected, or -1 after a header was selected; it lets
     * onSelectionMoved skip the flag checks while the selection stays within one account.
     */
    private int lastGroupId;
    /**
     * When false, rows whose buddy status is 1 are hidden and headers show only the online count.
     */
    private boolean showHidden;

    /**
     * Commands that need a selected contact or group start disabled, and onSelectionMoved enables
     * them for the current row.
     */
    public BuddyListScreen(ChatController owner, Container manager) {
        super(manager);
        showHidden = false;
        lastGroupId = -1;
        screenOwner = owner;

        ignoreBuddyCmd.setEnabled(false);
        renameBuddyCmd.setEnabled(false);
        removeBuddyCmd.setEnabled(false);
        moveBuddyCmd.setEnabled(false);
        groupDeleteCmd.setEnabled(false);
        groupRenameCmd.setEnabled(false);

        // The ignore-list and conference submenus stay disabled until addAccountMenuItems gives
        // them a child; transfers stays disabled until setTransfersVisible.
        ignoreListCmd.setEnabled(false);
        conferenceCmd.setEnabled(false);
        transfersCmd.setEnabled(false);

        buddyCmd.addChild(addBuddyCmd);
        buddyCmd.addChild(renameBuddyCmd);
        buddyCmd.addChild(moveBuddyCmd);
        buddyCmd.addChild(removeBuddyCmd);
        buddyCmd.addChild(ignoreBuddyCmd);
        imCmd.addChild(groupMsgCmd);
        imCmd.addChild(openConvCmd);
        imCmd.addChild(conferenceCmd);
        groupCmd.addChild(groupCreateCmd);
        groupCmd.addChild(groupRenameCmd);
        groupCmd.addChild(groupDeleteCmd);

        if(Main.fileSupported) {
            groupAvatarCmd.addChild(avatarFileCmd);
        }

        if(Main.snapshotSupported) {
            groupAvatarCmd.addChild(avatarCaptureCmd);
        }

        addCommand(showHideCmd);
        addCommand(setStatusCmd);
        addCommand(searchCmd);

        if(Main.snapshotSupported || Main.fileSupported) {
            addCommand(groupAvatarCmd);
        }

        addCommand(buddyCmd);
        addCommand(groupCmd);
        addCommand(imCmd);

        if(Main.fileSupported) {
            addCommand(transfersCmd);
        }

        addCommand(ignoreListCmd);
        addCommand(servicesCmd);
        addCommand(ChatController.settingsCommand);
        addCommand(ChatController.exitCommand);

        // This screen handles its own commands, selection changes and key presses.
        setCommandListener(this);
        setSelectionListener(this);
        setKeyHandler(this);
        setCaption(Labels.getLabel("listTitle"));
    }

    /**
     * Linear scan that skips header entries and returns the first contact row whose buddy matches,
     * or null. A buddy listed in several groups has several rows, and only the first one is
     * returned.
     */
    public final IconListItem findItem(Buddy item) {
        for (int index = 0; index < items.size(); ++index) {
            Object aux;
            IconListItem it = null;
            if ((aux = items.elementAt(index)) instanceof IconListItem && (it = (IconListItem) aux).item.matches(item)) {
                return it;
            }
        }

        return null;
    }

    /**
     * Inserts a contact into the contact list.
     */
    public final void insertBuddy(Buddy item, int groupIndex, boolean repaint) {
        // Keeps rows in case-insensitive alphabetical order by their text. An empty group, or a
        // name sorting at or after the group's last row, is appended directly. Otherwise the row
        // goes before the first row that sorts after it: inserting "Bob" into ["anna", "carl"]
        // fails the append test ("bob" < "carl"), passes "anna", and goes in at index 1.
        TextItem list = new IconListItem(item);
        TextItem candidate = list;

        GroupedItemList cpy = this;
        int index;
        if ((index = cpy.getGroupItemCount(groupIndex)) == 0 || candidate.toString().toLowerCase().compareTo(cpy.getItem(groupIndex, -1 + index).toString().toLowerCase()) >= 0) {
            cpy.insertItem(groupIndex, index, candidate);
        } else {
            for (int i = 0; i < index; ++i) {
                if (candidate.toString().toLowerCase().compareTo(cpy.getItem(groupIndex, i).toString().toLowerCase()) < 0) {
                    cpy.insertItem(groupIndex, i, candidate);
                    break;
                }
            }
        }

        // Only buddies whose status is not 1 count toward the group's online count; status-1 rows
        // are hidden unless showHidden is on.
        if (item.status == 1 && !showHidden) {
            hideItem(list);
        } else if(item.status != 1) {
            ++((GroupEntry) groups.elementAt(groupIndex)).info.onlineCount;
        }

        // Callers inserting many buddies can pass false and relabel the headers once at the end.
        if(repaint) {
            updateMetrics();
        }
    }

    /**
     * Removes every row of this buddy in any group, lowering the online count of the group each
     * row belonged to when the buddy's status is not 1.
     */
    public final void removeBuddy(Buddy item) {
        if (item == null) {
            return;
        }

        IconListItem it;
        for (int i = 0; i < items.size(); ++i) {
            Object aux;
            if ((aux = items.elementAt(i)) instanceof IconListItem && (it = (IconListItem) aux).item.matches(item)) {
                removeItem(it);

                if (item.status != 1) {
                    --((GroupEntry) groups.elementAt(it.groupIndex)).info.onlineCount;
                }
            }
        }

        updateMetrics();
    }

    /**
     * Removes contact from a specified group.
     */
    private void removeBuddyFrom(Buddy item, String group) {
        if (item == null) {
            return;
        }

        String groupName = null;

        IconListItem it;
        // groupName tracks the most recent header seen, so only rows under the header named group
        // are removed.
        for (int i = 0; i < items.size(); ++i) {
            Object aux;
            if ((aux = items.elementAt(i)) instanceof GroupEntry) {
                groupName = ((GroupEntry) aux).info.name;
            } else if (group.equals(groupName) && aux instanceof IconListItem && (it = (IconListItem) aux).item.matches(item)) {
                removeItem(it);
                --i; // the next row, maybe the next group's header, is now at i
                if (item.status != 1) {
                    --((GroupEntry) groups.elementAt(it.groupIndex)).info.onlineCount;
                }
            }
        }

        // Once no row for the buddy remains in any group, Main drops the buddy itself.
        if (findItem(item) == null) {
            Main.instance.removeBuddy(item);
        }

        updateMetrics();
    }

    /**
     * Same header-tracking walk as removeBuddyFrom, limited to the src group. The buddy is then
     * re-inserted, sorted, into the dest group of the buddy's own account.
     */
    public final void moveBuddy(Buddy item, String src, String dest) {
        String groupName = null;

        IconListItem it;
        for (int i = 0; i < items.size(); ++i) {
            Object aux;
            if ((aux = items.elementAt(i)) instanceof GroupEntry) {
                groupName = ((GroupEntry) aux).info.name;
            } else if (src.equals(groupName) && aux instanceof IconListItem && (it = (IconListItem) aux).item.matches(item)) {
                removeItem(it);
                --i; // the next row, maybe the next group's header, is now at i
                if (item.status != 1) {
                    --((GroupEntry) groups.elementAt(it.groupIndex)).info.onlineCount;
                }
            }
        }

        insertBuddy(item, findGroupIndex(item.accountId, dest), true);
    }

    /**
     * Walks backward so removing a group does not shift the indexes of groups not yet visited.
     */
    public final void removeAccountGroups(int gid) {
        GroupEntry group;
        for (int i = -1 + groups.size(); i >= 0; --i) {
            if ((group = (GroupEntry) groups.elementAt(i)).info.accountId == gid) {
                removeGroup(group);
            }
        }

        updateMetrics();
    }

    public final void setBuddyStatus(Buddy item, int status) {
        if (item == null) {
            return;
        }

        boolean updateInfo = false;
        IconListItem it;
        for (int i = 0; i < items.size(); ++i) {
            Object aux;
            if ((aux = items.elementAt(i)) instanceof IconListItem && (it = (IconListItem) aux).item.matches(item)) {
                if (item.status != 1 && status == 1) {
                    ++((GroupEntry) groups.elementAt(it.groupIndex)).info.onlineCount;
                    updateInfo = true;
                } else if (item.status == 1 && status != 1) {
                    --((GroupEntry) groups.elementAt(it.groupIndex)).info.onlineCount;
                    updateInfo = true;
                }

                if (item.status == 1 && !showHidden) {
                    hideItem(it);
                } else {
                    showItem(it);
                }
            }
        }

        // Header labels are rebuilt only if a count changed, but the list is always repainted.
        if(updateInfo) {
            updateMetrics();
        }

        repaint();
    }

    /**
     * Adds the account to the ignore-list and conference submenus if its
     * service supports them.
     */
    public final void addAccountMenuItems(Account c) {
        AccountMenuItem item;
        if (Main.hasFlag(c.id, 65536)) {
            item = new AccountMenuItem(this, c, ignoreListCmd);
            ignoreListCmd.addChild(item);
            ignoreListCmd.setEnabled(true);
        }

        if (Main.hasFlag(c.id, 262144)) {
            item = new AccountMenuItem(this, c, conferenceCmd);
            conferenceCmd.addChild(item);
            conferenceCmd.setEnabled(true);
        }
    }

    /**
     * Removes the account from the ignore-list and conference submenus.
     */
    public final void removeAccountMenuItems(Account c) {
        Vector children = ignoreListCmd.getChildren();
        if(children == null) {
            return;
        }

        AccountMenuItem entry;
        for(int i = 0; i < children.size(); i++) {
            if((entry=(AccountMenuItem)children.elementAt(i)).item == c) {
                ignoreListCmd.removeChild(entry);
                break;
            }
        }

        if(children.size() == 0) {
            ignoreListCmd.setEnabled(false);
        }

        if((children=conferenceCmd.getChildren()) == null) {
            return;
        }

        for(int i = 0; i < children.size(); i++) {
            if((entry=(AccountMenuItem)children.elementAt(i)).item == c) {
                conferenceCmd.removeChild(entry);
                break;
            }
        }

        if(children.size() == 0) {
            conferenceCmd.setEnabled(false);
        }
    }

    /**
     * The id is stored both as the GroupInfo id and as its accountId, which findGroupIndex and
     * removeAccountGroups match against. Returns the index the base class assigned to the new
     * group.
     */
    public final int addGroup(int id, String label) {
        GroupInfo info = new GroupInfo(id, label);
        info.accountId = id;
        GroupEntry entry = new GroupEntry(info);
        addGroup(entry);
        return entry.groupIndex;
    }

    /**
     * Reapplies the status-1 hiding rule to every row after showHidden changes, then relabels the
     * headers.
     */
    public final void refreshBuddies() {
        for (int i2 = 0; i2 < items.size(); ++i2) {
            Object aux;
            if ((aux = items.elementAt(i2)) instanceof IconListItem) {
                IconListItem item = (IconListItem) aux;
                if (item.item.status == 1 && !showHidden) {
                    hideItem(item);
                } else {
                    showItem(item);
                }
            }
        }

        updateMetrics();
        repaint();
    }

    /**
     * Rewrites the group header labels with the online (and, if hidden buddies show, total) counts.
     */
    final void updateMetrics() {
        for (int index = 0; index < groups.size(); ++index) {
            GroupEntry entry = (GroupEntry) groups.elementAt(index);
            entry.label = new StringBuffer(String.valueOf(entry.info.name)).append(" (").append(entry.info.onlineCount).append(showHidden ? new StringBuffer("/").append(getGroupItemCount(index)).toString() : "").append(")").toString();
        }

        repaint();
    }

    /**
     * The first four commands need no selection. The later branches cast getSelectedItem to a
     * contact row or a header, relying on onSelectionMoved to enable each command only when the
     * matching kind of row is selected.
     */
    public final void onCommand(TreeItem command) {
        if (command.equals(setStatusCmd)) {
            screenOwner.showProfile();
        } else if (command.equals(showHideCmd)) {
            showHidden = !showHidden;
            refreshBuddies();
        } else if (command.equals(addBuddyCmd)) {
            screenOwner.showAddBuddy(groups, "", -1);
        } else if (command.equals(groupMsgCmd)) {
            screenOwner.showGroupMessage(groups);
        } else {
            IconListItem entry;
            String oldname;

            if (command.equals(removeBuddyCmd)) {
                entry = (IconListItem) getSelectedItem();
                oldname = ((GroupEntry) groups.elementAt(entry.groupIndex)).info.name;

                String[] contact = new String[] { entry.toString() };
                // An answer of 0 proceeds. The server request goes first, then the list row and
                // the search screen entry are removed locally.
                int answer = ScreenManager.askYesNo(Labels.formatLabel(removeConfirmMsg, contact));
                if(answer == 0) {
                    Main.session.sendRemoveBuddy(entry.item.accountId, entry.item.userName, oldname);
                    removeBuddyFrom(entry.item, oldname);
                    screenOwner.searchScreen.removeEntry(entry.item);
                    return;
                }
            } else if (command.equals(ignoreBuddyCmd)) {
                entry = (IconListItem) getSelectedItem();
                oldname = ((GroupEntry) groups.elementAt(entry.groupIndex)).info.name;

                String[] contact = new String[] { entry.item.displayName };
                int answer = ScreenManager.askYesNo(Labels.formatLabel(ignoreConfirmMsg, contact));
                if(answer == 0) {
                    Main.session.sendRemoveBuddy(entry.item.accountId, entry.item.userName, oldname);
                    removeBuddyFrom(entry.item, oldname);
                    screenOwner.searchScreen.removeEntry(entry.item);
                    // Ignoring first removes the buddy exactly like the remove command, then adds
                    // the buddy to the ignore list through Main.
                    Main.instance.ignoreBuddy(entry.item.accountId, entry.item.userName);
                    return;
                }
            } else if (command.equals(renameBuddyCmd)) {
                entry = (IconListItem) getSelectedItem();
                InputDialog dlg = new InputDialog();
                String alias;
                // A cancelled (null) or empty alias sends nothing. A new alias is sent and stored
                // as the display name, and the row keeps its current position in the list.
                if ((alias = dlg.promptText(renameBuddyTitle, entry.item.displayName)) != null && alias.length() > 0) {
                    Main.session.sendRenameBuddy(entry.item.accountId, entry.item.userName, alias);
                    entry.item.displayName = alias;
                    repaint();
                } else {
                    return;
                }
            } else if (command.equals(openConvCmd)) {
                screenOwner.openConversation();
            } else if (command.equals(servicesCmd)) {
                screenOwner.showAccounts();
            } else if (command.equals(transfersCmd)) {
                screenOwner.showTransfers();
            } else if (command.equals(this.avatarFileCmd)) {
                new AvatarFileBrowser(Component.ui).show();
            } else if (command.equals(avatarCaptureCmd)) {
                CameraScreen cameraScr = new CameraScreen(this.avatarCaptureTitle);
                cameraScr.capture(new PhotoReceiver());
            } else if (command.equals(this.groupCreateCmd)) {
                ChatController.instance.createGroup();
            } else if (command.equals(this.groupDeleteCmd)) {
                // The group is removed from the list before the delete is sent; the request still
                // uses the name and account read from its GroupInfo.
                GroupEntry group = (GroupEntry) this.getSelectedItem();
                super.removeGroup(group);
                Main.session.sendDeleteGroup(group.info.accountId, group.info.name);
            } else if (command.equals(this.groupRenameCmd)) {
                GroupEntry group = (GroupEntry) this.getSelectedItem();
                InputDialog dlg = new InputDialog();
                String name;
                // The old name goes in the rename request before info.name is replaced, and
                // updateMetrics then rebuilds the header label from the new name.
                if ((name = dlg.promptText(this.renameGroupTitle, group.info.name)) != null && name.length() > 0) {
                    Main.session.sendRenameGroup(group.info.accountId, group.info.name, name);
                    group.info.name = name;
                    this.updateMetrics();
                    this.repaint();
                    return;
                }
            } else if (command.equals(this.moveBuddyCmd)) {
                // Passes the current group name and the live groups vector, so the move screen can
                // offer target groups and later call moveBuddy with src and dest.
                String oldGrp = ((GroupEntry)this.getSelectedGroup()).info.name;
                this.screenOwner.moveBuddyScreen.open(this.groups, oldGrp, ((IconListItem)this.getSelectedItem()).item);
                this.screenOwner.showMoveBuddy();
            } else {
                AccountMenuItem comp;
                if (command.equals(this.searchCmd)) {
                    this.screenOwner.showSearch();
                } else if (command instanceof AccountMenuItem) {
                    comp = (AccountMenuItem) command;
                    if (comp.parentItem == this.ignoreListCmd) {
                        this.screenOwner.showIgnoreList(comp.item);
                    }

                    if (comp.parentItem == this.conferenceCmd) {
                        Main.instance.createConference(comp.item);
                    }
                }
            }
        }
    }

    /**
     * Opens the buddy's chat, reusing one the owner already has; the cast assumes a contact row
     * was activated.
     */
    public final void onItemActivated(Widget item) {
        Buddy option = ((IconListItem) item).item;
        Client linker = screenOwner.getOrCreateChat(option);
        linker.show();
    }

    /**
     * On a header, buddy commands are disabled once (only if a contact was selected before).
     * Delete is enabled only when the header's itemCount is 1 and the account has flag 8192;
     * rename only when the account has flag 16384.
     */
    public final void onSelectionMoved(Widget entry, boolean isGroup) {
        IconListItem item;
        if (isGroup) {
            if (lastGroupId != -1) {
                this.ignoreBuddyCmd.setEnabled(false);
                this.renameBuddyCmd.setEnabled(false);
                this.removeBuddyCmd.setEnabled(false);
                this.moveBuddyCmd.setEnabled(false);
                lastGroupId = -1;
            }

            GroupEntry group = (GroupEntry) entry;
            this.groupDeleteCmd.setEnabled(group.itemCount == 1 && Main.hasFlag(group.info.accountId, 8192));
            this.groupRenameCmd.setEnabled(Main.hasFlag(group.info.accountId, 16384));
            return;
        }

        item = (IconListItem) entry;
        // Coming from a header (lastGroupId -1), the group commands are turned off first.
        if (lastGroupId == -1) {
            this.groupDeleteCmd.setEnabled(false);
            this.groupRenameCmd.setEnabled(false);
        }

        // Buddy command flags are re-read only when the selected contact belongs to a different
        // account than the last one.
        if (lastGroupId != item.item.accountId) {
            lastGroupId = item.item.accountId;
            this.ignoreBuddyCmd.setEnabled(Main.hasFlag(lastGroupId, 65536));
            this.renameBuddyCmd.setEnabled(Main.hasFlag(lastGroupId, 131072));
            this.removeBuddyCmd.setEnabled(Main.hasFlag(lastGroupId, 1024));
            this.moveBuddyCmd.setEnabled(Main.hasFlag(lastGroupId, 2048));
        }
    }

    /**
     * With keyboardType 0 every key is left to the default handling. Key 0 opens search. A code
     * from 65 to 122 ('A' to 'z') opens search and types that character into it, so typing 'a'
     * (97) starts a search for "a".
     */
    public final boolean onKeyPressed(int key) {
        if (InputMode.keyboardType == 0) {
            return false;
        }

        if(key == Canvas.KEY_NUM0) {
            this.screenOwner.showSearch();
            return true;
        }

        if (key < 65 || key > 122) {
            return false;
        }

        this.screenOwner.showSearch();
        this.screenOwner.searchScreen.appendKey(key);
        return true;
    }

    public final boolean onKeyReleased(int keyCode) {
        return false;
    }

    public final void buddyChanged(Buddy option) {
    }

    /**
     * Matches both account and name, so groups with the same name in different accounts stay
     * separate. Returns -1 when nothing matches.
     */
    public final int findGroupIndex(int gid, String name) {
        GroupEntry entry;
        for (int index = 0; index < groups.size(); ++index) {
            entry = (GroupEntry) groups.elementAt(index);
            if (entry.info.accountId == gid && entry.info.name.equals(name)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the account's group with that name, adding the group if it is missing.
     */
    public final int ensureGroup(int gid, String name) {
        int i = findGroupIndex(gid, name);
        return i != -1 ? i : addGroup(gid, name);
    }

    /**
     * Returns the list's own groups vector, so callers see and affect later changes.
     */
    public final Vector getGroups() {
        return this.groups;
    }

    /**
     * Only toggles whether the transfers command is enabled; the command is added to the menu only
     * when file support exists.
     */
    final void setTransfersVisible(boolean yes) {
        this.transfersCmd.setEnabled(yes);
    }

    /**
     * Services, settings, exit and transfers are not touched, so they stay usable while the roster
     * is cleared.
     */
    private void setCommandsEnabled(boolean yes) {
        this.showHideCmd.setEnabled(yes);
        this.buddyCmd.setEnabled(yes);
        this.setStatusCmd.setEnabled(yes);
        this.groupAvatarCmd.setEnabled(yes);
        this.imCmd.setEnabled(yes);
        this.groupCmd.setEnabled(yes);
        this.searchCmd.setEnabled(yes);
        this.ignoreListCmd.setEnabled(yes);
    }

    /**
     * Disables the main commands, empties both account submenus by clearing their child vectors
     * directly, then clears all rows and groups. enableCommands turns the commands back on.
     */
    final void clearRoster() {
        this.setCommandsEnabled(false);
        Vector cmd;
        if ((cmd = this.ignoreListCmd.getChildren()) != null) {
            cmd.removeAllElements();
        }

        if ((cmd = this.conferenceCmd.getChildren()) != null) {
            cmd.removeAllElements();
        }

        this.clear();
    }

    final void enableCommands() {
        this.setCommandsEnabled(true);
    }
}
