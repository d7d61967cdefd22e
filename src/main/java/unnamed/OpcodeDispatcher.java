/*
 * Executes one script instruction against the stack-based ScriptVm. Each opcode pushes, pops or
 * jumps, or acts on the hero, the current script object, the global object list, screens or the
 * camera. The returned code tells the caller how the instruction ended: 1 for unknown opcodes and
 * most others, 2 after a list or text screen is opened, and 3 when the instruction has not
 * finished. That last case covers a camera still moving, a unit not yet on its tile, a screen
 * already showing, or case 33 storing a remaining count. Opcodes that pop several values take the
 * most recently pushed one first.
 */
package unnamed;

import game2.HG;

public final class OpcodeDispatcher {
    public static int dispatch(int opcode, int arg1, int arg2, int arg3, int arg4) {
        int i;
        switch (opcode) {
            case 4:
            case 5:
            case 6:
            case 7:
                // All four opcodes push their first operand unchanged as an immediate value.
                ScriptVm.push(arg1);
                break;
            case 8:
                ScriptVm.push(ScriptVm.getVariable(arg1));
                break;
            case 9:
                ScriptVm.setVariable(arg1, ScriptVm.pop());
                break;
            case 10:
                ScriptVm.push(ScriptVm.isFlagSet(arg1) ? 1 : 0);
                break;
            case 11:
                ScriptVm.setFlag(arg1, ScriptVm.pop() != 0);
                break;
            case 15:
                ScriptVm.push(0);
                break;
            case 17:
                ScriptVm.arithmetic(arg1);
                break;
            case 18:
                ScriptVm.compare(arg1);
                break;
            case 19:
                // Pushing the second operand first lets compare(arg1) test a stack value against
                // an immediate without a separate push instruction.
                ScriptVm.push(arg2);
                ScriptVm.compare(arg1);
                break;
            case 23:
                ScriptVm.setPc(arg1);
                break;
            case 24:
                // Conditional jumps always consume the top of the stack, even when the branch is
                // not taken.
                if (ScriptVm.pop() != 0) {
                    ScriptVm.setPc(arg1);
                }
                break;
            case 25:
                if (ScriptVm.pop() == 0) {
                    ScriptVm.setPc(arg1);
                }
                break;
            case 26:
                // Only actors of type 5 or 22 are removed; the script object is left untouched for
                // any other type or a non-actor.
                if (ScriptVm.getScriptData() instanceof GameActor) {
                    GameActor actor;
                    switch ((actor = (GameActor) ScriptVm.getScriptData()).objectType) {
                        case 5:
                            // -97 clears bits 5 and 6 (values 32 and 64), and -2 below clears bit
                            // 0, before the actor is removed.
                            actor.flags &= -97;
                            GameCore.removeObject(actor);
                            break;
                        case 22:
                            actor.flags &= -2;
                            GameCore.removeObject(actor);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 33:
                // Pre-decrements the count. For example, arg1 = 1 stores 0 with the other operands
                // and returns 3, while arg1 = 0 becomes -1 and falls through to return 1.
                if (--arg1 >= 0) {
                    ScriptVm.setOperands(arg1, arg2, arg3, arg4);
                    return 3;
                }
                break;
            case 81:
            case 82:
                // While a screen is already active nothing is created and 3 is returned; otherwise
                // the list is built and 2 is returned.
                if (HG.hasScreen()) {
                    return 3;
                } else {
                    switch (opcode) {
                        case 81:
                            // The operands are passed to createList in swapped order, arg2 before
                            // arg1.
                            SpriteFactory.createList(arg2, arg1, 17, 17, -1);
                            break;
                        case 82:
                            ItemList list;
                            (list = SpriteFactory.createList(arg2, arg1, 16, -1, 16)).setUserData(ScriptVm.saveState());
                            // Case 82 also stores ScriptVm.saveState() as the list's user data
                            // before setting these two fields.
                            list.primaryArg = 1;
                            list.extraFlag = 0;
                            break;
                    }

                    return 2;
                }
            case 83:
                GameCore.showText(Strings.getString(arg1));
                HG.setScreen(9);
                return 2;
            case 84:
            case 85:
                // move the camera towards the target by a bounded step
                if (LevelLoader.smoothCameraX != arg1 || LevelLoader.smoothCameraY != arg2) {
                    // Step size is arg3 scaled by 12/128 with truncation. For example, arg3 = 64
                    // gives 768 / 128 = 6, so a gap of 10 moves the camera by 6, and a gap of at
                    // most 6 snaps straight to the target.
                    i = arg3 * 12 / 128;
                    int stepY = arg3 * 12 / 128;
                    // Clearing cameraTarget detaches the camera from any followed object while the
                    // script drives it.
                    LevelLoader.cameraTarget = null;
                    int dx = arg1 - LevelLoader.smoothCameraX;
                    int dy = arg2 - LevelLoader.smoothCameraY;
                    if (dx < -i) {
                        LevelLoader.smoothCameraX -= i;
                    } else if (dx > i) {
                        LevelLoader.smoothCameraX += i;
                    } else {
                        LevelLoader.smoothCameraX = arg1;
                    }

                    if (dy < -stepY) {
                        LevelLoader.smoothCameraY -= stepY;
                    } else if (dy > stepY) {
                        LevelLoader.smoothCameraY += stepY;
                    } else {
                        LevelLoader.smoothCameraY = arg2;
                    }

                    // Returns 3 even on the call that snaps to the target; the next call then
                    // finds both coordinates equal and returns 1.
                    return 3;
                }
                break;
            case 95:
                // Raises stats[8] to at least stats[7] + 1, capped at the last Tables.offsets
                // index. For example, stats[7] = 3, stats[8] = 2 and 10 offsets give min(max(4,
                // 2), 9) = 4.
                GameCore.hero.stats[8] = Math.min(Math.max(GameCore.hero.stats[7] + 1, GameCore.hero.stats[8]), Tables.offsets.length - 1);
                GameCore.hero.save();
                HG.openTable(38);
                break;
            case 97:
                HG.startLoading(4, arg1, 0);
                break;
            case 98:
                HG.startLoading(3, arg1, 0);
                break;
            case 99:
                ItemList.create(65614, 20, 4101);
                break;
            case 113:
                // An arg1 of 0 selects the hero; any other value casts the current script data to
                // Unit.
                Unit unit = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                ScriptVm.push(unit.getBaseValue(ScriptVm.pop()));
                break;
            case 114:
                Unit target = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                // Java evaluates arguments left to right, so the top of the stack becomes the
                // first argument and the value beneath it the second.
                target.setBaseValue(ScriptVm.pop(), ScriptVm.pop());
                break;
            case 115:
                Unit unitRef = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                ScriptVm.push(unitRef.health);
                break;
            case 116:
                Unit hp = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                // The popped int is narrowed to short first, so 70000 wraps to 4464 before
                // clamping.
                hp.health = (short) ScriptVm.pop();
                if (hp.health < 0) {
                    hp.health = 0;
                }

                // The upper bound is the hero's maxHealth, whichever unit was selected.
                if (hp.health > GameCore.hero.maxHealth) {
                    hp.health = GameCore.hero.maxHealth;
                }
                break;
            case 120:
                i = arg2;
                int targetY = arg3;
                Unit mover = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                if (arg2 >= 0 && arg3 >= 0) {
                    if (ScriptVm.getScriptData() instanceof GameActor) {
                        GameActor origin;
                        // pendingSprite packs a tile offset, with the high 16 bits added to x and
                        // the low 16 bits added to y. For example, 0x00030002 adds 3 and 2.
                        i += (origin = (GameActor) ScriptVm.getScriptData()).pendingSprite >> 16 & 0xFFFF;
                        targetY += origin.pendingSprite & 0xFFFF;
                    }

                    // A move is issued only when both target tiles are non-negative, but the
                    // arrival check below runs either way.
                    mover.moveTo(LevelLoader.tileToPixelX(i), LevelLoader.tileToPixelY(targetY), true);
                }

                // Returns 3 until the unit stands on the target tile, then falls through to return
                // 1.
                if (mover.tileX != i || mover.tileY != targetY) {
                    return 3;
                }
                break;
            case 121:
                Unit sprite = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                sprite.setFacing((byte) arg2);
                break;
            case 122:
                Unit ref = arg1 == 0 ? GameCore.hero : (Unit) ScriptVm.getScriptData();
                // State 10 is replaced by -1 before setState is called, so setState never starts
                // from 10.
                if (ref.state == 10) {
                    ref.state = -1;
                }

                ref.setState((byte) arg2);
                break;
            case 123:
                // The second operand is multiplied by 1000, so arg2 = 3 passes 3000.
                GameCore.hero.queueEffect(0, arg1, arg2 * 1000, 0, 0);
                break;
            case 129:
                HG.setScreen(1);
                break;
            case 130:
                HG.setScreen(0);
                break;
            case 131:
                HG.openTable(47);
                HG.startTransition(3, -1);
                break;
            case 145:
                i = arg1;
                int tileY = arg2;
                GameActor other;
                if (ScriptVm.getScriptData() instanceof GameActor) {
                    // Unlike case 120, the pendingSprite offset is applied only for actor types 5
                    // and 22.
                    switch ((other = (GameActor) ScriptVm.getScriptData()).objectType) {
                        case 5:
                        case 22:
                            i += other.pendingSprite >> 16 & 0xFFFF;
                            tileY += other.pendingSprite & 0xFFFF;
                            break;
                    }
                }

                // Scans the object list from the last index down to 0. Objects of type 9 are
                // matched against the target tile, and 1 is returned once the index passes 0.
                int index = GameCore.objectCount;

                while (true) {
                    while (true) {
                        do {
                            if (--index < 0) {
                                return 1;
                            }
                        } while ((other = GameCore.objects[index]).objectType != 9);

                        if (other.tileX == i && other.tileY == tileY) {
                            // 114 sets bits 1, 4, 5 and 6; bit 0 is then cleared and the object is
                            // put into state 8.
                            other.flags |= 114;
                            other.flags &= -2;
                            other.setState((byte) 8);
                        }
                    }
                }
        }

        return 1;
    }
}
