/*
 * Nokia full-screen canvas that forwards painting, keys and pointer presses to its game screen,
 * but stores added commands in its own vector instead of passing them to the display. Once a
 * listener is set, key code -6 builds an implicit list of the command labels; choosing an entry
 * shows the canvas again and hands the matching command to the listener. The static accessors let
 * the menu's anonymous listener reach the canvas's back command, commands and listener.
 */
package de.seldadex.midlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.GameHost;
import unnamed.GameScreen;
import unnamed.Messages;

/**
 * Nokia FullCanvas that shows its commands in a menu opened by the left soft key.
 */

public class MyNokiaCanvas extends FullCanvas implements GameHost {

    private GameScreen game;
    private MIDlet midlet;
    /**
     * Kept in ascending priority order; a menu position indexes straight into it.
     */
    private Vector commands = new Vector();
    private CommandListener commandListener;
    /**
     * Put only on the menu list, never into the commands vector, so it is not a menu entry.
     */
    private final Command backCommand = new Command(Messages.get("back"), Command.BACK, 5000);

	public final void start(final MIDlet midlet, final GameScreen game) {
    	this.midlet = midlet;
    	this.game = game;
        this.game.start(this, this.midlet);
    }

    public final void paint(final Graphics graphics) {
        game.paint(graphics);
    }

    public final void keyPressed(final int keyCode) {
    	if (this.commandListener != null) {
	    	// Key code -6 opens the menu only while a listener is set; otherwise, and for every
	    	// other key, the screen gets the key.
	    	if (keyCode == -6) {
	            showMenu();
	            return;
	    	}
    	}
    	game.keyPressed(keyCode);
    }

    public final void keyRepeated(final int keyCode) {
    	if (this.commandListener != null) {
	    	if (keyCode == -6) {
	            showMenu();
	            return;
	    	}
    	}
    	game.keyRepeated(keyCode);
    }

    private void showMenu() {
    	final Enumeration elems = this.commands.elements();
    	// As an IMPLICIT list, choosing an entry fires the list's select command, which reaches
    	// the listener below just like the back command.
    	final List list = new List("Menu", List.IMPLICIT);
    	list.addCommand(this.backCommand);

    	while (elems.hasMoreElements()) {
    		final Command tmp = (Command) elems.nextElement();
    		list.append(tmp.getLabel(), null);
    	}

    	list.setCommandListener(new CommandListener() {
    		private final List menu;
    		private final MyNokiaCanvas owner;

    		public final void commandAction(final Command command, final Displayable display) {
    			if (command == getBackCommand(owner)) {
    				showCanvasOf(owner);
    				return;
    			}

    			// Entries were appended in vector order, so the selected index picks the same
    			// command.
    			final int idx = menu.getSelectedIndex();
    			// The canvas is shown before the command runs, so any screen the listener switches
    			// to is not replaced afterwards.
    			showCanvasOf(owner);
    			final Command c = (Command) getCommands(owner).elementAt(idx);
    			getCommandListener(owner).commandAction(c, null);
    		}
    		{
    			this.owner = MyNokiaCanvas.this;
    			this.menu = list;
    		}
    	});

    	Display.getDisplay(this.midlet).setCurrent(list);
    }

    public final void addCommand(final Command command) {
    	if (!this.commands.contains(command)) {
    		// Inserts before the first command of equal or higher priority: adding priority 3 to
    		// 1, 3, 5 puts it at index 1, ahead of the existing 3.
    		int i = 0;

    		// keep the commands sorted by priority
    		while (i < this.commands.size()) {
    			final Command tmp = (Command) this.commands.elementAt(i);
    			if (tmp.getPriority() >= command.getPriority())
    				break;
    			i++;

    		}
    		if (!this.commands.contains(command))
    			this.commands.insertElementAt(command, i);
    	}
    }

    public final void setCommandListener(final CommandListener listener) {
    	this.commandListener = listener;
    }

    private void showCanvas() {
        Display.getDisplay(this.midlet).setCurrent(this);
        this.repaint();
    }

    public final void setActive(final boolean value) {}

    public final void pointerPressed(final int x, final int y) {
    	game.pointerPressed(x, y);
    }

	public final void removeCommand(final Command command) {
        if (this.commands.contains(command)) {
        	this.commands.removeElement(command);
        }
	}

	public static Command getBackCommand(final MyNokiaCanvas canvas) {
		return canvas.backCommand;
	}

	public static void showCanvasOf(final MyNokiaCanvas canvas) {
		canvas.showCanvas();
	}

	public static Vector getCommands(final MyNokiaCanvas canvas) {
		return canvas.commands;
	}

	public static CommandListener getCommandListener(final MyNokiaCanvas canvas) {
		return canvas.commandListener;
	}
}
