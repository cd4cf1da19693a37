/*
 * Runs a menu-driven game on a MIDP canvas: numbered screens for menus, timed category rounds, a
 * number puzzle, score tables, saved player profiles and statistics charts. setScreen(int) loads
 * the images, text and menu for a screen, update() advances that screen's logic once per frame
 * from the key flags, and paint(Graphics) draws it, all keyed on the shared screenId. Text comes
 * from per-language bundles and is drawn from bitmap font strips by drawText; wrapLines and
 * splitText break long strings into lines, and drawTypedLines reveals them a character at a time
 * beside an animated speaker. Rounds run inside a Game object and puzzles inside a NumberPuzzle,
 * while this class keeps the modes, categories, players, rounds and scores around them and stores
 * settings and profiles with writeFlag followed by saveState. Most fields are shared by many
 * screens and reused with different meanings, so each setScreen branch sets up again the ones its
 * screen reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses the inherited width, height, screenId, ready and key flags, and helpers such as loadImage,
 * openReader, readFlag, writeFlag, addScore, getScore and randomInt; this class only declares the
 * screen logic built on them.
 */
public final class QuizCanvas extends BaseCanvas {

    /**
     * Master audio switch: playSlot starts nothing and every selectSound.play call is skipped
     * while it is false; it is set from the sound menu on screen 6.
     */
    public boolean soundOn;
    /**
     * 1 lets playSlot start tunes, 2 makes menu actions play selectSound instead; it is stored in
     * flag 3, and a stored 0 makes screen 6 show its two-item first-run menu.
     */
    public int soundMode;
    /**
     * Index into slots of the tune started last, or -1 for none; playSlot returns early when asked
     * for the same slot, so a running tune is not restarted on every menu change.
     */
    private int currentSlot;
    /**
     * Four tunes created in loading step 5; playSlot starts slot 0 with play(-1) and the others
     * with play(1).
     */
    private Tune[] slots;
    private SoundEffect selectSound;
    /**
     * Screen asked for while pendingReset was set; the interim screen 7 loads it after a few
     * frames.
     */
    private int savedScreen;
    /**
     * When true, the next setScreen call only shows interim screen 7 and clears the flag, so the
     * requested screen is loaded by a second call on a later frame.
     */
    private boolean pendingReset;

    private Image fontLarge;
    private Image fontLargeAlt;
    /**
     * Advance in pixels for each 8-bit character code in the large font; codes not listed in its
     * metrics stay 0 and take no space.
     */
    private byte[] glyphAdvance;
    private byte spaceAdvance;
    /**
     * Row height of the large font, which is also the distance between glyph rows in its image
     * strip.
     */
    public byte lineHeight;
    /**
     * Vertical position of each glyph inside the large font strip; drawText moves the strip up by
     * this amount under a one-row clip.
     */
    private short[] glyphOffset;
    private Image fontSmall;
    private Image fontSmallAlt;
    /**
     * Small-font counterparts of the tables above, read from resource FB.
     */
    private byte[] smallAdvance;
    private short[] smallOffset;
    private byte smallSpace;
    public byte smallLineHeight;

    /**
     * Text by id 0-255 from the loaded language bundle; an id that a bundle does not contain keeps
     * its earlier text, or null if none was ever loaded.
     */
    private String[] strings;
    /**
     * Horizontal room subtracted from width when wrapping body text; loading step 3 replaces the
     * initial 40 with 64, 40 or 32 depending on screen width.
     */
    private int textMargin = 40;
    /**
     * 24 labels read once from resource L, four per language: entry 4k is language k's menu item
     * and entry 4k+1 the panel title shown while that item is highlighted.
     */
    private String[] labels;
    /**
     * Index 0-5 of the bundle loadStrings opens; saved in flag 2.
     */
    private int language;
    /**
     * -1 until the first language choice; while -1 the language menu has no back label and a
     * choice leads on to the sound menu rather than the options menu.
     */
    private int previousLanguage;
    /**
     * 16-bit layout word per string: bits 0-1 alignment, bits 2-7 font selector, high byte letter
     * spacing.
     */
    private int[] stringFlags;
    private DataReader textBundle;

    private Image titleImage;
    private Image okImage;
    private Image arrowImage;
    private Image bottomImage;
    private Image headerImage;
    private Image eyesImage;
    private Image handImage;
    /**
     * Palette read in order from resource C during loading step 3, with two of its twelve ints
     * skipped; backgroundColor fills the screen in drawPanel.
     */
    public int backgroundColor;
    public int colorDark;
    public int colorText;
    public int colorHighlight;
    public int colorBorder;
    public int colorShadow;
    public int colorAccent;
    public int colorMuted;
    public int colorWarn;
    public int colorSelected;
    /**
     * Shared scroll index: first visible row on text and score screens, and the highlighted letter
     * 0-4 on name entry screen 12; setScreen, wrapLines and splitText reset it to 0.
     */
    private int scrollPos;
    /**
     * Counts update calls since the last setScreen; blinking tests its low three bits, e.g.
     * (frameCount & 7) > 3 holds on four of every eight frames.
     */
    public int frameCount;
    /**
     * Loading progress 0-12 on screen 1; certain values trigger one loading task each.
     */
    private int initStep;

    /**
     * Soft-key texts for the bottom bar; a non-empty centerLabel replaces both side labels.
     */
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private boolean showBottom;
    /**
     * Five-character name being edited; created during loading step 0 and reused for every name
     * entry and for loading profile names.
     */
    private StringBuffer nameBuffer;
    /**
     * Row returned by addScore for the score just entered, or -1; screen 11 starts scrolled to
     * that row and blinks it.
     */
    private int newScoreRank;
    private boolean scrollToNewScore;
    /**
     * Lines for the current screen: wrapped paragraphs on text screens, category names on the
     * profile and chart screens.
     */
    private String[] itemLines;
    /**
     * Frames the current eye frame is held before drawTypedLines picks the next one.
     */
    private int blinkDelay;
    private Game game;
    private NumberPuzzle numberPuzzle;

    /**
     * Labels of the active button menu, or the items of the list built by setupList.
     */
    private String[] menuItems;
    /**
     * Highlighted entry of the active menu; screens 23 and 35 instead use 100 and up as page
     * numbers, and many update branches set it before setScreen so the next menu opens on a chosen
     * entry.
     */
    private int menuIndex;
    /**
     * Index of the menu item drawn in the top visible row.
     */
    private int firstVisible;
    private int itemCount;
    /**
     * Number of rows that fit on screen, limited to itemCount after the items are known.
     */
    private int visibleCount;
    /**
     * Button gap and height; their sum is the row pitch of a menu.
     */
    private int itemGap;
    private int itemHeight;
    private int itemsY;
    private int menuX;
    /**
     * Amount taken off each row's pitch; it starts at a full pitch so all rows begin stacked at
     * itemsY, and drawMenu lowers it by 2 a frame so the menu opens out.
     */
    private int slideOffset;
    /**
     * False when a label is wider than the screen or button, which switches the '{' and '}'
     * markers to font 8.
     */
    private boolean fitsInWidth;
    /**
     * Position and delay of the scrolling hint line shown in the title bar of menus with
     * hasMarquee.
     */
    private int hintX;
    private int hintY;
    private int hintTicks;
    /**
     * Per-item number: pixel width of each hint on screens 20 and 25, or slot base (slot * 17, -1
     * for a new profile) on screen 28.
     */
    private int[] itemData;
    private String[] itemHints;
    private boolean hasMarquee;
    /**
     * Marquee state for a label too wide for its slot: pixels per step (sign gives direction),
     * current left offset, and frames waited at an end.
     */
    private int marqueeStep;
    private int marqueeOffset;
    private int marqueeDelay;

    /**
     * Round rules: 1 while choosing on screen 22, which sets 2 or 3 (3 being two players); 4 is
     * the round robin for playerCount players; 5 uses tables 10-19 and five times the answers; 6
     * is the three-round assessment of a new profile; 0 is rounds started from a loaded profile; 7
     * browses score tables; 8 is the number puzzle with time table 20.
     */
    private int gameMode;
    /**
     * Profile level 0-7; indexes LEVEL_TARGETS and is raised by advanceLevel.
     */
    private int rank;
    private int category;
    /**
     * Rounds still to play; screen 26 counts it down after each result.
     */
    private int roundsLeft;
    private int roundScore;
    private int firstCategory;
    private int secondCategory;
    private int thirdCategory;
    /**
     * Score carried to entry or display; depending on mode it is the assessment total, a final
     * game score, puzzle seconds or the top player score.
     */
    private int totalScore;
    /**
     * Number of days entered on screen 27, starting at 15 and at most two digits.
     */
    private int plannedDays;
    public int bottomHeight;
    /**
     * digit holds the last number key and typedNumber the value typed so far (-1 for none); screen
     * 30 reuses them for the winner's index (-1 for a draw) and the top score.
     */
    public int digit;
    public int typedNumber;
    /**
     * Ten per-category totals, capped at LEVEL_TARGETS[7]; a profile keeps them at slotBase + 17
     * onward.
     */
    private int[] categoryScores;
    /**
     * Forecast from screen 27: level expected after plannedDays, the next level (0 when none), and
     * the further days needed to reach it.
     */
    private int projectedRank;
    private int nextRank;
    private int extraDays;
    /**
     * Targets of confirm screen 29: select acts on returnScreen, back goes to nextScreen.
     */
    private int returnScreen;
    private int nextScreen;
    /**
     * Multi-player state; playerMistakes is only filled in mode 3, which always has two players.
     */
    private int playerCount;
    private int currentPlayer;
    private int[] playerScores;
    private int[] playerMistakes;
    private String[] playerNames;

    /**
     * Frame heights inside vertical sprite strips; which images they refer to depends on the
     * screen.
     */
    private int headerFrameH;
    private int okFrameH;
    /**
     * Left edge, inside the countdown strip, of the segment being shown.
     */
    private int countdownX;
    /**
     * Vertical offset of the frame shown from a sprite strip; during the countdown on screen 13 it
     * instead indexes countdownWidths.
     */
    private int frameOffset;
    private int arrowOffset;
    /**
     * Position of the sliding header on screen 5, the answer feedback frame on screen 13, or the
     * title on screen 3.
     */
    private int panelX;
    private int panelY;
    /**
     * Multi-use timer: animation phase on screen 5, countdown and feedback timer on screen 13,
     * mouth timer in drawTypedLines.
     */
    public int animCounter;
    /**
     * Slide speed in pixels per frame on screen 5, reduced by slideStep (or half of it) each frame
     * but not below slideStep.
     */
    private int slideSpeed;
    private int slideStep;
    /**
     * Counts seen at the previous update, used to spot a new answer and whether it was correct.
     */
    private int lastCorrect;
    private int lastAnswers;
    /**
     * Score table of the last round or of the table being viewed; mode 5 adds 10 to it when
     * reading or writing tables.
     */
    private int scoreTable;
    /**
     * Widths of the four segments cut from the countdown strip.
     */
    private int[] countdownWidths;
    public boolean countdownActive;
    private boolean introActive;
    private boolean showChart;

    /**
     * Characters of the current line drawn so far by drawScrollText.
     */
    private int typedChars;
    private int typingHold;
    /**
     * Lines of the current paragraph already fully shown; drawTypedLines types the next one.
     */
    private int revealedLines;
    /**
     * Speaker animation: y offsets of the current frame in the mouth, hand and eyes strips, and
     * the timers that pick new frames.
     */
    private int mouthOffset;
    private int mouthFrameH;
    private int speakerX;
    private int speakerY;
    private Image mouthImage;
    private Image speakerImage;
    private int handOffset;
    private int eyesOffset;
    private int handFrameH;
    private int eyesFrameH;
    private int handTimer;
    private int eyesTimer;
    /**
     * Base flag index of the active profile, slot * 17; the slot keeps its rank at base + 10 (0
     * marks it free), its day number at base + 11, its name at base + 12 to 16 and its category
     * scores at base + 17 to 26.
     */
    private int slotBase;

    // Stats chart data (used in stats screen 35)
    private int revealedBars;
    /**
     * Height in pixels reached so far by the bar being grown on the chart.
     */
    private int barProgress;
    /**
     * Axis titles passed to drawChart: chartTitle on the horizontal axis, chartSubtitle on the
     * vertical one.
     */
    private String chartTitle;
    private String chartSubtitle;
    /**
     * Legend position; legendX scrolls left and is reset to width whenever a new chart page is set
     * up.
     */
    private int legendX;
    private int legendY;
    /**
     * Colours for chart bar k: front face and legend swatch here, side and top edge in the next
     * two tables; ten entries, one per category.
     */
    private int[] barFrontColors = {16054017, 16187392, 3319, 63249, 16777215, 10485503, 16221696, 13157560,
            14678404, 10879175};
    private int[] barSideColors = {11514113, 12451840, 2211, 1743872, 13158600, 8045508, 12084224, 9604998, 11453031,
            5767273};
    private int[] barEdgeColors = {16580353, 16711680, 8357367, 65298, 16777215, 15073279, 16230474, 14736590,
            15663027, 13959423};
    /**
     * Bar values in percent, capped at 100 when filled.
     */
    private int[] chartValues;
    /**
     * Set when a round is replayed from its results, so setupBoard skips the intro once.
     */
    private boolean retryRound;

    /**
     * Score each category needs to pass level k; advanceLevel compares against it and the charts
     * divide by it.
     */
    public static final int[] LEVEL_TARGETS = {0, 1, 169, 338, 675, 1350, 2700, 5400};
    /**
     * Thresholds scoreToRank compares a projected score against for levels 2 to 7.
     */
    public static final int[] LEVEL_SCORES = {0, 0, 1688, 3375, 6750, 13500, 27000, 54000};

    /**
     * Layout of the scrolling text list built by setupList and drawn by drawList; screen 24 uses
     * it on narrow screens.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int listTop;
    private int listSpacing;
    private int listSelectedFont;
    private int listFont;
    private int listGap;
    private int listAlign;
    private int listLineHeight;
    private int[] listWidths;
    private int[] listXs;
    private int listPadding;
    /**
     * Marquee speed of the list in pixels per update, and the updates it pauses at each end.
     */
    private int scrollStep = 2;
    private int scrollPause = 12;

    /**
     * Entry point: no tune is marked playing, a Game exists before any screen refers to it, and
     * screen 3 starts the title sequence.
     */
    public final void start() {
        currentSlot = -1;
        game = new Game(this);
        setScreen(3);
    }

    /**
     * Takes string ids with -1 for an empty label; a centre label clears both side labels, so side
     * labels are only used when there is no centre label.
     */
    private void setLabels(int left, int right, int center) {
        if (center == -1) {
            centerLabel = "";
            if (left == -1) {
                leftLabel = "";
            } else {
                leftLabel = getString(left);
            }
            if (right == -1) {
                rightLabel = "";
                return;
            }
            rightLabel = getString(right);
            return;
        }
        centerLabel = getString(center);
        leftLabel = "";
        rightLabel = "";
    }

    /**
     * Builds the glyph tables for the large (FS) and small (FB) fonts. Each metrics file starts
     * with the space advance and the line height, then lists (code, advance) byte pairs; the n-th
     * glyph listed sits n line heights down its strip, so a table listing 'A' then 'B' puts 'B' at
     * offset lineHeight.
     */
    private void loadFonts() {
        fontLarge = loadImage("FS1");
        fontLargeAlt = loadImagePair("FS1", "FS2");
        DataReader reader = openReader("FS");
        spaceAdvance = reader.readByte();
        lineHeight = reader.readByte();
        glyphAdvance = new byte[256];
        glyphOffset = new short[256];
        for (int k = 0; k < 256; k++) {
            glyphAdvance[k] = 0;
        }
        int c = 0;
        int pos = 0;
        byte b;
        // A code byte of -1 (0xff) ends the table, so code 255 can never get a glyph.
        while (c != -1 && (b = reader.readByte()) != -1) {
            c = b & 0xff;
            glyphAdvance[c] = reader.readByte();
            glyphOffset[c] = (short) pos;
            pos += lineHeight;
        }
        glyphAdvance[32] = spaceAdvance;
        // Space has no glyph row: offset 8000 moves the strip far above the one-row clip, so only
        // its advance has an effect.
        glyphOffset[32] = 8000;
        fontSmall = loadImage("FB1");
        fontSmallAlt = loadImagePair("FB1", "FB2");
        DataReader smallReader = openReader("FB");
        smallSpace = smallReader.readByte();
        smallLineHeight = smallReader.readByte();
        smallAdvance = new byte[256];
        smallOffset = new short[256];
        for (int k = 0; k < 256; k++) {
            smallAdvance[k] = 0;
        }
        int sc = 0;
        int spos = 0;
        byte sb;
        while (sc != -1 && (sb = smallReader.readByte()) != -1) {
            sc = sb & 0xff;
            smallAdvance[sc] = smallReader.readByte();
            smallOffset[sc] = (short) spos;
            spos += smallLineHeight;
        }
        smallAdvance[32] = smallSpace;
        smallOffset[32] = 8000;
    }

    /**
     * With load true, allocates the string tables and reads the labels from resource L before the
     * bundle; with false, only the bundle for the current language is read again over the existing
     * tables. Each bundle entry is the low flag byte, the string id, the high flag byte, then the
     * text.
     */
    private void loadStrings(boolean load) {
        if (load) {
            strings = new String[256];
            stringFlags = new int[256];
            labels = new String[24];
            DataReader reader = openReader("L");
            for (int k = 0; k < 24; k++) {
                labels[k] = reader.readString();
            }
        } else {
            textBundle = null;
        }
        // Precondition: language is 0-5, one of the six bundles opened below.
        if (language == 0) {
            textBundle = openReader("T_EN");
        }
        if (language == 1) {
            textBundle = openReader("T_FR");
        }
        if (language == 2) {
            textBundle = openReader("T_DE");
        }
        if (language == 3) {
            textBundle = openReader("T_ES");
        }
        if (language == 4) {
            textBundle = openReader("T_PT");
        }
        if (language == 5) {
            textBundle = openReader("T_IT");
        }
        // The count is masked to 0-255, so a bundle holds at most 255 entries.
        int count = textBundle.readByte() & 0xff;
        for (int n = 0; n < count; n++) {
            int low = textBundle.readByte() & 0xff;
            int id = textBundle.readByte() & 0xff;
            // Flags are stored low byte first; e.g. low 0x05 and high 0x01 give 0x0105: alignment
            // 1, font selector 4, letter spacing 1.
            stringFlags[id] = (textBundle.readByte() & 0xff) << 8 | low;
            strings[id] = textBundle.readString();
            // Only string 203 has its tag expanded at load time; splitText expands the same tag
            // for any string it wraps.
            if (id == 203) {
                String s = strings[id];
                String out = "";
                for (int k = 0; k < s.length(); k++) {
                    char ch = s.charAt(k);
                    if (ch == '<') {
                        // <VER> is replaced by the version text
                        if (s.charAt(k + 1) == 'V' && s.charAt(k + 2) == 'E' && s.charAt(k + 3) == 'R'
                                && s.charAt(k + 4) == '>') {
                            out = out + tagValue;
                            // Skips the rest of the tag so the loop resumes after '>'.
                            k += 4;
                        } else {
                            out = out + ch;
                        }
                    } else {
                        out = out + ch;
                    }
                }
                strings[id] = out;
            }
        }
    }

    /**
     * Returns the part of s visible in a window maxWidth pixels wide when the text begins at pixel
     * start, which is negative once it has scrolled left. Characters whose left edge is still left
     * of 0 are dropped, the rest are kept until one no longer fits. E.g. with every glyph costing
     * 5 px and start -7, the first two are dropped (edges -7 and -2) and copying begins with the
     * third at edge 3.
     */
    private String clipText(String s, int start, int letterSpacing, int fontSelector, int maxWidth) {
        byte[] advTable = glyphAdvance;
        int length = s.length();
        if (length <= 0) {
            return "";
        }
        String result = "";
        // Selectors 0-4 measure with the small font, as drawText draws them.
        if (fontSelector <= 4) {
            advTable = smallAdvance;
        }
        for (int k = 0; k < length; k++) {
            char ch = s.charAt(k);
            int w = advTable[ch & 0xff] + letterSpacing;
            if (start >= 0) {
                if ((maxWidth -= w) < 0) {
                    return result;
                }
                result = result + ch;
            }
            start += w;
        }
        return result;
    }

    /**
     * Returns null for an id no loaded bundle has provided.
     */
    private String getString(int id) {
        return strings[id];
    }

    /**
     * Draws a paragraph that types itself out: lines before revealedLines are drawn whole, the
     * next grows through drawScrollText, and the method returns after that line so later ones stay
     * hidden. When speakerImage is set an animated speaker is drawn first and the text begins
     * below it. The text's arrays must come from wrapLines or splitText, which reset revealedLines
     * and typedChars, so a new paragraph starts from its first character.
     */
    private void drawTypedLines(Graphics graphics, String[] lines, int x, int y, int align) {
        if (speakerImage != null) {
            int mouthX = 7;
            int mouthY = 14;
            int eyesX = 10;
            int eyesY = 8;
            // Mouth and eye positions depend on the speaker art, told apart by its width; any
            // other width keeps the first set of offsets.
            if (speakerImage.getWidth() == 103) {
                mouthX = 19;
                mouthY = 40;
                eyesX = 29;
                eyesY = 28;
            } else if (speakerImage.getWidth() == 69) {
                mouthX = 14;
                mouthY = 30;
                eyesX = 21;
                eyesY = 20;
            } else if (speakerImage.getWidth() == 52) {
                mouthX = 11;
                mouthY = 23;
                eyesX = 15;
                eyesY = 14;
            }
            // Each feature is a vertical strip of frames; clipping to one frame and drawing the
            // strip moved up by the frame's offset shows only that frame.
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(speakerImage, speakerX, speakerY, 20);
            graphics.setClip(speakerX + mouthX, speakerY + mouthY, mouthImage.getWidth(), mouthFrameH);
            graphics.drawImage(mouthImage, speakerX + mouthX, speakerY + mouthY - mouthOffset, 20);
            graphics.setClip(speakerX - handImage.getWidth(), speakerY + (handFrameH >> 1), handImage.getWidth(),
                    handFrameH);
            graphics.drawImage(handImage, speakerX - handImage.getWidth(), speakerY + (handFrameH >> 1) - handOffset,
                    20);
            graphics.setClip(speakerX + eyesX, speakerY + eyesY, eyesImage.getWidth(), eyesFrameH);
            graphics.drawImage(eyesImage, speakerX + eyesX, speakerY + eyesY - eyesOffset, 20);
            // Hand and mouth only move while lines are still being typed; the eyes keep blinking
            // afterwards.
            if (revealedLines < lines.length) {
                if (handTimer++ > randomInt(32)) {
                    handTimer = 0;
                    handOffset = randomInt(3) * handFrameH;
                }
                animCounter++;
                if (animCounter > 3) {
                    animCounter = 0;
                    mouthOffset = randomInt(5) * mouthFrameH;
                    // An offset at or past the end of the mouth strip falls back to the first
                    // frame.
                    mouthOffset = mouthOffset >= mouthImage.getHeight() ? 0 : mouthOffset;
                }
            }
            if (eyesTimer++ > blinkDelay) {
                eyesTimer = 0;
                eyesOffset = randomInt(3) * eyesFrameH;
                // An open-eye frame (offset 0) is held for 16 frames plus a random amount; any
                // other frame is held only briefly, which reads as a blink.
                if (eyesOffset == 0) {
                    blinkDelay = 16 + randomInt(32);
                } else {
                    blinkDelay = randomInt(2);
                }
            }
            // Any negative typingHold keeps the mouth on its first frame.
            if (typingHold < 0) {
                mouthOffset = 0;
            }
            y += speakerImage.getHeight();
        }
        // Rows are lineHeight + 3 apart; the space for them leaves out twice the title height, one
        // row and everything above top.
        int top = y + (lineHeight + 2);
        int stepY = lineHeight + 3;
        int lineEnd = lines.length;
        int visibleRows = 0;
        int totalH = lineEnd * stepY - 3;
        int availableH = height - (titleImage != null ? titleImage.getHeight() << 1 : 0) - stepY - top;
        int lineY = top + ((titleImage != null ? titleImage.getHeight() : 0) + (stepY >> 1) - 2);
        int k;
        // Only text taller than the space scrolls; down is allowed only up to revealedLines, so
        // the view cannot move ahead of the typing.
        if (totalH > availableH) {
            if (upPressed) {
                scrollPos--;
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
            }
            int rows = visibleRows = availableH / stepY;
            // The scroll limit lines.length - rows keeps the last page full rather than leaving
            // blank rows under the final line.
            if (downPressed && scrollPos < revealedLines) {
                scrollPos++;
                if (scrollPos >= lines.length - rows) {
                    scrollPos = lines.length - rows;
                }
            }
            lineEnd = rows + scrollPos;
            k = scrollPos;
        } else {
            k = 0;
            scrollPos = 0;
        }
        if (scrollPos > 0) {
            // The '{' glyph above the first row marks lines scrolled off the top; '}' below the
            // last row marks lines still under the window.
            drawText(graphics, "{", 0, lineY - lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
        }
        while (k < lineEnd) {
            int lineX = x;
            if (align == 1) {
                // Centring uses (width - line width) / 2 added to x, because minus binds tighter
                // than the shift.
                lineX += width - measureText(lines[k], 1, false) >> 1;
            } else if (align == 2) {
                lineX += width - measureText(lines[k], 1, false);
            }
            // Fully revealed lines are drawn whole; the loop reaches the line being typed only
            // once all earlier visible lines are done.
            if (k < revealedLines) {
                drawText(graphics, lines[k], lineX, lineY, 1, 16, 0, 0);
                lineY += stepY;
                k++;
                continue;
            }
            // When the typed line completes it counts as revealed, and once revealed lines reach
            // the bottom of the window the view moves down one row so typing continues in sight.
            if (drawScrollText(graphics, lines[revealedLines], lineX, lineY, 1, 16, 0, 0, 1)) {
                revealedLines++;
                if (revealedLines >= lineEnd) {
                    scrollPos++;
                    if (scrollPos >= lines.length - visibleRows) {
                        scrollPos = lines.length - visibleRows;
                    }
                }
            }
            // Returning here leaves lines after the typed one undrawn and skips the '}' marker
            // until typing is finished.
            return;
        }
        if (k != lines.length) {
            drawText(graphics, "}", 0, lineY, 0, 16, 1, width - measureText("}", 0, false));
        }
    }

    /**
     * Like drawText, but draws only the first typedChars characters plus a blinking glyph 95 after
     * them, then advances typedChars by step. It returns true and resets typedChars to 0 once the
     * whole string has been shown, and returns true at once for an empty string.
     */
    private boolean drawScrollText(Graphics graphics, String s, int x, int y, int letterSpacing, int fontSelector,
            int align, int extent, int step) {
        Image font = fontLarge;
        byte lh = lineHeight;
        byte[] adv = glyphAdvance;
        short[] off = glyphOffset;
        int baseY = y;
        int length = s.length();
        if (length <= 0) {
            return true;
        }
        // Font choice matches drawText, so typed text and finished lines look the same.
        if (fontSelector > 4) {
            if (fontSelector == 12 || fontSelector == 20) {
                font = fontLargeAlt;
            }
        } else {
            lh = smallLineHeight;
            adv = smallAdvance;
            off = smallOffset;
            if (fontSelector == 0) {
                font = fontSmall;
            } else {
                font = fontSmallAlt;
            }
        }
        // Horizontal positions use 12 fractional bits so that justified text can spread leftover
        // pixels evenly. For example, letterSpacing 1, extent 10 and 6 characters give spacing
        // 4096 + (10 << 12) / 5 = 12288, which is 3 pixels between glyphs.
        int spacing = letterSpacing << 12;
        if (align == 1) {
            x += extent >> 1;
        } else if (align == 2) {
            x += extent;
        } else if (align == 3 && length > 1 && (spacing += (extent << 12) / (length - 1)) < 0) {
            spacing = 0;
        }
        int penX = x << 12;
        graphics.setClip(0, y, width, lh);
        for (int k = 0; k < typedChars; k++) {
            int ci = s.charAt(k) & 0xff;
            graphics.drawImage(font, penX >> 12, baseY - off[ci], 20);
            penX += (adv[ci] << 12) + spacing;
        }
        // blinking cursor glyph
        if ((frameCount & 7) > 3) {
            graphics.drawImage(font, penX >> 12, baseY - off[95], 20);
        }
        // Calling once per frame with step 1 types one character per frame.
        typedChars += step;
        if (typedChars >= length) {
            typedChars = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws s from a bitmap font strip: for each character the whole strip is drawn moved up by
     * that glyph's offset while the clip admits only the row at y, so only that glyph shows.
     * Selectors 0-4 pick the small font (0 the plain image, others the alternate); larger ones the
     * large font (12 and 20 its alternate). align 1 and 2 add half or all of extent to x, so
     * passing width minus the text width centres or right-aligns it; e.g. a 40-pixel string on a
     * 128-pixel screen with extent 88 starts at x + 44.
     */
    public final void drawText(Graphics graphics, String s, int x, int y, int letterSpacing, int fontSelector,
            int align, int extent) {
        Image font = fontLarge;
        byte lh = lineHeight;
        byte[] adv = glyphAdvance;
        short[] off = glyphOffset;
        int baseY = y;
        int length = s.length();
        if (length <= 0) {
            return;
        }
        if (fontSelector > 4) {
            if (fontSelector == 12 || fontSelector == 20) {
                font = fontLargeAlt;
            }
        } else {
            lh = smallLineHeight;
            adv = smallAdvance;
            off = smallOffset;
            if (fontSelector == 0) {
                font = fontSmall;
            } else {
                font = fontSmallAlt;
            }
        }
        // Letter spacing is kept with 12 fractional bits like the pen, so justified gaps add up
        // without rounding each one.
        int spacing = letterSpacing << 12;
        if (align == 1) {
            x += extent >> 1;
        } else if (align == 2) {
            x += extent;
        } else if (align == 3 && length > 1 && (spacing += (extent << 12) / (length - 1)) < 0) {
            spacing = 0;
        }
        int penX = x << 12;
        // The clip spans the full width; glyphs past the right edge are simply cut, so callers
        // shorten text with clipText where it must fit.
        graphics.setClip(0, y, width, lh);
        for (int k = 0; k < length; k++) {
            int ci = s.charAt(k) & 0xff;
            graphics.drawImage(font, penX >> 12, baseY - off[ci], 20);
            penX += (adv[ci] << 12) + spacing;
        }
    }

    /**
     * Draws string id with the layout stored in its flags; a fontSelector of -1 also takes the
     * font from the flags. For alignment 1 or 2 it measures the string (advances plus
     * letterSpacing between characters) and passes width minus that as extent, so x is an offset
     * from screen-wide alignment; e.g. a 60-pixel string on a 176-pixel screen is centred at x +
     * 58.
     */
    private void drawStringIndex(Graphics graphics, int id, int x, int y, int fontSelector) {
        int flags = stringFlags[id];
        int align = flags & 3;
        if (fontSelector == -1) {
            fontSelector = flags & 0xfc;
        }
        int letterSpacing = flags >> 8;
        byte[] adv = glyphAdvance;
        String s = strings[id];
        // Selectors below 8 measure with the small font's advances.
        if (fontSelector < 8) {
            adv = smallAdvance;
        }
        if (align == 0) {
            drawText(graphics, s, x, y, letterSpacing, fontSelector, 0, 0);
            return;
        }
        int length = s.length();
        int total = letterSpacing * (length - 1);
        for (int k = 0; k < length; k++) {
            total += adv[s.charAt(k) & 0xff];
        }
        drawText(graphics, s, x, y, letterSpacing, fontSelector, align, width - total);
    }

    // "\N" in the text forces a line break
    private String[] wrapLines(String s, int maxW, int fontSelector, int unused) {
        scrollPos = 0;
        typingHold = 0;
        typedChars = 0;
        revealedLines = 0;
        animCounter = 0;
        frameOffset = 0;
        // Large fonts count one extra pixel per glyph, small fonts one pixel less.
        int spacing = 1;
        byte[] adv = glyphAdvance;
        if (fontSelector < 8) {
            adv = smallAdvance;
            spacing = -1;
        }
        int length = s.length();
        int w = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean brk = false;
        for (int k = 0; k < length; k++) {
            char ch = s.charAt(k);
            byte cw = adv[ch & 0xff];
            // At a space: if the line has overflowed and an earlier space exists, k rewinds to
            // that space and the line ends there; otherwise this space and the width before it are
            // remembered.
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (w > maxW) {
                        brk = true;
                        k = lastSpace;
                        w = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = k;
                        widthAtSpace = w;
                    }
                } else {
                    lastSpace = k;
                    widthAtSpace = w;
                }
            } else if (k == length - 1) {
                if (lastSpace != -1 && w + cw > maxW) {
                    brk = true;
                    k = lastSpace;
                    w = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && k < length - 1 && s.charAt(k + 1) == 'N') {
                if (w > maxW && lastSpace != -1) {
                    brk = true;
                    k = lastSpace;
                    w = widthAtSpace;
                    lastSpace = -1;
                } else {
                    brk = true;
                    k++;
                    lastSpace = -1;
                }
            }
            int nw;
            // A line is counted at each chosen break and at the last character, and the width
            // restarts from 0.
            if (!brk && k != length - 1) {
                nw = w + cw;
            } else {
                lineCount++;
                nw = 0;
                brk = false;
            }
            w = nw + spacing;
        }
        // E.g. "ab cd ef" with every glyph costing 5 px and maxW 12 gives three lines "ab", "cd",
        // "ef": each later space or the final letter finds the line over 12 px and rewinds to the
        // space before.
        String[] lines = new String[lineCount];
        int cw2 = 0;
        int lineStart = 0;
        int nextStart = 0;
        int space = -1;
        int widthAtSpace2 = 0;
        int lineIndex = 0;
        String cur = "";
        boolean brk2 = false;
        for (int k = 0; k < length; k++) {
            char ch = s.charAt(k);
            byte cw = adv[ch & 0xff];
            if (ch == ' ') {
                if (space != -1) {
                    if (cw2 > maxW) {
                        brk2 = true;
                        nextStart = space + 1;
                        k = space;
                        cw2 = widthAtSpace2;
                        // cur already holds everything since lineStart; cutting it at the
                        // remembered space keeps only the words that fitted.
                        cur = cur.substring(0, space - lineStart);
                        space = -1;
                    } else {
                        space = k;
                        widthAtSpace2 = cw2;
                    }
                } else {
                    space = k;
                    widthAtSpace2 = cw2;
                }
            } else if (k == length - 1) {
                if (space != -1 && cw2 + cw > maxW) {
                    brk2 = true;
                    nextStart = space + 1;
                    k = space;
                    cw2 = widthAtSpace2;
                    cur = cur.substring(0, space - lineStart);
                    space = -1;
                }
            } else if (ch == '\\' && k < length - 1 && s.charAt(k + 1) == 'N') {
                if (cw2 > maxW && space != -1) {
                    brk2 = true;
                    nextStart = space + 1;
                    k = space;
                    cw2 = widthAtSpace2;
                    cur = cur.substring(0, space - lineStart);
                    space = -1;
                } else {
                    brk2 = true;
                    // nextStart skips both characters of the marker.
                    nextStart = k + 2;
                    k++;
                    space = -1;
                }
            }
            int nw;
            if (!brk2 && k != length - 1) {
                cur = cur + ch;
                nw = cw2 + cw;
            } else {
                // The last character is added unless the pass reached the end by breaking at a
                // space.
                if (!brk2) {
                    cur = cur + ch;
                }
                lines[lineIndex] = cur;
                lineIndex++;
                nw = 0;
                brk2 = false;
                // The next line begins after the space or marker, where k resumes.
                lineStart = nextStart;
                cur = "";
            }
            cw2 = nw + spacing;
        }
        return lines;
    }

    /**
     * Wraps string id exactly as wrapLines does, after expanding <VER> tags to tagValue, but adds
     * the string's own letter spacing from its flags per glyph instead of the font-based spacing;
     * it also resets the typing and scroll state.
     */
    private String[] splitText(int id, int maxW, int fontSelector) {
        scrollPos = 0;
        typingHold = 0;
        typedChars = 0;
        revealedLines = 0;
        animCounter = 0;
        frameOffset = 0;
        int flags = stringFlags[id];
        // A fontSelector of -1 takes the font selector from the string's own flags.
        if (fontSelector == -1) {
            fontSelector = flags & 0xfc;
        }
        int letterSpacing = flags >> 8;
        byte[] adv = glyphAdvance;
        String s = strings[id];
        if (fontSelector < 8) {
            adv = smallAdvance;
        }
        // Tags are expanded before measuring, so the inserted text counts toward line widths.
        String flat = "";
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            if (ch == '<') {
                if (s.charAt(k + 1) == 'V' && s.charAt(k + 2) == 'E' && s.charAt(k + 3) == 'R'
                        && s.charAt(k + 4) == '>') {
                    flat = flat + tagValue;
                    k += 4;
                } else {
                    flat = flat + ch;
                }
            } else {
                flat = flat + ch;
            }
        }
        int length = flat.length();
        int w = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean brk = false;
        for (int k = 0; k < length; k++) {
            char ch = flat.charAt(k);
            byte cw = adv[ch & 0xff];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (w > maxW) {
                        brk = true;
                        k = lastSpace;
                        w = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = k;
                        widthAtSpace = w;
                    }
                } else {
                    lastSpace = k;
                    widthAtSpace = w;
                }
            } else if (k == length - 1) {
                if (lastSpace != -1 && w + cw > maxW) {
                    brk = true;
                    k = lastSpace;
                    w = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && k < length - 1 && flat.charAt(k + 1) == 'N') {
                if (w > maxW && lastSpace != -1) {
                    brk = true;
                    k = lastSpace;
                    w = widthAtSpace;
                    lastSpace = -1;
                } else {
                    brk = true;
                    k++;
                    lastSpace = -1;
                }
            }
            int nw;
            if (!brk && k != length - 1) {
                nw = w + cw;
            } else {
                lineCount++;
                nw = 0;
                brk = false;
            }
            // The per-glyph extra is the string's letter spacing, unlike the fixed +1 or -1 of
            // wrapLines.
            w = nw + letterSpacing;
        }
        String[] out = new String[lineCount];
        int cw2 = 0;
        int lineStart = 0;
        int nextStart = 0;
        int space = -1;
        int widthAtSpace2 = 0;
        int lineIndex = 0;
        String cur = "";
        boolean brk2 = false;
        for (int k = 0; k < length; k++) {
            char ch = flat.charAt(k);
            byte cw = adv[ch & 0xff];
            if (ch == ' ') {
                if (space != -1) {
                    if (cw2 > maxW) {
                        brk2 = true;
                        nextStart = space + 1;
                        k = space;
                        cw2 = widthAtSpace2;
                        cur = cur.substring(0, space - lineStart);
                        space = -1;
                    } else {
                        space = k;
                        widthAtSpace2 = cw2;
                    }
                } else {
                    space = k;
                    widthAtSpace2 = cw2;
                }
            } else if (k == length - 1) {
                if (space != -1 && cw2 + cw > maxW) {
                    brk2 = true;
                    nextStart = space + 1;
                    k = space;
                    cw2 = widthAtSpace2;
                    cur = cur.substring(0, space - lineStart);
                    space = -1;
                }
            } else if (ch == '\\' && k < length - 1 && flat.charAt(k + 1) == 'N') {
                if (cw2 > maxW && space != -1) {
                    brk2 = true;
                    nextStart = space + 1;
                    k = space;
                    cw2 = widthAtSpace2;
                    cur = cur.substring(0, space - lineStart);
                    space = -1;
                } else {
                    brk2 = true;
                    nextStart = k + 2;
                    k++;
                    space = -1;
                }
            }
            int nw;
            if (!brk2 && k != length - 1) {
                cur = cur + ch;
                nw = cw2 + cw;
            } else {
                if (!brk2) {
                    cur = cur + ch;
                }
                out[lineIndex] = cur;
                lineIndex++;
                nw = 0;
                brk2 = false;
                lineStart = nextStart;
                cur = "";
            }
            cw2 = nw + letterSpacing;
        }
        return out;
    }

    /**
     * Width of s in pixels: the sum of its advances plus spacing between each pair of characters.
     * E.g. advances 5, 6 and 5 with spacing -1 give 16 - 2 = 14; an empty string yields -spacing.
     */
    public final int measureText(String s, int spacing, boolean small) {
        int length = s.length();
        int w = (length - 1) * spacing;
        if (small) {
            for (int k = 0; k < length; k++) {
                w += smallAdvance[s.charAt(k) & 0xff];
            }
        } else {
            for (int k = 0; k < length; k++) {
                w += glyphAdvance[s.charAt(k) & 0xff];
            }
        }
        return w;
    }

    /**
     * Switches to screen and loads what it needs. The previous screen's images and menus are
     * dropped first and the collector runs twice around a 100 ms pause, so their memory can be
     * reclaimed before new images load. With pendingReset set it shows interim screen 7 instead
     * and returns; screen 7's update calls back with the saved screen after a few frames.
     */
    private void setScreen(int screen) {
        // ready stays false while resources are swapped and becomes true only at the end, or on
        // the interim screen.
        ready = false;
        screenId = screen;
        titleImage = null;
        okImage = null;
        arrowImage = null;
        bottomImage = null;
        headerImage = null;
        mouthImage = null;
        speakerImage = null;
        handImage = null;
        eyesImage = null;
        itemLines = null;
        menuItems = null;
        hasMarquee = false;
        numberPuzzle = null;
        // Clearing input keeps a key press from the previous screen from acting on the new one.
        clearInput();
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
        }
        rt.gc();
        showBottom = true;
        frameCount = 0;
        initStep = 0;
        scrollPos = 0;
        // The interim screen draws only the bottom bar with centre label 11 over a plain frame.
        if (pendingReset) {
            pendingReset = false;
            savedScreen = screen;
            screenId = 7;
            bottomImage = loadImage("BOTTOM");
            setLabels(-1, -1, 11);
            ready = true;
            return;
        }
        // A new Game is built each time screen 13 is entered by setScreen, so nothing of the
        // previous game survives.
        if (screenId == 13) {
            game = new Game(this);
            setLabels(-1, -1, -1);
            // Mode 3 is fixed at two players; mode 4 uses the count from screen 31 and the rounds
            // chosen on screen 32 (entry 0 gives 2, 1 gives 5, others 10) and starts on a random
            // category.
            if (gameMode == 3) {
                currentPlayer = 0;
                playerCount = 2;
                playerScores = new int[playerCount];
                playerMistakes = new int[playerCount];
                for (int k = 0; k < playerScores.length; k++) {
                    playerScores[k] = 0;
                }
            }
            if (gameMode == 4) {
                currentPlayer = 0;
                playerScores = new int[playerCount];
                for (int k = 0; k < playerScores.length; k++) {
                    playerScores[k] = 0;
                }
                if (menuIndex == 0) {
                    roundsLeft = 2;
                } else if (menuIndex == 1) {
                    roundsLeft = 5;
                } else {
                    roundsLeft = 10;
                }
                category = randomInt(10);
            }
            if (gameMode == 5) {
                // Mode 5 raises the game's answers per round fivefold.
                game.targetAnswers = game.targetAnswers * 5;
            }
            okImage = loadImage("OKBAD");
            arrowImage = loadImage("321GO");
            bottomImage = loadImage("BOTTOM");
            headerImage = loadImage("STATSOKBAD");
            // OKBAD and STATSOKBAD hold two frames stacked vertically, so a frame is half the
            // image height.
            headerFrameH = headerImage != null ? headerImage.getHeight() >> 1 : 0;
            okFrameH = okImage != null ? okImage.getHeight() >> 1 : 0;
            countdownX = 0;
            countdownWidths = new int[4];
            // The countdown strip is cut into four segments of these widths; 35-pixel-wide art
            // uses the first set (7 + 7 + 3 + 18 = 35), any other width the second, which sums to
            // 108.
            if (arrowImage.getWidth() == 35) {
                countdownWidths[0] = 7;
                countdownWidths[1] = 7;
                countdownWidths[2] = 3;
                countdownWidths[3] = 18;
            } else {
                countdownWidths[0] = 22;
                countdownWidths[1] = 22;
                countdownWidths[2] = 13;
                countdownWidths[3] = 51;
            }
            // Expressions of the form width - w >> 1 compute (width - w) / 2, since shift binds
            // looser than minus; they centre an item of width w.
            panelX = width - (okImage != null ? okImage.getWidth() : 0) >> 1;
            panelY = height - okFrameH >> 1;
            animCounter = 0;
            bottomHeight = bottomImage != null ? bottomImage.getHeight() : 16;
            // itemLines gets string 95, the text the pause dialog shows, and itemHints the
            // category's intro text 141 + category.
            itemLines = splitText(95, width - textMargin, 0);
            itemHints = splitText(141 + category, width - textMargin, 16);
            showBottom = true;
            speakerImage = loadImage("SPEAK");
            if (speakerImage != null) {
                mouthImage = loadImage("MOUNTH");
                handImage = loadImage("HAND");
                eyesImage = loadImage("EYES");
                // HAND and EYES strips hold three frames, MOUNTH five.
                handFrameH = handImage.getHeight() / 3;
                eyesFrameH = eyesImage.getHeight() / 3;
                handOffset = 0;
                eyesOffset = 0;
                handTimer = 0;
                eyesTimer = 0;
                mouthFrameH = mouthImage.getHeight() / 5;
                // The speaker sits 7 px in from the right edge, one line below the bottom image's
                // height.
                speakerX = width - speakerImage.getWidth() - 7;
                speakerY = bottomImage.getHeight() + lineHeight;
                mouthOffset = 0;
            }
            // Loads the category's art into game and arms the countdown and intro.
            setupBoard(category);
        } else if (screenId == 1) {
            showBottom = false;
        } else if (screenId == 2) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            // The back label is only offered once a language has been chosen before.
            if (previousLanguage != -1) {
                bottomImage = loadImage("BOTTOM");
                setLabels(4, 6, -1);
            } else {
                bottomImage = loadImage("BOTTOM");
                setLabels(4, -1, -1);
            }
            setupMenu(2);
        } else if (screenId == 3) {
            showBottom = false;
            titleImage = loadImage("L1");
            // Screen 3 starts the title just above the top edge; paint lowers it 8 px per frame to
            // the centre.
            panelY = -titleImage.getHeight();
            playSlot(0);
        } else if (screenId == 4) {
            // Fonts and strings are first loaded here, in the field's default language 0; screen 3
            // before it draws no text.
            loadFonts();
            loadStrings(true);
            showBottom = false;
            titleImage = loadImage("L2");
            okImage = loadImage("CATEGORY");
            itemLines = splitText(64, width, 16);
        } else if (screenId == 6) {
            showBottom = false;
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            setupMenu(6);
            if (readFlag(3) != 0) {
                soundMode = readFlag(3);
                showBottom = true;
                bottomImage = loadImage("BOTTOM");
                setLabels(4, 6, -1);
            } else {
                soundMode = 1;
                bottomImage = loadImage("BOTTOM");
                setLabels(4, -1, -1);
                showBottom = true;
            }
        } else if (screenId == 5) {
            showBottom = false;
            headerImage = loadImage("HUP");
            // Without the HUP art the intro animation is skipped and loading begins.
            if (headerImage == null) {
                setScreen(1);
                return;
            }
            titleImage = loadImage("L2");
            okImage = loadImage("CATEGORY");
            itemLines = splitText(64, width - textMargin, 16);
            // HUP holds five frames and HDOWN four; the header starts just off the right edge.
            headerFrameH = headerImage.getHeight() / 5;
            panelX = width;
            panelY = height - headerFrameH >> 1;
            frameOffset = 0;
            animCounter = 0;
            slideSpeed = 32;
            slideStep = 4;
            arrowImage = loadImage("HDOWN");
            okFrameH = arrowImage.getHeight() >> 2;
        } else if (screenId == 34) {
            showBottom = false;
            titleImage = loadImage("CATEGORY");
            speakerImage = loadImage("SPEAK");
            if (speakerImage != null) {
                mouthImage = loadImage("MOUNTH");
                handImage = loadImage("HAND");
                eyesImage = loadImage("EYES");
                handFrameH = handImage.getHeight() / 3;
                eyesFrameH = eyesImage.getHeight() / 3;
                handOffset = 0;
                eyesOffset = 0;
                handTimer = 0;
                eyesTimer = 0;
                mouthFrameH = mouthImage.getHeight() / 5;
                speakerX = width - speakerImage.getWidth() - 7;
                speakerY = (titleImage != null ? titleImage.getHeight() : 0) + lineHeight;
                mouthOffset = 0;
            }
            itemLines = splitText(155, width - textMargin, 16);
        } else if (screenId == 38) {
            titleImage = loadImage("CATEGORY");
            bottomImage = loadImage("BOTTOM");
            bottomHeight = bottomImage != null ? bottomImage.getHeight() : 16;
            itemHints = splitText(138, width - textMargin, 16);
            introActive = true;
            showBottom = true;
            setLabels(4, 6, -1);
            // menuIndex still holds the difficulty picked on screen 39, because the interim screen
            // does not change it.
            numberPuzzle = new NumberPuzzle(this);
            numberPuzzle.setup(loadImage("BG"), loadImage("CL"), loadImage("R"), loadImage("FC"), loadImage("FD"),
                    loadImagePair("FD", "FD2"), loadImage("H"));
            numberPuzzle.setPuzzle(randomInt(35), menuIndex);
            // Music stops for the puzzle.
            releaseSlot();
        } else if (screenId == 39) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            bottomImage = loadImage("BOTTOM");
            bottomHeight = bottomImage != null ? bottomImage.getHeight() : 16;
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(39);
        } else if (screenId == 8) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            bottomImage = loadImage("BOTTOM");
            showBottom = true;
            setLabels(4, -1, -1);
            setupMenu(8);
            playSlot(0);
        } else if (screenId == 20) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(20);
            playSlot(0);
        } else if (screenId == 22) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(22);
        } else if (screenId == 11) {
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            headerImage = loadImage("W");
            setLabels(-1, 6, -1);
            // After an entry the table starts scrolled to it; in modes 5 and 8 a left label is
            // added that leads to code screen 37.
            if (newScoreRank != -1) {
                scrollPos = newScoreRank;
                scrollToNewScore = true;
                if (gameMode == 5 || gameMode == 8) {
                    setLabels(134, 6, -1);
                }
            } else {
                scrollToNewScore = false;
            }
            showBottom = true;
        }
        // A second if-chain; none of its screens is matched by the first chain.
        if (screenId == 37) {
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            newScoreRank = -1;
            setLabels(-1, 6, -1);
            showBottom = true;
            // The code packs the final score and table (see makeCode) and is shown after string
            // 135 and two forced line breaks.
            String s = makeCode(totalScore, scoreTable);
            itemLines = wrapLines(getString(135) + "\\N\\N" + s, width - textMargin, 0, 1);
        } else if (screenId == 12) {
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            headerImage = loadImage("W");
            showBottom = true;
            // Mode 4 names players "P 1", "P 2" and so on until entered, and starts each entry
            // from AAAAA.
            if (gameMode == 4) {
                playerNames = new String[playerCount];
                for (int k = 0; k < playerCount; k++) {
                    playerNames[k] = "P " + Integer.toString(k + 1);
                }
                currentPlayer = 0;
                for (int k = 0; k < 5; k++) {
                    nameBuffer.setCharAt(k, 'A');
                }
            }
            // The new-profile assessment (mode 6) gets no back label, matching update, which
            // ignores back there.
            if (gameMode == 6) {
                setLabels(4, -1, -1);
            } else {
                setLabels(4, 6, -1);
            }
        } else if (screenId == 10) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(10);
        } else if (screenId == 14) {
            itemLines = splitText(140, width - textMargin, 16);
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(-1, 6, -1);
        } else if (screenId == 21) {
            itemLines = splitText(130, width - textMargin, 16);
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(-1, 6, -1);
        } else if (screenId == 23) {
            // The new profile takes the first slot whose rank flag is 0, and that slot's stored
            // category scores are cleared.
            for (int k = 0; k < 3; k++) {
                if (readFlag(10 + k * 17) == 0) {
                    slotBase = k * 17;
                    break;
                }
            }
            for (int k = 0; k < categoryScores.length; k++) {
                categoryScores[k] = 0;
                writeFlag(slotBase + 17 + k, categoryScores[k]);
            }
            totalScore = 0;
            roundScore = 0;
            rank = 0;
            scrollPos = 0;
            itemLines = splitText(151, width - textMargin, 16);
            // The new profile plays three assessment rounds in mode 6.
            gameMode = 6;
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            // menuIndex 100 is the first of the four intro pages that update steps through.
            menuIndex = 100;
            speakerImage = loadImage("SPEAK");
            if (speakerImage != null) {
                mouthImage = loadImage("MOUNTH");
                mouthFrameH = mouthImage.getHeight() / 5;
                handImage = loadImage("HAND");
                eyesImage = loadImage("EYES");
                handFrameH = handImage.getHeight() / 3;
                eyesFrameH = eyesImage.getHeight() / 3;
                handOffset = 0;
                eyesOffset = 0;
                handTimer = 0;
                eyesTimer = 0;
                speakerX = width - speakerImage.getWidth() - 7;
                speakerY = (titleImage != null ? titleImage.getHeight() : 0) + lineHeight;
                mouthOffset = 0;
            }
            setLabels(4, 6, -1);
        } else if (screenId == 24) {
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            headerImage = loadImage("W");
            showBottom = true;
            gameMode = 0;
            totalScore = 0;
            itemLines = new String[categoryScores.length];
            showChart = false;
            // Narrow screens show category scores in a list built by setupList; wider ones draw
            // the name and score columns in paint.
            if (width < 176) {
                for (int k = 0; k < categoryScores.length; k++) {
                    totalScore += categoryScores[k];
                    itemLines[k] = getString(categoryStringId(k)) + " - " + categoryScores[k];
                }
                int lh = lineHeight + 3;
                // The list fills the height left after the bottom image and four text rows.
                int listH = height - (bottomImage != null ? bottomImage.getHeight() : 0) - (lh << 2);
                setupList(5, height - listH - (lh << 1), width - 10, listH, itemLines, 2, 1, 16, 20, 0, 0);
            } else {
                for (int k = 0; k < categoryScores.length; k++) {
                    totalScore += categoryScores[k];
                    itemLines[k] = getString(categoryStringId(k));
                }
            }
            // Coming from screen 27, projectedRank > 0 replaces the lines with a typed forecast:
            // the level expected after the planned days and, while below 7, the extra days needed
            // for the next one.
            if (projectedRank > 0) {
                String s = getString(86) + " " + rankName(projectedRank);
                if (nextRank > 0) {
                    s = s + "\\N" + getString(156) + " " + Integer.toString(extraDays) + " " + getString(157) + " "
                            + rankName(nextRank);
                }
                itemLines = wrapLines(s, width - textMargin, 16, 0);
            }
            setLabels(4, 6, -1);
            // Raises rank through every level whose target all category scores now meet.
            advanceLevel();
        } else if (screenId == 25) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            // Mode 5 shows an intro text first; other modes go straight to the category menu.
            if (gameMode == 5) {
                itemLines = splitText(137, width - textMargin, 16);
            } else {
                introActive = false;
            }
            setupMenu(25);
        } else if (screenId == 33) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(33);
        } else if (screenId == 28 || screenId == 36) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(screenId);
        } else if (screenId == 35) {
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            revealedBars = 0;
            barProgress = 0;
            menuIndex = 100;
            chartSubtitle = getString(80) + " %";
            chartTitle = getString(76);
            chartValues = new int[10];
            for (int k = 0; k < chartValues.length; k++) {
                // Percent of the current level's target per category, capped at 100; e.g. 338
                // against target 675 gives 50.
                chartValues[k] = categoryScores[k] * 100 / LEVEL_TARGETS[rank];
                chartValues[k] = chartValues[k] > 100 ? 100 : chartValues[k];
            }
            itemLines = new String[chartValues.length];
            for (int k = 0; k < itemLines.length; k++) {
                itemLines[k] = getString(30 + k);
            }
            // The legend starts just off the right edge and scrolls in.
            legendX = width;
            setLabels(4, 6, -1);
        } else if (screenId == 31) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(31);
        } else if (screenId == 32) {
            okImage = loadImage("B0");
            arrowImage = loadImage("B1");
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showBottom = true;
            setLabels(4, 6, -1);
            setupMenu(32);
        } else if (screenId == 30) {
            bottomImage = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            headerImage = loadImage("W");
            showBottom = true;
            setLabels(29, 105, -1);
        }
        ready = true;
    }

    /**
     * Stops the tune in currentSlot, if any, and marks none playing.
     */
    private void releaseSlot() {
        if (currentSlot != -1) {
            slots[currentSlot].stop();
            currentSlot = -1;
        }
    }

    /**
     * Starts tune slot, stopping any other first; -1 only stops. Nothing starts unless sound is on
     * and soundMode is 1, and asking for the slot already playing does nothing.
     */
    private void playSlot(int slot) {
        if (slot == currentSlot && slot != -1) {
            return;
        }
        releaseSlot();
        // currentSlot is -1 here because releaseSlot has just run.
        if (currentSlot == -1 && soundMode == 1 && slot != -1 && soundOn) {
            if (slot == 0) {
                slots[slot].play(-1);
            } else {
                slots[slot].play(1);
            }
            currentSlot = slot;
        }
    }

    /**
     * Runs when a solved puzzle is confirmed: the elapsed seconds become totalScore and are
     * compared, as 9999 minus seconds, with getScore(4, 20). E.g. 600 s gives 9399; if that is at
     * least the stored value, confirm screen 29 leads to name entry, otherwise the difficulty menu
     * 39 returns.
     */
    private void checkHighScore() {
        totalScore = numberPuzzle.getSeconds();
        scoreTable = 10;
        if (9999 - totalScore >= getScore(4, 20)) {
            screenId = 29;
            returnScreen = 12;
            nextScreen = 39;
            itemLines = splitText(40, width - textMargin, 0);
            showBottom = true;
            setLabels(1, 2, -1);
            return;
        }
        pendingReset = true;
        setScreen(39);
    }

    /**
     * Maps category 0-9 to its name string 30-39; other values give 0.
     */
    private static int categoryStringId(int index) {
        switch (index) {
            case 0:
                return 30;
            case 1:
                return 31;
            case 2:
                return 32;
            case 3:
                return 33;
            case 4:
                return 34;
            case 5:
                return 35;
            case 6:
                return 36;
            case 7:
                return 37;
            case 8:
                return 38;
            case 9:
                return 39;
            default:
                return 0;
        }
    }

    /**
     * Prepares a round of category variant: clears the answer counters, arms the countdown and
     * loads the variant's art into game. The intro text comes first unless the mode is 5 or the
     * round is a retry, and retryRound is cleared here so it affects one round only.
     */
    private void setupBoard(int variant) {
        lastCorrect = 0;
        lastAnswers = 0;
        frameOffset = 0;
        countdownActive = true;
        animCounter = 0;
        introActive = true;
        scrollPos = 0;
        // Both labels are cleared when the intro is skipped, since play shows none.
        setLabels(4, 6, -1);
        if (gameMode == 5) {
            introActive = false;
            setLabels(-1, -1, -1);
        }
        if (retryRound) {
            introActive = false;
            retryRound = false;
            setLabels(-1, -1, -1);
        }
        titleImage = loadImage("CATEGORY");
        switch (variant) {
            case 0:
                game.setup(titleImage, loadImage("BAR"), loadImagePair("DIGIT", "DIGITR"), loadImage("DIGIT"), 0);
                return;
            case 1:
                game.setup(titleImage, loadImage("BAR"), loadImagePair("DIGIT", "DIGITR"), loadImage("DIGIT"), 1);
                return;
            case 2:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("DIGIT123"), loadImage("BUTTON123"), 2);
                return;
            case 3:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("SHAPESR"), null, null, 3);
                return;
            case 4:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("KEY_OFF"),
                        loadImagePair("KEY_OFF", "KEY_ON"), 4);
                return;
            case 5:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("SHAPESR"), null, null, 5);
                return;
            case 6:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("CUBE"), 6);
                return;
            case 7:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("DIGIT"), 7);
                return;
            case 8:
                game.setup(titleImage, loadImage("BAR"), loadImagePair("DIGIT", "DIGITR"), loadImage("DIGIT"), 8);
                return;
            case 9:
                game.setup(titleImage, loadImage("BAR"), null, loadImage("DICEU"), loadImage("DICEL"),
                        loadImage("DICER"), 9);
                break;
            default:
                break;
        }
    }

    /**
     * Moves menuIndex one row per press of up/2 or down/8, clearing those flags so a held key
     * moves once, and scrolls the visible window by one row to keep the selection inside it. It
     * stops at the ends rather than wrapping; e.g. 6 items, 4 visible, first row 0 and index 3:
     * down gives index 4 and first row 1.
     */
    private void moveCursor() {
        if (!upPressed && !key2) {
            if (downPressed || key8) {
                downPressed = false;
                key8 = false;
                // Moving restarts the hint line from the right edge and the label marquee from its
                // start.
                hintTicks = 0;
                hintX = width;
                menuIndex++;
                marqueeDelay = 0;
                marqueeOffset = 0;
                marqueeStep = 4;
                if (menuIndex - firstVisible >= visibleCount) {
                    firstVisible++;
                }
                // At the last item the window is pinned to the final page.
                if (menuIndex >= itemCount) {
                    menuIndex = itemCount - 1;
                    firstVisible = itemCount - visibleCount;
                }
                if (menuIndex >= firstVisible + visibleCount) {
                    menuIndex = firstVisible + visibleCount - 1;
                }
            }
        } else {
            upPressed = false;
            key2 = false;
            hintTicks = 0;
            hintX = width;
            menuIndex--;
            marqueeDelay = 0;
            marqueeOffset = 0;
            marqueeStep = 4;
            if (menuIndex < firstVisible) {
                firstVisible--;
            }
            if (menuIndex < 0) {
                menuIndex = 0;
                firstVisible = 0;
            }
            if (menuIndex < firstVisible) {
                menuIndex = firstVisible;
                return;
            }
        }
    }

    /**
     * Lays out a button menu for screen kind and fills its items. Rows are one button image tall
     * with half that as gap, and visibleCount is how many rows fit under the title and above the
     * bottom bar; e.g. height 208, 20-px buttons, a 30-px title and a 16-px bottom bar give (208 -
     * 20 - 10 - 30 - 16) / 30 = 4.
     */
    private void setupMenu(int kind) {
        // Without a button image the row height falls back to the small font's line height.
        itemHeight = okImage == null ? smallLineHeight : okImage.getHeight();
        hintY = titleImage != null ? titleImage.getHeight() - smallLineHeight >> 1 : 2;
        itemGap = itemHeight >> 1;
        visibleCount = height - itemHeight - itemGap;
        visibleCount -= titleImage != null ? titleImage.getHeight() : 0;
        visibleCount -= showBottom && bottomImage != null ? bottomImage.getHeight() : 0;
        visibleCount /= itemGap + itemHeight;
        slideOffset = itemGap + itemHeight;
        hasMarquee = false;
        hintX = width;
        hintTicks = 0;
        switch (kind) {
            case 2:
                // The language menu opens on the current language.
                menuIndex = language;
                itemCount = 6;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                for (int k = 0; k < menuItems.length; k++) {
                    menuItems[k] = labels[k << 2];
                }
                break;
            case 6:
                itemCount = 2;
                firstVisible = 0;
                menuX = 0;
                // With no stored sound choice (flag 3 is 0) the menu has two items; otherwise
                // three, where entry 2 turns sound off.
                if (readFlag(3) == 0) {
                    menuIndex = soundOn ? 1 : 0;
                    itemCount = 2;
                    menuItems = new String[itemCount];
                    menuItems[0] = getString(56);
                    menuItems[1] = getString(18);
                    break;
                }
                menuIndex = soundMode - 1;
                menuIndex = !soundOn ? 2 : menuIndex;
                itemCount = 3;
                menuItems = new String[itemCount];
                menuItems[0] = getString(16);
                menuItems[1] = getString(17);
                menuItems[2] = getString(18);
                break;
            case 8:
                itemCount = 5;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                menuItems[0] = getString(57);
                menuItems[1] = getString(14);
                menuItems[2] = getString(21);
                menuItems[3] = getString(22);
                menuItems[4] = getString(5);
                break;
            case 10:
                itemCount = 2;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                menuItems[0] = "";
                if (!soundOn) {
                    menuItems[0] = menuItems[0] + getString(18);
                } else if (soundMode == 1) {
                    menuItems[0] = menuItems[0] + getString(16);
                } else if (soundMode == 2) {
                    menuItems[0] = menuItems[0] + getString(17);
                }
                menuItems[1] = getString(19);
                break;
            case 20:
                itemCount = 6;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                menuItems[0] = getString(58);
                menuItems[1] = getString(59);
                menuItems[2] = getString(65);
                menuItems[3] = getString(60);
                menuItems[4] = getString(136);
                menuItems[5] = getString(12);
                itemHints = new String[itemCount];
                // Hint widths are measured once so drawMenu knows when a hint has fully scrolled
                // off.
                itemData = new int[itemCount];
                for (int k = 0; k < itemHints.length; k++) {
                    itemHints[k] = getString(124 + k);
                    itemData[k] = measureText(itemHints[k], -1, true);
                }
                hasMarquee = true;
                break;
            case 22:
                // An index above 1 left by another menu is reset to 0.
                menuIndex = menuIndex > 1 ? 0 : menuIndex;
                itemCount = 2;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                menuItems[0] = getString(67);
                menuItems[1] = getString(68);
                break;
            case 25:
                itemCount = 10;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                for (int k = 0; k < menuItems.length; k++) {
                    menuItems[k] = getString(30 + k);
                }
                itemHints = new String[itemCount];
                itemData = new int[itemCount];
                for (int k = 0; k < itemHints.length; k++) {
                    itemHints[k] = getString(114 + k);
                    itemData[k] = measureText(itemHints[k], -1, true);
                }
                hasMarquee = true;
                break;
            // One item per used profile slot with its stored name, plus a new-profile entry while
            // a slot is free; itemData holds each slot's base, or -1 for the new entry.
            case 28: {
                menuIndex = 0;
                itemCount = 3;
                firstVisible = 0;
                menuX = 0;
                for (int k = 0; k < 3; k++) {
                    if (readFlag(10 + k * 17) == 0) {
                        itemCount--;
                    }
                }
                // A free slot adds one item, so there are never more than three.
                itemCount = itemCount < 3 ? itemCount + 1 : itemCount;
                menuItems = new String[itemCount];
                itemData = new int[itemCount];
                int used = 0;
                for (int slot = 0; slot < 3; slot++) {
                    if (readFlag(10 + slot * 17) > 0) {
                        for (int k = 0; k < 5; k++) {
                            nameBuffer.setCharAt(k, (char) readFlag(slot * 17 + 12 + k));
                        }
                        menuItems[used] = nameBuffer.toString();
                        itemData[used] = slot * 17;
                        used++;
                    }
                }
                if (used < 3) {
                    menuItems[used] = getString(96);
                    itemData[used] = -1;
                }
                break;
            }
            case 31:
                itemCount = 15;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                for (int k = 0; k < menuItems.length; k++) {
                    // Player counts 2 to 16: entry k reads k + 2, and selecting it sets
                    // playerCount = menuIndex + 2.
                    menuItems[k] = Integer.toString(k + 2);
                }
                break;
            case 32:
                itemCount = 3;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                // Round choices 2, 5 and 10, the counts setScreen(13) gives for entries 0, 1 and
                // 2.
                menuItems[0] = Integer.toString(2) + " " + getString(101);
                menuItems[1] = Integer.toString(5) + " " + getString(101);
                menuItems[2] = Integer.toString(10) + " " + getString(101);
                break;
            case 33:
                itemCount = 12;
                firstVisible = 0;
                menuX = 0;
                // In mode 5 only the ten categories are listed (its tables 10-19); otherwise two
                // more entries lead to the mode 5 tables (index 10) and the puzzle times (index
                // 11).
                if (gameMode == 5) {
                    itemCount -= 2;
                    menuItems = new String[itemCount];
                    for (int k = 0; k < menuItems.length; k++) {
                        menuItems[k] = getString(30 + k);
                    }
                    break;
                }
                menuItems = new String[itemCount];
                for (int k = 0; k < menuItems.length - 1; k++) {
                    menuItems[k] = getString(30 + k);
                }
                menuItems[menuItems.length - 2] = getString(60);
                menuItems[menuItems.length - 1] = getString(136);
                break;
            case 36:
                itemCount = 3;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                menuItems[0] = getString(132);
                menuItems[1] = getString(131);
                menuItems[2] = getString(106);
                break;
            case 39:
                itemCount = 3;
                firstVisible = 0;
                menuX = 0;
                menuItems = new String[itemCount];
                menuItems[0] = getString(41);
                menuItems[1] = getString(42);
                menuItems[2] = getString(43);
                break;
            default:
                break;
        }
        // itemsY centres the visible rows: (gap + height - rows * pitch) / 2, e.g. (10 + 208 - 4 *
        // 30) / 2 = 49.
        visibleCount = visibleCount >= itemCount ? itemCount : visibleCount;
        itemsY = itemGap + (height - visibleCount * (itemGap + itemHeight)) >> 1;
        // A remembered selection below the first page moves the window to show it, without running
        // past the last item.
        if (menuIndex >= visibleCount) {
            firstVisible = menuIndex;
            if (firstVisible + visibleCount >= itemCount) {
                firstVisible = itemCount - visibleCount;
            }
        }
        // The check stops at the first label wider than the screen or the button, less 4 px.
        fitsInWidth = true;
        for (int k = 0; k < menuItems.length; k++) {
            if (measureText(menuItems[k], -1, true) > width - 4
                    || measureText(menuItems[k], -1, true) > okImage.getWidth() - 4) {
                fitsInWidth = false;
                return;
            }
        }
    }

    /**
     * Draws visible rows bottom to top: the button, the selection overlay on the highlighted row,
     * and the label centred. Labels wider than the button less 15 px are cut with "..."; the
     * highlighted one instead scrolls back and forth after a 30-frame pause.
     */
    private void drawMenu(Graphics graphics) {
        for (int row = visibleCount - 1; row > -1; row--) {
            int index = firstVisible + row;
            // While slideOffset is above 0 rows sit closer than their pitch, so the menu appears
            // to open from the top.
            int rowY = itemsY + row * (itemGap + itemHeight - slideOffset);
            String s = menuItems[index];
            if (okImage != null) {
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(okImage, menuX + (width - okImage.getWidth() >> 1), rowY, 20);
                if (index == menuIndex) {
                    graphics.drawImage(arrowImage, menuX + (width - okImage.getWidth() >> 1), rowY, 20);
                }
                int maxW = okImage.getWidth() - 15;
                byte lh = smallLineHeight;
                int textW;
                // E.g. a 120-px label in an 85-px slot scrolls 4 px per frame until its offset
                // passes -35, then reverses, pausing 30 frames at each end.
                if ((textW = measureText(s, -1, true)) > maxW) {
                    if (index == menuIndex) {
                        if (marqueeDelay <= 30 && marqueeOffset == 0) {
                            s = clipText(s, 0, -1, 0, maxW - measureText("...", -1, true)) + "...";
                        } else {
                            s = clipText(menuItems[index], marqueeOffset, -1, 0, maxW);
                        }
                        if (marqueeDelay++ > 30) {
                            marqueeOffset -= marqueeStep;
                            if (marqueeStep > 0 && marqueeOffset < -(textW - maxW)
                                    || marqueeStep < 0 && marqueeOffset > 0) {
                                marqueeStep = -marqueeStep;
                                marqueeDelay = 0;
                            }
                        }
                    } else {
                        s = clipText(s, 0, -1, 0, maxW - measureText("...", -1, true)) + "...";
                    }
                }
                int drawnW = measureText(s, -1, true);
                drawText(graphics, s, menuX + (width - drawnW) >> 1, rowY + (itemHeight - lh >> 1), -1, 0, 0, 0);
            }
        }
        // The opening slide closes by 2 px a frame and stops at 0.
        if (slideOffset > 0) {
            slideOffset -= 2;
            slideOffset = slideOffset < 0 ? 0 : slideOffset;
        }
        // Scroll markers blink and appear only when rows lie above or below the window.
        if (firstVisible > 0 && (frameCount & 7) > 3) {
            drawText(graphics, "{", menuX + (width - measureText("{", -1, true)) >> 1, itemsY - smallLineHeight,
                    -1, fitsInWidth ? 0 : 8, 0, 0);
        }
        if (firstVisible + visibleCount < itemCount && (frameCount & 7) > 3) {
            drawText(graphics, "}", menuX + (width - measureText("}", -1, true)) >> 1,
                    itemsY + visibleCount * (itemGap + itemHeight) - itemGap - 1, -1, fitsInWidth ? 0 : 8, 0, 0);
        }
        // After 30 frames the selected item's hint scrolls leftward along the title row by 2 px a
        // frame and restarts at the right edge once fully off-screen.
        if (hasMarquee) {
            hintTicks++;
            if (hintTicks > 30) {
                hintX -= 2;
                if (hintX < -itemData[menuIndex]) {
                    hintX = width;
                }
                drawText(graphics, itemHints[menuIndex], hintX, hintY, -1, 0, 0, 0);
            }
        }
    }

    /**
     * Background for most screens: colour fill, a gradient over the full height, then the title
     * image with text s centred in it. Without a title image only the background is drawn, and
     * while a menu hint is scrolling the title text is left out, since the hint uses the same row.
     */
    private void drawPanel(Graphics graphics, String s) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        drawGradient(graphics, 0, height, 16514043, 13421772, true);
        graphics.setClip(0, 0, width, height);
        if (titleImage == null) {
            return;
        }
        int titleY = 2;
        if (titleImage != null) {
            graphics.drawImage(titleImage, width - titleImage.getWidth() >> 1, 0, 20);
            titleY = titleImage.getHeight() - smallLineHeight >> 1;
        }
        if (hasMarquee && hintTicks > 30) {
            return;
        }
        int spacing = -1;
        boolean small = true;
        // Picks the tightest setting that fits width - 4: small font with spacing -1, then 0, then
        // the large font with spacing 2, and spacing 1 if that is still too wide, with no further
        // check.
        if (measureText(s, -1, true) > width - 4) {
            spacing = 0;
            if (measureText(s, 0, true) > width - 4) {
                spacing = 2;
                small = false;
                if (measureText(s, 2, false) > width - 4) {
                    spacing = 1;
                }
            }
        }
        if (small) {
            drawText(graphics, s, 0, titleY, spacing, 0, 1, width - measureText(s, spacing, small));
            return;
        }
        drawText(graphics, s, 0, titleY, spacing, 16, 1, width - measureText(s, spacing, small));
    }

    /**
     * Maps a projected score to level 1-7 through LEVEL_SCORES: 0 or below gives 1, up to 3374
     * gives 2, and each further threshold reached adds one; e.g. 5000 reaches 3375 but not 6750,
     * giving 3.
     */
    private static int scoreToRank(int score) {
        if (score <= 0) {
            return 1;
        }
        if (score > LEVEL_SCORES[2]) {
            if (score >= LEVEL_SCORES[3]) {
                if (score >= LEVEL_SCORES[4]) {
                    if (score >= LEVEL_SCORES[5]) {
                        if (score >= LEVEL_SCORES[6]) {
                            if (score >= LEVEL_SCORES[7]) {
                                return 7;
                            }
                            return 6;
                        }
                        return 5;
                    }
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 2;
    }

    /**
     * Raises rank while every category score has reached LEVEL_TARGETS[rank], one level per
     * recursive call, stopping at 7. E.g. from rank 0 with all scores at 200 it passes targets 0,
     * 1 and 169 and stops at rank 3, whose target 338 is not met.
     */
    private void advanceLevel() {
        if (rank >= 7) {
            return;
        }
        for (int k = 0; k < categoryScores.length; k++) {
            if (categoryScores[k] < LEVEL_TARGETS[rank]) {
                return;
            }
        }
        rank++;
        advanceLevel();
    }

    /**
     * Level 2-7 name strings are 88-93; any other value, including 0 and 1, gives string 87.
     */
    private String rankName(int value) {
        switch (value) {
            case 2:
                return getString(88);
            case 3:
                return getString(89);
            case 4:
                return getString(90);
            case 5:
                return getString(91);
            case 6:
                return getString(92);
            case 7:
                return getString(93);
            default:
                return getString(87);
        }
    }

    /**
     * Appends digit while the value so far is a single digit, otherwise starts over; e.g. from -1,
     * keys 3, 5, 7 give 3, then 35, then 7, so at most two digits are kept.
     */
    private void appendDigit() {
        if (typedNumber >= 0 && typedNumber <= 9) {
            typedNumber = typedNumber * 10 + digit;
            return;
        }
        typedNumber = digit;
    }

    // returns false when a number key was pressed (stored in digit)
    private boolean readKey() {
        // Keys are tested from 0 to 9, so with several held the lowest digit is taken; the key
        // flags themselves are left set.
        if (key0) {
            digit = 0;
            return false;
        }
        if (key1) {
            digit = 1;
            return false;
        }
        if (key2) {
            digit = 2;
            return false;
        }
        if (key3) {
            digit = 3;
            return false;
        }
        if (key4) {
            digit = 4;
            return false;
        }
        if (key5) {
            digit = 5;
            return false;
        }
        if (key6) {
            digit = 6;
            return false;
        }
        if (key7) {
            digit = 7;
            return false;
        }
        if (key8) {
            digit = 8;
            return false;
        }
        if (key9) {
            digit = 9;
            return false;
        }
        return true;
    }

    /**
     * Sends a score of at least getScore(4, table) through confirm screen 29 to name entry, with
     * mode 5 using table scoreTable + 10. Lower scores return via the interim screen to category
     * menu 25 in modes 2 and 5, and to menu 39 otherwise.
     */
    private void finishRound(int score) {
        if (score >= getScore(4, gameMode == 5 ? scoreTable + 10 : scoreTable)) {
            screenId = 29;
            returnScreen = 12;
            nextScreen = 25;
            itemLines = splitText(40, width - textMargin, 0);
            showBottom = true;
            setLabels(1, 2, -1);
            return;
        }
        if (gameMode != 5 && gameMode != 2) {
            pendingReset = true;
            setScreen(39);
            return;
        }
        pendingReset = true;
        setScreen(25);
    }

    /**
     * Ends a round by changing screenId directly, without setScreen, so the board and its images
     * stay loaded for the results screen. Mode 3 adds the round to the current player's score and
     * records their mistakes; mode 4 adds the score and, after the last player of the last round,
     * goes straight to final screen 30 with the winner worked out.
     */
    private void endRound() {
        setLabels(4, -1, -1);
        if (gameMode == 3) {
            playerScores[currentPlayer] += roundScore;
            playerMistakes[currentPlayer] = game.answerCount - game.correctCount;
        }
        if (gameMode == 4) {
            playerScores[currentPlayer] += roundScore;
            if (roundsLeft == 1 && currentPlayer == playerCount - 1) {
                setLabels(29, 105, -1);
                showBottom = true;
                digit = -1;
                // digit stays -1 only when every player has the same score; otherwise the highest
                // score wins, the lowest index among equals. E.g. scores 5, 9, 9 give digit 1 and
                // typedNumber 9.
                for (int k = 1; k < playerCount; k++) {
                    if (playerScores[k] != playerScores[0]) {
                        digit = 0;
                        break;
                    }
                }
                typedNumber = playerScores[0];
                for (int k = 1; k < playerCount; k++) {
                    if (playerScores[k] > typedNumber) {
                        typedNumber = playerScores[k];
                        digit = k;
                        totalScore = playerScores[k];
                    }
                }
                screenId = 30;
                return;
            }
        }
        if (gameMode == 2 || gameMode == 0 || gameMode == 5) {
            setLabels(29, 105, -1);
        }
        // Rounds scoring under 5 start tune 3, others tune 2.
        if (roundScore < 5) {
            playSlot(3);
        } else {
            playSlot(2);
        }
        showBottom = true;
        screenId = 26;
    }

    /**
     * Draws the chart frame with the origin x, y at bottom left: both axes with arrowheads, axis
     * titles, a scrolling legend and a 0-100 scale in five rows. The legend moves 4 px left every
     * other call and restarts from the right edge once fully off-screen; rows are at least
     * lineHeight + 1 tall so scale labels do not overlap.
     */
    private void drawChart(Graphics g, int x, int y, int w, int h, String xLabel, String yLabel, String[] names) {
        int colW = w / 5;
        int rowH = (h - 5) / 5;
        rowH = rowH < lineHeight ? lineHeight + 1 : rowH;
        int axisH = h + lineHeight;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.drawLine(x, y, x, y - axisH);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x + w, y, x + w + 5, y);
        g.drawLine(x + w, y - 3, x + w + 5, y);
        g.drawLine(x + w, y + 3, x + w + 5, y);
        g.drawLine(x, y - axisH, x, y - axisH - 5);
        g.drawLine(x, y - axisH - 5, x - 3, y - axisH);
        g.drawLine(x, y - axisH - 5, x + 3, y - axisH);
        drawText(g, xLabel, x + w + 8 - measureText(xLabel, 1, false), y + 5, 1, 16, 0, 0);
        int labelY = y - axisH - 4 - lineHeight;
        // The vertical axis title is kept below the title image.
        drawText(g, yLabel, x + 8, labelY < titleImage.getHeight() ? titleImage.getHeight() + 1 : labelY, 1, 16, 0,
                0);
        g.setClip(0, 0, width, height);
        legendY = y + (lineHeight << 1) - 2;
        int legendW = 0;
        for (int k = 0; k < names.length; k++) {
            g.setClip(0, 0, width, height);
            g.setColor(barFrontColors[k]);
            g.fillRect(legendX + legendW, legendY + (lineHeight - 6 >> 1), 6, 6);
            g.setColor(0);
            g.drawRect(legendX + legendW, legendY + (lineHeight - 6 >> 1), 6, 6);
            drawText(g, " - " + names[k] + "  ", legendX + (lineHeight >> 1) + legendW, legendY, 1, 16, 0, 0);
            legendW += (lineHeight >> 1) + measureText(" - " + names[k] + "  ", 1, false);
        }
        hintTicks++;
        if (hintTicks > 1) {
            hintTicks = 0;
            legendX -= 4;
            if (legendX < -legendW) {
                legendX = width;
            }
        }
        g.setColor(0);
        g.setClip(0, 0, width, height);
        // Ticks mark every fifth of the axis width.
        for (int k = x; k < x + w - 5; k += colW) {
            g.drawLine(k, y - 1, k, y + 1);
        }
        int tickY = y;
        for (int value = 0; value <= 100; value += 20) {
            drawText(g, Integer.toString(value), x - 2 - measureText(Integer.toString(value), 1, false),
                    tickY - (lineHeight >> 1), 1, 16, 0, 0);
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.drawLine(x - 1, tickY, x + 1, tickY);
            // Dashed grid lines run at each scale row except the base.
            for (int k = 0; 5 + k < w && tickY != y; k += 5) {
                g.setColor(13421772);
                g.drawLine(x + 2 + k, tickY, x + 5 + k, tickY);
            }
            tickY -= rowH;
        }
    }

    /**
     * Draws the chart and its bars for vals in percent. Bars before revealedBars appear at full
     * height; the next grows by step pixels per call and, once it reaches its height, the one
     * after it starts. A step of 0 shows every bar at once.
     */
    private void drawStatsBars(Graphics graphics, int x, int y, int w, int h, int[] vals, int[] front, int[] side,
            int[] edge, int step, String title, String subtitle) {
        if (step == 0 || revealedBars > vals.length) {
            revealedBars = vals.length;
        }
        drawChart(graphics, x, y + 2, w, h, title, subtitle, itemLines);
        int inset = height <= 160 ? 2 : 8;
        x += 8;
        int baseY = y - inset;
        int barW;
        // Bar width and gap are each half the width share per value; e.g. w 136 and 10 values give
        // (131 / 10) / 2 = 6 px each.
        int gap = barW = (w - 5) / vals.length >> 1;
        int rowH = (h - 5) / 5;
        rowH = rowH < lineHeight ? lineHeight + 1 : rowH;
        // E.g. rowH 20 and inset 8 give maxH 92, and 50 % on a tall screen is 50 * (90 - 8) / 100
        // = 41 px.
        int maxH = rowH * 5 - inset;
        for (int k = 0; k < revealedBars; k++) {
            int barH;
            if (height <= 160) {
                barH = vals[k] * (maxH / 5 * 5) / 100;
            } else {
                barH = vals[k] * (maxH / 5 * 5 - inset) / 100;
            }
            drawBar3D(graphics, x + k * (barW + gap), baseY, barW, barH > maxH ? maxH : barH, barW >> 1, front[k],
                    side[k], edge[k], 0);
        }
        if (revealedBars < vals.length) {
            int target;
            if (height <= 160) {
                target = vals[revealedBars] * (maxH / 5 * 5) / 100;
            } else {
                target = vals[revealedBars] * (maxH / 5 * 5 - inset) / 100;
            }
            drawBar3D(graphics, x + revealedBars * (barW + gap), baseY, barW, barProgress, barW >> 1,
                    front[revealedBars], side[revealedBars], edge[revealedBars], 0);
            barProgress += step;
            if (barProgress >= target) {
                revealedBars++;
                barProgress = 0;
            }
        }
    }

    /**
     * Draws a bar of height h standing on y, with a back face offset up and right by depth: back
     * face, side filled by stepping rectangles along the diagonal, top edge lines, then the front
     * face and outline lines joining the corners.
     */
    private void drawBar3D(Graphics g, int x, int y, int w, int h, int depth, int front, int side, int edge,
            int outline) {
        int top = y - h;
        g.setClip(0, 0, width, height);
        g.setColor(front);
        g.fillRect(x + depth, top - depth, w, h);
        g.setColor(outline);
        g.drawRect(x + depth, top - depth, w, h);
        g.setColor(side);
        for (int k = depth; k > 0; k--) {
            g.fillRect(x + k, top - k, w, h + 1);
        }
        g.setColor(edge);
        for (int k = depth - 1; k > 0; k--) {
            g.drawLine(x + k + 1, top - k, x + k + w - 1, top - k);
        }
        g.setColor(front);
        g.fillRect(x, top, w, h);
        g.setColor(outline);
        g.drawRect(x, top, w, h);
        g.drawLine(x + depth, top - depth, x + depth + w, top - depth);
        g.drawLine(x, top, x + depth, top - depth);
        g.drawLine(x + w, top, x + w + depth, top - depth);
        g.drawLine(x + w, top + h, x + w + depth, top - depth + h);
    }

    // builds an 8 character code from the score, table and a bit-count check value
    private static String makeCode(int score, int table) {
        String evenChars = "A19E45C7820B6D3F";
        String oddChars = "0Z4CF5HA36GWX21L";
        String out = "";
        // value keeps the low 20 bits of score above a 4-bit table number; e.g. score 5 and table
        // 3 give 83.
        int value = (score & 0xfffff) << 4 | table & 0xf;
        // bits counts the set bits of value (4 for 83) and is placed from bit 24 up as a check.
        int bits = 0;
        int tmp = value;
        for (int k = 0; k < 32; k++) {
            if ((tmp & 1) == 1) {
                bits++;
            }
            tmp >>= 1;
        }
        // The packed word is XORed with a fixed mask before being split into characters.
        int mixed = (value | bits << 24) ^ 0xc4933a1;
        // Emits the lowest 4 bits first, eight times, taking characters alternately from the two
        // 16-character alphabets.
        for (int k = 0; k < 8; k++) {
            int idx = mixed & 0xf;
            char ch;
            if ((k & 1) == 0) {
                ch = evenChars.charAt(idx);
            } else {
                ch = oddChars.charAt(idx);
            }
            out = out + ch;
            mixed >>= 4;
        }
        return out;
    }

    /**
     * During a round (screen 13) or a puzzle (38) switches to confirm screen 29 without reloading,
     * with that screen as both targets, so back resumes play; other screens only have their input
     * cleared.
     */
    public final void pause() {
        clearInput();
        if (screenId == 13) {
            scrollPos = 0;
            screenId = 29;
            returnScreen = 13;
            nextScreen = 13;
            showBottom = true;
            setLabels(1, 2, -1);
            return;
        }
        if (screenId == 38) {
            scrollPos = 0;
            screenId = 29;
            returnScreen = 38;
            nextScreen = 38;
            showBottom = true;
            itemLines = splitText(95, width - textMargin, 0);
            setLabels(1, 2, -1);
        }
    }

    /**
     * Per-frame logic for the current screen: reads key flags, moves menus and changes screens.
     * Branches return right after setScreen or after changing screenId, so the new screen is not
     * acted on in the same frame.
     */
    public final void update() {
        frameCount++;
        if (screenId == 13) {
            // During the intro the first select finishes the typing and the second starts the
            // countdown with tune 1.
            if (introActive) {
                if (selectPressed) {
                    clearInput();
                    if (revealedLines < itemHints.length) {
                        revealedLines = itemHints.length;
                        return;
                    }
                    leftLabel = "";
                    rightLabel = "";
                    selectPressed = false;
                    introActive = false;
                    animCounter = 0;
                    playSlot(1);
                    return;
                }
                if (backPressed) {
                    clearInput();
                    scrollPos = 0;
                    screenId = 29;
                    returnScreen = 13;
                    nextScreen = 13;
                    showBottom = true;
                    setLabels(1, 2, -1);
                    return;
                }
            }
            // No game input while the countdown runs or answer feedback is showing.
            if (countdownActive || animCounter > 0) {
                return;
            }
            // When game.update returns false, all key flags are cleared and nothing else happens
            // this frame.
            if (!game.update(leftPressed, rightPressed, upPressed, downPressed, firePressed, key0, key1, key2, key3,
                    key4, key5, key6, key7, key8, key9)) {
                clearInput();
                return;
            }
            // A new answer starts the feedback animation; the first feedback frame is used when
            // the correct count rose, the second otherwise.
            if (game.answerCount != lastAnswers) {
                animCounter = 1;
                lastAnswers = game.answerCount;
                frameOffset = lastCorrect != game.correctCount ? 0 : okFrameH;
                lastCorrect = game.correctCount;
            }
            if (backPressed) {
                clearInput();
                scrollPos = 0;
                screenId = 29;
                returnScreen = 13;
                nextScreen = 13;
                showBottom = true;
                setLabels(1, 2, -1);
                return;
            }
            // Phase 4 ends the round; its score and category are copied before endRound uses them.
            if (game.phase == 4) {
                roundScore = game.score();
                scoreTable = game.category;
                endRound();
                return;
            }
        } else if (screenId == 16) {
            return;
        } else if (screenId == 17) {
            return;
        } else if (screenId == 1) {
            // Each step runs after more than 2 frames; step 11 waits 60, holding the nearly full
            // bar before the next screen.
            int delay = 2;
            if (initStep == 11) {
                delay = 60;
            }
            if (frameCount > delay) {
                frameCount = 0;
                if (initStep == 0) {
                    language = 0;
                    nameBuffer = new StringBuffer("A");
                    nameBuffer.setLength(5);
                    // Flag 0 records that default data exists. Tables 0-9 and 10-19 get five
                    // made-up entries each (the second group four times larger), and time table 20
                    // gets entries stored as 9999 minus 480, 600, 720, 840 or 900 seconds plus a
                    // random amount, so a larger stored value means a faster time.
                    if (readFlag(0) == 0) {
                        writeFlag(0, 1);
                        int multiplier = 1;
                        for (int k = 0; k < 20; k++) {
                            if (k > 9) {
                                multiplier = 4;
                            }
                            addScore((55 + randomInt(10)) * multiplier, "ALPHA", k);
                            addScore((48 + randomInt(10)) * multiplier, "BRAVO", k);
                            addScore((39 + randomInt(10)) * multiplier, "DELTA", k);
                            addScore((25 + randomInt(10)) * multiplier, "OSCAR", k);
                            addScore((22 + randomInt(10)) * multiplier, "TANGO", k);
                        }
                        addScore(9999 - (480 + randomInt(50)), "ALPHA", 20);
                        addScore(9999 - (600 + randomInt(50)), "BRAVO", 20);
                        addScore(9999 - (720 + randomInt(50)), "DELTA", 20);
                        addScore(9999 - (840 + randomInt(50)), "OSCAR", 20);
                        addScore(9999 - (900 + randomInt(50)), "TANGO", 20);
                        // nameBuffer becomes 'A' plus four spaces, the starting name of every
                        // slot.
                        for (int k = 1; k < 5; k++) {
                            nameBuffer.setCharAt(k, ' ');
                        }
                        // Every slot starts free (rank flag 0) with that name and ten zero
                        // category scores.
                        for (int slot = 0; slot < 3; slot++) {
                            writeFlag(10 + slot * 17, 0);
                            for (int k = 0; k < 5; k++) {
                                writeFlag(slot * 17 + 12 + k, nameBuffer.charAt(k));
                            }
                            for (int k = 0; k < 10; k++) {
                                writeFlag(slot * 17 + 17 + k, 0);
                            }
                        }
                        saveState();
                    } else {
                        // On later starts the stored sound choice is cleared, so screen 6 asks
                        // again with its two-item menu, and the default name comes from slot 0.
                        writeFlag(3, 0);
                        saveState();
                        for (int k = 0; k < 5; k++) {
                            nameBuffer.setCharAt(k, (char) readFlag(12 + k));
                        }
                    }
                }
                if (initStep == 3) {
                    DataReader reader = openReader("C");
                    backgroundColor = reader.readInt();
                    reader.readInt();
                    colorDark = reader.readInt();
                    colorText = reader.readInt();
                    colorHighlight = reader.readInt();
                    colorBorder = reader.readInt();
                    colorShadow = reader.readInt();
                    colorAccent = reader.readInt();
                    colorMuted = reader.readInt();
                    colorWarn = reader.readInt();
                    reader.readInt();
                    colorSelected = reader.readInt();
                    setLabels(-1, -1, -1);
                    // Wider screens leave more margin around wrapped text.
                    if (width > 176) {
                        textMargin = 64;
                    } else if (width > 128) {
                        textMargin = 40;
                    } else {
                        textMargin = 32;
                    }
                }
                if (initStep == 5) {
                    slots = new Tune[4];
                    slots[0] = loadTune("MMENU");
                    slots[1] = loadTune("321GO");
                    slots[2] = loadTune("SGOOD");
                    slots[3] = loadTune("SBAD");
                }
                if (initStep == 9) {
                    selectSound = loadSound("WSEL", 0);
                }
                if (initStep == 12) {
                    // Without a stored language choice (flag 1) the language menu comes first;
                    // otherwise the stored language is loaded and the sound menu follows.
                    if (readFlag(1) == 0) {
                        previousLanguage = -1;
                        setScreen(2);
                        return;
                    }
                    language = readFlag(2);
                    loadStrings(false);
                    setScreen(6);
                }
                initStep++;
                return;
            }
        } else if (screenId == 2) {
            moveCursor();
            // Choosing saves flags 1 and 2 and reloads the strings; the first choice leads on to
            // the sound menu, later ones back to options screen 10 with its second entry selected.
            if (firePressed || selectPressed) {
                clearInput();
                language = menuIndex;
                if (soundMode == 2 && soundOn && previousLanguage != -1) {
                    selectSound.play();
                }
                writeFlag(1, 1);
                writeFlag(2, language);
                saveState();
                loadStrings(false);
                if (previousLanguage == -1) {
                    previousLanguage = language;
                    pendingReset = true;
                    setScreen(6);
                } else {
                    menuIndex = 1;
                    setScreen(10);
                }
            }
            // Back keeps the previous language and reloads no strings.
            if (backPressed && previousLanguage != -1) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                language = previousLanguage;
                menuIndex = 1;
                setScreen(10);
                return;
            }
        } else if (screenId == 3) {
            // Leaves after 50 frames, or on fire once the title has reached the centre.
            if (frameCount > 50 || firePressed && panelY >= height - titleImage.getHeight() >> 1) {
                setScreen(4);
                return;
            }
        } else if (screenId == 4) {
            if (frameCount > 50 || firePressed) {
                setScreen(5);
                return;
            }
        } else if (screenId == 6) {
            moveCursor();
            // First run: entry 0 turns sound on and starts the menu tune, anything else turns it
            // off; soundMode is saved and intro text 34 follows. Later: entries 0 and 1 set and
            // save soundMode 1 or 2, entry 2 turns sound off without saving, then options screen
            // 10.
            if (selectPressed || firePressed) {
                clearInput();
                pendingReset = true;
                if (readFlag(3) == 0) {
                    if (menuIndex == 0) {
                        soundOn = true;
                        playSlot(0);
                    } else {
                        releaseSlot();
                        soundOn = false;
                    }
                    writeFlag(3, soundMode);
                    saveState();
                    setScreen(34);
                } else {
                    if (menuIndex != 0 && menuIndex != 1) {
                        releaseSlot();
                        soundOn = false;
                    } else {
                        soundMode = menuIndex + 1;
                        writeFlag(3, soundMode);
                        saveState();
                        soundOn = true;
                        if (soundMode == 1) {
                            playSlot(0);
                        } else {
                            releaseSlot();
                            selectSound.play();
                        }
                    }
                    menuIndex = 0;
                    setScreen(10);
                }
            }
            if (backPressed && readFlag(3) != 0) {
                menuIndex = 0;
                setScreen(10);
                return;
            }
        } else if (screenId == 5) {
            // Phase 0 slides the header in with falling speed until centred; 1 steps its frames
            // every 4 frames; 2 steps the arrow frames every 2 frames and holds until frame 60; 3
            // steps the arrow back; 4 steps the header frames back; 5 slides it out. Phase 6, or
            // any select or fire, starts loading.
            if (animCounter == 0) {
                panelX -= slideSpeed;
                if (panelX <= width - headerImage.getWidth() >> 1) {
                    animCounter++;
                    slideSpeed = 32;
                }
                slideSpeed -= slideStep;
                slideSpeed = slideSpeed < slideStep ? slideStep : slideSpeed;
            } else if (animCounter == 1) {
                if (frameCount % 4 == 0) {
                    frameOffset += headerFrameH;
                    if (frameOffset >= headerImage.getHeight() - headerFrameH) {
                        frameOffset = headerImage.getHeight() - headerFrameH;
                        arrowOffset = 0;
                        animCounter++;
                        frameCount = 0;
                    }
                }
            } else if (animCounter == 2) {
                if (frameCount % 2 == 0) {
                    arrowOffset += okFrameH;
                    if (arrowOffset >= arrowImage.getHeight()) {
                        arrowOffset = arrowImage.getHeight() - okFrameH;
                        if (frameCount > 60) {
                            animCounter++;
                        }
                    }
                }
            } else if (animCounter == 3) {
                if (frameCount % 2 == 0) {
                    arrowOffset -= okFrameH;
                    if (arrowOffset < 0) {
                        frameOffset = headerImage.getHeight() - (headerFrameH << 1);
                        arrowOffset = 0;
                        animCounter++;
                    }
                }
            } else if (animCounter == 4) {
                if (frameCount % 2 == 0) {
                    frameOffset -= headerFrameH;
                    if (frameOffset < 0) {
                        frameOffset = 0;
                        animCounter++;
                    }
                }
            } else if (animCounter == 5) {
                panelX -= slideSpeed;
                if (panelX < -(headerImage.getWidth() << 1)) {
                    animCounter++;
                }
                slideSpeed -= slideStep >> 1;
                slideSpeed = slideSpeed < slideStep ? slideStep : slideSpeed;
            }
            if (selectPressed || firePressed || animCounter > 5) {
                setScreen(1);
                return;
            }
        } else if (screenId == 34) {
            // The first select finishes the typing, the second opens main menu 8.
            if (selectPressed || firePressed) {
                clearInput();
                if (revealedLines < itemLines.length) {
                    revealedLines = itemLines.length;
                    return;
                }
                pendingReset = true;
                menuIndex = 0;
                setScreen(8);
                return;
            }
        } else if (screenId == 7) {
            // Interim screen: after five updates the saved screen is loaded for real.
            if (frameCount > 4) {
                setScreen(savedScreen);
                return;
            }
        } else if (screenId == 11) {
            // Back returns to table chooser 33 with this table's entry selected, or entry 11 for
            // puzzle times.
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                menuIndex = scoreTable;
                if (gameMode == 8) {
                    menuIndex = 11;
                }
                pendingReset = true;
                newScoreRank = -1;
                setScreen(33);
            }
            // After a new entry in modes 5 and 8, select opens code screen 37.
            if ((selectPressed || firePressed) && (gameMode == 5 || gameMode == 8) && newScoreRank != -1) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                setScreen(37);
                return;
            }
        } else if (screenId == 37) {
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                setScreen(11);
                return;
            }
        } else if (screenId == 18) {
            return;
        } else if (screenId == 12) {
            // Left and right move the letter cursor over five positions, wrapping at both ends.
            if (leftPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                leftPressed = false;
                scrollPos--;
                if (scrollPos < 0) {
                    scrollPos = 4;
                }
            }
            if (rightPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                rightPressed = false;
                scrollPos++;
                if (scrollPos >= 5) {
                    scrollPos = 0;
                }
            }
            char ch = nameBuffer.charAt(scrollPos);
            // Up or fire steps the letter forward: blank becomes A and Z wraps to blank, except in
            // the first position, which wraps to A and so cannot be blank. Down steps the other
            // way.
            if (upPressed || firePressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                upPressed = false;
                firePressed = false;
                if (ch == ' ') {
                    ch = 'A';
                } else if (++ch > 'Z') {
                    if (scrollPos == 0) {
                        ch = 'A';
                    } else {
                        ch = ' ';
                    }
                }
            }
            if (downPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                downPressed = false;
                if (ch == ' ') {
                    ch = 'Z';
                } else if (--ch < 'A') {
                    if (scrollPos == 0) {
                        ch = 'Z';
                    } else {
                        ch = ' ';
                    }
                }
            }
            nameBuffer.setCharAt(scrollPos, ch);
            if (selectPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                // Mode 4 collects one name per player, then opens round-count menu 32.
                if (gameMode == 4) {
                    playerNames[currentPlayer] = nameBuffer.toString();
                    currentPlayer++;
                    if (currentPlayer >= playerCount) {
                        menuIndex = 0;
                        setScreen(32);
                        return;
                    }
                    for (int k = 0; k < 5; k++) {
                        nameBuffer.setCharAt(k, 'A');
                    }
                } else {
                    // Mode 6 saves the new profile's name in its slot and opens days entry 27 in
                    // place, starting at 15 days.
                    if (gameMode == 6) {
                        for (int k = 0; k < 5; k++) {
                            writeFlag(slotBase + 12 + k, nameBuffer.charAt(k));
                        }
                        saveState();
                        typedNumber = -1;
                        plannedDays = 15;
                        itemLines = splitText(73, width - textMargin, 16);
                        screenId = 27;
                        scrollPos = 0;
                        setLabels(4, 6, -1);
                        return;
                    }
                    // The entered name is also kept in flags 5-9.
                    for (int k = 0; k < 5; k++) {
                        writeFlag(5 + k, nameBuffer.charAt(k));
                    }
                    int value;
                    String name;
                    int table;
                    // Puzzle times go into table 20 as 9999 minus the seconds; other modes use
                    // their round table, plus 10 in mode 5.
                    if (gameMode == 8) {
                        value = 9999 - totalScore;
                        name = nameBuffer.toString();
                        table = 20;
                    } else {
                        value = totalScore;
                        name = nameBuffer.toString();
                        table = gameMode == 5 ? scoreTable + 10 : scoreTable;
                    }
                    newScoreRank = addScore(value, name, table);
                    saveState();
                    pendingReset = true;
                    setScreen(11);
                }
                return;
            }
            if (backPressed) {
                // Back is ignored in mode 6, so a new profile has to be named.
                if (gameMode == 6) {
                    return;
                }
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                if (gameMode == 4) {
                    pendingReset = true;
                    setScreen(31);
                    return;
                }
                pendingReset = true;
                menuIndex = 3;
                setScreen(20);
                return;
            }
        } else if (screenId == 27) {
            // Number keys type up to two digits into plannedDays (see appendDigit); the -1 check
            // keeps a cleared value from replacing it.
            if (!readKey()) {
                clearInput();
                appendDigit();
                if (typedNumber > -1) {
                    plannedDays = typedNumber;
                }
            }
            if (selectPressed || firePressed || key5) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                // The three assessment rounds are averaged; e.g. total 30 gives 10, rank
                // scoreToRank(100) = 2, and 15 days project 10 * 15 * 90 = 13500, level 5, with
                // next level 6 needing 27000 / 900 - 15 = 15 more days.
                roundScore = totalScore / 3;
                rank = scoreToRank(roundScore * 10);
                projectedRank = scoreToRank(roundScore * plannedDays * 90);
                nextRank = 0;
                // roundScore > 0 keeps the division from dividing by zero, and level 7 has no next
                // level.
                if (projectedRank < 7 && roundScore > 0) {
                    nextRank = projectedRank + 1;
                    extraDays = LEVEL_SCORES[nextRank] / (roundScore * 90);
                    extraDays -= plannedDays;
                }
                // The day number since the epoch (milliseconds / 86,400,000) is stored for the
                // 90-day check on screen 36.
                int today = (int) (System.currentTimeMillis() / 86400000L);
                writeFlag(slotBase + 11, today);
                for (int k = 0; k < categoryScores.length; k++) {
                    categoryScores[k] = 0;
                }
                pendingReset = true;
                setScreen(24);
                return;
            }
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                setScreen(12);
                return;
            }
        } else if (screenId == 38) {
            // During the intro the first select finishes the typing and the second starts play
            // with the puzzle's labels; back returns to difficulty menu 39.
            if (introActive) {
                if (selectPressed) {
                    clearInput();
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    if (revealedLines < itemHints.length) {
                        revealedLines = itemHints.length;
                        return;
                    }
                    leftLabel = "";
                    rightLabel = "";
                    introActive = false;
                    animCounter = 0;
                    setLabels(45, 6, -1);
                }
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    pendingReset = true;
                    setScreen(39);
                    return;
                }
                return;
            }
            // Once solved, only select acts, which checks for a best time.
            if (numberPuzzle.solved) {
                if (selectPressed) {
                    clearInput();
                    checkHighScore();
                    return;
                }
                setLabels(4, -1, -1);
                return;
            }
            // Select during play opens a dialog (string 44): back resumes, select loads the next
            // puzzle in place.
            if (selectPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                clearInput();
                screenId = 29;
                returnScreen = 39;
                nextScreen = 38;
                showBottom = true;
                itemLines = splitText(44, width - textMargin, 0);
                setLabels(1, 2, -1);
                return;
            }
            // Back during play opens a dialog (string 95): back resumes, select leaves for menu
            // 20.
            if (backPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                clearInput();
                screenId = 29;
                returnScreen = 38;
                nextScreen = 38;
                showBottom = true;
                itemLines = splitText(95, width - textMargin, 0);
                setLabels(1, 2, -1);
                return;
            }
            if (!numberPuzzle.update(leftPressed, rightPressed, upPressed, downPressed, firePressed, key0, key1, key2,
                    key3, key4, key5, key6, key7, key8, key9, keyPound, keyStar)) {
                clearInput();
                return;
            }
        } else if (screenId == 39) {
            moveCursor();
            // Select starts the puzzle in mode 8; menuIndex is kept as its difficulty.
            if (selectPressed || firePressed) {
                clearInput();
                pendingReset = true;
                gameMode = 8;
                setScreen(38);
            }
            if (backPressed) {
                clearInput();
                menuIndex = 4;
                setScreen(20);
                return;
            }
        } else if (screenId == 8) {
            moveCursor();
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                // Entries 0-3 open their screens with the interim step; entry 4 calls exitApp.
                switch (menuIndex) {
                    case 0:
                        pendingReset = true;
                        menuIndex = 0;
                        setScreen(20);
                        return;
                    case 1:
                        pendingReset = true;
                        menuIndex = 0;
                        setScreen(10);
                        return;
                    case 2:
                        pendingReset = true;
                        setScreen(21);
                        return;
                    case 3:
                        pendingReset = true;
                        setScreen(14);
                        return;
                    case 4:
                        exitApp();
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (screenId == 20) {
            moveCursor();
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                menuIndex = 0;
                setScreen(8);
                return;
            }
            if (selectPressed || firePressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                clearInput();
                switch (menuIndex) {
                    case 0: {
                        // Entry 0 starts with fresh category scores; with no used slot it goes to
                        // new-profile setup 23, otherwise to profile list 28.
                        categoryScores = new int[10];
                        boolean found = false;
                        for (int k = 0; k < 3; k++) {
                            if (readFlag(10 + k * 17) > 0) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            pendingReset = true;
                            setScreen(23);
                            return;
                        }
                        pendingReset = true;
                        setScreen(28);
                        return;
                    }
                    case 1:
                        gameMode = 1;
                        pendingReset = true;
                        menuIndex = 0;
                        setScreen(22);
                        return;
                    case 2:
                        gameMode = 4;
                        pendingReset = true;
                        menuIndex = 0;
                        setScreen(31);
                        return;
                    case 3:
                        gameMode = 5;
                        pendingReset = true;
                        introActive = true;
                        menuIndex = 0;
                        setScreen(25);
                        return;
                    case 4:
                        pendingReset = true;
                        menuIndex = 0;
                        setScreen(39);
                        return;
                    case 5:
                        pendingReset = true;
                        newScoreRank = -1;
                        menuIndex = 0;
                        gameMode = 7;
                        setScreen(33);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (screenId == 22) {
            moveCursor();
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                menuIndex = 1;
                setScreen(20);
                return;
            }
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                switch (menuIndex) {
                    case 0:
                        gameMode = 2;
                        menuIndex = 0;
                        setScreen(25);
                        return;
                    case 1:
                        gameMode = 3;
                        menuIndex = 0;
                        setScreen(25);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (screenId == 23) {
            // Four intro pages, menuIndex 100 to 103: select first finishes the typing and then
            // moves on a page, back moves back a page or, from the first, to menu 20.
            if (menuIndex == 100) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    menuIndex = 0;
                    setScreen(20);
                    return;
                }
                if (selectPressed || firePressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    if (revealedLines < itemLines.length) {
                        revealedLines = itemLines.length;
                        return;
                    }
                    itemLines = splitText(152, width - textMargin, 16);
                    menuIndex = 101;
                    return;
                }
            } else if (menuIndex == 101) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    itemLines = splitText(151, width - textMargin, 16);
                    menuIndex = 100;
                    scrollPos = 0;
                }
                if (selectPressed || firePressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    if (revealedLines < itemLines.length) {
                        revealedLines = itemLines.length;
                        return;
                    }
                    itemLines = splitText(153, width - textMargin, 16);
                    menuIndex = 102;
                    scrollPos = 0;
                    return;
                }
            } else if (menuIndex == 102) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    itemLines = splitText(152, width - textMargin, 16);
                    menuIndex = 101;
                    scrollPos = 0;
                }
                if (selectPressed || firePressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    if (revealedLines < itemLines.length) {
                        revealedLines = itemLines.length;
                        return;
                    }
                    itemLines = splitText(154, width - textMargin, 16);
                    menuIndex = 103;
                    scrollPos = 0;
                    return;
                }
            } else if (menuIndex == 103) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    itemLines = splitText(153, width - textMargin, 16);
                    menuIndex = 102;
                    scrollPos = 0;
                }
                if (selectPressed || firePressed) {
                    clearInput();
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    clearInput();
                    if (revealedLines < itemLines.length) {
                        revealedLines = itemLines.length;
                        return;
                    }
                    // three distinct categories for the first training session
                    int pair1 = randomInt(5);
                    // Each pick is a pair index times two plus 0 or 1, and the loops draw again
                    // until the pair differs from earlier picks, so the three categories come from
                    // three different pairs.
                    firstCategory = (pair1 << 1) + randomInt(2);
                    int pair2;
                    for (pair2 = randomInt(5); pair2 == pair1; pair2 = randomInt(5)) {
                    }
                    secondCategory = (pair2 << 1) + randomInt(2);
                    int pair3;
                    for (pair3 = randomInt(5); pair3 == pair1 || pair3 == pair2; pair3 = randomInt(5)) {
                    }
                    thirdCategory = (pair3 << 1) + randomInt(2);
                    category = firstCategory;
                    // Three rounds start with the first pick; screen 26 switches to the second and
                    // third.
                    roundsLeft = 3;
                    pendingReset = true;
                    setScreen(13);
                    return;
                }
            }
        } else if (screenId == 26) {
            // In modes 0, 2 and 5 back replays the round without its intro.
            if (backPressed) {
                clearInput();
                releaseSlot();
                if (gameMode == 2 || gameMode == 0 || gameMode == 5) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    retryRound = true;
                    pendingReset = true;
                    setScreen(13);
                }
            }
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                releaseSlot();
                clearInput();
                setLabels(-1, -1, -1);
                // Profile rounds add to the category score even after the assessment, capped at
                // the top target.
                if (gameMode == 6 || gameMode == 0) {
                    // totalScore only collects rounds of the assessment (rank 0). Category scores
                    // always collect, capped at LEVEL_TARGETS[7].
                    if (rank == 0) {
                        totalScore += roundScore;
                    }
                    categoryScores[category] += roundScore;
                    if (categoryScores[category] > LEVEL_TARGETS[7]) {
                        categoryScores[category] = LEVEL_TARGETS[7];
                    }
                }
                // In mode 4 every player plays the same category; after the last player the round
                // count drops and the next category (wrapping after 9) starts with player 0.
                // Between players game.reset(0) is called rather than building a new Game.
                if (gameMode == 4) {
                    currentPlayer++;
                    if (currentPlayer >= playerCount) {
                        currentPlayer = 0;
                        roundsLeft--;
                        category++;
                        if (category >= 10) {
                            category = 0;
                        }
                        if (roundsLeft <= 0) {
                            screenId = 30;
                            setLabels(4, -1, -1);
                            return;
                        }
                        itemHints = splitText(141 + category, width - textMargin, 16);
                        setupBoard(category);
                        screenId = 13;
                        countdownActive = true;
                        animCounter = 0;
                        frameOffset = 0;
                        return;
                    }
                    game.reset(0);
                    lastCorrect = 0;
                    lastAnswers = 0;
                    screenId = 13;
                    countdownActive = true;
                    animCounter = 0;
                    frameOffset = 0;
                    return;
                }
                // Other modes count down their rounds and, when none remain, branch by mode.
                roundsLeft--;
                if (roundsLeft <= 0) {
                    if (gameMode == 6) {
                        setScreen(12);
                        return;
                    }
                    if (gameMode == 0) {
                        setScreen(25);
                        return;
                    }
                    if (gameMode == 2) {
                        totalScore = game.score();
                        finishRound(totalScore);
                        return;
                    }
                    if (gameMode == 5) {
                        totalScore = game.score();
                        finishRound(totalScore);
                        return;
                    }
                    // In mode 3 the second player then plays the same category; when the last
                    // player is done, final screen 30 opens.
                    if (gameMode == 3 && currentPlayer >= playerCount - 1) {
                        setScreen(30);
                        return;
                    }
                    currentPlayer++;
                    game.reset(0);
                    lastCorrect = 0;
                    lastAnswers = 0;
                    screenId = 13;
                    countdownActive = true;
                    animCounter = 0;
                    frameOffset = 0;
                    return;
                }
                // Any random category other than the current one; in mode 6 it is replaced by the
                // preselected second pick (two rounds left) or third pick.
                int next;
                while ((next = randomInt(10)) == category) {
                }
                category = next;
                if (gameMode == 6) {
                    category = roundsLeft == 2 ? secondCategory : thirdCategory;
                }
                itemHints = splitText(141 + category, width - textMargin, 16);
                setupBoard(category);
                lastCorrect = 0;
                lastAnswers = 0;
                screenId = 13;
                countdownActive = true;
                animCounter = 0;
                frameOffset = 0;
                return;
            }
        } else if (screenId == 30) {
            // Back replays the game; select returns to the mode's menu.
            if (backPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                if (gameMode == 3) {
                    setScreen(13);
                }
                if (gameMode == 4) {
                    setScreen(13);
                }
            }
            if (selectPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                if (gameMode == 3) {
                    menuIndex = 1;
                    setScreen(22);
                }
                if (gameMode == 4) {
                    menuIndex = 2;
                    setScreen(20);
                    return;
                }
            }
        } else if (screenId == 31) {
            moveCursor();
            if (backPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                menuIndex = 2;
                setScreen(20);
                return;
            }
            // Entry k means k + 2 players, and names are entered next.
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                playerCount = menuIndex + 2;
                setScreen(12);
                return;
            }
        } else if (screenId == 32) {
            moveCursor();
            if (backPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                menuIndex = playerCount - 2;
                setScreen(31);
                return;
            }
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                setScreen(13);
                return;
            }
        } else if (screenId == 24) {
            // On narrow screens the category list moves only while it is shown and no forecast is
            // on screen.
            if (width < 176 && showChart && projectedRank == 0) {
                moveListCursor();
            }
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                clearInput();
                // On narrow screens back first leaves the list view; otherwise the profile's rank
                // and category scores are saved and profile menu 36 opens.
                if (showChart && width < 176) {
                    showChart = false;
                    return;
                }
                pendingReset = true;
                menuIndex = 0;
                writeFlag(slotBase + 10, rank);
                for (int k = 0; k < categoryScores.length; k++) {
                    writeFlag(slotBase + 17 + k, categoryScores[k]);
                }
                saveState();
                setScreen(36);
                return;
            }
            if (selectPressed || firePressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                clearInput();
                // On narrow screens the first select shows the list; after a forecast, select
                // first finishes the typing and then clears projectedRank to show the summary;
                // otherwise category menu 25 opens.
                if (!showChart && width < 176 && projectedRank == 0) {
                    showChart = true;
                    return;
                }
                pendingReset = true;
                menuIndex = 0;
                if (projectedRank > 0) {
                    if (revealedLines < itemLines.length) {
                        revealedLines = itemLines.length;
                        return;
                    }
                    projectedRank = 0;
                    return;
                }
                menuIndex = 0;
                setScreen(25);
                return;
            }
        } else if (screenId == 25) {
            // The menu only moves once the mode 5 intro has been closed.
            if (!introActive) {
                moveCursor();
            }
            if (backPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                if (gameMode == 0) {
                    setScreen(24);
                }
                if (gameMode == 2) {
                    menuIndex = 0;
                    setScreen(22);
                }
                if (gameMode == 3) {
                    menuIndex = 1;
                    setScreen(22);
                }
                if (gameMode == 5) {
                    menuIndex = 3;
                    setScreen(20);
                }
                return;
            }
            if (selectPressed || firePressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                if (gameMode == 5 && introActive) {
                    if (selectPressed || firePressed) {
                        clearInput();
                        if (revealedLines < itemLines.length) {
                            revealedLines = itemLines.length;
                            return;
                        }
                        introActive = false;
                    }
                    return;
                }
                // A round from this menu is a single round of the chosen category.
                roundsLeft = 1;
                category = menuIndex;
                pendingReset = true;
                setScreen(13);
                return;
            }
        } else if (screenId == 33) {
            moveCursor();
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                // In mode 5 back returns to the full list with entry 10 selected.
                if (gameMode == 5) {
                    gameMode = 7;
                    menuIndex = 10;
                    setScreen(33);
                    return;
                }
                menuIndex = 5;
                setScreen(20);
                return;
            }
            if (selectPressed || firePressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                // Entry 10 switches the list to mode 5's tables, entry 11 opens the puzzle times;
                // other entries open table menuIndex.
                if (menuIndex == 10) {
                    menuIndex = 0;
                    gameMode = 5;
                    setScreen(33);
                    return;
                }
                if (menuIndex == 11) {
                    gameMode = 8;
                    setScreen(11);
                    return;
                }
                if (gameMode != 5) {
                    gameMode = 7;
                }
                scoreTable = menuIndex;
                setScreen(11);
                return;
            }
        } else if (screenId == 10) {
            moveCursor();
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                menuIndex = 1;
                setScreen(8);
                return;
            }
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                switch (menuIndex) {
                    case 0:
                        pendingReset = true;
                        setScreen(6);
                        return;
                    case 1:
                        pendingReset = true;
                        setScreen(2);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (screenId == 14 || screenId == 21) {
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                menuIndex = screenId == 21 ? 2 : 3;
                setScreen(8);
                return;
            }
        } else if (screenId == 28) {
            moveCursor();
            if (backPressed) {
                backPressed = false;
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                menuIndex = 0;
                setScreen(20);
                return;
            }
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                // The new-profile entry starts setup; otherwise its slot becomes active.
                if (itemData[menuIndex] == -1) {
                    pendingReset = true;
                    setScreen(23);
                    return;
                }
                slotBase = itemData[menuIndex];
                pendingReset = true;
                setScreen(36);
                return;
            }
        } else if (screenId == 36) {
            moveCursor();
            if (backPressed) {
                backPressed = false;
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                pendingReset = true;
                menuIndex = 0;
                setScreen(28);
                return;
            }
            if (selectPressed || firePressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                // With only one used slot, leaving a profile returns to menu 20 instead of the
                // profile list.
                int usedSlots = 0;
                for (int k = 0; k < 3; k++) {
                    if (readFlag(10 + k * 17) != 0) {
                        usedSlots++;
                    }
                }
                switch (menuIndex) {
                    case 0: {
                        int today = (int) (System.currentTimeMillis() / 86400000L);
                        // A profile last set up more than 90 days ago gets a dialog (string 108)
                        // before loading; confirming clears it.
                        if (today > readFlag(slotBase + 11) + 90) {
                            screenId = 29;
                            menuIndex = 0;
                            returnScreen = 28;
                            if (usedSlots == 1) {
                                returnScreen = 20;
                            }
                            nextScreen = 36;
                            itemLines = splitText(108, width - textMargin, 0);
                            showBottom = true;
                            setLabels(4, 6, -1);
                            return;
                        }
                        // Loads the slot's rank, category scores and name into the working fields.
                        rank = readFlag(slotBase + 10);
                        for (int k = 0; k < categoryScores.length; k++) {
                            categoryScores[k] = readFlag(slotBase + 17 + k);
                        }
                        for (int k = 0; k < 5; k++) {
                            nameBuffer.setCharAt(k, (char) readFlag(slotBase + 12 + k));
                        }
                        projectedRank = 0;
                        pendingReset = true;
                        setScreen(24);
                        return;
                    }
                    case 1:
                        rank = readFlag(slotBase + 10);
                        for (int k = 0; k < categoryScores.length; k++) {
                            categoryScores[k] = readFlag(slotBase + 17 + k);
                        }
                        for (int k = 0; k < 5; k++) {
                            nameBuffer.setCharAt(k, (char) readFlag(slotBase + 12 + k));
                        }
                        pendingReset = true;
                        setScreen(35);
                        return;
                    case 2:
                        // Delete asks for confirmation (string 94); select in the dialog clears
                        // the slot's rank flag, which frees it.
                        screenId = 29;
                        menuIndex = 0;
                        returnScreen = 28;
                        if (usedSlots == 1) {
                            returnScreen = 20;
                        }
                        nextScreen = 36;
                        itemLines = splitText(94, width - textMargin, 0);
                        showBottom = true;
                        setLabels(1, 2, -1);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (screenId == 35) {
            // Back at any chart page returns to profile menu 36 with its second entry selected.
            if (backPressed) {
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                menuIndex = 1;
                pendingReset = true;
                setScreen(36);
                return;
            }
            if (menuIndex == 100) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    menuIndex = 1;
                    pendingReset = true;
                    setScreen(36);
                    return;
                }
                // Select moves from the current-level chart to the same scores measured against
                // the top level's target.
                if (selectPressed || firePressed) {
                    clearInput();
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    itemLines = new String[chartValues.length];
                    for (int k = 0; k < itemLines.length; k++) {
                        itemLines[k] = getString(30 + k);
                    }
                    for (int k = 0; k < chartValues.length; k++) {
                        chartValues[k] = categoryScores[k] * 100 / LEVEL_TARGETS[7];
                        chartValues[k] = chartValues[k] > 100 ? 100 : chartValues[k];
                    }
                    chartSubtitle = rankName(7) + " %";
                    chartTitle = getString(76);
                    legendX = width;
                    revealedBars = 0;
                    clearInput();
                    menuIndex = 101;
                    return;
                }
            } else if (menuIndex == 101) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    itemLines = new String[chartValues.length];
                    for (int k = 0; k < itemLines.length; k++) {
                        itemLines[k] = getString(30 + k);
                    }
                    for (int k = 0; k < chartValues.length; k++) {
                        chartValues[k] = categoryScores[k] * 100 / LEVEL_TARGETS[rank];
                        chartValues[k] = chartValues[k] > 100 ? 100 : chartValues[k];
                    }
                    chartSubtitle = getString(80) + " %";
                    chartTitle = getString(76);
                    legendX = width;
                    revealedBars = 0;
                    clearInput();
                    menuIndex = 100;
                    return;
                }
                // Select moves on to five bars, each the mean of categories 2k and 2k + 1; e.g.
                // 300 and 100 average 200, which against target 675 is 29 %.
                if (selectPressed || firePressed) {
                    clearInput();
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    chartValues = null;
                    chartValues = new int[5];
                    itemLines = new String[chartValues.length];
                    for (int k = 0; k < itemLines.length; k++) {
                        itemLines[k] = getString(109 + k);
                    }
                    for (int k = 0; k < chartValues.length; k++) {
                        int avg = categoryScores[k << 1] + categoryScores[(k << 1) + 1] >> 1;
                        chartValues[k] = avg * 100 / LEVEL_TARGETS[rank];
                        chartValues[k] = chartValues[k] > 100 ? 100 : chartValues[k];
                    }
                    chartSubtitle = getString(80) + " %";
                    chartTitle = getString(133);
                    legendX = width;
                    revealedBars = 0;
                    clearInput();
                    menuIndex = 102;
                    return;
                }
            } else if (menuIndex == 102) {
                if (backPressed) {
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    chartValues = null;
                    chartValues = new int[10];
                    itemLines = new String[chartValues.length];
                    for (int k = 0; k < itemLines.length; k++) {
                        itemLines[k] = getString(30 + k);
                    }
                    for (int k = 0; k < chartValues.length; k++) {
                        chartValues[k] = categoryScores[k] * 100 / LEVEL_TARGETS[7];
                        chartValues[k] = chartValues[k] > 100 ? 100 : chartValues[k];
                    }
                    chartSubtitle = rankName(7) + " %";
                    chartTitle = getString(76);
                    legendX = width;
                    revealedBars = 0;
                    clearInput();
                    menuIndex = 101;
                    return;
                }
                // Select returns to the first chart page.
                if (selectPressed || firePressed) {
                    clearInput();
                    if (soundMode == 2 && soundOn) {
                        selectSound.play();
                    }
                    chartValues = null;
                    chartValues = new int[10];
                    itemLines = new String[chartValues.length];
                    for (int k = 0; k < itemLines.length; k++) {
                        itemLines[k] = getString(30 + k);
                    }
                    for (int k = 0; k < chartValues.length; k++) {
                        chartValues[k] = categoryScores[k] * 100 / LEVEL_TARGETS[rank];
                        chartValues[k] = chartValues[k] > 100 ? 100 : chartValues[k];
                    }
                    chartSubtitle = getString(80) + " %";
                    chartTitle = getString(76);
                    legendX = width;
                    revealedBars = 0;
                    clearInput();
                    menuIndex = 100;
                    return;
                }
            }
        } else if (screenId == 29) {
            // Back goes to nextScreen: screens 25 and 39 are reloaded, others are resumed by
            // setting screenId, where a round restarts its timing with game.startRound and the
            // puzzle gets its labels back.
            if (backPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                if (nextScreen != 25 && nextScreen != 39) {
                    if (nextScreen == 13) {
                        setLabels(introActive ? 4 : -1, 6, -1);
                        lastCorrect = game.correctCount;
                        game.startRound();
                        lastAnswers = game.answerCount;
                        if (gameMode == 4) {
                            leftLabel = playerNames[currentPlayer];
                        }
                    }
                    if (nextScreen == 38) {
                        setLabels(45, 6, -1);
                    }
                    screenId = nextScreen;
                    return;
                }
                pendingReset = true;
                setScreen(nextScreen);
                return;
            }
            // Select follows returnScreen: 12 opens name entry, 28 and 20 clear the profile's rank
            // flag and save, which frees the slot, 13 leaves the game for the menu of its mode, 38
            // leaves the puzzle for menu 20, and 39 loads the next puzzle in place.
            if (selectPressed) {
                clearInput();
                if (soundMode == 2 && soundOn) {
                    selectSound.play();
                }
                if (returnScreen == 12) {
                    pendingReset = true;
                    setScreen(12);
                }
                if (returnScreen == 28 || returnScreen == 20) {
                    pendingReset = true;
                    writeFlag(slotBase + 10, 0);
                    saveState();
                    setScreen(returnScreen);
                }
                if (returnScreen == 13) {
                    pendingReset = true;
                    if (gameMode == 6) {
                        setScreen(23);
                    }
                    if (gameMode == 0) {
                        setScreen(25);
                    }
                    if (gameMode == 2) {
                        setScreen(25);
                    }
                    if (gameMode == 5) {
                        setScreen(25);
                    }
                    if (gameMode == 3) {
                        setScreen(25);
                    }
                    if (gameMode == 4) {
                        menuIndex = 2;
                        setScreen(20);
                    }
                }
                if (returnScreen == 38) {
                    pendingReset = true;
                    menuIndex = 4;
                    setScreen(20);
                }
                if (returnScreen == 39) {
                    numberPuzzle.setPuzzle(numberPuzzle.puzzleIndex + 1, numberPuzzle.difficulty);
                    setLabels(45, 6, -1);
                    screenId = nextScreen;
                }
            }
        }
    }

    /**
     * Fills size pixels from start in 2-pixel stripes, blending fromColor into toColor; horizontal
     * true gives horizontal stripes stacked downward. Channels carry 8 fractional bits so small
     * steps add up; e.g. red 200 to 100 over 100 px is 50 stripes of -512, that is -2 per stripe.
     */
    public final void drawGradient(Graphics graphics, int start, int size, int fromColor, int toColor,
            boolean horizontal) {
        // Masking and shifting leaves each channel multiplied by 256.
        int r = (fromColor & 0xff0000) >> 8;
        int g = fromColor & 0xff00;
        int b = (fromColor & 0xff) << 8;
        int r2 = (toColor & 0xff0000) >> 8;
        int g2 = toColor & 0xff00;
        int b2 = (toColor & 0xff) << 8;
        int dr = r2 - r;
        int dg = g2 - g;
        int db = b2 - b;
        int steps = size >> 1;
        int stepR = dr / steps;
        int stepG = dg / steps;
        int stepB = db / steps;
        int stop = size + start;
        if (horizontal) {
            for (; start < stop; start += 2) {
                graphics.setColor(r >> 8, g >> 8, b >> 8);
                graphics.fillRect(0, start, width, 2);
                r += stepR;
                g += stepG;
                b += stepB;
            }
            // With an even size the loop ends exactly at stop, and a 1-pixel line in the final
            // colour is drawn there.
            if (start == stop) {
                graphics.setColor(r >> 8, g >> 8, b >> 8);
                graphics.fillRect(0, start, width, 1);
                return;
            }
        } else {
            for (; start < stop; start += 2) {
                graphics.setColor(r >> 8, g >> 8, b >> 8);
                graphics.fillRect(start, 0, 2, height);
                r += stepR;
                g += stepG;
                b += stepB;
            }
            if (start == stop) {
                graphics.setColor(r >> 8, g >> 8, b >> 8);
                graphics.fillRect(start, 0, 1, height);
            }
        }
    }

    /**
     * Draws the current screen, then the bottom bar and its labels when showBottom is set. Several
     * branches also apply up and down scrolling, since the scroll limits depend on layout worked
     * out only here.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        if (screenId == 13) {
            // The board is hidden while animCounter runs the countdown or feedback, except during
            // the intro.
            if (animCounter <= 0 || introActive) {
                game.paint(graphics);
            }
            if (introActive) {
                drawTypedLines(graphics, itemHints, 0, 0, 1);
            } else if (countdownActive) {
                int x = width - countdownWidths[frameOffset] >> 1;
                int y = height - arrowImage.getHeight() >> 1;
                animCounter++;
                if (animCounter < 10) {
                    graphics.setClip(x, y, countdownWidths[frameOffset], arrowImage.getHeight());
                    graphics.drawImage(arrowImage, x - countdownX, y, 20);
                }
                if (animCounter > 20) {
                    countdownX += countdownWidths[frameOffset];
                    frameOffset++;
                    if (countdownX >= arrowImage.getWidth()) {
                        countdownActive = false;
                        countdownX = 0;
                        releaseSlot();
                        if (gameMode == 4) {
                            setLabels(98, 6, -1);
                            leftLabel = playerNames[currentPlayer];
                        } else {
                            setLabels(-1, 6, -1);
                        }
                    }
                    animCounter = 0;
                }
                byte lh = smallLineHeight;
                int textY = y - (lh << 1);
                drawText(graphics, getString(102), width - measureText(getString(102), -1, true) >> 1, textY, -1, 0,
                        0, 0);
                if (gameMode == 3) {
                    textY -= lh << 1;
                    String s = getString(98) + " " + Integer.toString(currentPlayer + 1);
                    drawText(graphics, s, width - measureText(s, -1, true) >> 1, textY, -1, 0, 0, 0);
                }
                if (gameMode == 4) {
                    drawText(graphics, playerNames[currentPlayer],
                            width - measureText(playerNames[currentPlayer], -1, true) >> 1, textY - (lh << 1), -1,
                            0, 0, 0);
                }
            } else if (animCounter > 0) {
                // Feedback shows one frame for 16 frames, then animCounter returns to 0 and input
                // resumes; without the image it ends at once.
                if (okImage != null) {
                    graphics.setClip(panelX, panelY, okImage.getHeight(), okFrameH);
                    graphics.drawImage(okImage, panelX, panelY - frameOffset, 20);
                } else {
                    animCounter += 16;
                }
                animCounter++;
                animCounter = animCounter > 16 ? 0 : animCounter;
            }
        } else if (screenId == 1) {
            graphics.setColor(13304360);
            int filled;
            // The bar grows in twelfths of the width; e.g. step 5 fills half.
            if ((filled = initStep + 1) > 12) {
                filled = 12;
            }
            graphics.fillRect(0, height - 5, width * filled / 12, 3);
        } else if (screenId == 2) {
            // The title is the highlighted language's own label.
            drawPanel(graphics, labels[(menuIndex << 2) + 1]);
            drawMenu(graphics);
        } else if (screenId == 3) {
            graphics.setColor(13421772);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(titleImage, width - titleImage.getWidth() >> 1, panelY, 20);
            // The title drops 8 px a frame and stops at the centre.
            panelY += 8;
            if (panelY > height - titleImage.getHeight() >> 1) {
                panelY = height - titleImage.getHeight() >> 1;
            }
        } else if (screenId == 4) {
            graphics.setColor(15132390);
            graphics.fillRect(0, 0, width, height);
            if (okImage != null) {
                graphics.drawImage(okImage, width - okImage.getWidth() >> 1, 0, 20);
                drawStringIndex(graphics, 61, 0, okImage.getHeight() - smallLineHeight >> 1, 0);
            }
            graphics.setClip(0, 0, width, height);
            int y = height - titleImage.getHeight() >> 1;
            graphics.drawImage(titleImage, width - titleImage.getWidth() >> 1, y, 20);
            int lineY = y + (titleImage.getHeight() + lineHeight);
            for (int k = 0; k < itemLines.length; k++) {
                String s = itemLines[k];
                drawText(graphics, s, width - measureText(s, 1, false) >> 1, lineY, 1, 8, 1, 0);
                lineY += lineHeight + 2;
            }
        } else if (screenId == 6) {
            drawPanel(graphics, getString(15));
            drawMenu(graphics);
        } else if (screenId == 5) {
            graphics.setColor(15132390);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(okImage, width - okImage.getWidth() >> 1, 0, 20);
            drawStringIndex(graphics, 61, 0, okImage.getHeight() - smallLineHeight >> 1, 0);
            graphics.setClip(0, 0, width, height);
            int y = height - titleImage.getHeight() >> 1;
            graphics.drawImage(titleImage, width - titleImage.getWidth() >> 1, y, 20);
            int lineY = y + (titleImage.getHeight() + lineHeight);
            for (int k = 0; k < itemLines.length; k++) {
                String s = itemLines[k];
                drawText(graphics, s, width - measureText(s, 1, false) >> 1, lineY, 1, 8, 1, 0);
                lineY += lineHeight + 2;
            }
            // The header shakes by a random amount while sliding in (phase 0) and in phase 3.
            int headerY = panelY + (animCounter != 0 && animCounter != 3 ? 0 : randomInt(slideStep));
            graphics.setClip(panelX, headerY, headerImage.getWidth(), headerFrameH);
            graphics.drawImage(headerImage, panelX, headerY - frameOffset, 20);
            if (animCounter == 2 || animCounter == 3) {
                int arrowY = headerY + (headerFrameH - okFrameH);
                int arrowX = headerImage.getWidth() - arrowImage.getWidth() >> 1;
                graphics.setClip(panelX + arrowX, arrowY, arrowImage.getWidth(), okFrameH);
                graphics.drawImage(arrowImage, panelX + arrowX, arrowY - arrowOffset, 20);
            }
        } else if (screenId == 34) {
            drawPanel(graphics, getString(61));
            drawTypedLines(graphics, itemLines, 0, 0, 1);
        } else if (screenId == 39) {
            drawPanel(graphics, getString(136));
            drawMenu(graphics);
        } else if (screenId == 38) {
            if (introActive) {
                drawPanel(graphics, getString(136));
                drawTypedLines(graphics, itemHints, 0, 0, 1);
            } else {
                numberPuzzle.paint(graphics);
                if (numberPuzzle.solved) {
                    String s = getString(99);
                    int x = width - measureText(s, -1, true) >> 1;
                    int y = height - smallLineHeight >> 1;
                    int font;
                    if ((frameCount & 7) < 3) {
                        font = 0;
                    } else {
                        font = 4;
                    }
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(6710886);
                    graphics.fillRect(0, y - 2, width, 4 + smallLineHeight);
                    drawText(graphics, s, x, y, -1, font, 0, 0);
                }
            }
        } else if (screenId == 8) {
            drawPanel(graphics, getString(62));
            drawMenu(graphics);
        } else if (screenId == 20) {
            drawPanel(graphics, getString(63));
            drawMenu(graphics);
        } else if (screenId == 22) {
            drawPanel(graphics, getString(66));
            drawMenu(graphics);
        } else if (screenId == 28 || screenId == 36) {
            drawPanel(graphics, getString(97));
            drawMenu(graphics);
        } else if (screenId == 25) {
            if (gameMode == 5 && introActive) {
                drawPanel(graphics, getString(60));
                drawTypedLines(graphics, itemLines, 0, 0, 1);
            } else {
                // The title is string 109 + menuIndex / 2, one string per pair of categories, the
                // same strings that label the five bars on screen 35.
                drawPanel(graphics, getString(109 + (menuIndex >> 1)));
                drawMenu(graphics);
            }
        }
        // A second if-chain; its screens are not matched by the first.
        if (screenId == 33) {
            drawPanel(graphics, getString(12));
            drawMenu(graphics);
        } else if (screenId == 31) {
            drawPanel(graphics, getString(100));
            drawMenu(graphics);
        } else if (screenId == 32) {
            drawPanel(graphics, getString(101));
            drawMenu(graphics);
        } else if (screenId == 23) {
            drawPanel(graphics, getString(71));
            drawTypedLines(graphics, itemLines, 5, 0, 0);
        } else if (screenId == 14 || screenId == 21) {
            if (screenId == 14) {
                drawPanel(graphics, getString(22));
            }
            if (screenId == 21) {
                drawPanel(graphics, getString(21));
            }
            int gap = lineHeight + 2;
            int step = lineHeight + 3;
            int length = itemLines.length;
            int totalH = length * step - 3;
            int availH = height - (bottomImage != null ? bottomImage.getHeight() : 0)
                    - (titleImage != null ? titleImage.getHeight() : 0) - (gap << 1);
            int y = gap + (titleImage != null ? titleImage.getHeight() : 0);
            int first;
            // Text that fits is centred vertically; taller text starts under the title and scrolls
            // one row per press.
            if (totalH > availH) {
                if (upPressed) {
                    scrollPos--;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                int rows = availH / step;
                if (downPressed) {
                    scrollPos++;
                    if (scrollPos >= itemLines.length - rows) {
                        scrollPos = itemLines.length - rows;
                    }
                }
                length = rows + scrollPos;
                first = scrollPos;
            } else {
                first = 0;
                y = step + (height - totalH) >> 1;
                scrollPos = 0;
            }
            if (scrollPos > 0) {
                drawText(graphics, "{", 0, y - lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
            }
            for (; first < length; first++) {
                drawText(graphics, itemLines[first], 0, y, 1, 16, 1, width - measureText(itemLines[first], 1, false));
                y += step;
            }
            if (first != itemLines.length) {
                drawText(graphics, "}", 0, y, 0, 16, 1, width - measureText("}", 0, false));
            }
        } else if (screenId == 29) {
            drawPanel(graphics, " ");
            int step = smallLineHeight + 3;
            int length = itemLines.length;
            int totalH = length * step - 3;
            int availH = height - (headerImage != null ? headerFrameH : 0)
                    - (bottomImage != null ? bottomImage.getHeight() : 0)
                    - (titleImage != null ? titleImage.getHeight() : 0) - step;
            int y;
            // The dialog body is centred vertically together with the header frame, if any.
            if (totalH > availH) {
                y = height - availH / step * step - step - (headerImage != null ? headerFrameH : 0) >> 1;
            } else {
                y = height - totalH - step - (headerImage != null ? headerFrameH : 0) >> 1;
            }
            if (headerImage != null) {
                graphics.setClip(width - headerImage.getWidth() >> 1, y, headerImage.getWidth(), headerFrameH);
                graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, y - headerFrameH, 20);
                y += headerFrameH;
            }
            int lineY = y + (step >> 1);
            int first;
            if (totalH > availH) {
                if (upPressed) {
                    scrollPos--;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                int rows = availH / step;
                if (downPressed) {
                    scrollPos++;
                    if (scrollPos >= itemLines.length - rows) {
                        scrollPos = itemLines.length - rows;
                    }
                }
                length = rows + scrollPos;
                first = scrollPos;
            } else {
                first = 0;
                scrollPos = 0;
            }
            if (scrollPos > 0) {
                drawText(graphics, "{", 0, lineY - lineHeight - 1, -1, 0, 1, width - measureText("{", -1, true));
            }
            for (; first < length; first++) {
                drawText(graphics, itemLines[first], 0, lineY, -1, 0, 1,
                        width - measureText(itemLines[first], -1, true));
                lineY += step;
            }
            if (first != itemLines.length) {
                drawText(graphics, "}", 0, lineY, -1, 0, 1, width - measureText("}", -1, true));
            }
        } else if (screenId == 11) {
            if (gameMode == 5) {
                drawPanel(graphics, getString(60));
            } else if (gameMode == 8) {
                drawPanel(graphics, getString(136));
            } else {
                drawPanel(graphics, getString(30 + scoreTable));
            }
            // The table follows the mode: puzzle times (20), mode 5 tables (scoreTable + 10) or
            // scoreTable.
            int modeTable = gameMode == 5 ? scoreTable + 10 : scoreTable;
            int table = gameMode == 8 ? 20 : modeTable;
            int top = titleImage != null ? titleImage.getHeight() + 5 : 40;
            if (headerImage != null) {
                int bottomH = 0;
                if (height >= 160) {
                    bottomH = bottomImage != null ? bottomImage.getHeight() : 0;
                }
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1,
                        height - headerImage.getHeight() - 5 - bottomH, 20);
            }
            int step = 4 + lineHeight;
            int limit = height - 70;
            graphics.setClip(0, 30, width, height);
            graphics.setColor(0);
            // margin centres a table 132 pixels wide.
            int margin = width - 132 >> 1;
            String s = getString(6);
            drawText(graphics, s, width - 3 - measureText(s, 1, false), height - lineHeight - 3, 1, 16, 0, 0);
            if (scrollPos > 0) {
                if (upPressed) {
                    upPressed = false;
                    scrollPos--;
                }
                drawText(graphics, "{", 0, top, 0, 20, 1, width - measureText("{", 0, false));
            }
            int y = top + step;
            margin += 4;
            // On the first draw after an entry, scrollPos moves back by the rows that fit, so the
            // new entry is on screen.
            if (scrollPos > 0 && scrollToNewScore) {
                scrollToNewScore = false;
                int rows = (limit - y) / step;
                scrollPos -= rows;
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
            }
            int row;
            for (row = scrollPos; row < 5; row++) {
                String place = Integer.toString(row + 1) + ".";
                drawText(graphics, place, margin + 10 - measureText(place, 1, false), y, 1, 16, 0, 0);
                // The new entry's name blinks, hidden on frames 3-7 of each eight.
                if (newScoreRank == row) {
                    if ((frameCount & 7) < 3) {
                        drawText(graphics, getScoreName(row, table), margin + 12, y, 1, 20, 0, 0);
                    }
                } else {
                    drawText(graphics, getScoreName(row, table), margin + 12, y, 1, 16, 0, 0);
                }
                String value = Integer.toString(getScore(row, table));
                // Puzzle values are shown as hh:mm:ss of 9999 minus the stored value; e.g. 9399 is
                // 600 s, shown as 00:10:00.
                if (gameMode == 8) {
                    int seconds = 9999 - getScore(row, table);
                    int hours = seconds / 3600;
                    int minutes = (seconds - hours * 3600) / 60;
                    int secs = seconds - hours * 60 * 60 - minutes * 60;
                    value = (hours < 10 ? "0" + Integer.toString(hours) : Integer.toString(hours)) + ":"
                            + (minutes < 10 ? "0" + Integer.toString(minutes) : Integer.toString(minutes)) + ":"
                            + (secs < 10 ? "0" + Integer.toString(secs) : Integer.toString(secs));
                }
                drawText(graphics, value, width - margin - measureText(value, 1, false), y, 1, 20, 0, 0);
                if ((y += step) >= limit) {
                    break;
                }
            }
            // While a row remains below the window, down scrolls the table one row and the '}'
            // marker is drawn.
            if (++row < 5) {
                if (downPressed) {
                    downPressed = false;
                    scrollPos++;
                }
                drawText(graphics, "}", 0, y, 0, 20, 1, width - measureText("}", 0, false));
            }
        } else if (screenId == 37) {
            drawPanel(graphics, getString(134));
            int step = smallLineHeight + 3;
            int length = itemLines.length;
            int totalH = length * step - 3;
            int availH = height - (headerImage != null ? headerFrameH : 0)
                    - (bottomImage != null ? bottomImage.getHeight() : 0)
                    - (titleImage != null ? titleImage.getHeight() : 0) - step;
            int y;
            if (totalH > availH) {
                y = height - availH / step * step - step - (headerImage != null ? headerFrameH : 0) >> 1;
            } else {
                y = height - totalH - step - (headerImage != null ? headerFrameH : 0) >> 1;
            }
            if (headerImage != null) {
                graphics.setClip(width - headerImage.getWidth() >> 1, y, headerImage.getWidth(), headerFrameH);
                graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, y - headerFrameH, 20);
                y += headerFrameH;
            }
            int lineY = y + (step >> 1);
            int first;
            if (totalH > availH) {
                if (upPressed) {
                    scrollPos--;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                int rows = availH / step;
                if (downPressed) {
                    scrollPos++;
                    if (scrollPos >= itemLines.length - rows) {
                        scrollPos = itemLines.length - rows;
                    }
                }
                length = rows + scrollPos;
                first = scrollPos;
            } else {
                first = 0;
                scrollPos = 0;
            }
            if (scrollPos > 0) {
                drawText(graphics, "{", 0, lineY - lineHeight - 1, -1, 0, 1, width - measureText("{", -1, true));
            }
            for (; first < length; first++) {
                drawText(graphics, itemLines[first], 0, lineY, -1, 0, 1,
                        width - measureText(itemLines[first], -1, true));
                lineY += step;
            }
            if (first != itemLines.length) {
                drawText(graphics, "}", 0, lineY, -1, 0, 1, width - measureText("}", -1, true));
            }
        } else if (screenId == 12) {
            drawPanel(graphics, getString(20));
            // The name row sits at 90/208 of the height, below the header image when present, and
            // not above y 40.
            int y = 90 * height / 208;
            if (headerImage != null) {
                int mid = y + (headerImage.getHeight() >> 1);
                int imageY = mid - headerImage.getHeight() - (lineHeight >> 1);
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, imageY, 20);
                y = mid + lineHeight;
            }
            if (y < 40) {
                y = 40;
            }
            if (gameMode == 4) {
                String s = getString(98) + " " + Integer.toString(currentPlayer + 1);
                drawText(graphics, s, width - measureText(s, 1, false) >> 1, y - (lineHeight >> 1), 1, 20, 0, 0);
                y += lineHeight + 3;
            }
            // letter positions in 24.8 fixed point
            int x = 10240;
            // The five letters span 40 px to width - 40; e.g. width 176 gives a 24-px step with
            // letters at 40, 64, 88, 112 and 136.
            int step = (width - 80 << 8) / 4;
            for (int k = 0; k < 5; k++) {
                char ch = nameBuffer.charAt(k);
                int cx = x >> 8;
                // The selected letter gets markers above and below and blinks, hidden on frames
                // 0-2 of each eight.
                if (k == scrollPos) {
                    drawText(graphics, "{", cx - (measureText("{", 0, false) >> 1) - 1, y - 8, 0, 16, 0, 0);
                    drawText(graphics, "}", cx - (measureText("}", 0, false) >> 1) - 1, y + 8, 0, 16, 0, 0);
                    if ((frameCount & 7) < 3) {
                        cx = -1;
                    }
                }
                if (cx != -1) {
                    // A blank letter is shown as a short bar so its position stays visible.
                    if (ch == ' ') {
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0);
                        graphics.fillRect(cx - 4, y + lineHeight - 2, 9, 3);
                        graphics.setColor(16776960);
                        graphics.fillRect(cx - 4 + 1, y + lineHeight - 2 + 1, 7, 1);
                    } else {
                        String s = "" + ch;
                        drawText(graphics, s, cx - (measureText(s, 0, true) >> 1), y, -1, 0, 0, 0);
                    }
                }
                x += step;
            }
        } else if (screenId == 27) {
            drawPanel(graphics, getString(72));
            byte lh = lineHeight;
            int step = lineHeight + 3;
            int length = itemLines.length;
            int totalH = length * step - 3;
            int availH = height - (bottomImage != null ? bottomImage.getHeight() : 0)
                    - (titleImage != null ? titleImage.getHeight() : 0) - (lineHeight + 2 << 2);
            int y = lh + (titleImage != null ? titleImage.getHeight() : 0);
            int first;
            if (totalH > availH) {
                if (upPressed) {
                    scrollPos--;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                }
                int rows = availH / step;
                if (downPressed) {
                    scrollPos++;
                    if (scrollPos >= itemLines.length - rows) {
                        scrollPos = itemLines.length - rows;
                    }
                }
                length = rows + scrollPos;
                first = scrollPos;
            } else {
                first = 0;
                scrollPos = 0;
                y = height - totalH >> 1;
            }
            if (scrollPos > 0) {
                drawText(graphics, "{", 0, y - lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
            }
            for (; first < length; first++) {
                drawText(graphics, itemLines[first], 0, y, 1, 16, 1, width - measureText(itemLines[first], 1, false));
                y += step;
            }
            if (first != itemLines.length) {
                drawText(graphics, "}", 0, y, 0, 16, 1, width - measureText("}", 0, false));
            }
            // The days number blinks next to its label.
            if ((frameCount & 7) < 3) {
                drawText(graphics, getString(75), measureText("000", 0, false), y + lineHeight, 1, 16, 1,
                        width - measureText(getString(75), 0, false) >> 1);
            } else {
                drawText(graphics, Integer.toString(plannedDays), 0, y + lineHeight, 1, 20, 1,
                        width - measureText(getString(75), 0, false) >> 1);
                drawText(graphics, getString(75), measureText("000", 0, false), y + lineHeight, 1, 16, 1,
                        width - measureText(getString(75), 0, false) >> 1);
            }
        } else if (screenId == 10) {
            drawPanel(graphics, getString(14));
            drawMenu(graphics);
        } else if (screenId == 26) {
            game.paint(graphics);
            // margin centres a label plus a three-digit number; e.g. when both are narrower than
            // the screen by 60 px, each row starts 30 px in.
            int half = width - measureText(getString(78) + ":  ", 1, false) - measureText("999", 1, false) >> 1;
            int margin = half <= 0 ? 2 : half;
            int step = lineHeight + 2;
            int y = height - 5 * step - (headerImage != null ? headerFrameH : 0) >> 1;
            // In modes other than 4 the header shows its second frame when the round scored under
            // 5.
            if (gameMode != 4 && headerImage != null) {
                graphics.setClip(width - headerImage.getWidth() >> 1, y, headerImage.getWidth(), headerFrameH);
                graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1,
                        y - (roundScore < 5 ? headerFrameH : 0), 20);
                y += headerFrameH;
            }
            if (gameMode == 3) {
                y += step >> 1;
                String s = getString(98) + " " + Integer.toString(currentPlayer + 1);
                drawText(graphics, s, width - measureText(s, 1, false) >> 1, y, 1, 20, 0, 0);
            }
            // Mode 4 prompts the next player; after the last player it lists every player's score.
            if (gameMode == 4) {
                if (currentPlayer + 1 < playerCount) {
                    if ((frameCount & 7) > 3) {
                        String s = playerNames[currentPlayer + 1] + ", " + getString(104);
                        int textY = height - lineHeight >> 1;
                        drawText(graphics, s, width - measureText(s, 1, false) >> 1, textY, 1, 20, 0, 0);
                    }
                } else {
                    int rowStep = lineHeight + 2;
                    int count = playerCount;
                    int totalH = count * rowStep - 3;
                    int availH = height - (headerImage != null ? headerFrameH : 0)
                            - (bottomImage != null ? bottomImage.getHeight() : 0)
                            - (titleImage != null ? titleImage.getHeight() : 0) - (rowStep << 1);
                    int rowY;
                    if (totalH > availH) {
                        rowY = height - availH / rowStep * rowStep - (rowStep << 1)
                                - (headerImage != null ? headerFrameH : 0) >> 1;
                    } else {
                        rowY = height - totalH - (rowStep << 1) - (headerImage != null ? headerFrameH : 0) >> 1;
                    }
                    if (headerImage != null) {
                        graphics.setClip(width - headerImage.getWidth() >> 1, rowY, headerImage.getWidth(),
                                headerFrameH);
                        graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, rowY, 20);
                        rowY += headerFrameH + rowStep;
                    }
                    int first;
                    if (totalH > availH) {
                        if (upPressed) {
                            scrollPos--;
                            if (scrollPos < 0) {
                                scrollPos = 0;
                            }
                        }
                        int rows = availH / rowStep;
                        if (downPressed) {
                            scrollPos++;
                            if (scrollPos >= playerCount - rows) {
                                scrollPos = playerCount - rows;
                            }
                        }
                        count = rows + scrollPos;
                        first = scrollPos;
                    } else {
                        first = 0;
                        scrollPos = 0;
                    }
                    if (scrollPos > 0) {
                        drawText(graphics, "{", 0, rowY - lineHeight - 1, 0, 16, 1,
                                width - measureText("{", 0, false));
                    }
                    for (; first < count; first++) {
                        drawText(graphics, playerNames[first], margin, rowY, 1, 16, 1, 0);
                        String s = Integer.toString(playerScores[first]);
                        drawText(graphics, s, -margin, rowY, 1, 20, 2, width - measureText(s, 1, false));
                        rowY += rowStep;
                    }
                    if (first != playerNames.length) {
                        drawText(graphics, "}", 0, rowY, 0, 16, 1, width - measureText("}", 0, false));
                    }
                }
            } else {
                int rowY = y + step;
                drawText(graphics, getString(77) + ": ", margin, rowY, 1, 8, 0, 0);
                String s = Integer.toString(game.answerCount);
                drawText(graphics, s, -margin, rowY, 1, 8, 2, width - measureText(s, 1, false));
                int rowY2 = rowY + step;
                drawText(graphics, getString(78) + ": ", margin, rowY2, 1, 8, 0, 0);
                String s1 = Integer.toString(game.answerCount - game.correctCount);
                drawText(graphics, s1, -margin, rowY2, 1, 8, 2, width - measureText(s1, 1, false));
                int rowY3 = rowY2 + step;
                drawText(graphics, getString(79) + ": ", margin, rowY3, 1, 8, 0, 0);
                String s2 = Integer.toString(game.correctCount);
                drawText(graphics, s2, -margin, rowY3, 1, 8, 2, width - measureText(s2, 1, false));
                int rowY4 = rowY3 + step;
                drawText(graphics, getString(80) + ": ", margin, rowY4, 1, 8, 0, 0);
                String s3 = Integer.toString(game.score());
                drawText(graphics, s3, -margin, rowY4, 1, 8, 2, width - measureText(s3, 1, false));
            }
        } else if (screenId == 30) {
            if (gameMode == 4) {
                game.paint(graphics);
                int step = lineHeight + 2;
                int count = playerCount;
                int totalH = count * step - 3;
                int availH = height - (headerImage != null ? headerFrameH : 0)
                        - (bottomImage != null ? bottomImage.getHeight() : 0)
                        - (titleImage != null ? titleImage.getHeight() : 0) - (step << 2);
                int y;
                if (totalH > availH) {
                    y = height - availH / step * step - (step << 2) - (headerImage != null ? headerFrameH : 0) >> 1;
                } else {
                    y = height - totalH - (step << 2) - (headerImage != null ? headerFrameH : 0) >> 1;
                }
                if (headerImage != null) {
                    graphics.setClip(width - headerImage.getWidth() >> 1, y, headerImage.getWidth(), headerFrameH);
                    graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, y, 20);
                    y += headerFrameH + (step >> 1);
                }
                if ((frameCount & 7) > 3) {
                    String s;
                    if (digit < 0) {
                        s = getString(107);
                    } else {
                        s = playerNames[digit] + " " + getString(99);
                    }
                    drawText(graphics, s, width - measureText(s, -1, true) >> 1, y, -1, 4, 0, 0);
                }
                int rowY = y + (step << 1);
                int first;
                if (totalH > availH) {
                    if (upPressed) {
                        scrollPos--;
                        if (scrollPos < 0) {
                            scrollPos = 0;
                        }
                    }
                    int rows = availH / step;
                    if (downPressed) {
                        scrollPos++;
                        if (scrollPos >= playerCount - rows) {
                            scrollPos = playerCount - rows;
                        }
                    }
                    count = rows + scrollPos;
                    first = scrollPos;
                } else {
                    first = 0;
                    scrollPos = 0;
                }
                if (scrollPos > 0) {
                    drawText(graphics, "{", 0, rowY - lineHeight - 1, 0, 16, 1,
                            width - measureText("{", 0, false));
                }
                for (; first < count; first++) {
                    drawText(graphics, playerNames[first], 5, rowY, 1, 16, 1, 0);
                    String s = Integer.toString(playerScores[first]);
                    drawText(graphics, s, -5, rowY, 1, 20, 2, width - measureText(s, 1, false));
                    rowY += step;
                }
                if (first != playerNames.length) {
                    drawText(graphics, "}", 0, rowY, 0, 16, 1, width - measureText("}", 0, false));
                }
            }
            // The higher score wins; equal scores go to fewer mistakes, and equal mistakes is a
            // draw (string 107).
            if (gameMode == 3) {
                drawPanel(graphics, getString(68));
                int half = width - measureText(getString(78) + ":  ", 1, false) - measureText("999", 1, false) >> 1;
                int quarter = half >> 1;
                int margin = quarter <= 0 ? 2 : quarter;
                int step = lineHeight + 2;
                int y = height - 5 * step - (headerImage != null ? headerFrameH : 0) >> 1;
                if (headerImage != null) {
                    graphics.setClip(width - headerImage.getWidth() >> 1, y, headerImage.getWidth(), headerFrameH);
                    graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, y, 20);
                    y += headerFrameH + (step >> 1);
                }
                if ((frameCount & 7) > 3) {
                    totalScore = playerScores[0] > playerScores[1] ? playerScores[0] : playerScores[1];
                    String s;
                    if (playerScores[0] == playerScores[1]) {
                        if (playerMistakes[0] == playerMistakes[1]) {
                            s = getString(107);
                        } else {
                            s = getString(98) + " " + (playerMistakes[0] < playerMistakes[1] ? "1" : "2") + " "
                                    + getString(99);
                        }
                    } else {
                        s = getString(98) + " " + (playerScores[0] > playerScores[1] ? "1" : "2") + " "
                                + getString(99);
                    }
                    drawText(graphics, s, width - measureText(s, -1, true) >> 1, y, -1, 4, 0, 0);
                }
                int rowY = y + (step << 1);
                drawText(graphics, getString(98) + " 1", margin, rowY, 1, 8, 0, 0);
                String s = getString(98) + " 2";
                drawText(graphics, s, -margin, rowY, 1, 8, 2, width - measureText(s, 1, false));
                int rowY2 = rowY + step;
                String s1 = getString(80);
                drawText(graphics, s1, width - measureText(s1, 1, false) >> 1, rowY2, 1, 8, 0, 0);
                drawText(graphics, Integer.toString(playerScores[0]), margin, rowY2, 1, 8, 0, 0);
                String s2 = Integer.toString(playerScores[1]);
                drawText(graphics, s2, -margin, rowY2, 1, 8, 2, width - measureText(s2, 1, false));
            }
        } else if (screenId == 24) {
            // The title is the forecast heading while projectedRank > 0, otherwise the summary
            // heading.
            drawPanel(graphics, getString(projectedRank > 0 ? 103 : 72));
            int top = titleImage != null ? titleImage.getHeight() : 2;
            int step = lineHeight + 2;
            int y = top + step;
            if (projectedRank > 0) {
                drawTypedLines(graphics, itemLines, 5, 0, 0);
            } else {
                if (width > 132 || !showChart) {
                    drawText(graphics, getString(82) + " " + nameBuffer.toString() + ",", 5, y, 1, 8, 0, 0);
                    int y2 = y + (step << 1);
                    drawText(graphics, getString(83) + " ", 5, y2, 1, 8, 0, 0);
                    int y3 = y2 + step;
                    String s = Integer.toString(totalScore);
                    drawText(graphics, s, 5, y3, 1, 20, 0, 0);
                    drawText(graphics, " " + getString(84) + ".", 5 + measureText(s, 1, false), y3, 1, 8, 0, 0);
                    y = y3 + (step << 1);
                    drawText(graphics, getString(85) + ":", 5, y, 1, 8, 0, 0);
                    drawText(graphics, rankName(rank), 5, y + step, 1, 20, 0, 0);
                }
                // Narrow screens show either the summary or the list built by setupList; wider
                // ones show both, with the categories drawn in place.
                if (width < 176 && showChart) {
                    int rowStep = lineHeight + 3;
                    int bottomH = bottomImage != null ? bottomImage.getHeight() : 0;
                    int listY = height - (height - bottomH - y - (rowStep << 1) - rowStep) - (rowStep << 1);
                    drawStringIndex(graphics, 81, width - measureText(getString(81), 1, false) >> 1,
                            listY - (rowStep << 1), 16);
                    drawList(graphics);
                } else if (width > 132 || showChart) {
                    if (showChart) {
                        y -= step << 1;
                    }
                    int rowStep = lineHeight + 3;
                    int length = itemLines.length;
                    int listTopY = y + (step << 1);
                    int totalH = length * rowStep - 3;
                    int availH = height - (bottomImage != null ? bottomImage.getHeight() : 0) - listTopY
                            - (rowStep << 1) - rowStep;
                    int rowY = height - availH - (rowStep << 1);
                    drawStringIndex(graphics, 81, width - measureText(getString(81), 1, false) >> 1,
                            rowY - (rowStep << 1), 16);
                    int first;
                    if (totalH > availH) {
                        if (upPressed) {
                            scrollPos--;
                            if (scrollPos < 0) {
                                scrollPos = 0;
                            }
                        }
                        int rows = availH / rowStep;
                        if (downPressed) {
                            scrollPos++;
                            if (scrollPos >= itemLines.length - rows) {
                                scrollPos = itemLines.length - rows;
                            }
                        }
                        length = rows + scrollPos;
                        first = scrollPos;
                    } else {
                        first = 0;
                        scrollPos = 0;
                    }
                    if (scrollPos > 0) {
                        drawText(graphics, "{", 0, rowY - lineHeight - 1, 0, 16, 1,
                                width - measureText("{", 0, false));
                    }
                    for (; first < length; first++) {
                        drawText(graphics, itemLines[first], 5, rowY, 1, 16, 1, 0);
                        String s = Integer.toString(categoryScores[first]);
                        drawText(graphics, s, -5, rowY, 1, 20, 2, width - measureText(s, 1, false));
                        rowY += rowStep;
                    }
                    if (first != itemLines.length) {
                        drawText(graphics, "}", 0, rowY, 0, 16, 1, width - measureText("}", 0, false));
                    }
                }
            }
        } else if (screenId == 35) {
            drawPanel(graphics, getString(131));
            int chartH = height >> 1;
            int inset = 64;
            if (height <= 160) {
                chartH = height / 3;
            }
            if (width <= 176) {
                inset = 40;
            }
            // The chart's baseline sits below the vertical centre so the bars and legend fit
            // beneath the title.
            int baseY = chartH - 8 + (height - chartH + 8 >> 1);
            drawStatsBars(graphics, width - (width - inset) >> 1, baseY, width - inset, chartH, chartValues,
                    barFrontColors, barSideColors, barEdgeColors, 8, chartTitle, chartSubtitle);
        }
        // The bottom image comes first; without it a plain strip is drawn only for a centre label.
        if (showBottom) {
            if (bottomImage != null) {
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(bottomImage, width - bottomImage.getWidth() >> 1, height - bottomImage.getHeight(),
                        20);
            } else if (centerLabel != "") {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(6710886);
                graphics.fillRect(0, height - 10, width, 10);
            }
            if (centerLabel == "") {
                int y = height - lineHeight - 2;
                if (bottomImage != null) {
                    y = height - bottomImage.getHeight() + (bottomImage.getHeight() - smallLineHeight >> 1) + 1;
                }
                if (leftLabel != "") {
                    drawText(graphics, leftLabel, 5, y, -1, 0, 0, 0);
                }
                if (rightLabel != "") {
                    drawText(graphics, rightLabel, -5, y, -1, 0, 2, width - measureText(rightLabel, -1, true));
                    return;
                }
            } else {
                int y = height - smallLineHeight - 2;
                int w = measureText(centerLabel, -1, true);
                int labelY = bottomImage != null
                        ? height - bottomImage.getHeight() + (bottomImage.getHeight() - smallLineHeight >> 1) + 1
                        : y;
                drawText(graphics, centerLabel, width - w >> 1, labelY, -1, 0, 0, 0);
            }
        }
    }

    /**
     * Lays out a text list for drawList and moveListCursor: a row is the font's line height plus
     * gap, and two line heights are kept for the '{' and '}' markers. If all but one item would
     * fit, all are shown. Items wider than the list keep their full width for the marquee but are
     * positioned by their cut "..." form.
     */
    private void setupList(int x, int y, int w, int h, String[] items, int gap, int spacing, int font,
            int selectedFont, int align, int selected) {
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        listSpacing = spacing;
        listFont = font;
        listSelectedFont = selectedFont;
        listGap = gap;
        // The list shares menuItems with the menu code, so it replaces any menu items.
        menuItems = items;
        listAlign = align;
        listXs = null;
        listWidths = null;
        listLineHeight = font < 8 ? smallLineHeight : lineHeight;
        itemHeight = listLineHeight + listGap;
        listPadding = 0;
        marqueeStep = scrollStep;
        marqueeOffset = 0;
        marqueeDelay = 0;
        menuIndex = selected;
        visibleCount = 0;
        firstVisible = 0;
        listXs = new int[menuItems.length];
        listWidths = new int[menuItems.length];
        visibleCount = listHeight - (listLineHeight << 1);
        visibleCount /= itemHeight;
        visibleCount = visibleCount >= menuItems.length ? menuItems.length : visibleCount;
        if (visibleCount + 1 == menuItems.length) {
            visibleCount = menuItems.length;
        }
        // listTop centres the visible rows within the list's height.
        listTop = listY + (listHeight - visibleCount * itemHeight + listGap >> 1);
        for (int k = 0; k < menuItems.length; k++) {
            String s = menuItems[k];
            int dotsW = measureText("...", listSpacing, listFont <= 4);
            listWidths[k] = measureText(s, listSpacing, font < 8);
            if (listWidths[k] >= listWidth) {
                s = clipText(s, 0, listSpacing, listFont, listWidth - dotsW) + "...";
            }
            if (listAlign == 1) {
                listXs[k] = listX + (listWidth - measureText(s, listSpacing, font < 8) >> 1);
            } else if (listAlign == 2) {
                listXs[k] = listX + listWidth - measureText(s, listSpacing, font < 8);
            } else {
                listXs[k] = listX;
            }
        }
        // A selection past the end falls back to the first item; one below the first page scrolls
        // the window to it.
        if (menuIndex >= menuItems.length) {
            menuIndex = 0;
        }
        if (menuIndex >= visibleCount) {
            firstVisible = menuIndex;
            if (firstVisible + visibleCount >= menuItems.length) {
                firstVisible = menuItems.length - visibleCount;
            }
        }
    }

    /**
     * Like moveCursor, but moving past either end wraps to the other. It also runs the marquee of
     * a selected item wider than the list, pausing scrollPause updates at each end.
     */
    private void moveListCursor() {
        if (!upPressed && !key2) {
            if (downPressed || key8) {
                downPressed = false;
                key8 = false;
                menuIndex++;
                marqueeDelay = 0;
                marqueeOffset = 0;
                marqueeStep = scrollStep;
                if (menuIndex - firstVisible >= visibleCount) {
                    firstVisible++;
                }
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                    firstVisible = 0;
                }
                if (menuIndex >= firstVisible + visibleCount) {
                    menuIndex = firstVisible + visibleCount - 1;
                }
            }
        } else {
            upPressed = false;
            key2 = false;
            menuIndex--;
            marqueeDelay = 0;
            marqueeOffset = 0;
            marqueeStep = scrollStep;
            if (menuIndex < firstVisible) {
                firstVisible--;
            }
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
                firstVisible = menuItems.length - visibleCount;
            }
            if (menuIndex < firstVisible) {
                menuIndex = firstVisible;
            }
        }
        // The marquee reverses when the text's right edge has reached the list's edge, or when it
        // is back at its start.
        if (listWidths[menuIndex] > listWidth && marqueeDelay++ > scrollPause) {
            marqueeOffset -= marqueeStep;
            if (marqueeStep > 0 && marqueeOffset < -(listWidths[menuIndex] - listWidth - listPadding)
                    || marqueeStep < 0 && marqueeOffset > 0) {
                marqueeStep = -marqueeStep;
                marqueeDelay = 0;
            }
        }
    }

    /**
     * Draws the visible rows; the selected row uses the selected font and, when too wide, its
     * scrolled slice.
     */
    private void drawList(Graphics graphics) {
        for (int row = 0; row < visibleCount; row++) {
            int index = firstVisible + row;
            int y = listTop + row * itemHeight;
            String s = menuItems[index];
            int shift = 0;
            if (listWidths[index] > listWidth) {
                if (index == menuIndex) {
                    // clipText drops glyphs left of the window, so the left edge of the first kept
                    // glyph is added to x to draw it where it would stand.
                    shift = scrollStartOffset(s, marqueeOffset, listSpacing, listFont);
                    s = clipText(menuItems[index], marqueeOffset, listSpacing, listFont, listWidth - listPadding);
                } else {
                    s = clipText(s, 0, listSpacing, listFont,
                            listWidth - measureText("...", listSpacing, listFont <= 4)) + "...";
                }
            }
            if (index == menuIndex) {
                drawText(graphics, s, listXs[index] + shift, y, listSpacing, listSelectedFont, 0, 0);
            } else {
                drawText(graphics, s, listXs[index], y, listSpacing, listFont, 0, 0);
            }
        }
        if (firstVisible > 0 && (frameCount & 7) > 3) {
            drawText(graphics, "{", listX + (listWidth - measureText("{", listSpacing, listFont <= 4) >> 1),
                    listTop - listLineHeight, 0, listFont, 0, 0);
        }
        if (firstVisible + visibleCount < menuItems.length && (frameCount & 7) > 3) {
            drawText(graphics, "}", listX + (listWidth - measureText("{", listSpacing, listFont <= 4) >> 1),
                    listTop + visibleCount * itemHeight - listGap, 0, listFont, 0, 0);
        }
    }

    /**
     * Returns the left edge of the first character at or right of 0 when the text starts at start,
     * or 0 when there is none; e.g. glyphs costing 5 px from start -12 give edges -12, -7, -2 and
     * then 3, which is returned.
     */
    private int scrollStartOffset(String s, int start, int letterSpacing, int fontSelector) {
        byte[] advTable = glyphAdvance;
        int length = s.length();
        if (length <= 0) {
            return 0;
        }
        if (fontSelector <= 4) {
            advTable = smallAdvance;
        }
        for (int k = 0; k < length; k++) {
            char ch = s.charAt(k);
            int w = advTable[ch & 0xff] + letterSpacing;
            if (start >= 0) {
                return start;
            }
            start += w;
        }
        return 0;
    }
}
