/*
 * Checks the start sequence and the main menu on a fresh Host. This covers the start screens in
 * order, the language and sound questions, the welcome text and the flags the first run stores. It
 * also covers the options, help, about and exit items, and saved state surviving Host.restart.
 * Flag 3 holds the sound mode and flag 1 marks a completed first run, which lets later starts skip
 * the language menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunShowsEachScreenThenTheMainMenu() {
        Host host = Host.start();
        // On a first run, screens 3, 4, 5, 1 and 2 must appear in this order. Screen 2 lists the
        // languages.
        int[] order = {3, 4, 5, 1, 2};
        for (int k = 0; k < order.length; k++) {
            host.until(order[k], 200);
        }
        String[] languages = (String[]) host.field("menuItems");
        assertEquals("English", languages[0]);
        host.press(Host.SELECT);
        host.until(6, 20);
        // After the language, screen 6 offers two items. Reached from the options, it has three.
        assertEquals(2, ((String[]) host.field("menuItems")).length);
        host.press(Host.SELECT);
        host.until(34, 20);
        assertTrue(Host.text(host.field("itemLines")).startsWith("Welcome to Quizbright!"));
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.until(8, 20);
        String[] items = (String[]) host.field("menuItems");
        assertEquals("Play", items[0]);
        assertEquals("Exit", items[4]);
        // The first run stores 1 in flags 0, 1 and 3.
        assertEquals(1, host.canvas.readFlag(0));
        assertEquals(1, host.canvas.readFlag(1));
        assertEquals(1, host.canvas.readFlag(3));
    }

    @Test
    public void optionsKeepTheSoundModeAndTheLanguageMenuComesBack() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(10, 20);
        host.press(Host.SELECT);
        host.until(6, 20);
        assertEquals(3, ((String[]) host.field("menuItems")).length);
        // Sound is off since the first run, so the cursor starts on Off.
        host.press(Host.UP);
        host.press(Host.SELECT);
        host.until(10, 20);
        assertEquals(2, host.canvas.readFlag(3));
        assertEquals("Effects", ((String[]) host.field("menuItems"))[0]);
        // The second options item reopens the language list on screen 2.
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(2, 20);
        host.press(Host.BACK);
        host.until(10, 20);
        host.press(Host.BACK);
        host.until(8, 20);
        host.stop();

        // The stored mode survives the restart; the start then asks its sound question again.
        host = Host.restart();
        assertEquals(2, host.canvas.readFlag(3));
        host.until(6, 400);
        assertEquals(2, ((String[]) host.field("menuItems")).length);
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        host.press(Host.DOWN, 2);
        host.press(Host.SELECT);
        host.until(21, 20);
        assertTrue(Host.text(host.field("itemLines")).indexOf("left soft key selects") > 0);
        host.press(Host.BACK);
        host.until(8, 20);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(14, 20);
        String about = Host.text(host.field("itemLines"));
        // The about text carries the version, and no <VER> token is left in it.
        assertTrue(about, about.indexOf("Version 9.8.7") > 0);
        assertFalse(about.indexOf("<VER>") >= 0);
    }

    @Test
    public void exitEndsTheMidlet() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        host.press(Host.DOWN, 4);
        host.press(Host.SELECT);
        // The Exit item, fifth on the main menu, destroys the MIDlet.
        assertTrue(Host.destroyed(host.midlet));
    }

    @Test
    public void savedStateSurvivesARestart() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        // Row 0 of score table 0 already holds a named entry after the first run. Its score and
        // name must read the same after the restart.
        int best = host.canvas.getScore(0, 0);
        String bestName = host.canvas.getScoreName(0, 0);
        assertNotNull(bestName);
        host.stop();

        host = Host.restart();
        // Flag 1 keeps its first-run value after the restart.
        assertEquals(1, host.canvas.readFlag(1));
        assertEquals(best, host.canvas.getScore(0, 0));
        assertEquals(bestName, host.canvas.getScoreName(0, 0));
        // A later start skips the language menu.
        host.until(6, 400);
    }
}
