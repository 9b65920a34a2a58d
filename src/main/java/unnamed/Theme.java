package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Global theme state: images and 24-bit colours read in a fixed order from a theme stream, shared
 * by all painting code.
 */
public final class Theme {

    public static Image backgroundImage;
    public static Image imgB;
    public static Image imgC;
    public static Image imgD2;
    public static Image imgE;
    public static Image imgF;
    public static Image imgG;
    public static Image imgH;
    public static Image imgI;
    public static Image imgJ;
    public static Image imgK;
    public static Image imgL;
    public static Image imgM;
    public static Image imgN;
    public static Image imgO;
    public static Image imgP;
    public static Image imgQ;
    public static Image imgR;
    public static Image imgS;
    public static Image imgT;
    public static Image imgU;
    public static Image imgV;
    public static Image imgW;
    public static Image imgX;
    public static Image imgY;
    public static Image imgZ;
    public static Image imageA;
    public static Image imageB;
    public static Image imageC;
    public static Image imageD;
    private static Image spriteSource;
    public static Image imageE;
    public static Image imageF;
    public static Image imageG;
    public static Image imageH;
    public static Image imageI;
    public static Image imageJ;
    public static Image imageK;
    public static Image imageL;
    public static Image imageM;
    public static Sprite cursorSprite;
    private static final String changingThemeMsg = Labels.getLabel("shGUIMsgChangingTheme");
    private static final String themeErrorMsg = Labels.getLabel("shGUIMsgThemeErr");
    public static int valueO;
    public static int valueP;
    public static int valueQ;
    public static int valueR;
    public static int valueS;
    public static int valueT;
    public static int valueU;
    public static int valueV;
    public static int valueW;
    public static int valueX;
    public static int valueY;
    public static int valueZ;
    public static int valueAa;
    public static int valueAb;
    public static int valueAc;
    public static int valueAd;
    public static int valueAe;
    public static int valueAf;
    public static int valueAg;
    public static int valueAh;
    public static int valueAi;
    public static int valueAj;
    public static int valueAk;
    public static int valueAl;
    public static int valueAm;
    public static int valueAn;
    public static int valueAo;
    public static int valueAp;
    public static int valueAq;
    public static int valueAr;
    public static int valueAs;
    public static int valueAt;
    public static int valueAu;
    public static int valueAv;
    public static int valueAw;
    public static int valueAx;
    public static int valueAy;
    public static int valueAz;


    private static void readThemeBody(InputStream stream) throws IOException {
        RecordStoreHelper dis;
        // Every count and colour in the format is a 3-byte big-endian value.
        int imageCount = (stream.read() << 16) + (stream.read() << 8) + stream.read();
        dis = new RecordStoreHelper(stream, true);
        // Reading order is the file format; moving any one line shifts every image after it.
        backgroundImage = dis.readImage();
        imgB = dis.readImage();
        imgE = dis.readImage();
        imgG = dis.readImage();
        imgI = dis.readImage();
        imgK = dis.readImage();
        imgJ = dis.readImage();
        imgH = dis.readImage();
        imgM = dis.readImage();
        imgN = dis.readImage();
        imgP = dis.readImage();
        imgQ = dis.readImage();
        imgS = dis.readImage();
        imgR = dis.readImage();
        imgU = dis.readImage();
        imgV = dis.readImage();
        imgZ = dis.readImage();
        imageB = dis.readImage();
        imgW = dis.readImage();
        imgX = dis.readImage();
        imgY = dis.readImage();
        imageC = dis.readImage();
        imageA = dis.readImage();
        imageG = dis.readImage();
        imageH = dis.readImage();
        imageD = dis.readImage();
        spriteSource = dis.readImage();
        imageE = dis.readImage();
        imageI = dis.readImage();
        imageJ = dis.readImage();
        imageK = dis.readImage();
        imageF = dis.readImage();
        imageL = dis.readImage();
        imageM = dis.readImage();
        imgC = dis.readImage();
        imgD2 = dis.readImage();
        imgF = dis.readImage();
        imgT = dis.readImage();
        imgO = dis.readImage();
        imgL = dis.readImage();
        // skip images this version does not use
        for (int i = 0; i < imageCount - 40; i++) {
            dis.readImage();
        }
    }

    private static void readThemeHeader(InputStream stream) {
        try {
            int version = ((stream.read() << 16) + (stream.read() << 8) + stream.read());
            // Versions below 5 are rejected before any field is overwritten.
            if (version < 5) {
                throw new RuntimeException("Incorrect theme version");
            }
            // A zero in this field turns the debug display on.
            if ((stream.read() << 16) + (stream.read() << 8) + stream.read() == 0) {
                ScreenManager.showDebug = true;
            } else {
                ScreenManager.showDebug = false;
            }
            int colorCount = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueO = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueP = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueQ = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueR = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueS = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueV = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueT = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueW = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueX = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAa = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAb = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAc = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAd = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAe = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAf = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAg = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAh = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAi = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAj = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAk = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            // Two 3-byte colour slots are skipped here; they still count toward the 40 colours.
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            valueAl = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAm = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAn = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAo = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAv = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAw = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAp = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAq = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAr = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAu = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAs = (stream.read() << 16) + (stream.read() << 8) + stream.read();
            valueAt = (stream.read() << 16) + (stream.read() << 8) + stream.read();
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
            // The cursor frames are square, with sides equal to the source height, so the source
            // holds frames side by side.
            cursorSprite = new Sprite(spriteSource, spriteSource.getHeight(), spriteSource.getHeight());
        } catch (IOException e) {
            // Rethrows the IOException unchecked so callers need not declare it.
            throw sneakyThrow(e);
        }
    }

    private static void loadDefaultTheme() {
        InputStream stream = null;
        try {
            // Bundled theme loaded from the application's own resources.
            stream = new Object().getClass().getResourceAsStream("/shm/mobile/shgui/themes/default.shtheme");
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

    public static void loadTheme(InputStream stream) {
        readThemeHeader(stream);
        ScreenManager.running = true;
    }

    /**
     * A non-empty URL loads on a background thread and returns at once. An empty string loads the
     * bundled theme on this thread.
     */
    public static void changeTheme(String urlInput) {
        if (ScreenManager.running) {
            ScreenManager.showProgress(changingThemeMsg);
        }
        if (urlInput.length() > 0) {
            new StartupThread2(urlInput).start();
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
            // Both the stream and the connection are closed whatever happens, and close errors are
            // ignored.
            HttpConnection conn = (HttpConnection) Connector.open(Http.buildUrl(url, true), Connector.READ);
            Http.configure(conn);
            DataInputStream dis = null;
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
            throw sneakyThrow(e);
        }
    }

    static void reloadDefaultTheme() {
        loadDefaultTheme();
    }

    static String getThemeErrorMsg() {
        return themeErrorMsg;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
