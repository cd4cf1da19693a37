/*
 * Drives the quiz through its game modes with simulated key presses, then checks the state it
 * exposes through reflected fields, stored flags and score tables. playMenu reaches screen 20
 * after a first run. newProfile and savedProfile build on it to create a training profile.
 * playRound plays one round on screen 13 until the game's phase is 4. Each test starts its own
 * Host, and a restart keeps the stored flags, so a saved profile can be read back. Flag 10 follows
 * the profile's rank and is 0 once the profile is gone, flag 11 holds a day number, and flags 17
 * to 26 hold the ten category scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {

    /**
     * Selects the first main menu item after a first run and waits for screen 20. Every mode test
     * starts here.
     */
    private static Host playMenu() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        host.press(Host.SELECT);
        host.until(20, 20);
        return host;
    }

    /** Plays the round on screen 13 to its result (26, or 30 after a party's last round): the first rights answers right. */
    private static Game playRound(Host host, int rights) {
        host.until(13, 20);
        // An active introduction is closed with two SELECT presses before the round's countdown
        // begins.
        if (((Boolean) host.field("introActive")).booleanValue()) {
            host.press(Host.SELECT);
            host.press(Host.SELECT);
        }
        // Steps one frame at a time while the countdown runs, stopping after 200 frames so a
        // countdown that never ends cannot stall the loop.
        for (int k = 0; k < 200 && host.canvas.countdownActive; k++) {
            host.frames(1);
        }
        Game game = (Game) host.field("game");
        // Calls answer once per question until phase 4. Because k counts answers, the first rights
        // answers are right and the rest are wrong, however long the round is.
        for (int k = 0; game.phase != 4; k++) {
            GameTest.answer(host, game, k < rights);
        }
        return game;
    }

    private static int intField(Host host, String name) {
        return ((Integer) host.field(name)).intValue();
    }

    /** Training with no profile yet: the introduction, three rounds, the name and the days. */
    private static Host newProfile(int plannedDays) {
        Host host = playMenu();
        // Long enough on the play menu for its hint to scroll over the title bar.
        host.frames(40);
        // With no profile yet, the first play menu item leads to screen 23, the introduction
        // checked below.
        host.press(Host.SELECT);
        host.until(23, 20);
        assertFalse("the introduction keeps its title", ((Boolean) host.field("hasMarquee")).booleanValue());
        // Four introduction pages, with two SELECT presses on each.
        for (int page = 0; page < 4; page++) {
            host.press(Host.SELECT);
            host.press(Host.SELECT);
        }
        int[] pairs = new int[3];
        // Plays three rounds with ten right answers each. category >> 1 gives the category pair,
        // so categories 4 and 5 both give pair 2, and the assertion needs three different pairs.
        for (int round = 0; round < 3; round++) {
            pairs[round] = playRound(host, 10).category >> 1;
            host.press(Host.SELECT);
        }
        assertTrue(pairs[0] != pairs[1] && pairs[0] != pairs[2] && pairs[1] != pairs[2]);
        // On name entry (screen 12), one UP turns the first letter from A to B. SELECT then leads
        // to screen 27 for the planned days.
        host.until(12, 20);
        host.press(Host.UP);
        host.press(Host.SELECT);
        assertEquals(27, host.canvas.screenId);
        // The days are typed as two digits, so 15 becomes '1' then '5'. This only works for values
        // from 0 to 99.
        host.press('0' + plannedDays / 10);
        host.press('0' + plannedDays % 10);
        host.press(Host.SELECT);
        host.until(24, 20);
        return host;
    }

    /** A new profile, saved on leaving its summary: the profile menu shows. */
    private static Host savedProfile() {
        Host host = newProfile(15);
        host.press(Host.BACK);
        host.until(36, 20);
        return host;
    }

    @Test
    public void aNewProfileGetsItsForecastAndLandsInASlot() {
        Host host = newProfile(15);
        // Three rounds of 30 points: rank 2 now; 30 * 15 * 90 gives rank 6, and 5 more days rank 7.
        assertEquals(2, intField(host, "rank"));
        assertEquals(6, intField(host, "projectedRank"));
        assertEquals(5, intField(host, "extraDays"));
        assertTrue(Host.text(host.field("itemLines")).startsWith("If you train as planned you will reach the rank Master"));
        // Two more SELECT presses leave the forecast, and projectedRank drops back to 0.
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        assertEquals(0, intField(host, "projectedRank"));
        host.press(Host.BACK);
        host.until(36, 20);
        // Saving stores the rank in flag 10 and the name's first letter in flag 12. That letter is
        // 'B' from the single UP at name entry.
        assertEquals(2, host.canvas.readFlag(10));
        assertEquals('B', host.canvas.readFlag(12));
        host.stop();
        // After a restart, flag 10 still holds the saved rank.
        host = Host.restart();
        assertEquals(2, host.canvas.readFlag(10));
    }

    @Test
    public void continuingTrainingAddsToTheCategoryAndRaisesTheRank() {
        Host host = savedProfile();
        // Every category at rank 2's target but one, which is one short of the cap.
        for (int k = 0; k < 10; k++) {
            host.canvas.writeFlag(17 + k, QuizCanvas.LEVEL_TARGETS[2]);
        }
        // Category 4 is set one point below LEVEL_TARGETS[7]. Three right answers, at three points
        // each as in the other tests, would pass it, so the equality shows the score is capped.
        host.canvas.writeFlag(17 + 4, QuizCanvas.LEVEL_TARGETS[7] - 1);
        // Opening the saved profile takes the rank from the category flags just written, giving 3
        // instead of 2.
        host.press(Host.SELECT);
        host.until(24, 20);
        assertEquals(3, intField(host, "rank"));
        host.press(Host.SELECT);
        host.until(25, 20);
        // Moves down from the current cursor to item 4, which is category 4.
        host.press(Host.DOWN, 4 - intField(host, "menuIndex"));
        host.press(Host.SELECT);
        playRound(host, 3);
        host.press(Host.SELECT);
        host.until(25, 20);
        int[] scores = (int[]) host.field("categoryScores");
        assertEquals(QuizCanvas.LEVEL_TARGETS[7], scores[4]);
        host.press(Host.BACK);
        host.until(24, 20);
        host.press(Host.BACK);
        host.until(36, 20);
        // Leaving saves both the new rank and the capped category 4 score, which is flag 21.
        assertEquals(3, host.canvas.readFlag(10));
        assertEquals(QuizCanvas.LEVEL_TARGETS[7], host.canvas.readFlag(17 + 4));
    }

    @Test
    public void statisticsShowThreeChartPagesAndDeleteFreesTheSlot() {
        Host host = savedProfile();
        // Writes category scores 85 and 169 to flags 17 and 18. The chart pages show them scaled
        // in different ways.
        host.canvas.writeFlag(17, 85);
        host.canvas.writeFlag(18, 169);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(35, 20);
        int[] values = (int[]) host.field("chartValues");
        assertEquals(50, values[0]);
        assertEquals(100, values[1]);
        // The second page scales each score against LEVEL_TARGETS[7] with integer division.
        host.press(Host.SELECT);
        values = (int[]) host.field("chartValues");
        assertEquals(85 * 100 / QuizCanvas.LEVEL_TARGETS[7], values[0]);
        // The third page has five values instead of one per category.
        host.press(Host.SELECT);
        values = (int[]) host.field("chartValues");
        assertEquals(5, values.length);
        assertEquals(75, values[0]);
        // Moving past the last page leaves menuIndex at 100.
        host.press(Host.SELECT);
        assertEquals(100, intField(host, "menuIndex"));
        host.press(Host.BACK);
        host.until(36, 20);
        // The third profile menu item leads to confirmation screen 29. Confirming returns to
        // screen 20 with flag 10 cleared.
        host.press(Host.DOWN, 2);
        host.press(Host.SELECT);
        assertEquals(29, host.canvas.screenId);
        host.press(Host.SELECT);
        host.until(20, 20);
        assertEquals(0, host.canvas.readFlag(10));
    }

    @Test
    public void aProfileUnusedForOverNinetyDaysIsOfferedForAReset() {
        Host host = savedProfile();
        // Counts whole days since the epoch, the unit that flag 11 is compared in here.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        // A profile last used exactly 90 days ago opens normally on screen 24. At 91 days,
        // selecting it offers the reset on screen 29 instead.
        host.canvas.writeFlag(11, today - 90);
        host.press(Host.SELECT);
        host.until(24, 20);
        host.press(Host.BACK);
        host.until(36, 20);
        host.canvas.writeFlag(11, today - 91);
        host.press(Host.SELECT);
        assertEquals(29, host.canvas.screenId);
        assertTrue(Host.text(host.field("itemLines")).startsWith("This profile was not used for over 90 days"));
        // Accepting the reset frees the slot, so flag 10 reads 0.
        host.press(Host.SELECT);
        host.until(20, 20);
        assertEquals(0, host.canvas.readFlag(10));
    }

    @Test
    public void twoPlayersPlayTheSameCategoryInTurn() {
        Host host = playMenu();
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(22, 20);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(25, 20);
        // Seven DOWN presses pick category 7, which both players then play.
        host.press(Host.DOWN, 7);
        host.press(Host.SELECT);
        assertEquals(7, playRound(host, 4).category);
        host.press(Host.SELECT);
        assertEquals(7, playRound(host, 2).category);
        host.press(Host.SELECT);
        host.until(30, 20);
        int[] scores = (int[]) host.field("playerScores");
        int[] mistakes = (int[]) host.field("playerMistakes");
        // Right answers score three points each, so 4 right give 12 and 2 right give 6. Mistakes
        // of 16 and 18 mean each round had 20 answers.
        assertEquals(12, scores[0]);
        assertEquals(6, scores[1]);
        assertEquals(16, mistakes[0]);
        assertEquals(18, mistakes[1]);
    }

    @Test
    public void partyPlayersEachPlayEveryRoundAndTheCategoryMovesOn() {
        Host host = playMenu();
        host.press(Host.DOWN, 2);
        host.press(Host.SELECT);
        host.until(31, 20);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(12, 20);
        for (int player = 0; player < 3; player++) {
            // Player n presses UP n+1 times, so the first letters become B, C and D.
            host.press(Host.UP, player + 1);
            host.press(Host.SELECT);
        }
        host.until(32, 20);
        host.press(Host.SELECT);
        int[] categories = new int[6];
        for (int turn = 0; turn < 6; turn++) {
            // Six turns are two rounds of three players. Only player 1 (turn % 3 == 1) answers
            // right, twice per round, for 2 × 2 × 3 = 12 points.
            categories[turn] = playRound(host, turn % 3 == 1 ? 2 : 0).category;
            // The last turn gets no SELECT, so the result screen 30 can be checked where the round
            // left it.
            if (turn < 5) {
                host.press(Host.SELECT);
            }
        }
        assertEquals(30, host.canvas.screenId);
        // Turns 0 to 2 share one category, and turn 3 moves to the next one, wrapping from 9 back
        // to 0.
        assertEquals(categories[0], categories[2]);
        assertEquals((categories[0] + 1) % 10, categories[3]);
        String[] names = (String[]) host.field("playerNames");
        assertEquals("BAAAA", names[0]);
        assertEquals("DAAAA", names[2]);
        int[] scores = (int[]) host.field("playerScores");
        assertEquals(12, scores[1]);
        assertEquals(1, intField(host, "digit"));
    }

    @Test
    public void challengeRoundsAreFiveTimesLongerWithTheirOwnTablesAndCode() {
        Host host = playMenu();
        host.press(Host.DOWN, 3);
        host.press(Host.SELECT);
        host.until(25, 20);
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.press(Host.DOWN, 2);
        host.press(Host.SELECT);
        // Seventy right answers out of 100 give 210 points at three each. A 100-answer round is
        // five 20-answer rounds.
        Game game = playRound(host, 70);
        assertEquals(100, game.answerCount);
        // enterHighScore returns the row the result went into. The challenge score is read from
        // table 12.
        int row = host.enterHighScore();
        assertEquals(210, host.canvas.getScore(row, 12));
        host.press(Host.SELECT);
        host.until(37, 20);
        String[] lines = (String[]) host.field("itemLines");
        // The last line on screen 37 is an eight-character code.
        assertEquals(8, lines[lines.length - 1].length());
    }

    @Test
    public void highScoresListTheCategoryChallengeAndPuzzleTables() {
        Host host = playMenu();
        host.press(Host.DOWN, 5);
        host.press(Host.SELECT);
        host.until(33, 20);
        assertEquals(12, ((String[]) host.field("menuItems")).length);
        host.press(Host.DOWN, 2);
        // The third high score item opens table 2 on screen 11.
        host.press(Host.SELECT);
        host.until(11, 20);
        assertEquals(2, intField(host, "scoreTable"));
        host.press(Host.BACK);
        host.until(33, 20);
        // Eight more DOWN presses reach item 10. It opens a ten-item list on the same screen, and
        // that list's first entry shows gameMode 5.
        host.press(Host.DOWN, 8);
        host.press(Host.SELECT);
        host.until(33, 20);
        assertEquals(10, ((String[]) host.field("menuItems")).length);
        host.press(Host.SELECT);
        host.until(11, 20);
        assertEquals(5, intField(host, "gameMode"));
        host.press(Host.BACK);
        host.until(33, 20);
        // BACK from the ten-item list returns to the main list with the cursor on item 10. The
        // next item there shows gameMode 8.
        host.press(Host.BACK);
        host.until(33, 20);
        assertEquals(10, intField(host, "menuIndex"));
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(11, 20);
        assertEquals(8, intField(host, "gameMode"));
    }
}
