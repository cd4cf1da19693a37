import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet on MicroEmulator's headless host and steps its frames one by one: the
 * frame loop is stopped so that a test decides when each frame runs.
 */
final class Host {

    /**
     * Negative codes are the host's navigation and soft keys; digit and star keys are passed as
     * their characters, such as '2' and '*'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SELECT = -6;
    static final int BACK = -7;

    /**
     * The emulator is set up once per JVM and then shared by every test; only the MIDlet is
     * started again.
     */
    private static Common common;
    QuizCanvas canvas;
    MIDlet midlet;

    /** Starts the MIDlet on a new, empty record store. */
    static Host start() {
        if (common != null) {
            // Clears the in-memory record stores so that each start() sees a first run.
            common.getRecordStoreManager().deleteStores();
        }
        return restart();
    }

    /** Starts the MIDlet again on the record store that the last run left. */
    static Host restart() {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return Host.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            common = new Common(context);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            // Record stores live in memory only, so nothing is kept between JVM runs.
            params.add("memory");
            params.add("--appclassloader");
            // The MIDlet is loaded by the test's own class loader, so the QuizCanvas cast and the
            // reflective reads see the same class.
            params.add("system");
            params.add("QuizMidlet");
            params.add("--propertiesjad");
            params.add(Host.class.getResource("/test.jad").getPath());
            common.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        common.initMIDlet(true);
        Host host = new Host();
        host.midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet starts on another thread: polls for its canvas for up to 100 × 50 ms, five
        // seconds.
        for (int k = 0; k < 100 && host.canvas == null; k++) {
            host.canvas = (QuizCanvas) Display.getDisplay(host.midlet).getCurrent();
            pause(50);
        }
        // With the loop stopped only the test runs frames; the wait gives the loop thread time to
        // end a frame under way.
        host.canvas.stopLoop();
        pause(200);
        return host;
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /** The host hands key events on through its event queue: waits until they have arrived. */
    private void flushEvents() {
        final boolean[] done = new boolean[1];
        // The host runs this runnable from the same event queue after the key events posted before
        // it, so done means they have been handled.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /** Ends the MIDlet as the host does, so that a new start() runs it again. */
    void stop() {
        canvas.stopLoop();
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        // Removing the context makes destroyed() true and lets restart() run the MIDlet anew.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    /** True once the MIDlet has told the host it is done. */
    static boolean destroyed(MIDlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** A private field of the game's screen flow, read for checks. */
    Object field(String name) {
        try {
            java.lang.reflect.Field field = QuizCanvas.class.getDeclaredField(name);
            // The fields read are private.
            field.setAccessible(true);
            return field.get(canvas);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * From a result good enough for its table: select, yes to the name prompt, the name as it
     * stands, then the table. Returns the new entry's row.
     */
    int enterHighScore() {
        press(SELECT);
        until(29, 20);
        press(SELECT);
        until(12, 20);
        press(SELECT);
        until(11, 20);
        return ((Integer) field("newScoreRank")).intValue();
    }

    /** Wrapped lines joined again with spaces. */
    static String text(Object lines) {
        // Every line is followed by a space, the last one too: {"a", "b"} gives "a b ".
        String[] all = (String[]) lines;
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < all.length; k++) {
            text.append(all[k]).append(' ');
        }
        return text.toString();
    }

    /** From the first start through language (English) and sound (off) to the main menu. */
    void firstRunToMainMenu() {
        // Four hundred frames leave room for the first load before the first screen shows.
        until(2, 400);
        press(SELECT);
        until(6, 20);
        press(DOWN);
        press(SELECT);
        until(34, 20);
        press(SELECT);
        press(SELECT);
        until(8, 20);
    }

    void frames(int count) {
        for (int k = 0; k < count; k++) {
            canvas.frame();
        }
    }

    /** Presses a key and keeps it down. */
    void hold(int keyCode) {
        // No frame runs here, so the key stays down in the frames that the test runs next.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        flushEvents();
    }

    void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        flushEvents();
    }

    /** A tap: pressed and released before the next frame. */
    void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        flushEvents();
        // One frame after the release: a tap reaches the game's update exactly once.
        canvas.frame();
    }

    void press(int keyCode, int times) {
        for (int k = 0; k < times; k++) {
            press(keyCode);
        }
    }

    /** Runs frames until the screen shows, failing after maxFrames. */
    void until(int screen, int maxFrames) {
        // Returns at once if the screen already shows.
        for (int k = 0; k < maxFrames && canvas.screenId != screen; k++) {
            canvas.frame();
        }
        if (canvas.screenId != screen) {
            throw new AssertionError("screen " + canvas.screenId + ", not " + screen);
        }
    }
}
