import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game on its first start and shows it.
 */
public class iApp extends MIDlet {
    public static Game canvas;
    public static iApp midlet;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new Game();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Keeps the sound setting, frees the music and ends the MIDlet.
     */
    public static void exitGame() {
        canvas.saveSoundSetting();
        canvas.releaseBgm();
        midlet.notifyDestroyed();
    }
}
