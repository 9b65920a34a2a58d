/*
 * Keeps one process-wide table of UI strings read from a stream of UTF key/value pairs, with a
 * lookup that throws on a missing key and a formatter that fills placeholder characters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A utility class for managing UI strings.
 */
public final class Labels {
    /**
     * Storage for labels table.
     */
    public static Hashtable labels;

    /**
     * Loads label strings from the given stream.
     */
    public static void load(InputStream in) throws IOException {
        labels = new Hashtable();
        DataInputStream dataIn = new DataInputStream(in);

        // Reads pairs until the stream reports no available bytes; a later duplicate key
        // overwrites the earlier value.
        while (dataIn.available() != 0) {
            String key = dataIn.readUTF();
            String value = dataIn.readUTF();
            labels.put(key, value);
        }
    }

    public static String getLabel(String id) {
        String label = (String) labels.get(id);
        if (label == null) throw new RuntimeException("Label not found: " + id);

        return label;
    }

    /**
     * Each char with code 0, 1 or 2 is replaced by args[0], args[1] or args[2]; for example, "Hi "
     * + (char) 0 + "!" with args {"Bob"} gives "Hi Bob!".
     */
    public static String formatLabel(String label, String[] args) {
        StringBuffer message = new StringBuffer(label);

        for (int i = 0; i < message.length(); i++) {
            for (int j = 0; j < 3; j++) {
                if (message.charAt(i) == (char) j) {
                    message.deleteCharAt(i);
                    message.insert(i, args[j]);
                }
            }
        }

        return message.toString();
    }
}
