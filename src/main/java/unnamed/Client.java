/*
 * Shows one conversation, either with a single buddy or with a conference, as a panel made of a
 * status bar (buddy chats only), a scrolling message list and an input field. The menu of commands
 * is built from account flags and device support. Incoming and outgoing text goes through
 * appendMessage, which groups consecutive lines into timestamped blocks and turns smiley codes
 * into images via renderText. appendMessage also keeps the last three messages per buddy in a
 * shared history map, which a new chat for the same buddy replays. Smiley images load lazily from
 * pack resources whose code table is read once at class initialisation, and commands, keys and
 * participant selections all come back through this object as listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.Main;

public final class Client extends ScrollPanel
  implements ServiceConstants, IntListener, CommandHandler,
             KeyHandler, ChatView {
  /**
   * Labels are looked up once, when the class initialises, and are shared by every chat.
   */
  private static final String captureAndSendKey = Labels.getLabel("imCaptureAndSend");
  private static final String offlineMessageKey = Labels.getLabel("errOfflineMessage");
  private static final String confJoinedKey = Labels.getLabel("imConfJoined");
  private static final String confLeftKey = Labels.getLabel("imConfLeft");
  private static final String msgIgnoreKey = Labels.getLabel("imMsgIgnore");
  private static final String msgInvitedKey = Labels.getLabel("imMsgInvited");
  private static final String nativeInputKey = Labels.getLabel("shGUICmdNativeInput");
  private static final String recentHistoryKey= Labels.getLabel("imRecentHistory");
  /**
   * Byte length of the smiley code table in the first pack, kept so loadSmileyPack can skip past
   * the header.
   */
  private static int pakIndexSize;
  /**
   * One slot per smiley image, filled lazily; a null slot means the image is not loaded yet.
   */
  private static Image[] smileyImages;
  /**
   * Each code pairs with the image index at the same position in smileyIndices, and more than one
   * code can point at the same image.
   */
  private static String[] smileyCodes;
  private static int[] smileyIndices;
  /**
   * The class that opens resources by absolute path; an app class, so its loader finds them.
   */
  private static Class resourceAnchor = Client.class;
  /**
   * One Calendar shared by every chat and used only inside the lock in appendMessage.
   */
  private static Calendar calendar = Calendar.getInstance();
  private static KeyHandler defaultListener = new DefaultKeyHandler();
  /**
   * A single smiley picker serves all chats; setFocused points it at whichever chat gained focus.
   */
  static SmileySelector smileyPicker = new SmileySelector(Component.ui);

  static {
    // Runs at class initialisation, so the smiley table is read before the first chat is built.
    loadSmileys();
  }

  /**
   * The buddy's avatar drawn in the message list corner; it stays null until setAvatar supplies
   * one, and AvatarPanel checks for null before drawing.
   */
  public Image avatar = null;
  private final ScrollPanel messageList = new AvatarPanel(this, this, new FormLayout());
  private final TextField inputField = new TextField(this, null, true, false, (byte)0);
  private final StatusBar statusBar = new StatusBar(this);
  private final TreeItem closeCommand = new TreeItem(this, Labels.getLabel("shGUICmdClose"));
  private final TreeItem sendCommand = new TreeItem(this, Labels.getLabel("imCmdSend"));
  private final TreeItem insertSmileyCommand = new TreeItem(this, Labels.getLabel("imCmdInsertSmiley"));
  private final TreeItem buzzCommand = new TreeItem(this, Labels.getLabel("imCmdBuzz"));
  private final TreeItem groupAvatarCommand = new TreeItem(this, Labels.getLabel("imCmdGrpAvatar"));
  private final TreeItem avatarShowCommand = new TreeItem(this, Labels.getLabel("imCmdAvatarShow"));
  private final TreeItem avatarHideCommand = new TreeItem(this, Labels.getLabel("imCmdAvatarHide"));
  private final TreeItem groupTransfersCommand = new TreeItem(this, Labels.getLabel("imCmdGrpTransfers"));
  private final TreeItem sendImageCommand = new TreeItem(this, Labels.getLabel("imCmdSendImage"));
  private final TreeItem sendFileCommand = new TreeItem(this, Labels.getLabel("imCmdSendFile"));
  private final TreeItem ignoreBuddyCommand = new TreeItem(this, Labels.getLabel("listCmdIgnoreBuddy"));
  private final TreeItem confInviteCommand = new TreeItem(this, Labels.getLabel("imCmdConfInvite"));
  private final TreeItem confLeaveCommand = new TreeItem(this, Labels.getLabel("imCmdConfLeave"));
  private final TreeItem showParticipantsCommand = new TreeItem(this, Labels.getLabel("imCmdShowParticipants"));
  private final TreeItem hideParticipantsCommand = new TreeItem(this, Labels.getLabel("imCmdHideParticipants"));
  private final TreeItem nativeInputCommand = new TreeItem(this, nativeInputKey);
  private Buddy buddy;
  private Conference group;
  private Account account;
  /**
   * The message block that new text is appended to; appendMessage replaces it whenever a new block
   * starts.
   */
  private IconTextField currentMessage;
  /**
   * Sender, timestamp and style of the last appended text, compared in appendMessage to decide
   * whether the next text continues the same block; lastType starts at -1, which no style matches.
   */
  private String lastDate = "";
  private String lastSender = "";
  private int lastType = -1;
  private boolean avatarVisible;
  /**
   * The participant list dialog, created only for conference chats, so it stays null in buddy
   * chats.
   */
  private Dialog participants;

  public Client(Container container, Buddy buddy, Conference group, Account account) {
    super(container, new FormLayout(0));
    this.buddy = buddy;
    this.group = group;
    this.account = account;
    this.setPadY(0);
    this.setPadX(0);
    this.hideScrollBar();
    this.inputField.setKeyHandler(this);
    this.addCommand(this.sendCommand);
    if (buddy != null) {
      // Account flag 8 gates buzz and flag 64 the avatar submenu, while native input is offered in
      // every buddy chat.
      if (Main.hasFlag(account.id, 8))
        this.addCommand(this.buzzCommand); 
      this.addCommand(this.nativeInputCommand);      
      if (Main.hasFlag(account.id, 64)) {
        this.addCommand(this.groupAvatarCommand);
        this.groupAvatarCommand.addChild(this.avatarShowCommand);
        this.groupAvatarCommand.addChild(this.avatarHideCommand);
      } 
      // The transfers submenu is added only when at least one of its children was added.
      if (Main.snapshotSupported)
        this.groupTransfersCommand.addChild(this.sendImageCommand); 
      if (Main.fileSupported)
        this.groupTransfersCommand.addChild(this.sendFileCommand); 
      if (Main.fileSupported || Main.snapshotSupported)
        this.addCommand(this.groupTransfersCommand); 
    } 
    // Ignore is offered only for buddies that are not in the contact list.
    if (buddy != null && buddy.notInList)
      this.addCommand(this.ignoreBuddyCommand); 
    if (group != null) {
      // The dialog reports both its commands and its item selection back to this chat, and its
      // default command hides it.
      this.participants = new Dialog();
      this.participants.setDefaultCommand(this.hideParticipantsCommand);
      this.participants.setCommandListener(this);
      this.participants.setSelectionListener(this);
      Enumeration enumeration = group.buddies.elements();
      while (enumeration.hasMoreElements()) {
        Buddy option = (Buddy)enumeration.nextElement();
        this.participants.insertItem(new IconListItem(option), true);
      } 
      this.addCommand(this.showParticipantsCommand);
      this.addCommand(this.confInviteCommand);
      this.addCommand(this.confLeaveCommand);
    } 
    this.addCommand(this.insertSmileyCommand);
    this.addCommand(this.closeCommand);
    if (buddy != null) {
      this.addItem(this.statusBar);
      // last three messages of this conversation, newest first
      String[] history;
      // History is replayed only when the recentHistory setting is exactly true. The key joins
      // account id and user name with a NUL, the same key appendMessage writes.
      if ((history =  (String[])
           Main.instance.chatHistory.get(buddy.accountId + "\000" + buddy.userName)) != null
          && Main.settings.get("recentHistory").equals("true")) {
        IconTextField recent = new IconTextField(messageList, recentHistoryKey, 0);
        // Slots are appended from 2 down to 0, so the oldest message is at the top. A newline goes
        // before a slot only when the slot before it existed, and slot 0 is always set once the
        // array exists.
        if (history[2] != null) {
          recent.appendText(history[2]);
        }
        if (history[1] != null) {
          recent.appendText((history[2] == null ? "" : "\n") + history[1]);
        }
        recent.appendText(
                       (history[1] == null ? "" : "\n")
                       + history[0]);
        messageList.addItem(recent);
      }
    }
    // The order of addItem calls gives the vertical order: status bar, messages, then input field.
    this.addItem(this.messageList);
    this.messageList.setPadX(2);
    this.messageList.setPadY(2);
    // The input field takes focus so that typing goes straight into it.
    this.addItem(this.inputField);
    this.setFocusedItem(this.inputField);
    this.setCommandListener(this);
  }
  
  private static void loadSmileys() {
    try {
      // header: image count, index size, then the table of smiley codes
      DataInputStream dataInputStream = new DataInputStream(resourceAnchor.getResourceAsStream("/res/img/smileys0.pak"));
      // Two big-endian bytes give the number of image slots; for example, bytes 0 and 40 give 40
      // slots.
      int n = dataInputStream.read() << 8 | dataInputStream.read();
      smileyImages = new Image[n];
      // The next two bytes give the size of the code table that follows, which is needed later to
      // skip it.
      pakIndexSize = dataInputStream.read() << 8 | dataInputStream.read();
      // Each table entry is a UTF code followed by a short image index.
      n = dataInputStream.readShort();
      smileyIndices = new int[n];
      smileyCodes = new String[n];
      for (int pos = 0; pos < n; pos++) {
        smileyCodes[pos] = dataInputStream.readUTF();
        smileyIndices[pos] = dataInputStream.readShort();
      } 
      dataInputStream.close();
      // Image 0 is loaded eagerly because its height, plus one pixel, sets the minimum line height
      // of message text.
      loadSmileyPack(0);
      MessageTextView.setMinLineHeight(smileyImages[0].getHeight() + 1);
    }
    catch (Exception exception) {
      // Any failure is only printed, leaving the arrays filled only as far as reading got.
      exception.printStackTrace();
    }
  }
  
  private static void renderText(String text, IconTextField iconTextField, int style) {
    // pos starts at 0 only to enter the loop; a full pass over the codes with no match leaves it
    // at -1 and ends the loop.
    int pos = 0;
    while (pos != -1) {
      // Codes are searched in a lowercased copy so letters in the message match regardless of
      // case, while the cuts are taken from the original text so its case is kept.
      String lower = text.toLowerCase();
      // Codes are tried in table order, and the first one found anywhere wins, not the earliest in
      // the text. The text before it goes through the recursive call, which picks up any other
      // codes there. For example, with codes ':)' then ';)', the text 'a ;) b :)' is cut at ':)'
      // first, 'a ;) b ' is rendered recursively, and then the ':)' image is appended.
      for (int n = 0; n < smileyCodes.length; n++) {
        if ((pos = lower.indexOf(smileyCodes[n])) != -1) {
          if (pos != 0)
            renderText(text.substring(0, pos), iconTextField, style); 
          int imageID = smileyIndices[n];
          if (smileyImages[imageID] == null)
            loadSmileyPack(imageID); 
          iconTextField.appendImage(smileyImages[imageID], smileyCodes[n]);
          // Continues with the text after the code, which the outer loop searches again from the
          // first code.
          text = text.substring(pos + smileyCodes[n].length());
          break;
        } 
      } 
    } 
    // Leftover text without codes is appended in the given style, and an empty remainder adds
    // nothing.
    if (!text.equals("")) {
      iconTextField.appendText(text, style);
    }
  }
  
  private static void loadSmileyPack(int n) {
    try {
      // 24 images per pack; the first pack starts with the header
      InputStream inputStream = resourceAnchor.getResourceAsStream(
                                                                              "/res/img/smileys" + (n / 24) + ".pak");
      // Only pack 0 carries the header, 4 bytes of counts plus the code table, and it must be
      // skipped before the images.
      if (n < 24)
        new DataInputStream(inputStream).readFully(new byte[4 + pakIndexSize]); 
      smileyImages[n] = RecordStoreHelper.readImageAt(inputStream, n % 24);
      inputStream.close();
    }
    catch (Exception exception) {
      // A failed load is printed and leaves the slot null, so a later request tries again.
      exception.printStackTrace();
    } 
  }
  
  public final void addMessage(String text, int style, int s, 
                               long time, boolean newBlock) {
    // Style 1 marks an outgoing message, where the account name is both sender key and heading;
    // otherwise the buddy's user name is the key and the display name is the heading.
    String displayName = (style == 1) ? this.account.name : this.buddy.displayName;
    appendMessage(style == 1 ? this.account.name : this.buddy.userName, displayName,
                  text, style, s, time, newBlock);
  }
  
  public final synchronized void appendMessage(String sender, String fallback, String text, int style, int s, long time, boolean newBlock) {
    String timestamp;
    if (time == -1L) {
      // With time -1 the current UI title is used as the timestamp text.
      timestamp = Component.ui.getTitle();
    } else {
      // The shared Calendar is locked itself, as each chat's own lock does not keep other chats out.
      synchronized (calendar) {
        calendar.setTime(new Date(time));
        int n = calendar.get(Calendar.MONTH);
        int n2 = calendar.get(Calendar.DAY_OF_MONTH);
        int n3 = calendar.get(Calendar.HOUR_OF_DAY);
        int n4 = calendar.get(Calendar.MINUTE);
        // MONTH is zero-based, so its padding test is n < 9: index 8 prints 09 and index 9 prints
        // 10. The other fields pad below 10, giving YYYY-MM-DD HH:MM.
        timestamp = "" + calendar.get(Calendar.YEAR) + "-" + ((n < 9) ? "0" : "") + (n + 1) + "-" + ((n2 < 10) ? "0" : "") + n2 + " " + ((n3 < 10) ? "0" : "") + n3 + ":" + ((n4 < 10) ? "0" : "") + n4;
      }
    } 
    // A new block starts when the caller asks, when there is no block yet, or when the style,
    // sender or minute-level timestamp differ from the last text. The |= keeps this result for the
    // addItem step below.
    if (newBlock |= (this.lastType != style || this.currentMessage == null || 
                     !sender.equals(this.lastSender) || 
                     !this.lastDate.equals(timestamp)))
      { this.currentMessage = new IconTextField(this.messageList, "(" + timestamp + ") " + fallback, style);
        // updateAvatar later matches against the sender stored here as user data.
        this.currentMessage.setUserData(sender);
        // Icons are set only when imAvatars is true: incoming blocks look up the cache by account
        // id followed by sender, and own blocks use the account avatar.
        if (Main.settings.get("imAvatars").equals("true"))
          { if (style == 0) {
              Object image;
              if ((image = Main.instance.avatars.get("" + this.account.id + sender)) != null)
                this.currentMessage.setIcon((Image)image);
            }
            else if (this.account.avatar != null) {
              this.currentMessage.setIcon(this.account.avatar);
            }
          }
      }
    // Text that joins an existing block starts on a new line.
    String prefix = this.currentMessage.hasContent() ? "\n" : "";
    renderText(prefix + text, this.currentMessage, s);
    // Only a new block is added to the list, since appended text grows a block that is already in
    // it.
    if (newBlock)
      { this.messageList.addItem(this.currentMessage);
        // The list follows the newest text only while the input field has focus, so browsing older
        // messages is left alone.
        if (this.inputField.isFocused())
          this.messageList.setFocusedItem(this.currentMessage); }
    if (this.inputField.isFocused())
      this.messageList.resetScroll();
    this.lastDate = timestamp;
    this.lastSender = sender;
    this.lastType = style;
    // Only buddy chats keep history: the slots shift down, slot 2 drops off, and slot 0 gets the
    // heading line plus this text.
    if (this.buddy != null) {
      String key = this.buddy.accountId + "\000" + this.buddy.userName;
      String[] history;
      if ((history =  (String[])
           Main.instance.chatHistory.get(key)) == null) {
        history = new String[3];
        Main.instance.chatHistory.put(key, history);
      } 
      history[2] = history[1];
      history[1] = history[0];
      history[0] = "(" + timestamp + ") " + fallback + "\n" + text;
    } 
  }
  
  public final void onParticipantChange(Buddy participant, int type) {
    // Type 0 is a join; any other type removes every list entry that matches the participant.
    if (type != 0) {
      for (int n = 0; n < this.participants.getItemCount(); n++) {
        IconListItem entry;
        if ((entry = (IconListItem)this.participants.getItem(n)).item.matches(participant))
          this.participants.removeItem(entry, true); 
      } 
    } else {
      this.participants.insertItem(new IconListItem(participant), true);
    } 
    MessageTextView view;
    (view = new MessageTextView(this.messageList)).disableFocus();
    view.setText(type == 0 ? Labels.formatLabel(confJoinedKey,
                                                new String[]{ Component.ui.getTitle(), participant.displayName }) : Labels.formatLabel(confLeftKey,
                                                                                                                                         new String[]{ Component.ui.getTitle(), participant.displayName }));
    this.messageList.addItem(view);
    // Clearing lastSender forces the next message into a new block below the notice.
    this.lastSender = "";
    if (this.inputField.isFocused())
      this.messageList.resetScroll(); 
  }
  
  /**
   * index is an image index: the first code that maps to it is inserted, and an index that no code
   * maps to inserts nothing.
   */
  public final void insertSmiley(int index) {
    for (int n = 0; n < smileyIndices.length; n++) {
      if (smileyIndices[n] == index) {
        this.inputField.insertText(smileyCodes[n]);
        return;
      } 
    } 
  }
  
  public final void setAvatar(Image image) {
    this.avatar = image;
    this.repaint();
  }
  
  public final void updateAvatar(String sender, Image image) {
    Vector items;
    int n = (items = this.messageList.items).size();
    // Every message block has its icon made visible again, but only blocks whose stored sender
    // matches get the new image.
    for (int pos = 0; pos < n; pos++) {
      Object object = items.elementAt(pos);
      if (object instanceof IconTextField)
        { IconTextField iconTextField = (IconTextField)items.elementAt(pos);
          if (sender.equals(iconTextField.getUserData()))
            iconTextField.setIcon(image);
          iconTextField.setIconVisible(true); } 
    } 
  }
  
  public final void hideAvatars() {
    Vector items;
    int n = (items = this.messageList.items).size();
    for (int pos = 0; pos < n; pos++) {
      Object object;
      if ((object = items.elementAt(pos)) instanceof IconTextField)
        ((IconTextField)object).setIconVisible(false); 
    } 
  }
  
  public final void playBuzz(int style) {
    // Nothing happens while the account is inactive; otherwise an untimed buzz line is added and
    // the sound played.
    if (!Main.isAccountActive(this.account.id)) {
      return;
    }
    addMessage(Labels.getLabel("imBuzz"), style, 14483456, -1L, false);
    ScreenManager.playSound("/res/snd/buzz.wav");
  }
  
  public final void setStatus(String statusText) {
    // account.id >> 4 picks the row, for example id 35 gives row 2. The column is buddy.status.
    this.statusBar.setIcon(ChatController.statusIcons[this.account.id >> 4][this.buddy.status]);
    // A null statusText shows only the display name.
    this.statusBar.setText(this.buddy.displayName + (
                                                       (statusText != null) ? (" - " + statusText) : ""));
  }
  
  public final void onPresenceChanged(String status) {
    if (status.equals("online"))
      setStatus("Invisible"); 
  }
  
  private void sendMessage(String message) {
    // An inactive account drops the message without any notice.
    if (!Main.isAccountActive(this.account.id))
      return; 
    // A buddy with status 1 can be messaged only on accounts with flag 2; otherwise an alert is
    // shown and nothing is echoed or sent.
    if (this.buddy != null && this.buddy.status == 1 && 
        !Main.hasFlag(this.account.id, 2)) {
      ScreenManager.showAlert(offlineMessageKey);
      return;
    } 
    // The message is echoed locally before sending, so it shows even if the send call throws.
    addMessage(message, 1, Theme.outgoingStyle, -1L, false);
    // Buddy chats send to the user name, and conference chats send to the group id.
    if (this.buddy != null) {
      Main.session.sendMessage(this.account.id, this.buddy.userName, message);
    } else {
      Main.session.sendConferenceMessage(this.account.id, this.group.groupId, message);
    } 
  }
  
  public final void show() {
	    ChatController.instance.screens.selectTabItem(this);
  }
  public final void repaintParticipants() {
    this.participants.repaint();
  }
  
  public final Conference getGroup() {
    return this.group;
  }
  
  public final Buddy getBuddy() {
    return this.buddy;
  }
  
  public final void invite(Buddy option) {
    Main.session.sendConferenceInvite(this.account.id, this.group.groupId, option.userName);
    ScreenManager.showInfo(Labels.formatLabel(msgInvitedKey, new String[] { option.displayName }));
  }
  
  public final void onCommand(TreeItem command) {
    // Send needs non-empty text; a failing send is printed and the field is still cleared.
    if (command == this.sendCommand && this.inputField.getText().length() > 0) {
      try {
        sendMessage(this.inputField.getText());
      }
      catch (Exception exception) {
        exception.printStackTrace();
      } 
      this.inputField.setText("");
      return;
    } 
    if (command == this.buzzCommand) {
      // The buzz is shown locally with style 1 before it goes out.
      playBuzz(1);
      Main.session.sendBuzz(this.account.id, this.buddy.userName);
      return;
    } 
    if (command == this.nativeInputCommand) {
      this.inputField.openEditor();
    } else if (command == this.closeCommand) {
      // Closing drops the tab, and once more than four avatars are cached it also prunes images.
      ChatController.instance.screens.removeTab(this);
      if (Main.instance.avatars.size() > 4) {
        ChatController.instance.pruneImages();
      }
    } else if (command == this.avatarShowCommand) {
      this.avatarVisible = true;
      if (this.avatar == null) {
        // The avatar is requested at 64 by 64 on screens under 208 pixels high and at 96 by 96
        // otherwise; until one is set, nothing is drawn because avatar stays null.
        Main.session.requestAvatar(this.account.id, this.buddy.userName, 
                                     (Component.ui.getHeight() < 208) ? 64 : 96, 
                                     (Component.ui.getHeight() < 208) ? 64 : 96);
      } else {
        this.repaint();
      } 
    } else if (command == this.avatarHideCommand) {
      this.avatarVisible = false;
      this.repaint();
    } else if (command == this.insertSmileyCommand) {
      smileyPicker.show();
    } else if (command == this.sendImageCommand) {
      (new CameraScreen(captureAndSendKey)).capture(new DataForwarder(this));
    } else if (command == this.sendFileCommand) {
      (new FileTransferHandler(this, Component.ui)).show();
    } else if (command == this.ignoreBuddyCommand) {
      // An answer of 0 from the yes/no prompt confirms the ignore.
      if (ScreenManager.askYesNo(Labels.formatLabel(msgIgnoreKey, new String[] { this.buddy.userName
                }
                )) == 0) {
        Main.instance.addToIgnoreList(this.account, this.buddy.userName);
      }
    } else if (command == this.showParticipantsCommand) {
      this.participants.show();
    } else if (command == this.hideParticipantsCommand) {
      this.participants.hide();
    } else if (command == this.confInviteCommand) {
      ChatController.instance.showInvitePicker(this.account.id, this);
    } else if (command == this.confLeaveCommand) {
      // Leaving also closes the tab, with the same image pruning as close.
      Main.instance.leaveConference(this.account.id, this.group.groupId);
      ChatController.instance.screens.removeTab(this);
      if (Main.instance.avatars.size() > 4)
        ChatController.instance.pruneImages(); 
    } 
  }
  
  public final void onSelected(int index) {
    // The index argument is not used; the dialog's selected participant opens in its own chat,
    // which is created if needed.
    this.participants.hide();
    ChatController.instance.getOrCreateChat(((IconListItem)this.participants
                            .getSelectedItem()).item).show();
  }
  
  protected final void setFocused(boolean state) {
    super.setFocused(state);
    if (state && this.inputField.isFocused())
      this.messageList.resetScroll(); 
    // The shared smiley picker inserts into whichever chat last gained focus.
    if (state)
      smileyPicker.setTargetChat(this); 
  }
  
  protected final void setRepaintRequested(boolean state) {
    super.setRepaintRequested(state);
    // While this chat is being painted, the UI uses the shared default key handler; otherwise it
    // has none.
    if (state) {
      Component.ui.setKeyHandler(defaultListener);
    } else {
      Component.ui.setKeyHandler(null);
    } 
  }
  
  protected final void layoutItems() {
	  // The message list gets the height that the input field and status bar leave, and the scroll
	  // is then reset.
	  messageList.setPreferredHeight(height - this.inputField.getHeight() - this.statusBar.getHeight());
    this.messageList.resetScroll();
  }
  
  public final boolean onKeyPressed(int keyCode) {
    try {
      // These three codes send the typed text; returning true consumes the key, and false passes
      // it on.
      if (keyCode == -5 || keyCode == 13 || keyCode == 10) {
        // An inactive account consumes the key without sending.
        if (!Main.isAccountActive(this.account.id)) {
          return true;
        }
        // Empty text lets the key go on to its normal handling.
        if (this.inputField.getText().length() == 0) {
          return false;
        }
        sendMessage(this.inputField.getText());
        this.inputField.setText("");
        return true;
      } 
      // Key code 7 sends a buzz only in input mode 1 and only in buddy chats.
      if (InputMode.mode != 1 || keyCode != 7 || this.buddy == null) {
        return false;
      }
      playBuzz(1);
      Main.session.sendBuzz(this.account.id, this.buddy.userName);
      return true;
    }
    catch (Exception exception) {
      // Errors are shown as an alert, and the key is not consumed.
      ScreenManager.showAlert(exception.toString());
      return false;
    } 
  }
  
  public final boolean onKeyReleased(int keyCode) {
    return false;
  }

  /**
   * These static accessors give AvatarPanel and DownloadThread the private fields they need.
   */
  static boolean isAvatarVisible(Client client) {
    return client.avatarVisible;
  }

  static TextField getInputField(Client client) {
    return client.inputField;
  }

  static Buddy getBuddyOf(Client client) {
    return client.buddy;
  }

  /**
   * Accessors for SmileySelector; an image is loaded on first use.
   */
  static int getSmileyCount() {
    // Counts image slots, not codes.
    return smileyImages.length;
  }

  static Image getSmileyImage(int n) {
    // Loads the image on first request; if that fails, null is returned.
    if (smileyImages[n] == null)
      loadSmileyPack(n);
    return smileyImages[n];
  }
}
