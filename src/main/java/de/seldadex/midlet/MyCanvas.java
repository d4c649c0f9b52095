/*
 * Plain canvas that hands every paint, key press, key repeat and pointer press to the game screen
 * set by start; start must run before any event arrives, since the screen field is null until
 * then.
 */
package de.seldadex.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameHost;
import unnamed.GameScreen;

public class MyCanvas extends Canvas implements GameHost {

	public GameScreen game;
	public MIDlet midlet;


	/**
	 * Does nothing here; My20Canvas overrides it to switch full-screen mode.
	 */
	public void setActive(final boolean value) {}

	public void start(final MIDlet midlet, final GameScreen game) {
    	this.midlet = midlet;
    	this.game = game;
        this.game.start(this, this.midlet);
	}

	public final void paint(final Graphics graphics) {
		this.game.paint(graphics);

	}

	public final void keyPressed(final int keyCode) {
		this.game.keyPressed(keyCode);
	}
	public final void keyRepeated(final int keyCode) {
		this.game.keyRepeated(keyCode);
	}

    public final void pointerPressed(final int x, final int y) {
    	this.game.pointerPressed(x, y);
    }
}
