/*
 * Runs the game as a MIDlet whose main loop is run(): each tick of about 100 ms picks a display
 * state from the shared static fields, advances loading, splash, transition or game updates, and
 * then schedules the next tick through callSerially and repaints the canvas. Input arrives through
 * handleKey and handleKeyRelease, which switch on that state. Commands from menus, keys and
 * finished loads all go through handleCommand, which decodes a command group and either changes
 * screens, starts a load thread, opens item tables or performs a game action. Overlay menus live
 * on a growable stack of ItemList screens, and paint draws them from the lowest visible one up.
 * Settings bytes are kept in memory and written to record 0 only by command 4098. Any method that
 * sets state to -1 forces the next run to choose the state again.
 */
package game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.EventFlags;
import unnamed.Game;
import unnamed.GameActor;
import unnamed.GameCore;
import unnamed.GameGraphics;
import unnamed.GameThread;
import unnamed.ScriptVm;
import unnamed.ItemList;
import unnamed.LevelLoader;
import unnamed.Menu;
import unnamed.ObjectTable;
import unnamed.RecordUtil;
import unnamed.Records;
import unnamed.ScreenRenderer;
import unnamed.SoundManager;
import unnamed.Strings;
import unnamed.Unit;
import unnamed.Unit2;
import unnamed.WidgetDispatcher;

/**
 * All game state is static, so the single instance serves only as the MIDlet and as the Runnable
 * passed to callSerially.
 */
public final class HG extends MIDlet implements Runnable {
    /**
     * Set by the constructor and used by startApp for the Display and by commands that need to
     * destroy the app.
     */
    public static HG instance = null;
    public static int gameTime = 0;
    private static Canvas canvas = null;
    private static Throwable startError = null;
    /**
     * Non-null while a loader thread exists; run then chooses state 5, and once the thread is no
     * longer alive it runs the thread's completion command.
     */
    private static GameThread loadThread = null;
    private static boolean running = false;
    private static boolean paused = false;
    /**
     * State -1 means "choose again on the next tick". run sets 9 for a pending command, 5 while
     * loading, 8 for a splash, 2 when paused, 3 during a transition, 1 when overlay screens exist,
     * and 0 otherwise. run does not recompute 0, 6 or 7, so state 0 persists until a call such as
     * pushScreen, setPaused, setScreen or startLoading resets it to -1.
     */
    private static int state = -1;
    /**
     * Holds the current game screen id, but during the splash sequence it is also the number N of
     * the image /sN.png being shown.
     */
    private static int screenId = -1;
    private static Image splashImage = null;
    /**
     * Splash countdown in milliseconds, reduced by 100 per tick. In state 0 it also delays
     * pendingScreen, as set up by setScreen(3).
     */
    private static int splashTimer = 0;
    /**
     * Command issued when splashTimer runs out in state 0. For example, 12292 decodes to group
     * 12288 and id 4, that is setScreen(4).
     */
    private static int pendingScreen = -1;
    /**
     * Set to 1 for the forward half of a transition, -1 for the backward half and 0 for none; run
     * adds it to transitionFrame each tick, so the same field sets both direction and step.
     */
    private static byte transitionMode = 0;
    /**
     * Command executed when the forward half of a transition finishes, or earlier if key 0 skips
     * it.
     */
    private static int transitionTarget = -1;
    private static int transitionId = 0;
    private static int transitionFrame = 0;
    private static int transitionFrames = 0;
    /**
     * Overlay screens, with index stackTop as the top. The array starts at two slots in startApp
     * and grows by one whenever a push finds it full.
     */
    private static ItemList[] screenStack = null;
    /**
     * Lowest stack index that paint draws. It is found by walking down from the top until an
     * opaque screen is reached or index 0 is hit.
     */
    private static byte visibleBottom = -1;
    private static byte stackTop = -1;
    /**
     * Shift register of the digit keys pressed while paused, four bits per key. setPaused clears
     * it each time the game pauses.
     */
    private static long cheatCode = 0L;
    private static String[] strings = null;
    /**
     * When not -1, run forces state 9, which paint shows as a black screen.
     */
    private static int pendingCommand = -1;
    private static boolean initialized = false;
    private static boolean saveDirty = false;
    /**
     * Settings bytes, loaded lazily by getSaveByte and persisted by command 4098.
     */
    private static byte[] saveData = null;
    /**
     * Snapshot made by backupSave and copied back by command 4099.
     */
    private static byte[] backupData = null;
    /**
     * Start time of the previous tick, used by run to keep ticks at least 100 ms apart.
     */
    private long lastRunTime = System.currentTimeMillis();
    private long now = System.currentTimeMillis();

    // Save data is read lazily from record 0, or created by the widget dispatcher.
    public static byte getSaveByte(int i) {
        // The load happens only once; later calls read the cached array.
        if (saveData == null) {
            if (RecordUtil.recordStoreExists(0)) {
                try {
                    DataInputStream input = RecordUtil.readStore(0);
                    // The record begins with a length byte. The array is at least 10 bytes, so
                    // indexes 0 to 9 stay valid even for a shorter record: a stored length of 4
                    // gives a 10-byte array whose last six bytes are zero.
                    byte length = input.readByte();
                    saveData = new byte[length < 10 ? 10 : length];
                    input.read(saveData, 0, length);
                } catch (Throwable e) {
                    // Any read failure discards a partly filled array so that the dispatcher
                    // builds a fresh one below.
                    saveData = null;
                }
            }

            if (saveData == null) {
                // This runs when no record exists or reading failed, and createBuffer receives
                // null in either case.
                saveData = WidgetDispatcher.createBuffer(saveData);
            }
        }

        return saveData[i];
    }

    /**
     * Loads the save data first so that the write never meets a null array. The change stays in
     * memory until command 4098 writes record 0.
     */
    public static void setSaveByte(int i, int b) {
        if (saveData == null) {
            getSaveByte(i);
        }

        saveData[i] = (byte) b;
    }

    /**
     * Snapshots the settings before they are edited so that command 4099 can cancel the changes.
     * saveData must already be loaded, because the copy reads it directly.
     */
    public static void backupSave() {
        if (backupData == null) {
            backupData = new byte[10];
        }

        System.arraycopy(saveData, 0, backupData, 0, saveData.length);
    }

    public HG() {
        instance = this;
    }

    /**
     * The running flag makes the setup happen once; a later startApp after pauseApp does nothing,
     * and the game stays paused until key 1 is pressed in state 2.
     */
    protected final void startApp() {
        try {
            if (!running) {
                running = true;

                try {
                    // The canvas class is loaded by name. If this fails the app is destroyed, but
                    // the rest of the setup still runs.
                    canvas = (Canvas) Class.forName("unnamed.GameCanvas").newInstance();
                    Display.getDisplay(instance).setCurrent(canvas);
                    GameGraphics.screenWidth = canvas.getWidth();
                    GameGraphics.screenHeight = canvas.getHeight();
                } catch (Exception e) {
                    instance.destroyApp(true);
                }

                // The stack must exist before startLoading and run, because setScreen, pushScreen
                // and paint index it directly.
                screenStack = new ItemList[2];
                paused = false;
                // Kind 0 shows the first splash image while loading. Completion command -1 makes
                // handleCommand do nothing when the load ends.
                startLoading(0, 0, -1);
                // The first tick is run directly; every later tick is scheduled by run itself
                // through callSerially.
                this.run();
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Clearing running stops run from scheduling further ticks.
     */
    protected final void destroyApp(boolean flag) {
        notifyDestroyed();
        running = false;
    }

    public final void pauseApp() {
        setPaused(true);
    }

    public static void resumeGame() {
        setPaused(false);
    }

    /**
     * Acts only on a real change. Pausing resets state to -1 so that run selects state 2, halts
     * the sound player and starts a fresh cheat sequence; resuming restarts the player.
     */
    public static void setPaused(boolean p) {
        if (paused != p) {
            paused = p;
            if (p) {
                state = -1;
                SoundManager.pausePlayer();
                cheatCode = 0L;
            } else {
                SoundManager.resumePlayer();
            }
        }

    }

    /**
     * Sets the flag directly, without the sound pause, state reset or cheat clearing that
     * setPaused performs.
     */
    public static void forcePaused(boolean p) {
        paused = true;
    }

    /**
     * Handles leaving the previous screen first (screen 5 resets Game unless it is re-entered, and
     * screen 9 clears the message), then entering the new one, and finally empties the whole
     * overlay stack.
     */
    public static void setScreen(int i) {
        int previous = screenId;
        screenId = i;
        switch (previous) {
            case 5:
                if (i != 5) {
                    Game.reset();
                }
                break;
            case 9:
                GameCore.clearMessage();
                break;
            default:
                break;
        }

        switch (i) {
            case 0:
                LevelLoader.cameraTarget = GameCore.hero;
                break;
            case 3:
                // The delay starts only if no timer is running: after 1000 ms, which is ten ticks,
                // state 0 issues 12292 and moves to screen 4.
                if (splashTimer == 0) {
                    splashTimer = 1000;
                    pendingScreen = 12292;
                }
                break;
            default:
                break;
        }

        int index = screenStack.length;

        // Nulling every slot drops the overlay screens, and stackTop -1 marks the stack as empty.
        while (--index >= 0) {
            screenStack[index] = null;
        }

        visibleBottom = -1;
        stackTop = -1;
        state = -1;
    }

    public static int getScreenId() {
        return screenId;
    }

    public static final void openTable(int key) {
        openTable(key, -1);
    }

    /**
     * With an overlay open, the table replaces the content of the top screen instead of stacking a
     * new one; otherwise a new list becomes the first overlay.
     */
    private static void openTable(int id, int param) {
        if (stackTop != -1) {
            screenStack[stackTop].loadItemAt(id, param, true);
            EventFlags.markDirty();
        } else {
            pushScreen(new ItemList(id));
        }

    }

    /**
     * If the stack is full it is copied into an array one slot larger. The new screen becomes the
     * top, and visibleBottom is lowered past non-opaque screens.
     */
    public static final void pushScreen(ItemList screen) {
        if (stackTop + 1 == screenStack.length) {
            ItemList[] larger = new ItemList[screenStack.length + 1];
            System.arraycopy(screenStack, 0, larger, 0, screenStack.length);
            screenStack = larger;
        }

        screenStack[++stackTop] = screen;
        visibleBottom = stackTop;

        // Example: with opaque A at 0 and non-opaque B at 1, pushing non-opaque C moves
        // visibleBottom from 2 to 1 and then to 0, where it stops at A. If A is also non-opaque it
        // still stops at 0, and paint then draws the world beneath.
        while (!screenStack[visibleBottom].opaque && visibleBottom > 0) {
            --visibleBottom;
        }

        screen.layout(false);
        EventFlags.markDirty();
        state = -1;
    }

    public static final boolean hasScreen() {
        return stackTop > -1;
    }

    public static final ItemList currentScreen() {
        return stackTop > -1 ? screenStack[stackTop] : null;
    }

    /**
     * Removes the top screen, if any, and recomputes visibleBottom the same way pushScreen does.
     * With an empty stack visibleBottom becomes -1 and the loop is skipped.
     */
    public static final void popScreen() {
        if (stackTop > -1) {
            screenStack[stackTop] = null;
            --stackTop;
        }

        visibleBottom = stackTop;

        while (visibleBottom > 0 && !screenStack[visibleBottom].opaque) {
            --visibleBottom;
        }

        if (stackTop > -1) {
            // The screen that is now on top relays out, because it is visible again.
            screenStack[stackTop].relayout(false);
        }

        EventFlags.markDirty();
        state = -1;
    }

    /**
     * Kind 0 also starts the splash sequence at /s0.png with a 3000 ms timer; if the image fails
     * to load, loading continues without it. Sounds stop, a new loader thread starts, and the
     * state reset lets run switch to state 5 on the next tick.
     */
    public static void startLoading(int kind, int argument, int completionCommand) {
        if (kind == 0) {
            try {
                splashImage = Image.createImage("/s0.png");
                splashTimer = 3000;
                screenId = 0;
            } catch (Exception e) {
            }
        }

        SoundManager.stopAllSounds();
        loadThread = new GameThread(kind, argument, completionCommand);
        loadThread.start();
        state = -1;
    }

    /**
     * Records a percentage that paint in state 5 turns into bar length. For example, 50 on a
     * 160-pixel bar fills 80 pixels.
     */
    public static void setLoadProgress(int percent) {
        if (loadThread != null) {
            loadThread.progress = percent;
            Thread.yield();
        }

    }

    // The upper four bits of a command select its group, the lower twelve its id.
    public static void handleCommand(int cmd, int param) {
        // A command of -1 means "no command" and is ignored.
        if (cmd != -1) {
            // Example: 8195 gives group 8192 and id 3, which is startLoading(3, param, -1); 16384
            // gives group 16384 and id 0, which is openTable(0, param).
            int group = cmd & 0xF000;
            int id = cmd & 4095;

            // Any exception is caught below and discarded, so a failing command stops partway
            // without any report.
            try {
                switch (group) {
                    case 4096:
                        switch (cmd) {
                            // Confirms the settings: each item of type 204 whose slot item[5] is
                            // not -1 writes its value item[6] into that save byte. Record 0 is
                            // then written as a length byte of 10 followed by 10 bytes. Write
                            // errors are ignored.
                            case 4098: {
                                ItemList screen = currentScreen();

                                for (int index = screen.getItemCount(); --index >= 0; ) {
                                    int[] item = screen.getItemData(index);
                                    if (item[0] == 204 && item[5] != -1) {
                                        setSaveByte(item[5], item[6]);
                                    }
                                }

                                SoundManager.resetPlayer();

                                try {
                                    DataOutputStream output = RecordUtil.beginWrite(0);
                                    output.write(10);
                                    output.write(saveData, 0, 10);
                                    RecordUtil.endWrite();
                                } catch (Throwable e) {
                                }

                                screen.restoreState();
                                break;
                            }
                            case 4099:
                                // Cancels the settings by copying back the snapshot, so backupSave
                                // must have run since the last confirm or cancel.
                                System.arraycopy(backupData, 0, saveData, 0, backupData.length);
                                backupData = null;
                                SoundManager.resetPlayer();
                                currentScreen().restoreState();
                                break;
                            case 4100:
                                instance.destroyApp(false);
                                break;
                            // Used as the back command of pages built by commands 24 and 25 and of
                            // the lists opened from the cheat codes: it restores the top screen's
                            // saved content.
                            case 4101:
                                if (stackTop != -1) {
                                    screenStack[stackTop].restoreState();
                                }
                                break;
                            case 4103:
                            case 4104:
                                break;
                            // Ends the splash sequence and opens list 39. It is reached from run
                            // when the next splash image is missing, and from key 0 in state 8.
                            case 6145:
                                splashImage = null;
                                splashTimer = 0;
                                pushScreen(new ItemList(39));
                                break;
                            default:
                                break;
                        }
                        return;
                    // Group 8192 loads kind id with param as its argument, without a completion
                    // command.
                    case 8192:
                        startLoading(id, param, -1);
                        return;
                    case 12288:
                        setScreen(id);
                        return;
                    case 16384:
                        openTable(id, param);
                        return;
                    // Group 20480 always pushes a new list, even when an overlay is already open,
                    // unlike group 16384.
                    case 20480: {
                        ItemList list = new ItemList();
                        list.loadTableWithParam(id, param);
                        pushScreen(list);
                        return;
                    }
                    // Group 0 and any other undecoded group. A top screen in mode 3 is closed
                    // first, and the dispatcher is told of the action before the local cases below
                    // run.
                    default:
                        if (hasScreen()) {
                            if (currentScreen().mode == 3) {
                                popScreen();
                            }

                            WidgetDispatcher.onAction(cmd, param);
                        }

                        switch (cmd) {
                            // Completion command 0 reaches this default branch after the load and
                            // is passed only to the dispatcher, since no case below handles 0.
                            case 5:
                                startLoading(1, param, 0);
                                return;
                            case 9:
                                startLoading(2, param, 0);
                                return;
                            // Commands 10 and 12 break rather than return, so they continue to the
                            // world reset after this switch.
                            case 10:
                                GameCore.saveGame(4);
                                break;
                            case 11:
                                ItemList.create(37, 10, 12);
                                return;
                            case 12:
                                break;
                            case 13:
                                GameCore.saveGame(4);
                                popScreen();
                                GameCore.showText(Strings.getString(36));
                                return;
                            // If help set 2 is not loaded, kind 6 is loaded first with completion
                            // 16384, which decodes to openTable(0, argument) once the load ends.
                            case 14:
                                if (Strings.isHelpLoaded(2)) {
                                    openTable(0, -1);
                                } else {
                                    startLoading(6, 0, 16384);
                                }
                                return;
                            // The suspended script state is stored as user data on the current
                            // screen and is read before popScreen removes that screen. The chosen
                            // value is pushed onto the script stack and saved before the script
                            // resumes.
                            case 16:
                                ScriptVm.restoreState((int[]) currentScreen().getUserData());
                                ScriptVm.push(param);
                                ScriptVm.saveState();
                                popScreen();
                                ScriptVm.resumeSuspended();
                                return;
                            case 17:
                                popScreen();
                                ScriptVm.resumeSuspended();
                                return;
                            // When byte 0 is positive, bytes 0 and 1 are reset, so the sound
                            // change that follows happens only when byte 0 was not positive and
                            // byte 1 was. Example: bytes 0,1 equal to 0,1 switch the sound; bytes
                            // 1,1 become 0,0,1 and leave the sound unchanged.
                            case 18:
                                if (getSaveByte(0) > 0) {
                                    setSaveByte(0, 0);
                                    setSaveByte(1, 0);
                                    setSaveByte(2, 1);
                                }

                                if (getSaveByte(1) > 0) {
                                    SoundManager.changeSound(1);
                                }

                                currentScreen().loadTable(38, false);
                                SoundManager.stopAllSounds();
                                SoundManager.playSoundIfAllowed(0);
                                return;
                            case 19:
                                setSaveByte(0, 1);
                                setSaveByte(1, 0);
                                setSaveByte(2, 0);
                                currentScreen().loadTable(38, false);
                                return;
                            // Advances to the next part, or to the next level once the last part
                            // is reached. Example: stats[1]=2, stats[3]=0 and stats[4]=3 load
                            // argument 2 | 1<<16 = 65538, meaning level 2 part 1; with stats[3]=2
                            // the load is level 3 with part 0.
                            case 20:
                                if (LevelLoader.stats[3] + 1 >= LevelLoader.stats[4]) {
                                    startLoading(3, LevelLoader.stats[1] + 1, 0);
                                } else {
                                    startLoading(3, LevelLoader.stats[1] | LevelLoader.stats[3] + 1 << 16, 0);
                                }
                                return;
                            case 21:
                                // Nothing happens while the hero is in state 9 or the item has no
                                // count left. The item's script and its sound, taken from the
                                // lowest set bit of attribute 9, run before consumption is
                                // considered.
                                if (GameCore.hero.state != 9 && GameCore.usedItem.count > 0) {
                                    ScriptVm.runScript(GameCore.usedItem.attributes[11], GameCore.usedItem, true);
                                    int sound;
                                    if ((sound = Records.recordField(Records.lowestSetBit(GameCore.usedItem.attributes[9]), 3)) > 0) {
                                        SoundManager.playSoundIfAllowed(sound);
                                    }

                                    // Searches the inventory from the end for this same object. If
                                    // it is absent the item is not consumed.
                                    int index = GameCore.hero.inventory.size();

                                    Unit2 unit;
                                    do {
                                        if (--index < 0) {
                                            return;
                                        }

                                        unit = (Unit2) GameCore.hero.inventory.elementAt(index);
                                    } while (unit != GameCore.usedItem);

                                    // Only items with bit 16 set in attribute 10 lose one count
                                    // per use; the slot is written back after the decrement.
                                    if ((GameCore.usedItem.attributes[10] & 16) != 16) {
                                        return;
                                    }

                                    GameCore.usedItem.count--;
                                    GameCore.hero.inventory.setElementAt(GameCore.usedItem, index);
                                }
                                return;
                            case 22:
                                Game.start(6, (GameActor) currentScreen().getUserData());
                                return;
                            // Plays transition 4 and runs command 22 when its forward half ends.
                            case 23:
                                startTransition(4, 22);
                                return;
                            // Fires event 6 on the actor held as user data, then saves the screen
                            // and rebuilds it as a mode 8 text page. The page's button issues
                            // 4101, which restores the saved content.
                            case 24: {
                                ((GameActor) currentScreen().getUserData()).fireEvent(6);

                                ItemList screen;
                                (screen = currentScreen()).saveState();
                                screen.reset();
                                screen.mode = 8;
                                screen.addItem(107, 327703 + LevelLoader.stats[1], 4);
                                screen.addSeparator(106, -1);
                                screen.addItemWith(206, 15, 4101, 0);
                                screen.layout(false);
                                return;
                            }
                            // Builds the same kind of page as command 24, but its text is
                            // assembled from strings. When stats[0] is 0, fixed string ids are
                            // used; otherwise the ids come from stats[1] and script variables 3
                            // and 4. Strings.register turns the text into an id for addItem.
                            case 25: {
                                ((GameActor) currentScreen().getUserData()).fireEvent(7);

                                ItemList screen;
                                (screen = currentScreen()).saveState();
                                screen.reset();
                                screen.mode = 8;
                                String text;
                                if (LevelLoader.stats[0] == 0) {
                                    text = Strings.getString(65580) + '\n' + Strings.getString(65581) + ' ' + Strings.getString(65583) + '\n' + '\n' + Strings.getString(65579) + '\n' + Strings.getString(393217) + '\n' + '\n' + Strings.getString(65578) + '\n' + Strings.getString(393216) + '\n' + '\n';
                                } else {
                                    text = Strings.getString(65580) + '\n' + Strings.getString(327754 + LevelLoader.stats[1] - 4) + ' ' + Strings.getString(65583) + '\n' + '\n' + Strings.getString(65579) + '\n' + Strings.getString(ScriptVm.getVariable(3)) + '\n' + '\n' + Strings.getString(65578) + '\n' + Strings.getString(ScriptVm.getVariable(4)) + '\n' + '\n';
                                }

                                screen.addItem(107, Strings.register(text), 4);
                                screen.addItemWith(206, 15, 4101, 0);
                                screen.layout(false);
                                return;
                            }
                            // The actor is read before setScreen(0) clears the stack, so the
                            // popScreen that follows acts on an empty stack. Bit 26 (0x04000000)
                            // of the actor's flags is cleared before event 8 fires.
                            case 26: {
                                GameActor actor = (GameActor) currentScreen().getUserData();
                                GameCore.showNamedMessage(param);
                                setScreen(0);
                                popScreen();
                                actor.flags &= 0xfbffffff;
                                actor.fireEvent(8);
                                return;
                            }
                            // Same sequence as command 26, but shows the intro message, clears bit
                            // 27 (0x08000000) and fires event 9.
                            case 27: {
                                GameActor actor = (GameActor) currentScreen().getUserData();
                                GameCore.showIntroMessage();
                                setScreen(0);
                                popScreen();
                                actor.flags &= 0xf7ffffff;
                                actor.fireEvent(9);
                                return;
                            }
                            case 28:
                                ((GameActor) currentScreen().getUserData()).fireEvent(10);
                                return;
                            default:
                                return;
                        }

                        // Commands 10 and 12 end here and reopen menu 38.
                        GameCore.resetWorld();
                        popScreen();
                        openTable(38, -1);
                        SoundManager.changeSound(-1);
                        SoundManager.changeSound(1);
                        return;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns whether the key was consumed, and false if anything throws. The handling is chosen
     * by state first and by screenId within state 0.
     */
    public static boolean handleKey(int key, boolean repeat, boolean held) {
        boolean result = false;

        try {
            switch (state) {
                case 0:
                    // In state 0 or 1, key 1 pauses the game, which switches run to state 2.
                    if (key == 1) {
                        setPaused(true);
                        result = true;
                    } else {
                        boolean handled = false;
                        switch (screenId) {
                            case 0:
                                int step;
                                // Movement steps are never smaller than 10, whatever the hero's
                                // computed speed.
                                if ((step = GameCore.hero.computeSpeed()) < 10) {
                                    step = 10;
                                }

                                // Hero states 9 and 11 to 15 block movement and action keys, but
                                // keys 8, 21 and 22 below still work.
                                switch (GameCore.hero.state) {
                                    case 9:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                        break;
                                    default:
                                        switch (key) {
                                            // Keys 2 to 5 move up, left, right and down. Each
                                            // clears the pending sprite and timer; a repeated
                                            // press with stamina of 1 or more puts the hero into
                                            // state 5. The third moveTo argument is true when the
                                            // key repeats or the hero has no link.
                                            case 2:
                                                GameCore.hero.pendingSprite = -1;
                                                GameCore.hero.timer = -1;
                                                if (repeat && Unit.stamina >= 1) {
                                                    GameCore.hero.setState((byte) 5);
                                                }

                                                GameCore.hero.moveTo(0, -step, repeat || GameCore.hero.linked == null);
                                                break;
                                            case 3:
                                                GameCore.hero.pendingSprite = -1;
                                                GameCore.hero.timer = -1;
                                                if (repeat && Unit.stamina >= 1) {
                                                    GameCore.hero.setState((byte) 5);
                                                }

                                                GameCore.hero.moveTo(-step, 0, repeat || GameCore.hero.linked == null);
                                                break;
                                            case 4:
                                                GameCore.hero.pendingSprite = -1;
                                                GameCore.hero.timer = -1;
                                                if (repeat && Unit.stamina >= 1) {
                                                    GameCore.hero.setState((byte) 5);
                                                }

                                                GameCore.hero.moveTo(step, 0, repeat || GameCore.hero.linked == null);
                                                break;
                                            case 5:
                                                GameCore.hero.pendingSprite = -1;
                                                GameCore.hero.timer = -1;
                                                if (repeat && Unit.stamina >= 1) {
                                                    GameCore.hero.setState((byte) 5);
                                                }

                                                GameCore.hero.moveTo(0, step, repeat || GameCore.hero.linked == null);
                                                break;
                                            // The action key works only in hero states 1 and 4.
                                            case 6:
                                                switch (GameCore.hero.state) {
                                                    case 1:
                                                    case 4:
                                                        // Probe the area in front of the player before acting.
                                                        if (!held && GameCore.collideAll(GameCore.hero, 1,
                                                                GameCore.hero.posX + LevelLoader.cellToFixedX(LevelLoader.dxForDir(GameCore.hero.facing) * 12 / 2 - 6),
                                                                GameCore.hero.posY + LevelLoader.cellToFixedY(LevelLoader.dyForDir(GameCore.hero.facing) * 12 / 2 - 6),
                                                                GameCore.hero.posX + LevelLoader.cellToFixedX(LevelLoader.dxForDir(GameCore.hero.facing) * 12 / 2 + 6),
                                                                GameCore.hero.posY + LevelLoader.cellToFixedY(LevelLoader.dyForDir(GameCore.hero.facing) * 12 / 2 + 6))) {
                                                            // The probe is a square of ±6 cell units centred six
                                                            // units ahead in the facing direction; for dx=1 and
                                                            // dy=0 it spans x 0 to 12 and y -6 to 6. A hit on a
                                                            // fresh press counts as handled; otherwise the hero
                                                            // repeats the last command.
                                                            handled = true;
                                                        } else {
                                                            GameCore.hero.executeCommand(Unit.lastCommand, -1);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            // Uses the unit chosen in the menu through the same
                                            // path as command 21.
                                            case 7:
                                                if (Menu.selectedUnit != null) {
                                                    GameCore.usedItem = Menu.selectedUnit;
                                                    handleCommand(21, -1);
                                                }
                                                break;
                                            case 9:
                                                GameCore.hero.tryReload(Unit.lastSlot);
                                                break;
                                            // Key 10 puts the hero into state 6 while held;
                                            // handleKeyRelease returns it to state 1 when the key
                                            // is released.
                                            case 10:
                                                GameCore.hero.setState((byte) 6);
                                                break;
                                            default:
                                                break;
                                        }
                                }

                                switch (key) {
                                    // Opens table 41 but leaves handled false, so the key is
                                    // reported as not consumed.
                                    case 8:
                                        openTable(41, -1);
                                        break;
                                    case 21:
                                        Menu.buildItemList();
                                        handled = true;
                                        break;
                                    case 22:
                                        Menu.buildUnitMenu();
                                        handled = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (key) {
                                    case 8:
                                        openTable(41, -1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                // Screens 5 and 7 hand keys to their own handlers; screen 6
                                // consumes nothing.
                                handled = Game.onKey(key);
                                break;
                            case 6:
                                handled = false;
                                break;
                            case 7:
                                handled = Menu.handleAction(key);
                                break;
                            case 9:
                                switch (key) {
                                    case 0:
                                        // On screen 9, key 0 makes the message advance quickly.
                                        GameCore.setMessageFast(1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }

                        result = handled;
                    }
                    break;
                case 1:
                    if (key == 1) {
                        setPaused(true);
                        result = true;
                    } else {
                        // In state 1 every key other than 1 goes to the top overlay screen.
                        result = screenStack[stackTop].handleKey(key, repeat, held);
                    }
                    break;
                case 2:
                    if (key == 1) {
                        setPaused(false);
                        result = true;
                    } else if (key >= 11 && key <= 20) {
                        // Keys 11-20 are appended as digits to the cheat sequence.
                        long code = (cheatCode <<= 4) | key - 11;
                        cheatCode = code;
                        // Goes to the next part of the current level, read from the int array at
                        // levels[1][6] where [0] is the kind, [1] the level and [3] the part. It
                        // acts only for kind 1 and packs the part into the high 16 bits, as
                        // command 20 does.
                        if (code == 407941L) {
                            int kind = ((int[]) LevelLoader.levels[1][6])[0];
                            int level = ((int[]) LevelLoader.levels[1][6])[1];
                            int part = ((int[]) LevelLoader.levels[1][6])[3];
                            if (kind == 1) {
                                ++part;
                                startLoading(3, level | part << 16, 0);
                            }
                        } else if (code == 407939L) {
                            int kind = ((int[]) LevelLoader.levels[1][6])[0];
                            int level = ((int[]) LevelLoader.levels[1][6])[1];
                            if (kind == 1) {
                                ++level;
                                startLoading(3, level, 0);
                            } else {
                                startLoading(3, 0, 0);
                            }
                        } else if (code == 5793591L) {
                            try {
                                ItemList list = new ItemList();
                                DataInputStream input = new DataInputStream(list.getClass().getResourceAsStream("/dd"));
                                input.readShort();
                                short count = input.readShort();

                                for (int index = 0; index < count; ++index) {
                                    short size = input.readShort();
                                    int value = input.readInt();
                                    input.skip(size - 4);
                                    list.addItemWith(201, value, 8195, index);
                                }
                                input.close();

                                list.secondaryCommand = 4101;
                                list.secondaryFlag = 2;
                                pushScreen(list);
                                setPaused(false);
                            } catch (Exception e) {
                            }
                        } else if (code == 5644931L) {
                            int[] groundIds = LevelLoader.stats;
                            if (groundIds != null) {
                                ItemList.create(Strings.register(Strings.getString(groundIds[2]) + '@' + GameCore.hero.tileX + ':' + GameCore.hero.tileY + '\n' + "Seed: " + groundIds[5]), -1, 4101);
                                setPaused(false);
                            }
                        } else if (code == 2455061029L) {
                            if ((GameCore.hero.flags & 96) == 0) {
                                GameCore.hero.flags |= 96;
                                GameCore.hero.updateBounds();
                            } else {
                                GameCore.hero.flags &= -97;
                            }
                        } else if (code == 9234187075L) {
                            if ((GameCore.hero.flags & 16384) == 0) {
                                GameCore.hero.flags |= 16384;
                            } else {
                                GameCore.hero.flags &= -16385;
                            }
                        } else if (code == 963995447L) {
                            LevelLoader.markAllSeen();
                        } else if (code == 126232873L) {
                            GameCore.hero.stats[4] += 10;
                        }

                        // The mask 0xFFFFF0 compares the five digits before the last one and
                        // ignores older digits. The last digit selects the record bit: 7 gives 2
                        // and 9 gives 1, while any other digit gives 0, so no record matches and
                        // nothing is added.
                        if ((code & 16777200L) == 7497760L) {
                            int mask = 0;
                            switch ((int) code & 15) {
                                case 7:
                                    mask = 2;
                                    break;
                                case 9:
                                    mask = 1;
                                    break;
                                default:
                                    break;
                            }

                            for (int record = 0; record < Records.count(); ++record) {
                                if ((Records.getValue(record, 9) & mask) != 0) {
                                    GameCore.hero.addItem(Records.createItem(record));
                                }
                            }
                        } else if (code == 9216075623L && GameCore.hero != null) {
                            int slot = 14;

                            while (--slot >= 0) {
                                int value = ObjectTable.get(slot, 11);
                                Unit.ammo[slot] = value > 1 ? value : 100;
                                Unit.reserve[slot] = value > 1 ? 9 : 0;
                                GameCore.hero.unlockMask |= 1 << slot;
                            }
                        }
                    }
                    break;
                case 3:
                    // A fresh press of key 0 skips the transition. During the forward half the
                    // target command still runs; then the transition ends at once.
                    if (key == 0 && !held) {
                        if (transitionMode == 1) {
                            handleCommand(transitionTarget, 0);
                        }

                        transitionMode = 0;
                        ScreenRenderer.clearMessageFor(transitionId);
                        result = true;
                    }
                    break;
                case 8:
                    // Key 0 ends the splash sequence early through command 6145.
                    if (key == 0) {
                        handleCommand(6145, 0);
                        splashImage = null;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * Only the release of key 10 on screen 0 has an effect: it returns the hero to state 1 unless
     * the hero is in state 9. The result is always false.
     */
    public static boolean handleKeyRelease(int key) {
        boolean result = false;

        try {
            switch (state) {
                case 0:
                    switch (screenId) {
                        case 0:
                            if (GameCore.hero.state != 9) {
                                switch (key) {
                                    case 10:
                                        GameCore.hero.setState((byte) 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }

        return result;
    }

    public static void setScreenSize(int w, int h) {
        GameGraphics.screenWidth = w;
        GameGraphics.screenHeight = h;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * The renderer supplies the number of forward frames for this transition. The state reset
     * makes run choose state 3 on the next tick.
     */
    public static void startTransition(int id, int command) {
        transitionId = id;
        transitionTarget = command;
        transitionMode = 1;
        transitionFrames = ScreenRenderer.measure(transitionId, transitionMode);
        transitionFrame = 0;
        state = -1;
    }

    // Main loop: one tick of about 100 ms, rescheduled through callSerially.
    public final void run() {
        try {
            // Keeps ticks at least 100 ms apart: if 30 ms have passed since the last tick, the
            // loop sleeps 70 ms.
            this.now = System.currentTimeMillis();
            long dt;
            if ((dt = this.now - this.lastRunTime) < 100L) {
                sleep(100L - dt);
            }

            this.lastRunTime = System.currentTimeMillis();
            // Priority order: a pending command, then (unless state is 0, 6 or 7) a loader thread,
            // a splash, the pause, a transition, open overlays, and finally plain game state 0.
            if (pendingCommand != -1) {
                state = 9;
            } else if (state != 0 && state != 6 && state != 7) {
                if (loadThread != null) {
                    state = 5;
                } else if (splashImage != null) {
                    // Each splash image stays for 3000 ms, then /s1.png, /s2.png and so on are
                    // tried in turn. The first missing image ends the sequence with 6145 and
                    // resets screenId to -1.
                    if ((splashTimer -= 100) <= 0) {
                        splashTimer = 3000;

                        try {
                            splashImage = Image.createImage("/s" + ++screenId + ".png");
                            state = 8;
                        } catch (Exception e) {
                            splashImage = null;
                            screenId = -1;
                            handleCommand(6145, 0);
                        }
                    } else {
                        state = 8;
                    }
                } else if (paused) {
                    state = 2;
                } else if (transitionMode != 0) {
                    state = 3;
                } else if (stackTop != -1) {
                    state = 1;
                } else {
                    state = 0;
                }
            }

            // Game time advances 100 per tick only while unpaused, whatever the real time between
            // ticks.
            if (!paused) {
                gameTime += 100;
            }

            EventFlags.update();
            switch (state) {
                case 0:
                    // The delay set by setScreen(3) counts down here: ten ticks after 1000 is set,
                    // pendingScreen runs.
                    if (splashTimer != 0 && (splashTimer -= 100) <= 0) {
                        splashTimer = 0;
                        handleCommand(pendingScreen, 0);
                    }

                    ScreenRenderer.updateScreen();
                    break;
                case 3:
                    // Example with 4 measured frames: the forward half counts 1 to 5, and at 5 the
                    // target runs. The backward half then starts from the newly measured count,
                    // which is recorded as its own length, and ends once the frame drops below 0.
                    transitionFrame += transitionMode;
                    if (transitionMode == 1) {
                        if (transitionFrame > transitionFrames) {
                            handleCommand(transitionTarget, 0);
                            transitionTarget = -1;
                            transitionMode = -1;
                            transitionFrame = transitionFrames = ScreenRenderer.measure(transitionId, transitionMode);
                        }
                    } else if (transitionFrame < 0) {
                        transitionMode = 0;
                        ScreenRenderer.clearMessageFor(transitionId);
                    }
                    break;
                case 5:
                    // The completion command runs before loadThread is cleared, and the game is
                    // unpaused after the load.
                    if (loadThread != null && !loadThread.isAlive()) {
                        handleCommand(loadThread.completionCommand, loadThread.argument);
                        setPaused(false);
                        loadThread = null;
                    }
                    break;
                default:
                    break;
            }

            Thread.yield();
        } catch (Throwable e) {
        }

        // If the tick left a chosen state, the next tick is queued on the display thread and a
        // repaint is requested. If something reset the state to -1, run repeats at once to choose
        // again, and it still sleeps about 100 ms because lastRunTime was just updated.
        if (running) {
            if (state != -1) {
                Display.getDisplay(this).callSerially(this);
                canvas.repaint();
            } else {
                this.run();
            }
        }

    }

    /**
     * Draws according to the state chosen by run. Synchronization keeps two paint calls from
     * overlapping, and any exception simply ends this frame's drawing.
     */
    public static synchronized void paint(Graphics g) {
        try {
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 7:
                    // With no overlays the renderer draws the game view. Otherwise the screen at
                    // visibleBottom supplies the background if it is opaque, or the game view is
                    // drawn under it; then every screen from visibleBottom to the top is drawn,
                    // followed by the top screen's borders.
                    if (stackTop == -1) {
                        ScreenRenderer.paint(g);
                    } else {
                        if (screenStack[visibleBottom].opaque) {
                            WidgetDispatcher.paintBase(g, screenStack[visibleBottom]);
                        } else {
                            ScreenRenderer.paint(g);
                        }

                        for (int i = visibleBottom; i <= stackTop; ++i) {
                            WidgetDispatcher.paintItem(g, screenStack[i]);
                        }

                        WidgetDispatcher.paintBorders(g, screenStack[stackTop]);
                    }

                    if (transitionMode != 0) {
                        switch (transitionId) {
                            // Offsets the menu by sums over the remaining frames, doubled. Example
                            // with 2 frames: frame 0 gives offset (6,10), frame 1 gives (5,3) and
                            // frame 2 gives (0,0), so the menu moves in diagonally and slows as it
                            // arrives.
                            case 0: {
                                int end = transitionFrames << 1;
                                int start = transitionFrame << 1;
                                int ty = 0;
                                int tx = 0;
                                int speed = 0;
                                int remaining = end;

                                // Slide the menu along an accelerating diagonal path.
                                for (int frame = start; frame < end; ++frame) {
                                    --remaining;
                                    tx += remaining;
                                    ++speed;
                                    ty += speed;
                                }

                                g.translate(tx, ty);
                                Menu.paint(g, false);
                                g.translate(-tx, -ty);
                                break;
                            }
                            // Fills the screen, then reveals one more message line every two
                            // frames; frame 5 shows two lines.
                            case 2:
                            case 3: {
                                GameGraphics.fillScreen(g, GameGraphics.getIntValue(32));
                                String[] lines;
                                if ((lines = GameCore.getMessageLines()) != null) {
                                    int count = Math.min(transitionFrame / 2, lines.length);
                                    int y = 0;

                                    for (int line = 0; line < count; ++line) {
                                        GameGraphics.drawText(g, 5, y, lines[line], 2, Graphics.TOP | Graphics.LEFT, 0, GameGraphics.getIntValue(33), 0);
                                        y += GameGraphics.getFontHeight(2);
                                    }
                                }
                                break;
                            }
                            // Draws lines in each 8-pixel band of the screen's inner area, one per
                            // elapsed frame, at offsets (line*3) & (frames-1). With 8 frames the
                            // offsets run 0, 3, 6, 1, and so on, so the area fills in as the frame
                            // count rises.
                            case 4: {
                                ItemList screen = currentScreen();
                                int y = screen.innerTop;
                                g.setColor(GameGraphics.getIntValue(32));

                                for (; y < screen.innerBottom; y += 8) {
                                    for (int line = 0; line < transitionFrame; ++line) {
                                        int lineY = y + (line * 3 & transitionFrames - 1);
                                        g.drawLine(screen.innerLeft, lineY, screen.innerRight, lineY);
                                    }
                                }
                                break;
                            }
                            // The backward half fills the screen with a colour blended from black
                            // by the frame over 10 steps; the forward half is drawn by Game. Case
                            // 6 is the same apart from the target colour.
                            case 5:
                                if (transitionMode == -1) {
                                    GameGraphics.fillScreen(g, GameGraphics.blendColor(0, 5683455, transitionFrame, 10));
                                } else {
                                    Game.paint(g, transitionId, transitionFrame);
                                }
                                break;
                            case 6:
                                if (transitionMode == -1) {
                                    GameGraphics.fillScreen(g, GameGraphics.blendColor(0, 14483456, transitionFrame, 10));
                                } else {
                                    Game.paint(g, transitionId, transitionFrame);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // With no overlay the renderer draws its own pause dialog. Otherwise the screen is
                // white and shows text from strings 48 and 49 plus the string whose id is given by
                // EventFlags.firstCharCode(1), wrapped to the screen width minus 10.
                case 2:
                    if (currentScreen() == null) {
                        ScreenRenderer.paintDialog(g, false);
                    } else {
                        GameGraphics.fillScreen(g, 16777215);
                        String[] lines = Strings.wrapText(Strings.getString(48) + "\n" + Strings.getString(49) + " " + Strings.getString(EventFlags.firstCharCode(1)), GameGraphics.getFont(0), GameGraphics.screenWidth - 10);
                        int halfHeight = lines.length * GameGraphics.getFontHeight(0) / 2;

                        for (int line = 0; line < lines.length; ++line) {
                            GameGraphics.drawText(g, GameGraphics.screenWidth / 2, GameGraphics.screenHeight / 2 - halfHeight + line * GameGraphics.getFontHeight(0), lines[line], 0, Graphics.TOP | Graphics.HCENTER, 0, GameGraphics.getIntValue(16), 0);
                        }
                    }
                    break;
                case 4:
                case 6:
                    break;
                case 5:
                    if (loadThread != null) {
                        int phase = loadThread.kind;
                        int progress = loadThread.progress;
                        // The bar is two thirds of the screen width, centred, and sits 5 pixels
                        // above the two-thirds height. Example: width 240 gives a bar 160 wide at
                        // x=40.
                        int barWidth = (GameGraphics.screenWidth << 1) / 3;
                        int barX = (GameGraphics.screenWidth - barWidth) / 2;
                        int barY = (GameGraphics.screenHeight << 1) / 3 - 5;
                        int fill = barWidth * progress / 100;
                        switch (phase) {
                            // The load started by startApp shows the current splash image centred,
                            // with the bar moved down 10 pixels and coloured by a blend that
                            // shifts with progress.
                            case 0: {
                                Image image = splashImage;
                                GameGraphics.fillScreen(g, 16777215);
                                g.drawImage(image, (GameGraphics.screenWidth - image.getWidth()) / 2, (GameGraphics.screenHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                barY += 10;
                                g.setColor(GameGraphics.blendColor(16777215, 6916527, progress));
                                g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                                g.fillRect(barX, barY, fill, 5);
                                String text;
                                if ((text = Strings.getString(33)) != null) {
                                    g.drawString(text, GameGraphics.screenWidth / 2, barY + 5 + 4, Graphics.TOP | Graphics.HCENTER);
                                }
                                break;
                            }
                            // Kind 7 draws nothing in this state.
                            case 7:
                                break;
                            case 8: {
                                int textY = barY + 5 + 5;
                                GameGraphics.fillScreen(g, 16777215);
                                g.setColor(0);
                                g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                                // Fills of 3 pixels or less are not drawn, leaving only the
                                // outline.
                                if (fill > 3) {
                                    g.setColor(0);
                                    g.fillRect(barX, barY, fill, 5);
                                }

                                GameGraphics.drawText(g, GameGraphics.screenWidth / 2, textY, Strings.getString(33), 0, Graphics.TOP | Graphics.HCENTER, 0, 0, 0);
                                break;
                            }
                            default: {
                                GameGraphics.fillScreen(g, 16777215);
                                int spriteWidth = GameGraphics.getSpriteWidth(161);
                                int spriteHeight = GameGraphics.getSpriteHeight(161);
                                int spriteX = (GameGraphics.screenWidth - spriteWidth) / 2;
                                int spriteY;
                                int frameBarY;
                                // Stacks the sprite, a 5-pixel gap and the bar, centred
                                // vertically: spriteY = (height - spriteHeight - 5 -
                                // fontHeight)/2, the bar is 5 pixels below the sprite and the text
                                // 10 pixels below the bar.
                                int textY = (frameBarY = (spriteY = (GameGraphics.screenHeight - spriteHeight - 5 - GameGraphics.getFontHeight(0)) / 2) + spriteHeight + 5) + 5 + 5;
                                GameGraphics.drawSpriteFrame(g, spriteX, spriteY, 161, 0, Graphics.TOP | Graphics.LEFT);
                                g.setColor(0);
                                g.drawRect(barX - 2, frameBarY - 2, barWidth + 3, 8);
                                if (fill > 3) {
                                    g.setColor(0);
                                    g.fillRect(barX, frameBarY, fill, 5);
                                }

                                GameGraphics.drawText(g, GameGraphics.screenWidth / 2, textY, Strings.getString(33), 0, Graphics.TOP | Graphics.HCENTER, 0, 0, 0);
                                break;
                            }
                        }
                    }
                    break;
                case 8:
                    // The background colour is looked up by screenId, so each splash image has its
                    // own entry.
                    GameGraphics.fillScreen(g, GameGraphics.getIntValue(0 + screenId));
                    g.drawImage(splashImage, (GameGraphics.screenWidth - splashImage.getWidth()) / 2, (GameGraphics.screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 9:
                    GameGraphics.fillScreen(g, 0);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Drops the shared loader reference so that run stops treating a load as active. The method
     * always returns null.
     */
    public static GameThread clearLoadThread(GameThread thread) {
        loadThread = null;
        return null;
    }

}
