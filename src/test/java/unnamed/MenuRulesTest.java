package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import game2.HG;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Rules under the menus; the game stays at the sound question. */
public class MenuRulesTest extends GameHarness {
    /** Drops the settings HG has read, so that the next getSaveByte reads store HG0 as after a restart. */
    static void restart() throws Exception {
        Field saveData = HG.class.getDeclaredField("saveData");
        saveData.setAccessible(true);
        // saveData is static, so the target object is null; clearing it makes the next getSaveByte
        // reload from store HG0.
        saveData.set(null, null);
    }

    static int[] settingsAfterRestart(byte[] record) throws Exception {
        try {
            // Deleting a store that does not exist throws; that is ignored, so the first call and
            // the null case still run.
            RecordStore.deleteRecordStore("HG0");
        } catch (Exception e) {
        }
        if (record != null) {
            RecordStore store = RecordStore.openRecordStore("HG0", true);
            // The first record added to a fresh store gets record id 1, the id that
            // MenuTest.settingsRecord reads.
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        restart();
        int[] bytes = new int[10];
        for (int i = 0; i < 10; i++) {
            bytes[i] = HG.getSaveByte(i);
        }
        return bytes;
    }

    @Test
    public void settingsRecordIsReadBackOrDefaulted() throws Exception {
        // Only bytes 2 and 6 default to 1; these come back whenever the record is absent or
        // rejected.
        int[] defaults = { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 };
        assertArrayEquals(defaults, settingsAfterRestart(null));
        // header: record id 0, total length; payload: count, bytes (a short one is padded with zeros)
        assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, settingsAfterRestart(new byte[] { 0, 0, 0, 8, 3, 1, 1, 0 }));
        assertArrayEquals(defaults, settingsAfterRestart(new byte[] { 0, 0, 0, 9, 3, 1, 1, 0 })); // wrong length
        assertArrayEquals(defaults, settingsAfterRestart(new byte[] { 0, 4, 0, 8, 3, 1, 1, 0 })); // another store's record
    }

    @Test
    public void stringBanksDecodeAndHelpBankLoadsOnlyWhileFlagged() {
        assertEquals("HG", Strings.getString(0));
        assertEquals("Press", Strings.getString(49)); // last MAIN string
        assertEquals("", Strings.getString(50));
        // The bank number sits above the low 16 bits, which hold the index in that bank.
        assertEquals("Red key", Strings.getString(0x10000 | 56));
        assertEquals("", Strings.getString(0x20000 | 19));
        // Flagging and refreshing bank 2 loads it; clearing and refreshing again empties it.
        Strings.setGroupFlag(2, true);
        Strings.refreshGroups();
        assertEquals("Up", Strings.getString(0x20000 | 19));
        Strings.setGroupFlag(2, false);
        Strings.refreshGroups();
        assertEquals("", Strings.getString(0x20000 | 19));
        // A registered string gets an id that getString resolves back to the same text.
        assertEquals("(c) 2009", Strings.getString(Strings.register("(c) 2009")));
    }

    @Test
    public void menuTablesLoadAndListKeysMoveFocusAndToggle() {
        ItemList sound = new ItemList(39);
        assertEquals(3, sound.getItemCount());
        assertEquals(18, sound.getItemData(1)[4]);
        assertEquals(19, sound.getItemData(2)[4]);
        // Set before the list is built, because the toggles copy their state from bytes 1 and 2 at
        // construction.
        HG.setSaveByte(1, 0);
        HG.setSaveByte(2, 1);
        ItemList options = new ItemList(43);
        assertEquals(4098, options.primaryCommand);
        assertEquals(4099, options.secondaryCommand);
        int[] music = options.getItemData(1), effects = options.getItemData(2);
        assertEquals(0, music[6]); // toggles start from the setting bytes
        assertEquals(1, effects[6]);
        // Event codes as in phoneKeysMapToTheirEvents: 2 is Up, 5 is Down, 6 is Fire.
        options.handleKey(6, false, false); // Fire on the first toggle (the title is skipped)
        assertEquals(1, music[6]);
        // Focus runs music, effects, then wraps back to music.
        options.handleKey(5, false, false);
        options.handleKey(5, false, false); // Down past the last row wraps to the first toggle
        options.handleKey(6, false, false);
        assertEquals(0, music[6]);
        options.handleKey(2, false, false); // Up from the first toggle wraps to the last
        options.handleKey(6, false, false);
        assertEquals(0, effects[6]);
    }

    @Test
    public void phoneKeysMapToTheirEvents() {
        // Each row is a key code, then the events it must trigger in ascending order. 49 to 56 are
        // the MIDP digit keys '1' to '8'.
        int[][] keyEvents = { { UP, 2 }, { DOWN, 5 }, { LEFT, 3 }, { RIGHT, 4 }, { FIRE, 0, 6 }, { SOFT_LEFT, 0, 7 },
                { SOFT_RIGHT, 8 }, { KEY0, 0, 1, 11 }, { 50, 0, 2, 13 }, { 53, 0, 6, 16 }, { 56, 0, 5, 19 },
                { 49, 0, 9, 12 }, { 55, 0, 10, 18 }, { STAR, 0, 21 }, { POUND, 0, 22 } };
        for (int[] keyEvent : keyEvents) {
            StringBuilder events = new StringBuilder();
            for (int e = 0; e < Tables.events.length; e++) {
                // Key cells start at index 3 of each event row.
                for (int j = 3; j < Tables.events[e].length; j++) {
                    // charCodes is read in pairs, with the key code in the even slot.
                    if (Tables.charCodes[Tables.events[e][j] * 2] == keyEvent[0]) { // cells hold key indices after reindexAll
                        events.append(' ').append(e);
                    }
                }
            }
            StringBuilder expected = new StringBuilder();
            for (int i = 1; i < keyEvent.length; i++) {
                expected.append(' ').append(keyEvent[i]);
            }
            assertEquals("key " + keyEvent[0], expected.toString(), events.toString());
        }
    }
}
