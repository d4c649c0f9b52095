/*
 * Drives the running MIDlet through MidletDriver on the 5x5 demo board and checks what keys, taps,
 * commands and preferences do to the board, the view and the game state. Each test starts a fresh
 * driver, makes its moves, then reads the results back through board(), view(), game(), the screen
 * pixels or the colour drawn at a cell. SOLUTION and solveByKeys are shared with RulesTest and
 * SettingsTest, which use them to check the deducer and to finish a game. The colour constants are
 * the fills the tests expect for undecided, black and white cells and for the popup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.seldadex.midlet.My20Canvas;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The jobs on the game canvas, played on the 5x5 demo board. */
public class PlayTest {

    /** The demo board's black cells, as its solution has them. */
    static final String SOLUTION = ".x..x..x..x...x..x..x..x.";

    /**
     * Fill expected for an undecided cell, both on a fresh board and after check or dispPuz.
     */
    private static final int GREY = 0xA0A0A0;
    private static final int BLACK = 0x301010;
    private static final int WHITE = 0xFFFFFF;
    /**
     * Colour sampled to tell whether the hint or undo-mode popup is on screen.
     */
    private static final int POPUP = 0xFFFF80;

    /**
     * Reads SOLUTION row by row, five cells a row: cell (1,2) maps to index 1*5+2 = 7, which holds
     * 'x', so it is black.
     */
    static boolean solutionBlack(final int row, final int col) {
        return SOLUTION.charAt(row * 5 + col) == 'x';
    }

    /** Sets every cell as the solution has it, with the keys 3 and 1. */
    static void solveByKeys(final MidletDriver driver) {
        // Visits all 25 cells and overwrites each one, so the board matches the solution whatever
        // earlier moves set; a board solved this way finishes the game, and in SettingsTest it
        // brings up the high-score form.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                driver.moveTo(row, col);
                driver.key(solutionBlack(row, col) ? '3' : '1');
            }
        }
    }

    @Test
    public void firstStartShowsSplashThenTheDemoBoard() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        assertTrue(driver.current() instanceof My20Canvas);
        assertEquals(5, driver.board().width);
        // Value 3 at (0,1) identifies the demo board, and 25 unknown cells mean nothing is set
        // yet.
        assertEquals(3, driver.board().valueAt(0, 1));
        assertEquals(25, driver.board().countUnknown());
        assertEquals(GREY, driver.cellColor(0, 0));
    }

    @Test
    public void keysAndTapsSetCellsAndASolvedBoardFinishes() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        final Board board = driver.board();
        driver.moveTo(1, 1);
        // Keys 3, 1 and 0 set black, white and undecided; key 5 and FIRE step the cell's state,
        // here from undecided to black and then to white.
        driver.key('3');
        assertTrue(board.isBlack(1, 1));
        assertEquals(BLACK, driver.cellColor(1, 1));
        driver.key('1');
        assertTrue(board.isWhite(1, 1));
        driver.key('0');
        assertTrue(board.isUndecided(1, 1));
        driver.key('5');
        assertTrue(board.isBlack(1, 1));
        driver.action(Canvas.FIRE);
        assertTrue(board.isWhite(1, 1));
        // Cursor keys: from (1,1), 6 then 2 reach (0,2), so 6 moves right and 2 moves up; 4 then 8
        // move left and down, back to (1,1).
        driver.key('6');
        driver.key('2');
        assertEquals(0, driver.view().cursorRow);
        assertEquals(2, driver.view().cursorCol);
        driver.key('4');
        driver.key('8');
        assertEquals(1, driver.view().cursorRow);
        assertEquals(1, driver.view().cursorCol);
        // A tap moves the cursor to the tapped cell and also changes it, here from undecided to
        // black.
        driver.tapCell(3, 3);
        assertEquals(3, driver.view().cursorRow);
        assertTrue(board.isBlack(3, 3));

        solveByKeys(driver);
        assertTrue(driver.game().finished);
        assertTrue(driver.view().timerShown);
    }

    @Test
    public void quickInputWhitensNeighboursOfABlackCell() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        // With quick input on, setting (1,2) black also whitens its four neighbours, since black
        // cells may not touch; (0,0), which is not next to it, stays undecided.
        driver.setPreference("gamePrefs", "quickinput", true);
        driver.moveTo(1, 2);
        driver.key('3');
        final Board board = driver.board();
        assertTrue(board.isWhite(0, 2) && board.isWhite(2, 2) && board.isWhite(1, 1)
                && board.isWhite(1, 3));
        assertTrue(board.isUndecided(0, 0));
    }

    @Test
    public void singlesStartANewBoardWithItsUniqueNumbersWhite() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        final Board demo = driver.board();
        driver.setPreference("gamePrefs", "singles", true);
        // Key 9 followed by FIRE asks for a new board; the test waits until board() returns a
        // different object before reading it.
        driver.key('9');
        driver.action(Canvas.FIRE);
        driver.waitFor("the new board", new MidletDriver.Condition() {
            public boolean holds() {
                return driver.board() != demo;
            }
        });
        final Board board = driver.board();
        int white = 0;
        for (int i = 0; i < 25; i++) {
            boolean unique = true;
            for (int j = 0; j < 25; j++) {
                // A cell is unique when no other cell in its row or column holds its value: the
                // middle test passes cells that share neither row nor column, and the last passes
                // cells with a different value.
                unique &= j == i || (j / 5 != i / 5 && j % 5 != i % 5)
                        || board.valueAt(j / 5, j % 5) != board.valueAt(i / 5, i % 5);
            }
            assertEquals(unique, board.isWhite(i / 5, i % 5));
            white += unique ? 1 : 0;
        }
        // Only the unique cells may be set, so every other cell must still be unknown.
        assertEquals(25 - white, board.countUnknown());
    }

    @Test
    public void hintFindsTheNextDeductionAndMarksItsCells() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.setPreference("gamePrefs", "hintSolve", true);
        // With hintSolve on, the hint moves the cursor to the cell it decides and applies the
        // result to the board.
        driver.askHint();
        // the 3 at (1,1) stands between the two 3s of its column
        assertEquals(1, driver.view().cursorRow);
        assertEquals(1, driver.view().cursorCol);
        // In the demo board (0,1) and (2,1) hold the same number, so one of them is black and the
        // cell between them can't be black as well; the decided cell is flagged under false and
        // the two flanking cells under true.
        assertTrue(driver.game().getHintFlag(1, 1, false));
        assertTrue(driver.game().getHintFlag(0, 1, true) && driver.game().getHintFlag(2, 1, true));
        assertTrue(driver.board().isWhite(1, 1));
        final int[] screen = driver.screen();
        // With 176-pixel rows, this index is column 168 of the ninth row from the bottom, a point
        // inside the hint popup.
        assertEquals(POPUP, screen[screen.length - 8 * 176 - 8]);
    }

    @Test
    public void checkColoursCellsAgainstTheSolution() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.moveTo(1, 2);
        driver.key('3');
        driver.moveTo(1, 1);
        driver.key('1');
        driver.moveTo(3, 1);
        driver.key('3');
        // After check, correctly set cells turn green and wrong ones red: (1,2) black and (1,1)
        // white match SOLUTION, (3,1) black does not, and the undecided (0,0) stays grey.
        driver.command("check");
        assertEquals(0x00FF00, driver.cellColor(1, 2));
        assertEquals(0x00FF00, driver.cellColor(1, 1));
        assertEquals(0xFF0000, driver.cellColor(3, 1));
        assertEquals(GREY, driver.cellColor(0, 0));
    }

    @Test
    public void solveCellSetsTheCursorCellAsTheSolutionHasIt() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.moveTo(2, 0);
        driver.command("opts");
        // SOLUTION has (2,0) black and (2,1) white, so solveCell must set each cell to match.
        driver.choose("solveCell");
        assertTrue(driver.board().isBlack(2, 0));
        driver.moveTo(2, 1);
        driver.command("opts");
        driver.choose("solveCell");
        assertTrue(driver.board().isWhite(2, 1));
    }

    @Test
    public void showSolutionThenShowPuzzle() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.command("opts");
        // Showing the solution draws the solution's colours over the undecided board; dispPuz goes
        // back to drawing the board's own states.
        driver.choose("dispSol");
        assertEquals(BLACK, driver.cellColor(0, 1));
        assertEquals(WHITE, driver.cellColor(0, 0));
        driver.command("dispPuz");
        assertEquals(GREY, driver.cellColor(0, 1));
    }

    @Test
    public void restartPuzzleClearsCellsAndTime() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.key('3');
        // Waits past one second so that the elapsed time could only fall below 1000 ms again if
        // the reset cleared it.
        Thread.sleep(1100);
        driver.command("opts");
        driver.choose("resetGame");
        assertEquals(25, driver.board().countUnknown());
        // Refreshes elapsedMillis from the clock before it is read.
        driver.game().updateElapsed();
        assertTrue(driver.game().elapsedMillis < 1000);
    }

    @Test
    public void undoModeUndoesAndRedoesMovesInOrder() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        final Board board = driver.board();
        driver.moveTo(0, 0);
        driver.key('1');
        driver.moveTo(0, 1);
        driver.key('3');
        driver.moveTo(4, 4);
        driver.key('1');
        // In undo mode LEFT, DOWN and a tap near the left edge undo, while RIGHT, UP and a tap
        // near the right edge redo; each step moves the cursor to the cell it changes.
        driver.command("undomode");
        driver.action(Canvas.LEFT);
        assertTrue(board.isUndecided(4, 4));
        assertEquals(4, driver.view().cursorRow);
        driver.tap(10, 10);
        assertTrue(board.isUndecided(0, 1));
        assertEquals(1, driver.view().cursorCol);
        driver.action(Canvas.DOWN);
        assertTrue(board.isUndecided(0, 0));
        assertFalse(driver.shows(POPUP));
        // All three moves are undone by now, so a further undo has nothing left and shows the
        // popup.
        driver.action(Canvas.LEFT);
        assertTrue(driver.shows(POPUP));

        driver.action(Canvas.RIGHT);
        assertTrue(board.isWhite(0, 0));
        driver.tap(170, 10);
        assertTrue(board.isBlack(0, 1));
        driver.action(Canvas.UP);
        assertTrue(board.isWhite(4, 4));
        assertEquals(4, driver.view().cursorCol);
        // All three moves are redone again, so a further redo shows the popup.
        driver.action(Canvas.RIGHT);
        assertTrue(driver.shows(POPUP));
        driver.command("back");
        assertFalse(driver.game().undoMode);
    }

    @Test
    public void starKeyAndStatusShowTimeAndHints() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        // The star key toggles the timer display on and off, and the status command turns it on.
        driver.key('*');
        assertTrue(driver.view().timerShown);
        driver.key('*');
        assertFalse(driver.view().timerShown);
        driver.command("status");
        assertTrue(driver.view().timerShown);
    }
}
