/*
 * MIDlet entry point that builds one GameCanvas when constructed and makes it the current display
 * each time startApp runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Auctop extends MIDlet {

    private GameCanvas screen;
    private Display display;

    public Auctop()  {
        display = Display.getDisplay(this);
        screen = new GameCanvas(this);
    }

    public void startApp() {
        display.setCurrent(screen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean destroyed) {
        screen = null;
        // Reports the destroyed state to the application manager.
        notifyDestroyed();
    }
}
