package unnamed;

import static org.junit.Assert.assertTrue;

import game2.HG;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet game2.HG in MicroEmulator's headless host (memory record store, one game per
 * test class: surefire forks a JVM per class) and drives it with the phone's key codes on the game's canvas.
 */
public abstract class GameHarness {
    /**
     * Negative codes are the navigation and soft keys. Digits, * and # use their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35, KEY0 = 48;

    protected static GameCanvas canvas;

    /** Play screen, no dialog, a level loaded. */
    public static final Condition playing = () -> HG.getScreenId() == 0 && !HG.hasScreen() && LevelLoader.stats != null;

    public interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        // Starts the MIDlet only once per JVM. Later classes in the same JVM reuse the running
        // game.
        if (HG.instance == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/HG.jad", "game2.HG" });
        }
        // Table 39 is the sound question that newGame answers. Startup may take up to 20 s.
        waitFor(new Condition() {
            public boolean holds() {
                return table() == 39;
            }
        }, 20000);
        // Every key is sent to this canvas. It assumes the game's canvas is the current
        // displayable once table 39 shows.
        canvas = (GameCanvas) Display.getDisplay(HG.instance).getCurrent();
    }

    /** Presses and releases a key, one game tick each way, then lets the game act on it. */
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        // About 700 ms per key in all: 150 ms held, 550 ms for the game to react.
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
        // One last check after the deadline, so a condition that turns true at the very end still
        // passes. Exceptions from the condition propagate.
        return c.holds();
    }

    /** The menu table shown by the top dialog, or -1. */
    public static int table() {
        ItemList list = HG.currentScreen();
        // The itemId of the top list, or -1 when no list is shown.
        return list == null ? -1 : list.itemId;
    }

    public static boolean waitForTable(final int id) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() {
                return table() == id;
            }
        }, 10000);
    }

    /** From the sound question: answers it, then New game, and waits for play. */
    public static void newGame(boolean sound) throws Exception {
        // In the sound question, FIRE answers Yes and DOWN, FIRE answers No. Then FIRE on the main
        // menu (38) picks New game.
        press(sound ? new int[] { FIRE } : new int[] { DOWN, FIRE });
        assertTrue(waitForTable(38));
        press(FIRE);
        assertTrue(waitFor(playing, 15000));
    }

    /** Runs r between two game ticks (the game loop runs through Display.callSerially). */
    public static void onGame(Runnable r) throws Exception {
        // One-element arrays carry results out of the lambda, since captured locals must be
        // effectively final.
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(HG.instance).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done[0] = true;
        });
        assertTrue(waitFor(() -> done[0], 8000));
        // Failures inside r, assertion errors included, are rethrown on the test thread instead of
        // being lost on the game thread.
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    public static GameActor find(int objectType) {
        // Scans from the top index down, so the last matching object wins. Returns null when none
        // matches.
        for (int i = GameCore.objectCount; --i >= 0; ) {
            if (GameCore.objects[i].objectType == objectType) {
                return GameCore.objects[i];
            }
        }
        return null;
    }
}
