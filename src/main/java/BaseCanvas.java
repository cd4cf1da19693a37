/*
 * Runs the game's fixed-rate loop on its own thread and turns key events into public flags that
 * the subclass's update reads once per frame. It also loads images, data and sounds from the jar
 * root and keeps 64 integer flags plus 21 five-row score tables. startLoop spawns the thread, run
 * calls frame about every 50 ms, and frame calls update and then repaints while ready is set. Key
 * events arrive on the event thread and share the press bitmasks with frame under keyLock. The
 * constructor loads the saved state from the record store, and nothing is written back until
 * saveState is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas under the game: key flags, the frame loop, resources and the saved
 * state (flags and high-score tables in one record store).
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    private static final String STORE_NAME = "QuizState";
    /**
     * These sizes fix the layout of the saved record, since readState reads exactly this many
     * values; changing one makes an existing record read out of step.
     */
    private static final int FLAG_COUNT = 64;
    private static final int TABLE_COUNT = 21;
    private static final int TABLE_ROWS = 5;
    /**
     * 50 ms per frame gives 20 frames a second, the rate NumberPuzzle.getSeconds assumes.
     */
    private static final int FRAME_MILLIS = 50;

    public int width;
    public int height;
    public int screenId;
    /**
     * Gates both update and repaint in frame; volatile so the loop thread sees writes made on
     * other threads.
     */
    public volatile boolean ready;

    /**
     * Held-state flags, one per index 0..18 of keyIndex and setKey; written under keyLock by the
     * event thread and by frame, and read by the subclass in update.
     */
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public boolean selectPressed;
    public boolean backPressed;
    public boolean key0;
    public boolean key1;
    public boolean key2;
    public boolean key3;
    public boolean key4;
    public boolean key5;
    public boolean key6;
    public boolean key7;
    public boolean key8;
    public boolean key9;
    public boolean keyPound;
    public boolean keyStar;

    /** The version text that replaces <VER> in the texts. */
    public String tagValue = "";

    private MIDlet midlet;
    /**
     * startLoop sets this before spawning the thread, stopLoop clears it, and run leaves its loop
     * at the next check.
     */
    private volatile boolean running;
    private Random random = new Random();
    private Object keyLock = new Object();
    // Keys pressed since the last frame began, and those of them already released: a tap between
    // two frames stays set until one update has seen it.
    private int unseenKeys;
    /**
     * Both masks use bit n for key index n, so key5 (index 12) is bit 1 << 12.
     */
    private int releasedUnseen;

    /**
     * Flags and score tables are the whole persisted state; no index is range-checked, so callers
     * keep flags to 0..63, tables to 0..20 and rows to 0..4.
     */
    private int[] flags = new int[FLAG_COUNT];
    private int[][] scores = new int[TABLE_COUNT][TABLE_ROWS];
    private String[][] names = new String[TABLE_COUNT][TABLE_ROWS];

    protected BaseCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        for (int table = 0; table < TABLE_COUNT; table++) {
            for (int row = 0; row < TABLE_ROWS; row++) {
                // Empty rather than null, because saveState writes every name with writeUTF, which
                // throws on null.
                names[table][row] = "";
            }
        }
        // Runs after the defaults are set, so a missing or short record leaves the unread entries
        // at zero and empty.
        readState();
    }

    public abstract void start();

    public abstract void update();

    public abstract void pause();

    public final void setMidlet(MIDlet owner) {
        midlet = owner;
        // getAppProperty gives null when the attribute is absent; the empty string is kept then.
        String version = owner.getAppProperty("MIDlet-Version");
        tagValue = version != null ? version : "";
    }

    public final void startLoop() {
        // Prevents a second loop thread while one is running.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public final void stopLoop() {
        // Only clears the flag: a frame already in progress finishes, so update may run once more.
        running = false;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            // Sleeps off the rest of the 50 ms budget: a 30 ms frame sleeps 20 ms, a 70 ms frame
            // still sleeps 1 ms so the loop yields.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * One frame: update while the screen is ready, then repaint unless the game has ended. Keys tapped and released before
     * this frame are released once update has seen them.
     */
    final void frame() {
        int seen;
        // Snapshots and clears the pending presses first; a press arriving during update lands in
        // a fresh mask and is released only after a later frame has seen it.
        synchronized (keyLock) {
            seen = unseenKeys;
            unseenKeys = 0;
        }
        if (ready) {
            update();
        }
        // Tested again because update may clear ready (exitApp does), and then nothing more is
        // drawn.
        if (ready) {
            repaint();
            serviceRepaints();
        }
        synchronized (keyLock) {
            // Releases only keys both released early and present in this frame's snapshot.
            // Example: a tap of right between frames sets rightPressed and both bits; this frame's
            // update sees rightPressed true, and it is cleared here.
            int release = releasedUnseen & seen;
            releasedUnseen &= ~seen;
            for (int index = 0; index < 19; index++) {
                if ((release & 1 << index) != 0) {
                    setKey(index, false);
                }
            }
        }
    }

    public final void exitApp() {
        stopLoop();
        ready = false;
        // setMidlet must have run first, since midlet is otherwise null.
        midlet.notifyDestroyed();
    }

    protected void hideNotify() {
        // The subclass's pause runs whenever the platform hides the canvas.
        pause();
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index < 0) {
            return;
        }
        synchronized (keyLock) {
            setKey(index, true);
            unseenKeys |= 1 << index;
            // A new press cancels a release still pending from an earlier tap, so the key stays
            // held.
            releasedUnseen &= ~(1 << index);
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index < 0) {
            return;
        }
        synchronized (keyLock) {
            // While the press is still unseen, the release is left for frame; otherwise the flag
            // clears at once.
            if ((unseenKeys & 1 << index) != 0) {
                releasedUnseen |= 1 << index;
            } else {
                setKey(index, false);
            }
        }
    }

    /**
     * Number keys, star and pound only set their own flag; the soft keys are select and back;
     * other keys go by their game action.
     */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 are consecutive codes, so the 5 key maps to 7 + 5 = index 12
            // (key5).
            return 7 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        if (keyCode == KEY_STAR) {
            return 18;
        }
        // Codes -6 and -7 are read as select and back before any game-action lookup.
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // such a key is ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return -1;
        }
        switch (action) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
            default:
                return -1;
        }
    }

    private void setKey(int index, boolean down) {
        switch (index) {
            case 0:
                upPressed = down;
                break;
            case 1:
                downPressed = down;
                break;
            case 2:
                leftPressed = down;
                break;
            case 3:
                rightPressed = down;
                break;
            case 4:
                firePressed = down;
                break;
            case 5:
                selectPressed = down;
                break;
            case 6:
                backPressed = down;
                break;
            case 7:
                key0 = down;
                break;
            case 8:
                key1 = down;
                break;
            case 9:
                key2 = down;
                break;
            case 10:
                key3 = down;
                break;
            case 11:
                key4 = down;
                break;
            case 12:
                key5 = down;
                break;
            case 13:
                key6 = down;
                break;
            case 14:
                key7 = down;
                break;
            case 15:
                key8 = down;
                break;
            case 16:
                key9 = down;
                break;
            case 17:
                keyPound = down;
                break;
            // Star (index 18) lands here; callers pass only 0..18.
            default:
                keyStar = down;
                break;
        }
    }

    public final void clearInput() {
        synchronized (keyLock) {
            for (int index = 0; index < 19; index++) {
                setKey(index, false);
            }
            // Pending bits are dropped too, so no press or release from before the clear carries
            // into the next frame.
            unseenKeys = 0;
            releasedUnseen = 0;
        }
    }

    public final int randomInt(int n) {
        // Uniform in 0..n-1; n must be positive or Random.nextInt throws.
        return random.nextInt(n);
    }

    public final Image loadImage(String name) {
        try {
            // A missing resource gives null, which callers must handle.
            return Image.createImage("/" + name + ".png");
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The alternate-colour version of an image: alt where it ships, else name.
     */
    public final Image loadImagePair(String name, String alt) {
        // Tries alt first and falls back to name.
        Image image = loadImage(alt);
        return image != null ? image : loadImage(name);
    }

    public final DataReader openReader(String name) {
        return new DataReader(getClass().getResourceAsStream("/" + name + ".dat"));
    }

    public final Tune loadTune(String name) {
        return new Tune(getClass().getResourceAsStream("/" + name + ".wav"));
    }

    public final SoundEffect loadSound(String name, int repeats) {
        return new SoundEffect(getClass().getResourceAsStream("/" + name + ".wav"), repeats);
    }

    public final int readFlag(int index) {
        return flags[index];
    }

    public final void writeFlag(int index, int value) {
        flags[index] = value;
    }

    /**
     * Puts the entry above the first row whose score is not higher and drops the last row.
     * Returns the entry's row, or -1 where it did not place.
     */
    public final int addScore(int score, String name, int table) {
        for (int row = 0; row < TABLE_ROWS; row++) {
            // Using <= puts a tied score above the older one. Example: [50, 40, 30, 20, 10] with
            // 35 stops at row 2, shifts 30 and 20 down and drops 10, giving [50, 40, 35, 30, 20]
            // and returning 2; a score of 5 returns -1.
            if (scores[table][row] <= score) {
                for (int k = TABLE_ROWS - 1; k > row; k--) {
                    scores[table][k] = scores[table][k - 1];
                    names[table][k] = names[table][k - 1];
                }
                // Changes only memory; saveState must run to keep the table.
                scores[table][row] = score;
                names[table][row] = name;
                return row;
            }
        }
        return -1;
    }

    public final int getScore(int row, int table) {
        return scores[table][row];
    }

    public final String getScoreName(int row, int table) {
        return names[table][row];
    }

    private void readState() {
        // Any RecordStoreException or IOException is swallowed: entries read before it keep their
        // values and the rest keep their defaults.
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                // Record 1 holds 64 int flags, then for each table and row an int score and a UTF
                // name, the order saveState writes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int k = 0; k < FLAG_COUNT; k++) {
                    flags[k] = in.readInt();
                }
                for (int table = 0; table < TABLE_COUNT; table++) {
                    for (int row = 0; row < TABLE_ROWS; row++) {
                        scores[table][row] = in.readInt();
                        names[table][row] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
    }

    public final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int k = 0; k < FLAG_COUNT; k++) {
                out.writeInt(flags[k]);
            }
            for (int table = 0; table < TABLE_COUNT; table++) {
                for (int row = 0; row < TABLE_ROWS; row++) {
                    out.writeInt(scores[table][row]);
                    out.writeUTF(names[table][row]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which becomes record 1 of the new store; later saves
            // overwrite record 1 whole.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
    }
}
