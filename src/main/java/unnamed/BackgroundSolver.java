package unnamed;

import de.seldadex.hitori.midlet.HitoriMidlet;

/**
 * Holds the midlet and the grid for the {@link SolveLoop}
 * and the {@link ResultDelivery} that run in background threads.
 *
 */
public final class BackgroundSolver extends Latch
{
    private HitoriMidlet midlet;
    private Board grid = null;

    public BackgroundSolver(HitoriMidlet midlet, Board grid)
    {
        this.midlet = midlet;
        this.grid = grid;
    }

    /**
     * Start the solver.
     */
    public final void start()
    {
        new Thread(new SolveLoop(this)).start();
    }

    /**
     * @param interactions receiver of the result
     * @param grid the grid to solve
     */
    public final void publish(GameController interactions, Board grid) {
        ResultDelivery delivery = new ResultDelivery(this, grid, interactions);
        // Delivery starts only when this call sets the latch; if it was already set, the request
        // is dropped.
        if (!trySet()) {
            return;
        }
        Thread r = new Thread(delivery);
        r.start();
    }

    /**
     * @return a flag if this call started the solve loop
     */
    public static boolean tryStart(BackgroundSolver slot) {
        return slot.trySet();
    }

    /**
     * @return a flag that indicates a latch state
     */
    public static boolean checkActive(BackgroundSolver slot) {
        return slot.isSet();
    }

    /**
     * @return the midlet
     */
    public static HitoriMidlet getMidlet(BackgroundSolver slot) {
        return slot.midlet;
    }

    /**
     * @return get the grid
     */
    public static Board getGrid(BackgroundSolver slot) {
        return slot.grid;
    }

    /**
     * @param grid to set for the solver
     */
    public static Board setGrid(BackgroundSolver slot, Board grid) {
        // Returns the grid it was given so callers can chain the call.
        slot.grid = grid;
        return grid;
    }

    public static boolean checkRunning(BackgroundSolver slot) {
        return slot.isSet();
    }
}
