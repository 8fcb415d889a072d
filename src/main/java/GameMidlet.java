import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and starts its loop.
 */
public class GameMidlet extends MIDlet {
    private GameCanvas canvas = null;

    protected void startApp() {
        // startApp runs again after pauseApp; the canvas and its loop are made once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        canvas.suspendGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        canvas.suspendGame();
    }
}
