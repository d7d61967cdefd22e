/*
 * Runs one loading or level-change task on its own thread, chosen by kind, and then hands control
 * back to the game loop. Kind 0 first loads string, graphics and sound resources and then
 * initialises the core, while kinds 1 to 4 set up or restore a level. A shared tail then reloads
 * images, sound players, item tables and string groups, picks music and frees memory. It finishes
 * by setting progress to 100 and calling HG.handleCommand, HG.resumeGame and HG.clearLoadThread in
 * that order.
 */
package unnamed;

import game2.HG;

/**
 * Background worker thread that handles long-running tasks (loading levels,
 * initialising the game) without blocking the render thread. After the task
 * finishes, routes post-completion logic back to the game loop via
 * HG.handleCommand.
 */
public final class GameThread extends Thread {

    /**
     * Selects both the preload block and the task switch. Kind 5 has no task case, so it takes the
     * default branch, yet it still restarts level music in the tail.
     */
    public int kind;
    public int argument;
    /**
     * Kept as passed in when the task yields -1 (kinds 0, 6 and others) or throws. Kinds 1 to 4
     * replace it with 12288.
     */
    public int completionCommand;
    /**
     * Stays 0 for the whole task and jumps straight to 100 only after cleanup, so no intermediate
     * values are ever set.
     */
    public int progress;

    /**
     * Creates a worker thread for the given kind, argument and completion
     * command.
     */
    public GameThread(int kind, int argument, int completionCommand) {
        this.progress = 0;
        this.kind = kind;
        this.argument = argument;
        this.completionCommand = completionCommand;
    }

    /**
     * Executes the worker task. For kind 0 loads resources first, then runs
     * the kind-specific task, which may replace the completion command, then
     * cleans up and finally hands off to HG.handleCommand with the
     * completion command and the argument.
     */
    @Override
    public final void run() {
        // Any Throwable caught here, for example from the kind 0 preload, skips handleCommand,
        // resumeGame and clearLoadThread entirely.
        try {
            switch (kind) {
                case 0:
                    EventFlags.reindexAll();
                    Strings.load();
                    GameGraphics.loadResource("/gt");
                    GameGraphics.loadResource("/c");
                    GameGraphics.loadResource("/f");
                    SoundManager.loadSoundTable();
                    SoundManager.createPlayer();
                    break;
            }
            // A failing task is swallowed here, so completionCommand keeps its constructor value
            // and the shared tail below still runs.
            try {
                // Every case overwrites this initial value before it is used.
                int completionCode = kind;
                switch (kind) {
                    case 0:
                        GameCore.init();
                        GameGraphics.setSpritesWithFlagLocked(16, true);
                        ByteStreamReader.release();
                        // -1 tells the check below to keep the command given to the constructor.
                        completionCode = -1;
                        break;
                    case 1:
                        ItemList.unloadTables();
                        Strings.setGroupFlag(2, false);
                        // Argument 1 enables string group 6. Any other value enables groups 4 and
                        // 5 instead and sets hero unlock bits 1 and 2.
                        if (argument == 1) {
                            LevelLoader.setupLevel(1, 0);
                            Strings.setGroupFlag(6, true);
                            Strings.setGroupFlag(5, false);
                            Strings.setGroupFlag(4, false);
                        } else {
                            LevelLoader.setupLevel(1, 0, 0, -1);
                            Strings.setGroupFlag(6, false);
                            Strings.setGroupFlag(5, true);
                            Strings.setGroupFlag(4, true);
                            GameCore.hero.unlockMask |= 1;
                            GameCore.hero.unlockMask |= 2;
                        }
                        Strings.refreshGroups();
                        LevelLoader.setLevelActive(1, true);
                        GameCore.hero.resetCommand((byte) 0);
                        Unit.lastSlot = -1;
                        Menu.selectedUnit = null;
                        GameCore.usedItem = null;
                        // Saves slot 5 only after the level is set up and the hero command, last
                        // slot, menu unit and used item have been reset.
                        GameCore.saveGame(5);
                        GameCore.updateVisibility();
                        completionCode = 12288;
                        break;
                    case 2:
                        GameGraphics.setSpritesWithFlagLocked(-1, false);
                        GameGraphics.setSpritesWithFlagLocked(16, true);
                        GameGraphics.loadImages(false);
                        ItemList.unloadTables();
                        Strings.setGroupFlag(2, false);
                        Strings.refreshGroups();
                        GameCore.loadGame(argument);
                        GameCore.updateVisibility();
                        completionCode = 12288;
                        break;
                    case 3:
                        GameGraphics.setSpritesWithFlagLocked(-1, false);
                        GameGraphics.setSpritesWithFlagLocked(16, true);
                        GameGraphics.loadImages(false);
                        ItemList.unloadTables();
                        Strings.setGroupFlag(2, false);
                        Strings.setGroupFlag(6, false);
                        Strings.setGroupFlag(5, true);
                        Strings.setGroupFlag(4, true);
                        Strings.refreshGroups();
                        // Argument packs two byte fields. For example, 0x030007 passes 7 (low
                        // byte) and 3 (bits 16 to 23), and bits 8 to 15 are ignored.
                        LevelLoader.setupLevel(
                                1,
                                argument & 255,
                                argument >>> 16 & 255,
                                -1);
                        LevelLoader.setLevelActive(1, true);
                        GameCore.updateVisibility();
                        GameCore.saveGame(5);
                        completionCode = 12288;
                        break;
                    case 4:
                        LevelLoader.setupLevel(1, argument);
                        LevelLoader.setLevelActive(1, true);
                        GameCore.updateVisibility();
                        GameCore.saveGame(5);
                        completionCode = 12288;
                        break;
                    case 6:
                        Strings.setGroupFlag(2, true);
                        ByteStreamReader.release();
                        completionCode = -1;
                        break;
                    default:
                        ByteStreamReader.release();
                        completionCode = -1;
                }
                // Only kinds 1 to 4 reach this point with a value other than -1, provided they did
                // not throw first.
                if (completionCode != -1) {
                    completionCommand = completionCode;
                }
            } catch (Throwable throwable) {
            }
            GameGraphics.loadImages(true);
            SoundManager.refreshPlayers();
            ItemList.loadTables();
            Strings.refreshGroups();
            switch (kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    SoundManager.changeSound(-1);
                    LevelLoader.startLevelMusic();
                    break;
                case 0:
                default:
                    break;
                case 6:
                    // Kind 6 plays a sound from group 1 only when save byte 1 or save byte 3 is
                    // non-zero.
                    if (HG.getSaveByte(1) != 0 || HG.getSaveByte(3) != 0) {
                        SoundManager.playSoundInGroup(1);
                        break;
                    }
                    break;
            }
            ByteStreamReader.release();
            Runtime.getRuntime().gc();

            progress = 100;
            // Progress reads 100 for about 200 ms before the completion command is dispatched.
            HG.sleep(200L);
            // The original argument is passed unchanged alongside whichever completion command
            // survived the task.
            HG.handleCommand(completionCommand, argument);
            HG.resumeGame();
            HG.clearLoadThread(null);
        } catch (Throwable throwable) {
        }
    }
}
