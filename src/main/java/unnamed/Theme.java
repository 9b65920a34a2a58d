/*
 * Loads a visual theme from a binary stream into static images, colours and a cursor sprite that
 * the rest of the interface reads. readThemeHeader parses the version, a debug flag and the colour
 * block, passes the same stream to readThemeBody for the images, and then cuts the cursor sprite.
 * The stream comes from a bundled default resource, from loadThemeFromUrl over HTTP, or from a
 * caller through loadTheme; whoever opens it closes it. changeTheme starts a ThemeDownloadThread
 * for a non-empty URL and otherwise loads the default. loadTheme and the default path of
 * changeTheme then set ScreenManager.running.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Has only static members and holds no instance state.
 */
public final class Theme {

    /**
     * Each theme load replaces these images in the fixed order used by readThemeBody.
     */
    public static Image backgroundImage;
    public static Image frameImage;
    public static Image imgC;
    public static Image imgD2;
    public static Image titleImage;
    public static Image imgF;
    public static Image commandBarImage;
    public static Image dialogFrameImage;
    public static Image leftSoftKeyImage;
    public static Image messageFrameImage;
    public static Image rightSoftKeyImage;
    public static Image imgL;
    public static Image dialogFrame;
    public static Image menuFrame;
    public static Image imgO;
    public static Image submenuArrow;
    public static Image scrollTrack;
    public static Image fieldFrame;
    public static Image dropDownFrame;
    public static Image dropDownArrow;
    public static Image scrollThumb;
    public static Image checkedIcon;
    public static Image highlightedIcon;
    public static Image dialogIcon;
    public static Image errorIcon;
    public static Image uncheckedIcon;
    public static Image focusedLeft;
    public static Image normalIcon;
    public static Image questionIcon;
    public static Image unfocusedRight;
    /**
     * Strip of square frames, each as wide as the image is tall, used only to build cursorSprite.
     */
    private static Image spriteSource;
    public static Image iconLeft;
    public static Image imageF;
    public static Image focusedRight;
    public static Image unfocusedLeft;
    public static Image iconRight;
    public static Image tabImage;
    public static Image selectedTabImage;
    public static Image imageL;
    public static Image imageM;
    public static Sprite cursorSprite;
    /**
     * Progress text shown while the theme changes, and the error text returned by
     * getThemeErrorMsg.
     */
    private static final String changingThemeMsg = Labels.getLabel("shGUIMsgChangingTheme");
    private static final String themeErrorMsg = Labels.getLabel("shGUIMsgThemeErr");
    /**
     * Colour fields hold 24-bit RGB values, each built from three stream bytes.
     */
    public static int backgroundColor;
    public static int titleColor;
    public static int titleTextColor;
    public static int titleLineColor;
    public static int commandBarColor;
    public static int commandTextColor;
    public static int valueU;
    public static int commandBarLineColor;
    public static int statusTextColor;
    public static int messageTextColor;
    public static int valueY;
    public static int valueZ;
    public static int textColor;
    public static int textColour;
    public static int listColour;
    public static int selectionColor;
    public static int linkColor;
    public static int caretColor;
    public static int captionColour;
    public static int textStyleLeft;
    public static int textStyleRight;
    public static int tabBarBackground;
    public static int tabBarLine;
    public static int valueAl;
    public static int fieldTextColor;
    public static int labelColor;
    public static int dropDownItemColor;
    public static int selectedTabColour;
    public static int gridColor;
    public static int highlightColor;
    public static int previewBackgroundColor;
    public static int previewTextColor;
    public static int charColor;
    public static int tabColour;
    public static int enabledTabColour;
    public static int valueAx;
    public static int valueAy;
    public static int valueAz;
    // Message text colours passed to Client.addMessage; -1 means textColor. No theme stream sets them.
    public static int INCOMING = -1;
    public static int NOTICE = 0x808080;
    public static int outgoingStyle = -1;


    /**
     * Reads a 3-byte image count, then exactly 40 images in the order below, then reads and drops
     * any beyond 40. The assignment order must match the stream, because swapping two lines swaps
     * the images. A count of 40 or less skips nothing.
     */
    private static void readThemeBody(InputStream stream) throws IOException {
        RecordStoreHelper dis;
        // Big-endian 3-byte integer: bytes 1, 2 and 3 give 65536 + 512 + 3 = 66051.
        int imageCount = (stream.read() << 16) + (stream.read() << 8) + stream.read();
        dis = new RecordStoreHelper(stream, true);
        backgroundImage = dis.readImage();
        frameImage = dis.readImage();
        titleImage = dis.readImage();
        commandBarImage = dis.readImage();
        leftSoftKeyImage = dis.readImage();
        rightSoftKeyImage = dis.readImage();
        messageFrameImage = dis.readImage();
        dialogFrameImage = dis.readImage();
        dialogFrame = dis.readImage();
        menuFrame = dis.readImage();
        submenuArrow = dis.readImage();
        scrollTrack = dis.readImage();
        dropDownFrame = dis.readImage();
        fieldFrame = dis.readImage();
        scrollThumb = dis.readImage();
        checkedIcon = dis.readImage();
        uncheckedIcon = dis.readImage();
        normalIcon = dis.readImage();
        highlightedIcon = dis.readImage();
        dialogIcon = dis.readImage();
        errorIcon = dis.readImage();
        questionIcon = dis.readImage();
        focusedLeft = dis.readImage();
        focusedRight = dis.readImage();
        unfocusedLeft = dis.readImage();
        unfocusedRight = dis.readImage();
        spriteSource = dis.readImage();
        iconLeft = dis.readImage();
        iconRight = dis.readImage();
        tabImage = dis.readImage();
        selectedTabImage = dis.readImage();
        imageF = dis.readImage();
        imageL = dis.readImage();
        imageM = dis.readImage();
        imgC = dis.readImage();
        imgD2 = dis.readImage();
        imgF = dis.readImage();
        dropDownArrow = dis.readImage();
        imgO = dis.readImage();
        imgL = dis.readImage();
        // skip images this version does not use
        for (int i = 0; i < imageCount - 40; i++) {
            dis.readImage();
        }
    }

    /**
     * Reads in order a version that must be at least 5, a debug flag, a colour count, 40 colour
     * slots of 3 bytes each (two of them discarded), any extra slots, and then the image block. A
     * low version throws RuntimeException and IOException is rethrown unchecked; the stream is
     * left open.
     */
    private static void readThemeHeader(InputStream stream) {
        try {
            int version = ((stream.read() << 16) + (stream.read() << 8) + stream.read());
            if (version < 5) {
                throw new RuntimeException("Incorrect theme version");
            }
            // A flag of 0 sets ScreenManager.showDebug to true; any other value sets it to false.
            if ((stream.read() << 16) + (stream.read() << 8) + stream.read() == 0) {
                ScreenManager.showDebug = true;
            } else {
                ScreenManager.showDebug = false;
            }
            int colorCount = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            // Twenty colours follow in this fixed order.
            backgroundColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            titleColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            titleTextColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            titleLineColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            commandBarColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            commandBarLineColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            commandTextColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            statusTextColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            messageTextColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            textColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            textColour = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            listColour = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            selectionColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            linkColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            caretColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            captionColour = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            textStyleLeft = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            textStyleRight = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            tabBarBackground = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            tabBarLine = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            // Six bytes, the width of two colour slots, are read and discarded, making 22 slots so
            // far.
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            // Eighteen more colours follow, for 40 slots in all.
            valueAl = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            fieldTextColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            labelColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            dropDownItemColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            tabColour = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            enabledTabColour = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            selectedTabColour = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            gridColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            highlightColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            charColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            previewBackgroundColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            previewTextColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAx = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAy = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAz = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueY = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueZ = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueU = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            // skip colors this version does not use
            for (int i = 0; i < colorCount - 40; i++) {
                stream.read();
                stream.read();
                stream.read();
            }
            readThemeBody(stream);
            // Frames are square and as wide as the image is tall; Sprite requires the image width
            // to be a whole multiple of that, so a 64x16 strip gives four frames.
            cursorSprite = new Sprite(spriteSource, spriteSource.getHeight(), spriteSource.getHeight());
        } catch (IOException e) {
            // sneakyThrow always throws; the throw keyword here only lets the compiler see that
            // the block ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Closes the resource stream on every path and ignores close errors, while parse errors still
     * propagate.
     */
    private static void loadDefaultTheme() {
        InputStream stream = null;
        try {
            stream = Theme.class.getResourceAsStream("/shm/mobile/shgui/themes/default.shtheme");
            readThemeHeader(stream);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The caller supplies and closes the stream; running is set only after a complete read,
     * because a read error throws first.
     */
    public static void loadTheme(InputStream stream) {
        readThemeHeader(stream);
        ScreenManager.running = true;
    }

    /**
     * A non-empty URL starts a background download and returns at once, leaving the progress
     * message up and running unchanged here. An empty one loads the default synchronously, hides
     * progress if a ScreenManager exists, requests garbage collection and sets running.
     */
    public static void changeTheme(String urlInput) {
        // Progress is shown only when ScreenManager.running is already true.
        if (ScreenManager.running) {
            ScreenManager.showProgress(changingThemeMsg);
        }
        if (urlInput.length() > 0) {
            new ThemeDownloadThread(urlInput).start();
            return;
        }
        loadDefaultTheme();
        if (ScreenManager.getInstance() != null) {
            ScreenManager.hideProgress();
        }
        System.gc();
        ScreenManager.running = true;
    }

    static void loadThemeFromUrl(String url) {
        try {
            // The connection is opened read-only, and Http.configure is applied before the stream
            // is opened.
            HttpConnection conn = (HttpConnection) Connector.open(Http.buildUrl(url, true), Connector.READ);
            Http.configure(conn);
            DataInputStream dis = null;
            // Closes the data stream and then the connection whatever happens while parsing,
            // ignoring errors from either.
            try {
                dis = conn.openDataInputStream();
                readThemeHeader(dis);
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception ignore) {

                }
                try {
                    conn.close();
                } catch (Exception ignore) {

                }
            }
        } catch (IOException e) {
            // I/O failures, including those from opening, leave as unchecked exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike the default path of changeTheme, this neither touches the progress display nor sets
     * running.
     */
    static void reloadDefaultTheme() {
        loadDefaultTheme();
    }

    static String getThemeErrorMsg() {
        return themeErrorMsg;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so the checked exception passes without
        // a throws clause and the original object is thrown. The RuntimeException return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
