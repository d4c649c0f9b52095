package unnamed;

import java.util.Vector;

/**
 * Keeps the cell changes of a game for undo and redo. A position is row * columns + col; the
 * states are 0 undecided, 1 black and 2 white.
 */
public final class MoveHistory {

	private final int columns;

	/** Each move is { position, old state, new state }. */
	private final Vector moves = new Vector();

	/** The number of moves still applied; the moves after them can be redone. */
	private int applied;

	public MoveHistory(final int columns) {
		this.columns = columns;
	}

	public final void reset() {
		moves.removeAllElements();
		applied = 0;
	}

	/**
	 * A move added after undos drops the moves that could have been redone.
	 */
	public final void add(final int row, final int col, final int oldState, final int newState) {
		moves.setSize(applied);
		moves.addElement(new int[] { row * columns + col, oldState, newState });
		applied++;
	}

	/** Returns the position of the latest move still applied, or -1. */
	public final int current() {
		return (applied > 0) ? ((int[]) moves.elementAt(applied - 1))[0] : -1;
	}

	/** Sets the latest applied move's cell back to its old state; -1 when none is left. */
	public final int undo(final Board board) {
		if (applied == 0) {
			return -1;
		}
		final int[] move = (int[]) moves.elementAt(--applied);
		setState(board, move[0], move[1]);
		return move[0];
	}

	/** Applies the next undone move again; -1 when none is left. */
	public final int redo(final Board board) {
		if (applied == moves.size()) {
			return -1;
		}
		final int[] move = (int[]) moves.elementAt(applied++);
		setState(board, move[0], move[2]);
		return move[0];
	}

	private void setState(final Board board, final int position, final int state) {
		final int row = position / columns;
		final int col = position % columns;
		if (state == 1) {
			board.setBlack(row, col);
		} else if (state == 2) {
			board.setWhite(row, col);
		} else {
			board.clearCell(row, col);
		}
	}
}
