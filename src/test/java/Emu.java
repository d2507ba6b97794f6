import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Drives iApp inside a headless MicroEmulator in this JVM. */
public final class Emu {
    // Key codes of MicroEmulator's default device.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private static DisplayAccess display; // the running iApp's Display, set when its canvas shows

    /** New emulator with an empty in-memory RMS; returns when iApp's canvas is shown. */
    public static void start() {
        if (iApp.canvas != null) {
            iApp.canvas.isRunning = false; // the old canvas's thread outlives its MIDlet here: stop its frames
            iApp.canvas = null;
            Game.frameCounter = 0;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false", "iApp"});
        waitShown();
    }

    /** Starts a new iApp in the same emulator (RMS kept), as a new start of the game. */
    public static void restart() {
        if (running()) iApp.midlet.notifyDestroyed();
        iApp.canvas.isRunning = false;
        iApp.canvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitShown();
    }

    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof iApp;
    }

    /** Press a key, hold it until the game thread has handled it (update clears keyPending), release it. */
    public static void press(int key) {
        hold(key, 0);
    }

    /** Press a key, hold it until handled and for ms more, release it. */
    public static void hold(int key, long ms) {
        display.keyPressed(key);
        sync();
        waitFor(() -> !iApp.canvas.keyPending || !running());
        sleep(ms);
        display.keyReleased(key);
        sync();
    }

    /** Waits until every event queued so far (keys, repaints) has run on the event thread. */
    public static void sync() {
        if (!running()) return; // destroyed: its event thread is gone
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitFor(() -> done.getCount() == 0 || !running());
    }

    /** Polls cond every 10 ms for up to 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static void waitShown() {
        waitFor(() -> running() && iApp.canvas != null && iApp.canvas.isShown());
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        sync();
    }
}
