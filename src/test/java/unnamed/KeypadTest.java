/*
 * Runs on the keypad device from MidletDriver.startKeypad and checks that the full-screen
 * preference swaps My20Canvas for the Nokia canvas and back, keeping the board, and that the
 * backlight gauge reaches DeviceControl.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import de.seldadex.midlet.My20Canvas;
import de.seldadex.midlet.MyNokiaCanvas;

import java.lang.reflect.Field;


import org.junit.Test;

/** Full screen and backlight, on a keypad phone. */
public class KeypadTest {

    @Test
    public void fullScreenRebuildsTheGameOnTheNokiaCanvasWithItsMenu() throws Exception {
        final MidletDriver driver = MidletDriver.startKeypad();
        assertTrue(driver.current() instanceof My20Canvas);
        driver.setPreference("layoutPrefs", "fullscr", true);
        assertTrue(driver.current() instanceof MyNokiaCanvas);
        // Key -6 brings up the list that choose then reads.
        driver.key(-6);
        driver.choose("toggle");
        assertTrue(driver.current() instanceof MyNokiaCanvas);
        assertTrue(driver.board().isBlack(2, 2));

        driver.key(-6);
        driver.choose("prefs");
        driver.choose("layoutPrefs");
        driver.setChoice("fullscr", false);
        driver.command("back");
        driver.command("back");
        assertTrue(driver.current() instanceof My20Canvas);
    }

    @Test
    public void theBacklightLevelGoesToTheDevice() throws Exception {
        final MidletDriver driver = MidletDriver.startKeypad();
        driver.setLevel("layoutPrefs", "backlight", 7);
        final Field lights = DeviceControl.class.getDeclaredField("lights");
        lights.setAccessible(true);
        // The gauge's 7 arrives as 70, read by reflection from DeviceControl's field.
        assertEquals(70, lights.getInt(null));
    }
}
