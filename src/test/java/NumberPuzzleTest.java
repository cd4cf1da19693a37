/*
 * Tests the number puzzle screen: opening it through the play menu, building puzzles from an index
 * and a difficulty, editing cells, detecting a solved grid, stopping the clock and recording the
 * time with its code. Grids are 81 ints in row-major order, with 0 for an empty cell and a
 * parallel given array. A test-only backtracking solver works out the solution from the shown
 * grid. fillSolution then types that solution in with key presses, using '#' to jump to each empty
 * cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberPuzzleTest {

    /** Play > Number puzzle > difficulty, through the intro. */
    static NumberPuzzle openPuzzle(Host host, int difficulty) {
        host.firstRunToMainMenu();
        host.press(Host.SELECT);
        host.until(20, 20);
        host.press(Host.DOWN, 4);
        host.press(Host.SELECT);
        host.until(39, 20);
        host.press(Host.DOWN, difficulty);
        host.press(Host.SELECT);
        host.until(38, 20);
        // Two SELECT presses close the intro, which the assertion then checks.
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        assertFalse(((Boolean) host.field("introActive")).booleanValue());
        return (NumberPuzzle) host.field("numberPuzzle");
    }

    private static int givens(NumberPuzzle view) {
        int count = 0;
        for (int k = 0; k < 81; k++) {
            count += view.given[k] ? 1 : 0;
        }
        return count;
    }

    /** A backtracking solver for the test's own use. */
    static boolean solve(int[] grid) {
        // Takes the first empty cell, tries digits 1 to 9 and recurses. It resets the cell to 0
        // before returning false, so a failed branch leaves the grid as it was.
        for (int k = 0; k < 81; k++) {
            if (grid[k] != 0) {
                continue;
            }
            for (int digit = 1; digit <= 9; digit++) {
                boolean free = true;
                for (int other = 0; other < 81 && free; other++) {
                    // A cell conflicts if it shares a row, a column or a 3x3 box. k / 27 is the
                    // band of three rows and k % 9 / 3 the stack of three columns, so cell 40 is
                    // in band 1 and stack 1.
                    boolean shared = other / 9 == k / 9 || other % 9 == k % 9
                            || other / 27 == k / 27 && other % 9 / 3 == k % 9 / 3;
                    free = !(shared && grid[other] == digit);
                }
                if (free) {
                    grid[k] = digit;
                    if (solve(grid)) {
                        return true;
                    }
                }
            }
            grid[k] = 0;
            return false;
        }
        // No empty cell was found, so the grid is complete.
        return true;
    }

    /** Fills every empty cell with its solution, jumping from empty cell to empty cell with #. */
    static void fillSolution(Host host, NumberPuzzle view) {
        // Solves a copy, so the view's grid changes only through the key presses below.
        int[] solution = (int[]) view.grid.clone();
        assertTrue(solve(solution));
        // Presses '#' and then a digit once per empty cell, with the digit taken from the solution
        // at the cell the cursor landed on.
        for (int empty = 81 - givens(view); empty > 0; empty--) {
            host.press('#');
            host.press('0' + solution[view.cursor]);
        }
    }

    @Test
    public void theSameIndexAndDifficultyGiveTheSamePuzzle() {
        Host host = Host.start();
        NumberPuzzle view = openPuzzle(host, 1);
        int[] givens = {36, 30, 25};
        for (int level = 0; level < 3; level++) {
            // Index 40 wraps to puzzleIndex 5 (40 − 35). Difficulties 0, 1 and 2 give 36, 30 and
            // 25 given cells.
            view.setPuzzle(40, level);
            assertEquals(5, view.puzzleIndex);
            assertEquals(givens[level], givens(view));
        }
        int[] first = (int[]) view.grid.clone();
        // Index 5 at difficulty 2 rebuilds the same grid as index 40, while index 6 gives a
        // different grid that the solver can still complete.
        view.setPuzzle(5, 2);
        assertEquals(java.util.Arrays.toString(first), java.util.Arrays.toString(view.grid));
        view.setPuzzle(6, 2);
        assertFalse(java.util.Arrays.equals(first, view.grid));
        assertTrue(solve((int[]) view.grid.clone()));
    }

    @Test
    public void givenCellsStayAndAClashIsNotSolved() {
        Host host = Host.start();
        NumberPuzzle view = openPuzzle(host, 0);
        int given = 0;
        while (!view.given[given]) {
            given++;
        }
        int value = view.grid[given];
        // Moves the cursor down to the given cell's row, then right to its column.
        while (view.cursor / 9 != given / 9) {
            host.press(Host.DOWN);
        }
        while (view.cursor != given) {
            host.press(Host.RIGHT);
        }
        // value % 9 + 1 is always a different digit from 1 to 9 (9 becomes 1). The given cell must
        // keep its value anyway.
        host.press('0' + value % 9 + 1);
        host.press('*');
        assertEquals(value, view.grid[given]);

        // Every empty cell filled with one digit: full, but rows repeat it.
        for (int k = 0; k < 81; k++) {
            if (!view.given[k]) {
                host.press('#');
                host.press('5');
            }
        }
        for (int k = 0; k < 81; k++) {
            assertTrue(view.grid[k] != 0);
        }
        assertFalse(view.solved);
        // After the last '#', the cursor is on an editable cell, so '0' empties it.
        host.press('0');
        assertEquals(0, view.grid[view.cursor]);
    }

    @Test
    public void solvingStopsTheClockAndTheTimeGoesIntoTheTableWithItsCode() {
        Host host = Host.start();
        NumberPuzzle view = openPuzzle(host, 0);
        // Sixty frames before solving make the clock show at least 3 seconds.
        host.frames(60);
        fillSolution(host, view);
        assertTrue(view.solved);
        int seconds = view.getSeconds();
        assertTrue(seconds >= 3);
        // Once the puzzle is solved, more frames do not change the time.
        host.frames(100);
        assertEquals(seconds, view.getSeconds());

        assertEquals(0, host.enterHighScore());
        // The time is stored as 9999 − seconds, so a shorter time gives a larger score in table
        // 20.
        assertEquals(9999 - seconds, host.canvas.getScore(0, 20));
        host.press(Host.SELECT);
        host.until(37, 20);
        String[] lines = (String[]) host.field("itemLines");
        assertEquals("Your result code:", lines[0]);
        assertEquals(8, lines[lines.length - 1].length());
    }

    @Test
    public void selectOffersTheNextPuzzleAndBackOffersToQuit() {
        Host host = Host.start();
        NumberPuzzle view = openPuzzle(host, 2);
        int index = view.puzzleIndex;
        // SELECT during a puzzle asks on screen 29. Confirming loads index + 1 modulo 35 at the
        // same difficulty.
        host.press(Host.SELECT);
        host.until(29, 5);
        host.press(Host.SELECT);
        assertEquals(38, host.canvas.screenId);
        assertEquals((index + 1) % 35, view.puzzleIndex);
        assertEquals(2, view.difficulty);
        assertEquals(25, givens(view));

        // BACK at the question returns to the puzzle. BACK again followed by SELECT quits to
        // screen 20.
        host.press(Host.BACK);
        host.until(29, 5);
        host.press(Host.BACK);
        assertEquals(38, host.canvas.screenId);
        host.press(Host.BACK);
        host.until(29, 5);
        host.press(Host.SELECT);
        host.until(20, 20);
    }
}
