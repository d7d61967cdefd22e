package unnamed;

import game2.HG;

import javax.microedition.lcdui.Graphics;

/**
 * Grid menu of 4x2 slots for choosing units or items. The cursor
 * highlights one slot; selecting it dispatches the slot's action
 * (command, unit selection or item use).
 */
public final class Menu {

    /**
     * Each slot is four ints. Field 0 is the type (0 empty, 1 command, 2 unit, 3 item, 4 record),
     * field 1 is the data index, field 2 is the label handle from Strings.register, and field 3 is
     * the icon, packed as frame << 16 | sprite.
     */
    private static int[] slots;
    private static int columns;
    private static int rows;
    private static int cursor;
    private static int[] menuHandle;
    private static boolean dirty;
    private static String lastTitle;
    private static String title;
    public static Unit2 selectedUnit;

    static {
        slots = null;
        columns = 0;
        rows = 0;
        cursor = 0;
        menuHandle = null;
        dirty = true;
        lastTitle = null;
        title = null;
        selectedUnit = null;
    }

    /**
     * Returns the current menu grid row count.
     */
    public static int getRows() {
        return rows;
    }

    /**
     * Builds the unit selection menu from the player's owned units.
     */
    public static void buildUnitMenu() {
        title = Strings.getString(19);
        initSlots(4, 2);
        int size = GameCore.hero.inventory.size();
        // Units are placed at the slot given by attributes[7]. Slots outside the grid are dropped
        // by fillSlot, and if two units share a slot, the lower inventory index is written last
        // and wins.
        while (--size >= 0) {
            Unit2 unit;
            // Only units with bit 8 set in attributes[10] get a slot.
            if (((unit = (Unit2) GameCore.hero.inventory.elementAt(size)).attributes[10] & 8) != 0) {
                fillSlot(unit.attributes[7], 2, size);
            }
        }
        if (selectedUnit != null) {
            // This restores the cursor to the slot stored in the selected unit's attributes[7].
            cursor = selectedUnit.attributes[7];
        } else {
            findFirstSelectable();
        }
        updateTitle();
    }

    /**
     * Builds the item/ability placement menu from all available item
     * types.
     */
    public static void buildItemList() {
        title = Strings.getString(20);
        initSlots(4, 2);
        int i = ObjectTable.rowCount();
        while (--i >= 0) {
            if (GameCore.hero.hasUnlock(i)) {
                // The item index doubles as the slot index, so only items 0-7 can appear in the
                // grid.
                fillSlot(i, 3, i);
            }
        }
        if (Unit.lastSlot != -1) {
            cursor = Unit.lastSlot;
        } else {
            findFirstSelectable();
        }
        updateTitle();
    }

    /**
     * Allocates and initialises the slot array for a columns x rows grid,
     * marking every slot's label and icon as unset, and switches the
     * cursor mode.
     */
    private static void initSlots(int width, int height) {
        // The width and height parameters are ignored, so the grid is always 4x2.
        columns = 4;
        rows = 2;
        // The array holds four ints per slot: 8 slots << 2 gives 32 ints.
        slots = new int[columns * rows << 2];
        int i = columns * rows;
        while (--i >= 0) {
            int offset = i << 2;
            // A value of -1 marks the label and icon as unset. paint skips an icon of -1.
            slots[offset + 2] = -1;
            slots[offset + 3] = -1;
        }
        HG.setScreen(7);
        EventFlags.markDirty();
    }

    /**
     * Moves the cursor to the last non-empty slot, or to slot 0 if all
     * slots are empty.
     */
    private static void findFirstSelectable() {
        // Scanning downwards picks the highest-numbered non-empty slot.
        int i = columns * rows;
        while (--i >= 0) {
            if (getSlotField(i, 0) != 0) {
                cursor = i;
                return;
            }
        }
        cursor = 0;
    }

    /**
     * Frees all slot labels and clears the menu grid, restoring the
     * default cursor mode.
     */
    private static void clearSlots() {
        int i = columns * rows;
        while (--i >= 0) {
            Strings.release(slots[(i << 2) + 2]);
        }
        slots = null;
        HG.setScreen(0);
    }

    /**
     * Populates a single menu slot with an item description, type, and
     * availability state. Sets the type, data index, rendered label
     * string, and icon.
     */
    private static void fillSlot(int slot, int type, int index) {
        if (slot >= columns * rows) {
            return;
        }
        int offset = slot << 2;
        StringBuffer buffer = new StringBuffer();
        int value = -1;
        switch (type) {
            case 2:
                Unit2 unit;
                value = (unit = (Unit2) GameCore.hero.inventory.elementAt(index)).attributes[2];
                buffer = buffer.append(unit.name).append(' ').append('(').append(unit.count).append(')');
                break;
            case 3:
                // The high 16 bits hold the frame from ObjectTable column 1, and the low 16 bits
                // hold sprite 189. paint unpacks these with >> 16 and & 65535.
                value = ObjectTable.get(index, 1) << 16 | 189;
                buffer = buffer.append(Strings.getString(ObjectTable.get(index, 0)));
                switch (ObjectTable.get(index, 11)) {
                    case 0:
                        break;
                    case 1:
                        buffer = buffer.append(' ').append('(').append(Unit.getAmmo(index)).append(')');
                        break;
                    default:
                        buffer = buffer.append(' ').append('(').append(Unit.ammo[index]).append(' ').append('/').append(' ').append(Unit.reserve[index]).append(')');
                        break;
                }
                break;
            case 4:
                value = RecordTable.get(index, 2);
                buffer = buffer.append(Strings.getString(RecordTable.get(index, 0))).append(' ').append('(').append(1).append('/').append(1).append(')');
                break;
        }
        slots[offset] = type;
        slots[offset + 1] = index;
        slots[offset + 2] = Strings.register(buffer.toString(), false);
        slots[offset + 3] = value;
    }

    /**
     * Returns the field value at fieldIndex for the given slot.
     */
    private static int getSlotField(int slot, int fieldIndex) {
        return slots[(slot << 2) + fieldIndex];
    }

    /**
     * Refreshes the title string displayed above the menu based on the
     * currently highlighted slot.
     */
    private static void updateTitle() {
        String newTitle;
        // An empty slot shows the menu title; any other slot shows its own label.
        switch (getSlotField(cursor, 0)) {
            case 0:
                newTitle = title;
                break;
            default:
                newTitle = Strings.getString(getSlotField(cursor, 2));
                break;
        }
        // The dirty flag is raised only when the text actually changes, so paint rebuilds the text
        // box only then.
        if (lastTitle == null || !lastTitle.equals(newTitle)) {
            lastTitle = newTitle;
            dirty = true;
        }
    }

    /**
     * Handles player interaction with the menu at a given slot. If the
     * slot contains an entry, either dispatches a game command, selects
     * a unit, or switches the unit into item use mode.
     */
    private static void selectSlot(int slot) {
        // Because of the byte cast, slot values above 127 would wrap to a negative cursor.
        cursor = (byte) slot;
        int data = getSlotField(slot, 1);
        switch (getSlotField(slot, 0)) {
            case 1:
                HG.handleCommand(data, 0);
                return;
            case 2:
                Unit2 unit;
                // A unit with a count of 0 cannot be picked, and the menu stays open.
                if ((unit = (Unit2) GameCore.hero.inventory.elementAt(data)).count > 0) {
                    selectedUnit = unit;
                    clearSlots();
                }
                break;
            case 3:
                // This is the same availability test paint uses to grey out a cell: the item must
                // be unlocked, and either column 11 is 0 or ammo is left.
                if (GameCore.hero.hasUnlock(data) && (ObjectTable.get(data, 11) == 0 || Unit.hasAmmo(data))) {
                    GameCore.hero.applyCommand((byte) 3, data);
                    clearSlots();
                    return;
                }
                break;
        }
    }

    /**
     * Renders the menu grid, the slot icons with a grey box over
     * unavailable entries and, if requested, the title inside a
     * bordered box.
     */
    public static void paint(Graphics graphics, boolean showTitle) {
        GameGraphics.clipToScreen(graphics);
        int cellW = GameGraphics.getFrameWidth(189, 0);
        int cellH = GameGraphics.getFrameHeight(189, 0);
        int menuW = columns * (cellW + 5) + 5;
        // Half a cell of extra height is reserved above the first row. cellY below starts that far
        // down.
        int menuH = rows * (cellH + 5) + cellH / 2 + 5;
        int titleH = GameGraphics.getFontHeight(0);
        int menuX = (GameGraphics.screenWidth - menuW) / 2;
        int menuY = GameGraphics.screenHeight - menuH;
        int titleY = GameGraphics.screenHeight - menuH - titleH * 3 / 2;
        graphics.setColor(16777215);
        graphics.fillRect(menuX - 1, menuY - 1, menuW + 3, menuH + 3);
        graphics.setColor(0);
        graphics.drawRect(menuX, menuY, menuW, menuH + 3);
        int cellX = menuX + 5;
        int cellY = menuY + 5 + cellH / 2;
        for (int i = 0; i < columns * rows; i++) {
            // The second row begins at slot 4, which is half of the 8 cells.
            if (i == columns * rows / 2) {
                cellX = menuX + 5;
                cellY += cellH + 5;
            }
            GameGraphics.drawSprite(graphics, cellX + cellW / 2, cellY + cellH / 2, 188, i == cursor ? 1 : 0);
            int type = getSlotField(i, 0);
            int value = getSlotField(i, 1);
            int stateOverlay = getSlotField(i, 3);
            int isActive = 1;
            switch (type) {
                case 0:
                    // An empty cell shows sprite 180 with a frame that skips 5. Slots 0-3 map to
                    // frames 1-4 and slots 4-7 map to frames 6-9.
                    stateOverlay = 180 | GameGraphics.spriteIndexOf(i >= 4 ? i + 2 : i + 1, 0) << 16;
                    isActive = 1;
                    break;
                case 2:
                    Unit2 unit;
                    isActive = (unit = (Unit2) GameCore.hero.inventory.elementAt(value)) != null && unit.count > 0 ? 1 : 0;
                    break;
                case 3:
                    isActive = GameCore.hero.hasUnlock(value) && (ObjectTable.get(value, 11) == 0 || Unit.hasAmmo(value)) ? 1 : 0;
                    break;
                case 4:
                    isActive = 1;
                    break;
            }
            // An icon is drawn only when set and when its sprite part (the low 16 bits) is
            // nonzero.
            if (stateOverlay != -1 && (stateOverlay & 65535) != 0) {
                GameGraphics.drawSpriteFrame(graphics, cellX + cellW / 2, cellY + cellH / 2, stateOverlay & 65535, stateOverlay >> 16 & 65535, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (isActive == 0) {
                graphics.setColor(13421772);
                GameGraphics.drawStripes(graphics, cellX, cellY, cellW - 1, cellH - 1);
            }
            cellX += cellW + 5;
        }
        if (showTitle) {
            if (dirty) {
                // The text box is rebuilt only when updateTitle has marked the title dirty.
                menuHandle = GameGraphics.initTextBox(null, lastTitle, 0, (GameGraphics.screenWidth - menuW) / 2, titleY, menuW, titleY + GameGraphics.getFontHeight(0), 3, 0, GameGraphics.getIntValue(16), GameGraphics.getIntValue(17));
                dirty = false;
            }
            int boxW = menuW + 10;
            int boxH = titleH + 10;
            int boxX = (GameGraphics.screenWidth - menuW) / 2 - 5;
            int boxY = titleY - boxH / 2;
            graphics.setColor(16777215);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(0);
            graphics.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
            GameGraphics.drawTextBox(graphics, menuHandle, lastTitle, 0);
        }
    }

    /**
     * Processes input actions: cursor movement, selection, closing the
     * menu, and direct slot keys. Returns true if the action was handled.
     */
    public static boolean handleAction(int action) {
        // Starting at -1, the counting cases map key 12 to slot 0, keys 13-15 to slots 1-3 and
        // keys 17-20 to slots 4-7. Key 16 is select.
        int slotIndex = -1;
        switch (action) {
            case 2:
                // Moving up from the top row is undone, leaving the cursor in place.
                if ((cursor -= columns) < 0) {
                    cursor += columns;
                }
                updateTitle();
                break;
            case 3:
                // Moving left stops at column 0.
                if (cursor % columns > 0) {
                    cursor--;
                }
                updateTitle();
                break;
            case 4:
                if (++cursor >= columns * rows) {
                    cursor--;
                }
                // Moving right never wraps from slot 3 to slot 4. The cursor steps back to 3.
                if (cursor == columns * rows / 2) {
                    cursor--;
                }
                updateTitle();
                break;
            case 5:
                if ((cursor += columns) >= columns * rows) {
                    cursor -= columns;
                }
                updateTitle();
                break;
            case 6:
            case 16:
                selectSlot(cursor);
                break;
            case 8:
            case 21:
            case 22:
                clearSlots();
                break;
            // Direct slot keys: each falls through, counting up to its slot index.
            case 20:
                slotIndex++;
            case 19:
                slotIndex++;
            case 18:
                slotIndex++;
            case 17:
                slotIndex++;
            case 15:
                slotIndex++;
            case 14:
                slotIndex++;
            case 13:
                slotIndex++;
            case 12:
                slotIndex++;
                selectSlot(slotIndex);
                // selectSlot may close the menu through clearSlots, which nulls slots. updateTitle
                // would then fail.
                if (slots != null) {
                    updateTitle();
                }
                break;
            default:
                return false;
        }
        return true;
    }
}
