package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps games under a name in one record store. A record holds the name, the board's size,
 * numbers, cell states and solution flags, and the controller's time and hint count.
 */
public final class RecordStorage {

	/** The name of the running game, which the list of saved games leaves out. */
	public static final String RUNNING_GAME = "";

	private static final String STORE = "games";

	private RecordStorage() {
	}

	public static boolean save(final Board board, final String key, final GameController controller) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeInt(board.width);
			out.writeInt(board.height);
			for (int row = 0; row < board.width; row++) {
				for (int col = 0; col < board.height; col++) {
					out.writeInt(board.valueAt(row, col));
					out.writeByte(board.isBlack(row, col) ? 1 : board.isWhite(row, col) ? 2 : 0);
					out.writeBoolean(board.isFlagged(row, col));
				}
			}
			out.writeLong(controller.elapsedMillis);
			out.writeInt(controller.hintCount);
			final byte[] data = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				final int id = find(store, key);
				if (id < 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(id, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the board saved under the key, or null; the controller gets back its time and hint
	 * count.
	 */
	public static Board load(final String key, final GameController controller) {
		try {
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				final int id = find(store, key);
				if (id < 0) {
					return null;
				}
				final DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(id)));
				in.readUTF();
				final int width = in.readInt();
				final int height = in.readInt();
				final int[] values = new int[width * height];
				final byte[] states = new byte[width * height];
				final Board board = new Board(width, height, values);
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readInt();
					states[i] = in.readByte();
					board.setFlag(i / height, i % height, in.readBoolean());
				}
				// the states are set once all numbers are in, as setting a white cell joins areas
				for (int i = 0; i < states.length; i++) {
					if (states[i] == 1) {
						board.setBlack(i / height, i % height);
					} else if (states[i] == 2) {
						board.setWhite(i / height, i % height);
					}
				}
				controller.elapsedMillis = in.readLong();
				controller.hintCount = in.readInt();
				return board;
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean exists(final String key) {
		return list().contains(key);
	}

	/** Returns the names of the saved games. */
	public static Vector list() {
		final Vector names = new Vector();
		try {
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				final RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					final String name = nameOf(records.nextRecord());
					if (!RUNNING_GAME.equals(name)) {
						names.addElement(name);
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
		return names;
	}

	/** Returns the id of the record saved under the key, or -1. */
	private static int find(final RecordStore store, final String key)
			throws RecordStoreException, IOException {
		final RecordEnumeration records = store.enumerateRecords(null, null, false);
		while (records.hasNextElement()) {
			final int id = records.nextRecordId();
			if (key.equals(nameOf(store.getRecord(id)))) {
				return id;
			}
		}
		return -1;
	}

	private static String nameOf(final byte[] record) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
	}
}
