/*
 * Builds one GameCanvas on the first start and resumes it on every start, passing pause and
 * destroy to GameCanvas's static pause and stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNATM extends MIDlet {

    static GameCanvas engine = null;
    static MIDlet midlet = null;
    static Display display = null;

    public GloftNATM() {
        midlet = this;
    }

    public final void startApp() {
        // The static engine survives a pause, so later startApp calls only resume it.
        if (engine == null) {
            display = Display.getDisplay(this);
            engine = new GameCanvas(display);
            engine.start();
        }

        engine.resume();
    }

    public final void pauseApp() {
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameCanvas.stop();
        }
    }

}
