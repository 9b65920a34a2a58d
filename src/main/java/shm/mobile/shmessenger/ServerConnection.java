/*
 * Client side of a binary packet protocol in which each packet carries a type byte, a target byte
 * (an account index, or 0 or 255 for session-wide packets) and a payload of zero-terminated
 * strings. login connects twice: it sends the credentials to an auth server that replies with a
 * token and a relay host, then presents the token to the relay. The numeric state and the result
 * text are shared between the calling thread and the transport's callbacks; result stays null on
 * success and carries error text otherwise. Once logged in, the send methods build payloads on the
 * same transport, while uploadFile opens a separate connection for each transfer.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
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
    /**
     * Scratch buffer for encodeString, reset after each use and locked on its own so concurrent
     * callers don't mix bytes.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream dataOut;
    /**
     * Maps each FileTransferItem being uploaded to its open StreamConnection so closeTransfer can
     * close it from outside uploadFile.
     */
    private Hashtable connections;
    private Transport transport;
    /**
     * Taken from the auth server's type-242 reply; login sends the token to the relay and
     * uploadFile sends it at the start of each transfer connection.
     */
    private String token;
    private String relayHost;
    /**
     * Outcome handed from onPacket or onClosed to a waiting login or signIn: null means success,
     * anything else is error text.
     */
    private String result;
    /**
     * 0 and 2 use a socket transport, 1 an HTTP channel; login connects on port 443 for mode 2 and
     * 6652 otherwise.
     */
    private int mode;
    /**
     * 0 idle or failed, 1 connecting to auth, 2 awaiting the auth reply, 3 token received, 4
     * connecting to the relay, 5 awaiting the relay reply, 6 logged in.
     */
    private int state;

    private static final String emptyCredentialsError = Labels.getLabel("srvErrEmptyCredentials");

    public ServerConnection(final int mode) {
        this.connections = new Hashtable();
        this.buffer = new ByteArrayOutputStream();
        this.dataOut = new DataOutputStream(this.buffer);
        this.state = 0;
        this.mode = mode;
        // Any other mode leaves transport null; of the methods here, only signOut, reset and
        // requestThemeList check for that.
        if (mode == 0 || mode == 2) {
            this.transport = new SocketTransport();
        } else if (mode == 1) {
            this.transport = new HttpChannel();
        }
    }

    /**
     * Waits only in the two awaiting states; if the reply was already handled and the state has
     * moved on, it returns at once. wait releases this monitor, which the synchronized login
     * holds, so onPacket and onClosed can enter their synchronized blocks and notify. An
     * interruption simply returns.
     */
    private void awaitReply() {
        synchronized (this) {
            if (this.state == 2 || this.state == 5) {
                try {
                    this.wait();
                }
                catch (Exception ex) {}
            }
        }
    }

    // UTF-8 bytes of the string, without the two-byte length prefix written by writeUTF
    private byte[] encodeString(final String s) {
        try {
            byte[] byteArray;
            synchronized (this.buffer) {
                this.dataOut.writeUTF(s);
                final byte[] byteArray2 = this.buffer.toByteArray();
                // For "ab", writeUTF writes 00 02 61 62, and dropping the first two bytes leaves
                // 61 62.
                byteArray = new byte[byteArray2.length - 2];
                System.arraycopy(byteArray2, 2, byteArray, 0, byteArray.length);
                // Cleared so the next call's bytes start at offset 0 again.
                this.buffer.reset();
            }
            return byteArray;
        }
        catch (Exception ex) {
            // The caller then receives null in place of a payload.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes n bytes following the two-byte header; callers pass the packet length minus 2 to
     * take the whole payload. It returns null if the range runs past the array.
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
     * Returns the index of the first zero byte at or after n, or -1 if none follows.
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
        final String[] array2 = new String[n];
        int i = 2;
        int findNull;
        for (int j = 0; j < n; i = findNull + 1, ++j) {
            findNull = findNull(array, i);
            // Stops at the first string without a terminator, so later slots stay null; e.g.
            // payload "hi\0x\0" read with n = 3 gives {"hi", "x", null}.
            if (findNull < 0) {
                break;
            }
            try {
                // A failed decode leaves only this slot null; reading goes on after the
                // terminator.
                array2[j] = new String(array, i, findNull - i, "UTF-8");
            }
            catch (Exception ex) {}
        }
        return array2;
    }

    public final void onPacket(final byte[] array, final int n) {
        // first byte: packet type, second byte: target index
        final int account = array[1] & 0xFF;
        // n counts the two header bytes, so n - 2 is the payload length. Types not listed here
        // fall out of the switch and do nothing.
        switch (array[0] & 0xFF) {
            case 63: {
                // Sends the payload straight back.
                this.transport.sendEcho(array, n - 2);
                break;
            }
            case 65: {
                Main.importTheme(array, n - 2);
                break;
            }
            case 242: {
                // A nonzero last byte marks the payload as error text rather than token fields.
                // State 0 then makes login skip the relay step. The break inside synchronized
                // leaves the switch.
                if (array[n - 1] != 0) {
                    this.result = decodeString(array, n - 2);
                    synchronized (this) {
                        this.state = 0;
                        this.notifyAll();
                        break;
                    }
                }
                // Otherwise the payload is token and relay host, each zero-terminated; state 3
                // lets login go on to the relay.
                final String[] splitStrings = splitStrings(array, 2);
                this.token = splitStrings[0];
                this.relayHost = splitStrings[1];
                synchronized (this) {
                    this.state = 3;
                    this.notifyAll();
                    break;
                }
            }
            case 244: {
                // An empty payload (n == 2) keeps result null, as login cleared it, so the state
                // becomes 6; any text is an error and returns the state to 0.
                if (n > 2) {
                    this.result = decodeString(array, n - 2);
                }
                synchronized (this) {
                    this.state = ((this.result == null) ? 6 : 0);
                    this.notifyAll();
                    break;
                }
            }
            // Reply to signIn: the state is left alone, and an empty payload keeps result null,
            // which signIn returns as success.
            case 0: {
                if (n > 2) {
                    this.result = decodeString(array, n - 2);
                }
                synchronized (this) {
                    this.notifyAll();
                }
                break;
            }
            case 245: {
                // A login or request still waiting gets the text as its error result.
                this.result = decodeString(array, n - 2);
                synchronized (this) {
                    this.state = 0;
                    this.notifyAll();
                }
                // The same text also goes to Main, so it is reported even when nothing is waiting.
                Main.instance.onConnectionError(decodeString(array, n - 2));
                break;
            }
            case 2: {
                final String[] header = splitStrings(array, 2);
                final String s = header[0];
                final int entryCount = Integer.parseInt(header[1]);
                // Each entry is three zero-terminated strings, so it takes at least three bytes; a
                // count the payload cannot hold, e.g. above 10 for a 30-byte payload, drops the
                // packet before any array is allocated.
                if (entryCount < 0 || entryCount > (n - 2) / 3) {
                    break;
                }
                // The two header strings are read again, so entries[0] and entries[1] hold the
                // name and count, and entry k sits at 2 + 3k to 4 + 3k; a count of 2 reads 8
                // strings.
                final String[] entries = splitStrings(array, entryCount * 3 + 2);
                Main.instance.onContactsList(account, s, entries);
                break;
            }
            case 3: {
                final String[] parts = splitStrings(array, 2);
                // This type carries no timestamp, so -1 is passed in its place.
                Main.instance.onMessageReceived(account, parts[0], parts[1], -1L);
                break;
            }
            case 4: {
                final String[] parts = splitStrings(array, 3);
                // Wire order is sender, timestamp, text; the middle field is parsed as a long.
                Main.instance.onMessageReceived(account, parts[0], parts[2], Long.parseLong(parts[1]));
                break;
            }
            case 6: {
                Main.instance.onBuzz(account, decodeString(array, n - 2));
                break;
            }
            case 7: {
                final String[] parts = splitStrings(array, 2);
                Main.instance.onStatusText(account, parts[0], parts[1]);
                break;
            }
            case 9: {
                // Presence for an account that is not signed in is dropped.
                if (Main.findAccount(account).signedIn) {
                    final String[] parts = splitStrings(array, 2);
                    final String s = parts[0];
                    final int value = Integer.parseInt(parts[1]);
                    Main.instance.onPresenceChanged(account, s, value);
                }
                break;
            }
            case 10: {
                final String[] parts = splitStrings(array, 3);
                // Fields are passed in the order 0, 2, 1, not as they arrive.
                Main.instance.onAddRequest(account, parts[0], parts[2], parts[1]);
                break;
            }
            case 11: {
                try {
                    // The third byte is an ASCII digit; '0' marks an accepted add and anything
                    // else a declined one.
                    if ((array[2] & 0xFF) - 48 == 0) {
                        // splitStrings starts at offset 2, so parts[0] is the digit field itself
                        // and the contact's fields are parts[1] to parts[4]. parts[3]'s first
                        // character is a digit turned into a number, e.g. '2' gives 2. Missing
                        // fields end in the catch below.
                        final String[] parts = splitStrings(array, 5);
                        Main.instance.onContactAdded(account, parts[1], parts[2], parts[3].charAt(0) - 48, parts[4]);
                        break;
                    }
                    final String[] parts = splitStrings(array, 2);
                    Main.instance.onAddDeclined(account, parts[1]);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 13: {
                final String[] parts = splitStrings(array, 2);
                Main.instance.onProfileChanged(account, parts[0], parts[1]);
                break;
            }
            case 14: {
                try {
                    // The name runs from offset 2 up to the first zero byte, and the image bytes
                    // run from there to the end of the packet. For a zero at 7, the name is bytes
                    // 2 to 6 (length 5) and the image starts at 8 with length n - 8.
                    final int end = findNull(array, 2);
                    final Image image = Image.createImage(array, end + 1, n - (end + 1));
                    Main.instance.onAvatarReceived(account, decodeString(array, end - 2), image);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 16: {
                Main.instance.updateAvatar(account, decodeString(array, n - 2));
                break;
            }
            case 22: {
                // The first string is the count; each name needs at least a terminator byte, so
                // the count may not exceed the payload length. parts[0] holds the count, so the
                // names are parts[1] to parts[count].
                final int count = Integer.parseInt(splitStrings(array, 1)[0]);
                if (count < 0 || count > n - 2) {
                    break;
                }
                final String[] parts = splitStrings(array, count + 1);
                final Account contact = Main.findAccount(account);
                for (int k = 1; k <= count; k++) {
                    contact.ignoreList.addElement(parts[k]);
                }
                break;
            }
            case 30: {
                final String[] parts = splitStrings(array, 6);
                // Exactly six numeric fields are expected; a missing one makes parseInt throw out
                // of onPacket.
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
                final int count = Integer.parseInt(splitStrings(array, 1)[0]);
                // The count is followed by count pairs, each at least two bytes; 1 + 2 × count
                // strings are read, e.g. 7 for a count of 3, with parts[0] being the count.
                if (count < 0 || count > (n - 2) / 2) {
                    break;
                }
                final String[] parts = splitStrings(array, 1 + (count << 1));
                ChatController.instance.setServerItems(count, parts);
                break;
            }
            case 81: {
                final String[] parts = splitStrings(array, 3);
                Main.instance.onConferenceMessage(account, parts[0], parts[1], parts[2]);
                break;
            }
            case 82: {
                final String[] parts = splitStrings(array, 3);
                Main.instance.onConferenceAlert(account, parts[1], parts[2]);
                break;
            }
            case 83: {
                final String[] parts = splitStrings(array, 3);
                Main.instance.onConferenceMember(account, parts[0], parts[1], Integer.parseInt(parts[2]));
                break;
            }
            case 84: {
                final String[] parts = splitStrings(array, 3);
                Main.instance.onConferenceInvite(account, parts[0], parts[1], parts[2]);
                break;
            }
            case 254: {
                Main.showMessage(decodeString(array, n - 2));
                break;
            }
            // These four types return without any action.
            case 48:
            case 49:
            case 50:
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

    /**
     * Returns null after reaching state 6, otherwise error text. An empty user name or password
     * returns the fixed label without connecting.
     */
    public final synchronized String login(final String s, final String s2) {
        if (s.length() != 0 && s2.length() != 0) {
            try {
                int n;
                if (this.mode == 2) {
                    n = 443;
                }
                else {
                    n = 6652;
                }
                // A missing or unparsable proxy port becomes 0.
                int int1 = 0;
                try {
                    int1 = Integer.parseInt(Main.settings.get("proxyPort").toString());
                }
                catch (Exception ex) {}
                // Each state is set before the step it names, so handlers triggered by that step
                // see the matching state.
                this.state = 1;
                this.result = null;
                ScreenManager.showProgress(Labels.getLabel("msgConnecting"));
                this.transport.connect("auth.chat-service.example", n, this, (String)Main.settings.get("proxyHost"), int1);
                ScreenManager.showProgress(ChatController.authenticatingMsg);
                this.state = 2;
                this.transport.sendPacket(240, 255, encodeString(Main.platform));
                this.transport.sendPacket(241, 255, encodeString(Main.version + "/KT=" + "GENERIC"));
                final int[] layoutMetrics = ChatController.instance.getLayoutMetrics();
                // The platform string is cut before its last '/', e.g. "Name/1.0" gives "Name",
                // followed by six layout values, each zero-terminated. A platform string without
                // '/' makes substring throw, which is reported as a connection failure.
                this.transport.sendPacket(247, 255, this.encodeString(new StringBuffer(String.valueOf(Main.platform.substring(0, Main.platform.lastIndexOf(47)))).append('\0').append(layoutMetrics[0]).append('\0').append(layoutMetrics[1]).append('\0').append(layoutMetrics[2]).append('\0').append(layoutMetrics[3]).append('\0').append(layoutMetrics[4]).append('\0').append(layoutMetrics[5]).append('\0').toString()));
                this.transport.sendRaw(242, 255, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
                this.awaitReply();
                // The auth connection is closed whatever the reply was.
                this.transport.disconnect();
                // state 3: the auth server handed out a token and a relay host
                if (this.state == 3) {
                    this.state = 4;
                    // Cleared so that an empty type-244 reply leaves it null and counts as
                    // success.
                    this.result = null;
                    this.transport.connect(this.relayHost, n, this, (String)Main.settings.get("proxyHost"), int1);
                    this.state = 5;
                    this.transport.sendRaw(244, 0, this.encodeString(this.token));
                    this.awaitReply();
                }
            }
            catch (Exception ex2) {
                // Any exception during either stage resets the state and yields the generic
                // failure text.
                this.state = 0;
                this.result = Labels.getLabel("msgConnectionFailed");
                ex2.printStackTrace();
            }
            
            return this.result;
        }
        return emptyCredentialsError;
    }

    /**
     * b selects packet type 1 instead of 0. The method holds this monitor from the send until
     * wait, so the reply handler's notifyAll cannot run before wait begins. Any notifyAll wakes
     * it: a type-0 reply, a type-245 error, or onClosed while logged in. A null return means
     * success.
     */
    public final synchronized String signIn(final int n, final String s, final String s2, final boolean b) {
        this.result = null;
        if (b) {
            this.transport.sendRaw(1, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
        }
        else {
            this.transport.sendRaw(0, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
        }
        synchronized (this) {
            try {
                this.wait();
            }
            catch (Exception ex) {}
        }
        return this.result;
    }

    /**
     * Type 31 with no payload, addressed to account n.
     */
    public final void signOut(final int n) {
        if (this.transport != null) {
            this.transport.sendPacket(31, n, null);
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
            // Disconnects in every state, logged in or not.
            this.transport.disconnect();
        }
    }

    /**
     * Payload is s then s2, each zero-terminated; e.g. (1, "bob", "hi") sends type 3 to target 1
     * with "bob\0hi\0".
     */
    public final void sendMessage(final int n, final String s, final String s2) {
        this.transport.sendPacket(3, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendBuzz(final int n, final String s) {
        this.transport.sendPacket(6, n, this.encodeString(s));
    }

    public final void sendOwnStatus(final int n, final String s) {
        // Sent to target 255, with the number carried as the first payload field instead of in the
        // target byte.
        this.transport.sendPacket(21, 255, this.encodeString(new StringBuffer(String.valueOf(n)).append('\0').append(s).append('\0').toString()));
    }

    public final void sendChatOpened(final int n, final String s) {
        this.transport.sendPacket(7, n, this.encodeString(s));
    }

    public final void sendAddBuddy(final int n, final String s, final String s2) {
        this.transport.sendPacket(10, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendGroupMessage(final int n, final String s, final String s2) {
        // The payload puts s2 before s, the reverse of the argument order.
        this.transport.sendPacket(5, n, this.encodeString(new StringBuffer(String.valueOf(s2)).append('\0').append(s).append('\0').toString()));
    }

    public final void sendRemoveBuddy(final int n, final String s, final String s2) {
        this.transport.sendPacket(12, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendDeleteGroup(final int n, final String s) {
        this.transport.sendPacket(13, n, this.encodeString(s));
    }
    
    public final void requestAvatar(final int n, final String s, final int n2, final int n3) {
        // The fixed field "png" sits between the name and the two numbers.
        this.transport.sendPacket(14, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append("png").append('\0').append(n2).append('\0').append(n3).append('\0').toString()));
    }

    public final void sendOwnAvatar(final String s) {
        this.transport.sendPacket(15, 0, this.encodeString(s));
    }

    public final void sendAddAnswer(final int n, final String s, final int n2) {
        // The answer goes as a decimal string, e.g. 0 becomes "0".
        this.transport.sendPacket(11, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(n2).append('\0').toString()));
    }

    public final void sendRename(final int n, final String s) {
        this.transport.sendPacket(17, n, this.encodeString(s));
    }

    public final void sendLeave(final int n, final String s) {
        this.transport.sendPacket(18, n, this.encodeString(s));
    }

    public final void sendRenameGroup(final int n, final String s, final String s2) {
        this.transport.sendPacket(19, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendMoveBuddy(final int n, final String s, final String s2, final String s3) {
        this.transport.sendPacket(20, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').append(s3).append('\0').toString()));
    }

    public final void sendRenameBuddy(final int n, final String s, final String s2) {
        this.transport.sendPacket(25, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendIgnore(final int n, final String s) {
        this.transport.sendPacket(23, n, this.encodeString(s));
    }

    public final void sendUnignore(final int n, final String s) {
        this.transport.sendPacket(24, n, this.encodeString(s));
    }

    public final void sendConferenceMessage(final int n, final String s, final String s2) {
        this.transport.sendPacket(81, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendConferenceAnswer(final int n, final String s, final String s2, final int n2) {
        this.transport.sendPacket(82, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').append(n2).append('\0').toString()));
    }

    public final void sendConferenceInvite(final int n, final String s, final String s2) {
        this.transport.sendPacket(84, n, this.encodeString(new StringBuffer(String.valueOf(s)).append('\0').append(s2).append('\0').toString()));
    }

    public final void sendLeaveConference(final int n, final String s) {
        this.transport.sendPacket(85, n, this.encodeString(s));
    }

    /**
     * Uses a connection of its own: the token comes first, then a start packet with the name, the
     * data frames, an end packet with the same name, and finally a wait for the reply carrying the
     * result string. n is the number of bytes to send.
     */
    public final String uploadFile(final FileTransferItem fileTransferItem, final String s, final InputStream inputStream, int n) {
        try {
            final StreamConnection openConnection = this.transport.openConnection();
            InputStream inputStream2 = null;
            try {
                String decodeString = null;
                final OutputStream output = ((OutputConnection)openConnection).openOutputStream();
                final byte[] encodeString = this.encodeString(s);
                // The token goes as raw getBytes output rather than through encodeString.
                Transport.writePacket(output, 244, this.token.getBytes());
                Transport.writePacket(output, 32, encodeString);
                // Registered before any data moves, so closeTransfer can close the connection
                // during the loop.
                this.connections.put(fileTransferItem, openConnection);
                // Chunk size is one eighth of n, clamped to 1..16384; e.g. 40000 gives 5000,
                // 1000000 gives 16384 and 5 gives 1.
                byte[] array = new byte[((n / 8 > 16384) ? 16384 : ((n / 8 < 1) ? 1 : (n / 8)))];
                while (n > 0) {
                    final int read = inputStream.read(array);
                    Transport.writeFrame(output, 33, 0, array, 0, read);
                    // Progress counts the bytes actually read, which may be fewer than the chunk
                    // size.
                    fileTransferItem.setValue(fileTransferItem.getValue() + read);
                    n -= read;
                }
                Transport.writePacket(output, 34, encodeString);
                inputStream2 = ((InputConnection)openConnection).openInputStream();
                byte b = -1;
                // Loops until a type-35 packet arrives; packets of other types and null reads are
                // skipped, and only the type-35 payload is decoded as the result.
                do {
                    final byte[] packet = Transport.readPacket(inputStream2);
                    if (packet != null) {
                        b = packet[0];
                        if (b != 35) {
                            continue;
                        }
                        decodeString = decodeString(packet, packet.length - 2);
                    }
                } while (b != 35);
                return decodeString;
            }
            finally {
                // The reply's stream is closed too: closing an HTTP connection leaves it open.
                try {
                    inputStream2.close();
                }
                catch (Exception ex) {}
                try {
                    openConnection.close();
                }
                catch (Exception ex) {}
                // Removed in every case, so the map never keeps a finished or failed transfer.
                this.connections.remove(fileTransferItem);
            }
        }
        catch (Throwable thrown) {
            // Passes any failure, checked or not, to the caller unchanged.
            throw ServerConnection.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Closing the registered connection makes a running uploadFile fail on its next I/O. An item
     * with no connection yields null here, and the resulting exception is only printed.
     */
    public final void closeTransfer(final FileTransferItem fileTransferItem) {
        try {
            ((StreamConnection)this.connections.get(fileTransferItem)).close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sent only while connected; the list comes back as a type-64 packet, which onPacket passes to
     * ChatController.
     */
    public final void requestThemeList() {
        if (this.transport != null && this.transport.isConnected()) {
            this.transport.sendPacket(64, 255, null);
        }
    }

    /**
     * Sends the name as raw bytes under type 65, the same type onPacket hands to Main.importTheme.
     */
    public final void requestTheme(final String s) {
        this.transport.sendPacket(65, 255, s.getBytes());
    }

    public final int getState() {
        return this.state;
    }

    public final int getMode() {
        return this.mode;
    }

    // passes any exception on to the caller unchanged, checked or not
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions need no
        // declaration; the cast is erased, so the original throwable is thrown. Writing throw
        // before the call tells the compiler that this path ends.
        throw (T) thrown;
    }
}
