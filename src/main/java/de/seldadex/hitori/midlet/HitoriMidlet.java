package de.seldadex.hitori.midlet;

import de.seldadex.midlet.MyCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Board;
import unnamed.BackgroundSolver;
import unnamed.CanvasFactory;
import unnamed.GameController;
import unnamed.GameHost;
import unnamed.GridSolver;
import unnamed.HitoriCanvas;
import unnamed.Messages;
import unnamed.NewGameForm;
import unnamed.SplashCanvas;

/**
 * MIDlet entry point; it owns the game canvas, the progress form and the background generator and
 * solver threads.
 */
public class HitoriMidlet
        extends MIDlet {

	/** The canvas that displays the running game. */
	private Canvas canvas = new MyCanvas();

	private HitoriCanvas screen;
	public GameController game;


	/** The screen shown while a game is created or solved. */
	private final NewGameForm messageForm = new NewGameForm(Messages.get("createGame"), this);

	private GridSolver generator;

	private BackgroundSolver solver;

	/**
	 * The screen must exist before createCanvas, because start hands it to the new canvas.
	 */
	public HitoriMidlet() {
		screen = new HitoriCanvas();
		createCanvas(false);
	}

	/**
	 * Replaces the canvas; the fullscreen flag only selects which implementation the factory
	 * builds.
	 */
	public final void createCanvas(final boolean fullscreen) {
		canvas = CanvasFactory.create(fullscreen);

		((GameHost) canvas).start(this, screen);
	}

	/**
	 * Stops the timer before saving so the stored elapsed time no longer changes.
	 */
	public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		game.stopTimer();
		game.saveAll();
	}

	public final void pauseApp() {
		game.stopTimer();
		game.saveAll();
	}

	/**
	 * Called on first launch and on every resume; a non-null generator means a generation was
	 * started, so only the timer is resumed instead of reloading.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (game.settingsChanged) {
			createCanvas(game.fullScreen);
		}

		if (this.generator == null) {
			Board board;

			// With no saved record the demo board is loaded and attachBoard is skipped.
			if ((board = game.loadRecord()) == null) {
				loadDemoBoard();
			} else {
				game.attachBoard(board);
			}

			// Display.setCurrent may be deferred, so the splash starts after the board has shown
			// the canvas; otherwise the canvas could be put over the splash.
			this.launchSplash();
		} else {
			this.game.resumeTimer();
		}
	}

	/**
	 * Stops the generator and the solver thread and switches back to the game canvas.
	 */
	public final void abortBackgroundWork() {
		if (generator != null) {
			if (generator.stop()) {
				showCanvas();
			}
		}
		if (solver != null) {
			if (solver.stop()) {
				showCanvas();
			}
		}
	}

	/**
	 * While the splash is visible the canvas is queued as its next screen rather than shown, so
	 * the splash is not cut short.
	 */
	public final void showCanvas() {
		if (Display.getDisplay(this).getCurrent() instanceof SplashCanvas) {
			SplashCanvas.setNextScreen(canvas);
		} else {
    		this.screen.refresh(false);
    		Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	public final void callSerially(final Runnable runnable) {
        Display.getDisplay(this).callSerially(runnable);
	}

	public final void showMessage(final String text) {
		this.messageForm.setStatus(text);
	}

	public final void showNotSolvable() {
    	this.showCanvas();
    	this.game.resetGame();
    	this.screen.showMessage(Messages.getLines("[]notSolv"), true);
	}

	/**
	 * Shows the solver's result; hasUnknownCells is read before reset, which would make every cell
	 * undecided again.
	 */
	public final void showSolutionResult(final Board solution) {
		final boolean unknownCells = solution.hasUnknownCells();

		// In solve-and-play mode the cell states are cleared, and the timer resumes.
		if (this.game.solveAndPlay) {
			solution.reset();
			this.game.resumeTimer();
		}

		this.game.resetSelection();
    	this.game.elapsedMillis = 0;
    	this.game.hintCount = 0;

    	this.game.attachBoard(solution);
        this.showCanvas();
        this.screen.showMessage(
                Messages.getLines(unknownCells
                        ? "[]multiSol" : "[]uniqueSol"), true);
	}

	/**
	 * The progress form is shown before the solver thread starts so it can post status to it.
	 */
	public final void showSolveScreen(final Board solution) {
		this.messageForm.setTitle(Messages.get("solveTitle"));
		this.messageForm.setLabelText(Messages.get("solveText"));
		this.showMessageForm();

		this.solver = new BackgroundSolver(this, solution);
		this.solver.start();
	}

	public final void showMessageForm() {
		if (Display.getDisplay(this).getCurrent() instanceof SplashCanvas) {
			SplashCanvas.setNextScreen(messageForm);
		} else {
			Display.getDisplay(this).setCurrent(this.messageForm);
		}
	}

	/**
	 * The title shows rows and columns joined by "x", for example "7x6".
	 */
	public final void startNewGame(final int rows, final int cols) {
		this.messageForm.setTitle(Messages.get("newGame") + " " + rows + "x" + cols);
		this.messageForm.setLabelText(Messages.get("createGame"));
		this.showMessageForm();

		this.generator = new GridSolver(this, game);
		this.generator.startGeneration(rows, cols);
	}

	/**
	 * Builds a fixed 5x5 board; the 25 values fill it row by row.
	 */
	private void loadDemoBoard() {
		// load the demo board
		final int[] values = { 4, 3, 1, 2, 4, 1, 2, 2, 4, 5, 2, 3, 4, 5, 2, 2, 5,
				2, 1, 3, 3, 4, 3, 4, 2 };
		final Board board = new Board(5, 5, values);
		// Each 'x' flags one cell; position i maps to row i / 5 and column i % 5, so 'x' at 1
		// flags (0,1) and at 14 flags (2,4).
		final String crossing = ".x..x..x..x...x..x..x..x.";
		for (int i = 0; i < crossing.length(); i++) {
			if (crossing.charAt(i) == 'x') {
				final int row = i / 5;
				final int col = i % 5;
				board.setFlag(row, col, true);
			}
		}

		this.setBoard(board);
	}

    public final void setBoard(final Board board) {
        game.restartWith(board);
    }

	public final void startSolver(final Board board) {
		solver = new BackgroundSolver(this, board);
		solver.publish(game, board);
	}

	/**
	 * The splash is built on its own thread so startApp returns without waiting for it.
	 */
	private void launchSplash() {

		final Runnable runnable = new Runnable() {
			private final HitoriMidlet midlet;
			{midlet = HitoriMidlet.this;}

			public final void run() {
				new SplashCanvas(Display.getDisplay(midlet), HitoriMidlet.getCanvas(midlet));
			}
		};
		(new Thread(runnable)).start();
	}

	public static Canvas getCanvas(final HitoriMidlet midlet) {
		return midlet.canvas;
	}
}
