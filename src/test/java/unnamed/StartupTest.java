package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game2.HG;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Start-up, sound question answered "No", pause on a menu, exit (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest extends GameHarness {
    /**
     * getRGB returns ARGB, so pixels are compared with the alpha byte masked off.
     */
    static final int WHITE = 0xFFFFFF;

    /** Shadows GameHarness.startGame: starts the MIDlet without waiting, so that j1 sees the loading screen. */
    @BeforeClass
    public static void startGame() throws Exception {
        // Returns without waiting for the game, unlike GameHarness.startGame.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/HG.jad", "game2.HG" });
    }

    /** One pixel of the screen as HG.paint draws it now. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(GameGraphics.screenWidth, GameGraphics.screenHeight);
        HG.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & WHITE;
    }

    @Test
    public void a_loadingBarThenSplashThenAnyKeySkipsToSoundQuestion() throws Exception {
        assertTrue(waitFor(() -> GameGraphics.screenHeight > 0, 10000)); // startApp has sized the screen
        final int x = GameGraphics.screenWidth / 2, y = GameGraphics.screenHeight / 2;
        final int barY = GameGraphics.screenHeight * 2 / 3 + 7; // inside the bar of the loading screen
        // The loading screen is not white at the centre or inside its bar; the splash keeps the
        // centre but leaves the bar row white.
        assertTrue("loading screen", waitFor(() -> pixel(x, y) != WHITE && pixel(x, barY) != WHITE, 10000));
        assertTrue("splash", waitFor(() -> pixel(x, y) != WHITE && pixel(x, barY) == WHITE, 5000));
        long start = System.currentTimeMillis();
        // press sends its keys to this canvas, so it is set before the first press, and later
        // tests reuse it.
        canvas = (GameCanvas) Display.getDisplay(HG.instance).getCurrent();
        // 49 is the MIDP key code of '1'.
        press(49);
        assertTrue(waitForTable(39));
        assertTrue(System.currentTimeMillis() - start < 2000); // the splash alone lasts 3 s
    }

    @Test
    public void b_noTurnsSoundOffAndShowsMainMenu() throws Exception {
        press(DOWN, FIRE);
        assertTrue(waitForTable(38));
        assertEquals(1, HG.getSaveByte(0));
        assertEquals(0, HG.getSaveByte(1));
        assertEquals(0, HG.getSaveByte(2));
    }

    @Test
    public void c_keyZeroPausesTheMenuAndResumes() throws Exception {
        press(KEY0);
        int time = HG.gameTime;
        press(DOWN, DOWN, FIRE); // ignored while paused
        assertEquals(time, HG.gameTime);
        // The paused screen is white at (2, 100) and the menu is not.
        assertEquals(WHITE, pixel(2, 100));
        press(KEY0);
        assertTrue(HG.gameTime > time);
        assertTrue(pixel(2, 100) != WHITE);
        assertEquals(38, table());
    }

    /** MicroEmulator's notifyDestroyed calls System.exit only with --quit; here it starts its launcher. */
    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        press(UP, FIRE); // Up on the first row wraps to Exit
        assertTrue(waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof HG), 5000));
        int time = HG.gameTime;
        // 300 ms is enough for a running loop to advance gameTime.
        Thread.sleep(300);
        assertEquals(time, HG.gameTime); // the game loop has stopped
    }
}
