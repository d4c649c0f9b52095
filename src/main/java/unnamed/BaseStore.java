package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The saved-games screen: lists the saved names, loads the chosen one and, where saving is
 * allowed, saves the running game under a name. The subclass does the storing through the hooks.
 */
public abstract class BaseStore extends List implements CommandListener {

	private final Display display;

	private final Command backCommand = new Command(Messages.get("back"), Command.BACK, 99);

	private final Command saveCommand = new Command(Messages.get("save"), Command.SCREEN, 10);

	private final Command okCommand = new Command(Messages.get("ok"), Command.OK, 10);

	private final TextBox nameBox = new TextBox(Messages.get("save"), "", 20, TextField.ANY);

	/**
	 * Runs before the subclass has set its fields, so only the list of names is read here.
	 */
	public BaseStore(final Display display, final boolean canSave) {
		super(Messages.get("file"), IMPLICIT);
		this.display = display;
		final Enumeration names = listSaves().elements();
		while (names.hasMoreElements()) {
			append((String) names.nextElement(), null);
		}
		addCommand(backCommand);
		if (canSave) {
			addCommand(saveCommand);
		}
		setCommandListener(this);
		nameBox.addCommand(okCommand);
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);
	}

	public abstract Vector listSaves();

	public abstract boolean hasSave(String key);

	public abstract Object loadBoard(String key);

	public abstract void restoreBoard(Object board);

	public abstract boolean saveBoard(String key);

	public abstract void updateElapsed();

	public abstract void returnToGame();

	public final void commandAction(final Command c, final Displayable d) {
		if (c == backCommand && d == nameBox) {
			display.setCurrent(this);
		} else if (c == backCommand) {
			returnToGame();
		} else if (c == saveCommand) {
			display.setCurrent(nameBox);
		} else if (c == okCommand) {
			// an empty name saves nothing
			final String name = nameBox.getString().trim();
			if (name.length() > 0) {
				updateElapsed();
				final boolean isNew = !hasSave(name);
				if (saveBoard(name) && isNew) {
					append(name, null);
				}
			}
			display.setCurrent(this);
		} else if (c == SELECT_COMMAND && getSelectedIndex() >= 0) {
			final Object board = loadBoard(getString(getSelectedIndex()));
			if (board != null) {
				restoreBoard(board);
			}
		}
	}
}
