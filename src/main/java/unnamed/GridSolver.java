package unnamed;

import de.seldadex.hitori.midlet.HitoriMidlet;

/**
 * Generates boards on a background thread and keeps the one with the highest difficulty.
 */
public final class GridSolver extends Latch {

	private final HitoriMidlet midlet;

	private Board bestBoard = null;

	private final GameController settings;

	private int bestScore;

	public GridSolver(HitoriMidlet midlet, GameController settings) {
		this.midlet = midlet;
		this.settings = settings;
	}

	public final void startGeneration(final int width, final int height) {
		Thread t = new Thread(new Runnable() {
			public final void run() {
				// trySet stops a second generation from starting while one is running.
				if (trySet()) {
					// a board of an earlier run is not this run's
					bestBoard = null;
					bestScore = 0;
					int gridCount = 0;
					int attempt = 0;
					int iterations = settings.iterations;
					long deadline = System.currentTimeMillis()
							+ settings.timeout * 1000;
					// the timeout is only checked after each attempt
					boolean timedOut = false;
					// Keeps going until at least one board exists. After that it stops at the
					// timeout or after iterations boards, whichever comes first.
					while (isSet()
							&& (bestBoard == null || (!timedOut && gridCount < iterations))) {
						// attempt numbers every attempt, including ones that produce no board.
						boolean foundOne = attemptGeneration(width, height,
								++attempt);
						if (foundOne) {
							gridCount++;
						}
						timedOut = System.currentTimeMillis() > deadline;
					}

					// Only delivers a result if the latch was not cleared elsewhere, such as by an
					// abort.
					if (tryClear()) {
						Runnable r = new Runnable() {
							public final void run() {
								midlet.setBoard(bestBoard);
							}
						};
						// The board is handed to the midlet through its serial queue, not directly
						// from this thread.
						midlet.callSerially(r);
					}
				}
			}
		});
		t.start();
	}

	private boolean attemptGeneration(int w, int h, int i) {
		midlet.showMessage(Messages.get("grid") + i + Messages.get("gen"));
		Solver solver = new Solver(w, h, this);
		Board board;
		if ((board = solver.generate()) != null) {
			keepBest(board);
			midlet.showMessage(Messages.get("grid") + i
					+ Messages.get("gendone"));
			return true;
		}
		return false;
	}

	private void keepBest(Board testBoard) {
		// The comparison is strict, so on a tie the board found first is kept.
		if (testBoard.difficulty > bestScore) {
			bestScore = testBoard.difficulty;
			bestBoard = testBoard;
		}
	}
}
