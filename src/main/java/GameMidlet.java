/*
 * Entry point the platform starts: it publishes itself in a static field and shows one
 * PuzzleGameCanvas, created on the first start and reused on every later start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    /* the running MIDlet, read by the canvas */
    public static GameMidlet midlet;

    private PuzzleGameCanvas canvas;

    protected void startApp() {
        // Set before the canvas is built, so the canvas and Phone.start can read the new instance.
        midlet = this;
        // A start after pauseApp shows the same canvas; it already runs its own thread.
        if (canvas == null) {
            canvas = new PuzzleGameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
