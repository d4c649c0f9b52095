package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Links the storage base to the controller and this board. Its static part keeps the settings,
 * the running game and the high scores in record stores.
 */
public final class GameStorage extends BaseStore {

    private static final String SETTINGS_STORE = "settings";

    private static final String SCORE_STORE = "highscores";

    /** The number of scores kept for each board size. */
    private static final int KEPT_SCORES = 5;

    private static RecordStore scoreStore;

    private GameController controller;
    private Board board;

	/**
	 * The second argument to the base is true exactly when the controller is not entering a puzzle.
	 */
	public GameStorage (final GameController controller, final Display display, final Board board) {
		super(display, !controller.enteringPuzzle);
		this.controller = controller;
		this.board = board;
	}

    public final boolean hasSave(final String key) {
        return RecordStorage.exists(key);
    }

    public final void returnToGame() {
        this.controller.returnToGame();
    }

    public final void restoreBoard (final Object board) {
        this.controller.loadBoard((Board) board);
    }

    public final Vector listSaves () {
    	return RecordStorage.list();
    }

    public final Object loadBoard (final String key) {
    	return RecordStorage.load(key, this.controller);
    }

    public final boolean saveBoard (final String key) {
    	return RecordStorage.save(this.board, key, this.controller);
    }

    public final void updateElapsed() {
        this.controller.updateElapsed();
    }

    // ======================================================================
    // Settings and the running game
    // ======================================================================

    /**
     * Hands the stored settings to the controller; without a record it keeps its defaults.
     */
    public static void loadRecords(final GameController controller)
            throws RecordStoreException, IOException {
        final RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
        try {
            if (store.getNumRecords() > 0) {
                controller.loadState(store.getRecord(1));
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static void saveRecords(final GameController controller)
            throws RecordStoreException, IOException {
        final byte[] data = controller.saveState();
        final RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
        try {
            // the settings are the store's only record, which has id 1
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static void saveBoard(final Board board, final GameController controller) {
        RecordStorage.save(board, RecordStorage.RUNNING_GAME, controller);
    }

    /** Returns the game saved on exit, or null. */
    public static Board loadBoard(final GameController controller) {
        return RecordStorage.load(RecordStorage.RUNNING_GAME, controller);
    }

    // ======================================================================
    // High scores: a record holds width, height, date, time, seconds, hints and name
    // ======================================================================

    /** One high score as read from its record. */
    private static final class Score {
        int id;
        int width;
        int height;
        String date;
        String time;
        int seconds;
        int hints;
        String name;

        /** Fewer seconds rank first, then fewer hints. */
        boolean isBeatenBy(final int otherSeconds, final int otherHints) {
            return otherSeconds < seconds || otherSeconds == seconds && otherHints < hints;
        }

        boolean hasSize(final int otherWidth, final int otherHeight) {
            return width == otherWidth && height == otherHeight;
        }
    }

    public static void openStore() throws RecordStoreNotOpenException, RecordStoreException {
        scoreStore = RecordStore.openRecordStore(SCORE_STORE, true);
    }

    /**
     * A score qualifies while fewer than KEPT_SCORES of its size are as good as it.
     */
    public static boolean isHighScore(final int width, final int height, final int seconds,
            final int hints) {
        final Vector scores = readScores();
        int asGood = 0;
        for (int i = 0; i < scores.size(); i++) {
            final Score score = (Score) scores.elementAt(i);
            if (score.hasSize(width, height) && !score.isBeatenBy(seconds, hints)) {
                asGood++;
            }
        }
        return asGood < KEPT_SCORES;
    }

    /**
     * Adds the score, then drops the scores of its size beyond the best KEPT_SCORES.
     */
    public static void addHighScore(final int width, final int height, final String date,
            final String time, final int seconds, final int hints, final String name) {
        if (scoreStore == null) {
            return;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(width);
            out.writeInt(height);
            out.writeUTF(date);
            out.writeUTF(time);
            out.writeInt(seconds);
            out.writeInt(hints);
            out.writeUTF(name);
            final byte[] data = bytes.toByteArray();
            scoreStore.addRecord(data, 0, data.length);
            final Vector scores = readScores();
            int kept = 0;
            for (int i = 0; i < scores.size(); i++) {
                final Score score = (Score) scores.elementAt(i);
                if (score.hasSize(width, height) && ++kept > KEPT_SCORES) {
                    scoreStore.deleteRecord(score.id);
                }
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    /** Returns the list lines of the scores, by board size and rank. */
    public static Vector scores() {
        final Vector scores = readScores();
        final Vector lines = new Vector();
        for (int i = 0; i < scores.size(); i++) {
            final Score score = (Score) scores.elementAt(i);
            final int rest = score.seconds % 60;
            lines.addElement(score.width + "x" + score.height + " " + score.seconds / 60 + ":"
                    + (rest < 10 ? "0" : "") + rest + " " + score.hints + " " + score.name + " "
                    + score.date + " " + score.time);
        }
        return lines;
    }

    public static void resetStore() {
        final Vector scores = readScores();
        try {
            for (int i = 0; i < scores.size(); i++) {
                scoreStore.deleteRecord(((Score) scores.elementAt(i)).id);
            }
        } catch (RecordStoreException e) {
        }
    }

    /** Returns the name of the score added last, "" when there is none. */
    public static String playerName() {
        final Vector scores = readScores();
        Score latest = null;
        for (int i = 0; i < scores.size(); i++) {
            final Score score = (Score) scores.elementAt(i);
            if (latest == null || score.id > latest.id) {
                latest = score;
            }
        }
        return (latest == null) ? "" : latest.name;
    }

    /**
     * Reads every score, sorted by size, then by rank.
     */
    private static Vector readScores() {
        final Vector scores = new Vector();
        if (scoreStore == null) {
            return scores;
        }
        try {
            final RecordEnumeration records = scoreStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                final Score score = new Score();
                score.id = records.nextRecordId();
                final DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(scoreStore.getRecord(score.id)));
                score.width = in.readInt();
                score.height = in.readInt();
                score.date = in.readUTF();
                score.time = in.readUTF();
                score.seconds = in.readInt();
                score.hints = in.readInt();
                score.name = in.readUTF();
                int i = 0;
                while (i < scores.size() && !sortsBefore(score, (Score) scores.elementAt(i))) {
                    i++;
                }
                scores.insertElementAt(score, i);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        return scores;
    }

    private static boolean sortsBefore(final Score score, final Score other) {
        if (score.width != other.width) {
            return score.width < other.width;
        }
        if (score.height != other.height) {
            return score.height < other.height;
        }
        return other.isBeatenBy(score.seconds, score.hints);
    }
}
