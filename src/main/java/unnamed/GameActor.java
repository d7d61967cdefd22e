/*
 * Models one world object: its position, tile, draw-order key, bounding box, flags, state, facing
 * and sprite slots. It also runs the object's per-tick behaviour, its reactions to contact,
 * interaction and hits, its damage handling, and its save and load. An optional byte blob in data
 * holds tagged blocks: one leading byte, then records of short tag, short length and payload,
 * ended by tag -1. Blocks 1, 4, 5 and 6 are read here, by loadData, findBlock, fireEvent, attack,
 * handleEvent and update. Every position change goes through setPosition, which keeps the tile
 * coordinates and depth in step. Every state or facing change calls rebuildAnimData, which fills
 * animData for paint to draw.
 */
package unnamed;

import game2.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameActor {

    public short      targetId;
    public byte       objectType;
    public byte       state;
    public byte       facing;
    /**
     * Bit set read and written across the class: bits 0x60 make setPosition carry the rect along
     * and gate the overlap test in handleEvent; 0x10000 tells paint and getAnimationFrame to use
     * pendingSprite; 0x20000 enables the block-5 script table in fireEvent; bits 24-31 are saved
     * separately for type 19.
     */
    public int        flags;
    /**
     * Scaled coordinates: setTile places a tile centre at (tile * 12 + 6) << 4, so one tile spans
     * 192 units here and setPosition shifts by 4 to get unscaled values.
     */
    public int        posX;
    public int        posY;
    /**
     * Height above the ground, kept shifted left by 4 like the coordinates; paint subtracts it
     * from posY so raised objects are drawn higher.
     */
    public int        power;
    /**
     * Per-update displacement handed to tryMove; type 1 decays it by one toward zero each update,
     * projectiles of types 13 and 14 keep it constant.
     */
    public short      pushX;
    public short      pushY;
    /**
     * Draw-order key rebuilt by setPosition from tile row, sub-row slice, column and layer.
     */
    public int        depth;
    public short      tileX;
    public short      tileY;
    public short      layer;
    public short      spriteIndex;
    /**
     * Bounding box in the same scaled units as posX and posY; setPosition shifts it only when a
     * 0x60 bit is set, otherwise it is set directly by setType, setRectRadius or updateBounds.
     */
    public int        rectTop;
    public int        rectLeft;
    public int        rectRight;
    public int        rectBottom;
    /**
     * Row index into GameCore's per-type tables; -1 means none, and rebuildAnimData, setState
     * sounds and hit effects then skip the table lookups.
     */
    public byte       typeIndex;
    /**
     * Six shorts per drawn part; paint passes entries 3 and 4 of each group to drawSprite, and an
     * entry 0 of -1 counts as finished in hasAnimFrames and update.
     */
    public short[]    animData;
    /**
     * Optional per-group override read by rebuildAnimData: high byte is a variant (255 keeps the
     * default), low byte an offset into the matching record's extra frames.
     */
    public short[]    remap;
    public boolean    drawn;
    /**
     * Owner for types 13, 14, 20 and 21, whose hits are attributed to it and which skip targets of
     * its own type; paint also compares an actor to the hero's linked actor.
     */
    public GameActor  linked;
    /**
     * Packed sprite pair, low 16 bits and high 16 bits, drawn by paint when flag 0x10000 is set;
     * projectiles reuse it as the attack index passed to ObjectTable.attackTarget and lookupField.
     */
    public int        pendingSprite;
    /**
     * Meaning depends on objectType: a script id for types 5 and 22, a lock id for type 9, a
     * countdown cut by 100 per update for types 10, 13, 20 and 21, and a packed step counter for
     * type 14.
     */
    public int        timer;
    public byte[]     data;

    /**
     * The defaults use -1 as "none" for targetId, spriteIndex, typeIndex, pendingSprite and timer,
     * with state 1 and facing 2.
     */
    public GameActor() {
        this.targetId     = (short) -1;
        this.objectType   = (byte) 0;
        this.state        = (byte) 1;
        this.facing       = (byte) 2;
        this.flags        = 0;
        this.posX         = 0;
        this.posY         = 0;
        this.power        = 0;
        this.pushX        = (short) 0;
        this.pushY        = (short) 0;
        this.depth        = 0;
        this.tileX        = (short) 0;
        this.tileY        = (short) 0;
        this.layer        = (short) 0;
        this.spriteIndex  = (short) -1;
        this.rectTop      = 0;
        this.rectLeft     = 0;
        this.rectRight    = 0;
        this.rectBottom   = 0;
        this.typeIndex    = (byte) -1;
        this.animData     = null;
        this.remap        = null;
        this.drawn        = false;
        this.linked       = null;
        this.pendingSprite = -1;
        this.timer        = -1;
        this.data         = null;
    }

    public GameActor(byte objectType) {
        this();
        setType(objectType);
    }

    /**
     * setTile runs before setType because type 11 builds its rect from posX and posY, which must
     * already hold the tile centre.
     */
    public GameActor(byte objectType, int tileX, int tileY) {
        this();
        setTile(tileX, tileY);
        setType(objectType);
    }

    /**
     * Reads every block: tag 1 supplies the unit type and extra low flag bits ORed in. The mere
     * presence of tag 5 sets 0x20000 so fireEvent will search it. Any read failure, including
     * running off the end without a -1 tag, ends parsing quietly and keeps the changes made so
     * far.
     */
    public final void loadData(byte[] ptr) {
        data = ptr;
        try {
            DataInputStream s = openData();
            short        t;
            while ((t = s.readShort()) != -1) {
                short len = s.readShort();
                switch (t) {
                case 1:
                    setUnitType(s.readByte());
                    flags |= s.readUnsignedByte();
                    break;
                case 5:
                    flags |= 0x20000;
                    s.skip(len);
                    break;
                default:
                    s.skip(len);
                    break;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Skips the leading byte of the blob, the one getDataByte returns, so the stream starts at the
     * first tag.
     */
    public final DataInputStream openData() throws IOException {
        DataInputStream s;
        (s = ByteStreamReader.open(data)).skip(1L);
        return s;
    }

    /**
     * Scans tag and length headers from the start and returns the stream placed at the first byte
     * of the first payload whose tag matches; callers then read the fields in order. Returns null
     * when there is no blob or the -1 end tag comes first.
     */
    public final DataInputStream findBlock(int tag) throws IOException {
        if (data != null) {
            DataInputStream s = openData();
            short        t;
            while ((t = s.readShort()) != -1) {
                short len = s.readShort();
                if (t == tag) {
                    return s;
                }
                s.skip(len);
            }
        }
        return null;
    }

    /**
     * Keeps posX/posY, tileX/tileY and depth consistent; direct writes to posX elsewhere, as in
     * update's effect spawning, leave tile and depth as they were.
     */
    public final void setPosition(int newX, int newY) {
        if ((flags & 0x60) != 0) {
            int dx = newX - posX;
            int dy = newY - posY;
            rectTop    += dy;
            rectLeft   += dx;
            rectRight  += dx;
            rectBottom += dy;
        }
        posX  = newX;
        tileX = (short) LevelLoader.pixelToTileX(newX);
        posY  = newY;
        tileY = (short) LevelLoader.pixelToTileY(newY);
        // cy is the unscaled y; cy % 12 / 2 splits a tile row into six slices 0 to 5. Slice 0 is
        // sorted as slice 15 of the row above: for newY = 576, cy = 36, 36 % 12 = 0, so cy2
        // becomes 15 and rowOff -1.
        int cy = newY >> 4;
        int rowOff = 0;
        int cy2 = (cy % 12 / 2);
        if (cy2 == 0) {
            cy2 = 0xF;
            rowOff = -1;
        }
        // draw order key: row, position within the row, column, layer
        depth = ((tileY + layer + rowOff) << 20) | (cy2 << 16) | (tileX << 4) | layer;
    }

    /**
     * Copies position and layer but not type, flags or animation; used to place spawned effects on
     * this actor.
     */
    public final void copyFrom(GameActor other) {
        setPosition(other.posX, other.posY);
        layer = other.layer;
    }

    public final void copyPosition(GameActor other) {
        setPosition(other.posX, other.posY);
    }

    /**
     * Stores the tile first, then places the actor at that tile's centre: tile (3, 5) gives x =
     * (36 + 6) << 4 = 672 and y = (60 + 6) << 4 = 1056. setPosition then recomputes the tile from
     * those pixels.
     */
    public final void setTile(int tx, int ty) {
        setPosition((((tileX = (short) tx) * 12) + 6) << 4, (((tileY = (short) ty) * 12) + 6) << 4);
    }

    public final void placeAt(int tx, int ty, int newLayer) {
        layer = (short) newLayer;
        setTile(tx, ty);
    }

    /**
     * Returns the opposite of GameCore.moveObject; callers here treat false as the move being
     * stopped, clearing push in update or ending a projectile.
     */
    public final boolean tryMove(int dx, int dy) {
        if (!GameCore.moveObject(this, dx, dy)) {
            return true;
        }
        return false;
    }

    /**
     * Steps along the vector from target to this actor, scaled to length speed with integer
     * division: dx 300, dy 400 gives dist 500, so speed 192 moves (115, 153). At zero distance
     * nothing moves, which avoids dividing by zero.
     */
    public final void moveToward(GameActor target, int speed) {
        int dx = posX - target.posX;
        int dy = posY - target.posY;
        int dist;
        if ((dist = RecordUtil.isqrt(dx * dx + dy * dy)) > 0) {
            tryMove(speed * dx / dist, speed * dy / dist);
            boolean push = false;
            if (push) {
                flags |= 0x01;
                pushX = (short) (speed * dx / dist / 2);
                pushY = (short) (speed * dy / dist / 2);
            }
        }
    }

    /**
     * Squared distance in tile units, so callers compare against squared thresholds; type 16 uses
     * < 25 for "within 5 tiles".
     */
    public final int tileDistanceSq(GameActor other) {
        int dx = tileX - other.tileX;
        int dy = tileY - other.tileY;
        return dx * dx + dy * dy;
    }

    public final int distanceSq(GameActor other) {
        int dx = posX - other.posX;
        int dy = posY - other.posY;
        return dx * dx + dy * dy;
    }

    /**
     * The leading blob byte that openData skips; 0 when no blob is loaded.
     */
    public final int getDataByte() {
        return (data == null) ? 0 : (int) data[0];
    }

    /**
     * Records the type and adjusts flags. Types 1, 5, 9, 22, 20 and 21 replace the flags outright,
     * so bits from loadData are lost if setType runs after it. Other cases OR bits in, and type 12
     * clears 0x71.
     */
    public final void setType(byte type) {
        objectType = type;
        switch (type) {
        case 1:
            flags       = 0;
            pendingSprite = -1;
            timer       = -1;
            break;
        case 2:
            flags |= 0xF4;
            break;
        case 5:
            flags = 0x60;
            break;
        case 13:
            flags |= 0x61;
            break;
        case 14:
            flags |= 0x01;
            break;
        case 10:
            flags |= 0x01;
            break;
        case 16:
            break;
        case 19:
            flags |= 0x62;
            break;
        case 9:
            flags = 0x72;
            break;
        case 12:
            flags &= ~0x71;
            break;
        case 22:
            flags = 0x01;
            break;
        case 20:
        // Area effects last 10000 units of timer, which update cuts by 100 each call, so 100
        // updates; the sprite is cleared so setAnimation can supply a new one.
        case 21:
            flags = 0x01;
            timer = 10000;
            animData = null;
            spriteIndex = (short) -1;
            break;
        // The rect spans 96 scaled units each side, half a tile, centred on the current position.
        case 11:
            setAnimation(141, 280);
            flags      |= 0x01;
            rectTop    = posY - 96;
            rectLeft   = posX - 96;
            rectRight  = posX + 96;
            rectBottom = posY + 96;
            break;
        }
    }

    /**
     * Does nothing when the state is unchanged. The first switch handles leaving the old state and
     * the second handles entering the new one. Some of those paths return before the state is
     * stored, and then animData is not rebuilt.
     */
    public final void setState(byte newState) {
        if (state != newState) {
            switch (state) {
            case 6:
                flags |= 0x40;
                break;
            // An actor in state 10 stays there unless it is type 2.
            case 10:
                if (objectType != 2) return;
                break;
            case 15:
                // The cast assumes only Unit instances reach state 15; any other actor would throw
                // here.
                Unit unit;
                (unit = (Unit) this).targetIndex = -1;
                unit.actionTimer   = 0;
                unit.threshold = 0;
                break;
            }
            switch (newState) {
            case 6:
                flags &= ~0x40;
                break;
            case 10: {
                int idx;
                if (typeIndex != -1) {
                    if ((idx = GameCore.getObjectField(typeIndex, 15)) != -1) {
                        SoundManager.playSoundIfAllowed(idx);
                    }
                }
                break;
            }
            // Entering 11, 13 or 14 from any of 11 to 15 is refused with no change. From other
            // states a Unit gets actionTimer 500 and cooldown 500 plus its experience.
            case 11:
            case 13:
            case 14:
                switch (state) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return;
                default:
                    if (state != newState && this instanceof Unit) {
                        Unit unit;
                        (unit = (Unit) this).actionTimer  = 500;
                        unit.cooldown = unit.actionTimer + unit.getExperience();
                    }
                    break;
                }
                break;
            case 12:
                if (state != newState) {
                    Unit unit;
                    (unit = (Unit) this).actionTimer  = 500;
                    unit.cooldown = unit.actionTimer + unit.getExperience();
                }
                break;
            // Stored as state 3, so update later moves it to 0 once animations finish; the sound
            // for the type's column 15 still plays.
            case 17:
                newState = 0x3;
                switch (objectType) {
                case 9: {
                    int[][] g;
                    flags &= ~0x12;
                    flags |=  0x01;
                    if ((g = (int[][]) LevelLoader.levels[LevelLoader.currentLevel][8]) != null) {
                        int tw   = LevelLoader.stats[8];
                        int th   = LevelLoader.stats[9];
                        // Finds the grid cell three tiles ahead in the facing direction, rounding
                        // to the nearest cell of tw by th tiles. It then clears one direction bit
                        // (16 << dir, bits 4 to 7) in that cell and the mirrored bit in the
                        // neighbour on the opposite side.
                        int gx   = (tileX + LevelLoader.dxForDir(facing) * 3 + tw / 2) / tw;
                        int gy   = (tileY + LevelLoader.dyForDir(facing) * 3 + th / 2) / th;
                        int opp  = (facing + 2) % 4;
                        // open the passage on both sides of the door
                        g[gy][gx] &= ~(16 << opp);
                        g[gy + LevelLoader.dyForDir(opp)][gx + LevelLoader.dxForDir(opp)] &= ~(16 << facing);
                        LevelLoader.revealArea(GameCore.hero.tileX, GameCore.hero.tileY);
                    }
                    LevelLoader.minimapImage = null;
                    break;
                }
                }
                int idx;
                if (typeIndex != -1) {
                    if ((idx = GameCore.getObjectField(typeIndex, 15)) != -1) {
                        SoundManager.playSoundIfAllowed(idx);
                    }
                }
                break;
            }
            // The state is stored before rebuilding because rebuildAnimData picks frames by state.
            state = newState;
            rebuildAnimData();
        }
    }

    public final void setFacing(byte newFacing) {
        if (facing != newFacing) {
            facing = newFacing;
            rebuildAnimData();
        }
    }

    /**
     * Takes the sprite index from column 4 and a starting animation from columns 0 and 2. Flag
     * 0x10000 is cleared first so setAnimation decides afresh whether pendingSprite is used.
     * rebuildAnimData may then replace the single animation when the type has route slots, and the
     * bounds come from columns 7 to 10.
     */
    public final void setUnitType(int type) {
        typeIndex     = (byte) type;
        spriteIndex   = (short) GameCore.getObjectField(type, 4);
        int idx;
        flags       &= ~0x10000;
        if ((idx = GameCore.getObjectField(type, 0)) != -1) {
            setAnimation(idx, GameCore.getObjectField(type, 2));
        }
        rebuildAnimData();
        updateBounds();
    }

    /**
     * radius is in unscaled units and is shifted by 4 to match posX, so radius 6 gives a box 96
     * each side.
     */
    public final void setRectRadius(int radius) {
        int r = radius << 4;
        rectTop    = posY - r;
        rectLeft   = posX - r;
        rectRight  = posX + r;
        rectBottom = posY + r;
    }

    /**
     * Table columns 7 to 10 give x offset, y offset, width and height. Each is multiplied by
     * 12/24, which halves it with truncation (21 becomes 10), before conversion to scaled units;
     * the box is anchored at the position plus offset.
     */
    public final void updateBounds() {
        int ox = LevelLoader.cellToFixedX(GameCore.getObjectField(typeIndex, 7) * 12 / 24);
        int oy = LevelLoader.cellToFixedY(GameCore.getObjectField(typeIndex, 8) * 12 / 24);
        int w  = LevelLoader.cellToFixedX(GameCore.getObjectField(typeIndex, 9) * 12 / 24);
        int h  = LevelLoader.cellToFixedY(GameCore.getObjectField(typeIndex, 10) * 12 / 24);
        rectTop    = posY + oy;
        rectLeft   = posX + ox;
        rectRight  = posX + ox + w;
        rectBottom = posY + oy + h;
    }

    /**
     * A type 1 actor given frameId -1 gets no animation. Instead animId is kept as a packed sprite
     * pair in pendingSprite for paint, and animData is dropped so paint takes that path. All other
     * cases use one six-short slot: entry 3 gets the low half of animId and, when frameId is -1,
     * entry 4 gets the high half, the same packing as pendingSprite.
     */
    public final void setAnimation(int animId, int frameId) {
        if (frameId == -1 && objectType == 1) {
            flags       |= 0x10000;
            pendingSprite = animId;
            timer       = 0;
            animData    = null;
            return;
        }
        if (animData == null || animData.length != 6) {
            animData = new short[6];
        }
        GameGraphics.startAnimation(animData, 0, frameId);
        animData[3] = (short) animId;
        if (frameId == -1) {
            animData[4] = (short) (animId >>> 16);
        }
        flags &= ~0x10000;
    }

    /**
     * Reports entry 3 of the last slot group first, else the whole packed pendingSprite when
     * 0x10000 is set, else -1.
     */
    public final int getAnimationFrame() {
        if (animData != null) {
            return animData[3];
        }
        if ((flags & 0x10000) != 0) {
            return pendingSprite;
        }
        return -1;
    }

    /**
     * Event 0 reacts to contact with another actor, event 1 is an interaction by type 2, and
     * events 2 to 4 apply hits. result starts true and the contact branches clear it for certain
     * pairings. The interaction branch starts false and ORs in whether anything happened.
     */
    public final boolean handleEvent(int event, GameActor other) {
        boolean result = true;
        switch (event) {
        case 0:
            switch (objectType) {
            case 2:
                switch (other.objectType) {
                case 5: {
                    GameActor a = other;
                    GameActor b = this;
                    // The script in other's timer runs unless both share a 0x60 bit and their
                    // rects overlap with strict edges.
                    boolean ovl = ((a.flags & b.flags & 0x60) != 0)
                                  && a.rectBottom > b.rectTop && a.rectRight > b.rectLeft
                                  && a.rectLeft < b.rectRight && a.rectTop < b.rectBottom;
                    if (!ovl) {
                        ScriptVm.runScript(other.timer, other);
                    }
                    result = false;
                    break;
                }
                case 7: {
                    Vector v;
                    // Walks the loot from the end so removeElementAt does not shift unvisited
                    // items; items addItem refuses stay behind. An empty container fires event 5
                    // and is removed.
                    int size = (v = ((Tower) other).getLoot()).size();
                    while (--size >= 0) {
                        Unit2 picked;
                        if (((Unit) this).addItem(picked = (Unit2) v.elementAt(size))) {
                            GameCore.addMessageSlot(picked.name, other.posX, other.posY,
                                                     GameGraphics.getIntValue(30), GameGraphics.getIntValue(31));
                            v.removeElementAt(size);
                        }
                    }
                    if (v.size() == 0) {
                        other.fireEvent(5);
                        GameCore.removeObject(other);
                    }
                    result = false;
                    break;
                }
                }
                break;
            case 3: {
                Unit unit = (Unit) this;
                switch (other.objectType) {
                case 5:
                case 7:
                    result = false;
                    break;
                }
                // A Unit in stance 11 or 12 shoves a type 2 actor one tile (192) directly away
                // from itself and delays that actor's next action by 2000.
                switch (unit.stance) {
                case 11:
                case 12:
                    switch (other.objectType) {
                    case 2: {
                        Unit player;
                        (player = (Unit) other).moveToward(this, 192);
                        player.delayAction(2000);
                        break;
                    }
                    }
                    break;
                }
                break;
            }
            case 13:
                // A projectile ignores its owner and targets of the owner's own type. Targets
                // without 0x40 make it drop its own 0x20 bit and pass through. Otherwise result is
                // whether attackTarget did not return -1. A null owner would fail at
                // linked.objectType.
                if (linked == other) {
                    result = false;
                    break;
                }
                if (linked.objectType != other.objectType) {
                    switch (other.objectType) {
                    case 22:
                    case 5:
                    case 7:
                        result = false;
                        break;
                    default:
                        if ((other.flags & 0x40) == 0) {
                            flags &= ~0x20;
                            result = false;
                        } else {
                            result = ObjectTable.attackTarget((Unit) linked, other, pendingSprite) != -1;
                        }
                        break;
                    }
                }
                break;
            // Same filtering as type 13 but no attack here; type 14 deals its hit in the event 2-4
            // branch.
            case 14:
                if (linked == other) {
                    result = false;
                    break;
                }
                if (linked.objectType != other.objectType) {
                    switch (other.objectType) {
                    case 22:
                    case 5:
                    case 7:
                        result = false;
                        break;
                    default:
                        if ((other.flags & 0x40) == 0) {
                            flags &= ~0x20;
                            result = false;
                        }
                        break;
                    }
                }
                break;
            default:
                switch (other.objectType) {
                case 5:
                    result = false;
                    break;
                }
                break;
            }
            break;
        case 1: {
            result = false;
            if (objectType == 2) {
                boolean dirty  = false;
                interact:
                switch (other.objectType) {
                case 7:
                case 6: {
                    // Containers flagged 8 run hero command 0 instead of being looted. State 24
                    // aborts with nothing done. State 8 is first switched to 17 (stored as 3) and
                    // fires event 4, then looting continues.
                    if ((other.flags & 8) != 0) {
                        GameCore.hero.executeCommand(0, -1);
                        dirty = true;
                        break;
                    }
                    switch (other.state) {
                    case 24:
                        break interact;
                    case 8: {
                        other.setState((byte) 17);
                        other.fireEvent(4);
                        break;
                    }
                    }
                    Vector v;
                    if ((v = ((Tower) other).getLoot()) != null && v.size() > 0) {
                        int size = v.size();
                        while (--size >= 0) {
                            Unit2 u;
                            if (GameCore.hero.addItem(u = (Unit2) v.elementAt(size))) {
                                GameCore.addMessageSlot(u.name, other.posX, other.posY,
                                                         GameGraphics.getIntValue(30), GameGraphics.getIntValue(31));
                                v.removeElementAt(size);
                            }
                        }
                    }
                    // An empty or missing loot list clears 0x02 on the container; 0x01 is set
                    // either way.
                    if (v == null || v.size() == 0) {
                        other.flags &= ~0x02;
                    }
                    other.flags |= 0x01;
                    dirty = true;
                    break;
                }
                case 19: {
                    ScreenRenderer.showItem(other);
                    // Bit 0x20000000 makes the transition start only on the first interaction;
                    // writeState and readState keep that bit across saves.
                    if ((other.flags & 0x20000000) == 0) {
                        other.flags |= 0x20000000;
                        HG.startTransition(2, -1);
                    }
                    SoundManager.playSoundIfAllowed(33);
                    dirty = true;
                    break;
                }
                case 9:
                    switch (other.state) {
                    case 24: {
                        // timer holds the lock id; 0 means no key is needed. The inventory is
                        // searched from the end for an item whose attribute 8 is 2 and attribute
                        // 11 equals the id; running past the start breaks out with hasKey still
                        // false.
                        int keyId = other.timer;
                        boolean hasKey = false;
                        // look for a carried item matching this lock
                        search:
                        if (keyId != 0) {
                            int size = GameCore.hero.inventory.size();
                            Unit2 c;
                            do {
                                if (--size < 0) {
                                    break search;
                                }
                            } while ((c = (Unit2) GameCore.hero.inventory.elementAt(size)).attributes[8] != 2 || c.attributes[11] != keyId);
                            hasKey = true;
                        }
                        // Without the key, a message naming it is shown in red at the lock and the
                        // lock stays shut; with it, the lock moves to state 17 and fires event 3.
                        if (keyId != 0 && !hasKey) {
                            Hashtable args;
                            (args = new Hashtable<>()).put("name", Strings.getString(65552 + keyId));
                            GameCore.addMessageSlot(Strings.substitute(Strings.getString(65568), args), other.posX, other.posY,
                                                     0xFF0000, 0x800000);
                            dirty = true;
                            break;
                        }
                        other.setState((byte) 17);
                        other.fireEvent(3);
                        dirty = true;
                        break;
                    }
                    case 8:
                        other.setState((byte) 17);
                        dirty = true;
                        break;
                    }
                    break;
                default:
                    switch (other.state) {
                    case 8:
                        other.setState((byte) 17);
                        dirty = true;
                        break;
                    }
                    break;
                }
                // The non-short-circuit | makes other.fireEvent(1) always run, so its script fires
                // even when this side already handled the interaction.
                result |= (dirty | other.fireEvent(1));
            }
            break;
        }
        // Event 4 first pushes actors flagged 0x80 half a tile away from this one, then falls
        // through to the shared hit handling.
        case 4:
            if ((other.flags & 0x80) != 0) {
                other.moveToward(this, 96);
            }
        case 2:
        case 3:
            switch (objectType) {
            case 2:
            case 3:
                if (other.objectType != objectType) {
                    Unit unit = (Unit) this;
                    ObjectTable.attackTarget(unit, other, unit.targetIndex);
                }
                break;
            case 20:
                // Area effects attribute damage to the owner and skip victims of the owner's type,
                // except when the owner is type 2. Type 20 deals 5 damage of kind 5, type 21 deals
                // 5 of kind 4.
                if (linked == null || linked.objectType != other.objectType || linked.objectType == 2) {
                    other.attack((Unit) linked, 5, 5, false, false);
                }
                break;
            case 21:
                if (linked == null || linked.objectType != other.objectType || linked.objectType == 2) {
                    other.attack((Unit) linked, 5, 4, false, false);
                }
                break;
            case 10:
                try {
                    DataInputStream s;
                    // Bytes 2 and 3 of block 4 are a big-endian short used as kind-0 damage; the
                    // last flag set to true is passed with no attacker.
                    if ((s = findBlock(4)) != null) {
                        s.readByte();
                        s.readByte();
                        byte hi = s.readByte();
                        byte lo = s.readByte();
                        s.readByte();
                        s.readByte();
                        other.attack(null, RecordUtil.packShortBigEndian(hi, lo), 0, false, true);
                    }
                } catch (Throwable e) {
                }
                break;
            case 14:
                // A landed type 14 projectile hits anything neither its owner nor of the owner's
                // type, using the stored index, and shakes the view for 2000 when a type 2 actor
                // is hit.
                if (linked != other && other.objectType != linked.objectType) {
                    ObjectTable.attackTarget((Unit) linked, other, pendingSprite);
                    if (other.objectType == 2) {
                        LevelLoader.setShake(1, 2000);
                    }
                }
                break;
            }
            break;
        }
        return result;
    }

    /**
     * Returns -1 when the hit is ignored (state 10, flag 0x4000, or a failed chance roll) and 0
     * when no damage lands; otherwise it returns the amount from applyDamage.
     */
    public final int attack(Unit attacker, int damage, int type, boolean forceHit, boolean forceDamage) {
        if (state == 10) return -1;
        if ((flags & 0x4000) != 0) return -1;
        try {
            DataInputStream s;
            if ((s = findBlock(6)) != null) {
                // Block 6 lists three-byte entries of damage kind, chance and percent reduction.
                // For a matching kind with chance 30, a roll of 30 or more cancels the hit.
                // Otherwise damage 20 with reduction 25 becomes 20 * 75 / 100 = 15. Every matching
                // entry applies in turn.
                int count = s.readShort();
                while (--count >= 0) {
                    byte t2     = s.readByte();
                    byte chance = s.readByte();
                    byte red    = s.readByte();
                    if (t2 == type) {
                        if (chance < 100 && RecordUtil.randomBelow(100) >= chance) {
                            return -1;
                        }
                        damage = damage * (100 - red) / 100;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        if (damage <= 0) return 0;
        int dealt = applyDamage(attacker, damage, type);
        switch (objectType) {
        case 10:
            // Kind-0 damage on a type 10 actor sets timer to 1, so the next update drops it below
            // zero and goes straight to the detonation path.
            if (type == 0) timer = 1;
            break;
        }
        if (dealt <= 0) return 0;
        // Hit effects spawn as type 11 actors at this position, which remove themselves when their
        // animation ends. Kind 2 reads the attacker's table entry, so it needs a non-null
        // attacker.
        if (typeIndex != -1) {
            int fx;
            switch (type) {
            case 2: {
                GameActor e;
                (e = new GameActor((byte) 11)).setPosition(posX, posY);
                e.setAnimation(147, 286);
                e.power = GameCore.lookupField(attacker.typeIndex, 3, attacker.facing, 2) << 4;
                GameCore.addObject(e);
                break;
            }
            case 1:
            case 4: {
                if ((fx = GameCore.getObjectField(typeIndex, 5)) != -1) {
                    GameActor e;
                    (e = new GameActor((byte) 11)).setPosition(posX, posY);
                    e.setAnimation(fx, GameCore.getObjectField(typeIndex, 6));
                    GameCore.addObject(e);
                }
                break;
            }
            default:
                if ((fx = GameCore.getObjectField(typeIndex, 5)) == 143) {
                    GameActor e;
                    (e = new GameActor((byte) 11)).setPosition(posX, posY);
                    e.setAnimation(fx, GameCore.getObjectField(typeIndex, 6));
                    GameCore.addObject(e);
                }
                break;
            }
        }
        return dealt;
    }

    /**
     * Only actors flagged 8 take damage here: type 10 sets its fuse to 1 and others fire event 2.
     * Any other actor returns 0, which makes attack skip hit effects.
     */
    public int applyDamage(Unit attacker, int damage, int type) {
        if ((flags & 8) != 0) {
            switch (objectType) {
            case 10:
                timer = 1;
                break;
            default:
                fireEvent(2);
                break;
            }
            return damage;
        }
        return 0;
    }

    /**
     * With 0x20000 set, block 5 is a count of byte pairs (event, script id), and only the first
     * pair matching event runs. Event 2 then gets built-in handling, and the return value is true
     * if either part acted.
     */
    public boolean fireEvent(int event) {
        boolean result = false;
        if ((flags & 0x20000) != 0) {
            try {
                DataInputStream s;
                if ((s = findBlock(5)) != null) {
                    int count = s.readShort();
                    byte t2;
                    do {
                        if (--count < 0) {
                            break;
                        }
                        t2 = s.readByte();
                        byte id = s.readByte();
                        if (event == t2) {
                            ScriptVm.runScript(id, this);
                            result = true;
                            break;
                        }
                    } while (true);
                }
            } catch (IOException e) {
                toString();
            }
        }
        switch (event) {
        case 2:
            try {
                DataInputStream s;
                // When block 4 exists the actor becomes type 10 with a fuse of 1000 times the
                // big-endian short in bytes 0 and 1: a value of 3 gives 3000, which update counts
                // down by 100 each call. The break skips entering state 10.
                if ((s = findBlock(4)) != null) {
                    setType((byte) 10);
                    byte hi = s.readByte();
                    byte lo = s.readByte();
                    timer = 1000 * RecordUtil.packShortBigEndian(hi, lo);
                    break;
                }
            } catch (IOException e) {
                toString();
            }
            setState((byte) 10);
            result = true;
            break;
        }
        return result;
    }

    /**
     * Calls advanceAnimation once on each six-short group, last group first.
     */
    public final void clearAnimData() {
        if (animData != null) {
            int len = animData.length;
            while ((len -= 6) >= 0) {
                GameGraphics.advanceAnimation(animData, len);
            }
        }
    }

    /**
     * True while any group's entry 0 is not -1; update uses this to decide when a finished
     * animation ends a state or removes the actor.
     */
    public final boolean hasAnimFrames() {
        if (animData != null) {
            int len = animData.length;
            while ((len -= 6) >= 0) {
                if (animData[len] != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void update() {
        // States 2 and 3 only wait for animations to finish, then drop to 1 and 0 respectively,
        // and skip all type-specific behaviour.
        switch (state) {
        case 2:
            if (!hasAnimFrames()) {
                setState((byte) 1);
            }
            return;
        case 3:
            if (!hasAnimFrames()) {
                setState((byte) 0);
            }
            return;
        default:
            switch (objectType) {
            case 1:
                // pushX 3 moves by 3, then 2, then 1, then stops. Any blocked move zeroes both at
                // once, and flag 0x01 is cleared once no push remains.
                if (pushX != 0 || pushY != 0) {
                    if (!tryMove(pushX, pushY)) {
                        pushX = 0;
                        pushY = 0;
                    }
                    if (pushX < 0) pushX++;
                    if (pushX > 0) pushX--;
                    if (pushY < 0) pushY++;
                    if (pushY > 0) pushY--;
                } else flags &= ~0x01;
                break;
            case 2: {
                Unit unit;
                unit = (Unit) this;
                unit.tickTimers();
                unit.regenerate();
                break;
            }
            case 3: {
                Unit unit;
                unit = (Unit) this;
                unit.think();
                unit.tickTimers();
                break;
            }
            case 9:
                // An actor with no animation is removed. Once the first group finishes, an empty
                // entry 3 also removes it; otherwise it keeps its final frame and loses the 0x60
                // bits.
                if (animData == null) {
                    GameCore.removeObject(this);
                } else if (animData[0] == -1) {
                    if (animData[3] == -1) {
                        GameCore.removeObject(this);
                    } else flags &= ~0x60;
                }
                break;
            case 6:
            case 7: {
                Tower tower;
                // When the loot runs out, type 7 is removed; both types fire event 5 on each such
                // update.
                if ((tower = (Tower) this).getLoot().size() == 0) {
                    switch (objectType) {
                    case 7:
                        GameCore.removeObject(this);
                        break;
                    }
                    fireEvent(5);
                }
                flags &= ~0x01;
                break;
            }
            case 10:
                // A non-negative timer is a fuse. Reaching zero sets timer to -1, swaps to the
                // block-4 animation from bytes 6 to 9 (or a default), drops typeIndex so
                // rebuildAnimData leaves it alone, and clears 0x64. Each 500-unit step before that
                // spawns a raised effect offset right by up to 96.
                if (timer >= 0) {
                    if ((timer -= 100) <= 0) {
                        timer = -1;
                        try {
                            DataInputStream s;
                            if ((s = findBlock(4)) != null) {
                                s.readByte();
                                s.readByte();
                                s.readByte();
                                s.readByte();
                                s.readByte();
                                s.readByte();
                                short animId  = s.readShort();
                                short frameId = s.readShort();
                                s.readShort();
                                typeIndex = -1;
                                animData  = null;
                                if (animId != -1) setAnimation(animId, frameId);
                                else setAnimation(141, 280);
                            }
                        } catch (Throwable e) {
                        }
                        flags &= ~0x64;
                    } else if (timer % 500 == 0) {
                        GameActor e;
                        (e = new GameActor((byte) 11)).setAnimation(146, 285);
                        e.copyFrom(this);
                        e.posX += RecordUtil.randomBelow(96);
                        e.power = RecordUtil.randomBelow(96) + 192;
                        GameCore.addObject(e);
                    }
                } else if ((flags & 0x1000) == 0) {
                    flags |= 0x1000;
                    int radius = 16;
                    try {
                        DataInputStream s;
                        if ((s = findBlock(4)) != null) {
                            s.skip(5L);
                            radius = s.readUnsignedByte();
                        }
                    } catch (Throwable e) {
                    }
                    LevelLoader.setShake(1, 500);
                    SoundManager.playSoundIfAllowed(29);
                    GameCore.addTimer(posX >> 4, posY >> 4, 142, 0, -1);
                    GameCore.collideAll(this, 4, posX - radius * 192 / 16, posY - radius * 192 / 16, posX + radius * 192 / 16, posY + radius * 192 / 16);
                } else if (!hasAnimFrames()) {
                    flags &= ~0x01;
                    GameCore.removeObject(this);
                }
                break;
            case 12:
                break;
            case 11:
                if (animData == null || animData[0] == -1) {
                    GameCore.removeObject(this);
                }
                break;
            case 13: {
                switch (state) {
                case 10:
                    if (animData == null || !hasAnimFrames()) {
                        GameCore.removeObject(this);
                    }
                    break;
                default:
                    // A projectile ends when its move is stopped or its positive timer runs out. A
                    // timer of 0 or less never expires, so only a stopped move ends it.
                    if (!tryMove(pushX, pushY) || (timer > 0 && (timer -= 100) <= 0)) {
                        setState((byte) 10);
                        objectType = 13;
                        flags      = 0x01;
                        GameCore.removeObject(this);
                    }
                    break;
                }
                break;
            }
            case 14: {
                // flight step in the high half of the timer, total steps in the low half
                int step = (timer >> 16) & 0xFFFF;
                // steps 10 gives arc 5 and adds 2 * (4 + 3 + ...) per step. With peak 20 this
                // gives 20 at step 0, 26 at step 1 and 30 at step 5. At step 10 it gives 0 + 2 *
                // (-5) = -10, which is clamped to 0, then shifted by 4 into power.
                int steps;
                int arc = (steps = timer & 0xFFFF) / 2;
                int peak = GameCore.lookupField(linked.typeIndex, pendingSprite, linked.facing, 2);
                int height = peak - peak * step / steps;
                for (int k = step; --k >= 0;) {
                    height += (--arc) << 1;
                }
                if ((power = height) < 0) power = 0;
                power <<= 4;
                // On landing it sets 0x70 and picks one of two area types at random. Type 20 hits
                // once within ±96 and gets its own animation; type 21 plays a different sound and
                // spawns one effect. Otherwise the step counter advances.
                if (!tryMove(pushX, pushY) || step >= steps) {
                    flags |= 0x70;
                    if (RecordUtil.randomBelow(2) != 0) {
                        GameActor eff;
                        GameCore.collideAll(this, 3, posX - 96, posY - 96, posX + 96, posY + 96);
                        setType((byte) 20);
                        setAnimation(151, 290);
                        layer = 0;
                        power = 0;
                        (eff = new GameActor((byte) 11)).setAnimation(141, 280);
                        eff.copyFrom(this);
                        eff.tryMove(-(GameGraphics.getSpriteValue(141, 5) << 4), -(GameGraphics.getSpriteValue(141, 6) << 4));
                        GameCore.addObject(eff);
                        SoundManager.playSoundIfAllowed(19);
                    } else {
                        GameActor eff;
                        setType((byte) 21);
                        SoundManager.playSoundIfAllowed(20);
                        (eff = new GameActor((byte) 11)).setAnimation(154, 296);
                        eff.copyFrom(this);
                        GameCore.addObject(eff);
                    }
                } else timer = steps | (step + 1 << 16);
                break;
            }
            case 20: {
                // Every 1000 units the area hits actors within ±96; when the timer runs out it
                // becomes a type 11 effect, which removes itself after its closing animation.
                if ((timer -= 100) <= 0) {
                    setType((byte) 11);
                    setAnimation(151, 291);
                } else if (timer % 1000 == 0) {
                    GameCore.collideAll(this, 3, posX - 96, posY - 96, posX + 96, posY + 96);
                }
                break;
            }
            case 21: {
                int rx, ry;
                if ((timer -= 100) <= 0) {
                    GameCore.removeObject(this);
                } else {
                    if (timer % 1000 == 0) {
                        GameCore.collideAll(this, 3, posX - 192, posY - 192, posX + 192, posY + 192);
                    }
                    // Every 500 units an effect spawns at a random point within ±192, but only
                    // when that tile is not blocking; the 1000-unit hits cover ±192.
                    if (timer % 500 == 0 && !LevelLoader.isBlocking(LevelLoader.pixelToTileX(rx = posX + RecordUtil.randomBelow(384) - 192), LevelLoader.pixelToTileY(ry = posY + RecordUtil.randomBelow(384) - 192))) {
                        GameActor e;
                        (e = new GameActor((byte) 11)).setAnimation(150, 289);
                        e.setPosition(rx, ry);
                        GameCore.addObject(e);
                    }
                }
                break;
            }
            case 16:
                if (tileDistanceSq(GameCore.hero) < 25) {
                    GameCore.removeObject(this);
                }
                break;
            case 22:
                // Runs the script in timer once the tile under the actor has flag bit 64, then
                // removes the actor so the script runs once.
                if ((LevelLoader.tileFlags[tileY][tileX] & 64) != 0) {
                    ScriptVm.runScript(timer, this);
                    GameCore.removeObject(this);
                }
                break;
            }
            break;
        }
    }

    // picks one sprite frame per part for the current state and facing, own table first, then the shared one
    public final void rebuildAnimData() {
        // Each slot word in routes holds a facing mask in bits 8 to 11, a group in bits 12 to 15
        // and a default variant in the low byte. Slots whose mask excludes the current facing, or
        // that find no record, are blanked with -1.
        if (typeIndex != -1) {
            if (GameCore.routes[typeIndex].length > 0) {
                short[] sl = GameCore.routes[typeIndex];
                short[] ob = GameCore.triggers[typeIndex];
                short[] gb = GameCore.triggers[0];
                if (animData == null || animData.length != sl.length * 6) {
                    animData = new short[sl.length * 6];
                }
                // Only the low four state bits pick the mask bit, so state 24 tests bit 8.
                short stateMask = (short) (1 << (state & 0xF));
                int slot = sl.length;
                int key;
                nextSlot:
                while (--slot >= 0) {
                    if ((sl[slot] & 1 << facing << 8) != 0) {
                        int group = sl[slot] >>> 12 & 0xF;
                        int variant = -1;
                        int frameOffset = 0;
                        // remap replaces the variant and supplies a frame offset unless the group
                        // is 15 or the stored variant is 255.
                        if (remap != null && group != 0xF) {
                            if ((variant = remap[group] >>> 8 & 0xFF) == 255) {
                                variant = -1;
                            } else {
                                frameOffset = remap[group] & 0xFF;
                            }
                        }
                        if (variant == -1) {
                            variant = sl[slot] & 0xFF;
                        }
                        key = variant << 8 | group;
                        search:
                        for (int pass = 0; pass < 2; pass++) {
                            short[] table = (pass != 0) ? gb : ob;
                            // Records are key, state mask, four per-facing frames, a count n and n
                            // extra sprite values, so each is n + 7 shorts long. The type's own
                            // table is searched before the shared table triggers[0].
                            for (int pos = 0; pos < table.length; pos += table[pos + 6] + 7) {
                                if (table[pos] == key) {
                                    if ((table[pos + 1] & stateMask) == stateMask) {
                                        short frame;
                                        // A matching record with -1 for this facing ends the
                                        // search, so the shared table is not tried and the slot is
                                        // blanked. An offset at or past n keeps the sprite that
                                        // startAnimation set.
                                        if ((frame = table[pos + 2 + facing]) != -1) {
                                            int base = slot * 6;
                                            GameGraphics.startAnimation(animData, base, frame);
                                            if (frameOffset < table[pos + 6]) {
                                                animData[base + 3] = table[pos + 7 + frameOffset];
                                            }
                                            continue nextSlot;
                                        }
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                    GameGraphics.startAnimation(animData, slot * 6, -1);
                    animData[slot * 6 + 3] = (short) -1;
                }
            }
        }
    }

    /**
     * Writes what readState needs for this type and returns whether the object's record should
     * count as present. Type 5 and type 22 write nothing and report only whether their 0x60 or
     * 0x01 bits remain.
     */
    public final boolean writeState(DataOutputStream s) throws IOException {
        switch (objectType) {
        case 5:
            return (flags & 0x60) != 0;
        case 9:
            // A type 9 object is kept only in states 8 and 24, with its lock id as one byte.
            switch (state) {
            case 8:
            case 24:
                s.writeByte(timer);
                break;
            default:
                return false;
            }
            break;
        case 22:
            return (flags & 1) != 0;
        case 12:
        case 3: {
            Unit unit = (Unit) this;
            // Types 17 to 19 store just their state byte; other units store health and, while
            // alive, their tile as two bytes, so tiles round-trip only in 0 to 255.
            switch (typeIndex) {
            case 17:
            case 18:
            case 19:
                s.writeByte(unit.state);
                break;
            default:
                s.writeShort(unit.health);
                if (unit.health > 0) {
                    s.writeByte(tileX);
                    s.writeByte(tileY);
                }
                break;
            }
            break;
        }
        case 19:
            // Saves the top byte of flags, which includes the 0x20000000 bit set on first
            // interaction.
            s.writeByte(flags >>> 24);
            break;
        case 6:
        case 7:
            // Containers in states 0, 1, 3 and 17 save a count byte and each item. Other states
            // write -1, which readState reads back as 255 meaning "leave loot as loaded".
            switch (state) {
            case 0:
            case 1:
            case 3:
            case 17: {
                Tower tower;
                Vector loot = (tower = (Tower) this).getLoot();
                s.writeByte(loot.size());
                int idx = 0;
                while (idx < loot.size()) {
                    ((Unit2) loot.elementAt(idx)).writeTo(s);
                    idx++;
                }
                break;
            }
            default:
                s.writeByte(-1);
                break;
            }
            break;
        }
        return true;
    }

    public final void writePosition(DataOutputStream s) throws IOException {
        s.writeInt(posX);
        s.writeInt(posY);
    }

    /**
     * Mirrors writeState type by type, with wasAlive saying whether a record was stored. Returns
     * false for the cases where the actor is treated as absent: a dead unit, zero health, a
     * missing container, type 1, type 5 or type 22.
     */
    public final boolean readState(DataInputStream s, boolean wasAlive) throws IOException {
        switch (objectType) {
        case 1:
            if (!wasAlive) return false;
            break;
        case 19:
            // A stored byte 0x80 reads as -128, and -128 << 24 is 0x80000000, so the top byte
            // comes back intact whatever its sign.
            flags |= s.readByte() << 24;
            break;
        case 22:
            if (!wasAlive) {
                flags &= ~0x01;
                return false;
            }
            break;
        case 12:
        case 3:
            if (wasAlive) {
                Unit unit = (Unit) this;
                switch (typeIndex) {
                case 17:
                case 18:
                case 19: {
                    byte ord = s.readByte();
                    unit.updateMode();
                    switch (ord) {
                    case 10:
                        unit.setState((byte) 10);
                        unit.flags &= ~0x01;
                        break;
                    }
                    break;
                }
                default:
                    if ((unit.health = s.readShort()) == 0) return false;
                    // Java evaluates arguments left to right, so x is read before y, matching
                    // writeState.
                    unit.setTile(s.readUnsignedByte(), s.readUnsignedByte());
                    unit.updateMode();
                    break;
                }
            } else {
                return false;
            }
            break;
        case 9:
            // A type 9 object with no saved record is put in state 17 (grid passage opened, stored
            // as 3) and its animation is run forward until no group reports frames left.
            if (!wasAlive) {
                setState((byte) 17);
                flags &= ~0x60;
                while (hasAnimFrames()) {
                    clearAnimData();
                }
            } else timer = s.readByte();
            break;
        case 5:
            if (!wasAlive) {
                flags &= ~0x20;
                return false;
            }
            break;
        case 6:
        case 7:
            if (wasAlive) {
                int ix;
                // 255 keeps the loaded loot. Any other count replaces it with that many saved
                // items, clears 0x02 when empty and moves the container to state 17.
                if ((ix = s.readUnsignedByte()) != 255) {
                    Tower tower;
                    (tower = (Tower) this).loot = new Vector<>();
                    int k = ix;
                    while (--k >= 0) {
                        tower.loot.addElement(Records.readItem(s));
                    }
                    if (tower.loot.size() == 0) {
                        tower.flags &= ~0x02;
                    }
                    tower.setState((byte) 17);
                }
            } else {
                return false;
            }
            break;
        }
        return true;
    }

    public final void readPosition(DataInputStream s) throws IOException {
        // Java evaluates arguments left to right, so x is read before y, the order writePosition
        // uses.
        setPosition(s.readInt(), s.readInt());
    }

    public final void paint(Graphics g) {
        // drawn makes repeated calls draw nothing; within this class only the constructor sets it
        // false.
        if (!drawn) {
            drawn = true;
            // Flag 0x2000 makes the actor blink: it is drawn only while bit 9 of gameTime is set,
            // alternating every 512 time units.
            if ((flags & 0x2000) == 0 || (HG.gameTime >> 9 & 1) != 0) {
                int x = LevelLoader.toScreenX(posX);
                int y = LevelLoader.toScreenY(posY - power);
                switch (objectType) {
                case 3: {
                    Unit unit = (Unit) this;
                    if (animData != null) {
                        int len = animData.length;
                        while ((len -= 6) >= 0) {
                            GameGraphics.drawSprite(g, x, y, animData[len + 3], animData[len + 4]);
                        }
                    }
                    if (this == GameCore.hero.linked) {
                        // health bar over the player's current target
                        g.setColor(0);
                        g.drawRect(x - 11, y - 24, 21, 3);
                        g.setColor(0x800000);
                        g.fillRect(x - 10, y - 24 + 1, 20, 2);
                        g.setColor(0xFF0000);
                        // The red fill is 20 * health / maxHealth pixels wide, so 30 of 60 health
                        // fills 10 of the 20.
                        g.fillRect(x - 10, y - 24 + 1, 20 * unit.health / unit.maxHealth, 2);
                    }
                    break;
                }
                default:
                    if (animData != null) {
                        int len = animData.length;
                        while ((len -= 6) >= 0) {
                            GameGraphics.drawSprite(g, x, y, animData[len + 3], animData[len + 4]);
                        }
                        return;
                    }
                    // Without animData, a 0x10000 actor draws its packed pendingSprite pair, low
                    // half and high half.
                    if ((flags & 0x10000) != 0) {
                        GameGraphics.drawSprite(g, x, y, pendingSprite & 0xFFFF, pendingSprite >>> 16 & 0xFFFF);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns Object's default identity string; fireEvent calls it in its catch blocks and
     * discards the result.
     */
    public final String toString() {
        return super.toString();
    }

}
