/*
 * Combat actor for both the player (objectType 2) and computer-controlled units, advanced in fixed
 * 100 ms steps. loadUnit builds units from a template's binary section 2, and its cache lets units
 * of one type and level share stat arrays. Each step, tickTimers advances actions, timed effects,
 * cooldowns and reloads, regenerate heals, and think runs a stance machine that ends in tryAction
 * or executeCommand. Ammunition, reserves, stamina and the last command, skill and slot are
 * static, so initStats or readState must run before any ammunition method. writeHero and readState
 * share one save layout.
 */
package unnamed;

import game2.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several fields below are static and shared by every instance: ammo, reserve, stamina,
 * maxStamina, the last command, skill and slot, the reload flag and the regeneration timer.
 */
public final class Unit extends GameActor {
    /**
     * Position at the previous movement step; tickTimers compares it with posX/posY to end walking
     * when the unit stops, and a value of 0 suppresses the zone text on the first move.
     */
    public int lastX = 0;
    public int lastY = 0;
    private byte level = 1; // Character level used for stat lookups and HP scaling
    public short health = 100; // Current health points
    public short maxHealth = 100; // Maximum health points (computed from stats/level)
    /**
     * Units built by loadUnit get a four-entry array instead: index 0 times 192 is the sight range
     * used by think, and index 1 is compared with a roll of 0–99 when deciding whether to notice
     * the hero and also shifts aggression.
     */
    public int[] stats = null; // Stat block: 2=current experience, 6=experience needed for the next level
    public byte stance; // AI behaviour mode
    private short[] baseValues = null; // Unmodified base values before timed effects
    public short[] currentValues = null; // Effective values used by the stat calculations
    private int[] cooldowns = null; // Per-skill cooldown timers
    private int cooldownMask = 0; // Bitmask of the skills available at this unit's level
    public int unlockMask = 0; // Bitmask of unlocked item slots (0–13)
    public static int[] ammo = null; // Current ammunition per item slot (0–13)
    public static int[] reserve = null; // Spare refills per item slot; a reload moves one into ammo
    public Vector inventory = null; // Carried items; a defeated non-player unit drops them
    private Unit2[] equipment = null; // Equipped items, one per slot
    public short[] commands = null; // Timed effects, six shorts per entry: active flag, effect type, remaining time, initial time
    private Unit skillTarget = null; // Target of the skill being charged
    public int targetIndex = -1; // Skill or item index currently being executed (-1 = none)
    public int actionTimer = 0; // Remaining time of the current action
    public int threshold = 0; // Charge time needed before the pending skill fires
    public int cooldown = 0; // Remaining time before the next item use
    private int pauseTimer = 0; // Delay before the next skill can be used
    public static byte lastCommand = 0; // Last command type applied to the player
    private static int lastSkill = -1; // Last skill used by the player; -1 if none
    public static int lastSlot = -1; // Last item slot used by the player; -1 if none
    public static boolean reloadPending = false; // Set while a reload is in progress
    public static int stamina = 0; // Current stamina pool
    public static int maxStamina = 0; // Maximum stamina pool (100 + 20 × value 6)
    private static int tickTimer = 0; // Internal timer for HP/stamina regeneration; resets to 5000ms each regen tick
    /**
     * The first unit for a key is stored before its data is read, and later loads with the same
     * key take its stats, baseValues and currentValues arrays, so changing one shared array
     * changes every unit using it.
     */
    private static Hashtable unitCache = null; // Parsed units keyed by (unitType << 8 | level); cached units share their stat arrays

    /**
     * Every unit starts with unit type 1 and bit 0 of flags set; readState sets unit type 1 again
     * after loading.
     */
    public Unit(byte typeIndex, int x, int y) {
        super(typeIndex, x, y);
        setUnitType(1);
        flags |= 1;
    }

    /**
     * Resets a new player to starting values: 100 health and stamina, level-up cost 900, base
     * value 7 of 40. It replaces the static ammo and reserve arrays and the inventory, so every
     * item and round held before is dropped. recalcStats is not called here, so maxHealth stays
     * 100 until something triggers it.
     */
    public final void initStats() {
        maxStamina = 100;
        stamina = 100;
        maxHealth = 100;
        health = 100;
        stats = new int[9];
        stats[4] = 0;
        stats[2] = 0;
        stats[3] = 10000;
        stats[6] = 900;
        baseValues = new short[8];
        currentValues = new short[8];
        baseValues[7] = 40;
        cooldowns = new int[4];
        cooldownMask = 0;
        ammo = new int[14];
        reserve = new int[14];
        inventory = new Vector<Unit2>();
        equipment = new Unit2[5];
    }

    /**
     * Adds v to both current (index 2) and running (index 3) experience, levelling at most once
     * per call and keeping the excess: with stats[6] = 900 and stats[2] = 850, adding 100 gives
     * 950, so level rises and stats[2] becomes 50. stats[6] is not changed here, and at level 99
     * the whole call is ignored.
     */
    public final void addExperience(int v) {
        if (level < 99) {
            stats[2] += v;
            stats[3] += v;
            if (stats[2] >= stats[6]) {
                stats[2] -= stats[6];
                level++;
            }
        }
    }

    /**
     * Loads only consult and fill the cache between initCache and clearCache; while it is null
     * every loadUnit call parses its own arrays.
     */
    public static void initCache() {
        if (unitCache == null) {
            unitCache = new Hashtable();
        }
    }

    public static void clearCache() {
        unitCache = null;
    }

    /**
     * Builds a unit of template unitType at the given level by reading records of a short id and
     * short size until an id of -1; only section 2 is interpreted and the rest are skipped by
     * size. Any exception, including a truncated stream, returns null. The cache key packs type
     * above level: type 5, level 3 gives 5 << 8 | 3 = 1283, so level must fit in eight bits to
     * keep keys distinct.
     */
    public static Unit loadUnit(int unitId, int unitType, int level) {
        Unit unit = new Unit((byte) 3, 0, 0);
        unit.loadData(GameCore.templates[unitType]);
        unit.targetId = (short) unitId;
        unit.level = (byte) level;

        Unit cached = null;
        if (unitCache != null) {
            Integer key = new Integer((unitType << 8) | level);
            cached = (Unit) unitCache.get(key);
            if (cached == null) {
                unitCache.put(key, unit);
            }
        }

        try {
            DataInputStream stream = unit.openData();
            short sectionId;
            while ((sectionId = stream.readShort()) != -1) {
                short sectionSize = stream.readShort();

                switch (sectionId) {
                    case 2:
                        if (cached != null) {
                            unit.stats = cached.stats;
                            // The cached unit already holds these values, so the two bytes and two
                            // shorts (6 bytes) are skipped to keep the stream aligned.
                            stream.skip(6L);
                        } else {
                            unit.stats = new int[4];
                            unit.stats[0] = stream.readByte();
                            unit.stats[1] = stream.readByte();
                            unit.stats[2] = stream.readShort();
                            unit.stats[3] = stream.readShort();
                        }

                        // unlockMask is read for every unit, even on a cache hit, and decides
                        // which item slots think scores.
                        unit.unlockMask = stream.readShort();
                        if (cached != null) {
                            unit.baseValues = cached.baseValues;
                            unit.currentValues = cached.currentValues;
                            // Each value entry is a byte index, a short base and a byte per-level
                            // step, 4 bytes in all, hence count << 2.
                            stream.skip(stream.readShort() << 2);
                        } else {
                            unit.baseValues = new short[8];
                            // Non-player units alias currentValues to baseValues, since
                            // recalcStats only copies base into current values for objectType 2.
                            unit.currentValues = unit.baseValues;
                            int effectCount = stream.readShort();

                            while (--effectCount >= 0) {
                                // Arguments are read left to right, so an entry is index, base,
                                // per-level step; base 20 with step 3 at level 4 stores 32.
                                // setBaseValue recalculates stats after every entry.
                                unit.setBaseValue(stream.readByte(), stream.readShort() + stream.readByte() * level);
                            }
                        }

                        int effectListCount = stream.readShort();

                        // Skill entries are five bytes: required level, skill index and three
                        // bytes read and discarded. Skills at or below the unit's level set their
                        // bit in cooldownMask, and the cooldown array is created once one of them
                        // has a positive record field 14.
                        while (--effectListCount >= 0) {
                            byte effectLevel = stream.readByte();
                            byte effectSlot = stream.readByte();
                            stream.readByte();
                            stream.readByte();
                            stream.readByte();
                            if (effectLevel <= level) {
                                unit.cooldownMask |= 1 << effectSlot;
                                if (unit.cooldowns == null && RecordTable.get(effectSlot, 14) > 0) {
                                    unit.cooldowns = new int[4];
                                }
                            }
                        }

                        // For each unlocked skill the low nibble of record field 5 sets flag bits:
                        // 2 sets 0x8000000, and any nonzero value sets 0x4000000, the bit think
                        // requires before it scores skills.
                        if (unit.cooldownMask != 0) {
                            int mask = unit.cooldownMask;
                            int slot = 0;

                            while (mask != 0) {
                                if ((mask & 1) != 0) {
                                    switch (RecordTable.get(slot, 5) & 0xF) {
                                        case 2:
                                            unit.flags |= 0x8000000;
                                    }

                                    if ((RecordTable.get(slot, 5) & 0xF) != 0) {
                                        unit.flags |= 0x4000000;
                                    }
                                }

                                mask >>>= 1;
                                slot++;
                            }
                        }

                        // Equipment entries are three bytes, slot, effect id and varIndex, written
                        // into remap through setSlot.
                        int equipCount = stream.readShort();

                        while (--equipCount >= 0) {
                            unit.setSlot(stream.readByte(), stream.readByte(), stream.readByte());
                        }
                        break;
                    default:
                        stream.skip(sectionSize);
                }
            }

            stream.close();
            // Health stays equal to the maximum through every rescaling, so a loaded unit starts
            // full: 100 of 100 becomes 250 of 250 when the computed maximum is 250.
            unit.recalcStats();
        } catch (Exception e) {
            unit = null;
        }

        return unit;
    }

    /**
     * Sets the starting stance from the template's data byte: 2 gives stance 1, 3 gives stance 2
     * with state reset to 0, and think treats data byte 3 as unable to move. typeIndex 8 then
     * requests stance 15, which think's stance switch does nothing with.
     */
    public final void updateMode() {
        switch (getDataByte()) {
            case 2:
                setStance(1);
                break;
            case 3:
                setStance(2);
                setState((byte) 0);
        }

        switch (typeIndex) {
            case 8:
                setStance(15);
        }
    }

    /**
     * Non-player units roll their loot once, on first request, and keep returning the same Vector,
     * which applyDamage drops on death. Player units (objectType 2) get null here.
     */
    public final Vector getInventory() {
        if (objectType != 2) {
            if (inventory == null) {
                inventory = Tower.rollLoot(this, level, 1);
            }

            return inventory;
        }

        return null;
    }

    public final void setInventory(Vector inv) {
        inventory = inv;
    }

    /**
     * Returns 0 when no value array exists yet, so stat formulas treat such a unit as all zero
     * values.
     */
    public final int getCurrentValue(int index) {
        return currentValues == null ? 0 : currentValues[index];
    }

    public final int getBaseValue(int index) {
        return baseValues[index];
    }

    public final void setBaseValue(int index, int value) {
        baseValues[index] = (short) value;
        recalcStats();
    }

    /**
     * Speed from value 4: 100 + 10 per point, halved for an exhausted player, otherwise +50 in
     * state 5, +25 under timed effect type 1, then halved again by × 12 / 24. Value 2 in state 5
     * with effect 1 gives (120 + 50 + 25) × 12 / 24 = 97 with integer division.
     */
    public final int computeSpeed() {
        int speed = 100 + getCurrentValue(4) * 10;
        if (objectType == 2 && stamina == 0) {
            speed /= 2;
        } else if (state == 5) {
            speed += 50;
        }

        if (getCommandType() == 1) {
            speed += 25;
        }

        return (speed * 12) / 24;
    }

    /**
     * False while flag 0x2000 is set; queueEffect and recalcStats set it for timed effect type 4
     * and tickTimers clears it when that effect expires. think will not notice a hero who cannot
     * act.
     */
    private boolean canAct() {
        return (flags & 0x2000) == 0;
    }

    /**
     * Starts a skill against a target chosen by record field 6. Ignored while another skill or
     * item index is pending. With a target, the tile distance squared must not exceed the squared
     * field 17: range 3 accepts up to 9. A positive charge time in field 13 enters state 15 only
     * when RecordTable.applyAction agrees, and tickTimers finishes the charge; otherwise the
     * effect lands at once. The sound in field 4 plays in either case, even if the charge was
     * refused.
     */
    private void tryAction(int effectIndex, Unit targetUnit, boolean checkExisting) {
        if (targetIndex != -1) {
            return;
        }

        int targeting = RecordTable.get(effectIndex, 6);
        Unit resolvedTarget;
        switch (targeting) {
            // Targeting 6: a non-player refuses a target of another objectType but accepts null,
            // while the player always targets itself.
            case 6:
                if (objectType != 2) {
                    if (targetUnit != null && targetUnit.objectType != objectType) {
                        return;
                    }
                    resolvedTarget = targetUnit;
                    break;
                } else {
                    resolvedTarget = this;
                    break;
                }
            case 5:
                resolvedTarget = this;
                break;
            // Targeting 7 refuses a target of the unit's own objectType; any other value takes the
            // given target unchanged.
            case 7:
                if (targetUnit != null && targetUnit.objectType == objectType) {
                    return;
                }
                resolvedTarget = targetUnit;
                break;
            default:
                resolvedTarget = targetUnit;
        }

        if (resolvedTarget != null) {
            int range = RecordTable.get(effectIndex, 17);
            int maxDist = range * range;
            int dist = tileDistanceSq(resolvedTarget);
            if (dist > maxDist) {
                return;
            }
        }

        threshold = RecordTable.get(effectIndex, 13);
        if (threshold > 0) {
            if (RecordTable.applyAction(resolvedTarget, effectIndex)) {
                actionTimer = 0;
                targetIndex = effectIndex;
                setState((byte) 15);
                skillTarget = resolvedTarget;
            }
        } else {
            applyEffect(resolvedTarget, effectIndex);
        }

        int soundId = RecordTable.get(effectIndex, 4);
        if (soundId != -1) {
            SoundManager.playSoundIfAllowed(soundId);
        }
    }

    /**
     * Completes a skill: turns toward any other target, applies the effect and clears targetIndex
     * so a new action may start. A running cooldown is left alone; otherwise field 14 counts
     * seconds, so 3 becomes 3000 and clears after 30 steps of tickTimers. The cooldowns array has
     * four entries, so effectIndex must stay in 0–3.
     */
    private void applyEffect(Unit targetUnit, int effectIndex) {
        if (targetUnit != null && targetUnit != this) {
            facing = LevelLoader.directionTo(tileX, tileY, targetUnit.tileX, targetUnit.tileY);
        }

        RecordTable.applyEffect(this, targetUnit, effectIndex);
        if (!hasAnimFrames()) {
            setState((byte) 1);
        }

        targetIndex = -1;
        if (cooldowns == null) {
            cooldowns = new int[4];
        }

        if (cooldowns[effectIndex] == 0) {
            cooldowns[effectIndex] = RecordTable.get(effectIndex, 14) * 1000;
        }

        // Pause before the next skill: a fixed 500 for units without data, otherwise stats[3];
        // executeCommand and think wait for it to reach 0.
        if (data == null) {
            pauseTimer = 500;
        } else {
            pauseTimer = stats[3];
        }
    }

    public final boolean hasUnlock(int slot) {
        return (unlockMask & (1 << slot)) != 0;
    }

    /**
     * True while either a loaded round or a spare refill remains, so an empty magazine still
     * counts when a reload is possible.
     */
    public static boolean hasAmmo(int slot) {
        return ammo[slot] > 0 || reserve[slot] > 0;
    }

    public static int getAmmo(int slot) {
        return ammo[slot];
    }

    /**
     * Starts a reload only when none is pending, the item's field 11 magazine size exceeds 1 and a
     * spare exists. The wait is read from field 12 of lastSlot, and tickTimers refills lastSlot
     * when cooldown reaches 0, so the reload lands on the last used slot.
     */
    public final void tryReload(int slot) {
        if (slot != -1 && !reloadPending) {
            int maxAmmo = ObjectTable.get(slot, 11);
            if (maxAmmo > 1 && reserve[slot] > 0) {
                cooldown = ObjectTable.get(lastSlot, 12);
                reloadPending = true;
            }
        }
    }

    /**
     * The argument is not read; the call always switches to command 0 with no slot, which rebuilds
     * the slots from equipment.
     */
    public final void resetCommand(byte commandType) {
        applyCommand((byte) 0, -1);
    }

    /**
     * Selects what slot 0 of remap shows: 0 equipment, 2 a skill, 3 an item, while 1 passes on to
     * 2. For the player a missing slot is filled from lastSkill or lastSlot, or for items the
     * lowest unlocked slot, and the chosen slot is remembered. A command without a slot moves to
     * the next type modulo 4, so the chain 1, 2, 3, 0 ends at 0 at worst; each recursion level
     * updates lastCommand and ends with recalcStats.
     */
    public final void applyCommand(byte commandType, int slot) {
        if (objectType == 2) {
            lastCommand = commandType;
            if (slot == -1) {
                switch (commandType) {
                    case 2:
                        slot = lastSkill;
                        break;
                    case 3:
                        slot = lastSlot;
                        // With unlockMask 0b1100 and no previous item, slot 2 is picked as the
                        // lowest set bit.
                        if (slot == -1 && unlockMask != 0) {
                            for (int i = 0; i < 14; i++) {
                                if (RecordUtil.isBitSet(unlockMask, i)) {
                                    slot = i;
                                    break;
                                }
                            }
                        }
                }
            }

            if (slot != -1) {
                switch (commandType) {
                    case 2:
                        lastSkill = slot;
                        break;
                    case 3:
                        lastSlot = slot;
                }
            }
        }

        switch (commandType) {
            case 0:
                refreshSlots();
                break;
            case 1:
                applyCommand((byte) ((commandType + 1) % 4), slot);
                break;
            case 2:
                if (slot == -1) {
                    applyCommand((byte) ((commandType + 1) % 4), slot);
                    break;
                }

                // Record field 3 packs the effect id in the high byte and varIndex in the low
                // byte: 0x0305 puts effect 3, index 5 into slot 0.
                int effectVal = RecordTable.get(slot, 3);
                int effectL = (effectVal >> 8) & 0xFF;
                int effectA = effectVal & 0xFF;
                if (objectType == 2) {
                    GameCore.showMessage(Strings.getString(RecordTable.get(slot, 0)), 1);
                }

                refreshSlots();
                setSlot(0, effectL, effectA);
                break;
            case 3:
                if (slot == -1) {
                    applyCommand((byte) ((commandType + 1) % 4), slot);
                    break;
                }

                // Items use ObjectTable field 13 in the same packed form and fill both slot 0 and
                // slot 3.
                int slotVal = ObjectTable.get(slot, 13);
                int slotL = (slotVal >> 8) & 0xFF;
                int slotA = slotVal & 0xFF;
                if (objectType == 2) {
                    GameCore.showMessage(Strings.getString(ObjectTable.get(slot, 0)), 1);
                }

                refreshSlots();
                setSlot(0, slotL, slotA);
                setSlot(3, slotL, slotA);
        }

        recalcStats();
    }

    /**
     * Takes an item into the unit and returns whether it was used or stored. attributes[8] is the
     * item type, [10] the flag bits and [11] the script or item slot. Type 3 runs its script and
     * is never stored; types 5 and 6 go into the static ammo and reserve arrays; other types enter
     * inventory. On success a sound chosen by the lowest set bit of attributes[9] plays, and type
     * 2 reveals the area around the unit.
     */
    public final boolean addItem(Unit2 itemData) {
        boolean success = false;
        int itemFlags = itemData.attributes[10];
        int itemType = itemData.attributes[8];
        itemSwitch:
        switch (itemType) {
            case 3:
                ScriptVm.runScript(itemData.attributes[11], itemData);
                success = true;
                break;
            case 5:
            case 6:
                int scriptId = itemData.attributes[11];
                int maxAmmo = ObjectTable.get(scriptId, 11);
                boolean unlockAdded;
                // An empty magazine or a single-shot item adds a full load, refused once 99 are
                // held: field 11 of 1 with 98 held gives 99, and the next pickup is refused with
                // message 65633. Otherwise, with nine spares already, the pickup only refills the
                // magazine, refused if full; below nine it adds one spare.
                if (ammo[scriptId] == 0 || maxAmmo <= 1) {
                    if (ammo[scriptId] >= 99) {
                        GameCore.showText(Strings.getString(65633));
                        break;
                    }

                    ammo[scriptId] += maxAmmo;
                } else if (reserve[scriptId] >= 9) {
                    if (ammo[scriptId] == maxAmmo) {
                        GameCore.showText(Strings.getString(65633));
                        break;
                    }

                    ammo[scriptId] = maxAmmo;
                } else {
                    reserve[scriptId]++;
                }

                // Type 5 also unlocks the slot, and the first time it is unlocked the slot becomes
                // the current item through applyCommand(3).
                if (itemType == 5) {
                    unlockAdded = !RecordUtil.isBitSet(unlockMask, scriptId);
                    unlockMask |= 1 << scriptId;
                    if (unlockAdded) {
                        applyCommand((byte) 3, scriptId);
                    }
                }

                success = true;
                break;
            default:
                // Flag 64 refuses a second copy of the same id outright.
                if ((itemFlags & 64) != 0) {
                    for (int i = inventory.size(); --i >= 0; ) {
                        Unit2 existing = (Unit2) inventory.elementAt(i);
                        if (existing.id == itemData.id) {
                            return false;
                        }
                    }
                }

                // attributes[7] groups items: an item with a group replaces any carried item of
                // the same group but a different id.
                if (itemData.attributes[7] != -1) {
                    for (int i = inventory.size(); --i >= 0; ) {
                        Unit2 existing = (Unit2) inventory.elementAt(i);
                        if (existing.attributes[7] == itemData.attributes[7] && existing.id != itemData.id) {
                            inventory.removeElementAt(i);
                        }
                    }
                }

                // Flag 1 stacks up to 50 per entry. If the whole count fits, the item merges and
                // the method succeeds without adding an entry; otherwise full stacks are topped up
                // and the rest continues. Carrying 45 and picking up 10 sets the stack to 50 and
                // leaves 5, which becomes a new entry if fewer than 100 are carried.
                if ((itemFlags & 1) != 0) {
                    for (int i = inventory.size(); --i >= 0; ) {
                        Unit2 existing = (Unit2) inventory.elementAt(i);
                        if (existing.id == itemData.id) {
                            if (existing.count + itemData.count <= 50) {
                                existing.count += itemData.count;
                                success = true;
                                break itemSwitch;
                            }

                            itemData.count -= 50 - existing.count;
                            existing.count = 50;
                        }
                    }
                }

                // At 100 entries the item is refused and success stays false, though a stack
                // topped up above keeps its added count.
                if (inventory.size() < 100) {
                    inventory.addElement(itemData);
                    success = true;
                }
        }

        if (success) {
            SoundManager.playSoundIfAllowed(Records.recordField(Records.lowestSetBit(itemData.attributes[9]), 1));
            switch (itemData.attributes[8]) {
                case 2:
                    LevelLoader.revealArea(tileX, tileY);
            }
        }

        return success;
    }

    /**
     * Writes one remap entry as (effectId << 8) | varIndex, each masked to 8 bits, creating the
     * five entries as -1 on first use. Effect -1 with index 0 stores 0xFF00, read back as short
     * -256. rebuildAnimData runs after every write.
     */
    private void setSlot(int slot, int effectId, int varIndex) {
        if (remap == null) {
            remap = new short[5];
            for (int i = 5; --i >= 0; ) {
                remap[i] = -1;
            }
        }

        remap[slot] = (short) (((effectId & 0xFF) << 8) | (varIndex & 0xFF));
        rebuildAnimData();
    }

    /**
     * Rebuilds all five remap entries from equipment attribute 6, an empty slot giving effect -1.
     * For the player, slot 0 shows the last command instead: nothing for 1, the last skill's field
     * 3 for 2, the last item's field 13 for 3, but only when equipment[0] is present. Without an
     * equipment array nothing changes.
     */
    private void refreshSlots() {
        if (equipment == null) {
            return;
        }

        for (int i = 5; --i >= 0; ) {
            int effectVal = -1;
            if (equipment[i] != null) {
                effectVal = equipment[i].attributes[6];
                if (objectType == 2) {
                    switch (i) {
                        case 0:
                            switch (lastCommand) {
                                case 1:
                                    effectVal = -1;
                                    break;
                                case 2:
                                    effectVal = -1;
                                    if (lastSkill != -1) {
                                        effectVal = RecordTable.get(lastSkill, 3);
                                    }
                                    break;
                                case 3:
                                    effectVal = -1;
                                    if (lastSlot != -1) {
                                        effectVal = ObjectTable.get(lastSlot, 13);
                                    }
                            }
                    }
                }
            }

            if (effectVal == -1) {
                setSlot(i, -1, 0);
            } else {
                setSlot(i, (effectVal >> 8) & 0xFF, effectVal & 0xFF);
            }
        }

        rebuildAnimData();
    }

    /**
     * For the player, current values are reset to base values and active timed effects re-set flag
     * 0x2000 for type 4. maxHealth is 10 × value 2 + 10 × value 3 + value 7, plus 2 per level
     * above 1 for the player: 3, 2, 40 at level 5 gives 98. Health keeps its ratio in integer
     * steps: 50 of 100 becomes 50 × 1000 / 100 × 98 / 1000 = 49 of 98, and a previous maximum of 0
     * means start full.
     */
    public final void recalcStats() {
        int i;
        if (objectType == 2) {
            if (currentValues == null) {
                currentValues = new short[8];
            }

            for (i = currentValues.length; --i >= 0; ) {
                currentValues[i] = baseValues[i];
            }

            short[] cumulativeDelta = new short[8];
            System.arraycopy(currentValues, 0, cumulativeDelta, 0, 8);
            if (commands != null) {
                i = commands.length;

                while ((i -= 6) >= 0) {
                    if (commands[i] == 0) {
                        switch (commands[i + 1]) {
                            case 4:
                                flags |= 0x2000;
                        }
                    }
                }
            }
        }

        short newMaxHealth = 0;
        newMaxHealth = (short) (newMaxHealth + 10 * getCurrentValue(2) + 10 * getCurrentValue(3) + 1 * getCurrentValue(7));
        if (objectType == 2) {
            newMaxHealth += 2 * (level - 1);
        }

        if (newMaxHealth != maxHealth) {
            if (maxHealth == 0) {
                health = maxHealth = newMaxHealth;
            } else {
                health = (short) (health * 1000 / maxHealth * newMaxHealth / 1000);
                maxHealth = newMaxHealth;
            }
        }

        if (objectType == 2) {
            // The player's stamina maximum is 100 + 20 × value 6 and rescales the static stamina
            // the same way as health.
            short newMaxStamina = (short) (100 + 20 * getCurrentValue(6));
            if (newMaxStamina != maxStamina) {
                if (maxStamina == 0) {
                    maxStamina = newMaxStamina;
                    stamina = newMaxStamina;
                } else {
                    stamina = (short) (stamina * 1000 / maxStamina * newMaxStamina / 1000);
                    maxStamina = newMaxStamina;
                }
            }
        }
    }

    /**
     * Starts walking unless already in state 4, 5 or 18, faces along the larger axis of the step
     * (ties go vertical, a zero step keeps the facing), then attempts the move. Facing 0 is
     * negative y, 1 positive x, 2 positive y, 3 negative x. Returns tryMove's result, which think
     * uses to give up a path.
     */
    private boolean moveBy(int deltaX, int deltaY) {
        switch (state) {
            case 4:
            case 5:
            case 18:
                break;
            default:
                setState((byte) 4);
        }

        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX < 0) {
                setFacing((byte) 3);
            } else if (deltaX > 0) {
                setFacing((byte) 1);
            }
        } else if (deltaY < 0) {
            setFacing((byte) 0);
        } else if (deltaY > 0) {
            setFacing((byte) 2);
        }

        return tryMove(deltaX, deltaY);
    }

    /**
     * Takes the same relative step as moveBy, passed unchanged to tryMove; updateFacing false
     * keeps the current facing.
     */
    public final boolean moveTo(int newX, int newY, boolean updateFacing) {
        switch (state) {
            case 4:
            case 5:
            case 18:
                break;
            default:
                setState((byte) 4);
        }

        if (updateFacing) {
            if (Math.abs(newX) > Math.abs(newY)) {
                if (newX < 0) {
                    setFacing((byte) 3);
                } else if (newX > 0) {
                    setFacing((byte) 1);
                }
            } else if (newY < 0) {
                setFacing((byte) 0);
            } else if (newY > 0) {
                setFacing((byte) 2);
            }
        }

        return tryMove(newX, newY);
    }

    /**
     * Begins command 2 (skill) or 3 (item) only in states 1, 4 or 6; command 1 just switches to
     * command 0. Each accepted call costs the player one stamina, floored at 0. A non-player must
     * name its slot, while the player falls back to the last skill or item. Every path ends in the
     * default branch, so the result is false even after an action starts.
     */
    public final boolean executeCommand(int commandType, int slot) {
        switch (state) {
            case 1:
            case 4:
            case 6:
                if (objectType == 2) {
                    stamina--;
                    if (stamina < 0) {
                        stamina = 0;
                    }
                }

                switch (commandType) {
                    case 1:
                        applyCommand((byte) 0, -1);
                        break;
                    case 2:
                        if (pauseTimer == 0) {
                            if (slot == -1) {
                                if (objectType != 2) {
                                    return false;
                                }

                                slot = lastSkill;
                            }

                            if (slot != -1) {
                                tryAction(slot, null, true);
                            } else if (objectType == 2) {
                                applyCommand((byte) 0, -1);
                                executeCommand(0, -1);
                            }
                        }
                        break;
                    case 3:
                        if (cooldown == 0) {
                            if (slot == -1) {
                                if (objectType != 2) {
                                    return false;
                                }

                                slot = lastSlot;
                            }

                            if (cooldown <= 0) {
                                // Items with a positive field 11 use rounds for the player: an
                                // empty magazine asks for a reload and starts nothing, and the
                                // shot that empties it calls EventFlags.markDirty.
                                if (objectType == 2 && ObjectTable.get(slot, 11) > 0) {
                                    if (ammo[slot] <= 0) {
                                        if (reserve[slot] > 0) {
                                            tryReload(slot);
                                        }

                                        return false;
                                    }

                                    ammo[slot]--;
                                    if (ammo[slot] == 0) {
                                        EventFlags.markDirty();
                                    }
                                }

                                // Field 2 of 0 or 1 plays sound field 14 and enters state 11,
                                // where tickTimers builds a hit box; any other value enters state
                                // 14, where tickTimers calls fireWeapon. Field 4 sets both the
                                // action time and the wait before the next item.
                                switch (ObjectTable.get(slot, 2)) {
                                    case 0:
                                        setState((byte) 11);
                                        SoundManager.playSoundIfAllowed(ObjectTable.get(slot, 14));
                                        break;
                                    case 1:
                                        setState((byte) 11);
                                        SoundManager.playSoundIfAllowed(ObjectTable.get(slot, 14));
                                        break;
                                    default:
                                        setState((byte) 14);
                                }

                                actionTimer = ObjectTable.get(slot, 4);
                                targetIndex = slot;
                                cooldown = actionTimer;
                            }
                        }
                }
            default:
                return false;
        }
    }

    /**
     * Units without data report a fixed 500; others report stats[2].
     */
    public final int getExperience() {
        return data == null ? 500 : stats[2];
    }

    /**
     * Writes the effect into the first of three six-short entries, replacing whatever is there;
     * the -1 free markers are set only when the array is created. Remaining time keeps the
     * sub-1000 part of the old value: 2300 left plus a new 5000 gives 5300, and the initial time
     * copies it. param1 and param2 are not stored, and targetUnitId is stored as the effect type.
     * Type 4 sets the no-action flag at once and calls GameCore.armUnits.
     */
    public final void queueEffect(int effectId, int targetUnitId, int duration, int param1, int param2) {
        if (commands == null) {
            commands = new short[18];

            for (int i = 0; i < commands.length; i += 6) {
                commands[i] = -1;
            }
        }

        commands[0] = 0;
        commands[1] = (short) targetUnitId;
        commands[2] = (short) (duration + commands[2] % 1000);
        commands[4] = 0;
        commands[5] = 0;
        commands[3] = commands[2];
        switch (targetUnitId) {
            case 4:
                flags |= 0x2000;
                GameCore.armUnits();
        }

        recalcStats();
    }

    /**
     * Type of the first timed effect while time remains, else -1. Type 0 boosts an attacker's
     * damage, 1 adds speed, 2 boosts regeneration and 3 blocks all damage.
     */
    private int getCommandType() {
        return commands != null && commands[2] > 0 ? commands[1] : -1;
    }

    /**
     * Returns the damage after scaling, even when it exceeded the remaining health. Nothing is
     * taken on screen 1 or under timed effect 3. Effect ids 3 and 4 scale by 100 + 25 × the
     * attacker's value 0, plus 25 if the attacker has effect 0: value 2 gives 150, then 175, so 20
     * becomes 35.
     */
    public final int applyDamage(Unit attacker, int damage, int effectId) {
        if (HG.getScreenId() == 1) {
            return 0;
        }

        if (getCommandType() == 3) {
            return 0;
        }

        switch (effectId) {
            case 3:
            case 4:
                int boostMultiplier = 100 + 25 * attacker.getCurrentValue(0);
                if (attacker.getCommandType() == 0) {
                    boostMultiplier += 25;
                }

                damage = damage * boostMultiplier / 100;
                break;
        }

        if (damage > 0) {
            health -= damage;
            // At zero health timed effects are dropped. The player enters state 10 and screen 3;
            // other units fire event 2, are re-added as type 12 if that leaves them in state 10,
            // and drop their rolled loot as a kind-7 Tower at their tile.
            if (health <= 0) {
                health = 0;
                commands = null;
                if (objectType == 2) {
                    setState((byte) 10);
                    HG.setScreen(3);
                    GameCore.armUnits();
                } else {
                    fireEvent(2);
                    if (state == 10) {
                        GameCore.removeUnit(this);
                        GameCore.addUnit(this);
                        setType((byte) 12);
                    }

                    Vector drops = getInventory();
                    if (drops != null && drops.size() > 0) {
                        Tower dropped = new Tower(tileX, tileY, drops);
                        dropped.applyKind(7);
                        GameCore.addObject(dropped);
                    }
                }
            } else {
                SoundManager.playSoundIfAllowed(GameCore.getObjectField(typeIndex, 14));
                // A surviving player loses 5 stamina. Other units without flag 0x10000000 turn
                // from stance 1 or 2 to stance 6, and below 15% health switch to stance 7 or, one
                // time in four, stance 8: 14 of 100 gives 14, which qualifies, while 15 does not.
                if (objectType == 2) {
                    stamina -= 5;
                    if (stamina < 0) {
                        stamina = 0;
                    }
                } else if ((flags & 0x10000000) == 0) {
                    switch (stance) {
                        case 1:
                        case 2:
                            setStance(6);
                    }

                    if (health * 100 / maxHealth < 15) {
                        setStance(RecordUtil.randomBelow(4) == 0 ? 8 : 7);
                    }
                }

                // Effect id 2 also stuns for 2000, i.e. 20 steps of tickTimers.
                switch (effectId) {
                    case 2:
                        delayAction(2000);
                }
            }
        }

        return damage;
    }

    /**
     * State 9 counts down in tickTimers and makes think skip the unit; zero or negative durations
     * change nothing.
     */
    public final void delayAction(int duration) {
        if (duration > 0) {
            setState((byte) 9);
            actionTimer = duration;
        }
    }

    /**
     * Advances one 100 ms step: first the state-specific action, then timed effects, skill
     * cooldowns, the item cooldown with any pending reload, and the skill pause, in that order.
     */
    public final void tickTimers() {
        switch (state) {
            case 4:
            case 5:
            case 18:
                // An unchanged position since the last step ends walking. The stored position is
                // refreshed afterwards in every case, so the next step compares against this one.
                if (lastX == posX && lastY == posY) {
                    setState((byte) 1);
                } else if (objectType == 2) {
                    // Zones are only rechecked once the unit crosses into another region
                    if (LevelLoader.regionX(LevelLoader.pixelToTileX(lastX)) != LevelLoader.regionX(tileX)
                            || LevelLoader.regionY(LevelLoader.pixelToTileY(lastY)) != LevelLoader.regionY(tileY)) {
                        LevelLoader.revealArea(tileX, tileY);
                        int[][] zoneData = (int[][]) LevelLoader.levels[LevelLoader.currentLevel][8];
                        if (zoneData != null) {
                            // Zone cells are centred on multiples of the cell width w =
                            // LevelLoader.stats[8], offset by one: with w = 10, tile 4 gives (4 -
                            // 5) / 10 + 1 = 1 because Java truncates toward zero, and tile 15
                            // gives 2.
                            int currentCol = (tileX - LevelLoader.stats[8] / 2) / LevelLoader.stats[8] + 1;
                            int currentRow = (tileY - LevelLoader.stats[9] / 2) / LevelLoader.stats[9] + 1;
                            int previousCol = (LevelLoader.pixelToTileX(lastX) - LevelLoader.stats[8] / 2) / LevelLoader.stats[8] + 1;
                            int previousRow = (LevelLoader.pixelToTileY(lastY) - LevelLoader.stats[9] / 2) / LevelLoader.stats[9] + 1;
                            // Bits 24–27 give a band whose string, id 65552 + band, is shown when
                            // it changes, except when the previous position is 0; a change in bits
                            // 20–23 calls markAllSeen.
                            int currentBand = (zoneData[currentRow][currentCol] & 0x0F000000) >> 24;
                            int previousBand = (zoneData[previousRow][previousCol] & 0x0F000000) >> 24;
                            int currentMid = zoneData[currentRow][currentCol] & 0x00F00000;
                            int previousMid = zoneData[previousRow][previousCol] & 0x00F00000;
                            if (currentBand != previousBand && lastX != 0 && lastY != 0) {
                                GameCore.showText(Strings.getString(currentBand + 65552));
                            }

                            if (currentMid != previousMid) {
                                LevelLoader.markAllSeen();
                            }
                        }
                    }
                }

                lastX = posX;
                lastY = posY;
                break;
            case 9:
                actionTimer -= 100;
                if (actionTimer <= 0) {
                    actionTimer = 0;
                    setState((byte) 1);
                }
                break;
            case 11:
            case 12: {
                int previousTimer = actionTimer;
                // The hit lands once, on the step where the timer crosses hitTime, the item's
                // field 4 minus the per-type delay: with 600 and 200 the timer goes 600, 500, 400,
                // and the crossing at 400 triggers the hit.
                int hitTime = ObjectTable.get(targetIndex, 4) - GameCore.getDelayForBit(typeIndex, targetIndex, 1);
                actionTimer -= 100;
                if (actionTimer <= 0) {
                    actionTimer = 0;
                    setState((byte) 1);
                } else if (actionTimer <= hitTime && previousTimer > hitTime) {
                    // Reach fields 8 and 9 are in tiles of 192 units. The box starts one tile
                    // square around the unit and is stretched along the facing: facing 1 with
                    // reach 1 to 2 spans posX + 192 to posX + 384 and posY ± 96.
                    int minReach = ObjectTable.get(targetIndex, 8) * 192;
                    int maxReach = ObjectTable.get(targetIndex, 9) * 192;
                    int top = posY - 96;
                    int left = posX - 96;
                    int right = posX + 96;
                    int bottom = posY + 96;
                    switch (facing) {
                        case 0:
                            top = posY - maxReach;
                            bottom = posY - minReach;
                            break;
                        case 1:
                            left = posX + minReach;
                            right = posX + maxReach;
                            break;
                        case 2:
                            top = posY + minReach;
                            bottom = posY + maxReach;
                            break;
                        case 3:
                            left = posX - maxReach;
                            right = posX - minReach;
                    }

                    int sizeX;
                    // An attack actor is spawned only when collideAll returns false and the lookup
                    // gives a size; lookup values are shifted left by 4 for power and offsets.
                    if (!GameCore.collideAll(this, 3, left, top, right, bottom)
                            && (sizeX = GameCore.lookupField(typeIndex, targetIndex, facing, 3)) != -1) {
                        int sizeY = GameCore.lookupField(typeIndex, targetIndex, facing, 4);
                        GameActor attack = new GameActor((byte) 11);
                        attack.setAnimation(sizeX, sizeY);
                        attack.power = GameCore.lookupField(typeIndex, targetIndex, facing, 2) << 4;
                        attack.setPosition(this.posX + (GameCore.lookupField(typeIndex, targetIndex, facing, 0) << 4),
                                this.posY + (GameCore.lookupField(typeIndex, targetIndex, facing, 1) << 4));
                        GameCore.addObject(attack);
                    }
                }
                break;
            }
            // State 13 only runs down its timer back to state 1.
            case 13: {
                int previousTimer = actionTimer;
                actionTimer -= 100;
                if (actionTimer <= 0) {
                    actionTimer = 0;
                    setState((byte) 1);
                } else if (actionTimer <= 300 && previousTimer > 300) {
                }
                break;
            }
            case 14: {
                int previousTimer = actionTimer;
                int hitTime = ObjectTable.get(targetIndex, 4) - GameCore.getDelayForBit(typeIndex, targetIndex, 1);
                actionTimer -= 100;
                if (actionTimer <= 0) {
                    actionTimer = 0;
                    setState((byte) 1);
                } else if (actionTimer <= hitTime && previousTimer > hitTime) {
                    // Ranged items fire once at the same hitTime crossing, aimed at linked when it
                    // is a Unit, otherwise at null.
                    ObjectTable.fireWeapon(this, linked instanceof Unit ? (Unit) linked : null, targetIndex);
                }
                break;
            }
            // Charging a skill: leaving range or failing checkTarget cancels it, otherwise each
            // step adds 100 until threshold, so 700 fires on the seventh step through applyEffect.
            // Without a pending index the state ends once the animation has no frames.
            case 15:
                if (targetIndex != -1) {
                    int range = RecordTable.get(targetIndex, 17) * 192;
                    if (skillTarget != null && distanceSq(skillTarget) > range * range) {
                        setState((byte) 1);
                    } else if (!RecordTable.checkTarget(this, (Unit) linked, targetIndex)) {
                        setState((byte) 1);
                        targetIndex = -1;
                    } else {
                        actionTimer += 100;
                        if (actionTimer >= threshold) {
                            applyEffect(skillTarget, targetIndex);
                        }
                    }
                } else if (!hasAnimFrames()) {
                    setState((byte) 1);
                }
        }

        // Each active entry loses 100 and is freed at 0. Expiry of type 1 empties stamina, type 3
        // empties stamina and halves health, type 4 clears the no-action flag; stats are then
        // recomputed.
        if (commands != null) {
            int index = commands.length;

            while ((index -= 6) >= 0) {
                if (commands[index] != -1) {
                    short type = commands[index];
                    commands[index + 2] -= 100;
                    if (commands[index + 2] <= 0) {
                        commands[index + 2] = 0;
                        commands[index] = -1;
                        if (type == 0) {
                            switch (commands[index + 1]) {
                                case 1:
                                    stamina = 0;
                                    break;
                                case 3:
                                    stamina = 0;
                                    health /= 2;
                                    break;
                                case 4:
                                    flags &= ~0x2000;
                            }

                            recalcStats();
                        }
                    }
                }
            }
        }

        // Only skills in cooldownMask count down. When one becomes ready while an objectType 3
        // unit approaches in stance 5, the approach limit in timer grows to that skill's squared
        // range: range 3 gives 576 squared, 331776.
        if (cooldowns != null) {
            int mask = cooldownMask;

            for (int i = 0; mask != 0; i++) {
                if ((mask & 1) != 0 && cooldowns[i] > 0) {
                    cooldowns[i] -= 100;
                    if (cooldowns[i] <= 0) {
                        cooldowns[i] = 0;
                        if (objectType == 3 && stance == 5) {
                            int range = RecordTable.get(i, 17) * 192;
                            int maxDist = range * range;
                            if (maxDist > timer) {
                                timer = maxDist;
                            }
                        }
                    }
                }

                mask >>>= 1;
            }
        }

        // A pending player reload completes here, refilling lastSlot to its field 11 size and
        // spending one spare.
        if (cooldown != 0) {
            cooldown -= 100;
            if (cooldown <= 0) {
                cooldown = 0;
                if (reloadPending && objectType == 2) {
                    reloadPending = false;
                    int maxAmmo = ObjectTable.get(lastSlot, 11);
                    if (maxAmmo > 1 && reserve[lastSlot] > 0) {
                        ammo[lastSlot] = maxAmmo;
                        reserve[lastSlot]--;
                    }
                }
            }
        }

        if (pauseTimer != 0) {
            pauseTimer -= 100;
            if (pauseTimer < 0) {
                pauseTimer = 0;
            }
        }
    }

    /**
     * Every 50th call (5000 / 100) heals 1 + value 5 and restores 6 + 4 × value 6 stamina, plus 5
     * and 15 under timed effect 2, both capped at the maximum: value 5 of 2 while resting heals 8.
     * State 5 costs one stamina per call and drops back to walking once it would go below 0.
     * tickTimer is static, so all units share one countdown.
     */
    public final void regenerate() {
        tickTimer -= 100;
        if (tickTimer <= 0) {
            tickTimer = 5000;
            boolean isResting = getCommandType() == 2;
            health = (short) (health + 1 + 1 * getCurrentValue(5) + (isResting ? 5 : 0));
            if (health > maxHealth) {
                health = maxHealth;
            }

            if (stamina < maxStamina) {
                stamina += 6 + 4 * getCurrentValue(6) + (isResting ? 15 : 0);
                if (stamina > maxStamina) {
                    stamina = maxStamina;
                }
            }
        }

        switch (state) {
            case 5:
                stamina--;
                if (stamina < 0) {
                    stamina = 0;
                    setState((byte) 4);
                }
        }
    }

    /**
     * Ignored in states 2 and 3 and when the stance is unchanged. Leaving stance 2 sets state 2;
     * entering 1, 4 or 7 clears the stored point in pendingSprite and timer so think picks fresh
     * values; entering 2 sets state 3, which then blocks further changes until the state moves
     * elsewhere.
     */
    public final void setStance(int newStance) {
        switch (state) {
            case 2:
            case 3:
                break;
            default:
                if (newStance != stance) {
                    switch (stance) {
                        case 2:
                            setState((byte) 2);
                    }

                    switch (newStance) {
                        case 1:
                        case 4:
                        case 7:
                            timer = -1;
                            pendingSprite = -1;
                            break;
                        case 2:
                            setState((byte) 3);
                    }

                    stance = (byte) newStance;
                }
        }
    }

    /**
     * Runs the AI for one step unless stunned (state 9) or on screen 1. timer and pendingSprite
     * change meaning per stance: wander target in stances 1–2, maximum and minimum squared
     * distance in 5 and 10, flee step in 7, shot countdown in pendingSprite in 9. Stances 6 and 8,
     * and approaches that come in range, fall through to the decision block that scores skills and
     * items.
     */
    public final void think() {
        if (state != 9 && HG.getScreenId() != 1) {
            int distToPlayer = distanceSq(GameCore.hero);
            boolean canMove = getDataByte() != 3;
            switch (stance) {
                case 1:
                case 2: {
                    if (actionTimer > 0) {
                        actionTimer -= 100;
                        return;
                    }

                    // Noticing needs an objectType 3 unit, the hero within stats[0] tiles, alive
                    // and able to act, a roll below stats[1] and line of sight; the next think
                    // then decides an attack from stance 6.
                    int sightRange = stats[0] * 192;
                    if (objectType == 3 && distToPlayer < sightRange * sightRange && GameCore.hero.state != 10
                            && GameCore.hero.canAct() && RecordUtil.randomBelow(100) < stats[1]
                            && LevelLoader.hasLineOfSight(tileX, tileY, GameCore.hero.tileX, GameCore.hero.tileY)) {
                        int soundId = GameCore.getObjectField(typeIndex, 11);
                        if (soundId != -1) {
                            SoundManager.playSoundIfAllowed(soundId);
                        }

                        setStance(6);
                        return;
                    }

                    if (canMove) {
                        // Wander towards the stored point, or pick a new one
                        if (pendingSprite != -1 && timer != -1) {
                            int dx = pendingSprite - posX;
                            int dy = timer - posY;
                            // Steps left = distance × 10 / 192: 960 units away gives 50, so each
                            // call moves a fiftieth of the remaining vector. 0 means arrived,
                            // followed by a 500–1500 pause.
                            int steps = RecordUtil.isqrt(dx * dx + dy * dy) * 1000 / 100 / 192;
                            if (steps == 0) {
                                timer = -1;
                                pendingSprite = -1;
                                actionTimer = RecordUtil.randomRange(500, 1500);
                                setStance(1);
                                return;
                            }

                            if (!moveBy(dx / steps, dy / steps)) {
                                timer = -1;
                                pendingSprite = -1;
                                setStance(1);
                            }
                            return;
                        }

                        // A new point lies 0–4 tiles in a random direction, clamped to the map; a
                        // blocked point is dropped and another is tried on a later call.
                        int dir = RecordUtil.randomBelow(4);
                        int distance = RecordUtil.randomBelow(5);
                        pendingSprite = tileX + distance * LevelLoader.dxForDir(dir);
                        timer = tileY + distance * LevelLoader.dyForDir(dir);
                        if (pendingSprite >= LevelLoader.mapWidth) {
                            pendingSprite = LevelLoader.mapWidth - 1;
                        } else if (pendingSprite < 0) {
                            pendingSprite = 0;
                        }

                        if (timer >= LevelLoader.mapHeight) {
                            timer = LevelLoader.mapHeight - 1;
                        } else if (timer < 0) {
                            timer = 0;
                        }

                        if (!LevelLoader.isBlocking(pendingSprite, timer)) {
                            pendingSprite = LevelLoader.snapX(pendingSprite);
                            timer = LevelLoader.snapY(timer);
                            setState((byte) 4);
                            return;
                        }

                        timer = -1;
                        pendingSprite = -1;
                        return;
                    }
                    return;
                }
                case 5:
                case 10: {
                    // Approach: farther than the maximum minus one tile squared (36864 = 192²) it
                    // paths toward linked; a blocked direct step without sight, or a step away
                    // with the hero beyond sight range, gives up to stance 1. Closer than the
                    // minimum it backs off one speed step if the tile behind is free; in between
                    // it only turns to face.
                    int distToLinked = linked == GameCore.hero ? distToPlayer : linked.distanceSq(this);
                    if (canMove) {
                        if (distToLinked > timer - 36864) {
                            switch (findBestDirection(linked.posX, linked.posY, false)) {
                                case 2:
                                    if (!LevelLoader.hasLineOfSight(tileX, tileY, linked.tileX, linked.tileY)) {
                                        setStance(1);
                                    }
                                    break;
                                case 3:
                                    int maxDist = stats[0] * 192;
                                    if (distToPlayer > maxDist * maxDist) {
                                        setStance(1);
                                    }
                            }
                        } else if (distToLinked < pendingSprite) {
                            int moveDir = (LevelLoader.directionTo(posX, posY, linked.posX, linked.posY) + 2) % 4;
                            int dx = LevelLoader.dxForDir(moveDir);
                            int dy = LevelLoader.dyForDir(moveDir);
                            int speed = computeSpeed();
                            if (!LevelLoader.isBlocking(tileX + dx, tileY + dy)) {
                                moveBy(speed * dx, speed * dy);
                            }
                        } else {
                            setFacing(LevelLoader.directionTo(posX, posY, linked.posX, linked.posY));
                        }
                    } else {
                        // A stationary unit returns to stance 2 once linked is more than one tile
                        // beyond its sight range.
                        int maxDist = stats[0] * 192 + 192;
                        if (distToLinked > maxDist * maxDist) {
                            setStance(2);
                        }
                    }

                    // Within the maximum, and for stance 10 only after the item cooldown has run
                    // out, the unit enters stance 6 and falls through to choose an attack.
                    if (distToLinked <= timer && (stance != 10 || cooldown <= 0)) {
                        setStance(6);
                        break;
                    }
                    return;
                }
                case 6:
                case 8:
                    break;
                case 7:
                    // Fleeing stops once the squared distance to the hero exceeds 225. The step is
                    // chosen once, three quarters of speed directly away, or stance 8 if that tile
                    // is blocked, then repeated each call until a move fails.
                    if (distToPlayer > 225) {
                        setStance(1);
                        return;
                    }

                    if (pendingSprite == -1 && timer == -1) {
                        int fleeSpeed = (computeSpeed() * 3) / 4;
                        int dirToPlayer = LevelLoader.directionTo(tileX, tileY, GameCore.hero.tileX, GameCore.hero.tileY);
                        dirToPlayer += 2;
                        int fleeDir = dirToPlayer % 4;
                        if (LevelLoader.isBlocking(tileX + LevelLoader.dxForDir(fleeDir), tileY + LevelLoader.dyForDir(fleeDir))) {
                            setStance(8);
                            return;
                        }

                        pendingSprite = fleeSpeed * LevelLoader.dxForDir(fleeDir);
                        timer = fleeSpeed * LevelLoader.dyForDir(fleeDir);
                        return;
                    }

                    if (!moveBy(pendingSprite, timer)) {
                        setStance(1);
                    }
                    return;
                case 9:
                    // After a multi-shot item, pendingSprite counts down the burst time; at zero
                    // the unit waits field 12 before its next item and approaches in stance 10
                    // with the item's reach. Meanwhile it keeps firing while linked is visible and
                    // within field 9 tiles, otherwise it approaches in stance 5.
                    pendingSprite -= 100;
                    if (pendingSprite <= 0) {
                        cooldown = ObjectTable.get(targetIndex, 12);
                        setStance(10);
                        timer = ObjectTable.get(targetIndex, 9) * 192;
                        timer *= timer;
                        pendingSprite = ObjectTable.get(targetIndex, 8) * 192;
                        pendingSprite *= pendingSprite;
                        return;
                    }

                    if (LevelLoader.hasLineOfSight(tileX, tileY, linked.tileX, linked.tileY)
                            && tileDistanceSq(linked) < RecordUtil.square(ObjectTable.get(targetIndex, 9))) {
                        setFacing(LevelLoader.directionTo(posX, posY, linked.posX, linked.posY));
                        executeCommand(3, targetIndex);
                        return;
                    }

                    timer = ObjectTable.get(targetIndex, 9) * 192;
                    timer *= timer;
                    pendingSprite = ObjectTable.get(targetIndex, 8) * 192;
                    pendingSprite *= pendingSprite;
                    setStance(5);
                    return;
                case 11:
                    // Dash: moves by pushX and pushY each call, and hitting something ends it with
                    // a 2500 stun. Once the hero is farther than at the start of the call, the
                    // unit has passed and slows down in stance 12.
                    if (!tryMove(pushX, pushY)) {
                        setStance(1);
                        delayAction(2500);
                    }

                    if (GameCore.hero.distanceSq(this) > distToPlayer) {
                        setStance(12);
                        return;
                    }
                    return;
                case 12:
                    if (!tryMove(pushX, pushY)) {
                        setStance(1);
                        delayAction(2500);
                    }

                    // Each call halves pushX, and pushY only if pushX stayed nonzero; the dash
                    // continues while both are nonzero. Push (3, 8) becomes (1, 4) and continues,
                    // then pushX reaches 0 and the stance ends with pushY left at 4.
                    if ((pushX /= 2) != 0 && (pushY /= 2) != 0) {
                        return;
                    }

                    setStance(1);
                    return;
                default:
                    return;
            }

            // Decision block, used only in states 1 and 4. bestMaxDist starts at 82944, 288
            // squared, and bestValue at -1, so a score of 0 still wins.
            int bestEffect = -1;
            int bestTarget = -1;
            int bestMinDist = 0;
            int bestMaxDist = 82944;
            int bestValue = -1;
            int bestDistance = distToPlayer;
            Unit bestTargetUnit = GameCore.hero;
            switch (state) {
                case 1:
                case 4: {
                    // The health ratio splits into aggression and caution, shifted by stats[1]:
                    // 40% health gives 40 and 60; stats[1] 75 gives +50, moving 60 × 50 / 100 = 30
                    // to aggression (70 and 30); stats[1] 25 gives -50, moving 40 × 50 / 100 = 20
                    // to caution (20 and 80).
                    int healthRatio = health * 100 / maxHealth;
                    int aggression = (stats[1] - 50) << 1;
                    int caution = 100 - healthRatio;
                    int finalAggression = healthRatio;
                    int finalCaution = caution;
                    if (aggression > 0) {
                        int shift = caution * aggression / 100;
                        finalAggression += shift;
                        finalCaution -= shift;
                    } else if (aggression < 0) {
                        int shift = finalAggression * (0 - aggression) / 100;
                        finalAggression -= shift;
                        finalCaution += shift;
                    }

                    if ((flags & 0x4000000) != 0 && pauseTimer == 0) {
                        int mask = cooldownMask;
                        int aiType;

                        // The loop stops at the first skill index whose field 5 nibble is 0, even
                        // if later bits in the mask are set.
                        for (int i = 0; mask != 0 && (aiType = RecordTable.get(i, 5) & 0xF) != 0; mask >>>= 1, i++) {
                            if ((mask & 1) != 0 && RecordTable.canApply(this, i) && (cooldowns == null || cooldowns[i] == 0)) {
                                int range = (RecordTable.get(i, 17) - 1) * 192;
                                // The score rounds field 18 weighted by aggression plus field 19
                                // weighted by caution; range is field 17 minus one, in tiles, at
                                // least one tile.
                                int score = (RecordTable.get(i, 18) * finalAggression + 50) / 100
                                        + (RecordTable.get(i, 19) * finalCaution + 50) / 100;
                                if (range == 0) {
                                    range = 192;
                                }

                                Unit candidate = GameCore.hero;
                                int candidateDist = distToPlayer;
                                // Target 5 is the unit itself at distance 0, target 9 the nearest
                                // unit in GameCore's list, anything else the hero.
                                switch (RecordTable.get(i, 6)) {
                                    case 5:
                                        candidate = this;
                                        candidateDist = 0;
                                        break;
                                    case 9: {
                                        candidateDist = Integer.MAX_VALUE;
                                        candidate = null;
                                        int k = GameCore.getUnitCount();

                                        while (--k >= 0) {
                                            Unit u = GameCore.getUnit(k);
                                            int unitDist = u.distanceSq(this);
                                            if (candidateDist > unitDist) {
                                                candidateDist = unitDist;
                                                candidate = u;
                                            }
                                        }
                                        break;
                                    }
                                }

                                switch (aiType) {
                                    case 2:
                                        if (RecordTable.get(i, 6) == 5 && health >= maxHealth) {
                                            score = -1;
                                        }
                                        break;
                                }

                                // Out of range, a mobile unit loses one point per tile beyond
                                // range but keeps at least 1: score 10 three tiles out becomes 7,
                                // twenty tiles out becomes 1. A unit that cannot move scores 0.
                                int maxRange = range * range;
                                if (maxRange < candidateDist) {
                                    if (canMove) {
                                        score -= Math.min(score - 1, (RecordUtil.isqrt(candidateDist) - range) / 192);
                                    } else {
                                        score = 0;
                                    }
                                }

                                // Only a strictly higher score replaces the best, so among equals
                                // the earlier skill, and skills over items, are kept.
                                if (score > bestValue) {
                                    bestEffect = 2;
                                    bestTarget = i;
                                    bestMaxDist = maxRange;
                                    bestValue = score;
                                    bestTargetUnit = candidate;
                                    bestDistance = candidateDist;
                                }
                            }
                        }
                    }

                    if (cooldown == 0) {
                        int mask = unlockMask;

                        for (int i = 0; mask != 0; mask >>>= 1, i++) {
                            if ((mask & 1) != 0) {
                                int minRange = ObjectTable.get(i, 8) * 192;
                                int maxRange = ObjectTable.get(i, 9) * 192;
                                // Items score the average of fields 6 and 7, with reach fields 8
                                // and 9 and the same out-of-range penalty against the hero.
                                int score = (ObjectTable.get(i, 6) + ObjectTable.get(i, 7)) / 2;
                                if (maxRange == 0) {
                                    maxRange = 192;
                                }

                                int maxDistance = maxRange * maxRange;
                                if (maxDistance < distToPlayer) {
                                    if (canMove) {
                                        score -= Math.min(score - 1, (RecordUtil.isqrt(distToPlayer) - maxRange) / 192);
                                    } else {
                                        score = 0;
                                    }
                                }

                                if (score > bestValue) {
                                    bestEffect = 3;
                                    bestTarget = i;
                                    bestMinDist = minRange * minRange;
                                    bestMaxDist = maxDistance;
                                    bestValue = score;
                                    bestTargetUnit = GameCore.hero;
                                    bestDistance = distToPlayer;
                                }
                            }
                        }
                    }

                    // Acts only when the target lies strictly between the minimum and maximum
                    // squared distances and is in sight. Skills go through tryAction, items
                    // through applyCommand and executeCommand, and item kinds other than 0 and 1
                    // then wait in stance 9 for field 4 × field 11.
                    if (bestEffect != -1) {
                        if (bestMaxDist > bestDistance && bestMinDist < bestDistance
                                && LevelLoader.hasLineOfSight(tileX, tileY, bestTargetUnit.tileX, bestTargetUnit.tileY)) {
                            switch (bestEffect) {
                                case 1:
                                    setFacing(LevelLoader.directionTo(posX, posY, bestTargetUnit.posX, bestTargetUnit.posY));
                                    linked = bestTargetUnit;
                                    applyCommand((byte) bestEffect, bestTarget);
                                    executeCommand(bestEffect, bestTarget);
                                    break;
                                case 2:
                                    targetIndex = -1;
                                    tryAction(bestTarget, bestTargetUnit, true);
                                    break;
                                case 3:
                                    setFacing(LevelLoader.directionTo(posX, posY, bestTargetUnit.posX, bestTargetUnit.posY));
                                    linked = bestTargetUnit;
                                    applyCommand((byte) bestEffect, bestTarget);
                                    executeCommand(bestEffect, bestTarget);
                                    switch (ObjectTable.get(bestTarget, 2)) {
                                        case 0:
                                        case 1:
                                            break;
                                        default:
                                            pendingSprite = ObjectTable.get(bestTarget, 4) * ObjectTable.get(bestTarget, 11);
                                            setStance(9);
                                    }
                                    break;
                                case 10: {
                                    int dx = GameCore.hero.posX - posX;
                                    int dy = GameCore.hero.posY - posY;
                                    int dist = RecordUtil.isqrt(dx * dx + dy * dy);
                                    int dashSpeed = computeSpeed() << 1;
                                    pushX = (short) (dashSpeed * dx / dist);
                                    pushY = (short) (dashSpeed * dy / dist);
                                    setFacing(LevelLoader.directionTo(0, 0, dx, dy));
                                    setStance(11);
                                    break;
                                }
                            }
                            return;
                        }

                        // Outside the window, a mobile unit approaches in stance 5 with the chosen
                        // limits; an immobile one returns to stance 2.
                        if (canMove) {
                            setStance(5);
                            linked = bestTargetUnit;
                            timer = bestMaxDist;
                            pendingSprite = bestMinDist;
                            return;
                        }

                        setStance(2);
                        return;
                    }

                    // With no choice made, units flagged 0x1000000 face the hero and run command 0
                    // within squared distance 82944; otherwise they approach or hold as above.
                    if ((flags & 0x1000000) != 0) {
                        if (distToPlayer < 82944) {
                            setFacing(LevelLoader.directionTo(posX, posY, GameCore.hero.posX, GameCore.hero.posY));
                            applyCommand((byte) 0, bestTarget);
                            executeCommand(0, -1);
                            return;
                        }

                        if (canMove) {
                            setStance(5);
                            linked = bestTargetUnit;
                            timer = bestMaxDist;
                            pendingSprite = bestMinDist;
                            return;
                        }

                        setStance(2);
                        return;
                    }

                    if (!canMove) {
                        setStance(2);
                        return;
                    }
                    break;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Takes one movement step toward the target and returns 0, 2 if the direct direction was
     * blocked, or 3 if the step went directly away. Each direction except straight back gets a
     * byte weight packed into an int; directions are tried from heaviest down, a failed one being
     * cleared, until a move succeeds or all fail.
     */
    public final int findBestDirection(int targetX, int targetY, boolean favorStraight) {
        byte targetDir = LevelLoader.directionTo(posX, posY, targetX, targetY);
        int oppositeDir = (targetDir + 2) % 4;
        int weights = 0;
        int backDir = (facing + 2) % 4;
        int speed = computeSpeed();
        int result = 0;

        // Each direction gets an 8-bit weight packed into weights
        for (int dir = 4; --dir >= 0; ) {
            if (dir != backDir) {
                int weight = 0;
                switch (dir) {
                    case 0:
                        // Weight is the count of started tiles toward the target along this axis:
                        // 500 units to the right gives (500 + 191) / 192 = 3 for direction 1 and
                        // (-500 + 191) / 192 = -1 for direction 3.
                        weight = (posY - targetY + 192 - 1) / 192;
                        break;
                    case 1:
                        weight = (targetX - posX + 192 - 1) / 192;
                        break;
                    case 2:
                        weight = (targetY - posY + 192 - 1) / 192;
                        break;
                    case 3:
                        weight = (posX - targetX + 192 - 1) / 192;
                }

                if (favorStraight) {
                    if (dir == targetDir) {
                        weight += 2;
                    }

                    if (weight < 1) {
                        weight = 0;
                    }
                } else {
                    // Without favorStraight both side directions also get +2, negatives clamp to 0
                    // and the current facing adds 1. Facing 1 with target direction 1, 500 right
                    // and 100 down: direction 1 scores 3 + 2 + 1 = 6, direction 2 scores 1 + 2 =
                    // 3, direction 0 scores 0 + 2 = 2, direction 3 is skipped.
                    if (dir == targetDir) {
                        weight += 2;
                    } else if (dir != oppositeDir) {
                        weight += 2;
                    }

                    if (weight < 0) {
                        weight = 0;
                    }

                    if (dir == facing) {
                        ++weight;
                    }
                }

                if (weight > 255) {
                    weight = 255;
                }

                weights |= weight << (dir << 3);
            }
        }

        // If every weight is 0, only the target direction is tried.
        if (weights == 0) {
            weights = 1 << (targetDir << 3);
        }

        while (weights != 0) {
            int maxWeight = 0;
            int chosenDir = 2;

            // Scanning from 3 down with a strict comparison picks the highest-numbered direction
            // among equal weights.
            for (int baseDir = 4; --baseDir >= 0; ) {
                int weight = (weights >>> (baseDir << 3)) & 255;
                if (maxWeight < weight) {
                    maxWeight = weight;
                    chosenDir = baseDir;
                }
            }

            // Steps away from the target use half speed, and a step along the target axis is cut
            // so it does not pass the target: speed 97 with the target 40 units right moves 40.
            int step = chosenDir == oppositeDir ? speed / 2 : speed;
            int stepX = step * LevelLoader.dxForDir(chosenDir);
            int stepY = step * LevelLoader.dyForDir(chosenDir);
            int dx = targetX - posX;
            int dy = targetY - posY;
            switch (chosenDir) {
                case 0:
                    if (stepY < dy && dy < 0) {
                        stepY = dy;
                    }
                    break;
                case 1:
                    if (stepX > dx && dx > 0) {
                        stepX = dx;
                    }
                    break;
                case 2:
                    if (stepY > dy && dy > 0) {
                        stepY = dy;
                    }
                    break;
                case 3:
                    if (stepX < dx && dx < 0) {
                        stepX = dx;
                    }
            }

            if (!moveBy(stepX, stepY)) {
                if (chosenDir == targetDir) {
                    result = 2;
                }

                weights &= ~(255 << (chosenDir << 3));
            } else {
                if (chosenDir == oppositeDir) {
                    result = 3;
                }
                break;
            }
        }

        return result;
    }

    /**
     * Saves the player into record 1 + targetId only when targetId is at least 0; any error while
     * writing is discarded.
     */
    public final void save() {
        try {
            if (targetId > -1) {
                writeHero(RecordUtil.beginWrite(1 + targetId));
                RecordUtil.endWrite();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Save layout, read by readState in the same order: level byte; health, maxHealth, stamina,
     * maxStamina shorts; nine stats ints; eight base values; cooldownMask; four cooldowns;
     * unlockMask; fourteen ammo and reserve pairs; item count and items; lastSlot and lastCommand
     * bytes; selected item id or -1. It needs the player's nine-entry stats and a cooldown array.
     */
    public final void writeHero(DataOutputStream dos) throws IOException {
        dos.writeByte(level);
        dos.writeShort(health);
        dos.writeShort(maxHealth);
        dos.writeShort(stamina);
        dos.writeShort(maxStamina);

        int i;
        for (i = 0; i < 9; i++) {
            dos.writeInt(stats[i]);
        }

        for (i = 0; i < 8; i++) {
            dos.writeShort(baseValues[i]);
        }

        dos.writeShort(cooldownMask);

        // Cooldowns are stored as 16 bits and read back unsigned, so values up to 65535 survive.
        for (i = 0; i < 4; i++) {
            dos.writeShort(cooldowns[i]);
        }

        dos.writeShort(unlockMask);

        for (i = 0; i < 14; i++) {
            dos.writeShort(ammo[i]);
            dos.writeShort(reserve[i]);
        }

        dos.writeShort(inventory.size());

        for (i = 0; i < inventory.size(); i++) {
            ((Unit2) inventory.elementAt(i)).writeTo(dos);
        }

        dos.writeByte(lastSlot);
        dos.writeByte(lastCommand);
        dos.writeShort(Menu.selectedUnit == null ? -1 : Menu.selectedUnit.id);
    }

    /**
     * Rebuilds a player from writeHero's layout, writing stamina and ammunition into the static
     * fields and reusing existing ammo arrays. Equipment comes back empty, so refreshSlots clears
     * every slot before the saved command is reapplied; the selected item is matched by id within
     * the loaded inventory, and -1 or no match leaves none selected.
     */
    public static Unit readState(DataInputStream dis) throws IOException {
        Unit player = new Unit((byte) 2, 0, 0);
        player.level = dis.readByte();
        player.health = dis.readShort();
        player.maxHealth = dis.readShort();
        stamina = dis.readShort();
        maxStamina = dis.readShort();
        player.depth = 80;
        player.stats = new int[9];
        player.inventory = new Vector();
        player.equipment = new Unit2[5];
        player.baseValues = new short[8];
        player.currentValues = new short[8];
        player.cooldowns = new int[4];

        int i;
        int orderedId;
        for (i = 0; i < 9; i++) {
            player.stats[i] = dis.readInt();
        }

        for (i = 0; i < 8; i++) {
            player.baseValues[i] = dis.readShort();
        }

        player.cooldownMask = dis.readShort();

        for (i = 0; i < 4; i++) {
            player.cooldowns[i] = dis.readUnsignedShort();
        }

        player.unlockMask = dis.readShort();
        if (ammo == null) {
            ammo = new int[14];
        }

        if (reserve == null) {
            reserve = new int[14];
        }

        for (i = 0; i < 14; i++) {
            ammo[i] = dis.readShort();
            reserve[i] = dis.readShort();
        }

        int inventoryCount = dis.readShort();
        player.inventory.removeAllElements();
        player.inventory.ensureCapacity(inventoryCount);

        for (i = 0; i < inventoryCount; i++) {
            Unit2 loadedItem = Records.readItem(dis);
            player.inventory.addElement(loadedItem);
        }

        player.setUnitType(1);
        player.refreshSlots();
        player.recalcStats();
        // Slot and command are read after recalcStats, matching their place near the end of the
        // layout; a saved slot of -1 reads back as -1 because readByte is signed.
        int savedSlot = dis.readByte();
        byte savedCommand = dis.readByte();
        player.applyCommand(savedCommand, savedSlot);
        Menu.selectedUnit = null;
        orderedId = dis.readShort();

        for (i = player.inventory.size(); --i >= 0; ) {
            Unit2 candidate = (Unit2) player.inventory.elementAt(i);
            if (candidate.id == orderedId) {
                Menu.selectedUnit = candidate;
                break;
            }
        }

        player.rebuildAnimData();
        return player;
    }
}
