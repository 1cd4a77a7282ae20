import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's cross-promotion ("more games") service, an ad service that is not
 * rebuilt here. It is always available, puts one promotion entry into the main menu, and shows a
 * screen with its title until the back action ends it.
 */
final class Screens {
    private static String title = "";
    private static int width;
    private static int height;

    static void init(MIDlet midlet, Display display, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isAvailable() {
        return true;
    }

    /**
     * Mode 0 keeps the first of the three promotion entries in the main menu.
     */
    static int getMode() {
        return 0;
    }

    static void open(String screenTitle, int unused) {
        title = screenTitle;
    }

    /**
     * Returns true when the action ends the screen; 26 is back.
     */
    static boolean handleKey(int action) {
        return action == 26;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
