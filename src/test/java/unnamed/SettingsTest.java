/*
 * Runs the MIDlet in the emulator with its JAD attributes and checks the screens around play:
 * entering and listing high scores, the ranking GameStorage keeps, preferences that last across
 * starts and their reset, the language switch, the help alerts and the colour picker. Several
 * tests reuse PlayTest.solveByKeys to finish the demo board, and they then check which screen
 * follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.seldadex.hitori.midlet.HitoriMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** High scores, preferences, colours and help. */
public class SettingsTest {

    /** The emulator reads the MIDlet's attributes from its JAD. */
    private static MidletDriver start() throws Exception {
        return MidletDriver.start("--propertiesjad", "src/main/jad/hitori.jad");
    }

    /**
     * Opens the high-score list through the options menu and returns the List it shows.
     */
    private static List highScores(final MidletDriver driver) {
        driver.command("opts");
        driver.choose("dispHS");
        return (List) driver.current();
    }

    @Test
    public void aFinishedGameIsRecordedUnderTheNameGivenAndTheListIsCleared() throws Exception {
        final MidletDriver driver = start();
        PlayTest.solveByKeys(driver);
        final Form form = (Form) driver.current();
        assertEquals(Messages.get("newHS"), form.getTitle());
        ((TextField) form.get(form.size() - 1)).setString("Ann");
        driver.command("ok");
        assertTrue(driver.current() == HitoriMidlet.getCanvas(driver.midlet));
        final List scores = highScores(driver);
        assertEquals(1, scores.size());
        // A line starts with the board size and the time as minutes:seconds, then the hint count
        // and the name, here 0 hints and Ann.
        assertTrue(scores.getString(0).startsWith("5x5 0:"));
        assertTrue(scores.getString(0).indexOf(" 0 Ann ") > 0);
        driver.command("back");
        driver.command("opts");
        driver.choose("resetHS");
        assertEquals(0, highScores(driver).size());
    }

    @Test
    public void highScoresKeepTheBestFiveOfASizeByTimeThenHints() throws Exception {
        start();
        for (int i = 0; i < 5; i++) {
            // Five 5x5 scores of 100 to 104 seconds, one hint each, fill the list for that size.
            GameStorage.addHighScore(5, 5, "18.12.", "12:00", 100 + i, 1, "p" + i);
        }
        // A size keeps five scores, ranked by time and then by hints: 104 s with one hint ties the
        // worst and stays out, 104 s with no hint beats it, and the empty 6x6 list takes anything.
        assertFalse(GameStorage.isHighScore(5, 5, 104, 1));
        assertTrue(GameStorage.isHighScore(5, 5, 104, 0));
        assertTrue(GameStorage.isHighScore(6, 6, 999, 9));
        GameStorage.addHighScore(5, 5, "18.12.", "12:05", 100, 0, "best");
        final Vector lines = GameStorage.scores();
        assertEquals(5, lines.size());
        // 100 seconds shows as 1:40; the new score ties p0 on time but has fewer hints, so it
        // ranks first and pushes p4 out, leaving p3 last.
        assertEquals("5x5 1:40 0 best 18.12. 12:05", lines.elementAt(0));
        assertTrue(((String) lines.elementAt(4)).indexOf(" p3 ") > 0);
        // The name given last becomes the stored player name.
        assertEquals("best", GameStorage.playerName());
    }

    @Test
    public void aGameWithHintsDoesNotQualifyUnderTheDefaultRanking() throws Exception {
        final MidletDriver driver = start();
        // Taking a hint keeps the finished game out of the default ranking, so the canvas stays
        // shown instead of the name form.
        driver.askHint();
        PlayTest.solveByKeys(driver);
        assertTrue(driver.game().finished);
        assertTrue(driver.current() == HitoriMidlet.getCanvas(driver.midlet));
    }

    @Test
    public void preferencesAreKeptAcrossStartsAndResetToDefaults() throws Exception {
        final MidletDriver driver = start();
        driver.setPreference("layoutPrefs", "useLetters", true);
        assertTrue(driver.game().useLetters);
        // restart launches the MIDlet again, so the value must come from the stored preferences.
        driver.restart();
        assertTrue(driver.game().useLetters);
        driver.command("prefs");
        driver.choose("reset");
        assertFalse(driver.game().useLetters);
    }

    @Test
    public void theLanguageSwitchesTheScreensOpenedAfterIt() throws Exception {
        final MidletDriver driver = start();
        driver.command("prefs");
        driver.choose("language");
        driver.chooseText("Deutsch");
        try {
            // the screens already built keep their English texts
            driver.commandText("Back");
            driver.commandText("Help");
            assertEquals("Hilfe", driver.current().getTitle());
            assertEquals("Über", ((List) driver.current()).getString(0));
        } finally {
            Messages.setLanguage("English");
        }
    }

    @Test
    public void helpShowsAboutWithTheVersionRulesKeysAndPointer() throws Exception {
        final MidletDriver driver = start();
        driver.command("help");
        driver.choose("about");
        // The about alert must carry the version text.
        assertTrue(((Alert) driver.current()).getString().indexOf("V1.0.0") > 0);
        final String[] topics = { "rules", "keys", "pointer" };
        for (int i = 0; i < topics.length; i++) {
            // Each alert is dismissed to get back to the help list before the next topic is
            // chosen.
            driver.dismiss();
            driver.choose(topics[i]);
            assertEquals(Messages.get(topics[i] + "text"), ((Alert) driver.current()).getString());
        }
    }

    @Test
    public void aPickedColourShowsOnTheBoardAndIsKept() throws Exception {
        final MidletDriver driver = start();
        // The later checks read cell (2,2), so this key must leave that cell black.
        driver.key('3');
        driver.command("prefs");
        driver.choose("clrPrefs");
        assertTrue(driver.current() instanceof OptionPicker);
        // the fourth option is the black cells
        driver.key('#');
        driver.key('#');
        driver.key('#');
        driver.key('6');
        driver.key('5');
        final Option black = HitoriCanvas.getPalette()[3];
        assertEquals("clrBlack", black.name);
        assertEquals(0x000033, black.value);
        // The pixel at (30,150) is read before the tap; tapping there takes that colour for black
        // cells, as cell (2,2) shows after going back to the board.
        final int tapped = driver.pixel(30, 150);
        driver.tap(30, 150);
        driver.command("back");
        driver.command("back");
        assertEquals(tapped, driver.cellColor(2, 2));
        // The picked colour survives a restart, and resetting the preferences brings back the
        // default black.
        driver.restart();
        assertEquals(tapped, driver.cellColor(2, 2));
        driver.command("prefs");
        driver.choose("reset");
        assertEquals(0x301010, driver.cellColor(2, 2));
    }
}
