/*
 * Holds the shared world state for a tile-based game and the routines that load, save, spawn,
 * move, update and draw it. init reads the per-type tables from "/dt" and the lookup table and
 * object templates from "/do"; createObject, updateVisibility and the spawn routines read those
 * tables afterwards. Live objects sit in one array that updateAll re-sorts by depth each tick, and
 * it narrows that array to a window from firstVisible to lastVisible; collideAll, moveObject,
 * findTargets, collectInRect and updatePlacement scan only that window. saveGame and loadGame move
 * level slot 1, the hero and script variables to and from numbered sections in a record slot.
 * Separate countdowns drive tracked units, y-ordered animation timers, floating banners and the
 * bottom message.
 */
package unnamed;

import game2.HG;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the class acts as a single global world; callers share the object
 * list, the timer list and the message state through these fields.
 */
public final class GameCore {

    /** Per-type value lists read from "/dt". */
    public static short[][] routes = null;

    /** Per-type records: six shorts, a count and that many sprite ids each. */
    public static short[][] triggers = null;
    /** Per-type attributes, 16 values per type. */
    private static short[] objectData = null;
    /** Built-in stat tables for some indices, 22 values per entry. */
    private static short[][] presets = null;
    /** Triples of id, level key and replacement id. */
    private static short[] lookup = null;

    /** Object template data. */
    public static byte[][] templates = null;
    /** Currently controlled unit. */
    public static Unit hero = null;

    /** Active game objects. */
    protected static int objectCount = 0;
    /**
     * Grows by eight slots when it fills, and updateAll keeps it in ascending depth order;
     * removeObject shifts entries rather than swapping so that order survives removals.
     */
    protected static GameActor[] objects = new GameActor[8];

    /** Tracked units and their countdowns. */
    private static int unitCount = 0;
    /**
     * Parallel to unitTimers: index i in both arrays belongs to the same unit, and removeUnitAt
     * moves both together.
     */
    private static Unit[] units = new Unit[8];
    /**
     * Countdowns that start at 30000 in addUnit and drop by 100 on each updateAll call.
     */
    private static short[] unitTimers = new short[8];
    /** Timer entries, 8 shorts each. */
    protected static short[] timers = null;
    /** Number of timer entries currently active. */
    protected static int effectCount = 0;

    /** Tile bounds of the visible area. */
    private static int minRow = 0;
    private static int minCol = 0;
    private static int maxCol = 0;
    private static int maxRow = 0;

    /**
     * Inclusive index range into objects that updateAll recomputes after sorting; every collision
     * and targeting scan walks only this range.
     */
    protected static int firstVisible = 0;
    protected static int lastVisible = 0;

    /**
     * A negative mode slides the message up from below the screen; zero or positive waits out the
     * timer and then slides it down. updateMessage also uses the mode as a step for the timer.
     */
    private static int messageMode = 0;
    private static String[] messageLines = null;
    /**
     * Screen y of the first message line; messageTimer counts milliseconds, in steps of 100 per
     * tick.
     */
    private static int messageY = 0;
    private static int messageTimer = 0;

    /**
     * Eight banner slots: [0] x, [1] y, [2] ticks left (-1 means free), [3] colour and [4] outline
     * colour; bannerText holds the wrapped lines for the same slot.
     */
    private static int[][] bannerBoxes = new int[8][5];
    private static String[][] bannerText = new String[8][];

    public static Unit2 usedItem = null;

    /** Time (ms) until the next random ambient sound. */
    private static int spawnTimer = 5000;

    /** Temporary list for raycasting and targeting. */
    private static Vector tempList = new Vector();

    /**
     * Loads the game data: "/dt", then "/do".
     */
    public static void init() {
        // Both loaders catch every exception and return quietly, so a missing or short resource
        // leaves the tables it had not reached null or partly filled.
        loadLevelData();
        loadLookupData();
    }

    /**
     * Loads the "/dt" resource: record tables, per-type data and script data.
     */
    public static void loadLevelData() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(RecordUtil.openResource("/dt"));
            DataLoader.load(in);
            RecordTable.load(in);
            Records.load(in);
            ObjectTable.load(in);
            // A short before the type count is read and discarded.
            in.readShort();

            int count;
            // The short read here sets the number of types; routes and triggers get one slot per
            // type and objectData gets 16 shorts per type.
            routes = new short[count = in.readShort()][];
            triggers = new short[count][];
            objectData = new short[count << 4];

            (presets = new short[count][])[1] =
                new short[] {
                    4, 200, 0, -22, 41, 144, 283, 46, 0, 41, 144, 283, 1, 23, 41,
                    144, 283, -46, 0, 41, 144, 283, 8, 300, 0, -50, 39, 147, 286,
                    79, 0, 39, 147, 286, 1, 50, 39, 147, 286, -79, 0, 39, 147, 286,
                    64, 200, -9, -2, 23, 144, 283, 38, 0, 23, 144, 283, 5, 11, 23,
                    144, 283, -38, 0, 23, 144, 283, 16, 600, -1, -19, 37, 147, 286,
                    28, 0, 37, 147, 286, 1, 19, 37, 147, 286, -28, 2, 39, 147, 286,
                    2, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1,
                    -1, -40, 0, 35, -1, -1, 32, 200, 9, -15, 35, -1, -1, 40, 0, 35,
                    -1, -1, -6, 25, 35, -1, -1, -40, 0, 35, -1, -1
                };
            // A mask of -1 matches every bit, so getDelayForBit(6, any bit) returns 100 * 12 / 24
            // = 50.
            presets[6] = new short[] {
                -1, 100, 0, -9, 41, 144, 283, 18, 0, 41, 144, 283, 0, 14, 41, 144,
                283, -18, 0, 41, 144, 283
            };
            presets[7] = new short[] {
                -1, 500, 2, -10, 25, -1, -1, 40, 0, 25, -1, -1, 0, 14, 25, -1,
                -1, -40, 0, 25, -1, -1
            };

            // Per type, the file holds seven shorts then nine bytes; the bytes are sign-extended,
            // so a stored 0xFF becomes -1.
            for (int i = 0; i < count; i++) {
                objectData[i << 4] = in.readShort();
                objectData[(i << 4) + 1] = in.readShort();
                objectData[(i << 4) + 2] = in.readShort();
                objectData[(i << 4) + 3] = in.readShort();
                objectData[(i << 4) + 4] = in.readShort();
                objectData[(i << 4) + 5] = in.readShort();
                objectData[(i << 4) + 6] = in.readShort();
                objectData[(i << 4) + 7] = (short) in.readByte();
                objectData[(i << 4) + 8] = (short) in.readByte();
                objectData[(i << 4) + 9] = (short) in.readByte();
                objectData[(i << 4) + 10] = (short) in.readByte();
                objectData[(i << 4) + 11] = (short) in.readByte();
                objectData[(i << 4) + 12] = (short) in.readByte();
                objectData[(i << 4) + 13] = (short) in.readByte();
                objectData[(i << 4) + 14] = (short) in.readByte();
                objectData[(i << 4) + 15] = (short) in.readByte();

                // The route length is a signed byte, so a route can hold at most 127 entries.
                byte routeLength = in.readByte();
                routes[i] = new short[routeLength];
                for (int j = 0; j < routeLength; j++) {
                    routes[i][j] = in.readShort();
                }

                // w starts at -1 and is pre-incremented, so the first value lands at index 0;
                // triggerSize from the file must cover every record, including their trailing ids,
                // or the array write throws.
                int w = -1;
                short triggerSize = in.readShort();
                byte triggerCount = in.readByte();
                triggers[i] = new short[triggerSize];
                for (int e = 0; e < triggerCount; e++) {
                    triggers[i][++w] = in.readShort();
                    triggers[i][++w] = in.readShort();
                    triggers[i][++w] = in.readShort();
                    triggers[i][++w] = in.readShort();
                    triggers[i][++w] = in.readShort();
                    triggers[i][++w] = in.readShort();
                    triggers[i][++w] = (short) in.readByte();
                    // The seventh value is the count of extra shorts that follow it in this
                    // record; reading it back from the array keeps the byte's sign.
                    int extra = triggers[i][w];
                    while (--extra >= 0) {
                        triggers[i][++w] = in.readShort();
                    }
                }
            }
            // Another separator short is discarded before the script section, which ScriptVm reads
            // from the rest of the stream.
            in.readShort();
            ScriptVm.loadScripts(in);
        } catch (Throwable e) {
            try {
                in.close();
                return;
            } catch (Throwable e2) {
            }
            return;
        }

        try {
            in.close();
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Loads the id lookup table and object templates from "/do".
     */
    public static void loadLookupData() {
        DataInputStream in = null;
        try {
            // The first short gives the number of triples, so the array holds three shorts per
            // entry, read in file order.
            lookup = new short[(in = new DataInputStream(RecordUtil.openResource("/do"))).readShort() * 3];
            for (int i = 0; i < lookup.length; i++) {
                lookup[i] = in.readShort();
            }

            // A separator short is discarded, then each template is a short length followed by
            // that many raw bytes.
            in.readShort();
            short templateCount;
            templates = new byte[templateCount = in.readShort()][];
            for (int i = 0; i < templateCount; i++) {
                short templateSize;
                templates[i] = new byte[templateSize = in.readShort()];
                in.readFully(templates[i]);
            }
        } catch (Throwable e) {
            try {
                in.close();
                return;
            } catch (Throwable e2) {
            }
            return;
        }

        try {
            in.close();
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Clears lookup table to free memory.
     */
    public static void clearLookupData() {
        lookup = null;
    }

    /**
     * Maps an object/level ID into an alternate ID using the lookup table.
     */
    private static int lookupValue(int id, int[] info) {
        // info[17] is the level key; the first triple whose id and key both match supplies the
        // replacement, and with no match the id comes back unchanged. Example: the triple (5, 2,
        // 9) with info[17] = 2 turns id 5 into 9.
        int key = info[17];
        for (int i = 0; i < lookup.length; i += 3) {
            if (lookup[i] == id && lookup[i + 1] == key) {
                id = lookup[i + 2];
                break;
            }
        }
        return id;
    }

    /**
     * Marks the sprites and sounds that the loaded levels need.
     */
    public static void updateVisibility() {
        boolean[] seen;
        (seen = new boolean[128])[0] = true;
        SoundManager.clearNeededFlags();
        // Resets the sprite lock flags and then marks the hero's type sprite (field 3) as needed
        // before the levels are walked.
        GameGraphics.setSpritesWithFlagLocked(268435455, false);
        GameGraphics.setSpritesWithFlagLocked(408, true);
        GameGraphics.setSpriteFlag(getObjectField(hero.typeIndex, 3), true);

        // Walks level slots 1 and then 0, skipping empty ones. Each level array holds objects at
        // [2], their count at [3], spawn shorts at [4], the spawn count at [5], info ints at [6],
        // the cell grid at [8] and zone bytes at [9].
        int level = 2;
        while (--level >= 0) {
            if (LevelLoader.levels[level] != null) {
                Object[] levelObj;
                int[] info = (int[]) (levelObj = LevelLoader.levels[level])[6];
                GameActor[] objs = (GameActor[]) (levelObj[2]);
                short[] spawns = (short[]) (levelObj[4]);

                GameGraphics.setSpriteFlag(info[17], true);
                GameGraphics.setSpriteFlag(info[18], true);

                // Only the lowest set bit of info[19] marks a sound group, because the loop breaks
                // on the first match.
                for (int bit = 0; bit < 32; bit++) {
                    if ((info[19] & 1 << bit) != 0) {
                        SoundManager.markGroupNeeded(bit);
                        break;
                    }
                }

                // These bits come from LevelLoader.stats rather than this level's info, so both
                // passes mark the same sounds: bits of stats[21] map to sounds 0 to 31 and bits of
                // stats[20] to 32 to 63, the same mapping updateTimers uses.
                for (int bit = 0; bit < 32; bit++) {
                    if (RecordUtil.isBitSet(LevelLoader.stats[21], bit)) {
                        SoundManager.markNeeded(bit);
                    }
                    if (RecordUtil.isBitSet(LevelLoader.stats[20], bit)) {
                        SoundManager.markNeeded(bit + 32);
                    }
                }

                int objectLeft = ((Integer) levelObj[3]).intValue();
                while (--objectLeft >= 0) {
                    GameActor obj;
                    // Objects without a type carry their own sprites: six shorts per animData
                    // entry with the sprite id at offset 3, or, with flag 65536, a single
                    // pendingSprite. Typed objects instead mark their type, whose sprites and
                    // sounds are flagged after the loop.
                    if ((obj = objs[objectLeft]).typeIndex == -1) {
                        if (obj.animData != null) {
                            for (int i = 0; i < obj.animData.length; i += 6) {
                                short spriteId;
                                GameGraphics.setSpriteFlag(spriteId = obj.animData[i + 3], true);
                            }
                        } else if ((obj.flags & 65536) != 0 && obj.pendingSprite != -1) {
                            GameGraphics.setSpriteFlag(obj.pendingSprite, true);
                        }
                    } else {
                        seen[obj.typeIndex] = true;
                    }
                    if (obj.spriteIndex != -1) {
                        GameGraphics.setSpriteFlag(obj.spriteIndex, true);
                    }
                }

                // Zones are 7-byte records: [0] template, [1] and [2] an inclusive row range
                // compared against info[3], [3] weight, [4] count, [5] base type, [6] flags. Byte
                // 5 of a template is a type index, or -1 for none.
                byte[] zoneData = (byte[]) (levelObj[9]);
                int heroRow = info[3];
                if (zoneData != null) {
                    int zoneLength = zoneData.length;
                    while (true) {
                        zoneLength -= 7;
                        if (zoneLength < 0)
                            break;
                        byte templateIndex = zoneData[zoneLength];

                        if (heroRow >= zoneData[zoneLength + 1] && heroRow <= zoneData[zoneLength + 2]) {
                            if (templates[templateIndex][5] != -1) {
                                seen[templates[templateIndex][5]] = true;
                            }
                        }
                    }
                }

                // Bit n of info[23] selects template n directly, so only templates 0 to 31 can be
                // marked this way.
                int bit2 = 32;
                while (--bit2 >= 0) {
                    if ((info[23] & 1 << bit2) != 0 && templates[bit2][5] != -1) {
                        seen[templates[bit2][5]] = true;
                    }
                }

                // Spawn entries are eight shorts each, with the sprite id at offset 3.
                int spawnCount = ((Integer) levelObj[5]).intValue();
                while (--spawnCount >= 0) {
                    GameGraphics.setSpriteFlag(spawns[(spawnCount << 3) + 3], true);
                }
            }
        }

        // For each marked type, sounds come from fields 11 to 15 and sprites from fields 0 and 4,
        // plus every non -1 id in its trigger records.
        int length = GameCore.routes.length;
        while (--length >= 0) {
            if (seen[length]) {
                SoundManager.markNeeded(getObjectField(length, 11));
                SoundManager.markNeeded(getObjectField(length, 12));
                SoundManager.markNeeded(getObjectField(length, 14));
                SoundManager.markNeeded(getObjectField(length, 13));
                SoundManager.markNeeded(getObjectField(length, 15));
                GameGraphics.setSpriteFlag(getObjectField(length, 0), true);
                GameGraphics.setSpriteFlag(getObjectField(length, 4), true);

                short[] wave = GameCore.triggers[length];
                for (int i = 0; i < wave.length; i++) {
                    // The i += 6 jumps to the count slot, the inner loop advances i onto each
                    // trailing id, and the for loop's i++ lands on the next record. Example: a
                    // record with count 2 occupies 0 to 8; i goes 6, 7, 8 and then 9.
                    i += 6;
                    int count = wave[i];
                    while (--count >= 0) {
                        i++;
                        short spriteId;
                        if ((spriteId = wave[i]) != -1) {
                            GameGraphics.setSpriteFlag(spriteId, true);
                        }
                    }
                }
            }
        }

        // These three sound groups are marked regardless of which levels are loaded.
        SoundManager.markGroupNeeded(8);
        SoundManager.markGroupNeeded(7);
        SoundManager.markGroupNeeded(3);
    }

    /**
     * Saves the current game state to a slot.
     */
    public static void saveGame(int slot) {
        // storeLevel runs first so that level slot 1 holds the current objects; only slot 1 and
        // the hero are saved.
        LevelLoader.storeLevel();
        Object[] levelObj;
        int[] info = (int[]) (levelObj = LevelLoader.levels[1])[6];

        try {
            DataOutputStream out;
            (out = RecordUtil.beginWrite(slot)).writeLong(System.currentTimeMillis());
            out.writeInt(info[2]);

            // Each section is written to its own buffer so its size can precede it as a short;
            // section 0 has no case, so its buffer stays empty and it is never written.
            for (int section = 0; section < 10; section++) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(buffer);
                switch (section) {
                    case 1:
                        hero.writeHero(data);
                        break;

                    case 2:
                        // The first byte is info[0]; loadGame treats the value 1 as the mode that
                        // also reads the next byte and the int, and otherwise reads only the next
                        // byte.
                        data.writeByte(info[0]);
                        data.writeByte(info[1]);
                        data.writeByte(info[3]);
                        data.writeInt(info[5]);
                        break;

                    case 3:
                        int[][] grid;
                        int rowCount = (grid = (int[][]) (levelObj[8])).length;
                        while (--rowCount >= 0) {
                            int[] cells;
                            int cellCount = (cells = grid[rowCount]).length;
                            while (--cellCount >= 0) {
                                // Only the top four bits of each cell are stored, one byte per
                                // cell, with rows and cells visited from the end; loadGame walks
                                // the grid in the same reverse order.
                                data.writeByte(cells[cellCount] >>> 28 & 255);
                            }
                        }
                        break;

                    case 4:
                        int mapSize;
                        // Objects that have an id (and are not objectType 2) are indexed by id;
                        // mapSize is info[16] + 1 because readObjects hands out ids by
                        // incrementing info[16]. Example: info[16] = 9 gives 10 ids and a 2-byte
                        // bitmap.
                        byte[] bits = new byte[((mapSize = info[16] + 1) + 7) / 8];
                        GameActor[] byId = new GameActor[mapSize];

                        GameActor[] objs = (GameActor[]) (levelObj[2]);
                        int objectLeft = ((Integer) levelObj[3]).intValue();
                        ByteArrayOutputStream objBuffer = new ByteArrayOutputStream();
                        DataOutputStream objData = new DataOutputStream(objBuffer);
                        int k = objectLeft;
                        while (--k >= 0) {
                            GameActor obj;
                            if ((obj = objs[k]).targetId != -1 && obj.objectType != 2) {
                                byId[obj.targetId] = obj;
                            }
                        }

                        // A bit is set when writeState returns true, and position follows for
                        // objects with flag 128; every id, present or not, ends with a -1 byte,
                        // which loadGame consumes one per id.
                        for (int i = 0; i < mapSize; i++) {
                            if (byId[i] != null && byId[i].writeState(objData)) {
                                if ((byId[i].flags & 128) != 0) {
                                    byId[i].writePosition(objData);
                                }
                                bits[i / 8] = (byte) (bits[i / 8] | 1 << i % 8);
                            }
                            objData.writeByte(-1);
                        }

                        // loadGame reads and ignores this count and rebuilds mapSize from
                        // stats[16], so the two must agree.
                        data.writeShort(mapSize);
                        data.write(bits);
                        data.write(objBuffer.toByteArray());
                        break;

                    case 5:
                        GameActor[] objs2 = (GameActor[]) (levelObj[2]);
                        int k2 = objectLeft = ((Integer) levelObj[3]).intValue();
                        while (--k2 >= 0) {
                            GameActor obj;
                            // Objects without an id that have template data, whether units or
                            // objects matching the flag mask, are saved by template index; the
                            // index is found by comparing array identity with each template.
                            if ((obj = objs2[k2]).targetId == -1 && obj.data != null &&
                                (obj instanceof Unit || (obj.flags & 520224896) != 0)) {
                                int templateIndex = -1;
                                int tl = GameCore.templates.length;
                                while (--tl >= 0) {
                                    if (GameCore.templates[tl] == obj.data) {
                                        templateIndex = tl;
                                        break;
                                    }
                                }
                                data.writeByte(templateIndex);
                                obj.writeState(data);
                                obj.writePosition(data);
                            }
                        }
                        // 255 ends the list; loadGame reads it as the signed byte -1.
                        data.writeByte(255);
                        break;

                    case 6:
                        ScriptVm.writeVariables(data);
                        break;

                    case 7:
                        data.writeInt(hero.posX);
                        data.writeInt(hero.posY);
                        data.writeByte(hero.facing);
                        break;

                    case 8:
                        // info[24] holds the remaining wave time; loadGame restarts a wave only
                        // when it is positive.
                        data.writeInt(info[24]);
                        break;

                    case 9:
                        GameActor[] objs3 = (GameActor[]) (levelObj[2]);
                        int k3 = objectLeft = ((Integer) levelObj[3]).intValue();
                        while (--k3 >= 0) {
                            GameActor obj;
                            // Towers without an id and with objectType 7 are saved individually,
                            // each behind a marker byte 1, and are recreated as a kind 7 Tower on
                            // load.
                            if ((obj = objs3[k3]).targetId == -1 && obj instanceof Tower && obj.objectType == 7) {
                                data.writeByte(1);
                                obj.writeState(data);
                                obj.writePosition(data);
                            }
                        }
                        data.writeByte(255);
                }

                // Empty sections are left out, so the reader must accept any subset of section
                // ids.
                if (buffer.size() > 0) {
                    out.writeShort(section);
                    out.writeShort(buffer.size());
                    out.write(buffer.toByteArray());
                }
            }

            // -1 ends the section list, and then the store for the slot is handled through
            // deleteStore and endWrite; any exception is swallowed and the caller gets no result.
            out.writeShort(-1);
            RecordUtil.deleteStore(slot);
            RecordUtil.endWrite();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Loads game state from a slot.
     */
    public static boolean loadGame(int slot) {
        try {
            DataInputStream in;
            (in = RecordUtil.readStore(slot)).skip(12L);

            short section;
            // Sections are processed in file order, which saveGame writes in ascending order;
            // later sections depend on earlier ones, since sections 3 and 4 read the level that
            // section 2 sets up, and section 7 moves the hero created in section 1.
            while ((section = in.readShort()) != -1) {
                short sectionSize = in.readShort();
                switch (section) {
                    case 1:
                        hero = Unit.readState(in);
                        break;

                    case 2:
                        // Resetting currentLevel before setupLevel makes slot 1 rebuild from the
                        // saved values.
                        LevelLoader.currentLevel = -1;
                        // Mode 1 reads two bytes and an int for setupLevel; any other mode uses
                        // one byte and still consumes the remaining byte and int so the stream
                        // stays aligned.
                        if (in.readByte() == 1) {
                            Strings.setGroupFlag(6, false);
                            Strings.setGroupFlag(5, true);
                            Strings.setGroupFlag(4, true);
                            LevelLoader.setupLevel(1, in.readByte(), in.readByte(), in.readInt());
                        } else {
                            Strings.setGroupFlag(6, true);
                            Strings.setGroupFlag(5, false);
                            Strings.setGroupFlag(4, false);
                            LevelLoader.setupLevel(1, in.readByte());
                            in.readByte();
                            in.readInt();
                        }
                        LevelLoader.setLevelActive(1, false);
                        break;

                    case 3:
                        int[][] grid;
                        int rowCount = (grid = (int[][]) LevelLoader.levels[1][8]).length;
                        while (--rowCount >= 0) {
                            int[] cells;
                            int cellCount = (cells = grid[rowCount]).length;
                            while (--cellCount >= 0) {
                                // 268435455 keeps the low 28 bits; the saved value (0 to 15) is
                                // shifted back into the top four.
                                cells[cellCount] &= 268435455;
                                cells[cellCount] |= in.readByte() << 28;
                            }
                        }
                        break;

                    case 4:
                        // The size comes from the freshly set up level, and the stored short is
                        // read and dropped.
                        int mapSize = LevelLoader.stats[16] + 1;
                        in.readShort();
                        GameActor[] byId = new GameActor[mapSize];
                        byte[] bits = new byte[(mapSize + 7) / 8];
                        // Reads from the live object list rather than the level array that
                        // saveGame used, so setupLevel must have filled objects with the same ids.
                        int k = objectCount;
                        while (--k >= 0) {
                            GameActor obj;
                            if ((obj = objects[k]).targetId != -1 && obj.objectType != 2) {
                                byId[obj.targetId] = obj;
                            }
                        }
                        in.read(bits);
                        for (int i = 0; i < mapSize; i++) {
                            if (byId[i] != null) {
                                // readState gets the saved bit; when it returns false the object
                                // is removed from the world, and the trailing -1 byte is consumed
                                // either way.
                                if (byId[i].readState(in, (bits[i / 8] & 1 << i % 8) != 0)) {
                                    if ((byId[i].flags & 128) != 0) {
                                        byId[i].readPosition(in);
                                    }
                                } else {
                                    removeObject(byId[i]);
                                }
                            }
                            in.readByte();
                        }
                        break;

                    case 5:
                        int[] info = (int[]) LevelLoader.levels[1][6];
                        byte templateIndex;
                        while ((templateIndex = in.readByte()) != -1) {
                            GameActor obj;
                            (obj = createObject(-1, templateIndex, info[6])).readState(in, true);
                            obj.readPosition(in);
                            addObject(obj);
                        }
                        break;

                    case 6:
                        ScriptVm.loadVariables(in);
                        break;

                    case 7:
                        // Setting the position, revealing the area and updating the camera are
                        // done together, so the view lands on the restored hero.
                        hero.setPosition(in.readInt(), in.readInt());
                        hero.setFacing(in.readByte());
                        LevelLoader.revealArea(hero.tileX, hero.tileY);
                        LevelLoader.updateCamera(true);
                        break;

                    case 8:
                        int time;
                        // startWave resets stats[24] to the full wave length, so the saved
                        // remaining time is written back after it.
                        if ((time = in.readInt()) > 0) {
                            startWave();
                            LevelLoader.stats[24] = time;
                        }
                        break;

                    case 9:
                        while (in.readByte() != -1) {
                            Tower tower;
                            (tower = new Tower(0, 0, new Vector())).readState(in, true);
                            tower.readPosition(in);
                            tower.applyKind(7);
                            addObject(tower);
                        }
                        break;

                    // Unknown section ids are skipped by their stored size.
                    default:
                        in.skip(sectionSize);
                }
            }

            System.gc();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Resets the world state.
     */
    public static void resetWorld() {
        // After this objects is null; addObject allocates a new 16-slot array on its next call.
        LevelLoader.setLevelActive(-1, false);
        LevelLoader.levelCache = null;
        LevelLoader.minimapImage = null;
        objects = null;
        int i = 2;
        while (--i >= 0) {
            LevelLoader.levels[i] = null;
        }
    }

    /**
     * Adds an object to the active list if resources are ready.
     */
    public static void addObject(GameActor obj) {
        if (obj == null) {
            return;
        }
        // Objects whose data byte is 1 never enter the list: each sprite in animData becomes a
        // timer at the object's position shifted right by 4, and the method returns.
        switch (obj.getDataByte()) {
            case 1: // '\001'
                if (obj.animData != null) {
                    for (int i = 0; i < obj.animData.length; i += 6) {
                        if (obj.animData[i + 3] != -1) {
                            addTimer(obj.posX >> 4, obj.posY >> 4, obj.animData[i + 3], obj.animData[i + 4], -1);
                        }
                    }
                }
                return;
        }
        // An object is dropped without notice if any sprite it needs is not loaded; animData
        // entries are six shorts with the sprite id at offset 3.
        if (obj.animData != null) {
            int length = obj.animData.length;
            while (true) {
                length -= 6;
                if (length < 0)
                    break;
                short spriteId;
                if ((spriteId = obj.animData[length + 3]) != -1 && !GameGraphics.hasSprite(spriteId)) {
                    return;
                }
            }
        } else if ((obj.flags & 65536) != 0 && obj.getAnimationFrame() != -1 &&
            !GameGraphics.hasSprite(obj.getAnimationFrame() & 0xFFFF)) {
            return;
        }
        if (objects == null) {
            objects = new GameActor[16];
        }
        objects[objectCount] = obj;

        // Growing right after the array fills keeps objects[objectCount] writable for the next
        // call. Example: the eighth add into an 8-slot array grows it to 16.
        if (++objectCount == objects.length) {
            GameActor[] grown = new GameActor[objectCount + 8];
            System.arraycopy(objects, 0, grown, 0, objectCount);
            objects = grown;
        }
        // New objects go at the end, outside depth order, and lastVisible is stretched to include
        // them until the next updateAll re-sorts and recomputes the window.
        lastVisible = objectCount - 1;
    }

    /**
     * Adds a unit to the tracked unit list.
     */
    public static void addUnit(Unit unit) {
        if (units == null) {
            units = new Unit[8];
        }
        // Each unit gets 30000, which updateAll reduces by 100 per tick: at 300 it spawns one
        // effect object and at 0 the unit is removed, 300 ticks in all.
        units[unitCount] = unit;
        unitTimers[unitCount] = 30000;
        if (++unitCount == units.length) {
            Unit[] grown = new Unit[unitCount + 8];
            System.arraycopy(units, 0, grown, 0, unitCount);
            units = grown;
            short[] grownTimers = new short[unitCount + 8];
            System.arraycopy(unitTimers, 0, grownTimers, 0, unitCount);
            unitTimers = grownTimers;
        }
    }

    /**
     * Returns the number of tracked units.
     */
    public static int getUnitCount() {
        return unitCount;
    }

    /**
     * Returns the tracked unit at the specified index.
     */
    public static Unit getUnit(int i) {
        return units[i];
    }

    /**
     * Checks if the specified object is in the tracked unit list.
     */
    public static boolean containsUnit(GameActor obj) {
        int i = unitCount;
        while (--i >= 0) {
            // Compares by reference, so only the exact tracked instance matches.
            if (units[i] == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears all objects and tracked units.
     */
    public static void clearObjects() {
        // Entries are nulled up to the full array length rather than just the counts, and the
        // visible window is reset to the first slot.
        if (objects != null) {
            int length = objects.length;
            while (--length >= 0) {
                objects[length] = null;
            }
        }

        if (units != null) {
            int length = GameCore.units.length;
            while (--length >= 0) {
                units[length] = null;
            }
        }
        objectCount = 0;
        unitCount = 0;
        firstVisible = 0;
        lastVisible = 0;
    }

    /**
     * Removes an object from the active list.
     */
    public static void removeObject(GameActor obj) {
        int i = objectCount;
        // Searches from the end by reference, then shifts later entries down one place so the
        // depth order is kept.
        while (--i >= 0 && objects[i] != obj) {
        }
        objectCount--;
        if (i >= 0) {
            while (i < objectCount) {
                objects[i] = objects[++i];
            }
        }
    }

    /**
     * Removes a tracked unit by object reference.
     */
    public static void removeUnit(GameActor obj) {
        int i = unitCount;
        while (--i >= 0) {
            if (units[i] == obj) {
                removeUnitAt(i);
                break;
            }
        }
    }

    /**
     * Removes a tracked unit by list index.
     */
    private static void removeUnitAt(int i) {
        // Moves the last unit and its timer into the gap, so unit order is not kept; this is safe
        // inside updateAll's descending loop, whose higher indices are already processed.
        unitCount--;
        units[i] = units[unitCount];
        unitTimers[i] = unitTimers[unitCount];
        units[unitCount] = null;
        unitTimers[unitCount] = 0;
    }

    /**
     * Spawns zone objects around the given cell.
     */
    public static void spawnAt(int cellX, int cellY, byte[] unused, boolean flag) {
        // The hero's stats[7] selects an offset from Tables.offsets, which is added to every
        // spawned type id; stats[7] to [9] of the level give the type spread and the cell size in
        // tiles.
        int spawnOffset = Tables.offsets[hero.stats[7]];
        int spread = LevelLoader.stats[7];
        int spreadX = LevelLoader.stats[8];
        int spreadY = LevelLoader.stats[9];

        Unit.initCache();

        byte[] zoneData;
        if ((zoneData = (byte[]) LevelLoader.levels[LevelLoader.currentLevel][9]) == null) {
            return;
        }
        int zoneCount = zoneData.length / 7;
        // A weighted pick: each matching zone without flag bit 2 subtracts its weight from a
        // random budget until one weight exceeds what remains; only that zone spawns, and then the
        // method returns. Example: weights 30 and 50 with budget 45 leave 15 after the first, so
        // the second is chosen. A zone of weight 0 is never chosen.
        int budget = RecordUtil.randomBelow(100);

        for (int z = 0; z < zoneCount; z++) {
            int baseIndex = z * 7;
            byte weight = zoneData[baseIndex + 3];
            if (LevelLoader.stats[3] >= zoneData[baseIndex + 1] &&
                LevelLoader.stats[3] <= zoneData[baseIndex + 2] &&
                (zoneData[baseIndex + 6] & 2) == 0) {
                if (weight <= budget) {
                    budget -= weight;
                    continue;
                }

                int spawnN = zoneData[baseIndex + 4];
                spawnLoop: while (--spawnN >= 0) {
                    int tries = 9;
                    while (--tries >= 0) {
                        // Tiles are picked inside the cell's span of spreadX by spreadY tiles
                        // around cellX * spreadX. Example: cellX 3 and spreadX 8 start at 24 - 4 =
                        // 20 and add randomBelow(8).
                        int tx = cellX * spreadX - spreadX / 2 + RecordUtil.randomBelow(spreadX);
                        int ty = cellY * spreadY - spreadY / 2 + RecordUtil.randomBelow(spreadY);
                        // The type is the zone's base type, shifted randomly within plus or minus
                        // spread, plus the hero's offset.
                        int typeId = zoneData[baseIndex + 5] +
                            RecordUtil.randomBelow(spread * 2 + 1) - spread + spawnOffset;
                        // A spot is used only if its tile does not block and no solid object lies
                        // within 288 pixels of it on either axis; each spawn gets nine tries, and
                        // if all fail it is simply skipped.
                        if (!LevelLoader.isBlocking(tx, ty) &&
                            collectInRect(96,
                                LevelLoader.tileToPixelX(tx) - 288,
                                LevelLoader.tileToPixelY(ty) - 288,
                                LevelLoader.tileToPixelX(tx) + 288,
                                LevelLoader.tileToPixelY(ty) + 288).size() == 0) {
                            GameActor obj;
                            (obj =
                                createObject(-1, zoneData[baseIndex], typeId)).setTile(tx, ty);
                            addObject(obj);
                            switch (obj.objectType) {
                                case 3: // '\003'
                                    ((Unit) obj).updateMode();
                                    continue spawnLoop;
                            }
                            continue spawnLoop;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Creates an object from type info and template.
     */
    private static GameActor createObject(int id, int template, int typeIndex) {
        // Type indices below 1 are raised to 1. Byte 0 of the template selects the class: 2 and 3
        // build a Unit, 4 to 7 a Tower, and anything else a plain GameActor of kind 1 that takes
        // the id directly.
        if (typeIndex < 1) {
            typeIndex = 1;
        }
        byte[] data;
        switch ((data = GameCore.templates[template])[0]) {
            case 2: // '\002'
            case 3: // '\003'
                return Unit.loadUnit(id, template, typeIndex);

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                return Tower.create(id, template, typeIndex);
        }
        GameActor created;
        (created =
            new GameActor((byte) 1)).loadData(data);
        created.targetId = (short) id;
        return created;
    }

    /**
     * Reads object entries from map data and spawns them.
     */
    protected static int readObjects(DataInputStream stream, int mapId, int offsetY, int[] info, int[] extra, Vector extraList) throws IOException {
        // flagged counts objectType 6 objects added from type 3 entries and is the return value.
        // added holds extra[1], the loot kind; listA gathers type 4 entries that can carry loot,
        // and listB gathers one-member groups that can be revealed instead.
        int flagged = 0;
        int added = 0;
        Vector listA = null;
        Vector listB = null;

        if (extra != null && extra[1] > 0) {
            added = extra[1];
        }
        if (extraList != null || added != 0) {
            listA = new Vector();
        }
        if (added != 0) {
            listB = new Vector();
        }

        // A short is discarded before the entry count; entry fields are read strictly in file
        // order, so every case must consume exactly its own bytes.
        stream.readShort();
        int entryCount = stream.readShort();
        while (--entryCount >= 0) {
            byte entryType = stream.readByte();
            switch (entryType) {
                case 1: // '\001'
                    // Entry type 1 places a kind 4 object at the tile plus a sub-tile offset and
                    // moves the hero onto it. Offsets are scaled as byte * 12 / 128 << 4; for
                    // example 64 becomes 6, then 96.
                    GameActor mover;
                    (mover =
                        new GameActor((byte) 4, mapId + stream.readByte(), offsetY + stream.readByte())).layer = (short) stream.readByte();
                    mover.setPosition(mover.posX + (stream.readByte() * 12 / 128 << 4),
                        mover.posY + (stream.readByte() * 12 / 128 << 4));
                    GameCore.hero.setPosition(mover.posX, mover.posY);
                    GameCore.addObject(mover);
                    break;

                case 2: // '\002'
                    // Tiles here are 192 pixels wide, so a tile centre is tile * 192 + 96 and a
                    // byte offset scales by 192 / 128. Example: tile 3 with offset 64 gives 672 +
                    // 96 = 768.
                    int px = (mapId + stream.readByte()) * 192 + 96;
                    int py = (offsetY + stream.readByte()) * 192 + 96;
                    byte facingByte = stream.readByte();
                    int qx = px + stream.readByte() * 192 / 128;
                    int qy = py + stream.readByte() * 192 / 128;
                    int spriteType = lookupValue(stream.readByte() & 255, info);
                    byte flagsByte;
                    // With flag bit 1 the sprite becomes a timer at the pixel position shifted
                    // right by 4; otherwise it becomes a kind 1 object using the third byte as its
                    // layer.
                    if (((flagsByte = stream.readByte()) & 1) != 0) {
                        addTimer(qx >> 4, qy >> 4, spriteType, 0, -1);
                    } else {
                        GameActor timed;
                        (timed =
                            new GameActor((byte) 1)).layer = (short) facingByte;
                        timed.setPosition(qx, qy);
                        timed.setAnimation(spriteType, -1);
                        GameCore.addObject(timed);
                    }
                    break;

                case 3: // '\003'
                case 4: // '\004'
                    short dx = (short) stream.readByte();
                    short dy = (short) stream.readByte();
                    short dz = (short) stream.readByte();
                    byte inTileX = stream.readByte();
                    byte inTileY = stream.readByte();
                    byte templateByte = stream.readByte();
                    byte chance;
                    // Type 3 entries carry a chance byte and type 4 entries use 100, which skips
                    // the random roll. The spawned type is info[6] plus a random shift within plus
                    // or minus info[7].
                    if ((chance = entryType == 3 ? stream.readByte() : 100) == 100 || RecordUtil.randomBelow(100) < chance) {
                        int baseType = info[6];
                        int typeRange = info[7];
                        GameActor spawned;
                        if ((spawned =
                            createObject(-1, templateByte, baseType + RecordUtil.randomBelow(typeRange * 2 + 1) - typeRange)) != null) {
                            spawned.placeAt(mapId + dx, offsetY + dy, dz);
                            spawned.setPosition(spawned.posX + (inTileX * 12 / 128 << 4),
                                spawned.posY + (inTileY * 12 / 128 << 4));
                            // Towers, units and objects matching the flag mask receive the next id
                            // from info[16], whether or not they are added later.
                            if (spawned instanceof Tower || spawned instanceof Unit ||
                                (spawned.flags & 520224904) != 0) {
                                int id;
                                if (info == null) {
                                    id = -1;
                                } else {
                                    info[16] = (id = info[16] + 1);
                                }
                                spawned.targetId = (short) id;
                            }
                            switch (entryType) {
                                case 3: // '\003'
                                    switch (spawned.objectType) {
                                        case 3: // '\003'
                                            ((Unit) spawned).updateMode();
                                            break;

                                        case 6: // '\006'
                                            flagged++;
                                            break;
                                    }
                                    addObject(spawned);
                                    break;

                                // Type 4 objects enter the world only if the loot step below picks
                                // them; when listA is null they are discarded.
                                case 4: // '\004'
                                    if (listA != null) {
                                        switch (spawned.objectType) {
                                            case 3: // '\003'
                                                ((Unit) spawned).updateMode();
                                                break;
                                        }
                                        listA.addElement(spawned);
                                    }
                                    break;
                            }
                        }
                    }
                    break;

                case 5: // '\005'
                    // Entry type 5 builds a kind -1 object whose type byte 0 or 1 maps to type 5
                    // or 22, with a rectangle running from its position to a scaled width and
                    // height.
                    GameActor placed = new GameActor((byte) -1, mapId + stream.readByte(), offsetY + stream.readByte());
                    stream.readByte();
                    placed.setPosition(placed.posX + (stream.readByte() * 12 / 128 << 4),
                        placed.posY + (stream.readByte() * 12 / 128 << 4));
                    switch (stream.readByte()) {
                        case 0: // '\0'
                            placed.setType((byte) 5);
                            break;

                        case 1: // '\001'
                            placed.setType((byte) 22);
                            break;
                    }
                    placed.rectTop = placed.posY;
                    placed.rectLeft = placed.posX;
                    placed.rectRight = placed.posX + (stream.readShort() * 12 / 128 << 4);
                    placed.rectBottom = placed.posY + (stream.readShort() * 12 / 128 << 4);
                    int id;
                    if (info == null) {
                        id = -1;
                    } else {
                        info[16] = (id = info[16] + 1);
                    }
                    placed.targetId = (short) id;
                    // mapId goes in the high 16 bits and offsetY in the low 16.
                    placed.pendingSprite = mapId << 16 | offsetY;
                    placed.timer = stream.readShort();
                    addObject(placed);
                    break;

                case 6: // '\006'
                case 7: // '\007'
                    // Entry types 6 and 7 differ only in facing (2 and 1); a positive extra[2]
                    // replaces the timer read from the stream.
                    GameActor sprite =
                        new GameActor((byte) 9, mapId + stream.readByte(), offsetY + stream.readByte());
                    stream.readByte();
                    sprite.setPosition(sprite.posX + (stream.readByte() * 12 / 128 << 4),
                        sprite.posY + (stream.readByte() * 12 / 128 << 4));
                    sprite.setUnitType(stream.readByte());
                    sprite.setFacing((byte) 2);
                    sprite.setState((byte) 24);
                    if (info == null) {
                        id = -1;
                    } else {
                        info[16] = (id = info[16] + 1);
                    }
                    sprite.targetId = (short) id;
                    sprite.timer = stream.readByte();
                    sprite.pendingSprite = stream.readByte();
                    switch (entryType) {
                        case 6: // '\006'
                            sprite.setFacing((byte) 2);
                            break;

                        case 7: // '\007'
                            sprite.setFacing((byte) 1);
                            break;
                    }
                    if (extra != null && extra[2] > 0) {
                        sprite.timer = extra[2];
                    }
                    GameCore.addObject(sprite);
                    break;

                case 8: // '\b'
                    GameActor marker = new GameActor((byte) 16, mapId + stream.readByte(), offsetY + stream.readByte());
                    stream.skip(3L);
                    // A stored timer of -1 is turned into 0.
                    marker.pendingSprite = stream.readShort();
                    marker.timer = stream.readShort();
                    if (marker.timer == -1) {
                        marker.timer = 0;
                    }
                    addObject(marker);
                    break;

                case 9: // '\t'
                    short dx2 = (short) stream.readByte();
                    short dy2 = (short) stream.readByte();
                    short dz2 = (short) stream.readByte();
                    byte groupInTileX = stream.readByte();
                    byte groupInTileY = stream.readByte();
                    byte templateByteb = stream.readByte();
                    byte flagBits = stream.readByte();
                    byte flagCount = stream.readByte();
                    // Entry type 9 always consumes an id before creating the object; the flag byte
                    // is moved into the top byte of flags.
                    int baseType = info[6];
                    int typeRange = info[7];
                    if (info == null) {
                        id = -1;
                    } else {
                        info[16] = (id = info[16] + 1);
                    }
                    GameActor grouped;
                    if ((grouped =
                        createObject(id, templateByteb, baseType + RecordUtil.randomBelow(typeRange * 2 + 1) - typeRange)) != null) {
                        grouped.setType((byte) 19);
                        grouped.placeAt(mapId + dx2, offsetY + dy2, dz2);
                        grouped.setPosition(grouped.posX + (groupInTileX * 12 / 128 << 4),
                            grouped.posY + (groupInTileY * 12 / 128 << 4));
                        grouped.flags |= flagBits << 24;
                        // A non-zero count sets flag bit 26 with the count as its timer. Otherwise
                        // a bit 26 carried by the template is cleared, and while loot is being
                        // placed the object becomes a one-member group in listB, with the loot
                        // kind as its timer.
                        if (flagCount != 0) {
                            grouped.flags |= 67108864;
                            grouped.timer = flagCount;
                        } else if ((grouped.flags & 67108864) != 0) {
                            grouped.flags &= -67108865;
                            if (listB != null) {
                                grouped.timer = added;
                                listB.addElement(new GameActor[] { grouped });
                            }
                        }
                        // Only objects with some bit set in the top byte are added now; the others
                        // wait for the group step below.
                        if ((grouped.flags & 4278190080L) != 0L) {
                            addObject(grouped);
                        }
                    }
                    break;
            }
        }
        if (added != 0) {
            int sizeA = (listA == null ? 0 : listA.size());
            int sizeB = (listB == null ? 0 : listB.size());
            // One random pick decides between loot and a group: below sizeB a random group (chosen
            // again by its own roll) is revealed, otherwise a loot record is queued. Example:
            // sizeA 3 and sizeB 2 give a pick from 5 values, two of which reveal a group.
            int pick = RecordUtil.randomBelow(sizeA + sizeB);
            if (sizeB <= 0 || pick >= sizeB) {
                if (extraList == null) {
                    extraList = new Vector();
                }
                extraList.addElement(Records.findByKind(added));
            } else {
                GameActor[] group;
                int length = (group = (GameActor[]) listB.elementAt(RecordUtil.randomBelow(listB.size()))).length;
                while (--length >= 0) {
                    GameActor member;
                    switch ((member = group[length]).objectType) {
                        case 19: // '\023'
                            // Type 19 members get bit 26 and are added only when it is the only
                            // bit in their top byte; members with other top-byte bits were already
                            // added while their entry was read.
                            member.flags |= 67108864;
                            if ((member.flags & -16777216) == 67108864) {
                                break;
                            }
                            continue;
                    }
                    addObject(member);
                }
            }
        }
        // Each queued loot entry replaces the loot or inventory of a random listA candidate, and
        // that candidate is then added; candidates not picked never enter the world.
        if (extraList != null) {
            int size = extraList.size();
            while (--size >= 0) {
                Object entry = extraList.elementAt(size);
                if (listA != null && listA.size() > 0) {
                    GameActor g = (GameActor) listA.elementAt(RecordUtil.randomBelow(listA.size()));
                    Vector queue;
                    if (g instanceof Tower) {
                        queue = ((Tower) g).getLoot();
                        queue.removeAllElements();
                        queue.addElement(entry);
                    } else if (g instanceof Unit) {
                        if ((queue = ((Unit) g).getInventory()) == null) {
                            queue = new Vector();
                            ((Unit) g).setInventory(queue);
                        }
                        queue.removeAllElements();
                        queue.addElement(entry);
                    }
                    addObject(g);
                }
            }
        }
        return flagged;
    }

    /**
     * Checks for collisions against nearby objects and returns if any collision occurred.
     */
    public static boolean collideAll(GameActor obj, int mode, int left, int top, int right, int bottom) {
        int mask = obj.flags;
        boolean blocked = false;
        int layerMask;

        // The mode picks which flag bits another object needs: mode 0 uses the caller's own 32 and
        // 64 bits, and an unknown mode uses 0, which matches nothing.
        switch (mode) {
            case 0: // '\0'
                layerMask = 96 & mask;
                break;
            case 1: // '\001'
                layerMask = 2;
                break;
            case 2: // '\002'
                layerMask = 4;
                break;
            case 3: // '\003'
                layerMask = 4;
                break;
            case 4: // '\004'
                layerMask = 132;
                break;
            default:
                layerMask = 0;
                break;
        }

        for (int i = firstVisible; i <= lastVisible; i++) {
            GameActor other;
            // An object is skipped unless it shares a layer bit, one of the pair has flag 16, and
            // the rectangles overlap strictly, so touching edges do not count.
            if (((other = objects[i]).flags & layerMask) == 0 || ((other.flags | mask) & 16) == 0 ||
                other.rectBottom <= top || other.rectRight <= left || other.rectLeft >= right ||
                other.rectTop >= bottom || other == obj) {
                continue;
            }
            // Modes 3 and 4 pass every overlapping object to handleEvent; other modes stop after
            // the first one.
            blocked |= obj.handleEvent(mode, other);
            switch (mode) {
                case 3: // '\003'
                case 4: // '\004'
                    continue;
            }
            break;
        }
        return blocked;
    }

    /**
     * Moves an object by the specified delta, resolving collisions.
     * Returns true if a collision occurred.
     */
    public static boolean moveObject(GameActor obj, int dx, int dy) {
        // Other objects must share one of this object's 32 or 64 bits or have flag 16 to take part
        // in the object pass below.
        int layerMask = 96 & obj.flags | 16;
        // The direction is 0 to 3, leading with the top, right, bottom or left edge; any other
        // value reaches the default below and throws.
        byte dir = LevelLoader.directionTo(0, 0, dx, dy);
        boolean blocked = false;
        outer: while (dx != 0 || dy != 0) {
            // The tile pass runs only for objects with bit 32 or 64 set. It probes three points on
            // the leading edge: the position on that axis and both corners.
            if ((obj.flags & 96) != 0) {
                int bx = obj.posX;
                int by = obj.posY;
                int e1;
                int e2;
                int e3;
                int e4;
                switch (dir) {
                    case 0: // '\0'
                        int top = obj.rectTop;
                        e1 = top;
                        e2 = top;
                        by = top;
                        e3 = obj.rectLeft;
                        e4 = obj.rectRight;
                        break;

                    case 1: // '\001'
                        int right = obj.rectRight;
                        e4 = right;
                        e3 = right;
                        bx = right;
                        e2 = obj.rectTop;
                        e1 = obj.rectBottom;
                        break;

                    case 2: // '\002'
                        int bottom = obj.rectBottom;
                        e1 = bottom;
                        e2 = bottom;
                        by = bottom;
                        e3 = obj.rectLeft;
                        e4 = obj.rectRight;
                        break;

                    case 3: // '\003'
                        int left = obj.rectLeft;
                        e4 = left;
                        e3 = left;
                        bx = left;
                        e2 = obj.rectTop;
                        e1 = obj.rectBottom;
                        break;

                    default:
                        throw new RuntimeException();
                }
                int p1 = LevelLoader.pixelToTileX(bx + dx);
                int q1 = LevelLoader.pixelToTileY(by + dy);
                int p2 = LevelLoader.pixelToTileX(e3 + dx);
                int q2 = LevelLoader.pixelToTileX(e2 + dy);
                int p3 = LevelLoader.pixelToTileX(e4 + dx);
                int q3 = LevelLoader.pixelToTileX(e1 + dy);
                boolean hit1 = LevelLoader.blocksMove(p1, q1, obj.layer);
                boolean hit2 = LevelLoader.blocksMove(p2, q2, obj.layer);
                boolean hit3 = LevelLoader.blocksMove(p3, q3, obj.layer);
                if (hit1 || hit2 || hit3) {
                    int origDx = dx;
                    int origDy = dy;
                    switch (dir) {
                        case 0: // '\0'
                            // On a hit the move is cut so the leading edge stops one pixel short
                            // of the blocking tile, whose size is 192. Example moving right: tile
                            // start 576 and rectRight 500 give dx = 75.
                            dy = LevelLoader.tileToPixelY(q1) + 192 - obj.rectTop + 1;
                            break;
                        case 1: // '\001'
                            dx = LevelLoader.tileToPixelX(p1) - obj.rectRight - 1;
                            break;
                        case 2: // '\002'
                            dy = LevelLoader.tileToPixelY(q1) - obj.rectBottom - 1;
                            break;
                        case 3: // '\003'
                            dx = LevelLoader.tileToPixelY(p1) + 192 - obj.rectLeft + 1;
                            break;
                    }
                    // When an objectType 2 object is fully stopped with only one corner blocked,
                    // it slides sideways toward the open side by the smaller of half the original
                    // move and the gap needed to clear the corner, then reruns the pass in the new
                    // direction.
                    if (dx == 0 && dy == 0 && obj.objectType == 2) {
                        int half = (Math.abs(origDx) + Math.abs(origDy)) / 2;
                        if (hit2 != hit3) {
                            switch (dir & 1) {
                                case 0: // '\0'
                                    if (hit2) {
                                        int slide = LevelLoader.tileToPixelX(p2 + 1) - obj.rectLeft + 1;
                                        dir = 1;
                                        dx = Math.min(half, slide);
                                        dy = 0;
                                        continue outer;
                                    } else if (hit3) {
                                        int slide = obj.rectRight - LevelLoader.tileToPixelX(p3) + 1;
                                        dir = 3;
                                        dx = -Math.min(half, slide);
                                        dy = 0;
                                        continue outer;
                                    }
                                    break;
                                case 1: // '\001'
                                    if (hit2) {
                                        int slide = LevelLoader.tileToPixelY(q2 + 1) - obj.rectTop + 1;
                                        dir = 2;
                                        dx = 0;
                                        dy = Math.min(half, slide);
                                        continue outer;
                                    } else if (hit3) {
                                        int slide = obj.rectBottom - LevelLoader.tileToPixelY(q3) + 1;
                                        dir = 0;
                                        dx = 0;
                                        dy = -Math.min(half, slide);
                                        continue outer;
                                    }
                                    break;
                            }
                            continue outer;
                        }
                        // With both corners or neither blocked the delta is zero here, so the loop
                        // condition ends the loop.
                        continue outer;
                    }
                    blocked = true;
                }
            }
            // Other objects are blocked only when the tile pass left no movement.
            if (blocked && dx == 0 && dy == 0) {
                break;
            }
            int top = obj.rectTop + dy;
            int left = obj.rectLeft + dx;
            int right = obj.rectRight + dx;
            int bottom = obj.rectBottom + dy;
            // Only objectType 2 may push (slideX) or slide around (slideY) objects; both are
            // turned off once a push is set up.
            int slideX = (obj.objectType == 2 ? 1 : 0);
            int slideY = (obj.objectType == 2 ? 1 : 0);
            GameActor hitObj = null;
            int origX = dx;
            int origY = dy;
            for (int i = firstVisible; i <= lastVisible; i++) {
                GameActor other;
                if (((other = objects[i]).flags & layerMask) != 0 &&
                    other.rectBottom > top && other.rectRight > left && other.rectLeft < right &&
                    other.rectTop < bottom && other != obj && other != hitObj &&
                    obj.handleEvent(0, other)) {
                    switch (obj.objectType) {
                        case 13: // '\r'
                        case 14: // '\016'
                            break;
                        default:
                            // For ordinary objects the delta is cut to the gap between facing
                            // edges, with a positive overlap treated as 0. Example: moving right
                            // 40 with rectRight 100 and the other's left edge at 120 gives 20; at
                            // 90 it gives -10 and so 0.
                            if (dx < 0) {
                                if ((dx = other.rectRight - obj.rectLeft) > 0) {
                                    dx = 0;
                                }
                            } else if (dx > 0 && (dx = other.rectLeft - obj.rectRight) < 0) {
                                dx = 0;
                            }
                            if (dy < 0) {
                                if ((dy = other.rectBottom - obj.rectTop) > 0) {
                                    dy = 0;
                                }
                            } else if (dy > 0 && (dy = other.rectTop - obj.rectBottom) < 0) {
                                dy = 0;
                            }
                            // Scanning continues while any movement remains; a full stop, like
                            // objectTypes 13 and 14 which skip cutting, goes on to the push or
                            // slide choice.
                            if (dx == 0 && dy == 0) {
                                break;
                            }
                            continue;
                    }
                    if (slideX == 0 || (other.flags & 128) == 0) {
                        if (slideY != 0) {
                            // Slides around the obstacle toward the side with the smaller overlap,
                            // by at most half the original move, and reruns the whole move in that
                            // direction.
                            int half = (Math.abs(origX) + Math.abs(origY)) / 2;
                            switch (dir & 1) {
                                case 0: // '\0'
                                    int gapA = obj.rectRight - other.rectLeft;
                                    int gapB = other.rectRight - obj.rectLeft;
                                    if (gapA < gapB) {
                                        dir = 3;
                                        dx = -Math.min(half, gapA);
                                        dy = 0;
                                        continue outer;
                                    } else {
                                        dir = 1;
                                        dx = Math.min(half, gapB);
                                        dy = 0;
                                        continue outer;
                                    }
                                case 1: // '\001'
                                    int gapA2 = obj.rectBottom - other.rectTop;
                                    int gapB2 = other.rectBottom - obj.rectTop;
                                    if (gapA2 < gapB2) {
                                        dir = 0;
                                        dy = -Math.min(half, gapA2);
                                        dx = 0;
                                        continue outer;
                                    } else {
                                        dir = 2;
                                        dy = Math.min(half, gapB2);
                                        dx = 0;
                                        continue outer;
                                    }
                            }
                            continue outer;
                        }
                        blocked = true;
                        break;
                    }
                    // Pushable object: remember it and halve the move.
                    hitObj = other;
                    // Halves the original move for the pushed object.
                    dx = origX / 2;
                    dy = origY / 2;
                    slideX = 0;
                    slideY = 0;
                }
            }
            if (hitObj != null) {
                int bx = hitObj.posX;
                int by = hitObj.posY;
                // The pushed object's actual displacement becomes the pusher's move, so both shift
                // by the same amount; a failed tryMove counts as blocked.
                blocked |= !hitObj.tryMove(dx, dy);
                dx = hitObj.posX - bx;
                dy = hitObj.posY - by;
                if (false) {
                    hitObj.flags |= 1;
                    hitObj.pushX = (short) dx;
                    hitObj.pushY = (short) dy;
                }
            }
            // The object pass runs once; only the tile or object slides above repeat the outer
            // loop.
            break;
        }
        // Stops the final move from going against the chosen direction, where a cut delta can flip
        // sign when already overlapping.
        switch (dir) {
            case 0: // '\0'
                if (dy > 0) {
                    dy = 0;
                }
                break;
            case 1: // '\001'
                if (dx < 0) {
                    dx = 0;
                }
                break;
            case 2: // '\002'
                if (dy < 0) {
                    dy = 0;
                }
                break;
            case 3: // '\003'
                if (dx > 0) {
                    dx = 0;
                }
                break;
        }
        obj.setPosition(obj.posX + dx, obj.posY + dy);
        return blocked;
    }

    /**
     * Finds targets along a straight path between two points.
     */
    public static Vector findTargets(GameActor obj, int targetX, int targetY) {
        tempList.removeAllElements();
        int startX = obj.posX;
        int startY = obj.posY;
        int vx = targetX - obj.posX;
        int vy = targetY - obj.posY;
        // Only objects with bit 32 or 64 set and closer than the target point are tested against
        // the segment from the object to the target.
        int distSq = vx * vx + vy * vy;
        for (int i = firstVisible; i <= lastVisible; i++) {
            GameActor other;
            if (((other = objects[i]).flags & 96) != 0 && other.distanceSq(obj) < distSq) {

                boolean hit = false;
                GameActor edgeOwner = other;
                int edge = 4;
                while (--edge >= 0) {
                    int ex;
                    int ey;
                    int lenX;
                    int lenY;
                    switch (edge) {
                        case 0: // '\0'
                            ex = edgeOwner.rectLeft;
                            ey = edgeOwner.rectTop;
                            lenX = edgeOwner.rectRight - edgeOwner.rectLeft;
                            lenY = 0;
                            break;
                        case 1: // '\001'
                            ex = edgeOwner.rectRight;
                            ey = edgeOwner.rectTop;
                            lenX = 0;
                            lenY = edgeOwner.rectBottom - edgeOwner.rectTop;
                            break;
                        case 2: // '\002'
                            ex = edgeOwner.rectLeft;
                            ey = edgeOwner.rectBottom;
                            lenX = edgeOwner.rectRight - edgeOwner.rectLeft;
                            lenY = 0;
                            break;
                        case 3: // '\003'
                            ex = edgeOwner.rectLeft;
                            ey = edgeOwner.rectTop;
                            lenX = 0;
                            lenY = edgeOwner.rectBottom - edgeOwner.rectTop;
                            break;
                        default:
                            throw new RuntimeException();
                    }

                    int denom;
                    // Segment intersection in fixed point: t along the ray and u along the edge
                    // are scaled by 1000 and must both lie from 0 to 1000; parallel edges (zero
                    // denominator) are skipped.
                    if ((denom = vy * lenX - vx * lenY) == 0) {
                        continue;
                    }

                    int tNum;
                    if ((tNum = ((ey - startY) * lenX - (ex - startX) * lenY) * 1000 / denom) < 0 || tNum > 1000) {
                        continue;
                    }

                    int uNum;
                    if ((uNum = ((ey - startY) * vx - (ex - startX) * vy) * 1000 / denom) < 0 || uNum > 1000) {
                        continue;
                    }

                    hit = true;
                    break;
                }
                // A hit counts only if the object is not the shooter and both tiles are in the
                // same area according to LevelLoader.sameTileArea.
                if (hit && other != obj && LevelLoader.sameTileArea(obj.tileX, obj.tileY, other.tileX, other.tileY)) {
                    tempList.addElement(other);
                }
            }
        }
        // Bubble sort by distanceSq, nearest first. swapped is 1 when a pass made no swaps, which
        // ends the loop, and each pass settles one more element at index pass.
        if (tempList.size() > 1) {
            int size = tempList.size();
            int pass = 0;
            int swapped;
            do {
                swapped = 1;
                int idx = size;
                while (--idx > pass) {
                    GameActor a1 = (GameActor) tempList.elementAt(idx - 1);
                    GameActor a2;
                    if (a1.distanceSq(obj) > (a2 = (GameActor) tempList.elementAt(idx)).distanceSq(obj)) {
                        tempList.setElementAt(a2, idx - 1);
                        tempList.setElementAt(a1, idx);
                        swapped = 0;
                    }
                }
                pass++;
            } while (swapped == 0);
        }
        return tempList;
    }

    /**
     * Collects solid objects intersecting the given bounding box.
     */
    private static Vector collectInRect(int unused, int left, int top, int right, int bottom) {
        tempList.removeAllElements();
        // Objects with bit 32 or 64 set and strictly overlapping the box are collected; the first
        // argument is not read.
        for (int i = firstVisible; i <= lastVisible; i++) {
            GameActor obj;
            if (((obj = objects[i]).flags & 96) != 0 && obj.rectBottom > top && obj.rectRight > left &&
                obj.rectLeft < right && obj.rectTop < bottom) {
                tempList.addElement(obj);
            }
        }
        return tempList;
    }

    /**
     * Registers a new animation timer in the timer list, kept ordered by y.
     */
    public static void addTimer(int x, int y, int spriteId, int delay, int unused) {
        // A timer whose sprite is not loaded is not added.
        if (!GameGraphics.hasSprite(spriteId)) {
            return;
        }
        int slot;
        int offset;
        if (timers == null) {
            timers = new short[32];
        }

        // Grows to hold four more entries. Example: effectCount 4 with a 32-short array gives (4 +
        // 4) << 3 = 64.
        if (timers.length <= effectCount << 3) {
            short[] grown = new short[effectCount + 4 << 3];
            System.arraycopy(timers, 0, grown, 0, timers.length);
            timers = grown;
        }

        // The first entry with a smaller y marks the insertion point, which keeps larger y first.
        // Example: y values 50 and 30 with a new 40 insert at slot 1, giving 50, 40, 30. With no
        // smaller y, offset ends at effectCount << 3 and the entry is appended.
        for (slot = 0, offset = 0; slot <= effectCount; slot++) {
            offset = slot << 3;
            if (timers[offset + 7] < y) {
                break;
            }
        }

        if (slot < effectCount) {
            System.arraycopy(timers, offset, timers, offset + 8, effectCount - slot << 3);
        }

        timers[offset + 3] = (short) spriteId;
        timers[offset + 4] = (short) delay;
        timers[offset] = -1;
        timers[offset + 6] = (short) x;
        timers[offset + 7] = (short) y;
        effectCount++;
    }

    /**
     * Removes active timers within the given bounds.
     */
    public static void removeTimers(int minC, int minR, int maxC, int maxR) {
        int i = effectCount;
        // Iterating downward means entries shifted into slot i have already been checked; the copy
        // moves the effectCount - i entries that follow.
        while (--i >= 0) {
            int base = i << 3;
            short colValue = timers[base + 6];
            short rowValue;
            if ((rowValue = timers[base + 7]) >= minR && colValue >= minC &&
                colValue <= maxC && rowValue <= maxR) {
                effectCount--;
                System.arraycopy(timers, base + 8, timers, base, effectCount - i << 3);
            }
        }
    }

    /**
     * Returns an object attribute from the object table.
     */
    public static final int getObjectField(int index, int field) {
        // field must be 0 to 15; the index is not checked against the number of types.
        return objectData[(index << 4) + field];
    }

    /**
     * Returns the preset duration for a bit, or 300.
     */
    public static final int getDelayForBit(int index, int bit, int unused) {
        // Returns half the duration of the first entry whose mask contains the bit, or 300 without
        // a match. Example: index 1, bit 2 (mask 4) gives 200 * 12 / 24 = 100.
        if (index == -1 || presets[index] == null) {
            return 300;
        }
        short[] preset = presets[index];
        int mask = 1 << bit;
        int i = 0;
        do {
            if ((preset[i] & mask) != 0) {
                short duration;
                int result;
                return result = ((duration = preset[i + 1]) * 12) / 24;
            }
            i += 22;
        } while (i < preset.length);
        return 300;
    }

    /**
     * Returns a stat value for a bit and level.
     */
    public static final int lookupField(int index, int bit, int level, int field) {
        // Without a preset, level is used as a direction: fields 0 and 1 give dx and dy times 24,
        // field 2 gives 5, and other fields give -1.
        if (index == -1 || presets[index] == null) {
            switch (field) {
                case 0: // '\0'
                    return LevelLoader.dxForDir(level) * 24;
                case 1: // '\001'
                    return LevelLoader.dyForDir(level) * 24;
                case 2: // '\002'
                    return 5;
            }
            return -1;
        }
        short[] preset = presets[index];
        int mask = 1 << bit;
        int i = 0;
        do {
            if ((preset[i] & mask) != 0) {
                // level 0 to 3 selects one of the four five-value groups after the mask and
                // duration; fields 0 to 2 are halved. Example: index 1, bit 3, level 1, field 0
                // reads preset[22 + 2 + 5] = 79 and returns 39.
                int value = preset[2 + level * 5 + i + field];
                switch (field) {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                        value = (value * 12) / 24;
                        break;
                }
                return value;
            }
            i += 22;
        } while (i < preset.length);

        switch (field) {
            case 0: // '\0'
                return LevelLoader.dxForDir(level) * 24;
            case 1: // '\001'
                return LevelLoader.dyForDir(level) * 24;
            case 2: // '\002'
                return 5;
        }
        return -1;
    }

    /**
     * Updates all active objects, timers, and UI elements.
     */
    public static void updateAll() {
        // The camera is converted to a 12-unit grid with a margin of two cells beyond half the
        // screen; six extra rows are added below.
        int centerCol = LevelLoader.cameraX / 12;
        int centerRow = LevelLoader.cameraY / 12;
        int viewHalfW = GameGraphics.screenWidth / 12 / 2 + 2;
        int viewHalfH = GameGraphics.screenHeight / 12 / 2 + 2;

        minRow = centerRow - viewHalfH;
        minCol = centerCol - viewHalfW;
        maxCol = centerCol + viewHalfW;
        maxRow = centerRow + viewHalfH + 6;

        int minPy = minRow * 12;
        int minPx = minCol * 12;
        int maxPx = maxCol * 12;
        int maxPy = maxRow * 12;
        // Timers are held in descending y, so walking from the end meets increasing y and stops at
        // the first entry in column range below the window; entries whose slot 0 is -1 are not
        // advanced.
        if (timers != null) {
            int t = effectCount;
            while (--t >= 0) {
                int base = t << 3;
                short colValue = timers[base + 6];
                short rowValue;
                if ((rowValue = timers[base + 7]) >= minPy && colValue >= minPx &&
                    colValue <= maxPx) {
                    if (rowValue <= maxPy) {
                        if (timers[base] != -1) {
                            GameGraphics.advanceAnimation(timers, base);
                        }
                        continue;
                    }
                    break;
                }
            }
        }
        int n = objectCount;
        while (--n >= 0) {
            GameActor obj;
            (obj = objects[n]).clearAnimData();
            if ((obj.flags & 1) == 0 || obj.tileY > maxRow || obj.tileX > maxCol ||
                obj.tileX < minCol) {
                continue;
            }
            if (obj.tileY < minRow) {
                break;
            }
            // Only objects on tiles with flag 64 are updated.
            if ((LevelLoader.tileFlags[obj.tileY][obj.tileX] & 64) != 0) {
                obj.update();
            }
        }

        int t2 = unitCount;
        while (--t2 >= 0) {
            unitTimers[t2] = (short) (unitTimers[t2] - 100);
            // Timers move in steps of 100 from 30000, so the value divided by 100 is 3 exactly
            // once, at 300, when one effect object copies the unit, and 0 exactly once, when the
            // unit is dropped.
            switch (unitTimers[t2] / 100) {
                case 0: // '\0'
                    removeUnitAt(t2);
                    break;

                case 3: // '\003'
                    GameActor obj;
                    (obj = new GameActor((byte) 11)).setAnimation(148, 287);
                    obj.copyFrom(units[t2]);
                    addObject(obj);
                    break;
            }
        }
        // Bubble sort by depth, ascending; swapped is 1 when a pass made no swaps.
        int sortCount = objectCount;
        int passes = 0;
        int swapped;
        do {
            swapped = 1;
            int idx = sortCount;
            while (--idx > passes) {
                GameActor a1 = objects[idx - 1];
                GameActor a2 = objects[idx];
                if (a1.depth > a2.depth) {
                    objects[idx - 1] = a2;
                    objects[idx] = a1;
                    swapped = 0;
                }
            }
            passes++;
        } while (swapped == 0);
        // Scans down from the end past objects below or beside the window, then down past objects
        // at or below minRow. Example: with no objects lastVisible ends at -1 and firstVisible is
        // raised to 0, so every scan over the window does nothing.
        lastVisible = objectCount;
        GameActor last;
        while (--lastVisible > 0 && ((last = objects[lastVisible]).tileY >= maxRow ||
            last.tileX >= maxCol || last.tileX <= minCol)) {
        }
        firstVisible = lastVisible;
        while (--firstVisible > 0 && objects[firstVisible].tileY >= minRow) {
        }
        if (firstVisible < 0) {
            firstVisible = 0;
        }
        int[] box;
        if (bannerBoxes != null) {
            int slot = bannerBoxes.length;
            while (--slot >= 0) {
                // Active banners rise 16 units per tick for 15 ticks; the slot becomes free at -1
                // and its text is dropped.
                if ((box = bannerBoxes[slot])[2] >= 0) {
                    box[1] -= 16;
                    if (--box[2] < 0) {
                        bannerText[slot] = null;
                    }
                }
            }
        }
        if (messageLines != null) {
            // A negative mode rises one pixel per tick to rest above the bottom edge, then counts
            // 2000 ms down; any other mode counts down first and then sinks one pixel per tick
            // until it is off screen.
            if (messageMode < 0) {
                int targetY = GameGraphics.screenHeight - (messageLines.length + 1) * GameGraphics.getFontHeight(0);
                if (messageY <= targetY) {
                    messageY = targetY;
                    if ((messageTimer -= 100) < 0) {
                        messageLines = null;
                    }
                } else {
                    messageY--;
                }
            } else if ((messageTimer -= 100) < 0) {
                if (messageY < GameGraphics.screenHeight + 1) {
                    messageY++;
                } else {
                    messageLines = null;
                }
            }
        }
    }

    /**
     * Checks for nearby enemies and automatically assigns a target.
     */
    public static void updatePlacement() {
        GameActor cand;
        // No auto-targeting on screen 11 or when no slot is selected.
        if (HG.getScreenId() == 11) {
            return;
        }

        if (Unit.lastSlot == -1) {
            return;
        }

        // Kinds 0 to 4 in field 2 of the selected slot use auto-targeting, with a range of max(3,
        // 1 + field 9) tiles of 192. Example: field 9 = 4 gives 960, squared 921600.
        switch (ObjectTable.get(Unit.lastSlot, 2)) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                int maxR = Math.max(3, 1 + ObjectTable.get(Unit.lastSlot, 9));
                int range;
                int rangeSq = (range = maxR * 192) * range;
                if (GameCore.hero.linked == null) {
                    // Walks the visible window downward and links the first objectType 3 object
                    // with flag 4 that is in sight of the hero's facing, within range, in the same
                    // area and on a tile with flag 64; without one, it returns with no link.
                    int idx = GameCore.lastVisible;
                    do {
                        if (--idx < GameCore.firstVisible) {
                            return;
                        }

                        if ((cand = GameCore.objects[idx]).objectType == 3 &&
                            (cand.flags & 4) != 0 &&
                            LevelLoader.hasLineOfSight(GameCore.hero.facing, GameCore.hero.posX,
                                GameCore.hero.posY, cand.posX, cand.posY) &&
                            GameCore.hero.distanceSq(cand) <= rangeSq &&
                            LevelLoader.sameTileArea(GameCore.hero.tileX, GameCore.hero.tileY,
                                cand.tileX, cand.tileY) &&
                            (LevelLoader.tileFlags[cand.tileY][cand.tileX] & 64) != 0) {
                            break;
                        }
                    } while (true);
                    GameCore.hero.linked = cand;
                    return;
                }
                // An existing link is kept only while its state is not 10, it is still objectType
                // 3, and it stays in sight and in range; otherwise execution falls through to
                // clear it.
                if (GameCore.hero.linked.state == 10 || GameCore.hero.linked.objectType != 3 ||
                    !LevelLoader.hasLineOfSight(GameCore.hero.facing, GameCore.hero.posX,
                        GameCore.hero.posY, GameCore.hero.linked.posX, GameCore.hero.linked.posY) ||
                    GameCore.hero.distanceSq(GameCore.hero.linked) > rangeSq) {
                    break;
                }
                return;
        }
        GameCore.hero.linked = null;
    }

    /**
     * Sets every unit to stance 1 and state 1.
     */
    public static void armUnits() {
        int i = objectCount;
        while (--i >= 0) {
            GameActor obj;
            if ((obj = objects[i]).objectType == 3) {
                Unit unit;
                (unit = (Unit) obj).setStance(1);
                unit.setState((byte) 1);
            }
        }
    }

    /**
     * Same as armUnits.
     */
    public static void rearmUnits() {
        armUnits();
    }

    /**
     * Starts a wave by spawning units near the hero.
     */
    public static void startWave() {
        // The wave length is RecordTable field 14 of record 0 in seconds, stored in milliseconds.
        LevelLoader.stats[24] = RecordTable.get(0, 14) * 1000;
        SoundManager.playSoundIfAllowed(30);

        int heroX;
        int i = objectCount;
        while (--i >= 0) {
            GameActor obj;
            // Types 17 to 19 wake into stance 14 unless state 10 (set by showIntroMessage) still
            // holds after setState; types 22 to 24 enter state 11.
            switch ((obj = objects[i]).typeIndex) {
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                    obj.setState((byte) 1);
                    if (obj.state != 10) {
                        ((Unit) obj).setStance(14);
                    }
                    break;

                case 22: // '\026'
                case 23: // '\027'
                case 24: // '\030'
                    obj.setState((byte) 11);
                    break;
            }
        }
        heroX = LevelLoader.regionX(GameCore.hero.tileX);
        int heroY = LevelLoader.regionY(GameCore.hero.tileY);
        int[][] grid = (int[][]) LevelLoader.levels[LevelLoader.currentLevel][8];
        int bonusIdx = 0;
        // When bits 8 to 11 of the hero's cell equal 1, the two low nibbles are ORed and inverted
        // to give direction bits. Example: nibbles 5 and 3 give 7, then 8, which leaves only bit
        // 3; RecordUtil.randomSetBit turns these bits into a direction.
        if ((grid[heroY][heroX] & 3840) == 256) {
            int bonusRaw;
            bonusIdx = (bonusRaw = (grid[heroY][heroX] & 15 | (grid[heroY][heroX] & 240) >> 4)) ^ 15;
        }
        int baseOffset = Tables.offsets[GameCore.hero.stats[7]];
        int spread = LevelLoader.stats[7];
        int spreadX = LevelLoader.stats[8];
        int spreadY = LevelLoader.stats[9];
        byte[] zoneData = (byte[]) LevelLoader.levels[LevelLoader.currentLevel][9];

        Unit.initCache();
        if (zoneData == null) {
            return;
        }

        int zoneCount = zoneData.length / 7;
        for (int z = 0; z < zoneCount; z++) {
            int base = z * 7;
            // Unlike spawnAt, zones here need flag bit 2, each rolls its own chance against its
            // weight, and every zone that passes spawns, in the hero's cell or one neighbouring
            // cell.
            if (LevelLoader.stats[3] >= zoneData[base + 1] && LevelLoader.stats[3] <= zoneData[base + 2] &&
                RecordUtil.randomBelow(100) <= zoneData[base + 3] &&
                (zoneData[base + 6] & 2) != 0) {
                int cellX = heroX;
                int cellY = heroY;
                if (bonusIdx != 0) {
                    int dir = RecordUtil.randomSetBit(bonusIdx);
                    cellX += LevelLoader.dxForDir(dir);
                    cellY += LevelLoader.dyForDir(dir);
                }

                int count = zoneData[base + 4];
                spawnLoop: while (--count >= 0) {
                    int tries = 9;
                    while (--tries >= 0) {
                        int tx = cellX * spreadX - spreadX / 2 + RecordUtil.randomBelow(spreadX);
                        int ty = cellY * spreadY - spreadY / 2 + RecordUtil.randomBelow(spreadY);
                        int typeId = zoneData[base + 5] +
                            RecordUtil.randomBelow(spread * 2 + 1) - spread + baseOffset;
                        // Spawns need a 3 by 3 tile area free of solid objects; each unit then
                        // takes stance 6 and plays its field 11 sound when that is not -1.
                        if (!LevelLoader.isBlocking(tx, ty) &&
                            collectInRect(96,
                                LevelLoader.tileToPixelX(tx - 1),
                                LevelLoader.tileToPixelY(ty - 1),
                                LevelLoader.tileToPixelX(tx + 1),
                                LevelLoader.tileToPixelY(ty + 1)).size() == 0) {
                            GameActor obj;
                            (obj =
                                createObject(-1, zoneData[base], typeId)).setTile(tx, ty);
                            addObject(obj);
                            switch (obj.objectType) {
                                case 3: // '\003'
                                    Unit unit;
                                    (unit = (Unit) obj).updateMode();
                                    unit.setStance(6);
                                    int sound;
                                    if ((sound = getObjectField(unit.typeIndex, 11)) != -1) {
                                        SoundManager.playSoundIfAllowed(sound);
                                    }
                                    continue spawnLoop;
                            }
                            continue spawnLoop;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the current wave and resets enemy states.
     */
    public static void endWave() {
        // A zero wave timer is what saveGame writes in section 8, so no wave restarts on load.
        LevelLoader.stats[24] = 0;

        int i = objectCount;
        while (--i >= 0) {
            GameActor obj;
            switch ((obj = objects[i]).typeIndex) {
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                    // Units left in state 10 by showIntroMessage keep their stance.
                    if (obj.state != 10) {
                        ((Unit) obj).setStance(2);
                    }
                    break;

                case 22: // '\026'
                case 23: // '\027'
                case 24: // '\030'
                    obj.setState((byte) 1);
                    break;
            }
        }
    }

    /**
     * Disables objects of types 17 to 19 and shows message 65550.
     */
    public static void showIntroMessage() {
        int i = objectCount;
        while (--i >= 0) {
            GameActor obj;
            switch ((obj = objects[i]).typeIndex) {
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                    // State 10 plus clearing flag bit 1 keeps these objects out of updateAll's
                    // update pass and the wave stance changes.
                    obj.setState((byte) 10);
                    obj.flags &= -2;
                    break;
            }
        }
        String text = Strings.getString(65550);
        setMessage(text, -1, 0);
    }

    /**
     * Clears matching object timers and shows a message with the given name.
     */
    public static void showNamedMessage(int id) {
        Hashtable args;
        int i = objectCount;
        while (--i >= 0) {
            GameActor obj;
            // Type 9 objects whose timer equals the id have it reset to 0; the name string id is
            // offset by 65552, and it fills the "name" slot of string 65569.
            if ((obj = objects[i]).objectType != 9 || obj.timer != id) {
                continue;
            }
            obj.timer = 0;
        }
        (args =
            new Hashtable()).put("name", Strings.getString(id + 65552));
        String text = Strings.substitute(Strings.getString(65569), args);
        setMessage(text, -1, 0);
        LevelLoader.minimapImage = null;
    }

    /**
     * Adds a banner/toast slot to the overlay list.
     */
    public static void addMessageSlot(String text, int x, int y, int color, int outlineColor) {
        if (bannerBoxes == null) {
            bannerBoxes = null;
            bannerText = null;
        }

        int slot = bannerBoxes.length;
        while (--slot >= 0) {
            int[] box;
            // Takes the highest free slot; when none is free the banner is ignored. It starts 384
            // units above y and wraps to two thirds of the screen width.
            if ((box = bannerBoxes[slot])[2] == -1) {
                box[2] = 15;
                box[0] = x;
                box[1] = y - 384;
                box[3] = color;
                box[4] = outlineColor;
                bannerText[slot] = Strings.wrapText(text, GameGraphics.getFont(0), GameGraphics.screenWidth * 2 / 3);
                return;
            }
        }
    }

    /**
     * Sets a message to be displayed.
     */
    public static void showMessage(String text, int mode) {
        setMessage(text, mode, 0);
    }

    /**
     * Sets the active message text, wraps lines, and schedules timing.
     */
    public static void setMessage(String text, int mode, int font) {
        // Text that wraps to no lines clears the message; otherwise the timer restarts at 2000 and
        // mode -1 starts below the screen so updateAll slides it up.
        if ((messageLines = Strings.wrapText(text, GameGraphics.getFont(font), GameGraphics.screenWidth - 20)).length == 0) {
            messageLines = null;
            return;
        }
        if (mode < 0) {
            messageY = GameGraphics.screenHeight;
        } else {
            messageY = GameGraphics.screenHeight - (messageLines.length + 1) * GameGraphics.getFontHeight(0);
        }
        messageTimer = 2000;
        messageMode = mode;
    }

    /**
     * Displays a basic message.
     */
    public static void showText(String text) {
        setMessage(text, -1, 0);
    }

    /**
     * Sets the message display mode.
     */
    public static void setMessageFast(int mode) {
        // Mode 1 makes updateMessage raise the timer by 100 per call until it passes 2000 and the
        // message closes.
        messageMode = 1;
    }

    /**
     * Returns the active message lines.
     */
    public static String[] getMessageLines() {
        return messageLines;
    }

    /**
     * Clears the current message state.
     */
    public static void clearMessage() {
        messageLines = null;
    }

    /**
     * Advances message timers and clears expired messages.
     */
    public static final boolean updateMessage() {
        if (messageLines != null && messageMode != 0) {
            // The mode is the timer step: a positive mode clears the message past 2000 and returns
            // true; a negative mode stops at 0 and resets the mode to 0. Example: mode -1 with
            // timer 50 goes to -50, then both reset.
            if ((messageTimer += 100 * messageMode) < 0) {
                messageTimer = 0;
                messageMode = 0;
            } else if (messageTimer > 2000) {
                messageLines = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws HUD overlays and banners.
     */
    public static final void paintOverlay(Graphics graphics) {
        int length = bannerBoxes.length;
        while (--length >= 0) {
            int[] box;
            int ticksLeft;
            // Colour blends between the outline and main colour by ticks left out of 15; lines are
            // drawn bottom-up from the banner's y.
            if ((ticksLeft = (box = bannerBoxes[length])[2]) != -1) {
                int c1 = box[3];
                int c2 = box[4];
                if (c1 != c2) {
                    c1 = GameGraphics.blendColor(c2, c1, ticksLeft, 15);
                }
                graphics.setColor(c1);
                int bx = LevelLoader.toScreenX(box[0]);
                int by = LevelLoader.toScreenY(box[1]);
                String[] lines;
                int lineCount = (lines = bannerText[length]).length;
                while (--lineCount >= 0) {
                    GameGraphics.drawText(graphics, bx, by, lines[lineCount], 0, 17, 1, c1, c2);
                    by -= GameGraphics.getFontHeight(0);
                }
            }
        }

        GameGraphics.drawSprite(graphics, 0, 0, 176, 16912);
        // The stamina level runs from 2 to 10 and picks one of three frames at the thresholds 3
        // and 6; the added term is 0 or 1, switching the frame every barMax steps of gameTime /
        // 100.
        int barMax = Math.max(2, 10 * Unit.stamina / Unit.maxStamina);
        int frame = 16923;
        if (barMax >= 3) {
            frame -= 2;
        }
        if (barMax >= 6) {
            frame -= 2;
        }
        GameGraphics.drawSprite(graphics, 0, 0, 176, frame + HG.gameTime / 100 % (barMax << 1) / barMax);
        GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 176, 16913);

        // Weapon icons appear only when the last command is 3; field 11 of the slot chooses
        // whether only the magazine or also the reserve count is drawn.
        int kind = (Unit.lastCommand == 3 ? Unit.lastSlot : -1);
        int iconA = -1;
        int iconB = -1;
        int iconC = -1;
        if (kind != -1) {
            int level = ObjectTable.get(kind, 11);
            switch (kind) {
                case 0: // '\0'
                    iconA = 16926;
                    break;
                case 1: // '\001'
                    iconA = 16931;
                    break;
                case 2: // '\002'
                    iconA = 16927;
                    iconB = 16934;
                    iconC = 16938;
                    break;
                case 3: // '\003'
                    iconA = 16929;
                    iconB = 16936;
                    iconC = 16940;
                    break;
                case 4: // '\004'
                    iconA = 16930;
                    iconB = 16936;
                    iconC = 16940;
                    break;
                case 5: // '\005'
                    iconA = 16932;
                    break;
                case 6: // '\006'
                    iconA = 16928;
                    iconB = 16935;
                    iconC = 16939;
                    break;
                case 7: // '\007'
                    iconA = 16933;
                    iconB = 16937;
                    iconC = 16941;
                    break;
            }
            if (iconA != -1) {
                GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 178, iconA);
            }
            if (level != 0) {
                GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 176, 16914);
                if (iconB != -1) {
                    GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 178, iconB);
                }
                if (level == 1) {
                    GameGraphics.drawNumber(graphics, GameGraphics.screenWidth - 8, 33, Unit.ammo[kind], Graphics.RIGHT | Graphics.VCENTER, 180);
                } else {
                    GameGraphics.drawNumber(graphics, GameGraphics.screenWidth - 8, 33, Unit.ammo[kind], Graphics.RIGHT | Graphics.VCENTER, 180);
                    if (iconC != -1) {
                        GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 176, 16915);
                        GameGraphics.drawNumber(graphics, GameGraphics.screenWidth - 3, 23, Unit.reserve[kind], Graphics.RIGHT | Graphics.VCENTER, 180);
                    }
                }
            }
        }
        if (Unit.lastSlot != -1 && Unit.lastCommand == 3 && ObjectTable.get(Unit.lastSlot, 11) > 1 &&
            (Unit.ammo[Unit.lastSlot] == 0 || Unit.reloadPending)) {
            GameGraphics.drawSprite(graphics, GameGraphics.screenWidth / 2, GameGraphics.screenHeight, 179, 16954);
            if (Unit.reloadPending) {
                int barH;
                // The clip height shrinks by the share of cooldown over field 12, so the drawn bar
                // fills as the cooldown falls.
                int barCut = (barH = GameGraphics.getFrameValue(16955, 1)) * GameCore.hero.cooldown / ObjectTable.get(Unit.lastSlot, 12);
                graphics.setClip(GameGraphics.getFrameValue(16955, 4) + GameGraphics.screenWidth / 2, GameGraphics.getFrameValue(16955, 5) + GameGraphics.screenHeight,
                    GameGraphics.getFrameValue(16955, 0), barH - barCut);
                GameGraphics.drawSprite(graphics, GameGraphics.screenWidth / 2, GameGraphics.screenHeight, 179, 16955);
                GameGraphics.clipToScreen(graphics);
            }
        }
        if (GameCore.hero.health > 0) {
            // Width is 12 times the health fraction minus 1; segment sprites are tiled under a
            // clip of that width. Example: 50 of 100 gives 5.
            int barW = 12 * GameCore.hero.health / GameCore.hero.maxHealth - 1;
            int segW = GameGraphics.getFrameWidth(176, 16916);
            GameGraphics.drawSprite(graphics, 4, 4, 176, 16916);
            graphics.setClip(4, 4, barW, GameGraphics.getFrameHeight(176, 16916));
            int px = 5;
            for (int i = 0; i < barW; i += segW) {
                GameGraphics.drawSprite(graphics, px, 4, 176, 16917);
                px += segW;
            }
            GameGraphics.clipToScreen(graphics);
            GameGraphics.drawSprite(graphics, barW + 4, 4, 176, 16918);
        }
        if (GameCore.hero.commands != null && GameCore.hero.commands[0] == 0) {
            short[] bar;
            short barTotal = (bar = GameCore.hero.commands)[2];
            int iconY = 0;
            int iconZ = 0;
            // Above 10000 the bar stays on; otherwise it blinks with bit 10 of gameTime.
            if (barTotal > 10000 || (HG.gameTime >> 10 & 1) == 0) {
                switch (bar[1]) {
                    case 0: // '\0'
                        iconY = 16948;
                        iconZ = 16949;
                        break;
                    case 1: // '\001'
                        iconY = 16944;
                        iconZ = 16945;
                        break;
                    case 2: // '\002'
                        iconY = 16946;
                        iconZ = 16947;
                        break;
                    case 3: // '\003'
                        iconY = 16952;
                        iconZ = 16953;
                        break;
                    case 4: // '\004'
                        iconY = 16950;
                        iconZ = 16951;
                        break;
                }
                GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 178, iconY);
                int barH2;
                int barCut2 = (barH2 = GameGraphics.getFrameValue(iconZ, 1)) * barTotal / bar[3];
                graphics.setClip(GameGraphics.getFrameValue(iconZ, 4) + GameGraphics.screenWidth, GameGraphics.getFrameValue(iconZ, 5),
                    GameGraphics.getFrameValue(iconZ, 0), barH2 - barCut2);
                GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, 178, iconZ);
                GameGraphics.clipToScreen(graphics);
            }
        } else if (Menu.selectedUnit != null && Menu.selectedUnit.count > 0 && Menu.selectedUnit.attributes[4] != -1) {
            // The attribute packs the sprite id in the low 16 bits and the frame in the high 16.
            int spriteId = Menu.selectedUnit.attributes[4] & 65535;
            int frameId = Menu.selectedUnit.attributes[4] >> 16 & 65535;
            GameGraphics.drawSprite(graphics, GameGraphics.screenWidth, 0, spriteId, frameId);
        }
        if (messageLines != null) {
            int lineIdx = 0;
            int lineH = GameGraphics.getFontHeight(0);
            int lineY = messageY;
            // The first line is always drawn, which relies on setMessage never leaving an empty
            // array; drawing stops at the bottom of the screen.
            do {
                GameGraphics.drawText(graphics, GameGraphics.screenWidth / 2, lineY, messageLines[lineIdx], 0, 17, 1, 16777215, 0);
            } while (++lineIdx < messageLines.length && (lineY += lineH) < GameGraphics.screenHeight);
        }
        if (HG.currentScreen() == null) {
            GameGraphics.drawSprite(graphics, GameGraphics.screenWidth - GameGraphics.getSpriteWidth(160), GameGraphics.screenHeight, 160, 2);
            if (Menu.selectedUnit != null && Menu.selectedUnit.count > 0 && Menu.selectedUnit.attributes[5] != -1) {
                int spriteId = Menu.selectedUnit.attributes[5] & 65535;
                int frameId = Menu.selectedUnit.attributes[5] >> 16 & 65535;
                GameGraphics.drawSpriteFrame(graphics, 0, GameGraphics.screenHeight, spriteId, frameId, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints a full-screen message with a fade transition.
     */
    public static void paintMessage(Graphics graphics) {
        int lineH = GameGraphics.getFontHeight(0);
        int blockH = (messageLines.length - 1) * lineH;
        int startY = (GameGraphics.screenHeight - blockH) / 2;
        GameGraphics.fillScreen(graphics, 0);

        // fade runs from 0 to 2000 as the timer falls, and it sets the mix of black with white
        // text and with grey outlines; messageLines must be non-null.
        int fade = 2000 - messageTimer;
        int colorA = GameGraphics.blendColor(0, 16777215, fade, 2000);
        int colorB = GameGraphics.blendColor(0, 8421504, fade, 2000);
        for (int i = 0; i < messageLines.length; i++) {
            GameGraphics.drawText(graphics, GameGraphics.screenWidth / 2, startY, messageLines[i], 0, 3, 1, colorA, colorB);
            startY += lineH;
        }
    }

    /**
     * Updates periodic timers and triggers random sound ambience.
     */
    public static void updateTimers() {
        // Fires when the countdown reaches 0 and picks one sound at random among the bits of
        // stats[21] and stats[20], mapped as in updateVisibility; with no bits set nothing plays.
        if ((spawnTimer -= 100) <= 0) {
            spawnTimer = RecordUtil.randomRange(10, 30) * 1000;
            Vector candidates = new Vector();
            for (int i = 0; i < 32; i++) {
                if (RecordUtil.isBitSet(LevelLoader.stats[21], i)) {
                    candidates.addElement(new Integer(i));
                }
                if (RecordUtil.isBitSet(LevelLoader.stats[20], i)) {
                    candidates.addElement(new Integer(i + 32));
                }
            }
            if (candidates.size() > 0) {
                SoundManager.playSoundIfAllowed(((Integer) candidates.elementAt(RecordUtil.randomRange(0, candidates.size() - 1))).intValue());
            }
        }
    }

}
