package unnamed;

import java.util.Vector;

/**
 * This class solves a game with some Hitori specific algorithms
 * and applies logical operations to the cells of the puzzle.
 * <p>
 * The main components of this class are special rules and a guessing function.
 * The rules work by knowledge about a Hitori constellation.
 * Here the real generic algorithm component is the guessing function.
 * In combination both components finally solve the puzzle completely.
 *
 */
public final class Deducer
{
    // publicly accessible cached data
    public final Board grid;

    // internal data
    private final Latch control;
    private int baseCost = 0;
    private int guessCount = 0;
    private boolean traceEnabled = false;
    private boolean hasListener = false;


    /* ****************************************
     * Public methods
     ******************************************/

    public Deducer(Board grid, Latch control)
    {
        this.grid = grid;
        this.control = control;
        // Only a SolutionSlot control gets step notifications; any other latch just controls
        // cancellation.
        if (control instanceof SolutionSlot) {
            hasListener = true;
        }
    }

    /**
     * Performs all possible solving steps on the game board.
     * @return the board after all solving steps
     */
    public final Board solveAll()
    {
        if (canContinue()) {
            // first try all simple steps without any pattern
            solveSteps(false);
            // The number of cells still unknown after the plain rules becomes the base cost of the
            // difficulty.
            baseCost = grid.countUnknown();
            // now try the guessing algorithm
            runGuesses(false);
        }
        grid.updateFlags();
        // Difficulty is guessCount * 100 + baseCost. For example, 3 guess rounds with 12 unknown
        // cells give 312.
        grid.difficulty = score();
        return grid;
    }

    /**
     * Performs all solving steps on the game board.
     * @return the board
     */
    public final Board solveSteps(boolean considerGroups)
    {
        if (canContinue()) {
            // find sandwich number constellations to rule out number choice
            // for the space between when building a hint
            solveSandwich(considerGroups);
        }
        if (traceEnabled) System.out.println("after solveSandwichPattern\n" + grid);
        if (canContinue()) {
            // find two equal neighbors in a row or column,
            // then every third cell with the same number in that line is set to black
            solveSplitTriple(considerGroups);
        }
        if (traceEnabled) System.out.println("after solveSplittedTriplePattern\n" + grid);
        if (canContinue()) {
            // solve step that uses groups/shapes/areas in the grid:
            // when an area has only one undecided neighbor cell,
            // that cell is marked white
            solveSingleExpansion(considerGroups);
        }
        if (traceEnabled) System.out.println("after solveSingleExpansionPattern\n" + grid);
        return grid;
    }

    /**
     * Marks a cell in the grid as black.
     * <p>
     * This trigger the recursive solve.
     */
    public final void markBlack(int x, int y, boolean group)
    {
        // With groups enabled, no mark is made once the grid already shows a deduction or
        // conflict.
        if (!group || !grid.findDeduction(false)) {
            if (grid.isUndecided(x, y))
            {
                grid.setBlack(x, y);
                // Every neighbour of a black must be white, and markWhite in turn blackens
                // same-valued cells. The two methods recurse into each other.
                propagateAround(x, y, group);
                if (traceEnabled) System.out.println("BLACK " + x + "," + y + "\n" + this);
            }
        }
    }

    /**
     * Marks a cell in the grid as white.
     * <p>
     * This trigger the recursive solve.
     */
    public final void markWhite(int x, int y, boolean group)
    {
        if (!group || !grid.findDeduction(false)) {
            if (grid.isUndecided(x, y))
            {
                grid.setWhite(x, y);
                // A white cell's value must be unique in its row and column, so every other cell
                // with the same value becomes black.
                propagateSameValue(x, y, group);
                if (traceEnabled) System.out.println("WHITE " + x + "," + y + "\n" + this);
            }
        }
    }

    /* ****************************************
     * Deduction rules
     ******************************************/

    /**
     * Repeats the guessing step while it changes the grid
     * and undecided cells are left.
     */
    private Board runGuesses(boolean considerGroups)
    {
        boolean changed;
        do {
            changed = guessOnce(considerGroups);
            if (traceEnabled) System.out.println("after solveWithGuessing\n" + grid);
        } while (changed && canContinue() && grid.hasUnknownCells());
        return grid;
    }

    /**
     * Marks the cell between two equal numbers in a row or column as white.
     */
    private void solveSandwich(boolean considerGroups)
    {
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                if (!canContinue()) {
                    return;
                }
                // look to the right
                if (x < grid.width-2
                        && grid.valueAt(x, y) == grid.valueAt(x+2, y))
                {
                    // The listener is told only while the middle cell is still undecided, so cells
                    // already decided are not reported.
                    if (hasListener && grid.isUndecided(x+1, y)) {
                        notifyListener(3,
                            (x+1)*grid.height + y, x*grid.height + y, (x+2)*grid.height + y, false);
                    }
                    markWhite(x+1, y, considerGroups);
                }
                // look to the bottom
                if (y < grid.height-2
                    && grid.valueAt(x, y) == grid.valueAt(x, y+2))
                {
                    if (hasListener && grid.isUndecided(x, y+1)) {
                        notifyListener(3,
                            x*grid.height + y+1, x*grid.height + y, x*grid.height + y+2, false);
                    }
                    markWhite(x, y+1, considerGroups);
                }
            }
        }
    }

    private void notifyListener(int kind, int mark, int num1, int num2, boolean black)
    {
        // Notifications stop once the latch is cleared, so results are not reported after
        // cancellation.
        if (!control.isSet()) {
            return;
        }
        if (hasListener && control instanceof SolutionSlot) {
            SolutionSlot slot = (SolutionSlot) control;
            slot.setResult(kind, mark, num1, num2, black);
        }
    }

    private boolean canContinue()
    {
        if (control != null && !control.isSet()) {
            return false;
        }
        return true;
    }

    /**
     * Finds areas (groups count) that have only one undecided
     * neighbor cell and marks that cell white.
     */
    private boolean solveExpansionPass(boolean considerGroups)
    {
        // The pass runs only while unknown cells remain or the grid is not a valid solution.
        if (grid.hasUnknownCells()
            || !grid.whitesConnected())
        {
            boolean markedWhite = false;
            int cellCount = grid.width * grid.height;
            Vector markedGroups = new Vector();
            for (int index = 0; index < cellCount; index++) {
                int groupNumber = grid.groupAt(index);
                if (groupNumber <= 0) {
                    continue;
                }
                // Each group is processed once. The Vector records the groups already handled.
                Integer number = new Integer(groupNumber);
                if (markedGroups.contains(number)) {
                    continue;
                }
                markedGroups.addElement(number);
                markedWhite |= applyExpansion(groupNumber, considerGroups);
            }
            return markedWhite;
        }
        return false;
    }

    private boolean applyExpansion(int groupNumber, boolean considerGroups)
    {
        int lastIdx = -1;
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                if (grid.isUndecided(x, y)) {
                    int idx = grid.index(x, y);
                    int neighbor = grid.upNeighbor(x, y);
                    if(neighbor >= 0
                        && grid.groupAt(neighbor) == groupNumber)
                    {
                        // The group must border exactly one undecided cell. When a second distinct
                        // cell is found, the method gives up on this group.
                        if (lastIdx < 0 || lastIdx == idx) {
                            lastIdx = idx;
                        }
                        else {
                            return false;
                        }
                    }
                    neighbor = grid.downNeighbor(x, y);
                    if(neighbor >= 0
                        && grid.groupAt(neighbor) == groupNumber)
                    {
                        if (lastIdx < 0 || lastIdx == idx) {
                            lastIdx = idx;
                        }
                        else {
                            return false;
                        }
                    }
                    neighbor = grid.leftNeighbor(x, y);
                    if(neighbor >= 0
                        && grid.groupAt(neighbor) == groupNumber)
                    {
                        if (lastIdx < 0 || lastIdx == idx) {
                            lastIdx = idx;
                        }
                        else {
                            return false;
                        }
                    }
                    neighbor = grid.rightNeighbor(x, y);
                    if(neighbor >= 0
                        && grid.groupAt(neighbor) == groupNumber)
                    {
                        if (lastIdx < 0 || lastIdx == idx) {
                            lastIdx = idx;
                        }
                        else {
                            return false;
                        }
                    }
                }
            }
        }
        if (lastIdx < 0) {
            return false;
        }
        if (hasListener) {
            // this case passes no reason index
            notifyListener(5, lastIdx, -1, -1, false);
        }
        // A group's only exit must be white, or the group would be cut off.
        markCellAt(lastIdx, considerGroups);
        return true;
    }

    public final void solveSingleExpansion(boolean considerGroups) {
        boolean marked;
        do {
            marked = solveExpansionPass(considerGroups);
            if (traceEnabled) {
                System.out.println("after solveSingleExpansion\n" + this);
            }
        } while (marked && canContinue());
    }

    private void solveRowThird(int value, int y, int x1, int x2, boolean considerGroups) {
        for (int x3=0; x3 < grid.width; x3++) {
            if (x3 == x1 || x3 == x2) {
                continue;
            }
            // With two equal neighbours, one of them must be white, so every third copy of that
            // value in the line must be black.
            if (grid.valueAt(x3, y) == value) {
                if (traceEnabled) System.out.println("Solve third number " + value + " col " + y + " row1 " + x1 + " row2 " + x2 + " change pos " + x3 + "\n");
                if (hasListener && grid.isUndecided(x3, y)) {
                    notifyListener(4,
                        x3*grid.height + y, x1*grid.height + y, x2*grid.height + y, true);
                }
                markBlack(x3, y, considerGroups);
            }
        }
    }

    private void solveColThird(int value, int x, int y1, int y2, boolean considerGroups) {
        for (int y3=0; y3 < grid.height; y3++) {
            if (y3 == y1 || y3 == y2) {
                continue;
            }
            if (grid.valueAt(x, y3) == value) {
                if (traceEnabled) System.out.println("Solve third number " + value + " row " + x + " col1 " + y1 + " col2 " + y2 + " change pos " + y3 + "\n");
                if (hasListener && grid.isUndecided(x, y3)) {
                    notifyListener(4,
                        x*grid.height + y3, x*grid.height + y1, x*grid.height + y2, true);
                }
                markBlack(x, y3, considerGroups);
            }
        }
    }

    private void solveSplitTriple(boolean considerGroups)
    {
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                if (!canContinue()) {
                    return;
                }
                // test vertical
                if (y < grid.height-1
                    && grid.valueAt(x, y) == grid.valueAt(x, y+1))
                {
                    solveColThird(grid.valueAt(x, y), x, y, y+1, considerGroups);
                }
                // test horizontal
                if (x < grid.width-1
                    && grid.valueAt(x, y) == grid.valueAt(x+1, y))
                {
                    solveRowThird(grid.valueAt(x, y), y, x, x+1, considerGroups);
                }
            }
        }
    }

    private boolean guessOnce(boolean considerGroups)
    {
        guessCount++;
        boolean changed = false;
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                if (!grid.isUndecided(x, y)) {
                    continue;
                }
                if (!canContinue()) {
                    return false;
                }
                // create a copy which is clean at this state
                // it will represent the how it was at the start state
                final Board start = grid.copy();
                // make guess black
                if (traceEnabled) System.out.println("******** GUESS BLACK ******************************");
                markBlack(x, y, considerGroups);
                solveSingleExpansion(considerGroups);
                // create a copy which shows how the grid looks after guessing black
                final Board guessBlack = grid.copy();
                boolean blackHasConflicts = grid.findDeduction(false);
                // The black branch is undone before the white guess is tried.
                grid.copyFrom(start);
                // make guess white
                if (traceEnabled) System.out.println("******** GUESS WHITE ******************************");
                markWhite(x, y, considerGroups);
                solveSingleExpansion(considerGroups);
                // create a copy which shows how the grid looks after guessing white
                final Board guessWhite = grid.copy();
                boolean whiteHasConflicts = grid.findDeduction(false);
                if (traceEnabled) System.out.println("########################################");
                if (traceEnabled) System.out.println("GUESS BLACK " + x + "," + y + " conflicts " + blackHasConflicts);
                if (traceEnabled) System.out.println("GUESS WHITE " + x + "," + y + " conflicts " + whiteHasConflicts);
                if (traceEnabled) System.out.println("########################################");
                if (!blackHasConflicts && whiteHasConflicts)
                {
                    // when the reaction of the grid to a guess has no conflicts
                    // whereas the reaction to the other possible value has conflicts
                    // we can take these results
                    grid.copyFrom(guessBlack);
                    changed = true;
                }
                else if (blackHasConflicts && !whiteHasConflicts)
                {
                    // this case is only the inverse case to the previous case
                    grid.copyFrom(guessWhite);
                    changed = true;
                }
                else if (blackHasConflicts || whiteHasConflicts)
                {
                    // If both previously tried values have conflicts
                    // there was an invalid puzzle base constellation
                    // therefore we restore the grid before the guess
                    grid.copyFrom(start);
                    throw new IllegalStateException("not solvable");
                }
                else
                {
                    // after performing all inference rules with both possible
                    // guesses there were no further conflicts
                    // we compare the remaining guessing results if any
                    // square has the same color in both origin states
                    grid.copyFrom(start);
                    // The grid is reset to start first, so only cells that both branches decide
                    // the same way get marked.
                    changed |= compareGuesses(start, guessWhite, guessBlack);
                }
            }
        }
        return changed;
    }

    private boolean compareGuesses(Board start, Board guessWhite, Board guessBlack)
    {
        boolean marked = false;
        for (int x=0; x < start.width; x++) {
            for (int y=0; y < start.height; y++) {
                // The cell is checked in both guesses, since a white-guess result alone is not
                // enough.
                if (start.isUndecided(x, y)
                    && !guessWhite.isUndecided(x, y))
                {
                    if (guessWhite.isBlack(x, y)
                        && guessBlack.isBlack(x, y))
                    {
                        // both results have black for this square
                        // take the common result without any risk
                        if (traceEnabled) System.out.println("same for both guesses " + x + "," + y);
                        markBlack(x, y, false);
                        marked = true;
                    }
                    else if (guessWhite.isWhite(x, y)
                        && guessBlack.isWhite(x, y))
                    {
                        // both results have white for this square
                        // take the common result without any risk
                        if (traceEnabled) System.out.println("same for both guesses " + x + "," + y);
                        markWhite(x, y, false);
                        marked = true;
                    }
                }
            }
        }
        // Cells marked here count as a change, so runGuesses goes on with another round.
        return marked;
    }

    private void propagateAround(int x, int y, boolean considerGroups)
    {
        // look at the neighbors in all directions
        markCellAt(grid.upNeighbor(x, y), considerGroups);
        markCellAt(grid.downNeighbor(x, y), considerGroups);
        markCellAt(grid.leftNeighbor(x, y), considerGroups);
        markCellAt(grid.rightNeighbor(x, y), considerGroups);
    }

    private void markCellAt(int index, boolean considerGroups)
    {
        // A negative index means there is no neighbour at the grid edge.
        if (index < 0) {
            return;
        }
        markWhite(index / grid.height, index % grid.height, considerGroups);
    }

    private void propagateSameValue(int x, int y, boolean considerGroups)
    {
        int value = grid.valueAt(x, y);
        for (int tempX=0; tempX < grid.width; tempX++) {
            if (tempX != x) {
                if (grid.valueAt(tempX, y) == value) {
                    markBlack(tempX, y, considerGroups);
                }
            }
        }
        for (int tempY=0; tempY < grid.height; tempY++) {
            if (tempY != y) {
                if (grid.valueAt(x, tempY) == value) {
                    markBlack(x, tempY, considerGroups);
                }
            }
        }
    }

    private int score()
    {
        return guessCount * 100 + baseCost;
    }
}
