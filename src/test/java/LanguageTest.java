/*
 * Reads each language bundle with the canvas's own reader to check that it holds every wanted text
 * id and that every letter has a width in both fonts. It also walks the first-run menus in one
 * language to check that the choice shows in the menus and survives a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

    /** Every text id that QuizCanvas reads (the project's list of texts). */
    private static final String IDS = "1 2 4 5 6 11 12 14-22 29-45 56-68 71-73 75-138 140-157";

    /**
     * Expands IDS into a 256-entry table; a single id such as "11" is a range whose two ends are
     * itself, while "14-22" marks 14 through 22.
     */
    private static boolean[] wantedIds() {
        boolean[] wanted = new boolean[256];
        String[] ranges = IDS.split(" ");
        for (int k = 0; k < ranges.length; k++) {
            String[] ends = ranges[k].split("-");
            int last = Integer.parseInt(ends[ends.length - 1]);
            for (int id = Integer.parseInt(ends[0]); id <= last; id++) {
                wanted[id] = true;
            }
        }
        return wanted;
    }

    @Test
    public void everyBundleHoldsEveryTextInLettersTheFontsDraw() {
        Host host = Host.start();
        host.until(4, 200);
        String[] languages = {"EN", "FR", "DE", "ES", "PT", "IT"};
        for (int language = 0; language < languages.length; language++) {
            boolean[] missing = wantedIds();
            DataReader bundle = host.canvas.openReader("T_" + languages[language]);
            // The first byte, read unsigned, is the entry count; each entry is a byte, the id
            // byte, another byte and then the text.
            int count = bundle.readByte() & 0xff;
            for (int n = 0; n < count; n++) {
                bundle.readByte();
                int id = bundle.readByte() & 0xff;
                bundle.readByte();
                String text = bundle.readString();
                // A found id is struck off; ids that are read but not wanted pass.
                missing[id] = false;
                for (int k = 0; k < text.length(); k++) {
                    String letter = text.substring(k, k + 1);
                    // A letter must be below 256 and, unless it is a space, measure wider than
                    // zero with the last argument both true and false.
                    assertTrue(languages[language] + " " + id + " " + letter, letter.charAt(0) < 256 && (letter.equals(" ")
                            || host.canvas.measureText(letter, 0, true) > 0 && host.canvas.measureText(letter, 0, false) > 0));
                }
            }
            // Ids never wanted start false, so only a wanted id that is missing fails.
            for (int id = 0; id < 256; id++) {
                assertTrue(languages[language] + " lacks " + id, !missing[id]);
            }
        }
    }

    @Test
    public void theLanguageChosenShowsInTheMenusAndIsKept() {
        Host host = Host.start();
        host.until(2, 400);
        // Two DOWN taps reach the third language, whose texts the checks below read.
        host.press(Host.DOWN, 2);
        host.press(Host.SELECT);
        host.until(6, 20);
        assertEquals("Aus", ((String[]) host.field("menuItems"))[1]);
        host.press(Host.SELECT);
        host.until(34, 20);
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.until(8, 20);
        assertEquals("Spielen", ((String[]) host.field("menuItems"))[0]);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(10, 20);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(2, 20);
        // The menu starts on the language in use.
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(10, 20);
        assertEquals("Idioma", ((String[]) host.field("menuItems"))[1]);
        host.stop();

        host = Host.restart();
        host.until(6, 400);
        // The language menu started on index 2, and one DOWN chose index 3, whose texts are
        // Spanish; readFlag(2) returns that index after the restart.
        assertEquals(3, host.canvas.readFlag(2));
        assertEquals("Apagado", ((String[]) host.field("menuItems"))[1]);
    }
}
