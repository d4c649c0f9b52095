package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Uses the solver to find the solution and forwards it
 * to the ui of the midlet.
 *
 */
public final class ResultDelivery implements Runnable
{
    private final BackgroundSolver owner;
    private final GameController listener;
    private final Board grid;

    public ResultDelivery(BackgroundSolver owner, Board grid, GameController listener)
    {
        this.owner = owner;
        this.grid = grid;
        this.listener = listener;
    }

    public final void run()
    {
        final GameSnapshot result = PuzzleSolver.solve(grid, owner);
        // When the latch was cleared while solving, the hint is dropped and not shown.
        if(!BackgroundSolver.checkRunning(owner)) {
            return;
        }
        Runnable task = new Runnable() {
            private final GameSnapshot snapshot = result;
            private final ResultDelivery delivery = ResultDelivery.this;

            public final void run()
            {
                ResultDelivery.getListener(delivery).showHint(snapshot);
            }
        };
        // the current thread is not the ui thread
        // so callSerially should be used to run the code in the result
        // in the ui thread
        Display.getDisplay(BackgroundSolver.getMidlet(owner)).callSerially(task);
    }

    public static GameController getListener(ResultDelivery delivery) {
        return delivery.listener;
    }
}
