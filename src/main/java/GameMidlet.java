/*
 * MIDlet entry point: the constructor records the single instance and builds the GameCanvas,
 * pauseApp calls the canvas's resumeCanvas, and quit destroys, notifies the platform and clears
 * the instance.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    static GameMidlet instance;
    static GameCanvas engine;

    public GameMidlet() {
        instance = this;
        engine = new GameCanvas();
    }

    @Override
    public void startApp() {
    }

    @Override
    public void pauseApp() {
        engine.resumeCanvas();
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
