package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldadex.hitori.midlet.HitoriMidlet;
import de.seldadex.midlet.MyCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and works it as a player does: keys, taps,
 * commands and list entries go to the screen being shown.
 */
final class MidletDriver {

    HitoriMidlet midlet;

    private MidletDriver() {
    }

    /** The MIDlet that the last start began; the emulator runs once for each test JVM. */
    private static HitoriMidlet last;

    /**
     * Starts the MIDlet on empty record stores and passes the splash with a key. The first start
     * in a JVM starts the emulator with the arguments.
     */
    static MidletDriver start(final String... emulatorArgs) throws Exception {
        final MidletDriver driver = new MidletDriver();
        if (last == null) {
            // the emulator answers the MIDP profile only in jar mode; the tests run the classes
            System.setProperty("microedition.profiles", "MIDP-2.0");
            final String[] args = new String[emulatorArgs.length + 3];
            System.arraycopy(emulatorArgs, 0, args, 0, emulatorArgs.length);
            args[emulatorArgs.length] = "--appclassloader";
            args[emulatorArgs.length + 1] = "system";
            args[emulatorArgs.length + 2] = HitoriMidlet.class.getName();
            Headless.main(args);
            driver.midlet = started();
        } else {
            last.game.stopTimer();
            last.notifyDestroyed();
            final String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                // the high scores stay open while the game runs
                final RecordStore store = RecordStore.openRecordStore(stores[i], false);
                while (true) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e) {
                        break;
                    }
                }
                RecordStore.deleteRecordStore(stores[i]);
            }
            driver.midlet = startAgain();
        }
        last = driver.midlet;
        driver.passSplash();
        return driver;
    }

    /** Starts the keypad device, a phone without pointer events. */
    static MidletDriver startKeypad() throws Exception {
        return start("--device", "keypad/device.xml");
    }

    /** Exits by the exit command and starts the MIDlet again on the same record stores. */
    MidletDriver restart() throws Exception {
        command("exit");
        midlet = startAgain();
        last = midlet;
        passSplash();
        return this;
    }

    /** Has the emulator start the MIDlet class again, as it does at launch. */
    private static HitoriMidlet startAgain() throws InterruptedException {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    /** Waits for the new MIDlet to start: it makes its display in startApp. */
    private static HitoriMidlet started() throws InterruptedException {
        // a display made here first would not be the one that the MIDlet shows its screens on
        while (!(MIDletBridge.getCurrentMIDlet() instanceof HitoriMidlet)
                || MIDletBridge.getCurrentMIDlet() == last
                || MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null) {
            Thread.sleep(20);
        }
        return (HitoriMidlet) MIDletBridge.getCurrentMIDlet();
    }

    private void passSplash() {
        waitFor("the splash", new Condition() {
            public boolean holds() {
                return current() instanceof SplashCanvas;
            }
        });
        key('0');
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return current() == HitoriMidlet.getCanvas(midlet);
            }
        });
    }

    GameController game() {
        return midlet.game;
    }

    Board board() {
        return midlet.game.board;
    }

    HitoriCanvas view() {
        return (HitoriCanvas) ((MyCanvas) HitoriMidlet.getCanvas(midlet)).game;
    }

    Displayable current() {
        settle();
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Lets the emulator's event queue run dry. */
    void settle() {
        runSerially(null);
    }

    /** Runs the action, if any, on the emulator's event thread once the events before it ran. */
    private void runSerially(final Runnable action) {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // the MIDlet has been destroyed
        }
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                if (action != null) {
                    action.run();
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            final long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void key(final int keyCode) {
        access().keyPressed(keyCode);
        settle();
    }

    /** Presses the key that the device gives to a game action, such as Canvas.UP. */
    void action(final int gameAction) {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    void tap(final int x, final int y) {
        access().pointerPressed(x, y);
        settle();
    }

    /**
     * Runs a command on the emulator's event thread, as its showNotify changes the commands of a
     * screen that a command's action may change too; then runs what the action posted.
     */
    private void runCommand(final Command command, final Displayable screen) {
        runSerially(new Runnable() {
            public void run() {
                access().commandAction(command, screen);
            }
        });
        settle();
    }

    /** Runs the command that the current screen shows under the message key's text. */
    void command(final String messageKey) {
        commandText(Messages.get(messageKey));
    }

    void commandText(final String label) {
        final Displayable screen = current();
        try {
            final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            final Vector commands = (Vector) getCommands.invoke(screen);
            for (int i = 0; i < commands.size(); i++) {
                final Command command = (Command) commands.elementAt(i);
                if (command.getLabel().equals(label)) {
                    runCommand(command, screen);
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no command " + label + " on " + screen);
    }

    /** Returns the item of the current form that shows the message key's text as its label. */
    Item item(final String messageKey) {
        final Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (Messages.get(messageKey).equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + messageKey);
    }

    /** Sets the "on" choice of the preference with the message key on the current form. */
    void setChoice(final String messageKey, final boolean on) {
        ((ChoiceGroup) item(messageKey)).setSelectedIndex(0, on);
    }

    /** Sets an on/off preference of the game or display form, then leaves the preferences. */
    void setPreference(final String formKey, final String messageKey, final boolean on) {
        command("prefs");
        choose(formKey);
        setChoice(messageKey, on);
        command("back");
        command("back");
    }

    /** Sets a gauge of the game or display form, then leaves the preferences. */
    void setLevel(final String formKey, final String messageKey, final int value) {
        command("prefs");
        choose(formKey);
        ((Gauge) item(messageKey)).setValue(value);
        command("back");
        command("back");
    }

    /** Asks for a hint with the # key and waits until the solver's hint is shown. */
    void askHint() {
        final int hints = game().hintCount;
        key('#');
        waitFor("the hint", new Condition() {
            public boolean holds() {
                return game().hintCount > hints;
            }
        });
    }

    /** Closes the alert shown, which brings back the screen before it. */
    void dismiss() {
        runCommand(Alert.DISMISS_COMMAND, current());
    }

    /** Chooses the entry of the current list that shows the message key's text. */
    void choose(final String messageKey) {
        chooseText(Messages.get(messageKey));
    }

    void chooseText(final String text) {
        final List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.setSelectedIndex(i, true);
                runCommand(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + text + " in " + list.getTitle());
    }

    /** Returns the RGB colours that the current canvas paints, row by row. */
    int[] screen() {
        final Canvas canvas = (Canvas) current();
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        try {
            Class type = canvas.getClass();
            while (!hasPaint(type)) {
                type = type.getSuperclass();
            }
            final Method paint = type.getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas, image.getGraphics());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        final int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    int pixel(final int x, final int y) {
        return screen()[y * ((Canvas) current()).getWidth() + x];
    }

    /** Tells whether the current canvas paints a pixel of the colour anywhere. */
    boolean shows(final int color) {
        final int[] rgb = screen();
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == color) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPaint(final Class type) {
        try {
            type.getDeclaredMethod("paint", Graphics.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Returns the background colour of a board cell, beside its digit and inside the cursor. */
    int cellColor(final int row, final int col) {
        final int size = viewField("cellSize");
        return pixel(viewField("boardX") + col * size + size - size / 4,
                viewField("boardY") + row * size + size / 2);
    }

    void tapCell(final int row, final int col) {
        final int size = viewField("cellSize");
        tap(viewField("boardX") + col * size + size / 2, viewField("boardY") + row * size + size / 2);
    }

    /** Puts the cursor on a cell with the arrows, as the player does. */
    void moveTo(final int row, final int col) {
        while (view().cursorRow != row) {
            action(view().cursorRow < row ? Canvas.DOWN : Canvas.UP);
        }
        while (view().cursorCol != col) {
            action(view().cursorCol < col ? Canvas.RIGHT : Canvas.LEFT);
        }
    }

    private int viewField(final String name) {
        try {
            final Field field = HitoriCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(view());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(final String what, final Condition condition) {
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("waiting for " + what + ", showing " + current(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
