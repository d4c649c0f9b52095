/*
 * Canvas that ties full-screen mode to its active flag and reruns its screen's start on every size
 * change.
 */
package de.seldadex.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class My20Canvas extends MyCanvas {

    
    public final void sizeChanged(final int width, final int height) {

        // Reuses the midlet and screen stored by the last start.
        this.start(super.midlet, super.game);
    }
    

    public final void setActive(final boolean value) {
    	this.setFullScreenMode(value);
    	super.setActive(value);
    }

    public final void start(final MIDlet midlet, final GameScreen game) {
    	super.start(midlet, game);
    }
}
