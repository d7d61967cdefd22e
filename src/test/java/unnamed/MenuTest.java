/*
 * Drives the running game through its menus from the sound question onward, one key press at a
 * time, checking the screen's table, its rows and the stored settings after each step. The tests
 * run in name order and share the game, its current screen and record store HG0: test a answers
 * the question and c writes HG0, which later reads depend on. Each test except the last starts
 * from the main menu (table 38) and returns to it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game2.HG;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound question answered "Yes", main menu, load list, options (from the main menu and in play), help, about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    /**
     * Reads string 0 of the given row on the screen now shown.
     */
    static String text(int row) {
        return HG.currentScreen().getItemStrings(row)[0];
    }

    /**
     * Opens HG0 without creating it, so the call throws if no settings have been stored yet; the
     * settings live in record 1.
     */
    static byte[] settingsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HG0", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void a_yesTurnsEffectsOnAndMainMenuSelectsItsMusic() throws Exception {
        // The assertions that follow show that answering turns on only setting byte 2 and starts
        // sound 1.
        press(FIRE);
        assertTrue(waitForTable(38));
        assertEquals(0, HG.getSaveByte(0));
        assertEquals(0, HG.getSaveByte(1));
        assertEquals(1, HG.getSaveByte(2));
        assertEquals(1, SoundManager.getCurrentSound());
        // Expected value 4 of each row's item data, top to bottom; the seven rows are checked by
        // index.
        int[] commands = { 3, 3, 0x4000 | 42, 0x4000 | 43, 14, 0x4000 | 45, 4100 };
        for (int row = 0; row < commands.length; row++) {
            assertEquals(commands[row], HG.currentScreen().getItemData(row)[4]);
        }
    }

    @Test
    public void b_loadGameWithoutSavesIsEmptyAndBackReturns() throws Exception {
        // The load list stays empty because this run has saved no game.
        press(DOWN, DOWN, FIRE);
        assertTrue(waitForTable(42));
        assertEquals(0, HG.currentScreen().getItemCount());
        press(SOFT_RIGHT);
        assertTrue(waitForTable(38));
    }

    @Test
    public void c_optionsOkStoresAndAppliesCancelRestores() throws Exception {
        press(DOWN, FIRE, FIRE, SOFT_LEFT); // Options, Music on, OK
        assertTrue(waitForTable(38));
        assertEquals(1, HG.getSaveByte(1));
        // Length 15 is 4 header bytes, the count byte 10 and the 10 setting bytes.
        byte[] stored = { 0, 0, 0, 15, 10, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0 }; // id 0, length, count, bytes
        assertArrayEquals(stored, settingsRecord());
        press(FIRE, DOWN, FIRE, SOFT_RIGHT); // Options, effects off, Cancel
        assertTrue(waitForTable(38));
        // Cancel keeps byte 2 at 1 even though the effects toggle was switched off.
        assertEquals(1, HG.getSaveByte(2));
        assertArrayEquals(stored, settingsRecord());
        // Dropping the cached settings makes getSaveByte reread HG0, so this proves that OK stored
        // the music setting rather than only caching it.
        MenuRulesTest.restart();
        assertEquals(1, HG.getSaveByte(1));
    }

    @Test
    public void d_helpLoadsItsBankAndListsTheKeys() throws Exception {
        press(DOWN, FIRE);
        assertTrue(waitForTable(0));
        assertEquals("Controls", text(0));
        // Row 2 holds a key label and its action as two strings, checked below.
        assertEquals(104, HG.currentScreen().getItemData(2)[0]);
        assertEquals("Up, 2:", text(2));
        assertEquals("Walk up", HG.currentScreen().getItemStrings(2)[1].trim());
        press(SOFT_RIGHT);
        assertTrue(waitForTable(38));
    }

    @Test
    public void e_aboutShowsCopyrightAndVersion() throws Exception {
        press(DOWN, FIRE);
        assertTrue(waitForTable(45));
        assertEquals("(c) 2009", text(1));
        assertEquals("1.0.0", text(4)); // MIDlet-Version of src/main/jad/HG.jad
        press(SOFT_RIGHT);
        assertTrue(waitForTable(38));
    }

    @Test
    public void f_optionsOpenedInPlayReturnToTheInGameMenu() throws Exception {
        press(DOWN, DOWN, FIRE); // Exit, wrap to New game
        // Screen 0 with no table is play; the game was started from the main menu.
        assertTrue(waitFor(() -> HG.getScreenId() == 0 && table() == -1, 10000));
        press(SOFT_RIGHT, UP, UP, UP, FIRE, SOFT_LEFT); // in-game menu, Options, OK
        assertTrue(waitForTable(41));
        // Cancel must also return to the in-game menu, with play (screen 0) still underneath.
        press(FIRE, SOFT_RIGHT); // Options, Cancel
        assertTrue(waitForTable(41));
        assertEquals(0, HG.getScreenId());
    }
}
