package unnamed;

import static org.junit.Assert.*;
import static unnamed.LootDoorTest.*;

import game2.HG;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Actor menu and pages, the minigame (screen 5) won and lost, waves; actor menu rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest extends GameHarness {
    static GameActor oldMan;

    /** Commands of the menu's rows of type 206, negated when the row is greyed. */
    static String entries(ItemList list) {
        // Lists only rows of type 206. A row with bit 0 of row[2] set is greyed and shows as its
        // negated command, so a greyed 26 appears as "-26".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) {
            int[] row = list.getItemData(i);
            if (row[0] == 206) {
                b.append((row[2] & 1) != 0 ? -row[4] : row[4]).append(' ');
            }
        }
        // Drops the trailing space. A menu without such rows gives "".
        return b.toString().trim();
    }

    /**
     * Stands the hero at tile (9, 3) facing direction 0 (up) and fires, which opens the actor
     * menu, table 46.
     */
    static void talk() throws Exception {
        stand(9, 3, 0);
        press(FIRE);
        assertTrue(waitForTable(46));
        // The greeting shows only while a transition runs. An unconditional FIRE would instead
        // pick the highlighted menu entry.
        if (transition() != 0) {
            tap(FIRE); // any key skips "Hello, stranger.", shown the first time
        }
    }

    static int transition() throws Exception {
        // Reads a private static byte by reflection. This throws if the field is renamed or its
        // type changes.
        Field f = HG.class.getDeclaredField("transitionMode");
        f.setAccessible(true);
        return f.getByte(null);
    }

    /** The first row's text, its wrapped lines joined. */
    static String text() {
        // Collapses whitespace runs, so where the text wraps does not change the comparison.
        return String.join(" ", HG.currentScreen().getItemStrings(0)).replaceAll("\\s+", " ");
    }

    /** A private field of the minigame. */
    static Field game(String name) throws Exception {
        // These fields are static: callers pass null to get and set.
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void a_usingTheOldManOpensTheEntriesItsFlagsAllow() throws Exception {
        newGame(false);
        Unit enemy = (Unit) find(3);
        onGame(() -> enemy.applyDamage(GameCore.hero, 1000, 0));
        canvas.keyPressed(RIGHT); // across the welcome strip: its script sets the Info page's hint and goal
        // Holds RIGHT until the script's dialog opens, then releases the key and dismisses the
        // dialog with FIRE.
        assertTrue(waitFor(HG::hasScreen, 5000));
        canvas.keyReleased(RIGHT);
        press(FIRE);
        oldMan = find(19);
        talk();
        assertTrue((oldMan.flags & 0x20000000) != 0); // greeted once
        // Before the minigame is won, entries 26 to 28 are greyed and 23 (Help him) is offered.
        assertEquals("24 25 23 -26 -27 -28 12288", entries(HG.currentScreen()));
    }

    @Test
    public void b_storyAndInfoPagesOpenAndBackReturns() throws Exception {
        // FIRE on the first entry (24) opens the Story page, mode 8.
        press(FIRE);
        assertEquals(8, HG.currentScreen().mode);
        assertTrue(HG.currentScreen().opaque); // the actor menu, turned into this page, covers the game
        assertEquals("Level 1: the old man guards the east hall.", text());
        press(SOFT_RIGHT);
        assertTrue(waitForTable(46));
        press(DOWN, FIRE);
        assertTrue(text().contains("Hint: Talk to the old man. Goal: Open the red door."));
        press(SOFT_RIGHT);
        assertEquals("24 25 23 -26 -27 -28 12288", entries(HG.currentScreen()));
    }

    @Test
    public void c_helpHimStartsTheMinigameAndLeavingTheTopEdgeWins() throws Exception {
        // Back keeps the cursor on the second entry, so one DOWN reaches the third, 23.
        press(DOWN, FIRE);
        assertTrue(waitFor(() -> HG.getScreenId() == 5, 3000));
        for (int[] lane : (int[][]) game("lanes").get(null)) {
            lane[1] = 0; // no bars in the way
        }
        // Stops after at most 10 taps, or earlier once the screen leaves 5 or a dialog opens.
        for (int i = 0; i < 10 && HG.getScreenId() == 5 && !HG.hasScreen(); i++) {
            tap(UP); // one row up a tap
            Thread.sleep(300);
        }
        assertTrue((oldMan.flags & 0x40000000) != 0); // reward flag
        assertTrue(waitForTable(46));
        assertTrue(waitFor(() -> transition() == 0, 5000)); // the minigame fades out
        // Winning removes 23 and ungreys 26 to 28.
        assertEquals("24 25 26 27 28 12288", entries(HG.currentScreen()));
    }

    @Test
    public void d_askOpenTheDoorAndCalmThemRunTheirEvents() throws Exception {
        // Rows here are 24, 25, 26, 27, 28 and 12288, so four DOWNs reach 28 (Ask) and one more
        // reaches 12288 (Leave).
        tap(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE); // Ask, then Leave
        // Command 17 marks the answer box. Its second row carries the text id in cell 3.
        assertTrue(waitFor(() -> HG.hasScreen() && HG.currentScreen().primaryCommand == 17, 3000));
        assertEquals("The key is in the chest.", Strings.getString(HG.currentScreen().getItemData(1)[3]));
        press(FIRE);
        talk();
        tap(DOWN, DOWN, FIRE); // Open the red door
        assertTrue(waitFor(playing, 3000));
        assertEquals("The red door is open.", GameCore.getMessageLines()[0]);
        GameActor door = find(9);
        assertEquals(0, door.timer); // no key needed any more
        stand(11, 6, 1);
        press(FIRE);
        assertTrue(waitFor(() -> door.state == 0, 2000));
        talk();
        // After the door opens, entry 26 is no longer offered.
        assertEquals("24 25 27 28 12288", entries(HG.currentScreen()));
        tap(DOWN, DOWN, FIRE); // Calm them
        assertTrue(waitFor(playing, 3000));
        assertEquals("They are calm now.", GameCore.getMessageLines()[0]);
        assertEquals(0, oldMan.flags & 0x8000000);
    }

    @Test
    public void e_menuEntriesFollowTheActorFlags() throws Exception {
        // Each pair is {flags, timer} for a fresh type-19 actor. expected[i] is its menu, so
        // {0x01000000, 0} gives "24 12288".
        int[][] cases = { { 0x01000000, 0 }, { 0x02000000 | 0x04000000, 2 }, { 0x10000000, 0 }, { 0x40000000 | 0x1f000000, 1 } };
        String[] expected = { "24 12288", "25 23 -26 12288", "23 -28 12288", "24 25 26 27 28 12288" };
        for (int i = 0; i < cases.length; i++) {
            GameActor actor = new GameActor((byte) 19);
            actor.flags = cases[i][0];
            actor.timer = cases[i][1];
            // The menu is built straight from the actor's flags and timer, with no screen shown.
            ItemList list = new ItemList();
            list.setUserData(actor);
            list.pushDefaultTable(46);
            assertEquals(expected[i], entries(list));
        }
    }

    /** Living enemies in the west hall (tiles x 4-11), where the hero is. */
    static int enemiesInTheWestHall() {
        int n = 0;
        for (int i = GameCore.objectCount; --i >= 0; ) {
            GameActor o = GameCore.objects[i];
            // Killed enemies change to type 12 and so are not counted. Tiles x 4 to 11 form cell
            // column 1.
            n += o.objectType == 3 && o.tileX >= 4 && o.tileX < 12 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void f_losingTheMinigameStartsAWaveThatEnds() throws Exception {
        // Clearing the reward flag brings Help him back, so the minigame can be played again.
        oldMan.flags &= ~0x40000000;
        talk();
        tap(DOWN, DOWN, FIRE); // Help him
        assertTrue(waitFor(() -> HG.getScreenId() == 5, 3000));
        // Seeds right before the loss so the wave's random placement repeats from run to run.
        RecordUtil.seedRandom(5); // where the wave's enemies stand is drawn at random (nothing else draws in screen 5)
        game("timer").setInt(null, 100); // the time runs out
        assertTrue(waitFor(playing, 5000));
        assertTrue(LevelLoader.stats[24] > 15000); // the wave timer, 20 s
        assertEquals(2, enemiesInTheWestHall()); // the wave zone's two enemies, spawned in the hero's cell
        int left = LevelLoader.stats[24];
        // The timer must fall within a second, which shows it counts down during play.
        assertTrue(waitFor(() -> LevelLoader.stats[24] < left, 1000));
        // Shortens the wave so it ends inside the 2 s wait.
        LevelLoader.stats[24] = 300;
        assertTrue(waitFor(() -> LevelLoader.stats[24] == 0, 2000));
    }
}
