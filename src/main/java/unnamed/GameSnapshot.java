package unnamed;

/**
 * Holds one step of game state: two cell masks of equal length and a finished flag.
 */
public final class GameSnapshot {
	public int size;
	public boolean[] stateMask;
	public boolean[] extraMask;
	public boolean finished;

	public GameSnapshot(final int size, final boolean[] tiles, final boolean[] crossings, final boolean loose) {
		this.size = size;
		this.stateMask = tiles;
		this.extraMask = crossings;
		this.finished = loose;
	}

	/**
	 * Builds empty masks of the given length; a negative index leaves that mask unset, and j and k
	 * both set cells in extraMask.
	 */
	public GameSnapshot(final int size, final int length, final int i, final int j, final int k, final boolean finished) {
		this.size = size;
		this.stateMask = new boolean[length];
		this.extraMask = new boolean[length];
		this.finished = finished;
		if (i >= 0) {
			this.stateMask[i] = true;
		}
		if (j >= 0) {
			this.extraMask[j] = true;
		}
		if (k >= 0) {
			this.extraMask[k] = true;
		}
	}
}
