package unnamed;

import static org.junit.Assert.*;
import static unnamed.PlayTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exits and level changes with their autosaves, the end of the game, the tutorial, quitting from the game-over box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelChangeTest extends GameHarness {
    /** Walks right into the exit strip, answers "Level complete! Go on?" with F1 and waits for the level that loads. */
    static void exitTo(int level, int part) throws Exception {
        // Record store 5 starts with a long that must grow after the exit, showing that an
        // autosave was written.
        long time = RecordUtil.readStore(5).readLong();
        assertTrue(hold(RIGHT, () -> dialog(20), 15000));
        press(SOFT_LEFT);
        assertTrue(waitFor(() -> playing.holds() && LevelLoader.stats[1] == level && LevelLoader.stats[3] == part, 10000));
        // Each new part or level places the hero at tile x 2.
        assertEquals(2, GameCore.hero.tileX);
        assertTrue(RecordUtil.readStore(5).readLong() > time); // autosaved
    }

    @Test
    public void a_exitsLeadToTheNextPartThenTheNextLevelThenTheMainMenu() throws Exception {
        newGame(false);
        // Snapped to tile (17, 6), past the door, so holding RIGHT reaches the exit strip.
        onGame(() -> GameCore.hero.setPosition(LevelLoader.snapX(17), LevelLoader.snapY(6))); // past the door, beside the exit
        exitTo(0, 1);
        assertEquals(2, LevelLoader.stats[4]);
        exitTo(1, 0);
        assertEquals(1, LevelLoader.stats[4]);
        // Holding RIGHT from the last level's start reaches its exit, which returns to the main
        // menu (38).
        assertTrue(hold(RIGHT, () -> table() == 38, 15000)); // the last exit ends the game
    }

    @Test
    public void b_tutorialAsksBeforeOverwritingThenStartsTheTrainingGround() throws Exception {
        // Dialog 4 asks before overwriting. SOFT_RIGHT declines and returns to the main menu with
        // the cursor still on Tutorial, so FIRE asks again and SOFT_LEFT accepts.
        press(DOWN, FIRE);
        assertTrue(dialog(4));
        press(SOFT_RIGHT);
        assertTrue(waitForTable(38));
        press(FIRE);
        assertTrue(dialog(4));
        press(SOFT_LEFT);
        assertTrue(waitFor(playing, 10000));
        assertEquals(0, LevelLoader.stats[0]); // a fixed map
        assertEquals(0x10024, LevelLoader.stats[2]); // "Training ground"
        assertEquals(0, GameCore.hero.unlockMask);
    }

    @Test
    public void c_gameOverQuitReturnsToTheMainMenu() throws Exception {
        // The hero damages itself for 1000, enough to reach the game-over box (9).
        onGame(() -> GameCore.hero.applyDamage(GameCore.hero, 1000, 0));
        assertTrue(waitFor(() -> dialog(9), 8000));
        press(SOFT_RIGHT);
        assertTrue(waitForTable(38));
        // Quitting unloads the level, so the playing condition no longer holds.
        assertNull(LevelLoader.stats);
    }
}
