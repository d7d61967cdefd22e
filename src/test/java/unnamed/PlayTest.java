/*
 * Plays one game across tests that run in name order, driving it through key presses and reading
 * its state directly. The static fields carry state between tests: b looks up the enemy that c
 * fights, and i takes a snapshot before saving and quitting that j compares with the loaded game.
 * The helpers dialog, hold, face and paint are also imported by other tests. Most waits poll a
 * condition against a timeout, so a slow game fails an assertion rather than hanging.
 */
package unnamed;

import static org.junit.Assert.*;

import game2.HG;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, in this order: new game, death, combat, HUD, walking, the east hall, the bow, pause, in-game menu, loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    /**
     * The enemy object (type 3), looked up after the reload in b and fought in c.
     */
    static Unit enemy;
    /**
     * Snapshot from state() taken just before save and quit; j checks the loaded game against it.
     */
    static int[] saved;

    /**
     * Tells one box from another by its primary command, such as 9 for the box after death and 10
     * for the quit question.
     */
    static boolean dialog(int primaryCommand) {
        return HG.hasScreen() && HG.currentScreen().primaryCommand == primaryCommand;
    }

    /** Holds a key until c holds (or ms pass), then releases it. */
    static boolean hold(int key, Condition c, int ms) throws Exception {
        // The key stays down for the whole wait, so movement continues until the condition holds;
        // it is released either way, and the pause lets the game handle the release before the
        // next step.
        canvas.keyPressed(key);
        boolean held = waitFor(c, ms);
        canvas.keyReleased(key);
        Thread.sleep(300);
        return held;
    }

    static void face(GameActor target) throws Exception {
        // directionTo gives 0 up, 1 right, 2 down, 3 left, and the array maps each to its key: a
        // target to the east gives 1, so RIGHT is pressed.
        press(new int[] { UP, RIGHT, DOWN, LEFT }[LevelLoader.directionTo(GameCore.hero.posX, GameCore.hero.posY, target.posX, target.posY)]);
    }

    /**
     * Renders one frame on the game thread into a 176 x 220 image; pixel (x, y) ends up at px[y *
     * 176 + x].
     */
    static int[] paint() throws Exception {
        int[] px = new int[176 * 220];
        onGame(() -> {
            Image img = Image.createImage(176, 220);
            HG.paint(img.getGraphics());
            img.getRGB(px, 0, 176, 0, 0, 176, 220);
        });
        return px;
    }

    @Test
    public void a_newGameLoadsLevelOnePartOneAndAutosaves() throws Exception {
        newGame(false);
        int[] info = LevelLoader.stats; // dungeon level 0, part 0 of 2; the hero at (5, 6) with Sword and Bow
        assertArrayEquals(new int[] { 1, 0, 0, 2, 5, 6, 3 },
            new int[] { info[0], info[1], info[3], info[4], GameCore.hero.tileX, GameCore.hero.tileY, GameCore.hero.unlockMask });
        // A new game writes only the autosave (store 5); the manual save (store 4) first appears
        // in test i.
        assertTrue(RecordUtil.recordStoreExists(5) && !RecordUtil.recordStoreExists(4));
    }

    @Test
    public void b_deathAtOnceShowsGameOverAndReloadsTheLastSave() throws Exception {
        // Setting screen 3 at once, then screen 4 with the box, is what a death within the first
        // seconds of play shows.
        onGame(() -> GameCore.hero.applyDamage(GameCore.hero, 1000, 0)); // within 3 s of the first play
        assertEquals(3, HG.getScreenId());
        assertTrue(waitFor(() -> HG.getScreenId() == 4 && dialog(9), 8000));
        press(SOFT_LEFT);
        // Left soft key reloads the autosave: full health and back on the starting tile 5.
        assertTrue(waitFor(() -> playing.holds() && GameCore.hero.health > 0, 10000));
        assertEquals(GameCore.hero.maxHealth, GameCore.hero.health);
        assertEquals(5, GameCore.hero.tileX);
        enemy = (Unit) find(3);
    }

    @Test
    public void c_enemySeesChasesAndAttacksAndDiesToBowAndSword() throws Exception {
        // Walking right brings up the welcome box.
        assertTrue(hold(RIGHT, () -> HG.hasScreen(), 8000));
        press(FIRE); // closes the welcome box
        int cameraX = LevelLoader.cameraX;
        assertTrue(hold(RIGHT, () -> GameCore.hero.tileX >= 9, 8000));
        assertTrue(LevelLoader.cameraX > cameraX);
        // Up to 40 s for the enemy to notice, chase and hit the hero.
        assertTrue(waitFor(() -> GameCore.hero.health < GameCore.hero.maxHealth, 40000));
        press(STAR, 50); // weapon grid, slot 2: Bow
        assertEquals(1, Unit.lastSlot);
        // The enemy starts at 20, so the loop ends on the first arrow that lands; with Bow damage
        // 3 to 6, health is then at most 17.
        for (int i = 0; i < 5 && enemy.health == 20; i++) {
            face(enemy);
            press(FIRE);
        }
        assertTrue(enemy.health <= 17); // Bow: 3-6
        press(STAR, 49); // slot 1: Sword
        assertEquals(0, Unit.lastSlot);
        for (int i = 0; i < 15 && enemy.health > 0; i++) {
            face(enemy);
            press(FIRE);
        }
        assertEquals(12, enemy.objectType); // a corpse, still shown
        // The corpse stays in the live part of the object list.
        assertTrue(Arrays.asList(GameCore.objects).subList(0, GameCore.objectCount).contains(enemy));
    }

    @Test
    public void d_hudHealthBarFollowsHealth() throws Exception {
        // Health goes 40, 25, 10; with integer division the bar's end lands at x = 31, 26 and 22
        // (for 25: 12 * 25 / 40 = 7, 7 - 1 + 20 = 26).
        for (int health = 40; health > 0; health -= 15) {
            int h = health;
            onGame(() -> GameCore.hero.health = (short) h);
            int[] px = paint();
            int x = 0;
            // Row 10 is scanned from the left for the first pixel that differs from the background
            // at (2, 2).
            while (px[10 * 176 + x] == px[2 * 176 + 2]) {
                x++;
            }
            assertEquals(12 * health / 40 - 1 + 20, x); // the bar's end piece (16 px) at 4 + bar width
        }
    }

    @Test
    public void e_walkUpToTheWallThenRunWhileStaminaLasts() throws Exception {
        // Positions the hero near column 7 without checking that it got there.
        hold(LEFT, () -> GameCore.hero.tileX <= 7, 8000);
        int y = GameCore.hero.posY;
        assertTrue(hold(UP, () -> GameCore.hero.rectTop == 192 + 1, 8000)); // stopped just below wall row 0
        // After another 300 ms rectTop has not changed, so the wall stopped the hero.
        Thread.sleep(300);
        assertEquals(192 + 1, GameCore.hero.rectTop);
        assertTrue(GameCore.hero.posY < y);
        assertEquals(0, GameCore.hero.facing);
        int stamina = Unit.stamina;
        // A short tap followed by a second press is the double tap that switches to running (state
        // 5).
        canvas.keyPressed(DOWN);
        Thread.sleep(150);
        canvas.keyReleased(DOWN);
        Thread.sleep(150);
        canvas.keyPressed(DOWN); // a second press within 500 ms
        assertTrue(waitFor(() -> GameCore.hero.state == 5, 2000));
        assertTrue(waitFor(() -> Unit.stamina < stamina - 8, 3000)); // -1 a tick while running, +6 every 5 s
        assertEquals(5, GameCore.hero.state);
        canvas.keyReleased(DOWN);
    }

    @Test
    public void f_throughTheDoorTheEastHallIsRevealedAndNamed() throws Exception {
        // Cell (2, 1) of the grid is the east hall; bit 0x40000000 marks it revealed and tile flag
        // 16 marks tiles seen, and both start clear.
        int[][] grid = (int[][]) LevelLoader.levels[1][8];
        assertEquals(0, grid[1][2] & 0x40000000);
        assertEquals(0, LevelLoader.tileFlags[6][16] & 16);
        onGame(() -> GameCore.hero.addItem(Records.createItem(0))); // the red key
        // Row 6 holds the door's gap.
        hold(GameCore.hero.tileY < 6 ? DOWN : UP, () -> GameCore.hero.tileY == 6, 8000);
        // Stops when a box appears or the hero's right edge comes within 100 units of column 12's
        // left edge (12 * 192 = 2304).
        Condition atDoor = () -> HG.hasScreen() || GameCore.hero.rectRight >= 12 * 192 - 100;
        hold(RIGHT, atDoor, 8000);
        // A question strip may stop the walk; it is declined and the walk resumes.
        if (HG.hasScreen()) {
            press(SOFT_RIGHT); // "no" to the question strip
            hold(RIGHT, atDoor, 8000);
        }
        press(FIRE);
        assertTrue(hold(RIGHT, () -> GameCore.hero.tileX >= 14, 8000));
        assertTrue((grid[1][2] & 0x40000000) != 0);
        assertTrue((LevelLoader.tileFlags[6][16] & 16) != 0);
        assertEquals("East hall", GameCore.getMessageLines()[0]);
    }

    @Test
    public void g_theBowShootsAnArrowThatFliesAndVanishes() throws Exception {
        // Star then key 2 choose the Bow; RIGHT faces east.
        press(STAR, 50, RIGHT);
        int x = GameCore.hero.posX;
        canvas.keyPressed(FIRE);
        // The arrow (type 13) must travel more than two tiles (384 units) past the hero's start,
        // then leave the object list.
        assertTrue(waitFor(() -> find(13) != null && find(13).posX > x + 2 * 192, 8000));
        canvas.keyReleased(FIRE);
        assertTrue(waitFor(() -> find(13) == null, 8000));
    }

    @Test
    public void h_keyZeroPausesWithLevelNameAndMinimapAndResumes() throws Exception {
        press(KEY0);
        int time = HG.gameTime;
        Thread.sleep(300);
        // gameTime stands still while paused.
        assertEquals(time, HG.gameTime);
        int[] px = paint();
        // Pixels (85, 108) and (91, 108) of the frame.
        assertEquals(0xffdddddd, px[108 * 176 + 85]); // half-scale minimap, centred: west hall floor
        assertEquals(0xffdddddd, px[108 * 176 + 91]); // east hall floor
        int top = 0, bottom = 0; // text: level name on top, "Pause / Press 0" below
        for (int i = 0; i < 14 * 176; i++) {
            // ~px is non-zero for any pixel other than opaque white, so each flag shows that
            // something was drawn in the top or bottom 14 rows.
            top |= ~px[i];
            bottom |= ~px[px.length - 1 - i];
        }
        assertTrue(top != 0 && bottom != 0);
        int[][] marked = new int[2][176 * 220];
        onGame(() -> { // a map marker last in the object list shows on the minimap
            Image img = Image.createImage(176, 220);
            HG.paint(img.getGraphics());
            img.getRGB(marked[0], 0, 176, 0, 0, 176, 220);
            GameActor marker = new GameActor((byte) 16, find(6).tileX, find(6).tileY);
            marker.pendingSprite = 191;
            marker.timer = 0;
            GameCore.addObject(marker);
            HG.paint(img.getGraphics());
            img.getRGB(marked[1], 0, 176, 0, 0, 176, 220);
            // The marker is removed again so that the saved and loaded game compared later match.
            GameCore.removeObject(marker);
        });
        assertFalse(Arrays.equals(marked[0], marked[1]));
        press(KEY0);
        Thread.sleep(300);
        assertTrue(HG.gameTime > time);
    }

    @Test
    public void i_inGameMenuSavesShowsStatusAndHelpResumesAndQuits() throws Exception {
        // Variable 200 lies beyond 127 slots; j checks that it survives saving and loading, and it
        // is reset at the end of this test.
        onGame(() -> ScriptVm.setVariable(200, 7)); // more than 127 variable slots
        press(SOFT_RIGHT);
        assertTrue(waitForTable(41));
        press(DOWN, FIRE); // Save game
        assertTrue(waitFor(playing, 8000));
        assertTrue(RecordUtil.recordStoreExists(4));
        assertEquals("Game saved.", GameCore.getMessageLines()[0]);
        press(SOFT_RIGHT, DOWN, DOWN, FIRE); // Status
        // Table 47 is the status screen.
        assertTrue(waitForTable(47));
        assertEquals(107, HG.currentScreen().getItemData(1)[0]); // the hook's text of weapon lines
        press(SOFT_RIGHT);
        assertTrue(waitForTable(41));
        press(DOWN, DOWN, FIRE); // Help
        assertTrue(waitForTable(0));
        press(SOFT_RIGHT);
        assertTrue(waitForTable(41));
        press(UP, UP, UP, UP, FIRE); // Resume
        assertTrue(waitFor(playing, 8000));
        press(SOFT_RIGHT, UP, FIRE); // Quit (the list wraps)
        assertTrue(waitFor(() -> dialog(10), 8000));
        // Taken at the quit question, after the save above and before save and quit.
        saved = state();
        press(SOFT_LEFT); // save and quit
        assertTrue(waitForTable(38));
        // Quitting to the main menu drops the level's stats.
        assertNull(LevelLoader.stats);
        ScriptVm.setVariable(200, 0);
    }

    @Test
    public void j_loadGameListsNewestFirstAndRestoresTheSavedGame() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertTrue(waitForTable(42));
        ItemList list = HG.currentScreen();
        assertEquals(2, list.getItemCount());
        // Value 5 of each row is its store number: the manual save 4 is listed before the autosave
        // 5.
        assertEquals(4, list.getItemData(0)[5]); // "Saved game", newer than the autosave
        assertEquals(5, list.getItemData(1)[5]);
        press(FIRE);
        assertTrue(waitFor(playing, 10000));
        int[] loaded = state();
        // Health may have risen by 1 while the game ran; it is copied over before the whole
        // snapshot is compared.
        assertTrue(loaded[2] - saved[2] <= 1); // health (+1 every 5 s)
        loaded[2] = saved[2];
        assertArrayEquals(saved, loaded);
        assertEquals(7, ScriptVm.getVariable(200));
    }

    /** The hero, script variables, the east hall's cell bits, counts of triggers, enemies and bags, the open door. */
    static int[] state() {
        // Layout: 0-8 hero position, health, item count, unlocks, weapon slot, variables 3 and 4
        // and the top four bits of the east hall's cell; 9-11 counts of objects of type 5, 3 and
        // 7; 12-13 the state and flags of object 9.
        Unit h = GameCore.hero;
        int[] st = { h.posX, h.posY, h.health, h.inventory.size(), h.unlockMask, Unit.lastSlot, ScriptVm.getVariable(3), ScriptVm.getVariable(4),
            ((int[][]) LevelLoader.levels[1][8])[1][2] >>> 28, 0, 0, 0, find(9).state, find(9).flags };
        // Walks the live objects from the last one down, adding each counted type to its slot.
        for (int i = GameCore.objectCount; --i >= 0; ) {
            int type = GameCore.objects[i].objectType;
            if (type == 5 || type == 3 || type == 7) {
                st[type == 5 ? 9 : type == 3 ? 10 : 11]++;
            }
        }
        return st;
    }
}
