package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Links the storage base to the controller and this board.
 */
public final class GameStorage extends BaseStore {

    private GameController controller;
    private Board board;

	/**
	 * The second argument to the base is true exactly when the controller has no puzzle set.
	 */
	public GameStorage (final GameController controller, final Display display, final Board board) {
		super(display, !controller.puzzleSet);
		this.controller = controller;
		this.board = board;
	}

    public final boolean hasSave(final String key) {
        return RecordStorage.exists(key);
    }

    public final void redraw () {
        this.controller.returnToMenu();
    }

    public final void restoreBoard (final Object board) {
        this.controller.openBoard((Board) board);
    }

    public final Vector listSaves () {
    	return RecordStorage.list();
    }

    public final Object loadBoard (final String key) {
    	return RecordStorage.load(key, this.controller);
    }

    public final boolean saveBoard (final String key) {
    	return RecordStorage.save(this.board, key, this.controller);
    }

    public final void clearBoard () {
        this.controller.updateElapsed();
    }
}
