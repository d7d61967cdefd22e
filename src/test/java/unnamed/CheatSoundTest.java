package unnamed;

import static org.junit.Assert.*;
import static unnamed.LootDoorTest.*;

import game2.HG;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music and sounds against the settings, cheats typed while paused; sound gating and cheat decoding rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatSoundTest extends GameHarness {
    /**
     * Indexed by player slot. It must be at least as long as PlayerManager's players array.
     */
    static int[] started = new int[34];

    /**
     * Stops what plays and puts a recording player in every slot of the game's PlayerManager (there is no audio
     * device here, so MicroEmulator's own players cannot open a line).
     */
    static void listen() throws Exception {
        // Stops sounds on the game thread before the players are replaced under it.
        onGame(SoundManager::stopAllSounds);
        Field f = PlayerManager.class.getDeclaredField("players");
        f.setAccessible(true);
        Player[] players = (Player[]) f.get(null);
        for (int i = 0; i < players.length; i++) {
            // The lambda needs an effectively final copy of i.
            int id = i;
            started[i] = 0;
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (p, m, a) -> {
                started[id] += m.getName().equals("start") ? 1 : 0;
                // getState reports PREFETCHED so the game treats the player as ready.
                // Long-returning methods get 0L because a proxy that returns null for a primitive
                // type throws NullPointerException.
                return m.getName().equals("getState") ? (Object) Player.PREFETCHED : m.getReturnType() == long.class ? (Object) 0L : null;
            });
        }
        // Lets the 200 ms gate pass, so the next sound is not dropped.
        Thread.sleep(300); // the game plays one sound per 200 ms
    }

    static void swing() throws Exception {
        stand(7, 5, 3);
        press(FIRE);
        // Waits long enough for the swing and its sound to happen.
        Thread.sleep(800);
    }

    @Test
    public void a_effectsAndMusicPlayOnlyWhenTheSettingsAllowThem() throws Exception {
        newGame(true); // "Enable sound? Yes": effects on, music off
        press(STAR, 49); // the Sword
        // a recording player never ends, and a playing effect blocks the next: listen anew before each
        Unit enemy = (Unit) find(3);
        onGame(() -> enemy.setTile(18, 3)); // behind the closed door, where its swings cannot sound
        listen();
        onGame(() -> enemy.applyDamage(GameCore.hero, 1000, 0));
        assertEquals(1, started[5]); // death
        listen();
        swing();
        assertEquals(1, started[3]); // weapon
        listen();
        give(1);
        assertEquals(1, started[6]); // pick-up
        listen();
        tap(POUND, 49, SOFT_LEFT);
        assertEquals(1, started[7]); // use
        listen();
        onGame(LevelLoader::startLevelMusic);
        assertEquals(0, started[2]); // level music stays off
        tap(SOFT_RIGHT, UP, UP, UP, FIRE, FIRE, DOWN, FIRE, SOFT_LEFT); // Options: music on, effects off, OK
        assertTrue(waitForTable(41));
        press(SOFT_RIGHT); // back to play
        assertTrue(playing.holds());
        listen();
        swing();
        assertEquals(0, started[3]);
        onGame(LevelLoader::startLevelMusic);
        assertEquals(1, started[2]); // level music
        tap(SOFT_RIGHT, UP, FIRE, SOFT_RIGHT); // Quit without saving
        assertTrue(waitForTable(38));
        assertEquals(1, started[1]); // menu music
    }

    @Test
    public void b_soundsAreGatedByTheirKindAndTheSettings() throws Exception {
        // Bit 0 of settings is music and bit 1 is effects. For example, 2 means music off and
        // effects on, so only sound 30 should start.
        for (int settings = 0; settings < 4; settings++) {
            HG.setSaveByte(1, settings & 1); // music
            HG.setSaveByte(2, settings >> 1); // effects
            listen();
            onGame(() -> SoundManager.playSoundIfAllowed(2));
            Thread.sleep(300); // one sound per 200 ms
            onGame(() -> SoundManager.playSoundIfAllowed(30));
            assertEquals(settings & 1, started[2]);
            assertEquals(settings >> 1, started[30]);
        }
    }

    static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // Digit keys send their character codes, '0' = 48 (KEY0).
            tap(48 + c - '0');
        }
    }

    /** 0 pauses, the digits are typed, 0 resumes. */
    static void cheat(String digits) throws Exception {
        // For example, cheat("12") types 0, 1, 2, 0.
        type("0" + digits + "0");
    }

    @Test
    public void c_cheatsTypedWhilePausedTakeEffect() throws Exception {
        press(FIRE, SOFT_LEFT); // New game, overwrite the autosave
        assertTrue(waitFor(playing, 15000));
        // Cell flags of the current level, indexed [row][column]. 0x40000000 marks a revealed
        // cell. grid[1][2] is the east hall.
        int[][] grid = (int[][]) LevelLoader.levels[LevelLoader.currentLevel][8];
        cheat("39756737"); // explorer
        assertTrue((grid[1][2] & 0x40000000) != 0);
        cheat("92554225"); // wall hack: walks through objects
        assertEquals(0, GameCore.hero.flags & 0x60);
        cheat("226668343"); // cannot die
        // attack returns -1 when no damage is dealt.
        assertEquals(-1, GameCore.hero.attack(null, 1000, 0, true, true));
        int stat = GameCore.hero.stats[4];
        cheat("7862929"); // run away
        assertEquals(stat + 10, GameCore.hero.stats[4]);
        cheat("726829"); // all items of category 0
        assertNotNull(carried(0));
        assertNotNull(carried(1));
        cheat("225522767"); // all weapons
        assertEquals(0x3fff, GameCore.hero.unlockMask & 0x3fff);
        // Locate shows a box rather than pausing. SOFT_RIGHT closes it.
        type("0562283"); // locate: a box, and play goes on
        assertTrue(HG.currentScreen().getItemStrings(0)[0].startsWith("Level 1@"));
        press(SOFT_RIGHT);
        type("063985"); // next part
        // stats[3] is the level's part and stats[1] the level.
        assertTrue(waitFor(() -> playing.holds() && LevelLoader.stats[3] == 1, 10000));
        type("063983"); // next level
        assertTrue(waitFor(() -> playing.holds() && LevelLoader.stats[1] == 1, 10000));
        type("0586737"); // the level list from /dd
        assertEquals(2, HG.currentScreen().getItemCount());
        assertEquals("Level 1", Strings.getString(HG.currentScreen().getItemData(0)[3]));
        tap(FIRE);
        // Picking the first of the two listed levels goes back to level 0, part 0.
        assertTrue(waitFor(() -> playing.holds() && LevelLoader.stats[1] == 0 && LevelLoader.stats[3] == 0, 10000));
    }

    @Test
    public void d_aCodeCountsFromPausingOnlyTheAllItemsCodeReadsItsLastSixDigits() throws Exception {
        int stat = GameCore.hero.stats[4];
        // A code is read from the pause onward, so a leading stray digit makes it fail.
        cheat("17862929"); // a stray digit before "run away"
        assertEquals(stat, GameCore.hero.stats[4]);
        int medkits = carried(1).count;
        // With the last digit changed from 9 to 7, no items are added.
        cheat("726827"); // the last digit picks the category mask: 2, no such items
        assertEquals(medkits, carried(1).count);
        type("01726829"); // all items: a stray digit before is ignored
        // This code acts while still paused. The final "0" resumes play.
        assertEquals(medkits + 1, carried(1).count); // at once, while still paused
        type("0");
    }
}
