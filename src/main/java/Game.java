/*
 * Generates and scores the questions of one quiz round in ten kinds chosen by category 0..9: sums
 * and differences, products, finding a digit's place, an odd shape, repeating a shown sequence,
 * comparing a shape with the one before, counting blocks, counting a digit, continuing a series
 * and summing a die's hidden faces. setup stores the images and calls reset, which calls
 * startRound; after that update is called once per frame with the key flags and paint draws the
 * current state. newQuestion fills cells, target and answer, which update checks keys against and
 * paint draws from. answered advances the counts and either ends the round or starts the next
 * question.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board of a round (screen 13): one question at a time under a running time bar. Every
 * answer, and every question whose time runs out, counts; a right one earns 3, 2 or 1 points by
 * the third of the bar it came in. The round is over (phase 4) at targetAnswers answers.
 */
public final class Game {

    /** Frames a question's time bar lasts. */
    private static final int QUESTION_TIME = 120;
    /** Frames a key stays lit while a sequence shows, and a first shape is shown. */
    private static final int SHOW_TIME = 12;
    /**
     * Dark frames between two lit keys of a sequence, so each step takes SHOW_TIME + SHOW_GAP = 16
     * frames.
     */
    private static final int SHOW_GAP = 4;

    /**
     * Answers of any kind, right, wrong or timed out, after which answered sets phase 4.
     */
    public int targetAnswers = 20;
    public int answerCount;
    public int correctCount;
    /** 0 answering, 1 showing (a sequence, or the first shape), 4 the round is over. */
    public int phase;
    /**
     * Picks the question kind 0..9 in newQuestion, update and paint.
     */
    public int category;

    private QuizCanvas canvas;
    private Image titleImage;
    private Image barImage;
    private Image altImage;
    private Image sheetImage;
    private Image extraImage;
    private Image extra2Image;

    private int points;
    /**
     * Frames left on the bar, counting down from QUESTION_TIME; sets both the points a right
     * answer earns and the bar's drawn width.
     */
    private int timeLeft;
    /**
     * Frames spent in phase 1; decides when showing ends and which sequence key is lit.
     */
    private int showTimer;
    /** The right answer: a number, a place 0..8, or for Same shape 1 (same) or 0 (not). */
    int answer;
    private int typed;
    private int typedDigits;
    /** The question: operands, grid cells, columns, the series or the die's visible faces. */
    int[] cells = new int[16];
    int cellCount;
    int target;
    private char operator;
    /**
     * The shape a Same shape question is compared against: the last shown cells[0].
     */
    private int previousShape;
    /**
     * Length of the next sequence, moved by one per answer within 3..9; reset returns it to 3.
     */
    private int sequenceLength = 3;
    /**
     * Keys of the shown sequence matched so far.
     */
    private int repeated;

    public Game(QuizCanvas canvas) {
        this.canvas = canvas;
    }

    public void setup(Image title, Image bar, Image alt, Image sheet, int category) {
        setup(title, bar, alt, sheet, null, null, category);
    }

    public void setup(Image title, Image bar, Image alt, Image sheet, Image extra, int category) {
        setup(title, bar, alt, sheet, extra, null, category);
    }

    public void setup(Image title, Image bar, Image alt, Image sheet, Image extra, Image extra2, int category) {
        titleImage = title;
        barImage = bar;
        altImage = alt;
        sheetImage = sheet;
        extraImage = extra;
        extra2Image = extra2;
        this.category = category;
        // Begins from zero points with the new category's first question.
        reset(0);
    }

    /**
     * Starts the round again from startPoints points, with no answers yet.
     */
    public void reset(int startPoints) {
        answerCount = 0;
        correctCount = 0;
        points = startPoints;
        phase = 0;
        sequenceLength = 3;
        startRound();
    }

    /**
     * A new question with a full time bar; the counts are kept. Same shape shows its first
     * shape again, since the one before may be forgotten.
     */
    public void startRound() {
        // Same shape needs a shape to compare with before its first question, so a random one is
        // shown in phase 1 and update later calls newQuestion.
        if (category == 5) {
            previousShape = canvas.randomInt(6);
            cells[0] = previousShape;
            timeLeft = QUESTION_TIME;
            phase = 1;
            showTimer = 0;
            return;
        }
        newQuestion();
    }

    public int score() {
        return points;
    }

    private void newQuestion() {
        phase = 0;
        timeLeft = QUESTION_TIME;
        typed = 0;
        typedDigits = 0;
        cellCount = 0;
        switch (category) {
            case 0:
                // Addition picks the sum first and splits it, so operands and answer stay in
                // 0..99; subtraction picks the second operand no larger than the first, so the
                // answer is never negative.
                if (canvas.randomInt(2) == 0) {
                    answer = canvas.randomInt(100);
                    cells[0] = canvas.randomInt(answer + 1);
                    cells[1] = answer - cells[0];
                    operator = '+';
                } else {
                    cells[0] = canvas.randomInt(100);
                    cells[1] = canvas.randomInt(cells[0] + 1);
                    answer = cells[0] - cells[1];
                    operator = '-';
                }
                break;
            case 1:
                // Both factors are 2..9, so answers run 4..81.
                cells[0] = 2 + canvas.randomInt(8);
                cells[1] = 2 + canvas.randomInt(8);
                answer = cells[0] * cells[1];
                operator = 'x';
                break;
            case 2:
                // The digits 1..9 in shuffled places; the answer is the place of the target.
                for (int k = 0; k < 9; k++) {
                    cells[k] = k + 1;
                }
                // Unbiased shuffle: each place k swaps with a random place 0..k.
                for (int k = 8; k > 0; k--) {
                    int other = canvas.randomInt(k + 1);
                    int swap = cells[k];
                    cells[k] = cells[other];
                    cells[other] = swap;
                }
                // Keys 1..9 later answer places 0..8, so the answer is the index where target
                // landed.
                target = 1 + canvas.randomInt(9);
                for (int k = 0; k < 9; k++) {
                    if (cells[k] == target) {
                        answer = k;
                    }
                }
                break;
            case 3: {
                int common = canvas.randomInt(6);
                // Adding 1..5 modulo 6 never returns common, so exactly one cell differs. Example:
                // common 4 and a draw of 3 give (4 + 1 + 3) % 6 = 2.
                int odd = (common + 1 + canvas.randomInt(5)) % 6;
                answer = canvas.randomInt(9);
                for (int k = 0; k < 9; k++) {
                    cells[k] = k == answer ? odd : common;
                }
                break;
            }
            case 4:
                // A sequence of places, no place twice in a row; shown first, then repeated.
                for (int k = 0; k < sequenceLength; k++) {
                    // Draws again while a place equals the one before, so two consecutive lit keys
                    // always differ.
                    do {
                        cells[k] = canvas.randomInt(9);
                    } while (k > 0 && cells[k] == cells[k - 1]);
                }
                cellCount = sequenceLength;
                repeated = 0;
                showTimer = 0;
                // The sequence is shown in phase 1 before keys count; update switches to answering
                // once every step has been shown.
                phase = 1;
                break;
            case 5:
                // Half the time the shape repeats; otherwise any of six is drawn, which can still
                // match, so answer comes from the comparison rather than the branch.
                previousShape = cells[0];
                cells[0] = canvas.randomInt(2) == 0 ? previousShape : canvas.randomInt(6);
                answer = cells[0] == previousShape ? 1 : 0;
                break;
            case 6:
                // One to four columns of one to four blocks each; the answer is the total, 1..16.
                cellCount = 1 + canvas.randomInt(4);
                answer = 0;
                for (int k = 0; k < cellCount; k++) {
                    cells[k] = 1 + canvas.randomInt(4);
                    answer += cells[k];
                }
                break;
            case 7:
                for (int k = 0; k < 16; k++) {
                    cells[k] = canvas.randomInt(10);
                }
                // The target is taken from the grid itself, so it appears at least once and the
                // answer is 1..16.
                target = cells[canvas.randomInt(16)];
                answer = 0;
                for (int k = 0; k < 16; k++) {
                    if (cells[k] == target) {
                        answer++;
                    }
                }
                break;
            case 8: {
                // Five numbers with a constant step, all 0..99: four are shown, the fifth is asked.
                int step = 1 + canvas.randomInt(9);
                // start is at most 99 - 4 * step, so start + 4 * step stays within 99. Example:
                // step 3, start 10 gives 10, 13, 16, 19 and answer 22.
                int start = canvas.randomInt(100 - 4 * step);
                if (canvas.randomInt(2) == 0) {
                    step = -step;
                    // Mirroring start keeps a falling run within 0..99: start 10 becomes 89,
                    // giving 89, 86, 83, 80 and answer 77.
                    start = 99 - start;
                }
                for (int k = 0; k < 4; k++) {
                    cells[k] = start + k * step;
                }
                answer = start + 4 * step;
                break;
            }
            case 9:
                rollDie();
                break;
            default:
                break;
        }
    }

    /**
     * Turns a real die: faces 1, 2, 3 lie on the +x, +y, +z axes and their opposites 6, 5, 4 on
     * the minus side, so 1, 2, 3 run counterclockwise around their corner. The right face seen
     * is the cross product of the top and the left; the hidden faces add up to 21 less the seen.
     */
    private void rollDie() {
        int topAxis = canvas.randomInt(3);
        int topSign = canvas.randomInt(2) * 2 - 1;
        // The left face lies on one of the two axes other than the top's.
        int leftAxis = (topAxis + 1 + canvas.randomInt(2)) % 3;
        int leftSign = canvas.randomInt(2) * 2 - 1;
        int rightAxis = 3 - topAxis - leftAxis;
        // The axis order gives the cross product's sign. Example: top +x (1) and left +y (2) give
        // (1 - 0 + 3) % 3 = 1, so right is +z (3) and the answer is 21 - 6 = 15, the sum of 4, 5
        // and 6.
        int rightSign = topSign * leftSign * ((leftAxis - topAxis + 3) % 3 == 1 ? 1 : -1);
        cells[0] = faceValue(topAxis, topSign);
        cells[1] = faceValue(leftAxis, leftSign);
        cells[2] = faceValue(rightAxis, rightSign);
        answer = 21 - cells[0] - cells[1] - cells[2];
    }

    private static int faceValue(int axis, int sign) {
        // Opposite faces sum to 7: axis 0 gives 1 or 6, axis 1 gives 2 or 5, axis 2 gives 3 or 4.
        return sign > 0 ? axis + 1 : 6 - axis;
    }

    private void answered(boolean right) {
        answerCount++;
        if (right) {
            correctCount++;
            // Thirds of the 120-frame bar: more than 80 frames left earns 3, more than 40 earns 2,
            // otherwise 1. Example: 60 left gives 180 > 120, so 2 points.
            if (timeLeft * 3 > QUESTION_TIME * 2) {
                points += 3;
            } else if (timeLeft * 3 > QUESTION_TIME) {
                points += 2;
            } else {
                points++;
            }
        }
        if (category == 4) {
            // A right answer lengthens the next sequence and a wrong one shortens it, clamped to
            // 3..9.
            sequenceLength += right ? 1 : -1;
            sequenceLength = sequenceLength > 9 ? 9 : sequenceLength < 3 ? 3 : sequenceLength;
        }
        // The last answer stops here without a new question, so cells keep the final question.
        if (answerCount >= targetAnswers) {
            phase = 4;
            return;
        }
        newQuestion();
    }

    /**
     * One frame. Returns false when a key was used.
     */
    public boolean update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean key0,
            boolean key1, boolean key2, boolean key3, boolean key4, boolean key5, boolean key6, boolean key7,
            boolean key8, boolean key9) {
        if (phase == 4) {
            return true;
        }
        // While showing, keys are ignored and the time bar does not run.
        if (phase == 1) {
            showTimer++;
            // Same shape shows its first shape until more than 24 frames have passed, then asks
            // the first question against that shape.
            if (category == 5 && showTimer > SHOW_TIME * 2) {
                newQuestion();
            } else if (category == 4 && showTimer >= cellCount * (SHOW_TIME + SHOW_GAP)) {
                phase = 0;
                timeLeft = QUESTION_TIME;
            }
            return true;
        }
        int key = -1;
        boolean[] keys = {key0, key1, key2, key3, key4, key5, key6, key7, key8, key9};
        // If several digit keys are held, the highest wins.
        for (int k = 0; k < 10; k++) {
            if (keys[k]) {
                key = k;
            }
        }
        if (category == 5) {
            if (left || right) {
                // Right claims same and left claims different: the answer is right when the right
                // key's state matches answer == 1; with both held, right counts.
                answered(right == (answer == 1));
                return false;
            }
        } else if (category == 2 || category == 3) {
            // Key 0 has no place and is ignored here, so it falls through to the timer.
            if (key > 0) {
                answered(key - 1 == answer);
                return false;
            }
        } else if (category == 4) {
            if (key > 0) {
                // A wrong key ends the attempt at once; the sequence is right only when every step
                // has been matched in order.
                if (key - 1 != cells[repeated]) {
                    answered(false);
                } else if (++repeated == cellCount) {
                    answered(true);
                }
                return false;
            }
        } else if (key >= 0) {
            // Digits build up until there are as many as the answer has: one for 0..9, two
            // otherwise. Example: for answer 42, typing 4 waits and then 2 makes 42, a right
            // answer; for answer 7 the first digit is judged at once.
            typed = typed * 10 + key;
            typedDigits++;
            if (typedDigits >= (answer > 9 ? 2 : 1)) {
                answered(typed == answer);
            }
            return false;
        }
        // The bar runs only on frames with no key used; reaching 0 counts as a wrong answer and
        // moves on.
        timeLeft--;
        if (timeLeft <= 0) {
            answered(false);
        }
        return true;
    }

    public void paint(Graphics g) {
        int width = canvas.width;
        g.setClip(0, 0, width, canvas.height);
        canvas.drawGradient(g, 0, canvas.height, 16514043, 13421772, true);
        int y = 0;
        if (titleImage != null) {
            g.drawImage(titleImage, width - titleImage.getWidth() >> 1, 0, 20);
            y = titleImage.getHeight();
        }
        String count = answerCount + "/" + targetAnswers;
        // Centres the count in the title's height; the shift applies to y - smallLineHeight.
        canvas.drawText(g, count, width - canvas.measureText(count, -1, true) >> 1, y - canvas.smallLineHeight >> 1, -1,
                0, 0, 0);
        y += 2;
        if (barImage != null) {
            int barX = width - barImage.getWidth() >> 1;
            // Clips the bar to timeLeft / 120 of its width: 60 frames left shows half.
            g.setClip(barX, y, barImage.getWidth() * timeLeft / QUESTION_TIME, barImage.getHeight());
            g.drawImage(barImage, barX, y, 20);
            g.setClip(0, 0, width, canvas.height);
            y += barImage.getHeight();
        }
        // During the countdown or after the round only the header and bar are drawn.
        if (canvas.countdownActive || phase == 4) {
            return;
        }
        int top = y + 6;
        int cx = width >> 1;
        switch (category) {
            case 0:
            case 1:
                // The first operand ends 10 pixels left of the operator and the second starts 10
                // pixels right of it.
                drawNumber(g, sheetImage, cells[0], cx - 10, top, 2);
                drawSymbol(g, String.valueOf(operator), cx, top);
                drawNumber(g, sheetImage, cells[1], cx + 10, top, 0);
                drawSymbol(g, "=", cx, top + 26);
                drawTyped(g, cx, top + 52);
                break;
            case 2:
                // The target digit is drawn above the grid as frame target - 1 of the 9-frame
                // sheet; the grid below puts the digits on key images.
                drawFrame(g, sheetImage, target - 1, 9, cx - frameWidth(sheetImage, 9) / 2, top);
                drawGrid(g, extraImage, sheetImage, top + 24);
                break;
            case 3:
            case 4:
                drawGrid(g, sheetImage, null, top);
                break;
            case 5:
                drawFrame(g, sheetImage, cells[0], 6, cx - frameWidth(sheetImage, 6) / 2, top + 30);
                break;
            case 6: {
                // Blocks stack upward from baseY, which leaves room for the tallest four-block
                // column; the columns are centred as a group.
                int size = sheetImage.getHeight() + 1;
                int baseY = top + 4 * size;
                int x = cx - cellCount * (size + 4) / 2;
                for (int column = 0; column < cellCount; column++) {
                    for (int k = 0; k < cells[column]; k++) {
                        g.drawImage(sheetImage, x, baseY - (k + 1) * size, 20);
                    }
                    x += size + 4;
                }
                drawTyped(g, cx, baseY + 8);
                break;
            }
            case 7: {
                int fw = frameWidth(sheetImage, 10);
                drawFrame(g, sheetImage, target, 10, cx - fw / 2, top);
                int gridY = top + sheetImage.getHeight() + 8;
                for (int k = 0; k < 16; k++) {
                    // Cells sit 4 by 4: k & 3 picks the column and k >> 2 the row.
                    drawFrame(g, sheetImage, cells[k], 10, cx - 2 * (fw + 6) + (k & 3) * (fw + 6) + 3,
                            gridY + (k >> 2) * (sheetImage.getHeight() + 2));
                }
                drawTyped(g, cx, gridY + 4 * (sheetImage.getHeight() + 2) + 4);
                break;
            }
            case 8: {
                // The width is split in fifths: four terms centred in the first four and the
                // question mark in the fifth.
                int step = width / 5;
                for (int k = 0; k < 4; k++) {
                    drawNumber(g, sheetImage, cells[k], step * k + step / 2 + 4, top + 10, 1);
                }
                drawSymbol(g, "?", step * 4 + step / 2, top + 10);
                drawTyped(g, cx, top + 40);
                break;
            }
            case 9:
                // The top face is centred and the left and right faces sit side by side below it,
                // each from its own sheet.
                drawFace(g, sheetImage, cells[0], cx - sheetImage.getHeight() / 2, top);
                drawFace(g, extraImage, cells[1], cx - sheetImage.getHeight(), top + sheetImage.getHeight());
                drawFace(g, extra2Image, cells[2], cx, top + sheetImage.getHeight());
                drawTyped(g, cx, top + 2 * sheetImage.getHeight() + 10);
                break;
            default:
                break;
        }
    }

    private static int frameWidth(Image sheet, int frames) {
        return sheet.getWidth() / frames;
    }

    private void drawFrame(Graphics g, Image sheet, int frame, int frames, int x, int y) {
        int fw = frameWidth(sheet, frames);
        g.setClip(x, y, fw, sheet.getHeight());
        // Sheets hold equal-width frames side by side; shifting the sheet left by whole frames
        // under a one-frame clip shows only the chosen frame.
        g.drawImage(sheet, x - frame * fw, y, 20);
        g.setClip(0, 0, canvas.width, canvas.height);
    }

    /**
     * Draws a number from a 0..9 digit sheet; align 0 starts at x, 1 centres on it, 2 ends at it.
     */
    private void drawNumber(Graphics g, Image sheet, int value, int x, int y, int align) {
        String digits = Integer.toString(value);
        int fw = frameWidth(sheet, 10);
        // Example: "42" with 8-pixel frames moves left by 0, 8 or 16 pixels for align 0, 1 or 2.
        x -= align * digits.length() * fw / 2;
        for (int k = 0; k < digits.length(); k++) {
            drawFrame(g, sheet, digits.charAt(k) - '0', 10, x + k * fw, y);
        }
    }

    private void drawSymbol(Graphics g, String s, int cx, int y) {
        // Centres the text on cx by its measured width.
        canvas.drawText(g, s, cx - (canvas.measureText(s, 1, false) >> 1), y + 2, 1, 16, 0, 0);
    }

    /** The digits typed so far: in the alt sheet where one is given, else as text. */
    private void drawTyped(Graphics g, int cx, int y) {
        if (typedDigits == 0) {
            drawSymbol(g, "_", cx, y);
        } else if (altImage != null) {
            drawNumber(g, altImage, typed, cx, y, 1);
        } else {
            drawSymbol(g, Integer.toString(typed), cx, y);
        }
    }

    /**
     * A 3 x 3 grid: Keypad puts its digits on keys, Odd one out draws its shapes, Sequence its
     * keys with the one that shows now lit.
     */
    private void drawGrid(Graphics g, Image key, Image digits, int top) {
        int lit = -1;
        // A key is lit for 12 of each 16 frames and dark for 4. Example: showTimer 20 gives 20 %
        // 16 = 4, so step 20 / 16 = 1 is lit; at 14 no key is lit.
        if (category == 4 && phase == 1 && showTimer % (SHOW_TIME + SHOW_GAP) < SHOW_TIME) {
            lit = cells[showTimer / (SHOW_TIME + SHOW_GAP)];
        }
        // Shape sheets hold 6 frames; key images are one frame wide.
        int fw = category == 3 ? frameWidth(key, 6) : key.getWidth();
        int fh = key.getHeight();
        for (int k = 0; k < 9; k++) {
            // The 3 x 3 block, with its two 4-pixel gaps, is centred on the canvas.
            int x = (canvas.width >> 1) - (3 * fw + 8) / 2 + (k % 3) * (fw + 4);
            int y = top + (k / 3) * (fh + 4);
            if (category == 3) {
                drawFrame(g, key, cells[k], 6, x, y);
            } else {
                // The lit key uses extraImage; for Keypad lit stays -1, so every cell uses the key
                // image.
                g.drawImage(k == lit ? extraImage : key, x, y, 20);
            }
            if (digits != null) {
                // Each digit is centred in its cell as frame value - 1 of the 9-frame sheet.
                drawFrame(g, digits, cells[k] - 1, 9, x + (fw - frameWidth(digits, 9) >> 1), y + (fh - digits.getHeight() >> 1));
            }
        }
    }

    /** One face of the die: its frame in the sheet, with its value on it. */
    private void drawFace(Graphics g, Image sheet, int value, int x, int y) {
        int size = sheet.getHeight();
        drawFrame(g, sheet, value - 1, 6, x, y);
        // The value is drawn as text centred over the face.
        drawSymbol(g, Integer.toString(value), x + size / 2, y + (size - canvas.lineHeight >> 1) - 2);
    }
}
