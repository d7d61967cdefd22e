/*
 * Checks the game's script behaviour by driving the running game through the shared harness:
 * trigger strips open dialog screens, yes or no answers steer the script, camera pans follow, and
 * a message box waits while a menu is open. The tests run in name order and share one game, so
 * each one starts from the state the one before it left. Test a starts a new game, and the later
 * tests keep playing it. Tests e and f replace ScriptVm's private script table by reflection and
 * then put the original back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.LootDoorTest.*;

import game2.HG;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Script dialogs and camera pan from the trigger strips; the script VM's dialog, wait and pan opcodes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameHarness {
    /**
     * Column 3 of the current screen's item row i holds a string id, which is resolved to text
     * here.
     */
    static String row(int i) {
        return Strings.getString(HG.currentScreen().getItemData(i)[3]);
    }

    /**
     * Holds the key until the condition holds, failing if that takes more than 8 s. It then
     * releases the key and pauses 200 ms before returning.
     */
    static void walkUntil(int key, Condition c) throws Exception {
        canvas.keyPressed(key);
        assertTrue(waitFor(c, 8000));
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /**
     * Scans the live objects from objectCount - 1 down to 0 and reports whether any type-5 object
     * sits in column x.
     */
    static boolean strip(int x) {
        for (int i = GameCore.objectCount; --i >= 0; ) {
            if (GameCore.objects[i].objectType == 5 && GameCore.objects[i].tileX == x) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_welcomeStripShowsAMessageBoxOnceAndEnterClosesIt() throws Exception {
        newGame(false);
        Unit enemy = (Unit) find(3);
        onGame(() -> enemy.applyDamage(GameCore.hero, 1000, 0));
        walkUntil(RIGHT, HG::hasScreen);
        assertEquals(17, HG.currentScreen().primaryCommand); // opcode 81
        assertEquals("Welcome", row(0));
        assertEquals("Find the red key, or help the old man.", row(1));
        assertEquals("Talk to the old man.", Strings.getString(ScriptVm.getVariable(3)));
        press(FIRE);
        assertTrue(playing.holds());
        assertFalse(strip(6)); // opcode 26 removed the trigger
        // The trigger is gone, so walking back over column 6 to column 5 must not reopen a screen.
        walkUntil(LEFT, () -> GameCore.hero.tileX <= 5);
        assertFalse(HG.hasScreen());
    }

    @Test
    public void b_questionYesPansTheCameraToTheExitAndShowsTheHintFullScreen() throws Exception {
        // Continues the game that test a left in play.
        stand(8, 6, 1);
        walkUntil(RIGHT, HG::hasScreen);
        assertEquals(16, HG.currentScreen().primaryCommand); // opcode 82
        assertEquals("Do you want a hint?", row(1));
        press(SOFT_LEFT); // yes: the script reads 1 and goes on
        assertNull(LevelLoader.cameraTarget); // opcode 84 pans towards tile (18,6)
        // The pan ends when the smooth camera reaches 18 * 12 = 216.
        assertTrue(waitFor(() -> LevelLoader.smoothCameraX == 18 * 12, 5000));
        assertTrue(waitFor(() -> HG.getScreenId() == 9, 2000)); // opcode 83
        // The hint is wrapped across several lines, so the lines are joined and runs of spaces are
        // collapsed before comparing.
        assertEquals("The exit is behind the red door.", String.join(" ", GameCore.getMessageLines()).replaceAll(" +", " "));
        press(FIRE);
        assertTrue(waitFor(playing, 5000));
        assertSame(GameCore.hero, LevelLoader.cameraTarget);
        assertFalse(strip(10));
    }

    @Test
    public void c_questionNoIsReadWhenTheScriptResumesAndSkipsTheHint() throws Exception {
        // Test b removed the strip at column 10, so script 2 is started directly here with a fresh
        // actor.
        onGame(() -> ScriptVm.runScript(2, new GameActor((byte) 0)));
        assertEquals(16, HG.currentScreen().primaryCommand);
        press(SOFT_RIGHT); // no: the script reads 0 and jumps past the pan and the hint
        Thread.sleep(500);
        assertTrue(playing.holds());
        assertSame(GameCore.hero, LevelLoader.cameraTarget);
    }

    @Test
    public void d_messageBoxWaitsWhileAMenuIsOpen() throws Exception {
        press(SOFT_RIGHT);
        assertTrue(waitForTable(41));
        onGame(() -> ScriptVm.runScript(1, new GameActor((byte) 0)));
        Thread.sleep(300);
        assertEquals(41, table()); // opcode 81 waits
        press(FIRE); // Resume
        // After Resume closes the menu, the waiting box (command 17) finally appears.
        assertTrue(waitFor(() -> HG.hasScreen() && HG.currentScreen().primaryCommand == 17, 2000));
        press(FIRE);
        assertTrue(playing.holds());
    }

    @Test
    public void e_panRelativeToTheCameraWaitsUntilItArrives() throws Exception {
        Field f = ScriptVm.class.getDeclaredField("scripts");
        f.setAccessible(true);
        byte[][] scripts = (byte[][]) f.get(null);
        byte[][] more = new byte[scripts.length + 1][];
        System.arraycopy(scripts, 0, more, 0, scripts.length);
        // The new script takes index scripts.length, which is passed to runScript below.
        more[scripts.length] = new byte[] { 0x55, 2, 0, 0x20, (byte) 0x82 }; // pan 2 tiles right, 3 px a tick; give the camera back
        f.set(null, more);
        int[] from = new int[2];
        onGame(() -> {
            from[0] = LevelLoader.cameraX;
            from[1] = LevelLoader.smoothCameraX;
            ScriptVm.runScript(scripts.length, new GameActor((byte) 0));
        });
        assertNull(LevelLoader.cameraTarget);
        Thread.sleep(300);
        // After 300 ms the camera has moved but is not yet at cameraX + 24, which is 2 tiles of 12
        // px.
        assertTrue(LevelLoader.smoothCameraX != from[1] && LevelLoader.smoothCameraX != from[0] + 24);
        // The camera is given back to the hero only after the pan has arrived.
        assertTrue(waitFor(() -> LevelLoader.cameraTarget == GameCore.hero, 3000));
        f.set(null, scripts);
    }

    @Test
    public void f_scriptsLoadWholeFromAStreamThatDeliversFewerBytesPerRead() throws Exception {
        Field f = ScriptVm.class.getDeclaredField("scripts");
        f.setAccessible(true);
        Object scripts = f.get(null);
        // Gives a script count of 2 as a big-endian short, then 3 bytes {10,11,12} and 2 bytes
        // {20,21}, each preceded by its short length.
        byte[] data = { 0, 2, 0, 3, 10, 11, 12, 0, 2, 20, 21 };
        ScriptVm.loadScripts(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Hands back at most 1 byte per read, so the loader has to keep reading until each
                // script is complete.
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        byte[][] loaded = (byte[][]) f.get(null);
        // Puts the real scripts back before asserting, so that a failed assertion leaves the real
        // table in place.
        f.set(null, scripts);
        assertArrayEquals(new byte[] { 10, 11, 12 }, loaded[0]);
        assertArrayEquals(new byte[] { 20, 21 }, loaded[1]);
    }
}
