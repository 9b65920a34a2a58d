/*
 * Stores and loads data in MIDP record stores that hold a single record each, and decodes images
 * from length-prefixed byte streams. The property helpers write a Hashtable as modified-UTF key
 * and value pairs and read them back, while the raw helpers save or load one byte array. Each save
 * deletes the existing records first, and each load treats a store that does not hold exactly one
 * record as empty. An instance wraps a stream and reads images from it one after another.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
	private DataInputStream input;
	private boolean longLength;

	public RecordStoreHelper() {
	}

	/**
	 * Returns an empty table when the store is missing or holds other than one record; if parsing
	 * fails partway, the pairs read before the failure stay in the table.
	 */
	public static Hashtable loadProperties(String storeName) {
		Hashtable table = new Hashtable();
		RecordStore store = null;

		try {
			RecordEnumeration records;
			if ((records = (store = RecordStore.openRecordStore(storeName, false)).enumerateRecords(
					null, null, false)).numRecords() != 1) {
				store.closeRecordStore();
				return table;
			}

			byte[] data;
			if ((data = records.nextRecord()) == null) {
				throw new NullPointerException();
			}

			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

			// Reads pairs until no bytes remain; a truncated pair throws and ends the load.
			while (true) {
				if (stream.available() == 0) {
					stream.close();
					store.closeRecordStore();
					break;
				}

				table.put(stream.readUTF(), stream.readUTF());
			}
		} catch (Exception e) {
			System.err.println(new StringBuffer("Store name: ").append(storeName).toString());
			e.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}

		}

		return table;
	}

	/**
	 * Replaces the store's contents with one record holding a key and then its value for each
	 * entry; each value is cast to String.
	 */
	public static void saveProperties(String storeName, Hashtable table) {
		RecordStore store = null;

		try {
			RecordEnumeration records = (store = RecordStore.openRecordStore(storeName, true)).enumerateRecords(
					null, null, false);

			// Deletes every existing record, so the store ends up with only the record added
			// below.
			for (int i = 0; i < records.numRecords(); ++i) {
				store.deleteRecord(records.nextRecordId());
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			Enumeration keys = table.keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				output.writeUTF(key);
				output.writeUTF((String) table.get(key));
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Stores bytes from offset for length bytes as the store's only record, creating the store if
	 * needed.
	 */
	public static void saveRecord(String storeName, byte[] bytes, int offset, int length) {
		RecordStore store = null;

		try {
			RecordEnumeration records = (store = RecordStore.openRecordStore(storeName, true)).enumerateRecords(
					null, null, false);

			for (int i = 0; i < records.numRecords(); ++i) {
				store.deleteRecord(records.nextRecordId());
			}

			store.addRecord(bytes, offset, length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Returns the single record's bytes, or null when the store is missing or doesn't hold exactly
	 * one record.
	 */
	public static byte[] loadRecord(String storeName) {
		RecordStore store = null;
		byte[] data = null;

		try {
			RecordEnumeration records;
			if ((records = (store = RecordStore.openRecordStore(storeName, false)).enumerateRecords(
					null, null, false)).numRecords() != 1) {
				return null;
			}

			if ((data = records.nextRecord()) == null) {
				throw new NullPointerException();
			}
		} catch (Exception e) {
			System.err.println(new StringBuffer("Store name: ").append(storeName).toString());
			e.printStackTrace();
			return data;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}

		}

		return data;
	}

	public RecordStoreHelper(InputStream stream) {
		this(stream, false);
	}

	public RecordStoreHelper(InputStream stream, boolean longLength) {
		this.input = new DataInputStream(stream);
		this.longLength = longLength;
	}

	public final Image readImage() {
		return decodeImage(this.input, this.longLength);
	}

	/**
	 * Reads a big-endian length of two bytes, or three with longLength, then that many bytes, and
	 * decodes them; for example, bytes 0x01 0x2C give length 300. A zero length yields null.
	 */
	private static Image decodeImage(DataInputStream stream, boolean longLength) {
		try {
			int length;
			byte[] data = new byte[length = (longLength ? stream.read() << 16
					: 0) + (stream.read() << 8) + stream.read()];
			stream.readFully(data);
			Image image = null;
			if (length != 0) {
				image = Image.createImage(data, 0, length);
			}

			return image;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Each earlier entry has a two-byte length prefix and is passed over whole, by reading it, as
	 * skip may pass over fewer bytes. For example, index 2 passes over two images and decodes the
	 * third.
	 */
	public static Image readImageAt(InputStream stream, int index) throws IOException {
		DataInputStream input = new DataInputStream(stream);

		for (int i = 0; i < index; ++i) {
			input.readFully(new byte[0 + (input.read() << 8) + input.read()]);
		}

		return decodeImage(input, false);
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The return type is never produced; it lets callers write throw sneakyThrow(e) so the
		// compiler sees the method end there.
		throw (T) thrown;
	}
}
