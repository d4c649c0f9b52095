/*
 * Solves the owner's grid on a background thread and reports the result through the owner's
 * midlet. The owner's latch controls the work. run goes ahead only when tryStart returns true. The
 * Deducer built here takes the owner as its control, so it stops deducing once the latch is no
 * longer set. Each outcome calls tryClear first and shows a message only when that call returns
 * true. The grid is read and replaced through the owner's static accessors.
 */
package unnamed;

/**
 * A background loop that solves one complete grid in every run.
 * <p>
 * It calls the method in the midlet to display the result.
 *
 */
public final class SolveLoop implements Runnable
{
    private final BackgroundSolver owner;

    public SolveLoop(BackgroundSolver owner)
    {
        this.owner = owner;
    }

    /**
     * Runs the deducer on the grid and hands the result
     * to the midlet to be displayed.
     */
    public final void run()
    {
        // When tryStart returns false, run returns without showing any message.
        if (BackgroundSolver.tryStart(owner)) {
            while (BackgroundSolver.checkActive(owner)) {
                BackgroundSolver.getMidlet(owner)
                    .showMessage(Messages.get("prepareSolver"));
                BackgroundSolver.getMidlet(owner)
                    .showMessage(Messages.get("checkRules"));
                // A cell value of zero or below counts as empty, and such a grid is reported as
                // not solvable without running the deducer.
                final boolean missing = hasEmptyCell();
                if (missing) {
                    if (owner.tryClear()) {
                        BackgroundSolver.getMidlet(owner)
                            .showNotSolvable();
                    }
                    return;
                }
                // start final solver
                BackgroundSolver.getMidlet(owner)
                    .showMessage(Messages.get("searchSol"));
                Deducer solver = new Deducer(BackgroundSolver.getGrid(owner), owner);
                // solveAll throws IllegalStateException when both guesses for a cell conflict. The
                // deducer first restores the shared board to its state before that guess, so the
                // conflict check below still decides the outcome.
                try {
                    BackgroundSolver.setGrid(owner, solver.solveAll());
                }
                catch (IllegalStateException ise) {
                    // ignore
                }
                final Board current = BackgroundSolver.getGrid(owner);
                // Success is judged only by findDeduction finding no conflict on the board the
                // deducer worked on.
                final boolean hasConflicts = current.findDeduction(false);
                if (hasConflicts)
                {
                    if (owner.tryClear()) {
                        BackgroundSolver.getMidlet(owner)
                            .showNotSolvable();
                    }
                    return;
                }
                if (owner.tryClear()) {
                    // The display call is wrapped in a task and passed to the midlet's
                    // callSerially rather than made directly from this thread.
                    Runnable task = new Runnable() {
                        private final Board result = current;
                        private final SolveLoop loop = SolveLoop.this;

                        public final void run()
                        {
                            if (result != null) {
                                // show the solved grid in the midlet
                                BackgroundSolver.getMidlet(SolveLoop.getOwner(loop))
                                    .showSolutionResult(result);
                            }
                            else {
                                BackgroundSolver.getMidlet(SolveLoop.getOwner(loop))
                                    .showNotSolvable();
                            }
                        }
                    };
                    // hand the task to the midlet to run it
                    BackgroundSolver.getMidlet(owner).callSerially(task);
                }
            }
        }
    }

    /**
     * Reads the grid through the owner on every access and stops at the first empty cell; a grid
     * with zero width returns false.
     */
    private boolean hasEmptyCell() {
        for (int x=0; x < BackgroundSolver.getGrid(owner).width; x++) {
            for (int y=0; y < BackgroundSolver.getGrid(owner).height; y++) {
                if (BackgroundSolver.getGrid(owner).valueAt(x, y) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static BackgroundSolver getOwner(SolveLoop loop) {
        return loop.owner;
    }
}
