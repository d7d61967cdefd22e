package unnamed;

import static org.junit.Assert.*;
import static unnamed.PlayTest.*;

import game2.HG;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules under play, on map 0 of a paused new game (nothing moves by itself): cells, walls, sight, reveal, movement, damage, scripts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoaderTest extends GameHarness {
    /**
     * Shared by the ordered tests. blocked and dealt are written on the game thread and read after
     * onGame returns.
     */
    static Unit hero, enemy;
    static boolean blocked;
    static int dealt;

    @Test
    public void a_newGamePaused() throws Exception {
        newGame(false);
        // KEY0 pauses, so nothing moves while later tests call the game directly.
        press(KEY0);
        hero = GameCore.hero;
        enemy = (Unit) find(3);
    }

    @Test
    public void b_cellsTilesAndDirections() throws Exception {
        // m0: cells of 8 x 12 tiles, 2 columns and 1 row; cell x covers tiles [8x - 4, 8x + 4)
        assertEquals(1, LevelLoader.regionX(11));
        // Cell 1 covers tiles 4 to 11 and cell 2 covers tiles 12 to 19, so the split falls between
        // tiles 11 and 12.
        assertEquals(2, LevelLoader.regionX(12));
        assertEquals(2, LevelLoader.regionX(19));
        assertEquals(1, LevelLoader.regionY(0));
        assertEquals(1, LevelLoader.regionY(11));
        // A tile is 192 units. snapY(5) gives its centre, 5 * 192 + 96 = 1056. Tile indices are
        // rounded down: 1151 / 192 gives tile 5, and 1152 / 192 gives tile 6.
        assertEquals(960, LevelLoader.tileToPixelX(5)); // 12 px of 16 units a tile
        assertEquals(1056, LevelLoader.snapY(5));
        assertEquals(5, LevelLoader.pixelToTileX(1151));
        assertEquals(6, LevelLoader.pixelToTileY(1152));
        for (int d = 0; d < 4; d++) {
            // directionTo must invert dxForDir and dyForDir for each of the four directions.
            assertEquals(d, LevelLoader.directionTo(0, 0, LevelLoader.dxForDir(d) * 9, LevelLoader.dyForDir(d) * 9));
        }
        assertEquals(-1, LevelLoader.dyForDir(0)); // 0 is up
        assertEquals(1, LevelLoader.dxForDir(1));
    }

    @Test
    public void c_wallsAndLineOfSight() throws Exception {
        assertTrue(LevelLoader.isBlocking(4, 6));
        assertFalse(LevelLoader.isBlocking(5, 6));
        assertTrue(LevelLoader.isBlocking(12, 5));
        assertFalse(LevelLoader.isBlocking(12, 6)); // the door's gap
        // Tiles off the map count as blocking.
        assertTrue(LevelLoader.isBlocking(-1, 6) && LevelLoader.isBlocking(24, 6) && LevelLoader.isBlocking(5, 12));
        assertTrue(LevelLoader.hasLineOfSight(5, 10, 11, 1));
        assertTrue(LevelLoader.hasLineOfSight(5, 6, 19, 6));
        assertFalse(LevelLoader.hasLineOfSight(5, 3, 15, 3));
        assertFalse(LevelLoader.hasLineOfSight(11, 6, 13, 4));
    }

    @Test
    public void d_revealFloodsThroughOpenEdgesOnly() throws Exception {
        int[][] grid = (int[][]) LevelLoader.levels[1][8];
        byte[][] tiles = LevelLoader.tileFlags;
        int count = GameCore.objectCount;
        assertTrue((grid[1][1] & 0x40000000) != 0);
        onGame(() -> LevelLoader.revealArea(5, 6));
        assertEquals(0, grid[1][2] & 0x40000000); // the closed door's edge stops the flood
        // tileFlags is indexed [y][x]. 16 marks a seen tile and 64 an active one.
        assertEquals(16 | 64, tiles[6][6] & (16 | 64));
        assertEquals(0, tiles[6][15] & 16);
        onGame(() -> LevelLoader.revealArea(15, 6));
        assertTrue((grid[1][2] & 0x40000000) != 0);
        assertEquals(16 | 64, tiles[6][15] & (16 | 64));
        assertEquals(16, tiles[6][6] & (16 | 64)); // still seen, no longer active
        assertEquals(count, GameCore.objectCount); // the east hall's zone spawns only in waves
        // Makes the west hall the active area again for the tests that follow.
        onGame(() -> LevelLoader.revealArea(5, 6));
    }

    static void move(int x, int y, int dx, int dy) throws Exception {
        onGame(() -> {
            hero.setPosition(x, y);
            // moveObject returns true when the move was stopped.
            blocked = GameCore.moveObject(hero, dx, dy);
        });
    }

    @Test
    public void e_movementStopsAtWallsSlidesIntoGapsStopsAtObjects() throws Exception {
        move(LevelLoader.snapX(5), LevelLoader.snapY(6), -200, 0);
        assertTrue(blocked);
        // Wall column 4 ends at 5 * 192 = 960, and the hero's box stops one unit past it, at 961.
        assertEquals(5 * 192 + 1, hero.rectLeft); // just right of wall column 4
        move(LevelLoader.snapX(6), LevelLoader.snapY(6), 0, -150);
        assertFalse(blocked);
        assertEquals(LevelLoader.snapY(6) - 150, hero.posY);
        // Starts at x 2239, y 1320, against the wall and below the gap.
        move(12 * 192 - 65, 7 * 192 - 24, 50, 0); // against the wall, half a box below the gap at (12, 6)
        assertTrue(hero.posY < 7 * 192 - 24); // slid up towards it
        assertEquals(12 * 192 - 65, hero.posX);
        move(LevelLoader.snapX(11), LevelLoader.snapY(6), 150, 0); // the closed door stands in the gap
        // The door stops the hero before x 2304, the start of column 12.
        assertTrue(hero.posX > LevelLoader.snapX(11) && hero.rectRight <= 12 * 192);
    }

    @Test
    public void f_speedRunningAndStamina() throws Exception {
        onGame(() -> {
            hero.setPosition(LevelLoader.snapX(6), LevelLoader.snapY(6));
            hero.setState((byte) 1);
            assertEquals(50, hero.computeSpeed());
            hero.setState((byte) 5);
            assertEquals(75, hero.computeSpeed());
            // stamina is static and shared by all units. It is restored to 100 at the end.
            Unit.stamina = 1;
            for (int i = 0; i < 20 && hero.state == 5; i++) {
                hero.regenerate(); // -1 a tick while running (+6 every 5 s)
            }
            assertEquals(0, Unit.stamina);
            // At 0 stamina, running (state 5, speed 75) drops to walking (state 4, speed 25).
            assertEquals(4, hero.state); // out of stamina: walking, at half speed
            assertEquals(25, hero.computeSpeed());
            Unit.stamina = 100;
        });
    }

    static void hit(int enemyTileX) throws Exception {
        onGame(() -> {
            hero.setPosition(LevelLoader.snapX(11), LevelLoader.snapY(4));
            enemy.setPosition(LevelLoader.snapX(enemyTileX), LevelLoader.snapY(4));
            // Returns the damage dealt, or -1 when nothing is dealt (out of sight, or
            // invulnerable).
            dealt = ObjectTable.attackTarget(hero, enemy, 0); // Sword, 4-8
        });
    }

    @Test
    public void g_damageNeedsSightSparesTheInvulnerableAndKillsIntoACorpse() throws Exception {
        hit(10);
        assertTrue(dealt >= 4 && dealt <= 8);
        int health = enemy.health;
        // The enemy starts with 20 health.
        assertEquals(20 - dealt, health);
        hit(13); // behind the wall
        assertEquals(-1, dealt);
        // Flag 0x4000 makes the enemy invulnerable.
        enemy.flags |= 0x4000;
        hit(10);
        assertEquals(-1, dealt);
        assertEquals(health, enemy.health);
        enemy.flags &= ~0x4000;
        onGame(() -> {
            HG.setScreen(1); // a scripted scene: no damage
            dealt = hero.applyDamage(enemy, 5, 0);
            HG.setScreen(0);
        });
        assertEquals(0, dealt);
        assertEquals(hero.maxHealth, hero.health);
        onGame(() -> enemy.applyDamage(hero, 100, 0));
        // A kill turns the enemy into a corpse: state 10, object type 12.
        assertEquals(10, enemy.state);
        assertEquals(12, enemy.objectType);
    }

    @Test
    public void h_scriptJumpsAndWaits() throws Exception {
        Field f = ScriptVm.class.getDeclaredField("scripts");
        f.setAccessible(true);
        byte[][] scripts = (byte[][]) f.get(null);
        int n = scripts.length;
        byte[][] more = new byte[n + 2][];
        // Appends two scripts after the game's own and swaps in the longer array.
        System.arraycopy(scripts, 0, more, 0, n);
        // Jump targets take two bytes, high byte first: "25, 0, 9" jumps to offset 9 when the
        // popped value is 0.
        more[n] = new byte[] { // 4 push, 9 pop to variable, 25 jump if 0, 24 jump if not 0, 23 jump
            4, 0, 25, 0, 9, 4, 1, 9, 20, // 0: jz 9 taken, var20 = 1 skipped
            4, 5, 24, 0, 18, 4, 2, 9, 21, // 9: jnz 18 taken, var21 = 2 skipped
            4, 0, 24, 0, 34, 4, 3, 9, 22, // 18: jnz not taken, var22 = 3
            23, 0, 34, 4, 4, 9, 23, // 27: jump 34, var23 = 4 skipped
            4, 7, 9, 24 }; // 34: var24 = 7
        // runScript returns at the wait, so var25 is still 0 right after it.
        more[n + 1] = new byte[] { 33, 3, 4, 9, 9, 25 }; // 33: wait 3 ticks; var25 = 9
        f.set(null, more);
        int[] first = new int[1];
        onGame(() -> {
            ScriptVm.runScript(n, hero);
            ScriptVm.runScript(n + 1, hero);
            first[0] = ScriptVm.getVariable(25);
        });
        assertArrayEquals(new int[] { 0, 0, 3, 0, 7 }, new int[] { ScriptVm.getVariable(20), ScriptVm.getVariable(21),
            ScriptVm.getVariable(22), ScriptVm.getVariable(23), ScriptVm.getVariable(24) });
        assertEquals(0, first[0]);
        Thread.sleep(500);
        assertEquals(0, ScriptVm.getVariable(25)); // paused: no ticks
        int time = HG.gameTime;
        press(KEY0);
        // first[0] is reused to hold the game time elapsed since resuming.
        assertTrue(waitFor(() -> (first[0] = HG.gameTime - time) >= 0 && ScriptVm.getVariable(25) == 9, 8000));
        // 3 ticks of about 100 ms each.
        assertTrue(first[0] >= 300);
    }
}
