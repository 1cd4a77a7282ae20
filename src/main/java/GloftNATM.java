import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNATM extends MIDlet {

    static GameCanvas engine = null;
    static MIDlet midlet = null;

    public GloftNATM() {
        midlet = this;
    }

    public final void startApp() {
        // The engine is built and its loop started only on the first start; later starts after a
        // pause reuse it.
        if (engine == null) {
            engine = new GameCanvas(Display.getDisplay(this));
            engine.startLoop();
        }

        // This runs on every start, the first one included.
        engine.onResume();
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameCanvas.resetScreenState();
        }
    }

}
