package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents the playfield of Hitori.
 */
public final class Board {

	/** The width of the playfield. */
    public int width;
    /** The height of the playfield. */
    public int height;

    /**
     * Per-cell state: 0 undecided, 1 black, 2 white, as tested by the is...Index methods.
     */
    private byte[] cellStates;

    /** The numbers of the cells. */
    private int[] numbers;
    /** The connectivity map. */
    private int[] groups;

    /** Cells marked for emphasis. */
    public boolean[] marks;
    /** The black cells of the solution. */
    private boolean[] flags;

    /**
     * Source of fresh group ids, above every id in groups; it only grows until reset sets it back
     * to 1 or a copy takes over another board's.
     */
    private int nextGroup = 1;

    public int difficulty;

    private boolean debugLog = false;

    /**
     * Initializes an empty board of specified size.
     *
     * @param width a non-negative width value
     * @param height a non-negative height value
     */
    //@ requires width >= 0 && height >= 0;
    //@ ensures cellStates != null;
    //@ ensures numbers != null;
    //@ ensures groups != null;
    //@ ensures marks != null;
    //@ ensures flags != null;
    private Board(final int width, final int height) {
    	this.width = width;
    	this.height = height;
    	this.cellStates = new byte[this.width * this.height];
    	this.numbers = new int[this.width * this.height];
    	this.groups = new int[this.width * this.height];
    	this.marks = new boolean[this.width * this.height];
    	this.flags = new boolean[this.width * this.height];
    }

    /**
     * Copy constructor.
     *
     * @param toCopy a non-null Board object
     */
    public Board(final Board toCopy) {
    	this.width = toCopy.width;
    	this.height = toCopy.height;
    	this.cellStates = new byte[toCopy.cellStates.length];
    	for (int i = 0; i < toCopy.cellStates.length; i++) {
    		this.cellStates[i] = toCopy.cellStates[i];
    	}
    	this.numbers = new int[toCopy.numbers.length];
    	for (int i = 0; i < toCopy.numbers.length; i++) {
    		this.numbers[i] = toCopy.numbers[i];
    	}
    	this.groups = new int[toCopy.groups.length];
    	for (int i = 0; i < toCopy.groups.length; i++) {
    		this.groups[i] = toCopy.groups[i];
    	}
    	this.marks = new boolean[toCopy.marks.length];
    	for (int i = 0; i < toCopy.marks.length; i++) {
    		this.marks[i] = toCopy.marks[i];
    	}
    	this.flags = new boolean[toCopy.flags.length];
    	for (int i = 0; i < toCopy.flags.length; i++) {
    		this.flags[i] = toCopy.flags[i];
    	}
    	this.nextGroup = toCopy.nextGroup;
    }

    /**
     * Initializes a board with the given numbers.
     *
     * @param width a non-negative width value
     * @param height a non-negative height value
     * @param values the numbers of the cells; ignored if the length does not fit
     */
    public Board(final int width, final int height, final int[] values) {
    	// If values does not hold width * height entries the numbers stay all zero; a matching
    	// array is kept itself, not copied.
    	this(width, height);
    	if (values.length == this.width * this.height) {
    		this.numbers = values;
    	}
    }

    /**
     * Rows are multiplied by height and columns range over height, so row runs to width - 1 and
     * col to height - 1.
     */
    public final int index(final int row, final int col) {
    	return row * this.height + col;
    }

    public final int valueAt(final int row, final int col) {
    	return this.valueIndex(this.index(row, col));
    }

    private int valueIndex(final int idx) {
        return this.numbers[idx];
    }

    public final boolean isUndecided(final int row, final int col) {
        return isUndecidedIndex(this.index(row, col));
    }

    /**
     * A negative index stands for a neighbour outside the board and is never undecided; the same
     * holds in the black, white and marked tests.
     */
    private boolean isUndecidedIndex(final int idx) {
    	if (idx < 0)
    		return false;

    	if (this.cellStates[idx] == 0)
    		return true;

		return false;
    }

	public final boolean isBlack(final int row, final int col) {
		return this.isBlackIndex(this.index(row, col));
	}

	private boolean isBlackIndex(final int idx) {
		if (idx < 0)
			return false;

		if (this.cellStates[idx] ==1)
			return true;

		return false;
	}

	public final boolean isWhite(final int row, final int col) {
		return this.isWhiteIndex(this.index(row, col));
	}

	private boolean isWhiteIndex(final int idx) {
		if (idx < 0)
			return false;

		if (this.cellStates[idx] ==2)
			return true;

		return false;
	}

    public final boolean isMarked(final int row, final int col) {
        return this.isMarkedIndex(this.index(row, col));
    }

    private boolean isMarkedIndex(final int idx) {
        if (idx < 0)
            return false;
        return this.marks[idx];
    }


	public final void clearCell(final int row, final int col) {
		clearIndex(this.index(row, col));
	}

	/**
	 * Clearing a white cell splits its former area, so the neighbours are regrouped.
	 */
	private void clearIndex(final int idx) {
		final byte before = this.cellStates[idx];

		this.cellStates[idx] = 0;

		if (before ==2) {
			this.resetGroup(idx / this.height, idx % this.height);
	    }
	}

	public final void setBlack(final int row, final int col) {
		this.setBlackIndex(this.index(row, col));
	}

	private void setBlackIndex(final int idx) {
		if (debugLog)
			System.out.println("BLACK " + idx / this.height + "," + idx % this.height);
		final byte before = this.cellStates[idx];

		this.cellStates[idx] = 1;

		if (before ==2) {
			// unpropagate a whiteblock
			this.resetGroup(idx / this.height, idx % this.height);
		}
	}

	public final void setWhite(final int row, final int col) {
		this.setWhiteIndex(this.index(row, col));
	}

	/**
	 * Each new white cell gets a fresh id that floods over every white cell it touches, merging
	 * adjacent areas.
	 */
	private void setWhiteIndex(final int idx) {
		if (debugLog)
			System.out.println("WHITE " + idx / height + "," + idx % height);
		this.cellStates[idx] = 2;
		this.propagateWhite(idx / height, idx % height);
	}

    private int maxValue() {
    	int max = 0;
    	for (int i = 0; i < this.numbers.length; i++) {
    		final int val = this.valueIndex(i);
    		if (val > max) {
    			max = val;
    		}
    	}
    	return max;
    }

    /**
     * Returns index of next up field or -1.
     *
     * @param row the row of the current cell
     * @param col the column of the current cell
     * @return the index of the cell above, or -1 in the first row
     */
    public final int upNeighbor(final int row, final int col) {
    	if (row == 0)
    		return -1;
    	return this.index(row - 1, col);
    }

    /**
     * Returns -1 on the last row, which is row width - 1 under this indexing.
     */
    public final int downNeighbor(final int row, final int col) {
    	if (row == this.width - 1)
    		return -1;
    	return this.index(row + 1, col);
    }

    public final int leftNeighbor(final int row, final int col) {
    	if (col == 0)
    		return -1;
    	return this.index(row, col - 1);
    }

    public final int rightNeighbor(final int row, final int col) {
    	if (col == this.height - 1)
    		return -1;
    	return this.index(row, col + 1);
    }

    /**
     * Tries the checks in order and stops at the first one found; with mark set, that check
     * replaces marks with the cells involved.
     */
    public final boolean findDeduction(final boolean mark) {
    	if (this.findAdjacentBlacks(mark))
    		return true;

    	if (this.findDuplicateGroup(mark))
    		return true;

    	if (this.findSplitWhites(mark))
    		return true;

    	return false;
    }

	/**
	 * A duplicate is two white cells with the same positive value in one row or column.
	 */
	public final boolean findDuplicateGroup(final boolean mark) {
    	if (mark)
    		this.marks = new boolean[this.width * this.height];
    	final int max = this.maxValue();
		for (int row = 0; row < this.width; row++) {
			// column + 1 of the last white cell seen per number
			final int[] num = new int[max + 1];
        	for (int col = 0; col < this.height; col++) {
				if (this.isWhite(row, col)) {
					final int val = this.valueAt(row, col);
        			final int i = (val > 0) ? num[val] : -1;
					if (i > 0) {
						if (mark) {
							this.marks[this.index(row, col)] = true;
							this.marks[this.index(row, i - 1)] = true;
						}
						return true;
					}
					if (val >= 0)
						num[val] = col + 1;
				}
        	}
        }
    	for (int col = 0; col < this.height; col++) {
    		final int[] num = new int[max + 1];
        	for (int row = 0; row < this.width; row++) {
        		if (this.isWhite(row, col)) {
        			final int val = this.valueAt(row, col);
        			final int i = (val > 0) ? num[val] : -1;
        			if (i > 0) {
        				if (mark) {
        					this.marks[this.index(row, col)] = true;
        					this.marks[this.index(i - 1, col)] = true;
        				}
        				return true;
        			}
        			if (val >= 0)
        				num[val] = row + 1;
        		}
        	}
        }
		return false;
	}

	/**
	 * Finds the first black cell with a black neighbour, which breaks the rule that black cells
	 * never touch.
	 */
	public final boolean findAdjacentBlacks(final boolean mark) {
    	if (mark)
    		this.marks = new boolean[this.width * this.height];
		for (int row = 0; row < this.width; row++) {
    		for (int col = 0; col < this.height; col++) {
    			if (this.isBlack(row, col)) {
    				final int n0 = this.index(row, col);
    				int n = this.upNeighbor(row, col);
    				if (this.isBlackIndex(n)) {
    					if (mark) {
    						this.marks[n0] = true;
    						this.marks[n] = true;
    					}
    					return true;
    				}
    				n = this.downNeighbor(row, col);
    				if (this.isBlackIndex(n)) {
    					if (mark) {
    						this.marks[n0] = true;
    						this.marks[n] = true;
    					}
    					return true;
    				}
    				n = this.leftNeighbor(row, col);
    				if (this.isBlackIndex(n)) {
    					if (mark) {
    						this.marks[n0] = true;
    						this.marks[n] = true;
    					}
    					return true;
    				}
    				n = this.rightNeighbor(row, col);
    				if (this.isBlackIndex(n)) {
    					if (mark) {
    						this.marks[n0] = true;
    						this.marks[n] = true;
    					}
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

	/**
     * Turns all undecided cells white and checks whether the white cells
     * form one connected area. The cell states are restored afterwards.
     *
     * @param mark specify whether the cells of the smallest group should be marked
     * @return true if the white cells would not be connected
     */
    public final boolean findSplitWhites(final boolean mark) {
    	if (mark)
    		this.marks = new boolean[this.width * this.height];
    	// Cell states and groups are saved because every undecided cell is made white for the test
    	// and restored afterwards.
    	final byte[] cellState = this.copyBytes(this.cellStates);
    	final int[] gp = this.copyInts(this.groups);
		for (int row = 0; row < this.width; row++) {
    		for (int col = 0; col < this.height; col++) {
    			if (this.isUndecided(row, col)) {
    				this.setWhite(row, col);
    			}
    		}
    	}
    	boolean valid = this.whitesConnected();
    	// On failure the smallest white group is marked, as it is the most likely to be cut off.
    	if (!valid && mark) {
    		final int group = this.findSmallestGroup();
    		if (group > 0) {
    			this.markGroup(group);
    		}
    	}
    	this.cellStates = cellState;
    	this.groups = gp;

		if (!valid) return true;
		return false;
    }

    /**
     * Returns the id held by the fewest cells, or 0 when no cell has a group; among equal counts
     * the one met first in the hashtable wins.
     */
    private int findSmallestGroup() {
    	final Hashtable groupCount = new Hashtable();
    	for (int i = 0; i < this.groups.length; i++) {
    		if (this.groups[i] > 0) {
        		final Integer group = new Integer(this.groups[i]);
    			final Integer reg = (Integer) groupCount.get(group);
    			final int count = (reg == null) ? 1 : reg.intValue() + 1;
        		groupCount.put(group, new Integer(count));
    		}
    	}
    	int min = this.width * this.height;
    	int rarest = 0;
    	final Enumeration elements = groupCount.keys();
    	while (elements.hasMoreElements()) {
    		final Integer group = (Integer) elements.nextElement();
    		final int current = ((Integer) groupCount.get(group)).intValue();
    		if (current < min) {
    			min = current;
    			rarest = group.intValue();
    		}
    	}
    	return rarest;
    }

    private void markGroup(final int group) {
    	for (int i = 0; i < this.groups.length; i++) {
    		if (this.groups[i] == group)
    			this.marks[i] = true;
    	}
    }

    private void propagateWhite(final int row, final int col) {
    	this.assignGroup(row, col, this.nextGroup++);
    }

    /** Floods the white area containing the given cell with the group number. */
    private void assignGroup(final int row, final int col, final int group) {
    	// Recursion stops at cells that already hold the group, so each cell is visited once;
    	// depth can reach the number of white cells.
    	int idx = this.index(row, col);
    	if (this.groups[idx] != group) {
    		this.groups[idx] = group;
    		if ((idx = upNeighbor(row, col)) >= 0 && this.isWhiteIndex(idx)) {
    			this.assignGroup(idx / this.height, idx % this.height, group);
    		}
    		if ((idx = downNeighbor(row, col)) >= 0 && this.isWhiteIndex(idx)) {
    			this.assignGroup(idx / this.height, idx % this.height, group);
    		}
    		if ((idx = leftNeighbor(row, col)) >= 0 && this.isWhiteIndex(idx)) {
    			this.assignGroup(idx / this.height, idx % this.height, group);
    		}
    		if ((idx = rightNeighbor(row, col)) >= 0 && this.isWhiteIndex(idx)) {
    			this.assignGroup(idx / this.height, idx % this.height, group);
    		}
    	}
    }

    /**
     * Gives each white neighbour a new id so areas the removed cell joined become separate again.
     */
    private void resetGroup(final int row, final int col) {
    	int idx = this.index(row, col);
    	this.groups[idx] = 0;
    	int count;
    	// The test is > 0, so a neighbour at index 0 is not regrouped.
    	if ((count = upNeighbor(row, col)) > 0 && this.isWhiteIndex(count)) {
    		this.assignGroup(count / this.height, count % this.height, this.nextGroup++);
    	}
    	if ((count = downNeighbor(row, col)) > 0 && this.isWhiteIndex(count)) {
    		this.assignGroup(count / this.height, count % this.height, this.nextGroup++);
    	}
    	if ((count = leftNeighbor(row, col)) > 0 && this.isWhiteIndex(count)) {
    		this.assignGroup(count / this.height, count % this.height, this.nextGroup++);
    	}
    	if ((count = rightNeighbor(row, col)) > 0 && this.isWhiteIndex(count)) {
    		this.assignGroup(count / this.height, count % this.height, this.nextGroup++);
    	}
    }

	/**
	 * Valid only when every white cell has a group and all share one id; a board with no white
	 * cells counts as valid.
	 */
	public final boolean whitesConnected() {
    	int group = -1;
    	for (int i = 0; i < this.groups.length; i++) {
    		if (this.isWhiteIndex(i)) {
    			final int tmp = this.groups[i];
    			if (tmp <= 0)
    				return false;
    			if (group >= 0 && (group != tmp)) {
    				return false;
    			}
    			group = tmp;
    		}
    	}
    	return true;
    }

    public final boolean hasUnknownCells() {
    	if (this.countUnknown() > 0)
    		return true;
    	return false;
    }

    /**
     * Creates a copy of the byte array.
     *
     * @param toCopy an array of primitive byte values
     * @return a new array of board size with the same values
     */
    //@ requires toCopy != null;
    private byte[] copyBytes(final byte[] toCopy) {
    	// The copy has board size, so a longer source array throws.
    	final byte[] copy = new byte[this.width * this.height];
    	for (int i = 0; i < toCopy.length; i++)
    		copy[i] = toCopy[i];
    	return copy;
    }

    /**
     * Creates a copy of the int array.
     *
     * @param toCopy an array of primitive int values
     * @return a new array of board size with the same values
     */
    //@ requires toCopy != null;
    private int[] copyInts(final int[] toCopy) {
    	final int[] copy = new int[this.width * this.height];
    	for (int i = 0; i < toCopy.length; i++)
    		copy[i] = toCopy[i];
    	return copy;
    }

    /**
     * Initializes a new Board with same values as this Board.
     *
     * @return a new Board sharing the numbers and copying cell states and groups
     */
    //@ ensures \result != null;
    public final Board copy() {
    	// The numbers are shared with this board, not copied; marks and flags start empty.
    	final Board copy = new Board(this.width, this.height);
    	copy.numbers = this.numbers;
     	copy.cellStates = this.copyBytes(this.cellStates);
     	copy.groups = this.copyInts(this.groups);
    	copy.nextGroup = this.nextGroup;
    	return copy;
    }

    /**
     * Takes over the other board's numbers and copies its states, groups and nextGroup; marks and
     * flags stay unchanged.
     */
    public final void copyFrom(final Board toCopy) {
    	this.numbers = toCopy.numbers;
     	this.cellStates = this.copyBytes(toCopy.cellStates);
    	this.groups = this.copyInts(toCopy.groups);
    	this.nextGroup = toCopy.nextGroup;
	}

    /**
     * Clears all cell states and groups.
     */
    public final void reset() {
    	this.cellStates = new byte[this.width * this.height];
    	this.groups = new int[this.width * this.height];
		this.nextGroup = 1;
    }

    public final int groupAt(final int n) {
    	return this.groups[n];
    }

    public final void setFlag(final int row, final int col, final boolean shown) {
    	this.flags[this.index(row, col)] = shown;
    }

    public final boolean isFlagged(final int row, final int col) {
    	return this.flags[this.index(row, col)];
    }

    /**
     * Sets the flag of every black cell and clears all others.
     *
     * @see Board#setFlag
     * @see Board#isFlagged
     */
    public final void updateFlags () {
    	this.flags = new boolean[this.width * this.height];
    	for (int row = 0; row < this.width; row++) {
        	for (int col = 0; col < this.height; col++) {
            	this.setFlag(row, col, this.isBlack(row, col));
        	}
    	}
    }

	/**
	 * Returns the number of undecided cells.
	 *
	 * @return an integer value
	 */
	public final int countUnknown() {
		int count = 0;
    	for (int i = 0; i < this.cellStates.length; i++) {
    		if (this.cellStates[i] == 0) {
				count++;
			}
		}
    	return count;
    }

	/**
	 * Copies the numbers of this board into the given array and creates a
	 * new board on it.
	 *
	 * @param numbers an array of integer values
	 * @return a new Board instance
	 */
	public final Board withNumbers(final int[] numbers) {
		copyArray(this.numbers, numbers);
		return new Board(this.width, this.height, numbers);
	}

    /**
     * Initialize the second array with values from the first.
     *
     * @param from the first array
     * @param to the second array
     */
    //@ requires from != null && to != null;
    private static void copyArray(final int[] from, final int[] to) {
    	for (int i = 0; i < from.length; i++) {
    		to[i] = from[i];
    	}
    }
}
