package unnamed;

// finds the next solving hint for a board, trying the cheap checks first:
// - trivial checks on the board
// - an undecided cell next to a black cell
// - an undecided cell whose value repeats in a white cell of its row or column
// - the deducer
// - a trial search over all undecided cells
// a set timeout latch means the search may go on; once it is cleared, the search stops
public final class PuzzleSolver {
	
	/**
	 * The caller's board is never modified: all phases work on a copy. Each phase runs only while
	 * the latch is set (or absent), so clearing it skips every remaining phase.
	 */
	public static GameSnapshot solve(Board board, Latch timeout ) 
	{
		Board myBoard = new Board(board);
		int N = myBoard.width*myBoard.height;
		
		// phase 0: trivial checks
		if (timeout==null || timeout.isSet()) {
			GameSnapshot solution = findTrivialSolution(myBoard);
			// findTrivialSolution leaves its hits in marks, which are already captured in any
			// returned snapshot; resetting them keeps them out of the later phases.
			myBoard.marks = new boolean[N]; // clear findTrivialSolution information
			if (solution!=null) return solution;
		}
		
		// phase 1: search 1-cell solutions
		if (timeout==null || timeout.isSet()) {
			GameSnapshot solution = findSingleCellSolution(myBoard);
			if (solution!=null) return solution;
		}

		// phase 1: search 2-cell solutions
		if (timeout==null || timeout.isSet()) {
			GameSnapshot solution = findPairSolution(myBoard);
			if (solution!=null) return solution;
		}

		// phase 2: run the deducer
		SolutionSlot solutionSlot = new SolutionSlot(N);
		// The deducer reports into solutionSlot, and the slot clears itself on the first result,
		// so result is non-null only when the deducer found something.
		Deducer deducer = new Deducer(myBoard, solutionSlot);
		if (timeout==null || timeout.isSet()) {
			deducer.solveSteps(true);
			if (solutionSlot.result!=null) return solutionSlot.result;
		}
		
		// phase 3: trial search over the undecided cells, allow timeout
		if (timeout==null || timeout.isSet()) {
			GameSnapshot solution = searchBest(deducer, myBoard, timeout);
			if (solution!=null) return solution;
		}
		
		// dead end
		return null;
	}
    
	/**
	 * Tries each undecided cell as black and as white, keeps the trial whose deduction changes the
	 * fewest cells, and returns null if no trial yields a deduction or the latch is cleared
	 * mid-scan.
	 */
	private static GameSnapshot searchBest( Deducer deducer, Board board, Latch timeout )
	{
		boolean[] diffMatrix = null;
		int kind, bestValue, bestDiff, bestIndex;
	    
		int N = board.width*board.height;
		// N is an upper bound no real diff can reach, since a diff counts at most N cells.
		bestDiff = N; // no candidate yet
		bestIndex = -1;
		bestValue = 0;
		for (int row=0; row<board.width; row++) {
			for (int col=0; col<board.height; col++) {
				if (timeout!=null && !timeout.isSet()) return null;
				if (board.isUndecided(row,col)) {
					// Snapshot taken before any trial so each trial starts from the same board.
					Board copyBoard = board.copy();
					int newdeps=0;
					// A flagged cell is tried white first; otherwise black first. The second value
					// is tried only if the first gave no deduction.
					boolean isflagged = board.isFlagged(row,col);
					int value;
					// try both values until one leads to a deduction
					for (int x=0; x<2 && newdeps==0; x++) {
						// mark (row,col) black first (white first, if isflagged is set)
						if (isflagged) {
							if (x!=0) { deducer.markBlack(row, col, true); value=1; }
							else { deducer.markWhite(row, col, true); value=0; }
						} else {
							if (x==0) { deducer.markBlack(row, col, true); value=1; }
							else { deducer.markWhite(row, col, true); value=0; }
						}
						// solve
						deducer.solveSingleExpansion(true);
						if (board.findDeduction(false)) {
							newdeps++;
							boolean[] changes = new boolean[N];
							int diff = countDifferences(copyBoard, board, changes);
							// keep the candidate that changes the fewest cells
							if (diff < bestDiff) {
								bestDiff = diff;
								// Row-major index over height columns, e.g. row 2, col 3 on height
								// 5 gives 13.
								bestIndex = row*board.height+col;
								bestValue = value;
								diffMatrix = changes;
							}
						}
						// restore board
						board.copyFrom(copyBoard);
					}
				}
			}
		}
			    
		// return best solution
		if (diffMatrix!=null) {
			// Snapshot kind: 6 means the cell was set black, 7 white.
			kind = ((bestValue!=0)? 6 : 7);
			boolean[] markMatrix = new boolean[N];
			markMatrix[bestIndex] = true;
			return new GameSnapshot(kind, markMatrix, diffMatrix, bestValue==0);
		} else {
			return null;
		}
	}

    // count changes in board, set change flags in diffMatrix
	private static int countDifferences( Board oldBoard, Board newBoard, boolean[] diffMatrix )
	{
	    int count = 0;
	    for (int row=0; row<newBoard.width; row++) {
	        for (int col=0; col<newBoard.height; col++) {
	            if (oldBoard.isBlack(row,col)!=newBoard.isBlack(row,col) ||
	                oldBoard.isWhite(row,col)!=newBoard.isWhite(row,col)) {
	                diffMatrix[row*newBoard.height+col] = true;
	                count++;
	            }
	        }
	    }
	    return count;
	}
	
	// find an undecided cell next to a black cell
	private static GameSnapshot findSingleCellSolution( Board board )
	{
		// Neighbor indices are split back with height as row stride, matching board.index.
		int columns = board.height;
		int N = board.width*columns;
	    for (int row=0; row<board.width; row++) {
	        for (int col=0; col<board.height; col++) {
	            int index0 = board.index(row,col);
	            if (board.isUndecided(row,col)) {
	    			int index;
	                if ((index = board.upNeighbor(row,col))>=0 && board.isBlack(index/columns,index%columns)) {
	                	// Checks up, right, down, left in that order; only the first black
	                	// neighbor found is reported.
	                	return new GameSnapshot(1, N, index0, index, -1, false);
	                }
	                if ((index = board.rightNeighbor(row,col))>=0 && board.isBlack(index/columns,index%columns)) {
	                	return new GameSnapshot(1, N, index0, index, -1, false);
	                }
	                if ((index = board.downNeighbor(row,col))>=0 && board.isBlack(index/columns,index%columns)) {
	                	return new GameSnapshot(1, N, index0, index, -1, false);
	                }
	                if ((index = board.leftNeighbor(row,col))>=0 && board.isBlack(index/columns,index%columns)) {
	                	return new GameSnapshot(1, N, index0, index, -1, false);
	                }
	            }
	        }
	    }
	    return null;
	}

	// find an undecided cell whose value repeats in a white cell of the same row or column
	private static GameSnapshot findPairSolution( Board board )
	{
		int N = board.width*board.height;
	    for (int row=0; row<board.width; row++) {
	        for (int col=0; col<board.height; col++) {
	            if (board.isUndecided(row,col)) {
		            int value = board.valueAt(row,col);
	    			int index0;
	    			// scan the cells with the same col
	    			for (int i=0; i<board.width; i++) {
	    				if (i!=row && board.isWhite(i,col) && board.valueAt(i, col)==value) {
	    					index0 = board.index(row,col);
	    					int index1 = board.index(i,col);
	    					return new GameSnapshot(2, N, index0, index1, -1, true);
	    				}
	    			}
	    			// scan the cells with the same row
	    			for (int i=0; i<board.height; i++) {
	    				if (i!=col && board.isWhite(row,i) && board.valueAt(row,i)==value) {
	    					index0 = board.index(row,col);
	    					int index1 = board.index(row,i);
	    					return new GameSnapshot(2, N, index0, index1, -1, true);
	    				}
	    			}
	            }
	        }
	    }
	    return null;
	}

    private static GameSnapshot findTrivialSolution( Board board ) 
    {
    	boolean success;
    	
		// first pass - trivial checks
    	int N = board.width*board.height;
    	success = board.findAdjacentBlacks(true);
		if (success) return new GameSnapshot(-2, new boolean[N], board.marks, true);
    	success = board.findDuplicateGroup(true);
		if (success) return new GameSnapshot(-1, new boolean[N], board.marks, false);
    	success = board.findSplitWhites(true);
		if (success) return new GameSnapshot(-3, new boolean[N], board.marks, true);
		return null;
    }

}
