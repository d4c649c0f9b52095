package unnamed;

import java.util.Random;

/**
 * Solver generates new puzzles for the application.
 * The algorithm uses a simple rule to place black cells one by one.
 *
 */
public final class Solver {

    /** generates new random numbers */
    private static final Random random = new Random();
    /** the board that is used to generate the puzzle */
    private final Board grid;
    /** cached values of the cells */
    private final int[] cells;
    /** tells whether the generation may continue */
    private final Latch control;

    /**
     * The cells array is shared with the board, so writes to cells[] are how values reach the
     * grid; its length must match width * height.
     */
    public Solver(int width, int height, Latch control) {
        this.cells = new int[width * height];
        this.grid = new Board(width, height, cells);
        this.control = control;
    }

    /**
     * A null control means generation is never interrupted; otherwise work stops as soon as the
     * latch is no longer set.
     */
    private boolean canContinue() {
        if (control != null && !control.isSet()) {
            return false;
        }
        return true;
    }

    private void clearCells() {
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                grid.setWhite(x, y);
                // Cells are stored column-major: index = x * height + y. For a 5x4 grid, cell
                // (2,3) is at 2*4+3 = 11.
                cells[x*grid.height + y] = -1;
            }
        }
    }

    /**
     * @return true if a white cell can be set to black
     * without creating adjacent blacks and
     * without cutting the white cells apart.
     */
    private boolean canMarkBlack(int x, int y) {
        if (!grid.isWhite(x, y)) {
            return false;
        }
        // The black is placed only for testing and is always reverted before returning, so the
        // grid leaves this method as it came in.
        grid.setBlack(x, y);
        if (grid.findAdjacentBlacks(false)) {
            grid.setWhite(x, y);
            return false;
        }
        // A position is rejected when the black cuts the white cells apart.
        if (grid.findSplitWhites(false))
        {
            grid.setWhite(x, y);
            return false;
        }
        grid.setWhite(x, y);
        return true;
    }

    /**
     * Builds an array with all possible positions for a black.
     */
    private boolean[] buildCandidateMask() {
        final boolean[] mask = new boolean[grid.width*grid.height];
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                // Each entry runs a trial placement and solve, so one mask costs width * height
                // trial solves.
                mask[x*grid.height + y] = canMarkBlack(x, y);
            }
        }
        return mask;
    }

    private static int countTrue(boolean[] array) {
        int count = 0;
        for(int i=0; i < array.length; i++) {
            if (array[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Creates a new solution by placing black numbers
     * and returns an array containing the new black cells.
     * Every new black position is tested to ensure
     * that no black neighbors will be created.
     */
    private boolean[] generateSolution() {
        boolean[] solution = new boolean[grid.width*grid.height];
        
        // The first black is placed without checks, since an otherwise white grid cannot have
        // adjacent blacks.
        int x = randomBelow(grid.width);
        int y = randomBelow(grid.height);
        grid.setBlack(x, y);
        solution[x*grid.height + y] = true;

        int candidateCount;
        do {
            final boolean[] candidates = buildCandidateMask();
            candidateCount = countTrue(candidates);
            if (candidateCount > 0)
            {
                // select any position where a black can be set
                final int selectedIdx = nthTrueIndex(candidates, randomBelow(candidateCount));

                // change the state to black
                grid.setBlack(selectedIdx / grid.height, selectedIdx % grid.height);
                solution[selectedIdx] = true;
            }
            // repeat until no more next black can be set
        } while(candidateCount > 0 && canContinue());
        return solution;
    }

    private boolean[] prepareGrid() {
        if (canContinue()) {
            clearCells();
        }
        boolean[] solution = null;
        if (canContinue()) {
            // Grid is now empty. The first step is to generate a random solution
            solution = generateSolution();
        }
        // Returns null when the latch was cleared before a solution could be generated.
        return solution;
    }

    /**
     * Generates a puzzle.
     * @return the generated board or null when no puzzle was found
     */
    public Board generate() {
        final boolean[] solution = prepareGrid();
        if (canContinue() && solution != null) {
            // Now the grid is filled with one possible solution. Now we have
            // to setup the numbers to reach that solution. First we check the rules
            // and propagate the effects.
            if (!propagateSingles(solution)
                || !canContinue()) {
                return null;
            }

            // Now fill the other cells by calculation if they are unique
            if (!resolveGuesses()
                || !canContinue()) {
                return null;
            }
        }

        if (canContinue()) {
            // do a final check to avoid ambiguous solutions
            // we have to ensure that the generated puzzle is solvable
            // therefore we use the normal deduction process including the tricks
            grid.reset();
            Deducer solver = new Deducer(grid, control);
            try {
                solver.solveAll();
            }
            catch (IllegalStateException ise) {
                return null;
            }

            // if all rules are fulfilled after the final check
            if (isSolved()) {
                return grid;
            }
        }
        return null;
    }

    private boolean resolveGuesses() {
        boolean unambiguous;
        boolean filled;
        do {
            do {
                // This inner loop keeps repeating only while fillUniqueCandidates returns true.
                unambiguous = fillUniqueCandidates();
            } while(unambiguous
                && canContinue()
                && hasUnknownCells());
            if (canContinue() && hasUnknownCells()) {
                // When no cell has a single candidate, one cell gets a random value and the
                // unique-candidate pass runs again.
                filled = fillFirstCandidate();
                if (!filled) {
                    return false;
                }
            }
        } while(canContinue() && hasUnknownCells());
        return canContinue();
    }

    private boolean hasUnknownCells() {
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                // Values of zero or below count as not yet filled.
                if (grid.valueAt(x, y) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean propagateSingles(boolean[] array) {
        // The array marks cells still waiting for a value. The run fails at once when no cell is
        // marked.
        int candidates = countTrue(array);
        if (candidates == 0) {
            return false;
        }
        do {
            // Select a cell where a number can be set.
            final int index = nthTrueIndex(array, randomBelow(candidates));
            final int x = index / grid.height;
            final int y = index % grid.height;
            if(grid.valueAt(x, y) <= 0) {
                // if the cell contains no value
                final boolean[] cands = candidateValues(x, y);
                candidates = countTrue(cands);
                if (candidates == 0) {
                    return false;
                }
                // select a value
                final int val = nthTrueIndex(cands, randomBelow(candidates));
                cells[index] = val;
                // Clearing the mark guarantees the loop ends once every marked cell has its value.
                array[index] = false;

                // propagate the candidate to its neighbors
                final boolean[] peers = collectPeerCandidates(x, y, val);
                candidates = countTrue(peers);
                if (candidates == 0) {
                    return false;
                }
                // The same value is also written into one free cell in the same row or column,
                // picked at random.
                final int newIndex = nthTrueIndex(peers, randomBelow(candidates));
                cells[newIndex] = val;

                candidates = countTrue(array);
            }
        } while(candidates > 0);
        return true;
    }

    private boolean[] collectPeerCandidates(int x, int y, int value) {
        boolean[] mask = new boolean[grid.width * grid.height];
        for (int tempX=0; tempX < grid.width; tempX++) {
            if (x != tempX
                && grid.isWhite(tempX, y)
                && grid.valueAt(tempX, y) <= 0
                && canPlaceValue(tempX, y, value)) {
                mask[tempX*grid.height + y] = true;
            }
        }
        for (int tempY=0; tempY < grid.height; tempY++) {
            if (y != tempY
                && grid.isWhite(x, tempY)
                && grid.valueAt(x, tempY) <= 0
                && canPlaceValue(x, tempY, value)) {
                mask[x*grid.height + tempY] = true;
            }
        }
        return mask;
    }

    /**
     * Returns the index of the nth true value in the given array.
     * @param mask array to search in
     * @param n number of the true to look for
     * @return index of the found true value, -1 if no more true values were found.
     */
    private static int nthTrueIndex(boolean[] mask, int n) {
        int found = 0;
        for (int i=0; i < mask.length; i++) {
            if (mask[i]) {
                if (found == n) {
                    return i;
                }
                found++;
            }
        }
        return -1;
    }

    private static int randomBelow(int value) {
        // The divisor must be positive. The result lies in 0..value-1; the remainder is taken
        // first, as Math.abs(Integer.MIN_VALUE) stays negative.
        return Math.abs(random.nextInt() % value);
    }

    private boolean isSolved() {
        if (!grid.findDeduction(false)
            && !grid.hasUnknownCells())
        {
                return true;
        }
        return false;
    }

    private boolean[] candidateValues(int x, int y) {
        // Values run from 1 to the longer side. Index 0 is left false so it is never chosen.
        final int maxNumber = Math.max(grid.width, grid.height);
        boolean[] candidates = new boolean[maxNumber + 1];
        for (int i=1; i < candidates.length; i++) {
            candidates[i] = true;
        }
        for (int tempX=0; tempX < grid.width; tempX++) {
            final int v;
            if (x != tempX
                && grid.isWhite(tempX, y)
                && (v=grid.valueAt(tempX, y)) >= 0) {
                candidates[v] = false;
            }
        }
        for (int tempY=0; tempY < grid.height; tempY++) {
            final int v;
            if (y != tempY
                && grid.isWhite(x, tempY)
                && (v=grid.valueAt(x, tempY)) >= 0) {
                candidates[v] = false;
            }
        }
        return candidates;
    }

    private boolean canPlaceValue(int x, int y, int value)
    {
        for(int tempX=0; tempX < grid.width; tempX++) {
            if (x != tempX
                && grid.isWhite(tempX, y)
                && grid.valueAt(tempX, y) == value)
            {
                return false;
            }
        }
        for(int tempY=0; tempY < grid.height; tempY++) {
            if (y != tempY
                && grid.isWhite(x, tempY)
                && grid.valueAt(x, tempY) == value)
            {
                return false;
            }
        }
        return true;
    }

    private boolean fillUniqueCandidates() {
        boolean filled = false;
        int candidates;
        boolean[] cands;
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                if (grid.valueAt(x, y) <= 0) {
                    cands = candidateValues(x, y);
                    candidates = countTrue(cands);
                    if (candidates == 0) {
                        return false;
                    }
                    if (candidates == 1)
                    {
                        final int v = nthTrueIndex(cands, 0);
                        final int i = x*grid.height + y;
                        // Writing through cells[] updates the grid right away, so later cells in
                        // the same scan already see this value.
                        cells[i] = v;
                        filled = true;
                    }
                }
            }
        }
        return filled;
    }

    private boolean fillFirstCandidate() {
        int candidates;
        boolean[] cands;
        for (int x=0; x < grid.width; x++) {
            for (int y=0; y < grid.height; y++) {
                if (grid.valueAt(x, y) <= 0) {
                    cands = candidateValues(x, y);
                    candidates = countTrue(cands);
                    if (candidates == 0) {
                        return false;
                    }
                    // Only the first unfilled cell in scan order receives a random candidate, and
                    // then the method returns.
                    final int v = nthTrueIndex(cands, randomBelow(candidates));
                    final int i = x*grid.height + y;
                    cells[i] = v;
                    return true;
                }
            }
        }
        return false;
    }
}
