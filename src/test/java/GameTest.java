/*
 * Plays categories through the real menus with taps, answering rightly or wrongly from Game's
 * fields, and checks counts, points, round end, high-score entry and pause. The static helpers are
 * shared with GameRulesTest: freePlay reaches the category list once, playCategory picks a
 * category and waits out its countdown, waitToAnswer waits for input, and answer picks the keys
 * that each category takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    /** Play > Free play > 1 player > category, through the intro and the countdown. */
    static Game playCategory(Host host, int category) {
        // This needs the wanted category at or past the cursor; a smaller number gives a negative
        // count and no tap.
        host.until(25, 20);
        // The menu keeps its cursor on the category played last.
        host.press(Host.DOWN, category - ((Integer) host.field("menuIndex")).intValue());
        host.press(Host.SELECT);
        host.until(13, 20);
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        // Steps frames until the countdown ends, at most 200, so the game takes input.
        for (int k = 0; k < 200 && host.canvas.countdownActive; k++) {
            host.frames(1);
        }
        Game game = (Game) host.field("game");
        assertEquals(category, game.category);
        return game;
    }

    static Host freePlay() {
        Host host = Host.start();
        host.firstRunToMainMenu();
        // The first main-menu entry, then the second on screen 20 and the first on screen 22.
        host.press(Host.SELECT);
        host.until(20, 20);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.until(22, 20);
        host.press(Host.SELECT);
        return host;
    }

    /** Waits out a shown sequence or first shape. */
    static void waitToAnswer(Host host, Game game) {
        // Returns at once if the game is already past phase 1; the cap keeps a stuck phase from
        // hanging the test.
        for (int k = 0; k < 400 && game.phase == 1; k++) {
            host.frames(1);
        }
    }

    static void typeNumber(Host host, int value) {
        // Taps each decimal digit in turn; for example, 38 is typed as '3' then '8'.
        String digits = Integer.toString(value);
        for (int k = 0; k < digits.length(); k++) {
            host.press(digits.charAt(k));
        }
    }

    /** Answers the question shown, rightly or wrongly, with the keys its category takes. */
    static void answer(Host host, Game game, boolean right) {
        waitToAnswer(host, game);
        switch (game.category) {
            case 2:
            case 3:
                // Keys 1 to 9 give 0 to 8; a wrong choice is the next value around the nine, so an
                // answer of 8 gives key '1'.
                host.press('1' + (right ? game.answer : (game.answer + 1) % 9));
                break;
            case 4:
                // One above the first shown cell, wrapping at nine, so the first key already
                // differs.
                if (!right) {
                    host.press('1' + (game.cells[0] + 1) % 9);
                    break;
                }
                int answers = game.answerCount;
                // Taps the shown cells in order until answerCount rises, which stops at the
                // sequence's length, at most nine keys.
                for (int k = 0; game.answerCount == answers && k < 9; k++) {
                    host.press('1' + game.cells[k]);
                }
                break;
            case 5:
                // RIGHT gives 1, a repeated shape, and LEFT gives 0.
                host.press(right == (game.answer == 1) ? Host.RIGHT : Host.LEFT);
                break;
            default:
                // A wrong number differs by one and stays in 0 to 99: two-digit answers add one
                // except 99, which becomes 98, and single digits wrap, so 9 becomes 0.
                int wrong = game.answer > 9 ? (game.answer == 99 ? 98 : game.answer + 1) : (game.answer + 1) % 10;
                typeNumber(host, right ? game.answer : wrong);
                break;
        }
        // The answer's feedback shows for 16 frames.
        host.frames(20);
    }

    static void checkRightWrongAndTimeOut(Host host, int category) {
        Game game = playCategory(host, category);
        answer(host, game, true);
        assertEquals("category " + category, 1, game.answerCount);
        assertEquals("category " + category, 1, game.correctCount);
        // A quick right answer scores 3 and a wrong one adds nothing.
        assertEquals("category " + category, 3, game.score());
        answer(host, game, false);
        assertEquals("category " + category, 2, game.answerCount);
        assertEquals("category " + category, 1, game.correctCount);
        assertEquals("category " + category, 3, game.score());
        // With no keys for 400 frames at least one question times out; it counts as an answer but
        // not as right.
        host.frames(400);
        assertTrue("category " + category, game.answerCount >= 3);
        assertEquals("category " + category, 1, game.correctCount);
        // Back pauses; yes quits to the category menu.
        host.press(Host.BACK);
        // SELECT on screen 29 quits, and the next playCategory call waits for screen 25.
        host.until(29, 5);
        host.press(Host.SELECT);
    }

    @Test
    public void categoriesZeroToFourCountRightWrongAndTimedOutAnswers() {
        Host host = freePlay();
        // All categories share one host, so each starts from the cursor that the last one left.
        for (int category = 0; category < 5; category++) {
            checkRightWrongAndTimeOut(host, category);
        }
    }

    @Test
    public void categoriesFiveToNineCountRightWrongAndTimedOutAnswers() {
        Host host = freePlay();
        for (int category = 5; category < 10; category++) {
            checkRightWrongAndTimeOut(host, category);
        }
    }

    @Test
    public void theRoundEndsAtTargetAnswersWithTheResult() {
        Host host = freePlay();
        Game game = playCategory(host, 1);
        // Five right answers, then fifteen wrong; the twentieth ends the round, and the five at 3
        // points give 15.
        for (int k = 0; k < 20; k++) {
            answer(host, game, k < 5);
        }
        assertEquals(4, game.phase);
        host.until(26, 5);
        assertEquals(5, game.correctCount);
        assertEquals(15, game.score());
        // Again replays the category, straight to the countdown.
        host.press(Host.BACK);
        host.until(13, 20);
        assertTrue(host.canvas.countdownActive);
        for (int k = 0; k < 200 && host.canvas.countdownActive; k++) {
            host.frames(1);
        }
        game = (Game) host.field("game");
        // Twenty right answers at 3 points each give the 60 that is checked in the table.
        for (int k = 0; k < 20; k++) {
            answer(host, game, true);
        }
        // A good score asks for a name and shows its table, the new row flashing.
        int row = host.enterHighScore();
        assertTrue(row == 0 || row == 1);
        assertEquals(60, host.canvas.getScore(row, 1));
        // The name stays as first offered: "A" padded to five characters.
        assertEquals("A    ", host.canvas.getScoreName(row, 1));
    }

    @Test
    public void slowerRightAnswersEarnFewerPoints() {
        Host host = freePlay();
        Game game = playCategory(host, 0);
        // Waiting 50 frames drops a right answer to 2 points; the next waits 90 and adds only 1,
        // making 3.
        host.frames(50);
        answer(host, game, true);
        assertEquals(2, game.score());
        host.frames(90);
        answer(host, game, true);
        assertEquals(3, game.score());
    }

    @Test
    public void aSequenceGrowsAfterARightOneAndShrinksAfterAWrongOne() {
        Host host = freePlay();
        Game game = playCategory(host, 4);
        waitToAnswer(host, game);
        // The first sequence is three long, so three keys answer it.
        for (int k = 0; k < 3; k++) {
            host.press('1' + game.cells[k]);
        }
        host.frames(20);
        waitToAnswer(host, game);
        assertEquals(1, game.correctCount);
        // The grown sequence is four long and is keyed from this copy.
        int[] shown = (int[]) game.cells.clone();
        for (int k = 0; k < 3; k++) {
            host.press('1' + shown[k]);
        }
        assertEquals("four keys: three are not a whole answer", 1, game.answerCount);
        // A wrong fourth key ends the answer: answerCount rises but correctCount does not.
        host.press('1' + (shown[3] + 1) % 9);
        assertEquals(2, game.answerCount);
        assertEquals(1, game.correctCount);
    }

    @Test
    public void pausingOpensThePromptAndNoResumesWithANewQuestion() throws Exception {
        Host host = freePlay();
        Game game = playCategory(host, 1);
        answer(host, game, true);
        host.frames(30);
        // The host pauses the MIDlet, as when a call comes in.
        org.microemu.MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        // QuizMidlet's pauseApp hands on to the canvas's pause, which shows screen 29.
        assertEquals(29, host.canvas.screenId);
        // BACK answers no and returns to screen 13 with the right answers kept.
        host.press(Host.BACK);
        assertEquals(13, host.canvas.screenId);
        assertEquals(1, game.correctCount);
        host.frames(5);
        // The first answer after the resume, a wrong one, shows the bottom ("wrong") frame.
        answer(host, game, false);
        assertEquals(host.field("okFrameH"), host.field("frameOffset"));
        answer(host, game, true);
        assertEquals(2, game.correctCount);
        // Two right answers at 3 points make 6.
        assertEquals(6, game.score());
    }
}
