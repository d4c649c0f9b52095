package unnamed;

import javax.microedition.midlet.MIDlet;

// host surface for a game screen
public interface GameHost {
	public abstract int getHeight();
	public abstract int getWidth();
	public abstract void start(MIDlet midlet, GameScreen parent );
	public abstract void setActive( boolean active );
}
