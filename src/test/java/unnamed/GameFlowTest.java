/*
 * Drives the MIDlet through MidletDriver as a player would and checks the board and GameController
 * it leaves behind. Each test begins with MidletDriver.start, which wipes the record stores, so a
 * test sees no saves left by another. The tests cover new and generated boards, aborting the
 * generator, entering and editing puzzles, named saves and resuming after exit. Generating,
 * solving and hints run off the event thread, so the tests poll with waitFor, which allows up to
 * 60 seconds in 50 ms steps, rather than asserting right after a key or command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.seldadex.hitori.midlet.HitoriMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** New games, entered and edited puzzles, saved games, exit and resume. */
public class GameFlowTest {

    /**
     * A 5x5 puzzle row by row, typed at row i / 5, column i % 5; index 23 gives row 4, column 3
     * and the value 4 checked below.
     */
    private static final int[] DEMO_NUMBERS = { 4, 3, 1, 2, 4, 1, 2, 2, 4, 5, 2, 3, 4, 5, 2, 2, 5,
        2, 1, 3, 3, 4, 3, 4, 2 };

    /**
     * Needed after commands whose work ends on another thread, which switches back to the canvas
     * only when done.
     */
    private static void waitForCanvas(final MidletDriver driver) {
        driver.waitFor("the game canvas", new MidletDriver.Condition() {
            public boolean holds() {
                return driver.current() == HitoriMidlet.getCanvas(driver.midlet);
            }
        });
    }

    /**
     * Entering mode ends only once the solver has accepted the puzzle.
     */
    private static void waitForPlay(final MidletDriver driver) {
        driver.waitFor("the puzzle to play", new MidletDriver.Condition() {
            public boolean holds() {
                return !driver.game().enteringPuzzle;
            }
        });
    }

    /**
     * As BaseStore handles it, "save" shows the name box, "ok" stores and returns to the list, and
     * "back" calls returnToGame.
     */
    private static void saveAs(final MidletDriver driver, final String name) {
        driver.command("file");
        driver.command("save");
        ((TextBox) driver.current()).setString(name);
        driver.command("ok");
        driver.command("back");
    }

    @Test
    public void newGameBuildsAnUndecidedBoardOfTheChosenSizeAtTimeZero() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        // In these tests '3' marks the cursor cell black and '1' marks it white; the hint and the
        // mark must not carry over to the new board.
        driver.key('3');
        driver.askHint();
        driver.key('9');
        assertTrue(driver.game().choosingSize);
        // Down, left and fire pick 4x4, as the width and height checks confirm.
        driver.action(Canvas.DOWN);
        driver.action(Canvas.LEFT);
        driver.action(Canvas.FIRE);
        driver.waitFor("the new board", new MidletDriver.Condition() {
            public boolean holds() {
                return driver.board().width == 4;
            }
        });
        waitForCanvas(driver);
        final Board board = driver.board();
        assertEquals(4, board.height);
        // 4 * 4 = 16 cells, all undecided.
        assertEquals(16, board.countUnknown());
        assertFalse(driver.game().finished);
        assertEquals(0, driver.game().hintCount);
        driver.game().updateElapsed();
        // Under a second shows the clock restarted from zero rather than going on from the old
        // game.
        assertTrue(driver.game().elapsedMillis < 1000);
        // the solution's black cells are kept in the flags
        int flagged = 0;
        for (int i = 0; i < 16; i++) {
            flagged += board.isFlagged(i / 4, i % 4) ? 1 : 0;
        }
        assertTrue(flagged > 0);

        // a generator that runs again delivers a board of its new run, not the one kept before
        driver.setLevel("gamePrefs", "iterations", 0);
        final GridSolver generator = new GridSolver(driver.midlet, driver.game());
        for (int size = 5; size <= 6; size++) {
            // Compared by identity, so the wait ends only when a new board object replaces it.
            final Board before = driver.board();
            generator.startGeneration(size, size);
            driver.waitFor("the generated board", new MidletDriver.Condition() {
                public boolean holds() {
                    return driver.board() != before;
                }
            });
            assertEquals(size, driver.board().width);
        }
    }

    @Test
    public void abortStopsTheGeneratorAndReturnsToTheGame() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        final Board board = driver.board();
        // fifty boards to compare keep the generator busy
        driver.setLevel("gamePrefs", "iterations", 50);
        driver.key('9');
        // Four steps up and right move the size chooser before fire starts generating behind the
        // form.
        for (int i = 0; i < 4; i++) {
            driver.action(Canvas.UP);
            driver.action(Canvas.RIGHT);
        }
        driver.action(Canvas.FIRE);
        assertTrue(driver.current() instanceof NewGameForm);
        // an abort before the generator's thread has set its latch would be lost
        driver.waitFor("the generator", new MidletDriver.Condition() {
            public boolean holds() {
                // The generator's thread fills the form's first item, which is how the test knows
                // the thread is running.
                return ((StringItem) ((Form) driver.current()).get(0)).getText().length() > 0;
            }
        });
        driver.command("abort");
        assertTrue(driver.current() == HitoriMidlet.getCanvas(driver.midlet));
        // Gives a generator that kept running time to deliver a board; the identity check shows
        // none replaced it.
        Thread.sleep(1500);
        assertTrue(driver.board() == board);
    }

    @Test
    public void anEnteredPuzzleIsSolved() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.command("opts");
        driver.choose("emptyGame");
        // Fire takes the size shown, here 5x5, and starts entering mode.
        driver.action(Canvas.FIRE);
        assertTrue(driver.game().enteringPuzzle);
        for (int i = 0; i < DEMO_NUMBERS.length; i++) {
            driver.moveTo(i / 5, i % 5);
            driver.key('0' + DEMO_NUMBERS[i]);
        }
        assertEquals(4, driver.board().valueAt(4, 3));
        // Solving runs on another thread, so the test waits for both the canvas and the end of
        // entering mode.
        driver.command("solve");
        waitForCanvas(driver);
        waitForPlay(driver);
        final Board board = driver.board();
        assertEquals(0, board.countUnknown());
        for (int i = 0; i < 25; i++) {
            assertEquals(PlayTest.solutionBlack(i / 5, i % 5), board.isBlack(i / 5, i % 5));
        }

        // a smaller puzzle entered after the larger board takes its digits
        driver.command("opts");
        driver.choose("emptyGame");
        // Down, left and fire give a 4x4 board, as in the first test.
        driver.action(Canvas.DOWN);
        driver.action(Canvas.LEFT);
        driver.action(Canvas.FIRE);
        assertEquals(4, driver.board().width);
        driver.key('2');
        driver.action(Canvas.RIGHT);
        driver.key('3');
        final int row = driver.view().cursorRow;
        final int col = driver.view().cursorCol;
        // The digit typed before moving right stays in the cell to the cursor's left.
        assertEquals(2, driver.board().valueAt(row, col - 1));
        assertEquals(3, driver.board().valueAt(row, col));
    }

    @Test
    public void aPuzzleWithoutSolutionIsReportedAndStaysToBeMended() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.command("opts");
        driver.choose("emptyGame");
        driver.action(Canvas.FIRE);
        // Solving a puzzle with no numbers typed finds no solution.
        driver.command("solve");
        waitForCanvas(driver);
        assertTrue(driver.game().enteringPuzzle);
        // The numbers stay, checked at the centre cell, so the puzzle can be mended.
        assertEquals(1, driver.board().valueAt(2, 2));
        // the solver's thread shows the canvas before it resets the board
        driver.waitFor("the puzzle reset", new MidletDriver.Condition() {
            public boolean holds() {
                return driver.board().countUnknown() == 25;
            }
        });
    }

    @Test
    public void anEditedPuzzleIsSolvedAndPlayed() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.command("opts");
        driver.choose("editGame");
        driver.moveTo(0, 0);
        driver.key('5');
        driver.tapCell(0, 1);
        assertEquals(5, driver.board().valueAt(0, 0));
        assertEquals(4, driver.board().valueAt(0, 1));
        // Every cell is left undecided for the player, and the edited number is kept.
        driver.command("solPlay");
        waitForPlay(driver);
        waitForCanvas(driver);
        assertEquals(25, driver.board().countUnknown());
        assertEquals(5, driver.board().valueAt(0, 0));
    }

    @Test
    public void gamesAreSavedUnderNamesAndLoadedBack() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.key('3');
        saveAs(driver, "first");
        driver.key('1');
        saveAs(driver, "second");
        // A third change, so each load has to restore its own board.
        driver.key('0');
        driver.command("file");
        final List list = (List) driver.current();
        // Only the two named saves show; RecordStorage.list leaves out the running game's record.
        assertEquals(2, list.size());
        driver.chooseText("first");
        assertTrue(driver.board().isBlack(2, 2));
        driver.command("file");
        driver.chooseText("second");
        assertTrue(driver.board().isWhite(2, 2));
    }

    @Test
    public void exitSavesTheGameAndTheNextStartResumesItWithItsTime() throws Exception {
        final MidletDriver driver = MidletDriver.start();
        driver.askHint();
        driver.moveTo(0, 1);
        driver.key('3');
        driver.moveTo(3, 3);
        driver.key('1');
        // Longer than a second, so the restored time can be told apart from a fresh start.
        Thread.sleep(1100);
        // Unlike start, restart keeps the record stores the exit wrote.
        driver.restart();
        assertEquals(1, driver.game().hintCount);
        final Board board = driver.board();
        assertNotNull(board);
        assertTrue(board.isBlack(0, 1));
        assertTrue(board.isWhite(3, 3));
        // 25 cells less the two marked.
        assertEquals(23, board.countUnknown());
        // The flag that marks a black cell of the solution comes back with the save.
        assertTrue(board.isFlagged(0, 1));
        driver.game().updateElapsed();
        assertTrue(driver.game().elapsedMillis >= 1000);
    }
}
