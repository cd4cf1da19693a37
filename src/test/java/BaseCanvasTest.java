/*
 * Drives the real game through Host to check where the high-score table places a new score and how
 * key events reach the frame that reads them. Each test starts on a new record store, so no
 * earlier run leaves scores behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseCanvasTest {

    @Test
    public void addScorePlacesAboveTheFirstRowNotHigherAndDropsTheSixth() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        BaseCanvas canvas = host.canvas;
        // Five falling scores, 500 down to 100, fill the table chosen by the last argument, each
        // landing on row k.
        for (int k = 0; k < 5; k++) {
            assertEquals(k, canvas.addScore(500 - 100 * k, "N" + k, 3));
        }
        // 99 is below the lowest of five full rows, so it is refused with -1.
        assertEquals(-1, canvas.addScore(99, "LOW", 3));
        // A tie with the last row goes in above the old 100, which becomes sixth and drops out.
        assertEquals(4, canvas.addScore(100, "EQUAL", 3));
        assertEquals("EQUAL", canvas.getScoreName(4, 3));
        // 350 falls between 400 and 300, so it takes row 2; 300, 200 and EQUAL move down one and
        // EQUAL drops out.
        assertEquals(2, canvas.addScore(350, "MID", 3));
        assertEquals(0, canvas.addScore(501, "TOP", 3));
        // After 501 went in at row 0 the rows read 501, 500, 400, 350, 300.
        assertEquals(500, canvas.getScore(1, 3));
        assertEquals(350, canvas.getScore(3, 3));
        assertEquals(300, canvas.getScore(4, 3));
        assertEquals("TOP", canvas.getScoreName(0, 3));
    }

    @Test
    public void aTapBetweenFramesReachesUpdateOnceAndNumberKeysKeepToThemselves() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        // A tap is pressed and released inside one press call, yet the cursor still moves exactly
        // once over four frames.
        host.press(Host.DOWN);
        host.frames(3);
        assertEquals(1, ((Integer) host.field("menuIndex")).intValue());

        // Holding number key 2 sets only its own flag and does not count as the up direction.
        host.hold('2');
        assertTrue(host.canvas.key2);
        assertFalse(host.canvas.upPressed);
        host.release('2');
        host.frames(1);
        // One frame after releasing 2 has cleared its flag, so only * is set now.
        host.hold('*');
        assertTrue(host.canvas.keyStar);
        assertFalse(host.canvas.key2);
        host.release('*');
        // Released before any frame saw it: it stays set for one frame.
        assertTrue(host.canvas.keyStar);
        host.frames(1);
        assertFalse(host.canvas.keyStar);
    }

    @Test
    public void aHeldKeyStaysSetFromFrameToFrame() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        // Opens the third main-menu entry and waits for screen 21, where DOWN scrolls.
        host.press(Host.DOWN, 2);
        host.press(Host.SELECT);
        host.until(21, 20);
        host.hold(Host.DOWN);
        // DOWN held for four frames scrolls four steps, one per frame.
        host.frames(4);
        assertEquals(4, ((Integer) host.field("scrollPos")).intValue());
        host.release(Host.DOWN);
        // After release the position stays at 4, because the key is not carried into later frames.
        host.frames(2);
        assertEquals(4, ((Integer) host.field("scrollPos")).intValue());
    }
}
