/*
 * Runs one HTTP channel as a loop of POST requests. Each request sends frame 254 plus all queued
 * outgoing frames, then reads typed frames from the response until the stream ends or a disconnect
 * arrives. Incoming frames set up an RSA public key, agree a symmetric session key, set the
 * session path used in the next URL, or deliver packets to the channel's listener, decrypting
 * content frames first. After an empty response the wait before the next poll grows, and a failed
 * request is retried while HttpChannel's state counter stays above zero. When the thread ends it
 * marks the owner disconnected and wakes threads waiting on owner.lock and on this thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

final class PollThread extends Thread {
    private HttpChannel owner;
    /**
     * Milliseconds to wait before the next poll; reset to 2000 whenever a round carried data in
     * either direction.
     */
    private int retryDelay;
    /**
     * Session path from the last SESSION frame; null (an empty path) until one arrives, and after
     * a disconnect.
     */
    private String path;
    /**
     * 1 idle, 2 connected (response being read), 3 disposed; 3 ends both the read loop and the
     * poll loop.
     */
    int state = 1; // IDLE
    private HttpConnection connection;
    private OutputStream output;
    private DataInputStream input;
    private int retryCount;
    /**
     * True when the last round sent buffered frames or received any frame, which resets the
     * backoff.
     */
    private boolean gotData;

    PollThread(HttpChannel owner) {
        this.owner = owner;
        this.path = null;
        state = 1; // IDLE
    }

    /**
     * Returns to idle unless disposed. Each close is tried on its own so one failure does not
     * leave the other resources open.
     */
    private void closeStreams() {
        if(state != 3) { // DISPOSED
            state = 1;
        }

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A frame is one type byte, a four-byte big-endian length and that many payload bytes. Frames
     * of unknown type are read and dropped.
     */
    private void readMessage() throws IOException {
        int type = input.read();
        int length = input.readInt();
        byte[] payload = readPayload(length);

        gotData = true;
        switch(type) {
            case 0x00: { // CONNECTION
                HttpChannel.getListener(owner).onPacket(payload, length);
                break;
            }
            case 0x01: { // CONTENT
                byte[] plaintext = new byte[payload.length];

                // The shared cipher is reset for decryption with the current key under its own
                // lock, then fed block by block, each step advancing by the bytes the block call
                // returns.
                synchronized (owner.crypto) {
                    owner.crypto.init(false, owner.key);
                    int read = 0;
                    while(read < payload.length) {
                        read += owner.crypto.processBlock(payload, read, plaintext, read);
                    }
                }

                if(plaintext.length == 0) {
                    throw new IOException();
                }

                // the last decrypted byte holds the padding length
                int padding = plaintext[-1 + plaintext.length];
                if(padding < 0 || padding > plaintext.length) {
                    throw new IOException();
                }
                HttpChannel.getListener(owner).onPacket(plaintext, plaintext.length-padding);
                break;
            }
            case 0x20 /* KEY_SETUP */: {
                // The payload is the RSA modulus, used with public exponent 65537.
                BigNum modulus = new BigNum(payload, (byte) 0);
                KeyPair pub = new KeyPair(modulus, BigNum.valueOf(65537L));
                owner.rsa.setKey(pub);
                break;
            }
            // Up to 32 bytes come from the server, and the rest of the 32 are filled from
            // SecureRandom. The result becomes the session key and is sent back RSA-encrypted as
            // frame 38. Threads waiting on owner.lock are woken only after both steps.
            case 33 /* KEY_EXCHANGE */: {
                byte[] random = new byte[32];
                if(length > random.length) {
                    throw new IOException();
                }

                SecureRandom rnd = new SecureRandom();
                System.arraycopy(payload, 0, random, 0, length);
                for(int i = length; i < random.length; i++) {
                    random[i] = (byte) rnd.nextInt();
                }

                synchronized (owner.lock) {
                    owner.key = new ByteData(random);
                    HttpChannel.writeFrameTo(owner, 38, owner.rsa.encrypt(random, random.length));
                    owner.lock.notifyAll();
                }
                break;
            }
            case 253 /* SESSION */: {
                path = new String(payload, 0, length);
                break;
            }
            // A disconnect disposes the thread only while the owner still counts as connected.
            case 255 /* DISCONNECT */: {
                if(owner.connected) {
                    state = 3; // DISPOSED
                }
                break;
            }
        }
    }

    /**
     * Reads in chunks of at most 4096 bytes, so memory grows with the bytes actually received
     * rather than with the declared length. A stream ending early raises EOFException, and a
     * length of 0 yields an empty array.
     */
    private byte[] readPayload(int length) throws IOException {
        if(length < 0) {
            throw new IOException();
        }

        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while(remaining > 0) {
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if(n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Keeps polling while the channel is connected or still has frames to send, until disposed.
     */
    public final void run() {
        while((owner.connected || HttpChannel.getBuffer(owner).size() > 0) && state != 3) {
            try {
                StringBuffer url = new StringBuffer("http://").append(owner.address).append("/").append(path != null ? path : "");
                // Mode 3 is Connector.READ_WRITE, needed to post a body and read the response on
                // the same connection.
                connection = (HttpConnection) Connector.open(Http.buildUrl(url.toString(), true), 3);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Connection", "close");
                Http.configure(connection);

                gotData = false;
                output = ((OutputConnection) connection).openOutputStream();
                // Writers append to the channel buffer under the same lock. Frame 254 is added
                // first, the whole buffer is posted, and the buffer is reset even if writing
                // failed, so those frames are not posted again.
                synchronized (HttpChannel.getBuffer(owner)) {
                    try {
                        HttpChannel.writeFrameTo(owner, 254, null);
                        if(HttpChannel.getBuffer(owner).size() > 0) {
                            output.write(HttpChannel.getBuffer(owner).toByteArray());
                            gotData = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HttpChannel.getBuffer(owner).reset();
                }

                output.close();
                // If the channel was closed and nothing is left to send, the thread stops after
                // this final post without reading a response.
                synchronized (HttpChannel.getBuffer(owner)) {
                    if(!owner.connected&&HttpChannel.getBuffer(owner).size()==0) {
                        this.closeStreams();
                        break;
                    }
                }

                // A completed post restores HttpChannel's state counter to 3, and threads waiting
                // on this object are told the poll is connected.
                HttpChannel.setState(owner, 3);
                state = 2; // CONNECTED
                synchronized (this) {
                    notifyAll();
                }

                input = ((InputConnection) connection).openDataInputStream();
                try {
                    // Reads frames until one disposes the thread; stream end or any read error
                    // leaves the loop through the exception.
                    do {
                        this.readMessage();
                    } while(state != 3);
                } catch (Exception ex) {
                    
                }

                closeStreams();
                // Backoff after a round with no data: retryCount rises to at most 30, and past 10
                // the delay is 2000 + (retryCount - 10) * 1000 ms. For example, 15 empty rounds
                // give 7000 ms and 30 give 22000 ms.
                if(state != 3) { // DISPOSED
                    if (gotData) {
                        retryDelay = 2000;
                        retryCount = 0;
                    } else {
                        if (retryCount < 30) {
                            ++retryCount;
                            if (retryCount > 10) {
                                retryDelay = 2000 + (retryCount - 10) * 1000;
                            }
                        }
                    }

                    try {
                        synchronized (this) {
                            wait(retryDelay);
                        }
                    } catch (Exception ex) {}
                    continue;
                }

                if (owner.connected) {
                    owner.connected = false;
                    path = null;

                    if(HttpChannel.getListener(owner) != null) {
                        HttpChannel.getListener(owner).onClosed();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeStreams();
                // HttpChannel's state counts the retries left. The wait is 2000 ms times (4 -
                // state): 2000 ms at 3, 4000 at 2, 6000 at 1, and the counter drops by one each
                // time. At 0 the channel is closed and the listener notified.
                if (HttpChannel.getState(owner) > 0) {
                    synchronized (this) {
                        try {
                            wait(('\u07d0') * (3 - HttpChannel.getState(owner) + 1));
                        } catch (Exception ex) {}
                    }

                    HttpChannel.setState(owner, HttpChannel.getState(owner) - 1);
                    continue;
                }

                if (owner.connected) {
                    owner.connected = false;
                    state = 3; // DISPOSED
                    path = null;
                    HttpChannel.getListener(owner).onClosed();
                }
            }
            break;
        }

        // Whatever way the loop ends, threads waiting on the key exchange lock or on this thread
        // are woken so they do not block forever.
        owner.connected = false;
        synchronized (owner.lock) {
            owner.lock.notifyAll();
        }

        synchronized (this) {
            notifyAll();
        }
    }
}
