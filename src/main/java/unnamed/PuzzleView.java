package unnamed;

/**
 * A view that shows a puzzle with a title and a size.
 * 
 */
public interface PuzzleView {

    /**
     * Sets the title shown above the puzzle.
     */
    public void setTitle(String title);
    
    public int getWidth();

    public int getHeight();
}
