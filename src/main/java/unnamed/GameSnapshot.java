package unnamed;

/**
 * Holds one hint: its kind, two cell masks of equal length (the cells it sets and the cells that
 * give its reason) and whether the cell it sets is black.
 */
public final class GameSnapshot {
	public int kind;
	public boolean[] hintCells;
	public boolean[] reasonCells;
	public boolean black;

	public GameSnapshot(final int kind, final boolean[] hintCells, final boolean[] reasonCells, final boolean black) {
		this.kind = kind;
		this.hintCells = hintCells;
		this.reasonCells = reasonCells;
		this.black = black;
	}

	/**
	 * Builds empty masks of the given length; a negative index leaves that mask unset, and both
	 * reason cells are set in reasonCells.
	 */
	public GameSnapshot(final int kind, final int length, final int hintCell, final int reasonCell, final int otherReasonCell, final boolean black) {
		this.kind = kind;
		this.hintCells = new boolean[length];
		this.reasonCells = new boolean[length];
		this.black = black;
		if (hintCell >= 0) {
			this.hintCells[hintCell] = true;
		}
		if (reasonCell >= 0) {
			this.reasonCells[reasonCell] = true;
		}
		if (otherReasonCell >= 0) {
			this.reasonCells[otherReasonCell] = true;
		}
	}
}
