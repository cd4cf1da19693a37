/*
 * Plays one category at a time in free play, then reads Game's public fields after each question
 * times out to check that the stored answer follows from the shown cells. The target of answers is
 * set too high for the round to end. Each check runs over many questions, so random generation
 * meets its different cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that decide the right answer, checked over many questions of the game that
 * QuizCanvas builds for each category.
 */
public class GameRulesTest {

    /**
     * Questions checked per category; the tests that need both outcomes, such as a repeated shape
     * or a falling series, rely on this many to see each one.
     */
    private static final int QUESTIONS = 60;

    /** Lets the question time out, so that the game asks the next one. */
    private static void nextQuestion(Game game) {
        // A timeout shows as answerCount rising; with all fifteen input flags false, no key takes
        // part.
        int answers = game.answerCount;
        while (game.answerCount == answers) {
            game.update(false, false, false, false, false, false, false, false, false, false, false, false, false,
                    false, false);
        }
    }

    private static Game play(int category) {
        Host host = GameTest.freePlay();
        Game game = GameTest.playCategory(host, category);
        GameTest.waitToAnswer(host, game);
        // Far above 60, so the round cannot end mid-test.
        game.targetAnswers = 1000;
        return game;
    }

    @Test
    public void sameShapeIsRightOnlyWhenTheShapeRepeats() {
        Game game = play(5);
        int same = 0;
        for (int k = 0; k < QUESTIONS; k++) {
            // The first cell is read before the next question so that it can be compared with the
            // new shape.
            int before = game.cells[0];
            nextQuestion(game);
            assertEquals(game.cells[0] == before ? 1 : 0, game.answer);
            same += game.answer;
        }
        // Both outcomes must occur, so an answer that is always 0 or always 1 fails.
        assertTrue(same > 0 && same < QUESTIONS);
    }

    @Test
    public void cubesCountEveryCubeOfEveryColumn() {
        Game game = play(6);
        for (int k = 0; k < QUESTIONS; k++) {
            nextQuestion(game);
            // For example, columns of 2, 3 and 1 cubes give an answer of 6.
            assertTrue(game.cellCount >= 1 && game.cellCount <= 4);
            int total = 0;
            for (int column = 0; column < game.cellCount; column++) {
                assertTrue(game.cells[column] >= 1 && game.cells[column] <= 4);
                total += game.cells[column];
            }
            assertEquals(total, game.answer);
        }
    }

    @Test
    public void digitCountCountsTheTargetInTheWholeGrid() {
        Game game = play(7);
        for (int k = 0; k < QUESTIONS; k++) {
            nextQuestion(game);
            int[] counts = new int[10];
            for (int cell = 0; cell < 16; cell++) {
                // Each of the sixteen cells holds a digit from 0 to 9, and the target must appear
                // at least once.
                counts[game.cells[cell]]++;
            }
            assertEquals(counts[game.target], game.answer);
            assertTrue(game.answer > 0);
        }
    }

    @Test
    public void seriesAsksTheNextNumberOfAConstantStepWithinZeroToNinetyNine() {
        Game game = play(8);
        boolean down = false;
        for (int k = 0; k < QUESTIONS; k++) {
            nextQuestion(game);
            // For example, 10, 17, 24, 31 give a step of 7 and an answer of 38.
            int step = game.cells[1] - game.cells[0];
            assertTrue(step != 0);
            for (int n = 1; n < 4; n++) {
                assertEquals(step, game.cells[n] - game.cells[n - 1]);
            }
            assertEquals(game.cells[3] + step, game.answer);
            assertTrue(game.cells[0] >= 0 && game.cells[0] <= 99 && game.answer >= 0 && game.answer <= 99);
            down |= step < 0;
        }
        // At least one falling series must appear across the questions.
        assertTrue(down);
    }

    @Test
    public void diceShowAStandardDieAndAskTheHiddenFaces() {
        // The corners of a standard die, each read counterclockwise: top, left, right.
        int[][] corners = {{1, 2, 3}, {1, 3, 5}, {1, 5, 4}, {1, 4, 2}, {6, 3, 2}, {6, 5, 3}, {6, 4, 5}, {6, 2, 4}};
        // The shown faces must match a corner in one of its three rotations, so a mirror-image
        // order fails.
        Game game = play(9);
        for (int k = 0; k < QUESTIONS; k++) {
            nextQuestion(game);
            int top = game.cells[0];
            int left = game.cells[1];
            int right = game.cells[2];
            boolean real = false;
            for (int c = 0; c < corners.length; c++) {
                for (int turn = 0; turn < 3; turn++) {
                    real |= corners[c][turn] == top && corners[c][(turn + 1) % 3] == left
                            && corners[c][(turn + 2) % 3] == right;
                }
            }
            assertTrue(top + " " + left + " " + right, real);
            // Opposite faces sum to 7, so all six sum to 21; for example, 1, 2 and 3 shown leave
            // 15 hidden.
            assertEquals(21 - top - left - right, game.answer);
        }
    }
}
