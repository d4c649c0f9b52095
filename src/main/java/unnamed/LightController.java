/*
 * Sets the device backlight through DeviceControl, skipping requests that repeat the stored level
 * or fall outside 0 to 100.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public class LightController {
	private int level = 0;
	
	public final void setLevel( int level ) {
		if (level!=this.level) {
			if (level >= 0 && level <= 100) {
			     DeviceControl.setLights(0, level); // backlight via Nokia DeviceControl
			     this.level = level;
			}
		}
	}
}
