/*
 * Runs the game screen for a Hitori-style board as the canvas's CommandListener: it dispatches
 * menu commands, keeps the per-cell flag arrays for conflicts and hints, times play, handles high
 * scores and writes settings to bytes. A board reaches it through attachBoard, loadBoard or
 * restartWith, which set up timing and allocate the flag arrays for that board's size. Every flag
 * array is indexed as first coordinate times board.height plus second coordinate, with the first
 * coordinate running over board.width. After each mode change, updateCommands rebuilds the
 * canvas's command set from the mode flags. Hints run in two steps: requestHint starts the
 * midlet's solver, and showHint consumes the resulting GameSnapshot.
 */
package unnamed;

import de.seldadex.hitori.midlet.HitoriMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game logic: timer, hint engine, auto-propagation, and menu dispatch.
 */
public final class GameController implements CommandListener {

    // ======================================================================
    // Commands
    // ======================================================================
    private final Command backCmd = new Command(Messages.get("back"), Command.BACK, 9999);
    /**
     * commandAction tells commands apart by identity, so each menu action is this one instance. In
     * MIDP a lower priority number ranks higher, so hint (8) and status (9) come before the 9999
     * entries.
     */
    private final Command okCmd = new Command(Messages.get("ok"), Command.OK, 9999);
    private final Command toggleCmd = new Command(Messages.get("toggle"), Command.BACK, 10);
    private final Command checkCmd = new Command(Messages.get("check"), Command.SCREEN, 40);
    private final Command exitCmd = new Command(Messages.get("exit"), Command.EXIT, 9999);
    private final Command fileCmd = new Command(Messages.get("file"), Command.SCREEN, 520);
    private final Command helpCmd = new Command(Messages.get("help"), Command.HELP, 5000);
    private final Command newGameCmd = new Command(Messages.get("newGame"), Command.SCREEN, 80);
    private final Command optsCmd = new Command(Messages.get("opts"), Command.SCREEN, 500);
    private final Command prefsCmd = new Command(Messages.get("prefs"), Command.SCREEN, 7500);
    private final Command dispPuzCmd = new Command(Messages.get("dispPuz"), Command.SCREEN, 550);
    private final Command resetGameCmd = new Command(Messages.get("resetGame"), Command.SCREEN, 500);
    private final Command dispSolCmd = new Command(Messages.get("dispSol"), Command.SCREEN, 550);
    private final Command solPlayCmd = new Command(Messages.get("solPlay"), Command.SCREEN, 9);
    private final Command solveCellCmd = new Command(Messages.get("solveCell"), Command.SCREEN, 450);
    private final Command hintCmd = new Command(Messages.get("hint"), Command.BACK, 8);
    private final Command statusCmd = new Command(Messages.get("status"), Command.BACK, 9);
    private final Command emptyGameCmd = new Command(Messages.get("emptyGame"), Command.SCREEN, 470);
    private final Command editGameCmd = new Command(Messages.get("editGame"), Command.SCREEN, 480);
    private final Command dispHSCmd = new Command(Messages.get("dispHS"), Command.SCREEN, 490);
    private final Command resetHSCmd = new Command(Messages.get("resetHS"), Command.SCREEN, 500);
    private final Command solveCmd = new Command(Messages.get("solve"), Command.SCREEN, 10);
    private final Command undoModeCmd = new Command(Messages.get("undomode"), Command.SCREEN, 50);

    /**
     * The canvas that draws the board. updateCommands adds and removes commands on this field, so
     * it must point at the current canvas.
     */
    private HitoriCanvas view;

    // Board and cell state
    public Board board = null;
    /**
     * Number buffer for puzzle entry. editBoard and createBoard each make a new array and hand it
     * to the board, and setCellValue writes typed digits into it.
     */
    private int[] cellValues;
    /**
     * One flag per cell, filled by markConflicts from board.isMarked. allocateFlags replaces it
     * with an all-false array whenever the board or mode changes.
     */
    private boolean[] conflictMarks;
    /**
     * Copy of conflictMarks taken just before the last mark-up, so that the cells it marks are
     * drawn again without their marks.
     */
    private boolean[] oldConflictMarks;

    // Hint state
    private boolean[] hintCells, reasonCells;
    /**
     * Raised by showHint only while the game is unfinished and cleared by restartWith. It decides
     * ranking eligibility in checkHighScore and is stored with each high score.
     */
    public int hintCount = 0;
    /**
     * Set by applyAutoPropagate and cleared by requestHint. While it is set, showHint drops the
     * solver's result, so a hint that arrives after a later call to applyAutoPropagate is never
     * shown.
     */
    private boolean hintCancelled;

    // Size limits for the new game dialog
    public int maxRows;
    public int maxCols;
    /**
     * Size-dialog mode. While it is true, newGameCmd goes to confirmSize and backCmd to
     * leaveSizeChoice, and hints are refused.
     */
    public boolean choosingSize;

    // Timer state
    public long pauseStamp;
    /**
     * Only cancelled and cleared here. stopTimer sets it to null so that a second stop does
     * nothing.
     */
    public Timer timer;
    /**
     * Once true, updateElapsed and resumeTimer leave the time alone, so the solved time stays
     * fixed.
     */
    public boolean finished;
    /**
     * Set by attachBoard. Until then neither updateElapsed nor resumeTimer changes any time value.
     */
    private boolean timing;
    /**
     * Once timing has started, the current time minus pauseStamp gives the elapsed time.
     * resumeTimer moves the stamp back so that this difference stays the same.
     */
    public long elapsedMillis;

    // Settings and modes
    public boolean markingEnabled = true;
    public boolean coloredDigits = true;
    public boolean solutionShown;
    /**
     * While true, the play commands are replaced by backCmd, and backCmd leaves this mode before
     * the size-dialog case is checked.
     */
    public boolean undoMode;
    /**
     * Puzzle-entry mode. In this mode saveBoard writes nothing, and updateCommands offers the two
     * solve commands.
     */
    public boolean enteringPuzzle;
    public boolean fullScreen = false;
    public boolean autoPropagate = false;
    public boolean autoMark = false;
    public boolean easySolve = false;
    /**
     * When set, showHint also writes a non-error hint onto the board at the cursor cell.
     */
    public boolean applyHints = false;
    /**
     * checkHighScore only looks for a record when this is true. With rankingNoHints also true, any
     * use of a hint rules the game out.
     */
    public boolean rankingEnabled = true;
    public boolean rankingNoHints = true;
    public boolean useLetters = false;
    /**
     * Level 0 is skipped in the constructor, but applyPrefs passes any level, 0 included, to
     * CanvasFactory.
     */
    public int backlight = 0;
    /**
     * Set by setFullScreen only when the value really changes, and cleared by applyPrefs after it
     * has rebuilt the canvas.
     */
    public boolean settingsChanged = false;
    /**
     * -1 for both fields means no saved position. resetSelection sets that, and saveState and
     * loadState carry it.
     */
    private int savedRow = -1;
    private int savedCol = -1;

    // App state
    private final String version;

    // Board generation parameters
    public int sizeRows = 4;
    public int sizeCols = 4;

    // Menu / start conditions
    private boolean emptyRequested = false;

    /**
     * Links the canvas back to this controller and builds its commands. The commands go to the
     * view field, not to the argument, so view must already hold this canvas; the constructor sets
     * it first.
     */
    public final void bindView(HitoriCanvas canvas) {
        canvas.setController(this);
        updateCommands();
    }
    private final HitoriMidlet midlet;
    /**
     * Set by commandAction to record whether solPlayCmd or solveCmd opened the solve screen.
     */
    public boolean solveAndPlay;
    public int iterations = 3;
    public int timeout = 15;


    // ======================================================================
    // Lifecycle
    // ======================================================================

    public GameController(final HitoriMidlet midlet, final HitoriCanvas canvas) {
        this.midlet = midlet;
        view = canvas;
        bindView(canvas);
        // Null if the application descriptor has no version property; showAbout then leaves the
        // version out.
        version = midlet.getAppProperty("MIDlet-Version");

        try {
            // Fills the settings and scores through this controller. Both exception types are
            // swallowed, so a missing or unreadable store simply means a start with defaults.
            GameStorage.loadRecords(this);
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        try {
            // Opened after loading; a failure is ignored here as well.
            GameStorage.openStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
        // Level 0 is the default and needs no backlight call.
        if (backlight != 0) {
            CanvasFactory.applyBacklight(backlight);
        }
    }

    // ======================================================================
    // Persistence
    // ======================================================================

    public final byte[] saveState() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // Format tag; loadState compares it with the same constant and ignores data with any other
        // value.
        out.writeInt(17);
        out.writeBoolean(markingEnabled);
        out.writeBoolean(autoPropagate);
        out.writeBoolean(autoMark);
        out.writeBoolean(easySolve);
        out.writeBoolean(applyHints);
        out.writeBoolean(useLetters);
        out.writeBoolean(coloredDigits);
        out.writeBoolean(fullScreen);
        out.writeInt(savedRow);
        out.writeInt(savedCol);
        out.writeInt(backlight);
        out.writeBoolean(rankingEnabled);
        out.writeBoolean(rankingNoHints);
        // Only the colour values are written. The entry count comes from the live array and is not
        // stored.
        Option[] palette = HitoriCanvas.getPalette();
        for (int i = 0; i < palette.length; i++) {
            out.writeInt(palette[i].value);
        }
        Option[] digitColors = view.getDigitColors();
        for (int i = 0; i < digitColors.length; i++) {
            out.writeInt(digitColors[i].value);
        }
        return baos.toByteArray();
    }

    /**
     * Reads the fields in exactly saveState's order. If the data ends early, DataInputStream
     * throws EOFException, and the fields already read keep their new values.
     */
    public final void loadState(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        int version = in.readInt();
        if (version != 17) {
            return; // ignore data in an unknown format
        }
        markingEnabled = in.readBoolean();
        autoPropagate = in.readBoolean();
        autoMark = in.readBoolean();
        easySolve = in.readBoolean();
        applyHints = in.readBoolean();
        useLetters = in.readBoolean();
        coloredDigits = in.readBoolean();
        // Goes through the setter so that a changed value sets settingsChanged and applyPrefs
        // rebuilds the canvas.
        setFullScreen(in.readBoolean());
        savedRow = in.readInt();
        savedCol = in.readInt();
        backlight = in.readInt();
        rankingEnabled = in.readBoolean();
        rankingNoHints = in.readBoolean();
        // Overwrites the values inside the shared Option objects, so the canvas sees the restored
        // colours at once.
        Option[] palette = HitoriCanvas.getPalette();
        for (int i = 0; i < palette.length; i++) {
            palette[i].value = in.readInt();
        }
        Option[] digitColors = view.getDigitColors();
        for (int i = 0; i < digitColors.length; i++) {
            digitColors[i].value = in.readInt();
        }
    }

    /**
     * Undecided cells are never correct. A black cell is correct if its solution flag is set, and
     * a white cell is correct if its flag is not set.
     */
    public final boolean isCellCorrect(final int row, final int col) {
        if (board.isUndecided(row, col)) {
            return false;
        } else if (board.isBlack(row, col) && board.isFlagged(row, col)) {
            return true;
        } else if (board.isWhite(row, col) && !board.isFlagged(row, col)) {
            return true;
        }
        return false;
    }

    // ======================================================================
    // Accessors
    // ======================================================================

    public final boolean wasConflictCell(final int row, final int col) {
        return oldConflictMarks[row * board.height + col];
    }

    public final boolean isConflictCell(final int row, final int col) {
        return conflictMarks[row * board.height + col];
    }

    /**
     * secondary true picks the reason cells, false the hinted cells. Both arrays come from the
     * last snapshot, or are all false after allocateHints.
     */
    public final boolean getHintFlag(final int row, final int col, final boolean secondary) {
        if (secondary) {
            return reasonCells[row * board.height + col];
        }
        return hintCells[row * board.height + col];
    }

    // ======================================================================
    // Game lifecycle
    // ======================================================================

    public final void finishGame() {
        stopTimer();
        finished = true;
        checkHighScore();
    }

    private void checkHighScore() {
        // Example: with ranking on, rankingNoHints on and hintCount 1, no record check takes
        // place. With rankingNoHints off, any hint count may still rank.
        if (rankingEnabled && (!rankingNoHints || hintCount == 0)) {
            // Whole seconds, rounded down: 59999 ms counts as 59.
            int seconds = (int) (elapsedMillis / 1000);
            final boolean newRecord = GameStorage.isHighScore(board.width, board.height, seconds, hintCount);
            if (newRecord) {
                showHighScoreForm();
            }
        }
    }

    /**
     * A null name skips storing. Either way the canvas comes back, so the form is always closed.
     */
    public final void saveScore(final int seconds, final String name) {
        if (name != null) {
            // Date as day and month with a trailing dot and no year, time as hours and minutes;
            // see currentDate and currentTime.
            String date = currentDate();
            String time = currentTime();
            GameStorage.addHighScore(board.width, board.height, date, time, seconds, hintCount, name);
        }
        midlet.showCanvas();
    }

    private void showHighScoreForm() {
        final Form form = new Form(Messages.get("newHS"));
        form.addCommand(backCmd);
        form.addCommand(okCmd);

        // Size
        form.append(new StringItem(Messages.get("size"), "" + board.width + "x" + board.height));
        // Time
        final int sec = (int) (elapsedMillis / 1000);
        int min = sec / 60;
        String mins = (min < 10 ? "0" : "") + min;
        int rest = sec % 60;
        String secs = (rest < 10 ? "0" : "") + rest;
        String time = mins + ":" + secs;
        form.append(new StringItem(Messages.get("solved"), time));
        // Hints
        form.append(new StringItem(Messages.get("hints"), "" + hintCount));

        // Player name
        final TextField field = new TextField(Messages.get("user"),
                GameStorage.playerName(), 20, TextField.ANY);
        form.append(field);

        form.setCommandListener(new CommandListener() {
            // The anonymous listener keeps its own copies of the field and the seconds, so the
            // score saved is the time shown on the form.
            private final TextField nameField = field;
            private final int elapsed = sec;

            public final void commandAction(final Command cmd, final Displayable d) {
                // The form has only back and OK, so every other command saves.
                if (cmd == backCmd) {
                    midlet.showCanvas();
                } else {
                    final String name = nameField.getString();
                    saveScore(elapsed, name);
                }
            }
        });
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Stops the tick timer, then brings elapsedMillis up to date. Calling it twice is harmless.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        updateElapsed();
    }

    public final void updateElapsed() {
        if (timing && !finished) {
            elapsedMillis = System.currentTimeMillis() - pauseStamp;
        }
    }

    /**
     * Does nothing with marking off. Otherwise it saves the current marks as the old ones, runs one
     * deduction, and records which cells are now marked.
     */
    public final void markConflicts() {
        if (markingEnabled) {
            // Must come before the marks are rewritten, so that wasConflictCell reports the
            // previous state.
            oldConflictMarks = copyFlags(conflictMarks);
            board.findDeduction(true);
            for (int i = 0; i < board.width; i++) {
                for (int j = 0; j < board.height; j++) {
                    // Reads the board's own mark, which the deduction step above has just updated.
                    conflictMarks[i * board.height + j] = board.isMarked(i, j);
                }
            }
        }
    }

    /**
     * A fresh array, so later writes to conflictMarks do not change the copy.
     */
    private static boolean[] copyFlags(final boolean[] source) {
        final boolean[] copy = new boolean[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }

    /**
     * Builds multi-digit numbers from single key presses. With max 12: current 1 plus key 2 gives
     * 12. Current 3 plus key 5 gives 35, which is over 12, so 5 is stored. With max 9, current 1
     * plus key 0 gives 10, which is too big, and 0 alone is rejected, so nothing changes.
     */
    public final void setCellValue(final int row, final int col, final int value) {
        int current = board.valueAt(row, col);
        int doubled = current * 10 + value;
        // The largest number allowed is the longer side, so a 6 by 8 board accepts 1 to 8.
        int maxVal = Math.max(board.width, board.height);
        if (doubled <= maxVal && doubled > 0) {
            cellValues[row * board.height + col] = doubled;
        } else if (value > 0 && value <= maxVal) {
            cellValues[row * board.height + col] = value;
        }
    }

    // ======================================================================
    // Command handling
    // ======================================================================

    public final void commandAction(final Command cmd, final Displayable d) {
        if (cmd == exitCmd) {
            // Stopping first brings elapsedMillis up to date before the board and settings are
            // saved.
            stopTimer();
            saveAll();
            midlet.notifyDestroyed();
        } else if (cmd == toggleCmd) {
            view.cycleCellState();
        } else if (cmd == dispSolCmd) {
            showSolution();
        } else if (cmd == dispHSCmd) {
            showHighScores();
        } else if (cmd == resetHSCmd) {
            resetRecords();
        } else if (cmd == dispPuzCmd) {
            showPuzzle();
        } else if (cmd == newGameCmd && choosingSize) {
            confirmSize();
        } else if (cmd == newGameCmd && !choosingSize) {
            newGame();
        } else if (cmd == resetGameCmd) {
            resetGame();
            // Resetting sets elapsedMillis to 0; resumeTimer then moves pauseStamp to now, so the
            // count restarts from zero.
            resumeTimer();
        } else if (cmd == solveCellCmd) {
            solveCell();
        } else if (cmd == solveCmd || cmd == solPlayCmd) {
            solveAndPlay = cmd == solPlayCmd;
            // Called before the solve screen is shown, as for the preferences.
            view.resetBuffers();
            showSolveScreen();
        } else if (cmd == prefsCmd) {
            view.resetBuffers();
            showPrefs();
        } else if (cmd == helpCmd) {
            showHelp();
        } else if (cmd == fileCmd) {
            showFiles();
        } else if (cmd == undoModeCmd) {
            enterUndoMode();
        } else if (cmd == backCmd && undoMode) {
            leaveUndoMode();
        } else if (cmd == backCmd && choosingSize) {
            leaveSizeChoice();
        } else if (cmd == checkCmd) {
            showCheck();
        } else if (cmd == hintCmd) {
            requestHint();
        } else if (cmd == statusCmd) {
            // Shows the timer/status line on the canvas and redraws it.
            view.toggleTimer(true);
            view.refresh(false);
        } else if (cmd == emptyGameCmd) {
            // Unlike newGame, this keeps the flag set, so confirmSize creates an empty board for
            // entry instead of generating one.
            emptyRequested = true;
            chooseSize();
        } else if (cmd == editGameCmd) {
            editBoard();
        } else if (cmd == optsCmd) {
            showOptionsList();
        }
    }

    private static void resetRecords() {
        GameStorage.resetStore();
    }

    /**
     * Clears the empty-board request so confirmSize generates a puzzle. applyAutoPropagate cancels
     * any pending hint and may first fill the neighbours of a black cursor cell.
     */
    public final void newGame() {
        emptyRequested = false;
        view.timerShown = false;
        solutionShown = false;
        applyAutoPropagate();
        chooseSize();
    }

    /**
     * Refused while entering a puzzle or choosing a size. Any earlier background work is aborted
     * before the solver starts on the current board, and the cancel flag is cleared so the coming
     * showHint result is accepted.
     */
    public final void requestHint() {
        if (enteringPuzzle || choosingSize) {
            return;
        }
        midlet.abortBackgroundWork();
        view.showMessage(Messages.getLines("[]waitForHint"), true);
        hintCancelled = false;
        midlet.startSolver(board);
    }

    /**
     * A null snapshot means no hint: the hint arrays are cleared and a no-hint popup is shown as
     * an error. Otherwise the snapshot's arrays are taken over, the cursor moves to the hinted
     * cell, and the popup text is chosen by kind.
     */
    public final void showHint(final GameSnapshot snapshot) {
        if (hintCancelled) {
            return;
        }

        hintCancelled = false;
        boolean black = false;
        boolean error = false;
        int quadrant = 0;

        if (snapshot != null) {
            if (!finished) {
                // Hints used after the puzzle is solved do not count against the score.
                hintCount++;
            }
            hintCells = snapshot.hintCells;
            reasonCells = snapshot.reasonCells;
            black = snapshot.black;
            // A negative kind from the solver is an error on the board, not a deduction.
            error = snapshot.kind < 0;

            // The quadrant must be found before selectNextCell moves the cursor. The optional
            // auto-apply below then works on the cell the cursor was moved to.
            quadrant = findQuadrant(error);
            selectNextCell(error);

            if (!error && applyHints) {
                if (black) {
                    // The black flag picks black as the applied hint, otherwise white. The
                    // recordMove codes 1 and 2 follow the same split.
                    board.setBlack(view.cursorRow, view.cursorCol);
                    view.recordMove(view.cursorRow, view.cursorCol, 0, 1);
                } else {
                    board.setWhite(view.cursorRow, view.cursorCol);
                    view.recordMove(view.cursorRow, view.cursorCol, 0, 2);
                }
            }
            // The message key is built from the kind, so kind 3 gives "[]hint3" and an error kind
            // of -1 gives "[]hint-1".
            view.showPopup(Messages.getLines("[]hint" + snapshot.kind), black, error, quadrant);
        } else {
            allocateHints();
            view.showPopup(Messages.getLines("[]nohint"), false, true, 0);
        }
    }

    /**
     * Returns the first quadrant, in order top-left, top-right, bottom-left, bottom-right, that
     * holds a hinted cell, or a conflict cell when the argument is true. The result is 0 if none
     * is found. For odd sizes the middle row or column goes to the later half.
     */
    private int findQuadrant(final boolean error) {
        int i;
        int j;
        // && binds tighter than ||, so conflict cells count only for error hints. Example: on a 5
        // by 5 board this first pass checks the first index 0 to 1 and the second 0 to 1; index 2
        // goes to the later halves.
        for (i = 0; i < board.width / 2; i++) {
            for (j = 0; j < board.height / 2; j++) {
                if (getHintFlag(i, j, false) || error && isConflictCell(i, j)) {
                    return 0;
                }
            }
        }
        for (i = 0; i < board.width / 2; i++) {
            for (j = board.height / 2; j < board.height; j++) {
                if (getHintFlag(i, j, false) || error && isConflictCell(i, j)) {
                    return 1;
                }
            }
        }
        for (i = board.width / 2; i < board.width; i++) {
            for (j = 0; j < board.height / 2; j++) {
                if (getHintFlag(i, j, false) || error && isConflictCell(i, j)) {
                    return 2;
                }
            }
        }
        for (i = board.width / 2; i < board.width; i++) {
            for (j = board.height / 2; j < board.height; j++) {
                if (getHintFlag(i, j, false) || error && isConflictCell(i, j)) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Moves the cursor to the first hinted cell in index order, or, if there is none, to the first
     * reason cell. If neither array has a set flag, the cursor stays put.
     */
    private void selectNextCell(final boolean error) {
        int hintRow = -1;
        int hintCol = -1;
        int i;

        if (error) {
            // If the cursor is already on a reason cell, the cursor stays where it is.
            int idx = view.cursorRow * board.height + view.cursorCol;
            if (reasonCells[idx]) {
                return;
            }
        }
        // Check the hint cells
        for (i = 0; hintRow < 0 && i < hintCells.length; i++) {
            if (hintCells[i]) {
                // Inverse of the row times height plus column layout. Example: height 6 and index
                // 14 give 2 and 2.
                hintRow = i / board.height;
                hintCol = i % board.height;
            }
        }
        // Check the reason cells
        for (i = 0; hintRow < 0 && i < reasonCells.length; i++) {
            if (reasonCells[i]) {
                hintRow = i / board.height;
                hintCol = i % board.height;
            }
        }
        if (hintRow >= 0 && hintCol >= 0) {
            view.cursorRow = hintRow;
            view.cursorCol = hintCol;
        }
    }

    // ======================================================================
    // State restoration
    // ======================================================================

    private void leaveUndoMode() {
        undoMode = false;
        allocateFlags();
        allocateHints();
        updateCommands();
        view.centerCursor();
        view.refresh(false);
    }

    private void leaveSizeChoice() {
        // chooseSize stopped the clock and froze elapsedMillis. Resuming moves pauseStamp forward,
        // so the time spent in the dialog is not counted.
        resumeTimer();
        choosingSize = false;
        allocateFlags();
        allocateHints();
        updateCommands();
        view.centerCursor();
        view.refresh(false);
    }

    /**
     * New all-false arrays sized to the current board. This must run after every change of board,
     * or the accessors would index an array of the old size.
     */
    private void allocateFlags() {
        int w = board.width;
        int h = board.height;
        conflictMarks = new boolean[w * h];
        oldConflictMarks = new boolean[w * h];
    }

    private void allocateHints() {
        int w = board.width;
        int h = board.height;
        hintCells = new boolean[w * h];
        reasonCells = new boolean[w * h];
    }

    // ======================================================================
    // Command set management
    // ======================================================================

    private void updateCommands() {
        // In entry, undo, or size-selection mode, the play commands are removed; these modes
        // differ in the solve and back commands.
        if (enteringPuzzle || undoMode || choosingSize) {
            view.removeCommand(hintCmd);
            view.removeCommand(statusCmd);
            view.removeCommand(toggleCmd);
            view.removeCommand(prefsCmd);
            view.removeCommand(undoModeCmd);
            view.removeCommand(optsCmd);
            view.removeCommand(dispPuzCmd);
            view.removeCommand(checkCmd);
            // Solving is offered only once the entry board exists, not while its size is still
            // being chosen.
            if (enteringPuzzle && !choosingSize) {
                view.addCommand(solveCmd);
                view.addCommand(solPlayCmd);
            } else {
                view.removeCommand(solveCmd);
                view.removeCommand(solPlayCmd);
            }
            if (undoMode || choosingSize) {
                view.addCommand(backCmd);
                view.removeCommand(exitCmd);
                view.removeCommand(helpCmd);
                view.removeCommand(newGameCmd);
                view.removeCommand(fileCmd);
            } else {
                view.removeCommand(backCmd);
                view.addCommand(exitCmd);
                view.addCommand(helpCmd);
                view.addCommand(newGameCmd);
                view.addCommand(fileCmd);
            }
            // newGameCmd was just removed in size mode and is added back here, because a second
            // press confirms the chosen size.
            if (choosingSize) {
                view.addCommand(newGameCmd);
            }
        } else {
            view.addCommand(exitCmd);
            view.addCommand(helpCmd);
            view.addCommand(newGameCmd);
            view.addCommand(fileCmd);
            if (solutionShown) {
                view.removeCommand(hintCmd);
                view.removeCommand(statusCmd);
                view.removeCommand(toggleCmd);
                view.addCommand(dispPuzCmd);
                view.removeCommand(optsCmd);
                view.removeCommand(undoModeCmd);
                view.removeCommand(prefsCmd);
                view.removeCommand(checkCmd);
            } else {
                // hintCmd is removed first, then added back only on touch devices, which have no
                // hint key.
                view.removeCommand(hintCmd);
                if (view.hasPointerEvents()) {
                    view.addCommand(hintCmd);
                }
                if (view.hasPointerEvents()) {
                    view.addCommand(statusCmd);
                }
                view.addCommand(toggleCmd);
                view.addCommand(optsCmd);
                view.removeCommand(dispPuzCmd);
                view.addCommand(undoModeCmd);
                view.addCommand(prefsCmd);
                view.addCommand(checkCmd);
            }
            view.removeCommand(solveCmd);
            view.removeCommand(solPlayCmd);
            view.removeCommand(backCmd);
        }
    }

    // ======================================================================
    // Menu system
    // ======================================================================

    private void showOptionsList() {
        // Lists the commands by label; choosing one runs it through commandAction as if picked
        // from the canvas menu.
        final List list = new List(Messages.get("opts"), Choice.IMPLICIT);
        list.addCommand(backCmd);
        Vector cmds = buildMenuCommands();
        Enumeration e = cmds.elements();
        while (e.hasMoreElements()) {
            // Labels are appended in vector order, so a list index equals the index of its command
            // in the vector.
            list.append(((Command) e.nextElement()).getLabel(), null);
        }
        final Vector commands = cmds;
        final GameController outer = this;
        list.setCommandListener(new CommandListener() {
            private final List optionList = list;
            private final Vector optionCommands = commands;

            public final void commandAction(final Command cmd, final Displayable d) {
                if (cmd == backCmd) {
                    midlet.showCanvas();
                } else {
                    int idx = optionList.getSelectedIndex();
                    // The canvas is shown before dispatch, so a command that opens another screen,
                    // such as the high scores, replaces it instead of being replaced.
                    midlet.showCanvas();
                    Command c = (Command) optionCommands.elementAt(idx);
                    outer.commandAction(c, null);
                }
            }
        });
        Display.getDisplay(midlet).setCurrent(list);
    }

    /**
     * The solution entry is left out while the solution is already on screen; the puzzle command
     * is on the canvas menu instead.
     */
    private Vector buildMenuCommands() {
        Vector cmds = new Vector();
        cmds.addElement(hintCmd);
        cmds.addElement(solveCellCmd);
        cmds.addElement(emptyGameCmd);
        cmds.addElement(editGameCmd);
        cmds.addElement(resetGameCmd);
        if (!solutionShown) {
            cmds.addElement(dispSolCmd);
        }
        cmds.addElement(dispHSCmd);
        cmds.addElement(resetHSCmd);
        return cmds;
    }

    public final void showCheck() {
        view.refresh(true);
        view.invalidate();
    }

    private void enterUndoMode() {
        undoMode = true;
        updateCommands();
        view.restoreCursor();
        view.refresh(false);
    }

    private void showFiles() {
        // GameStorage is also a Displayable screen that is given this controller, the display and
        // the current board.
        GameStorage files = new GameStorage(this, Display.getDisplay(midlet), board);
        Display.getDisplay(midlet).setCurrent(files);
    }

    // ------------------------------------------------------------------
    // Help system
    // ------------------------------------------------------------------

    private void showHelp() {
        final List helpList = new List(Messages.get("help"), Choice.IMPLICIT);
        // A separate back command for this list. The listener field of the same name shadows the
        // controller's backCmd.
        final Command backItem = new Command(Messages.get("back"), Command.BACK, 99);
        helpList.addCommand(backItem);
        helpList.append(Messages.get("about"), null);
        helpList.append(Messages.get("rules"), null);
        helpList.append(Messages.get("keys"), null);
        // The pointer topic is appended last and only on touch devices, so case 3 below can only
        // be chosen then.
        if (view.hasPointerEvents()) {
            helpList.append(Messages.get("pointer"), null);
        }

        helpList.setCommandListener(new CommandListener() {
            private final Command backCmd = backItem;
            private final List topicList = helpList;

            public final void commandAction(final Command cmd, final Displayable d) {
                if (cmd == backCmd) {
                    midlet.showCanvas();
                } else {
                    int idx = topicList.getSelectedIndex();
                    switch (idx) {
                        case 0:
                            showAbout();
                            break;
                        case 1:
                            showRules();
                            break;
                        case 2:
                            showKeys();
                            break;
                        case 3:
                            showPointer();
                            break;
                    }
                }
            }

            private void showAbout() {
                StringBuffer sb = new StringBuffer();
                sb.append(Messages.get("aboutver"));
                // Null or empty when the descriptor has no version, and then no version text is
                // added.
                if (version != null && version.length() > 0) {
                    sb.append("V").append(version).append(" ");
                }
                sb.append(Messages.get("abouttext"));
                Alert alert = new Alert(Messages.get("about"), sb.toString(), null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
            }

            private void showKeys() {
                Alert alert = new Alert(Messages.get("keys"), Messages.get("keystext"), null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
            }

            private void showPointer() {
                Alert alert = new Alert(Messages.get("pointer"), Messages.get("pointertext"), null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
            }

            private void showRules() {
                Alert alert = new Alert(Messages.get("rules"), Messages.get("rulestext"), null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
            }
        });
        Display.getDisplay(midlet).setCurrent(helpList);
    }

    private void showPrefs() {
        PrefsMenu pc = new PrefsMenu(this, midlet, view.hasPointerEvents());
        Display.getDisplay(midlet).setCurrent(pc);
    }

    // ======================================================================
    // Board management
    // ======================================================================

    private void showSolveScreen() {
        midlet.showSolveScreen(board);
    }

    private void solveCell() {
        // Conflicts are marked again after the solved cell changes, then the canvas is redrawn.
        view.solveCursorCell();
        markConflicts();
        view.refresh(false);
    }

    /**
     * Inverse of updateElapsed: setting the stamp to now minus elapsedMillis makes the clock
     * continue from the stored time. Example: 30000 ms stored puts the stamp 30 s in the past.
     */
    public final void resumeTimer() {
        if (timing && !finished) {
            pauseStamp = System.currentTimeMillis() - elapsedMillis;
        }
    }

    /**
     * Clears the player's moves, marks, hints and the timer view, but leaves pauseStamp and
     * hintCount alone. commandAction calls resumeTimer afterwards so the clock restarts from zero.
     */
    public final void resetGame() {
        board.reset();
        finished = false;
        solutionShown = false;
        allocateFlags();
        allocateHints();
        elapsedMillis = 0L;
        view.centerCursor();
        view.toggleTimer(false);
        view.resetHistory();
        updateCommands();
        view.refresh(false);
    }

    /**
     * Clamps the stored size to the limits, enters size mode and freezes the clock. Each later
     * newGameCmd press then goes to confirmSize.
     */
    private void chooseSize() {
        if (sizeRows > maxRows) {
            sizeRows = maxRows;
        }
        if (sizeCols > maxCols) {
            sizeCols = maxCols;
        }
        // The second newGameCmd press goes to confirmSize.
        choosingSize = true;
        updateCommands();
        stopTimer();
        view.refresh(true);
        view.redraw(false, false);
        view.repaint();
    }

    public final void confirmSize() {
        // The mode is cleared before the command set is rebuilt, so the play commands come back.
        choosingSize = false;
        updateCommands();
        if (emptyRequested) {
            createBoard(sizeRows, sizeCols);
        } else {
            generateBoard(sizeRows, sizeCols);
        }
    }

    /**
     * Starts generating a new board of the given size.
     */
    private void generateBoard(final int rows, final int cols) {
        midlet.startNewGame(rows, cols);
    }

    /**
     * An all-zero number array replaces the board's numbers for entry. setCellValue with current 0
     * then stores a single typed digit from 1 up to the longer side.
     */
    private void editBoard() {
        cellValues = new int[board.width * board.height];
        board = board.withNumbers(cellValues);
        allocateFlags();
        allocateHints();
        enteringPuzzle = true;
        updateCommands();
        view.refresh(false);
    }

    private void createBoard(final int rows, final int cols) {
        cellValues = new int[rows * cols];
        // Every cell starts as 1, a valid number on any board size.
        for (int i = 0; i < cellValues.length; i++) {
            cellValues[i] = 1;
        }
        board = new Board(rows, cols, cellValues);
        view.centerCursor();
        allocateFlags();
        allocateHints();
        enteringPuzzle = true;
        view.layoutBoard();
        updateCommands();
        view.refresh(false);
        midlet.showCanvas();
    }

    /**
     * Switches back from the solution to the puzzle, restoring the play commands.
     */
    private void showPuzzle() {
        solutionShown = false;
        updateCommands();
        view.refresh(false);
        midlet.showCanvas();
    }

    private void showSolution() {
        solutionShown = true;
        updateCommands();
        view.refresh(false);
        midlet.showCanvas();
    }

    // ======================================================================
    // Persistence
    // ======================================================================

    public final void saveAll() {
        saveBoard();
        saveRecords();
    }

    private void saveBoard() {
        // A half-entered puzzle is not saved as a game.
        if (!enteringPuzzle) {
            GameStorage.saveBoard(board, this);
        }
    }

    private void saveRecords() {
        // Save errors are ignored; the game carries on.
        try {
            GameStorage.saveRecords(this);
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    // ======================================================================
    // View state
    // ======================================================================

    public final void returnToGame() {
        midlet.showCanvas();
    }

    /**
     * Forgets the saved position before attaching a board loaded from storage, then returns to the
     * canvas.
     */
    public final void loadBoard(final Board b) {
        resetSelection();
        attachBoard(b);
        midlet.showCanvas();
    }

    public final void resetSelection() {
        savedRow = -1;
        savedCol = -1;
    }

    /**
     * Turns the clock on and takes finished from the board before calling resumeTimer, which needs
     * timing true and finished false to move pauseStamp. A board with no unknown cells counts as
     * finished, so its clock stays still.
     */
    public final void attachBoard(final Board b) {
        board = b;
        sizeRows = board.width;
        sizeCols = board.height;
        timing = true;
        finished = !board.hasUnknownCells();
        view.timerShown = false;
        resumeTimer();
        solutionShown = false;
        enteringPuzzle = false;
        allocateFlags();
        allocateHints();
        view.resetHistory();
        view.centerCursor();
        view.layoutBoard();
        updateCommands();
        view.clearBackground();
        view.refresh(false);
    }

    /**
     * Settings are saved first. A full-screen change uses up the flag and builds a new canvas; the
     * backlight is applied every time, level 0 included.
     */
    public final void applyPrefs() {
        saveRecords();
        if (settingsChanged) {
            settingsChanged = false;
            // A full-screen change needs a new canvas; other settings only need a repaint.
            midlet.createCanvas(fullScreen);
        }
        CanvasFactory.applyBacklight(backlight);
        view.refresh(false);
        updateCommands();
        midlet.showCanvas();
    }

    public final Option[] getPalette() {
        return HitoriCanvas.getPalette();
    }

    public final Option[] getDigitColors() {
        return view.getDigitColors();
    }

    public final Board loadRecord() {
        return GameStorage.loadBoard(this);
    }

    public final void applyAutoPropagate() {
        // Set before the autoPropagate check, so any player action through here cancels a pending
        // hint even when propagation is off.
        hintCancelled = true;
        if (!autoPropagate) {
            return;
        }
        if (propagateFrom(view.cursorRow, view.cursorCol)) {
            view.refresh(false);
        }
    }

    /**
     * Sets to white each undecided cell whose number appears in no other non-black cell of its row
     * or column. Example: a 4 found only once on both lines is made white. Only whites are set,
     * and the test ignores only black cells, so the result does not depend on scan order.
     */
    private boolean markForced(final Board board) {
        boolean changed = false;
        for (int i = 0; i < board.width; i++) {
            for (int j = 0; j < board.height; j++) {
                if (board.isUndecided(i, j)) {
                    int val = board.valueAt(i, j);
                    boolean conflict = false;
                    int k;
                    for (k = 0; !conflict && k < board.width; k++) {
                        if (k != i && board.valueAt(k, j) == val
                                && !board.isBlack(k, j)) {
                            conflict = true;
                        }
                    }
                    for (k = 0; !conflict && k < board.height; k++) {
                        if (k != j && board.valueAt(i, k) == val
                                && !board.isBlack(i, k)) {
                            conflict = true;
                        }
                    }
                    if (!conflict) {
                        board.setWhite(i, j);
                        view.recordMove(i, j, 0, 2);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * A black cell forces its undecided neighbours up, down, left and right to white; each change
     * is recorded as a move. Returns true if any cell changed, so the caller redraws only then.
     */
    private boolean propagateFrom(final int row, final int col) {
        Board b = board;
        boolean changed = false;
        if (b.isBlack(row, col)) {
            if (row > 0 && b.isUndecided(row - 1, col)) {
                b.setWhite(row - 1, col);
                view.recordMove(row - 1, col, 0, 2);
                changed = true;
            }
            // The first coordinate is bounded by board.width and the second by board.height, the
            // same as in the flag array layout.
            if (row + 1 < b.width && b.isUndecided(row + 1, col)) {
                b.setWhite(row + 1, col);
                view.recordMove(row + 1, col, 0, 2);
                changed = true;
            }
            if (col > 0 && b.isUndecided(row, col - 1)) {
                b.setWhite(row, col - 1);
                view.recordMove(row, col - 1, 0, 2);
                changed = true;
            }
            if (col + 1 < b.height && b.isUndecided(row, col + 1)) {
                b.setWhite(row, col + 1);
                view.recordMove(row, col + 1, 0, 2);
                changed = true;
            }
        }
        return changed;
    }

    public final void setFullScreen(final boolean show) {
        if (show != fullScreen) {
            settingsChanged = true;
        }
        fullScreen = show;
    }

    /**
     * Restarts a board: clears the moves, selection, time and hint count, and optionally pre-fills
     * the forced whites on b before it is attached.
     */
    public final void restartWith(final Board b) {
        b.reset();
        resetSelection();
        elapsedMillis = 0L;
        hintCount = 0;
        if (autoMark) {
            markForced(b);
        }
        attachBoard(b);
        midlet.showCanvas();
    }

    /**
     * Zero-padded 24-hour time: 9 h 5 m gives "09:05".
     */
    public static String currentTime() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        StringBuffer sb = new StringBuffer();
        if (h < 10) {
            sb.append("0");
        }
        sb.append(h);
        sb.append(":");
        if (m < 10) {
            sb.append("0");
        }
        sb.append(m);
        return sb.toString();
    }

    public static String currentDate() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so one is added: January gives 1, shown as "01".
        int month = calendar.get(Calendar.MONTH) + 1;
        StringBuffer sb = new StringBuffer();
        if (day < 10) {
            sb.append("0");
        }
        sb.append(day);
        sb.append(".");
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month).append(".");
        // Example: 3 March gives "03.03." with a trailing dot and no year.
        return sb.toString();
    }

    /**
     * Shows the stored score lines as given by GameStorage. Only back does anything, and selecting
     * a line has no effect.
     */
    private void showHighScores() {
        final List scoreList = new List(Messages.get("highs"), Choice.IMPLICIT);
        scoreList.addCommand(backCmd);
        Vector scores = GameStorage.scores();
        Enumeration e = scores.elements();
        while (e.hasMoreElements()) {
            scoreList.append((String) e.nextElement(), null);
        }
        scoreList.setCommandListener(new CommandListener() {
            public final void commandAction(final Command cmd, final Displayable d) {
                if (cmd == backCmd) {
                    midlet.showCanvas();
                }
            }
        });
        Display.getDisplay(midlet).setCurrent(scoreList);
    }
}
