package unnamed;

import de.seldadex.midlet.My20Canvas;
import de.seldadex.midlet.MyCanvas;

import javax.microedition.lcdui.Canvas;

/**
 * Builds the canvas that fits the device and passes the backlight level on to it.
 */
public final class CanvasFactory {

	private static LightController light;

	private CanvasFactory() {
	}

	/**
	 * Full screen takes the Nokia FullCanvas where the device has one, else a MIDP 2.0 canvas in
	 * full-screen mode; the Nokia canvas is made by name so that no other device loads it.
	 */
	public static Canvas create(final boolean fullscreen) {
		if (fullscreen && hasClass("com.nokia.mid.ui.FullCanvas")) {
			try {
				return (Canvas) Class.forName("de.seldadex.midlet.MyNokiaCanvas").newInstance();
			} catch (Exception e) {
				// falls back to the MIDP 2.0 canvas
			}
		}
		if (fullscreen || isMidp20()) {
			final My20Canvas canvas = new My20Canvas();
			if (fullscreen) {
				canvas.setActive(true);
			}
			return canvas;
		}
		return new MyCanvas();
	}

	public static boolean supportsFullscreen() {
		return isMidp20() || hasClass("com.nokia.mid.ui.FullCanvas");
	}

	public static boolean supportsBacklight() {
		return hasClass("com.nokia.mid.ui.DeviceControl");
	}

	/**
	 * The level runs from 0 to 100.
	 */
	public static void applyBacklight(final int level) {
		if (supportsBacklight()) {
			if (light == null) {
				light = new LightController();
			}
			light.setLevel(level);
		}
	}

	private static boolean isMidp20() {
		final String profiles = System.getProperty("microedition.profiles");
		return profiles != null && profiles.indexOf("MIDP-2.0") >= 0;
	}

	private static boolean hasClass(final String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
