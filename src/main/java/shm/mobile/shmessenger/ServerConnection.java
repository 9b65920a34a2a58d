package shm.mobile.shmessenger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import unnamed.Bootstrap;
import unnamed.Transport;
import unnamed.Account;
import unnamed.ChatController;
import unnamed.FileTransferItem;
import unnamed.HttpChannel;
import unnamed.Labels;
import unnamed.TransportListener;
import unnamed.ScreenManager;
import unnamed.ServiceConstants;
import unnamed.SocketTransport;

/**
 * Owns one transport and routes each incoming packet by its type byte to the handler; login and
 * signIn block the caller until onPacket or onClosed wakes them.
 */
public final class ServerConnection extends Bootstrap implements TransportListener, ServiceConstants {
    private ByteArrayOutputStream buffer;
    private DataOutputStream dataOut;
    private Hashtable connections;
    private Transport transport;
    private String token;
    private String relayHost;
    private String result;
    /**
     * Mode 0 and 2 use a socket transport and mode 1 an HTTP channel; any other mode leaves the
     * transport null.
     */
    private int mode;
    /**
     * State 1 and 4 mean connecting, 2 and 5 mean awaiting a reply, 3 means a token was received,
     * 6 means logged in, and 0 means idle or failed.
     */
    private int state;

    private static final String emptyCredentialsError = Labels.getLabel("srvErrEmptyCredentials");

    public ServerConnection(final int mode) {
        this.connections = new Hashtable();
        this.buffer = new ByteArrayOutputStream();
        this.dataOut = new DataOutputStream(this.buffer);
        this.state = 0;
        this.mode = mode;
        if (mode == 0 || mode == 2) {
            this.transport = new SocketTransport();
        } else if (mode == 1) {
            this.transport = new HttpChannel();
        }
    }

    /**
     * Waits only while a reply is pending, so a reply that already changed the state before this
     * call never blocks the caller.
     */
    private void awaitReply() {
        synchronized (this) {
            if (this.state == 2 || this.state == 5) {
                try {
                    // The wait is not in a loop, so any notifyAll, including one from packet type
                    // 0, ends it whatever the state.
                    this.wait();
                }
                catch (Exception ex) {}
            }
        }
    }

    // UTF-8 bytes of the string, without the two-byte length prefix written by writeUTF
    private byte[] encodeString(final String s) {
        try {
            byte[] encoded;
            synchronized (this.buffer) {
                this.dataOut.writeUTF(s);
                final byte[] written = this.buffer.toByteArray();
                // The result is two bytes shorter than the buffer because the length prefix from
                // writeUTF is dropped.
                encoded = new byte[written.length - 2];
                System.arraycopy(written, 2, encoded, 0, encoded.length);
                // Reset under the same lock so the next call starts from an empty buffer; the lock
                // keeps concurrent callers from mixing their bytes.
                this.buffer.reset();
            }
            return encoded;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Callers pass this null straight to the transport as the payload.
            return null;
        }
    }

    /**
     * Reads n bytes from offset 2, just past the type and target bytes; an n running past the
     * array makes this return null.
     */
    private static String decodeString(final byte[] array, final int n) {
        try {
            return new String(array, 2, n, "UTF-8");
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the index of the first zero byte at or after n, or -1.
     */
    private static int findNull(final byte[] array, int n) {
        while (n < array.length) {
            if (array[n] == 0) {
                return n;
            }
            ++n;
        }
        return -1;
    }

    // reads n zero-terminated strings following the two-byte packet header
    private static String[] splitStrings(final byte[] array, final int n) {
        // Slots after a missing terminator stay null, so a short packet yields null entries rather
        // than an exception.
        final String[] strings = new String[n];
        int start = 2;
        int end;
        for (int j = 0; j < n; start = end + 1, ++j) {
            end = findNull(array, start);
            if (end < 0) {
                break;
            }
            try {
                strings[j] = new String(array, start, end - start, "UTF-8");
            }
            catch (Exception ex) {}
        }
        return strings;
    }

    /**
     * Here length is the whole packet length including the two header bytes, so the payload length
     * is length - 2.
     */
    public final void onPacket(final byte[] packet, final int length) {
        // first byte: packet type, second byte: target index
        final int account = packet[1] & 0xFF;
        switch (packet[0] & 0xFF) {
            case 63: {
                this.transport.sendEcho(packet, length - 2);
                break;
            }
            case 65: {
                Main.importTheme(packet, length - 2);
                break;
            }
            case 242: {
                // A nonzero last byte means the reply is an error text rather than a token and
                // relay host ending in a terminator.
                if (packet[length - 1] != 0) {
                    this.result = decodeString(packet, length - 2);
                    synchronized (this) {
                        this.state = 0;
                        this.notifyAll();
                        break;
                    }
                }
                // Falls through to the token path only when the payload ends in a zero byte.
                final String[] parts = splitStrings(packet, 2);
                this.token = parts[0];
                this.relayHost = parts[1];
                synchronized (this) {
                    this.state = 3;
                    this.notifyAll();
                    break;
                }
            }
            case 244: {
                if (length > 2) {
                    this.result = decodeString(packet, length - 2);
                }
                synchronized (this) {
                    // A relay reply with no text means success (state 6); any text is an error and
                    // resets to idle.
                    this.state = ((this.result == null) ? 6 : 0);
                    this.notifyAll();
                    break;
                }
            }
            case 0: {
                if (length > 2) {
                    this.result = decodeString(packet, length - 2);
                }
                synchronized (this) {
                    this.notifyAll();
                }
                break;
            }
            case 245: {
                // A login or request still waiting gets the text as its error result.
                this.result = decodeString(packet, length - 2);
                synchronized (this) {
                    this.state = 0;
                    this.notifyAll();
                }
                Main.instance.onConnectionError(decodeString(packet, length - 2));
                break;
            }
            case 2: {
                final String[] header = splitStrings(packet, 2);
                final String group = header[0];
                final int entryCount = Integer.parseInt(header[1]);
                // Each entry needs at least a one-byte string plus terminator per field, so a
                // count above (length - 2) / 3 cannot fit; e.g. length = 32 allows at most 10 entries.
                if (entryCount < 0 || entryCount > (length - 2) / 3) {
                    break;
                }
                // Three strings per entry follow the two header strings.
                final String[] entries = splitStrings(packet, entryCount * 3 + 2);
                Main.instance.onContactsList(account, group, entries);
                break;
            }
            case 3: {
                final String[] parts = splitStrings(packet, 2);
                Main.instance.onMessageReceived(account, parts[0], parts[1], -1L);
                break;
            }
            case 4: {
                final String[] parts = splitStrings(packet, 3);
                Main.instance.onMessageReceived(account, parts[0], parts[2], Long.parseLong(parts[1]));
                break;
            }
            case 6: {
                Main.instance.onBuzz(account, decodeString(packet, length - 2));
                break;
            }
            case 7: {
                final String[] parts = splitStrings(packet, 2);
                Main.instance.onStatusText(account, parts[0], parts[1]);
                break;
            }
            case 9: {
                if (Main.findAccount(account).signedIn) {
                    final String[] parts = splitStrings(packet, 2);
                    final String buddy = parts[0];
                    final int value = Integer.parseInt(parts[1]);
                    Main.instance.onPresenceChanged(account, buddy, value);
                }
                break;
            }
            case 10: {
                final String[] parts = splitStrings(packet, 3);
                Main.instance.onAddRequest(account, parts[0], parts[2], parts[1]);
                break;
            }
            case 11: {
                try {
                    // The third byte is an ASCII digit; '0' marks an accepted add and anything
                    // else a declined one.
                    if ((packet[2] & 0xFF) - '0' == 0) {
                        final String[] parts = splitStrings(packet, 5);
                        Main.instance.onContactAdded(account, parts[1], parts[2], parts[3].charAt(0) - '0', parts[4]);
                        break;
                    }
                    final String[] parts = splitStrings(packet, 2);
                    Main.instance.onAddDeclined(account, parts[1]);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 13: {
                final String[] parts = splitStrings(packet, 2);
                Main.instance.onProfileChanged(account, parts[0], parts[1]);
                break;
            }
            case 14: {
                try {
                    final int end = findNull(packet, 2);
                    // The image bytes start right after the terminator of the name string and run
                    // to the end of the packet.
                    final Image image = Image.createImage(packet, end + 1, length - (end + 1));
                    // end - 2 is the name length, since the name starts at offset 2.
                    Main.instance.onAvatarReceived(account, decodeString(packet, end - 2), image);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 16: {
                Main.instance.updateAvatar(account, decodeString(packet, length - 2));
                break;
            }
            case 22: {
                final int count = Integer.parseInt(splitStrings(packet, 1)[0]);
                // The count string occupies slot 0, so the list is read with count + 1 strings.
                if (count < 0 || count > length - 2) {
                    break;
                }
                final String[] parts = splitStrings(packet, count + 1);
                final Account contact = Main.findAccount(account);
                for (int k = 1; k <= count; k++) {
                    contact.ignoreList.addElement(parts[k]);
                }
                break;
            }
            case 30: {
                final String[] parts = splitStrings(packet, 6);
                for (int k = 0; k < 6; k++) {
                    Main.accountFlags[k] = Integer.parseInt(parts[k]);
                }
                break;
            }
            case 31: {
                Main.instance.onDisconnected(account);
                break;
            }
            case 64: {
                final int count = Integer.parseInt(splitStrings(packet, 1)[0]);
                // Items come in pairs, so the count is bounded by half the payload length.
                if (count < 0 || count > (length - 2) / 2) {
                    break;
                }
                final String[] parts = splitStrings(packet, 1 + (count << 1));
                ChatController.instance.setServerItems(count, parts);
                break;
            }
            case 81: {
                final String[] parts = splitStrings(packet, 3);
                Main.instance.onConferenceMessage(account, parts[0], parts[1], parts[2]);
                break;
            }
            case 82: {
                final String[] parts = splitStrings(packet, 3);
                Main.instance.onConferenceAlert(account, parts[1], parts[2]);
                break;
            }
            case 83: {
                final String[] parts = splitStrings(packet, 3);
                Main.instance.onConferenceMember(account, parts[0], parts[1], Integer.parseInt(parts[2]));
                break;
            }
            case 84: {
                final String[] parts = splitStrings(packet, 3);
                Main.instance.onConferenceInvite(account, parts[0], parts[1], parts[2]);
                break;
            }
            case 254: {
                Main.showMessage(decodeString(packet, length - 2));
                break;
            }
            case 48:
            case 49:
            case 50:
            // These types are ignored on purpose.
            case 51: {
                return;
            }
        }
    }

    public final void onClosed() {
        // A pending login, or an account's sign-in pending in signIn, is failed with an error
        // result; a connection closed while logged in also goes to the disconnect handler.
        if (this.state == 2 || this.state == 5) {
            this.result = Labels.getLabel("mainDisconnectedErr");
            synchronized (this) {
                this.state = 0;
                this.notifyAll();
            }
        }
        else if (this.state == 6) {
            this.result = Labels.getLabel("mainDisconnectedErr");
            synchronized (this) {
                this.state = 0;
                this.notifyAll();
            }
            Main.instance.onConnectionError(Labels.getLabel("mainDisconnectedErr"));
        }
    }

    public final synchronized String login(final String user, final String password) {
        // Empty user name or password returns the error without touching the network.
        if (user.length() != 0 && password.length() != 0) {
            try {
                int port;
                if (this.mode == 2) {
                    // Mode 2 uses port 443 and the other modes 6652, for both the auth server and
                    // the relay.
                    port = 443;
                }
                else {
                    port = 6652;
                }
                int proxyPort = 0;
                try {
                    // A missing or malformed proxy port leaves it at 0.
                    proxyPort = Integer.parseInt(Main.settings.get("proxyPort").toString());
                }
                catch (Exception ex) {}
                this.state = 1;
                this.result = null;
                ScreenManager.showProgress(Labels.getLabel("msgConnecting"));
                this.transport.connect("auth.chat-service.example", port, this, (String)Main.settings.get("proxyHost"), proxyPort);
                ScreenManager.showProgress(ChatController.authenticatingMsg);
                // Set before sending so that a reply arriving before awaitReply is not lost.
                this.state = 2;
                this.transport.sendPacket(240, 255, encodeString(Main.platform));
                this.transport.sendPacket(241, 255, encodeString(Main.version + "/KT=" + "GENERIC"));
                final int[] layoutMetrics = ChatController.instance.getLayoutMetrics();
                // Platform prefix up to the last '/', followed by six layout values, each
                // terminated by a zero byte.
                this.transport.sendPacket(247, 255, this.encodeString(new StringBuffer(String.valueOf(Main.platform.substring(0, Main.platform.lastIndexOf('/')))).append('\0').append(layoutMetrics[0]).append('\0').append(layoutMetrics[1]).append('\0').append(layoutMetrics[2]).append('\0').append(layoutMetrics[3]).append('\0').append(layoutMetrics[4]).append('\0').append(layoutMetrics[5]).append('\0').toString()));
                this.transport.sendRaw(242, 255, this.encodeString(new StringBuffer(String.valueOf(user)).append('\0').append(password).append('\0').toString()));
                this.awaitReply();
                // The auth connection is always closed, whether or not a token came back.
                this.transport.disconnect();
                // state 3: the auth server handed out a token and a relay host
                if (this.state == 3) {
                    this.state = 4;
                    this.result = null;
                    this.transport.connect(this.relayHost, port, this, (String)Main.settings.get("proxyHost"), proxyPort);
                    // Set to pending before the token is sent, for the same reason as state 2
                    // above.
                    this.state = 5;
                    this.transport.sendRaw(244, 0, this.encodeString(this.token));
                    this.awaitReply();
                }
            }
            catch (Exception ex2) {
                this.state = 0;
                this.result = Labels.getLabel("msgConnectionFailed");
                ex2.printStackTrace();
            }
            
            // Null means the login succeeded; anything else is the text to show the user.
            return this.result;
        }
        return emptyCredentialsError;
    }

    /**
     * Blocks until the next notifyAll and returns whatever text the reply left in result, which
     * may be null.
     */
    public final synchronized String signIn(final int accountId, final String name, final String password, final boolean invisible) {
        this.result = null;
        if (invisible) {
            this.transport.sendRaw(1, accountId, this.encodeString(new StringBuffer(String.valueOf(name)).append('\0').append(password).append('\0').toString()));
        }
        else {
            this.transport.sendRaw(0, accountId, this.encodeString(new StringBuffer(String.valueOf(name)).append('\0').append(password).append('\0').toString()));
        }
        synchronized (this) {
            try {
                this.wait();
            }
            catch (Exception ex) {}
        }
        return this.result;
    }

    public final void signOut(final int accountId) {
        if (this.transport != null) {
            this.transport.sendPacket(31, accountId, null);
        }
    }

    public final void reset() {
        // The goodbye goes out only when logged in (state 6), read before the state is cleared.
        final boolean loggedIn = this.state == 6;
        this.state = 0;
        if (this.transport != null) {
            if (loggedIn) {
                this.transport.sendPacket(255, 0, null);
            }
            this.transport.disconnect();
        }
    }

    public final void sendMessage(final int accountId, final String buddy, final String text) {
        this.transport.sendPacket(3, accountId, this.encodeString(new StringBuffer(String.valueOf(buddy)).append('\0').append(text).append('\0').toString()));
    }

    public final void sendBuzz(final int accountId, final String buddy) {
        this.transport.sendPacket(6, accountId, this.encodeString(buddy));
    }

    public final void sendOwnStatus(final int statusId, final String text) {
        this.transport.sendPacket(21, 255, this.encodeString(new StringBuffer(String.valueOf(statusId)).append('\0').append(text).append('\0').toString()));
    }

    public final void sendChatOpened(final int accountId, final String buddy) {
        this.transport.sendPacket(7, accountId, this.encodeString(buddy));
    }

    public final void sendAddBuddy(final int accountId, final String buddy, final String group) {
        this.transport.sendPacket(10, accountId, this.encodeString(new StringBuffer(String.valueOf(buddy)).append('\0').append(group).append('\0').toString()));
    }

    public final void sendGroupMessage(final int accountId, final String text, final String group) {
        this.transport.sendPacket(5, accountId, this.encodeString(new StringBuffer(String.valueOf(group)).append('\0').append(text).append('\0').toString()));
    }

    public final void sendRemoveBuddy(final int accountId, final String buddy, final String group) {
        this.transport.sendPacket(12, accountId, this.encodeString(new StringBuffer(String.valueOf(buddy)).append('\0').append(group).append('\0').toString()));
    }

    public final void sendDeleteGroup(final int accountId, final String group) {
        this.transport.sendPacket(13, accountId, this.encodeString(group));
    }
    
    public final void requestAvatar(final int accountId, final String buddy, final int width, final int height) {
        // The payload names the image "png" and carries its two sizes, width and height.
        this.transport.sendPacket(14, accountId, this.encodeString(new StringBuffer(String.valueOf(buddy)).append('\0').append("png").append('\0').append(width).append('\0').append(height).append('\0').toString()));
    }

    public final void sendOwnAvatar(final String fileName) {
        this.transport.sendPacket(15, 0, this.encodeString(fileName));
    }

    public final void sendAddAnswer(final int accountId, final String user, final int answer) {
        this.transport.sendPacket(11, accountId, this.encodeString(new StringBuffer(String.valueOf(user)).append('\0').append(answer).append('\0').toString()));
    }

    public final void sendRename(final int n, final String s) {
        this.transport.sendPacket(17, n, this.encodeString(s));
    }

    public final void sendLeave(final int n, final String s) {
        this.transport.sendPacket(18, n, this.encodeString(s));
    }

    public final void sendRenameGroup(final int accountId, final String oldName, final String newName) {
        this.transport.sendPacket(19, accountId, this.encodeString(new StringBuffer(String.valueOf(oldName)).append('\0').append(newName).append('\0').toString()));
    }

    public final void sendMoveBuddy(final int accountId, final String buddy, final String fromGroup, final String toGroup) {
        this.transport.sendPacket(20, accountId, this.encodeString(new StringBuffer(String.valueOf(buddy)).append('\0').append(fromGroup).append('\0').append(toGroup).append('\0').toString()));
    }

    public final void sendRenameBuddy(final int accountId, final String buddy, final String alias) {
        this.transport.sendPacket(25, accountId, this.encodeString(new StringBuffer(String.valueOf(buddy)).append('\0').append(alias).append('\0').toString()));
    }

    public final void sendIgnore(final int accountId, final String buddy) {
        this.transport.sendPacket(23, accountId, this.encodeString(buddy));
    }

    public final void sendUnignore(final int accountId, final String buddy) {
        this.transport.sendPacket(24, accountId, this.encodeString(buddy));
    }

    public final void sendConferenceMessage(final int accountId, final String conference, final String text) {
        this.transport.sendPacket(81, accountId, this.encodeString(new StringBuffer(String.valueOf(conference)).append('\0').append(text).append('\0').toString()));
    }

    public final void sendConferenceAnswer(final int accountId, final String conference, final String inviter, final int answer) {
        this.transport.sendPacket(82, accountId, this.encodeString(new StringBuffer(String.valueOf(conference)).append('\0').append(inviter).append('\0').append(answer).append('\0').toString()));
    }

    public final void sendConferenceInvite(final int accountId, final String conference, final String buddy) {
        this.transport.sendPacket(84, accountId, this.encodeString(new StringBuffer(String.valueOf(conference)).append('\0').append(buddy).append('\0').toString()));
    }

    public final void sendLeaveConference(final int accountId, final String conference) {
        this.transport.sendPacket(85, accountId, this.encodeString(conference));
    }

    /**
     * Opens a separate stream for the upload, authenticates it with the login token, and returns
     * the text from the type 35 reply packet.
     */
    public final String uploadFile(final FileTransferItem fileTransferItem, final String fileName, final InputStream inputStream, int length) {
        try {
            final StreamConnection connection = this.transport.openConnection();
            InputStream reply = null;
            try {
                String url = null;
                final OutputStream output = connection.openOutputStream();
                final byte[] encodedName = this.encodeString(fileName);
                Transport.writePacket(output, 244, this.token.getBytes());
                Transport.writePacket(output, 32, encodedName);
                // Registered so that closeTransfer can abort the upload from another thread.
                this.connections.put(fileTransferItem, connection);
                // The chunk is an eighth of the size, clamped to 1..16384; e.g. a 40000-byte file
                // gives 5000-byte chunks.
                byte[] chunk = new byte[((length / 8 > 16384) ? 16384 : ((length / 8 < 1) ? 1 : (length / 8)))];
                while (length > 0) {
                    // A read of -1 at early end of stream would be written and then add to length, so
                    // the loop expects the stream to hold at least length bytes.
                    final int read = inputStream.read(chunk);
                    Transport.writeFrame(output, 33, 0, chunk, 0, read);
                    fileTransferItem.setValue(fileTransferItem.getValue() + read);
                    length -= read;
                }
                Transport.writePacket(output, 34, encodedName);
                reply = connection.openInputStream();
                byte type = -1;
                // Skips every packet until type 35 arrives; a null packet keeps the loop going.
                do {
                    final byte[] packet = Transport.readPacket(reply);
                    if (packet != null) {
                        type = packet[0];
                        if (type != 35) {
                            continue;
                        }
                        url = decodeString(packet, packet.length - 2);
                    }
                } while (type != 35);
                return url;
            }
            finally {
                // The reply's stream is closed too: closing an HTTP connection leaves it open.
                try {
                    reply.close();
                }
                catch (Exception ex) {}
                try {
                    connection.close();
                }
                catch (Exception ex) {}
                // Always unregistered, even if the upload failed.
                this.connections.remove(fileTransferItem);
            }
        }
        catch (Throwable thrown) {
            // Passes checked I/O exceptions through without wrapping them.
            throw ServerConnection.<RuntimeException>rethrow(thrown);
        }
    }

    public final void closeTransfer(final FileTransferItem fileTransferItem) {
        // An unknown item gives a null lookup, and the resulting exception is only logged.
        try {
            ((StreamConnection)this.connections.get(fileTransferItem)).close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void requestThemeList() {
        if (this.transport != null && this.transport.isConnected()) {
            this.transport.sendPacket(64, 255, null);
        }
    }

    public final void requestTheme(final String name) {
        this.transport.sendPacket(65, 255, name.getBytes());
    }

    public final int getState() {
        return this.state;
    }

    public final int getMode() {
        return this.mode;
    }

    // passes any exception on to the caller unchanged, checked or not
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
