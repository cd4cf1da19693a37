import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the game canvas, shows it full screen and runs its frame loop.
 */
public final class QuizMidlet extends MIDlet {

    private QuizCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume, so the canvas is built and shown only once, while
        // the frame loop is restarted each time.
        if (canvas == null) {
            canvas = new QuizCanvas();
            canvas.setMidlet(this);
            canvas.start();
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.startLoop();
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // The canvas is still null if the MIDlet is destroyed before startApp ever ran.
        if (canvas != null) {
            canvas.stopLoop();
        }
    }
}
