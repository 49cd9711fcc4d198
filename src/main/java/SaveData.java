/*
 * Stores game progress and rank flags in MIDP record stores, each as one fixed-size byte record.
 * Fields are packed into a shared buffer by the write helpers at a moving position, and are read
 * back in the same order after an open method has loaded record 1 into that buffer. The
 * constructor loads world data for mode 0 and rank flags for any other mode. When a store is
 * missing, defaults are written out and kept.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {

	boolean hasSave;
	byte level;
	byte lives;
	int score;
	byte difficulty;
	byte stage;
	boolean[] unlocks;
	boolean[] rankFlags;
	/**
	 * Shared by loading and saving, with position as the next index for both readByte and
	 * writeByte, so each load or save resets position to 0 first. The world layout uses 17 bytes
	 * and the rank layout uses 3.
	 */
	private byte[] buffer = new byte[1024];
	private int position;
	private RecordStore store;

	public SaveData(int mode) {

		try {
			if (mode == 0) {
				loadWorld();
			} else {
				loadRank();
			}
		} catch (Exception e) {
			try {
				// Any exception from loading ends up here, and the world store is deleted; the
				// fields keep whatever the load had already set.
				RecordStore.deleteRecordStore("worldsave011");
			} catch (Exception ignored) {
			}

			System.out.println("RMS deleted successfully!");
		}
	}

	public final void resetDefaults() {
		level = 0;
		lives = 0;
		score = 0;
		hasSave = false;
		unlocks = new boolean[8];
	}

	public final void loadWorld() {
		if (openWorld()) {
			hasSave = readBoolean();
			level = readByte();
			lives = readByte();
			// score is stored as four bytes, lowest byte first
			score = readByte() & 255 | (readByte() << 8 & 0xff00) | (readByte() << 16 & 0xff0000)
					| (readByte() << 24 & 0xff000000);
			difficulty = readByte();
			stage = readByte();
			unlocks = new boolean[8];

			for (int i = 0; i < unlocks.length; ++i) {
				unlocks[i] = readBoolean();
			}
		}
	}

	private void loadRank() {
		if (openRank()) {
			rankFlags = new boolean[3];

			for (int i = 0; i < rankFlags.length; ++i) {
				rankFlags[i] = readBoolean();
			}
		}
	}

	public final void saveWorld() {
		position = 0;
		writeBoolean(hasSave);
		writeByte(level);
		writeByte(lives);
		// Score 300 (0x12C) is written as 0x2C, 0x01, 0x00, 0x00, and the cast keeps only the low
		// 8 bits.
		writeByte((byte) (score));
		writeByte((byte) (score >> 8 & 255));
		writeByte((byte) (score >> 16 & 255));
		writeByte((byte) (score >> 24));
		writeByte(difficulty);
		writeByte(stage);

		// unlocks must already be non-null here, so resetDefaults or loadWorld has to run before a
		// save.
		for (int i = 0; i < unlocks.length; ++i) {
			writeBoolean(unlocks[i]);
		}

		try {
			// Deleting first leaves the new store with a single record, which receives ID 1, the
			// ID that openWorld reads back. The whole 1024-byte buffer is stored, not just the
			// bytes written.
			RecordStore.deleteRecordStore("worldsave011");
		} catch (Exception ignored) {
		}

		try {
			store = RecordStore.openRecordStore("worldsave011", true);
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			System.out.println("SAVE: " + e);
		}
	}

	public final void saveRank() {
		position = 0;

		// rankFlags must already be set, as loadRank or openRank do.
		for (int i = 0; i < rankFlags.length; ++i) {
			writeBoolean(rankFlags[i]);
		}

		try {
			RecordStore.deleteRecordStore("rank12");
		} catch (Exception ignored) {
		}

		try {
			store = RecordStore.openRecordStore("rank12", true);
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			System.out.println("SAVE: " + e);
		}
	}

	private void writeByte(byte b) {
		buffer[position] = b;
		++position;
	}

	private void writeBoolean(boolean b) {
		writeByte((byte) (b ? 1 : 0));
	}

	private byte readByte() {
		return buffer[position++];
	}

	private boolean readBoolean() {
		return readByte() == 1;
	}

	private boolean openWorld() {
		try {
			store = RecordStore.openRecordStore("worldsave011", false);
			// The buffer is replaced by the stored record, so its length becomes the record's
			// length.
			buffer = store.getRecord(1);
			store.closeRecordStore();
			store = null;
			position = 0;
			return true;
		} catch (Exception e) {
			// On failure the store is closed and defaults are written out, and false tells
			// loadWorld to keep them instead of reading.
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			store = null;
			resetDefaults();
			saveWorld();
			position = 0;
			return false;
		}
	}

	private boolean openRank() {
		try {
			store = RecordStore.openRecordStore("rank12", false);
			buffer = store.getRecord(1);
			store.closeRecordStore();
			store = null;
			position = 0;
			return true;
		} catch (Exception e) {
			// Three false flags are saved so that the next open finds a record, and returning
			// false makes loadRank skip reading.
			rankFlags = new boolean[3];

			for (int i = 0; i < rankFlags.length; ++i) {
				rankFlags[i] = false;
			}

			saveRank();
			position = 0;
			return false;
		}
	}
}
