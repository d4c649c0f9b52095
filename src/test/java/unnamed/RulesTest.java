/*
 * Tests the board model on its own, without the emulator: the rule checks on a Board, the Deducer
 * that solves a board, the Solver that generates one, the hints PuzzleSolver returns, the
 * MoveHistory undo list and the Messages texts. Most boards start from latinValues, whose numbers
 * never repeat in a row or column, and a few cells are then changed so that a chosen rule or
 * deduction applies. Cells are addressed as row*width+col in marks and hintCells, so on a 4x4
 * board (1,2) is index 6.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board rules, the solvers and the hints that the jobs rest on. */
public class RulesTest {

    /** The numbers of a Latin square: none repeats, so no rule applies on them alone. */
    private static int[] latinValues(final int size) {
        // Row r, column c holds (r+c) mod size + 1, so for size 4 row 1 reads 2,3,4,1 and each
        // number appears once per row and column.
        final int[] values = new int[size * size];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i / size + i % size) % size + 1;
        }
        return values;
    }

    private static Board latin() {
        return new Board(4, 4, latinValues(4));
    }

    private static Board board(final int size, final int[] values) {
        return new Board(size, size, values);
    }

    /** Asserts the hint's kind and the cell it sets. */
    private static void assertHint(final int kind, final int cell, final Board board) {
        // The snapshot's kind tells which check fired: in these tests the negative kinds go with
        // broken rules and the positive kinds with deductions.
        final GameSnapshot hint = PuzzleSolver.solve(board, null);
        assertNotNull(hint);
        assertEquals(kind, hint.kind);
        // A negative cell skips the cell check, as the rule-breaking cases do.
        if (cell >= 0) {
            assertTrue("kind " + kind + " cell " + cell, hint.hintCells[cell]);
        }
        // Requires a text for each kind: the first line read for the key [] hint plus the kind
        // must not still begin with the [] prefix.
        assertFalse(Messages.getLines("[]hint" + kind)[0].startsWith("[]"));
    }

    @Test
    public void theRulesFindTouchingBlacksRepeatedNumbersAndCutApartWhites() {
        Board board = latin();
        // An untouched Latin board breaks no rule and offers no deduction.
        assertFalse(board.findDeduction(false));
        board.setBlack(1, 1);
        board.setBlack(1, 2);
        assertTrue(board.findAdjacentBlacks(true));
        // On the 4x4 board (1,1) and (1,2) are indices 5 and 6.
        assertTrue(board.marks[5] && board.marks[6]);

        board = latin();
        board.setWhite(0, 0);
        board.setWhite(2, 2);
        // Whites at (0,0) and (2,2) share neither row nor column, so no repeated number is found.
        assertFalse(board.findDuplicateGroup(false));
        // Row 0 reads 1,2,1,3, so whites at (0,0) and (0,2) repeat the 1 within one row.
        final int[] values = { 1, 2, 1, 3, 2, 3, 4, 1, 3, 4, 2, 4, 4, 1, 3, 2 };
        board = board(4, values);
        board.setWhite(0, 0);
        board.setWhite(0, 2);
        assertTrue(board.findDuplicateGroup(true));
        assertTrue(board.marks[0] && board.marks[2]);

        // a black cell that splits a white path cuts the whites apart
        board = latin();
        board.setWhite(0, 0);
        board.setWhite(0, 1);
        board.setWhite(0, 2);
        assertTrue(board.whitesConnected());
        board.setBlack(0, 1);
        assertFalse(board.whitesConnected());
        board = latin();
        // Blacks at (0,1) and (1,0) wall in the corner: cell 0 is marked, its diagonal neighbour 5
        // is not, and finding the split leaves (0,0) undecided.
        board.setBlack(0, 1);
        board.setBlack(1, 0);
        assertTrue(board.findSplitWhites(true));
        assertTrue(board.marks[0]);
        assertFalse(board.marks[5]);
        assertTrue(board.isUndecided(0, 0));

        // a white cell set on a copy gets an id that no white area of the original holds
        board = latin();
        board.setWhite(0, 0);
        // Three ways to duplicate the board, each of which must carry the white at (0,0), so that
        // a new white at (2,2), which touches no white, leaves two separate areas.
        final Board[] copies = { board.copy(), new Board(board), latin() };
        copies[2].copyFrom(board);
        for (int i = 0; i < copies.length; i++) {
            copies[i].setWhite(2, 2);
            assertFalse("copy " + i, copies[i].whitesConnected());
        }
    }

    @Test
    public void theDeducerSolvesTheDemoBoardAndRejectsOneWithoutSolution() {
        final Board board = board(5, new int[] { 4, 3, 1, 2, 4, 1, 2, 2, 4, 5, 2, 3, 4, 5, 2, 2, 5,
            2, 1, 3, 3, 4, 3, 4, 2 });
        new Deducer(board, null).solveAll();
        assertFalse(board.hasUnknownCells());
        assertFalse(board.findDeduction(false));
        for (int i = 0; i < 25; i++) {
            // The flagged cells must be exactly the black cells of PlayTest.SOLUTION, the board
            // the game starts on.
            assertEquals(PlayTest.solutionBlack(i / 5, i % 5), board.isFlagged(i / 5, i % 5));
        }
        // the first guessing round only marks cells that both guesses agree on; a second follows
        final Board agreed = board(4, new int[] { 4, 3, 4, 4, 4, 2, 1, 3, 2, 4, 3, 2, 2, 1, 3, 3 });
        new Deducer(agreed, null).solveAll();
        // Integer division keeps the hundreds, so any difficulty from 200 to 299 passes.
        assertEquals(2, agreed.difficulty / 100);
        final int[] ones = new int[25];
        java.util.Arrays.fill(ones, 1);
        // Every cell holds 1; the test accepts either an IllegalStateException from solveAll or a
        // board left breaking a rule.
        final Board none = board(5, ones);
        try {
            new Deducer(none, null).solveAll();
            assertTrue(none.findDeduction(false));
        } catch (IllegalStateException e) {
            // no solution
        }
    }

    @Test
    public void aGeneratedBoardHasTheSolutionItsFlagsHold() {
        Board board = null;
        // generate may return null, so it is called again until a board comes back.
        while (board == null) {
            board = new Solver(5, 5, null).generate();
        }
        final Board again = new Board(board);
        // reset clears the copy's cells so that the Deducer solves it from scratch; its blacks,
        // like the original's own cells, must match the original's flags.
        again.reset();
        new Deducer(again, null).solveAll();
        for (int i = 0; i < 25; i++) {
            assertEquals(board.isFlagged(i / 5, i % 5), again.isBlack(i / 5, i % 5));
            assertEquals(board.isFlagged(i / 5, i % 5), board.isBlack(i / 5, i % 5));
        }
    }

    @Test
    public void hintsFindEachKindOfDeduction() {
        Board board = latin();
        // Two touching blacks at (0,0) and (0,1) give the adjacent-blacks kind -2.
        board.setBlack(0, 0);
        board.setBlack(0, 1);
        assertHint(-2, -1, board);
        board = board(4, new int[] { 1, 2, 1, 3, 2, 3, 4, 1, 3, 4, 2, 4, 4, 1, 3, 2 });
        board.setWhite(0, 0);
        board.setWhite(0, 2);
        assertHint(-1, -1, board);
        board = latin();
        board.setBlack(0, 1);
        board.setBlack(1, 0);
        assertHint(-3, -1, board);

        board = latin();
        board.setBlack(1, 1);
        // A black at (1,1) forces its neighbour (0,1), cell 1, to be white.
        assertHint(1, 1, board);
        final int[] pair = latinValues(4);
        pair[3] = 1;
        board = board(4, pair);
        board.setWhite(0, 0);
        // Row 0 becomes 1,2,3,1 with (0,0) white, so the other 1 at (0,3), cell 3, must be black.
        assertHint(2, 3, board);
        // the 3 at (1,1) stands between the 3s of its column
        assertHint(3, 6, board(5, new int[] { 4, 3, 1, 2, 4, 1, 2, 2, 4, 5, 2, 3, 4, 5, 2, 2, 5,
            2, 1, 3, 3, 4, 3, 4, 2 }));
        final int[] triple = latinValues(5);
        triple[1] = 1;
        triple[4] = 1;
        // Row 0 becomes 1,1,3,4,1: if (0,4) were white, both touching 1s would have to be black,
        // so the hint decides cell 4.
        assertHint(4, 4, board(5, triple));
        board = latin();
        for (int i = 1; i < 16; i++) {
            board.setWhite(i / 4, i % 4);
        }
        // Every cell but (0,0) is white, so the hint decides cell 0.
        assertHint(5, 0, board);
        assertHint(6, 1, board(4, new int[] { 1, 3, 4, 4, 1, 1, 4, 3, 3, 2, 2, 1, 4, 2, 3, 4 }));
        assertHint(7, 4, board(4, new int[] { 2, 4, 3, 2, 4, 1, 3, 4, 4, 2, 1, 3, 3, 3, 1, 2 }));
    }

    @Test
    public void aMoveAfterUndosDropsTheMovesThatCouldBeRedone() {
        final Board board = latin();
        final MoveHistory history = new MoveHistory(4);
        board.setBlack(0, 0);
        history.add(0, 0, 0, 1);
        board.setWhite(1, 2);
        history.add(1, 2, 0, 2);
        // undo returns the index of the cell it restores, row*4+col, so (1,2) gives 6.
        assertEquals(6, history.undo(board));
        assertTrue(board.isUndecided(1, 2));
        assertEquals(0, history.current());
        // Adding a move after an undo discards the move that was undone, so redo has nothing to
        // return and (1,2) stays undecided.
        board.setWhite(3, 3);
        history.add(3, 3, 0, 2);
        assertEquals(-1, history.redo(board));
        assertTrue(board.isUndecided(1, 2));
        assertEquals(15, history.undo(board));
        assertEquals(0, history.undo(board));
        assertTrue(board.isUndecided(0, 0));
        // With the history empty, undo returns -1 and current() is -1.
        assertEquals(-1, history.undo(board));
        assertEquals(-1, history.current());
    }

    @Test
    public void messagesReadTextsAndLinesInEachLanguage() {
        try {
            assertEquals("Help", Messages.get("help"));
            assertArrayEquals(new String[] { "Nothing left", "to undo" },
                    Messages.getLines("[]undoNotPos"));
            Messages.setLanguage("Deutsch");
            assertEquals("Hilfe", Messages.get("help"));
            assertEquals("Nichts mehr", Messages.getLines("[]undoNotPos")[0]);
        } finally {
            // The language is kept across calls, so it is set back to English for the tests that
            // follow.
            Messages.setLanguage("English");
        }
    }
}
