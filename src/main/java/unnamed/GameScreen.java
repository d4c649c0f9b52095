/*
 * Abstract game screen that receives a canvas's events and reaches back to it through the canvas
 * field. Each helper forwards to that canvas; while the field is null, adding or removing
 * commands, repainting and setting a listener do nothing, and the queries return 0 or false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen {

    public Canvas canvas;

	public abstract void keyRepeated(int keyCode);

	public abstract void start(Canvas canvas, MIDlet midlet);

	public abstract void pointerPressed(int x, int y);

	public abstract void keyPressed(int keyCode);

	public abstract void paint(Graphics g);

    public final void addCommand(final Command command) {
        // When the canvas is a MyNokiaCanvas, this call reaches its own priority-sorted menu
        // vector instead of the display's commands.
        if (canvas != null)
            canvas.addCommand(command);
    }

    public final int getGameAction(final int keyCode) {
        if (canvas != null)
            return canvas.getGameAction(keyCode);
        return 0;
    }

    public final boolean hasPointerEvents() {
        if (canvas != null)
            return canvas.hasPointerEvents();
        return false;
    }

	public final void removeCommand(final Command command) {
        if (canvas != null)
            canvas.removeCommand(command);
    }

    public final void repaint() {
        if (canvas != null)
            canvas.repaint();
    }

    public final int getWidth() {
        if (canvas != null)
            return canvas.getWidth();
        return 0;
    }

    public final int getHeight() {
        if (canvas != null)
            return canvas.getHeight();
        return 0;
    }

    public final void setCommandListener(final CommandListener listener)
    {
        // On a MyNokiaCanvas, a non-null listener is also what enables its menu key.
        if (canvas != null)
            canvas.setCommandListener(listener);
    }
}
