package oceans4;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs Oceans4 in MicroEmulator's headless emulator and presses its keys. */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, CLEAR = -7, STAR = Canvas.KEY_STAR;
    static boolean running;

    /** Starts a new Oceans4, as the emulator does, and waits for its language wheel. */
    static synchronized Oceans4 start() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        if (!running) {
            File jad = File.createTempFile("oceans4", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-Version: " + System.getProperty("oceans4.version") + "\n");
            out.close();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "oceans4.Oceans4", "--propertiesjad", jad.getPath()});
            running = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Oceans4
                && MIDletBridge.getCurrentMIDlet() != before, 5000);
        Oceans4 midlet = (Oceans4) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.screen.images != null && midlet.screen.images[19] != null, 15000);
        return midlet;
    }

    /** Starts Oceans4, picks English on the wheel and waits for the main menu. */
    static Oceans4 startInEnglish() throws Exception {
        Oceans4 midlet = start();
        press(FIRE);
        waitFor(() -> midlet.screen.state == midlet.screen.stateMenu && midlet.itemY[0] != null, 10000);
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A tap: pressed and released at once, then time for a frame to see it. */
    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Exit, then yes on the confirm screen; waits for the MIDlet's thread to end. */
    static void quit(Oceans4 midlet) throws InterruptedException {
        waitFor(() -> midlet.menuState == 0 && midlet.screen.state == midlet.screen.stateMenu, 10000);
        while (midlet.selections[0] != 5) {
            press(UP);
        }
        press(FIRE);
        press(DOWN);
        press(FIRE);
        midlet.thread.join(5000);
    }

    /** The canvas as paint draws it now. */
    static Image shot(Oceans4 midlet) {
        Image image = Image.createImage(midlet.screen.width, midlet.screen.height);
        Graphics g = image.getGraphics();
        midlet.screen.paint(g);
        return image;
    }

    static String[] lines(String name) throws Exception {
        InputStream in = Emulator.class.getResourceAsStream(name);
        byte[] data = new byte[6000];
        int n = in.read(data);
        in.close();
        return new String(data, 0, n, "ISO-8859-1").split("\r\n");
    }
}
