/*
 * Creates and initialises the game canvas on the first startApp and shows it again on every later
 * start; destroyApp ends the game loop through GameCanvas.running before telling the platform the
 * MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet of the suite: starts the game canvas and ends it. */
public class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas canvas;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.initApplication();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
