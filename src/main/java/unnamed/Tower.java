/*
 * An actor whose behaviour comes from a kind byte and which keeps a drop list rolled on first use.
 * create builds one from a template, reads a counter from data block 3 and applies the kind; kind
 * 7 turns it into a pickup that shows its first item's animation. On event 2, fireEvent obtains
 * the loot and spawns a kind-7 copy on the same tile that shares the same vector, and rollLoot
 * grants experience to the hero as part of rolling.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Actor that carries a loot vector rolled from its data section.
 */
public final class Tower extends GameActor {

    private int lootMultiplier;
    protected Vector loot;

    /**
     * count serves both as the loot multiplier and as pendingSprite.
     */
    public static final Tower create(int id, int dataIndex, int count) {
        Tower tower = new Tower(0, 0);
        tower.loadData(GameCore.templates[dataIndex]);
        tower.targetId = (short) id;
        tower.lootMultiplier = count;
        tower.pendingSprite = count;
        try {
            DataInputStream in = tower.findBlock(3);
            in.skip(7L);
            // timer ends as 5 minus the number of leading zero shorts
            tower.timer = 5;
            // At most five shorts are read, so timer ends between 0 and 5.
            while(--tower.timer >= 0 && in.readShort() == 0) { }
            tower.timer++;
            // An exception, including a missing block, ends setup early, and the tower is still
            // returned with the fields set so far.
            tower.applyKind(tower.getDataByte());
        } catch(Exception e) { }
        return tower;
    }

    /**
     * Passing a loot vector here means getLoot returns it instead of rolling a new one.
     */
    public Tower(int x, int y, Vector loot) {
        this(x, y);
        this.loot = loot;
    }

    private Tower(int x, int y) {
        super((byte) 6, x, y);
        lootMultiplier = 1;
        loot = null;
        flags |= 0x72;
    }

    public final void applyKind(int kind) {
        switch(kind) {
            case 6:
                setState((byte)17);
                flags |= 0xc;
                break;

            // States 8 and 24 are the ones the overview map colours; other states are not drawn
            // there.
            case 4:
                setState((byte)8);
                break;

            case 5:
                setState((byte)24);
                break;

            case 7:
                setType((byte)7);
                flags |= 0x22;
                setRectRadius(6);
                // objectType is already 7 here, so getLoot rolls with one draw instead of three.
                loot = getLoot();
                if(loot != null && loot.size() > 0) {
                    Unit2 item = (Unit2)loot.firstElement();
                    kind = item.attributes[3];
                    if(kind != -1) {
                        setAnimation(kind, -1);
                        spriteIndex = -1;
                    }
                }
                break;
        }
    }

    public final boolean fireEvent(int event) {
        boolean result = super.fireEvent(event);
        switch(event) {
            case 2:
                Vector drops = getLoot();
                // result is true for event 2 even when nothing drops.
                if(drops != null && drops.size() > 0) {
                    Tower dropped = new Tower(tileX, tileY, drops);
                    dropped.applyKind(7);
                    GameCore.addObject(dropped);
                }
                result = true;
                break;
        }
        return result;
    }

    public final Vector getLoot() {
        if(loot == null) {
            // The roll happens once; a null result becomes an empty vector, so an empty drop is
            // kept and never rolled again.
            loot = rollLoot(this, lootMultiplier, objectType != 7 ? 3 : 1);
            if(loot == null) {
                loot = new Vector();
            }
        }
        if(data == null) {
            flags |= 1;
        }
        return loot;
    }

    public static final Vector rollLoot(GameActor actor, int multiplier, int rolls) {
        Vector result = null;
        try {
            DataInputStream in;
            if((in = actor.findBlock(3)) == null) {
                return null;
            }
            // Block 3 begins with the reward, the bonus chance, the bonus range bounds and the
            // table mask, where the three amounts are scaled by multiplier.
            int reward = multiplier * (in.readByte() & 0xff);
            byte bonusChance = in.readByte();
            int bonusLow = multiplier * (in.readByte() & 0xff);
            int bonusHigh = multiplier * (in.readByte() & 0xff);
            short table = in.readShort();
            int roll = RecordUtil.randomBelow(100);
            short[] thresholds = new short[5];
            int entries = in.readShort();
            while(--entries >= 0) {
                byte weight = in.readByte();
                short itemId = in.readShort();
                // Weighted pick: with weights 30 and 50, a roll of 40 passes the first entry,
                // leaves 10, and picks the second; a roll of 90 picks nothing.
                if(roll < weight) {
                    (result = new Vector()).addElement(Records.createItem(itemId));
                    break;
                }
                roll -= weight;
            }
            int tierIndex = 5;
            while(--tierIndex >= 0) {
                // The five thresholds are stored in the block from the highest index down.
                thresholds[tierIndex] = in.readShort();
            }
            int left = rolls;
            while(--left >= 0) {
                int chance = RecordUtil.randomBelow(10000);
                Unit2 unit = null;
                int tier = 5;
                // The first tier from index 4 down whose threshold exceeds the roll of 0 to 9999
                // is used, and findByMask is retried up to the number of tiers left below it.
                while(--tier >= 0) {
                    if(chance >= thresholds[tier]) {
                        continue;
                    }
                    while((unit = Records.findByMask(table)) == null && --tier >= 0) { }
                    break;
                }
                if(unit == null) {
                    // A roll that finds no unit ends all remaining rolls.
                    break;
                }
                if(result == null) {
                    result = new Vector();
                }
                if((unit.attributes[10] & 1) == 1) {
                    // stackable: merge into an existing entry with the same id
                    int size = result.size();
                    while(--size >= 0) {
                        Unit2 other = (Unit2)result.elementAt(size);
                        if(unit.id == other.id) {
                            other.count++;
                            result.setElementAt(other, size);
                            unit = null;
                            break;
                        }
                    }
                }
                if(unit != null) {
                    result.addElement(unit);
                }
            }
            // The reward is always granted when parsing gets this far; the bonus is granted only
            // when nothing dropped and a roll of 0 to 99 falls below bonusChance.
            GameCore.hero.addExperience(reward);
            if(result == null && RecordUtil.randomBelow(100) < bonusChance) {
                GameCore.hero.addExperience(RecordUtil.randomRange(bonusLow, bonusHigh));
            }
            return result;
        } catch(Exception e) { }
        return result;
    }

    static {
        new Vector();
    }
}
