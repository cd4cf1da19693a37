/*
 * Builds a 9 x 9 number puzzle from a seeded shuffle of a fixed valid pattern, lets the player
 * move a wrapping cursor and fill or clear cells from the keypad, counts frames as a clock, and
 * draws the board with given, entered and clashing digits from separate sheets. setup stores the
 * images; setPuzzle must run before update or paint to fill grid and given; update is then called
 * once per frame until solved is set. A cell clashes when the same digit sits elsewhere in its
 * row, column or box, and the puzzle is solved once every cell is filled and none clashes.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The timed number puzzle of screen 38: a 9 x 9 grid to fill so that no row, column or 3 x 3 box
 * repeats a digit, against the clock.
 */
public final class NumberPuzzle {

    /**
     * Puzzle numbers repeat modulo 35, so 35 builds the same puzzle as 0.
     */
    private static final int PUZZLE_COUNT = 35;
    /** Givens left for easy, medium and hard. */
    private static final int[] GIVENS = {36, 30, 25};

    public boolean solved;
    public int puzzleIndex;
    public int difficulty;

    private QuizCanvas canvas;
    private Image boardImage;
    private Image cursorImage;
    private Image markImage;
    private Image givenImage;
    private Image digitImage;
    private Image clashImage;
    private Image headerImage;

    /** The cells row by row, 0 where empty. */
    int[] grid = new int[81];
    /**
     * True for cells the puzzle fixed; these cannot be written and use the given sheet.
     */
    boolean[] given = new boolean[81];
    /**
     * Selected cell as row * 9 + column.
     */
    int cursor;
    /**
     * Frames played since setPuzzle; stops once solved.
     */
    private int clock;

    public NumberPuzzle(QuizCanvas canvas) {
        this.canvas = canvas;
    }

    public void setup(Image board, Image cell, Image mark, Image givenDigits, Image digits, Image clash,
            Image header) {
        boardImage = board;
        cursorImage = cell;
        markImage = mark;
        givenImage = givenDigits;
        digitImage = digits;
        clashImage = clash;
        headerImage = header;
    }

    /**
     * Builds the puzzle numbered puzzle modulo 35: a full grid from a base pattern, shuffled by a
     * Random seeded from the index, then emptied by the same Random down to the difficulty's
     * givens.
     */
    public void setPuzzle(int puzzle, int level) {
        puzzleIndex = puzzle % PUZZLE_COUNT;
        difficulty = level;
        // A seeded Random repeats its draws, so each index and level always yield the same puzzle.
        Random random = new Random(puzzleIndex);
        int[] digits = shuffled(random, 9);
        int[] rows = lineOrder(random);
        int[] columns = lineOrder(random);
        for (int k = 0; k < 81; k++) {
            int row = rows[k / 9];
            // The pattern shifts each row by 3, plus 1 at each new band, which keeps rows, columns
            // and boxes free of repeats; permuting the digits, the lines within bands and the
            // bands keeps that. Example: pattern row 4, column 2 gives (12 + 1 + 2) % 9 = 6, so
            // digits[6] + 1.
            grid[k] = digits[(row * 3 + row / 3 + columns[k % 9]) % 9] + 1;
            given[k] = true;
        }
        // Blanks random cells, skipping ones already blank, until the level's givens remain: 45,
        // 51 or 56 blanks for levels 0, 1 and 2; level must be 0..2.
        for (int filled = 81; filled > GIVENS[level];) {
            int k = random.nextInt(81);
            if (given[k]) {
                given[k] = false;
                grid[k] = 0;
                filled--;
            }
        }
        clock = 0;
        solved = false;
        // Cell 40 is the centre, row 4 column 4.
        cursor = 40;
    }

    private static int[] shuffled(Random random, int count) {
        int[] order = new int[count];
        for (int k = 0; k < count; k++) {
            order[k] = k;
        }
        for (int k = count - 1; k > 0; k--) {
            int other = random.nextInt(k + 1);
            int swap = order[k];
            order[k] = order[other];
            order[other] = swap;
        }
        return order;
    }

    /** Rows (or columns) swapped within their bands, and the bands swapped. */
    private static int[] lineOrder(Random random) {
        int[] bands = shuffled(random, 3);
        int[] order = new int[9];
        for (int band = 0; band < 3; band++) {
            int[] inner = shuffled(random, 3);
            for (int k = 0; k < 3; k++) {
                order[band * 3 + k] = bands[band] * 3 + inner[k];
            }
        }
        return order;
    }

    /**
     * One frame: the clock runs until solved; arrows move the cursor, wrapping; 1..9 write into a
     * cell that is not given, 0 and * clear it; # jumps to the next empty cell. Returns false
     * when a key was used.
     */
    public boolean update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean key0,
            boolean key1, boolean key2, boolean key3, boolean key4, boolean key5, boolean key6, boolean key7,
            boolean key8, boolean key9, boolean pound, boolean star) {
        if (solved) {
            return true;
        }
        // Ticks before input is handled, so frames with key presses count too.
        clock++;
        int row = cursor / 9;
        int column = cursor % 9;
        if (left || right || up || down) {
            // Adding 9 before the modulo keeps it non-negative: column 0 moved left becomes 8;
            // opposite keys cancel out.
            column = (column + (right ? 1 : 0) - (left ? 1 : 0) + 9) % 9;
            row = (row + (down ? 1 : 0) - (up ? 1 : 0) + 9) % 9;
            cursor = row * 9 + column;
            return false;
        }
        if (pound) {
            // Searches forward from the cell after the cursor, wrapping past 80; with no empty
            // cell the cursor stays.
            for (int k = 1; k < 81; k++) {
                if (grid[(cursor + k) % 81] == 0) {
                    cursor = (cursor + k) % 81;
                    break;
                }
            }
            return false;
        }
        boolean[] keys = {key0, key1, key2, key3, key4, key5, key6, key7, key8, key9};
        // Star clears (0) unless a digit is also held; the highest held digit wins, and 0 clears
        // as well.
        int value = star ? 0 : -1;
        for (int k = 0; k < 10; k++) {
            if (keys[k]) {
                value = k;
            }
        }
        if (value < 0) {
            return true;
        }
        // A key on a given cell is still consumed but changes nothing.
        if (!given[cursor]) {
            grid[cursor] = value;
            checkSolved();
        }
        return false;
    }

    private void checkSolved() {
        for (int k = 0; k < 81; k++) {
            // Any full grid without clashes counts, not only the one setPuzzle started from.
            if (grid[k] == 0 || clashes(k)) {
                return;
            }
        }
        solved = true;
    }

    /** True where another cell of the same row, column or box holds the same digit. */
    private boolean clashes(int index) {
        int value = grid[index];
        int row = index / 9;
        int column = index % 9;
        for (int k = 0; k < 81; k++) {
            int r = k / 9;
            int c = k % 9;
            // Same box when both the row and the column fall in the same third.
            boolean shared = r == row || c == column || r / 3 == row / 3 && c / 3 == column / 3;
            // Empty cells never clash.
            if (k != index && shared && value != 0 && grid[k] == value) {
                return true;
            }
        }
        return false;
    }

    /** Whole seconds played (20 frames a second). */
    public int getSeconds() {
        return clock / 20;
    }

    public void paint(Graphics g) {
        int width = canvas.width;
        g.setClip(0, 0, width, canvas.height);
        canvas.drawGradient(g, 0, canvas.height, 16514043, 13421772, true);
        int top = 0;
        if (headerImage != null) {
            g.drawImage(headerImage, width - headerImage.getWidth() >> 1, 0, 20);
            top = headerImage.getHeight();
        }
        int seconds = getSeconds();
        // mm:ss with zero padding: 125 seconds shows 02:05.
        String time = (seconds / 60 < 10 ? "0" : "") + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
        canvas.drawText(g, time, width - canvas.measureText(time, -1, true) >> 1, top - canvas.smallLineHeight >> 1, -1,
                0, 0, 0);
        g.setClip(0, 0, width, canvas.height);
        int cell = boardImage.getWidth() / 9;
        int boardX = width - boardImage.getWidth() >> 1;
        // The board is centred vertically between the header and the canvas's bottom area.
        int boardY = top + (canvas.height - canvas.bottomHeight - top - boardImage.getHeight() >> 1);
        g.drawImage(boardImage, boardX, boardY, 20);
        for (int k = 0; k < 9; k++) {
            // Marks every cell of the cursor's row and column before the cursor image, so the
            // cursor stays on top.
            g.drawImage(markImage, boardX + k * cell, boardY + cursor / 9 * cell, 20);
            g.drawImage(markImage, boardX + cursor % 9 * cell, boardY + k * cell, 20);
        }
        g.drawImage(cursorImage, boardX + cursor % 9 * cell, boardY + cursor / 9 * cell, 20);
        g.setColor(canvas.colorText);
        // Lines at 0, 3, 6 and 9 cells outline the boxes.
        for (int k = 0; k <= 9; k += 3) {
            g.drawLine(boardX + k * cell, boardY, boardX + k * cell, boardY + 9 * cell);
            g.drawLine(boardX, boardY + k * cell, boardX + 9 * cell, boardY + k * cell);
        }
        for (int k = 0; k < 81; k++) {
            if (grid[k] == 0) {
                continue;
            }
            // Given digits use their own sheet, and entered digits that clash use the clash sheet.
            Image sheet = given[k] ? givenImage : clashes(k) ? clashImage : digitImage;
            int frameWidth = sheet.getWidth() / 9;
            int x = boardX + k % 9 * cell + (cell - frameWidth >> 1);
            int y = boardY + k / 9 * cell + (cell - sheet.getHeight() >> 1);
            g.setClip(x, y, frameWidth, sheet.getHeight());
            // The clip shows only frame grid[k] - 1 of the 9-frame sheet.
            g.drawImage(sheet, x - (grid[k] - 1) * frameWidth, y, 20);
        }
        g.setClip(0, 0, width, canvas.height);
    }
}
