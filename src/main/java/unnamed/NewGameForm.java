/*
 * Shows a status line while a new game is generated and offers an abort command. Selecting abort
 * asks the midlet to stop its background work. setStatus changes the line's text and setLabelText
 * changes its label.
 */
package unnamed;

import de.seldadex.hitori.midlet.HitoriMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class NewGameForm extends Form implements CommandListener,
		PuzzleView {

	private HitoriMidlet midlet;

	private StringItem statusItem = new StringItem(
			Messages.get("genNewGame"), "");

	private Command abortCommand = new Command(Messages.get("abort"),
			Command.EXIT, 99);

	public NewGameForm(String title, HitoriMidlet midlet) {
		super(title);
		this.midlet = midlet;
		append(statusItem);
		addCommand(abortCommand);
		setCommandListener(this);
	}

	/**
	 * Only the abort command is added to this form, so no other command is handled.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == abortCommand) {
			midlet.abortBackgroundWork();
		}
	}

	public void setStatus(String s) {
		statusItem.setText(s);
	}

	public void setLabelText(String s) {
		statusItem.setLabel(s);
	}

}
