package unnamed;

import static org.junit.Assert.*;

import game2.HG;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Loot, weapon grid, item grid and quick use, doors and keys; loot, stacking and key rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LootDoorTest extends GameHarness {
    // helpers shared by ActorTest, ScriptTest and CheatSoundTest

    /** Quicker than press: a key a third of a second (three game ticks). */
    static void tap(int... keys) throws InterruptedException {
        for (int k : keys) {
            canvas.keyPressed(k);
            Thread.sleep(100);
            canvas.keyReleased(k);
            // 300 ms per key: 100 ms held, 200 ms released.
            Thread.sleep(200);
        }
    }

    static void stand(int tx, int ty, int facing) throws Exception {
        onGame(() -> {
            GameCore.hero.setTile(tx, ty);
            GameCore.hero.setFacing((byte) facing);
        });
    }

    static void give(int record) throws Exception {
        onGame(() -> GameCore.hero.addItem(Records.createItem(record)));
    }

    static Unit2 carried(int record) {
        // Returns the first inventory item with that record id, or null.
        for (Object o : GameCore.hero.inventory) {
            if (((Unit2) o).id == record) {
                return (Unit2) o;
            }
        }
        return null;
    }

    /** The floating banners (pick-ups, locked doors), lines joined. */
    static String banners() throws Exception {
        Field f = GameCore.class.getDeclaredField("bannerText");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        // Rows without text are null and skipped. Runs of spaces are collapsed.
        for (String[] lines : (String[][]) f.get(null)) {
            for (int i = 0; lines != null && i < lines.length; i++) {
                b.append(lines[i]).append(' ');
            }
        }
        return b.toString().replaceAll(" +", " ");
    }

    @Test
    public void a_chestOpenedWithFireGivesTheKeyAndNamesIt() throws Exception {
        newGame(false);
        onGame(() -> GameCore.hero.flags |= 0x4000); // the enemy must not kill the hero meanwhile
        stand(9, 8, 2);
        Vector inventory = GameCore.hero.inventory;
        int held = inventory.size();
        onGame(() -> {
            // Pads the inventory to 100 items, which it treats as full.
            while (inventory.size() < 100) {
                inventory.addElement(Records.createItem(1));
            }
        });
        press(FIRE); // a full inventory takes nothing: the key stays in the chest
        // The chest opens even when the item cannot be taken, and the key stays in its loot.
        assertNotEquals(8, find(6).state); // no longer closed
        assertEquals(1, ((Tower) find(6)).getLoot().size());
        // Drops the padding again.
        onGame(() -> inventory.setSize(held));
        press(FIRE);
        assertEquals(0, ((Tower) find(6)).getLoot().size());
        assertNotNull(carried(0));
        assertTrue(banners().contains("Red key"));
    }

    @Test
    public void b_killedEnemysBagIsPickedUpAndItsMedkitStacks() throws Exception {
        give(1);
        Unit enemy = (Unit) find(3);
        onGame(() -> {
            enemy.setTile(8, 8);
            enemy.applyDamage(GameCore.hero, 1000, 0);
        });
        Tower bag = (Tower) find(7);
        assertEquals(8, bag.tileX);
        assertEquals(1, ((Unit2) bag.getLoot().elementAt(0)).id);
        stand(8, 8, 3);
        press(LEFT);
        assertFalse(Arrays.asList(GameCore.objects).subList(0, GameCore.objectCount).contains(bag));
        // The given Medkit and the bag's Medkit stack into one entry of 2.
        assertEquals(2, carried(1).count);
        assertTrue(banners().contains("Medkit"));
    }

    static int hatched(int slot) throws Exception {
        int[] px = new int[24 * 24];
        onGame(() -> {
            Image img = Image.createImage(176, 220);
            HG.paint(img.getGraphics());
            // The 176 x 220 screen has slot cells 29 px apart, starting at x 32 and y 162. Slot 3
            // therefore starts at x 119.
            img.getRGB(px, 0, 24, 32 + slot * 29, 162, 24, 24); // cell of slot (Menu.paint with 24 px cells)
        });
        int n = 0;
        for (int p : px) {
            // 0xffcccccc is the hatch colour of an empty slot.
            n += p == 0xffcccccc ? 1 : 0;
        }
        return n;
    }

    @Test
    public void c_weaponGridChoosesUnlockedWeaponsAndHatchesAnEmptyBomb() throws Exception {
        stand(7, 5, 3);
        tap(STAR);
        assertEquals(7, HG.getScreenId());
        tap(LEFT, FIRE); // from the Bow to the Sword
        assertEquals(0, HG.getScreenId());
        assertEquals(0, Unit.lastSlot);
        // Digit n picks slot n - 1, so 2 gives slot 1.
        tap(STAR, 50); // digit 2
        assertEquals(1, Unit.lastSlot);
        give(2); // the Bomb unlocks slot 3 with one charge
        assertEquals(3, Unit.lastSlot);
        tap(FIRE);
        // Firing uses the Bomb's only charge.
        assertEquals(0, Unit.ammo[3]);
        tap(STAR);
        assertTrue(hatched(3) > 20);
        assertEquals(0, hatched(1));
        tap(FIRE); // an empty weapon cannot be chosen
        assertEquals(7, HG.getScreenId());
        tap(POUND);
        assertEquals(0, HG.getScreenId());
        tap(STAR, SOFT_RIGHT);
        assertEquals(0, HG.getScreenId());
    }

    @Test
    public void d_itemGridChoosesTheMedkitAndLeftSoftKeyUsesIt() throws Exception {
        onGame(() -> GameCore.hero.health = 10);
        tap(POUND, 49); // the Medkit sits in slot 0 (its record's cell 7); the key is not in the grid
        assertEquals(0, HG.getScreenId());
        assertSame(carried(1), Menu.selectedUnit);
        tap(SOFT_LEFT);
        // Health 10 plus 20 from the Medkit, within 2.
        assertEquals(30, GameCore.hero.health, 2); // its script adds 20 (and the hero heals slowly)
        // Using a Medkit takes one from the stack of 2.
        assertEquals(1, carried(1).count);
        assertTrue(GameCore.hero.commands[2] > 9000); // its timed effect: the HUD's effect bar
    }

    @Test
    public void e_lockedDoorNamesItsKeyAndOpensOnBothSidesWithIt() throws Exception {
        GameActor door = find(9);
        Unit2 key = carried(0);
        onGame(() -> GameCore.hero.inventory.removeElement(key));
        stand(11, 6, 1);
        press(FIRE);
        // State 24 is the locked response. The door stays shut.
        assertEquals(24, door.state);
        assertTrue(banners().contains("The red door is locked."));
        assertEquals(0xffff0000, minimapPixel(6, 3)); // the pause screen's minimap shows the locked door
        door.timer = 2; // a key opens only doors of its own kind
        give(0);
        press(FIRE);
        assertEquals(24, door.state);
        door.timer = 1;
        press(FIRE);
        assertTrue(waitFor(() -> door.state == 0, 2000));
        int[][] grid = (int[][]) LevelLoader.levels[LevelLoader.currentLevel][8];
        // The door's edge is marked in both cells: 0x20 in the west cell and 0x80 in the east
        // cell. Opening clears both.
        assertEquals(0, grid[1][1] & 0x20);
        assertEquals(0, grid[1][2] & 0x80);
        assertTrue((grid[1][2] & 0x40000000) != 0); // revealed behind the door
        assertEquals(0xffdddddd, minimapPixel(9, 1)); // the pause screen's minimap shows the east hall
        canvas.keyPressed(RIGHT);
        assertTrue(waitFor(() -> GameCore.hero.tileX >= 14, 5000)); // through the door
        canvas.keyReleased(RIGHT);
    }

    /** A pixel of the minimap that the pause screen draws (without the blinking hero marker). */
    static int minimapPixel(int x, int y) throws Exception {
        // The minimap is drawn in the pause screen, so the helper pauses, paints, reads the pixel,
        // then resumes.
        press(KEY0);
        int[] px = new int[1];
        onGame(() -> {
            HG.paint(Image.createImage(176, 220).getGraphics());
            LevelLoader.minimapImage.getRGB(px, 0, 1, x, y, 1, 1);
        });
        press(KEY0);
        return px[0];
    }

    @Test
    public void f_lootRollsMergeStackablesAndInventoryStacksUpToFifty() throws Exception {
        // a container with one Medkit entry and three tier rolls from category 0 (key, Medkit, Bomb)
        byte[] template = { 4, 0, 1, 0, 2, 4, 0, 0, 3, 0, 21, 0, 0, 0, 0, 0, 1, 0, 1, 100, 0, 1, 39, 16, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1 };
        GameActor chest = new GameActor((byte) 1);
        chest.loadData(template);
        // Rolls are random, so the check repeats 20 times.
        for (int n = 0; n < 20; n++) {
            Vector loot = Tower.rollLoot(chest, 1, 3);
            int items = 0;
            for (int i = 0; i < loot.size(); i++) {
                Unit2 it = (Unit2) loot.elementAt(i);
                items += it.count;
                for (int j = 0; j < i; j++) {
                    // Stackable Medkits merge, so a roll never holds two Medkit entries.
                    assertFalse(it.id == 1 && ((Unit2) loot.elementAt(j)).id == 1);
                }
            }
            // One entry plus three tier rolls gives 4 items.
            assertEquals(4, items);
        }
        Unit2 medkit = carried(1);
        onGame(() -> {
            medkit.count = 49;
            Unit2 two = Records.createItem(1);
            two.count = 2;
            GameCore.hero.addItem(two);
        });
        // A stack holds at most 50: 49 + 2 fills it to 50 and leaves 1 as a new stack.
        assertEquals(50, medkit.count);
        Unit2 rest = (Unit2) GameCore.hero.inventory.lastElement();
        assertEquals(1, rest.id);
        assertEquals(1, rest.count);
    }

    @Test
    public void g_lootWithoutItemsGivesItsBonusAsExperienceAndEachThresholdOneLevel() throws Exception {
        // no reward, a 100 % bonus of 50, no entries and no tier rolls
        byte[] template = { 4, 0, 1, 0, 2, 4, 0, 0, 3, 0, 18, 0, 100, 50, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1 };
        GameActor bag = new GameActor((byte) 1);
        bag.loadData(template);
        Unit hero = GameCore.hero;
        Field f = Unit.class.getDeclaredField("level");
        f.setAccessible(true);
        byte level = f.getByte(hero);
        onGame(() -> {
            hero.stats[2] = 880;
            // A bonus with no items returns null and gives 50 experience: 880 + 50 = 930 crosses
            // the threshold at 900 and leaves 30.
            assertNull(Tower.rollLoot(bag, 1, 3));
        });
        assertEquals(level + 1, f.getByte(hero));
        assertEquals(30, hero.stats[2]);
        onGame(() -> Tower.rollLoot(bag, 1, 3));
        assertEquals(level + 1, f.getByte(hero));
        // 30 + 50 = 80 stays under the threshold, so the level does not change.
        assertEquals(80, hero.stats[2]);
    }
}
