package unnamed;

import game2.HG;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet game2.HG in MicroEmulator's headless host (memory record store, one game per
 * test class: surefire forks a JVM per class) and drives it with the phone's key codes on the game's canvas.
 */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35, KEY0 = 48;

    protected static GameCanvas canvas;

    public interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        if (HG.instance == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/HG.jad", "game2.HG" });
        }
        waitFor(new Condition() {
            public boolean holds() {
                return table() == 39;
            }
        }, 20000);
        canvas = (GameCanvas) javax.microedition.lcdui.Display.getDisplay(HG.instance).getCurrent();
    }

    /** Presses and releases a key, one game tick each way, then lets the game act on it. */
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(550);
    }

    public static void press(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static boolean waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }

    /** The menu table shown by the top dialog, or -1. */
    public static int table() {
        ItemList list = HG.currentScreen();
        return list == null ? -1 : list.itemId;
    }

    public static boolean waitForTable(final int id) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() {
                return table() == id;
            }
        }, 10000);
    }
}
