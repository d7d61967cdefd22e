/*
 * Loads a flat table of integer rows, 15 columns per row, from a binary stream and serves cell
 * lookups that return -1 instead of failing when out of range. fireWeapon reads the row selected
 * by the weapon index, and column 2 picks how the shot is delivered: a speed-based projectile (2),
 * a projectile with a fixed 12-step travel (3), or an instant ray that damages actors on the way
 * (4). The ray path calls attackTarget, which rolls damage from columns 6 and 7 after a
 * line-of-sight check. load must run first, because table starts null: get then returns -1 and
 * rowCount throws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ObjectTable {
    /**
     * Rows are stored back to back, so row r, column c lives at r * 15 + c.
     */
    private static int[] table = null;

    public static final void load(DataInputStream dis) throws IOException {
        // The first short of the stream is read and discarded.
        dis.readShort();
        // A negative count makes the array allocation throw NegativeArraySizeException, leaving
        // the previous table in place.
        short tableSz = dis.readShort();
        table = new int[tableSz * 15];
        for (int i = 0; i < tableSz; i++) {
            int base = i * 15;
            // Each row is a 22-byte record: int, short, byte, byte, short, five bytes, unsigned
            // byte, byte, short, short, byte. Every column is a signed value except column 10,
            // which is 0..255 (the projectile speed source in fireWeapon).
            table[base + 0] = dis.readInt();
            table[base + 1] = dis.readShort();
            table[base + 2] = dis.readByte();
            table[base + 3] = dis.readByte();
            table[base + 4] = dis.readShort();
            table[base + 5] = dis.readByte();
            table[base + 6] = dis.readByte();
            table[base + 7] = dis.readByte();
            table[base + 8] = dis.readByte();
            table[base + 9] = dis.readByte();
            table[base + 10] = dis.readUnsignedByte();
            table[base + 11] = dis.readByte();
            table[base + 12] = dis.readShort();
            table[base + 13] = dis.readShort();
            table[base + 14] = dis.readByte();
        }
    }

    /**
     * Only valid after load; a null table throws NullPointerException here.
     */
    public static int rowCount() {
        return table.length / 15;
    }

    /**
     * colIdx is not checked against 15, so column 15 of row r reads column 0 of row r+1. Only a
     * null table or an index outside the array yields -1, which cannot be told apart from a stored
     * -1.
     */
    public static int get(int rowIdx, int colIdx) {
        try {
            return table[(rowIdx * 15) + colIdx];
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * With no target, stance 2 plus non -1 pendingSprite and timer supplies an explicit
     * destination. Otherwise the aim point lies 5 * 192 = 960 units ahead along the facing, e.g.
     * posX + 960 when dxForDir gives 1. Any exception silently ends the shot, including the sound
     * at the end.
     */
    public static final void fireWeapon(Unit attacker, Unit target, int weaponIdx) {
        int destX;
        int destY;
        int vfxAnim;
        try {
            if (target == null) {
                if (attacker.stance == 2 && attacker.pendingSprite != -1 && attacker.timer != -1) {
                    destX = attacker.pendingSprite;
                    destY = attacker.timer;
                } else {
                    destX = attacker.posX + (LevelLoader.dxForDir(attacker.facing) * 5 * 192);
                    destY = attacker.posY + (LevelLoader.dyForDir(attacker.facing) * 5 * 192);
                }
            } else {
                destX = target.posX;
                destY = target.posY;
            }
            // Column 2 selects the delivery mode; other values spawn nothing but still reach the
            // sound call.
            switch (get(weaponIdx, 2)) {
                case 2:
                    // Column 10 is halved, e.g. 40 * 12 / 24 = 20. A column value of 0 or 1 gives
                    // 0, and the division below then throws, aborting the whole shot.
                    int spd = get(weaponIdx, 10) * 12 / 24;
                    GameActor pProj = new GameActor((byte) 13, attacker.tileX, attacker.tileY);
                    pProj.layer = 2;
                    pProj.pendingSprite = weaponIdx;
                    // Lifetime is range over speed, with range = column 9 * 192: column 9 = 5 and
                    // spd = 20 give 5 * 192 * 100 / 20 = 4800.
                    pProj.timer = get(weaponIdx, 9) * 192 * 100 / spd;
                    pProj.power = LevelLoader.cellToFixedY(GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 2));
                    pProj.linked = attacker;
                    pProj.copyPosition(attacker);
                    pProj.setState((byte) 4);
                    pProj.setRectRadius(1);
                    // The velocity is the aim vector rescaled to length spd, e.g. (300, 400) with
                    // magnitude 500 and spd 20 gives push (12, 16). The max(1, …) keeps a
                    // zero-length aim from dividing by zero.
                    int vdx = destX - attacker.posX;
                    int vdy = destY - attacker.posY;
                    int vmag = Math.max(1, RecordUtil.isqrt((vdx * vdx) + (vdy * vdy)));
                    pProj.pushX = (short) ((spd * vdx) / vmag);
                    pProj.pushY = (short) ((spd * vdy) / vmag);
                    pProj.setFacing(LevelLoader.directionTo(0, 0, vdx, vdy));
                    // Only weapons 1 and 9 get sprite 159 and a facing-specific animation. Facings
                    // 0 and 2 share one first argument and 1 and 3 the other, differing only in
                    // the second argument.
                    switch (weaponIdx) {
                        case 1:
                            pProj.spriteIndex = 159;
                            switch (pProj.facing) {
                                case 0:
                                    pProj.setAnimation(155, 297);
                                    break;
                                case 1:
                                    pProj.setAnimation(156, 300);
                                    break;
                                case 2:
                                    pProj.setAnimation(155, 298);
                                    break;
                                case 3:
                                    pProj.setAnimation(156, 299);
                                    break;
                            }
                            break;
                        case 9:
                            pProj.spriteIndex = 159;
                            switch (pProj.facing) {
                                case 0:
                                    pProj.setAnimation(157, 301);
                                    break;
                                case 1:
                                    pProj.setAnimation(158, 304);
                                    break;
                                case 2:
                                    pProj.setAnimation(157, 302);
                                    break;
                                case 3:
                                    pProj.setAnimation(158, 303);
                                    break;
                            }
                            break;
                    }
                    // The spawn offset is half the converted lookup fields 0 and 1 (the / 1
                    // changes nothing). It is stepped twice with tryMove, so the projectile starts
                    // one full offset away.
                    int offX = (LevelLoader.cellToFixedX(GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 0)) / 2) / 1;
                    int offY = (LevelLoader.cellToFixedY(GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 1)) / 2) / 1;
                    // The && short-circuits: the second step is skipped if the first fails, and
                    // the projectile is only added when both succeed.
                    if (pProj.tryMove(offX, offY) && pProj.tryMove(offX, offY)) {
                        GameCore.addObject(pProj);
                    }
                    // Lookup field 3 is an animation, -1 meaning none. The effect is added even
                    // when the projectile was not, and takes pProj's position wherever the moves
                    // left it.
                    if ((vfxAnim = GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 3)) != -1) {
                        int vfxSubRow = GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 4);
                        GameActor chargeVfx2 = new GameActor((byte) 11);
                        chargeVfx2.setAnimation(vfxAnim, vfxSubRow);
                        chargeVfx2.copyFrom(pProj);
                        chargeVfx2.power = pProj.power;
                        GameCore.addObject(chargeVfx2);
                    }
                    break;
                case 3:
                    GameActor sfxProj = new GameActor((byte) 14, attacker.tileX, attacker.tileY);
                    // Power here is lookup field 2 times 16, not the cellToFixedY conversion used
                    // by mode 2.
                    sfxProj.power = GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 2) << 4;
                    sfxProj.layer = 0;
                    sfxProj.pendingSprite = weaponIdx;
                    sfxProj.timer = 12;
                    sfxProj.linked = attacker;
                    sfxProj.copyPosition(attacker);
                    sfxProj.setState((byte) 4);
                    sfxProj.setRectRadius(1);
                    // The push is one twelfth of the distance, so the 12 steps of the timer cover
                    // it up to truncation, e.g. sdx = 1000 gives pushX = 83 and 12 * 83 = 996.
                    int sdx = destX - sfxProj.posX;
                    int sdy = destY - sfxProj.posY;
                    sfxProj.pushX = (short) (sdx / 12);
                    sfxProj.pushY = (short) (sdy / 12);
                    sfxProj.spriteIndex = 159;
                    sfxProj.flags = 65;
                    sfxProj.setFacing(LevelLoader.directionTo(0, 0, sdx, sdy));
                    switch (sfxProj.facing) {
                        case 0:
                            sfxProj.setAnimation(152, 292);
                            break;
                        case 1:
                            sfxProj.setAnimation(153, 295);
                            break;
                        case 2:
                            sfxProj.setAnimation(152, 293);
                            break;
                        case 3:
                            sfxProj.setAnimation(153, 294);
                            break;
                    }
                    int offX2 = (LevelLoader.cellToFixedX(GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 0)) / 2) / 1;
                    int offY2 = (LevelLoader.cellToFixedY(GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 1)) / 2) / 1;
                    // Unlike mode 2, this projectile is added whether or not the offset moves
                    // succeed.
                    sfxProj.tryMove(offX2, offY2);
                    sfxProj.tryMove(offX2, offY2);
                    GameCore.addObject(sfxProj);
                    break;
                case 4:
                    // The ray end is the aim direction scaled to column 9 * 192. Column 9 = 3
                    // gives range 576, and aim (300, 400) becomes (345, 460) after truncation.
                    int range = get(weaponIdx, 9) * 192;
                    int vx = destX - attacker.posX;
                    int vy = destY - attacker.posY;
                    int dist = Math.max(1, RecordUtil.isqrt((vx * vx) + (vy * vy)));
                    int ray_x = (vx * range) / dist;
                    int ray_y = (vy * range) / dist;
                    Vector vResult = GameCore.findTargets(attacker, attacker.posX + ray_x, attacker.posY + ray_y);
                    int count = vResult.size();
                    // 96 is bits 32 and 64. Actors with neither bit are skipped. An actor with bit
                    // 32 but not 64 clears bit 32 from the mask (-33 is ~32), so later bit-32-only
                    // actors are ignored. Bit-64 actors are attacked, and the first attack that
                    // does not return -1 ends the loop, so the order of findTargets' result
                    // decides who is hit.
                    int validFlag = 96;
                    for (int i = 0; i < count; i++) {
                        GameActor qo = (GameActor) vResult.elementAt(i);
                        if ((qo.flags & validFlag) != 0) {
                            if ((qo.flags & 64) == 0) {
                                validFlag &= -33;
                            } else {
                                int dmg = attackTarget(attacker, qo, weaponIdx);
                                if (dmg != -1) {
                                    break;
                                }
                            }
                        }
                    }
                    int weaponType2 = GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 3);
                    if (weaponType2 != -1) {
                        int vfxSubRow2 = GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 4);
                        GameActor chargeVfx3 = new GameActor((byte) 11);
                        chargeVfx3.setAnimation(weaponType2, vfxSubRow2);
                        chargeVfx3.power = GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 2) << 4;
                        // The ray's effect sits at the attacker plus lookup fields 0 and 1 times
                        // 16, with no halving.
                        chargeVfx3.setPosition(attacker.posX + (GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 0) << 4), attacker.posY + (GameCore.lookupField(attacker.typeIndex, weaponIdx, attacker.facing, 1) << 4));
                        GameCore.addObject(chargeVfx3);
                    }
                    break;
                default:
                    break;
            }
            // Column 14 is the fire sound, played for every mode, including unknown ones.
            SoundManager.playSoundIfAllowed(get(weaponIdx, 14));
        } catch (Throwable e) {
        }
    }

    /**
     * Returns -1 without attacking for weapon -1 or a blocked line of sight; otherwise returns
     * target.attack's result. Damage is randomRange over columns 6 and 7, and column 5 is passed
     * alongside it. Only modes 1 and 3 have extra effects here, so calls from the ray path (mode
     * 4) add nothing.
     */
    public static final int attackTarget(Unit attacker, GameActor target, int weaponIdx) {
        if (weaponIdx == -1) {
            return -1;
        }
        if (!LevelLoader.hasLineOfSight(attacker.tileX, attacker.tileY, target.tileX, target.tileY)) {
            return -1;
        }
        int damageDealt = target.attack(attacker, RecordUtil.randomRange(get(weaponIdx, 6), get(weaponIdx, 7)), get(weaponIdx, 5), true, true);
        switch (get(weaponIdx, 2)) {
            case 1:
                SoundManager.playSoundIfAllowed(get(weaponIdx, 14));
                break;
            case 3:
                GameActor hitVfx = new GameActor((byte) 11, 0, 0);
                hitVfx.copyFrom(target);
                GameCore.addObject(hitVfx);
                break;
        }
        return damageDealt;
    }
}
