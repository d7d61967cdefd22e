/*
 * Static hooks that ItemList calls to customise its lists by list mode and by row type. onCommand
 * and onAction fill lists with entries or start a game; initItem and positionWidget set the
 * margins and inner area; routeRow and measureItem format row text and write row heights; the four
 * paint methods draw the background, frame, indicators and rows; handleKey sends activated 206
 * rows to HG.handleCommand. The methods share per-row int arrays, with the row height written into
 * index 1, and the static ItemList clip fields, which paintContent narrows before text is drawn.
 * positionWidget reads the margins that initItem writes, so initItem has to run first.
 */
package unnamed;

import game2.HG;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

// Per-screen hooks for ItemList: command entries, layout, row sizing and painting.
public final class WidgetDispatcher {

    /**
     * Cached layout size; -1 means it has not been computed yet, and the first onCommand call
     * fills it from the screen height.
     */
    private static int layoutSize = -1;


    /**
     * Fills or acts on a list for a code. Codes 42, 45, 46 and 47 add entries to the list, 38 and
     * 43 only trigger a side effect, and any other code does nothing.
     */
    public static void onCommand(ItemList item, int itemCode) {
        long t;
        long latest;
        Calendar c;

        // Computed lazily on the first call, because GameGraphics.screenHeight has to be known by
        // then.
        if (layoutSize == -1) {
            layoutSize = RecordUtil.isqrt(GameGraphics.screenHeight / 2);
            RecordUtil.isqrt(GameGraphics.screenHeight / 2);
        }

        switch (itemCode) {
            case 42: {
                /* one entry per saved slot, with its time and name */
                t = 0;
                // Holds the timestamp of the slot handled just before. It decides whether the next
                // slot's entry goes above or below it.
                latest = 0;

                // One Calendar is reused for both slots and reset with setTime each time. Hour and
                // minute are read in the default time zone.
                c = Calendar.getInstance(TimeZone.getDefault());

                // Only record stores 4 and 5 are treated as save slots. A slot that does not exist
                // adds no entry.
                for (int i = 4; i <= 5; i++) {
                    if (RecordUtil.recordStoreExists(i)) {
                        // Reset for each slot so that a failed read cannot carry the previous
                        // slot's time over.
                        t = 0L;
                        int id = 0;

                        // Any read failure is swallowed. Fields read before the failure are kept
                        // and the rest stay 0, so the entry still appears, with time 0 and string
                        // id 0.
                        try {
                            DataInputStream dis = RecordUtil.readStore(i);
                            t = dis.readLong();
                            id = dis.readInt();
                            dis.close();
                        } catch (Throwable e) {}

                        c.setTime(new Date(t));

                        // Row layout: type 203, caption string 23 for slot 5 and 24 for slot 4, 9
                        // and the slot number in fields 4 and 5, and the registered description in
                        // field 6. Hours are not padded, but minutes under 10 get a leading zero,
                        // so 7 h 5 min shows as "7:05".
                        item.insertItem(new int[] {
                                203, 0, 0,
                                i == 5 ? 23 : 24, 9, i,
                                Strings.register(
                                        (new StringBuffer()).append(c.get(Calendar.HOUR_OF_DAY)).append(c.get(Calendar.MINUTE) < 10 ? ":0" : ":").append(c.get(Calendar.MINUTE)).append(" - ").append(Strings.getString(id)).toString()
                                )
                        }, t > latest ? 0 : 1);

                        // Slot 5 is compared against slot 4's time. A newer slot 5 goes to index 0
                        // (newest first); otherwise it goes after slot 4 at index 1.
                        latest = t;
                    }
                }

                return;
            }

            // Calls SoundManager.changeSound(1) and adds nothing to the list.
            case 38: {
                SoundManager.changeSound(1);
                return;
            }

            case 43: {
                HG.backupSave();
                return;
            }

            // Two text rows of type 101 are inserted at fixed positions 1 and 4, among rows the
            // list already holds. Field 4 (20) becomes the row[4] argument that paintContent
            // passes to paintLinesClipped.
            case 45: {
                /* copyright year and version */
                item.insertItem(new int[] {
                    101, 0, 0,
                    Strings.register(
                        (new StringBuffer()).append("(c) ").append("23-02-2009 10:51:54".substring(6, 10)).toString()
                    ),
                    20
                }, 1);

                // The version text is read from the MIDlet-Version application property through
                // the MIDlet instance HG.instance.
                item.insertItem(new int[] {
                    101, 0, 0,
                    Strings.register(HG.instance.getAppProperty("MIDlet-Version")),
                    20
                }, 4);

                return;
            }

            case 47: {
                // Builds one text block of seven lines and adds it as a single 107 row, so it is
                // wrapped and measured as one cell.
                StringBuffer text = new StringBuffer();

                for (int i = 0; i < 7; i++) {
                    // Label strings start at id 65621 and value strings at id 65629, and the ammo
                    // count picks the value string. For i = 0 with an ammo count of 3, the line is
                    // string 65621, ": ", then string 65632.
                    text = text.append(Strings.getString(i + 65621)).append(':').append(' ').append(Strings.getString(65629 + GameCore.hero.getAmmo(i))).append('\n');
                }

                item.addItem(107, Strings.register(text.toString()), 20);
                // A 206 button row. When it is activated, handleKey passes the row's fourth and
                // fifth fields to HG.handleCommand.
                item.addItemWith(206, 15, 4101, 0);

                break;
            }

            case 46: {
                /* commands for the selected entry */
                GameActor actor =
                    (GameActor) item.getUserData();

                // Bits of flags decide which command rows are added. Bit 30 (0x40000000) marks a
                // skill, and bits 24 to 28 each enable one entry.
                int flags = actor.flags;

                boolean isSkill = false;

                if ((flags & 0x40000000) != 0) {
                    isSkill = true;
                }

                // Read from actor.timer. It both picks the name string (65552 + amount) and
                // becomes the argument of the bit-26 entry.
                int amount = actor.timer;

                if ((flags & 0x1000000) != 0) {
                    item.addItemWith(206, 65544, 24, 0);
                }

                if ((flags & 0x2000000) != 0)  {
                    item.addItemWith(206, 65545, 25, 0);
                }

                // 0x1c000000 is bits 26, 27 and 28 together. A non-skill actor with any of them
                // gets the extra command-23 entry, and the entries for those bits are still added
                // but disabled.
                if (!isSkill && (flags & 0x1c000000) != 0) {
                    item.addItemWith(206, 65546, 23, 0);
                }

                if ((flags & 0x4000000) != 0) {
                    Hashtable args = new Hashtable();

                    // The "name" key is substituted into template 65543. For amount 2, string
                    // 65554 is used.
                    args.put("name", Strings.getString(amount + 65552));
                    String msg = Strings.substitute(Strings.getString(65543), args);
                    item.addItemWith(206, Strings.register(msg, false), 26, amount);

                    if (!isSkill) {
                        // getItemCount() - 1 is the row that was just added, so only that entry is
                        // disabled.
                        item.disableItem(item.getItemCount() - 1, false);
                    }
                }

                if ((flags & 0x8000000) != 0) {
                    item.addItemWith(206, 65542, 27, 0);

                    if (!isSkill) {
                        item.disableItem(item.getItemCount() - 1, false);
                    }
                }

                if ((flags & 0x10000000) != 0) {
                    item.addItemWith(206, 65547, 28, 0);

                    if (!isSkill) {
                        item.disableItem(item.getItemCount() - 1, false);
                    }
                }

                // This last entry, with command 12288, is appended whatever the flags are.
                item.addItemWith(206, 65548, 12288, 0);
                return;
            }
        }
    }

    // Sets the margins of a list for its mode.
    public static void initItem(ItemList li) {
        // If Placeholder.canSelect returns true, the list keeps its current margins and none of
        // the mode cases run.
        if (Placeholder.canSelect(li, li.itemId)) return;
        switch (li.mode) {
            case 3: {
                // Mode 3 leaves room on both sides for the border sprite 175 plus 10 pixels. A
                // quarter of the screen height is left above and below, so on a 320-pixel screen
                // 80 pixels each, and the box sits centred vertically.
                li.marginLeft = li.marginRight = 10 + GameGraphics.getSpriteWidth(175);
                li.marginTop = li.marginBottom = GameGraphics.screenHeight / 4;
                // Not opaque, so whatever is behind the list stays visible around the framed box.
                li.opaque = false;
                return;
            }

            case 4:
            case 6: {
                // Modes 4 and 6 start in the lower half of the screen, with border room of sprite
                // size plus 5 on three sides. positionWidget may later move the top further down.
                int widgetW = GameGraphics.getSpriteWidth(175);
                int widgetH = GameGraphics.getSpriteHeight(175);
                li.marginTop = GameGraphics.screenHeight / 2;
                li.marginLeft = widgetW + 5;
                li.marginRight = widgetW + 5;
                li.marginBottom = widgetH + 5;
                li.opaque = false;
                return;
            }

            case 8: {
                li.marginTop = 5;
                li.marginLeft = 5;
                li.marginRight = 5;
                // Mode 8 reserves only the bottom strip for the soft-key sprite 160 and has no
                // header.
                li.marginBottom = GameGraphics.getSpriteHeight(160);
                return;
            }

            default: {
                li.marginRight = 5;
                li.marginLeft = 5;
                // The default mode keeps the header sprite 161 above the rows, which paintBase
                // draws at the top centre, and the soft-key strip below.
                li.marginTop = 5 + GameGraphics.getSpriteHeight(161);
                li.marginBottom = GameGraphics.getSpriteHeight(160);
                return;
            }
        }
    }

    // Adjusts the inner area of a list after its content has been measured.
    public static void positionWidget(ItemList list) {
        // Runs after the content height is known, so it can only shrink or move the inner area
        // that initItem set up.
        switch (list.mode) {
            case 4:
            case 6: {
                // push short content down to the bottom of the panel
                if (list.contentHeight < list.innerHeight - 10) {
                    // Example: with innerHeight 150 and contentHeight 100, adj is 40. The top
                    // moves down 40 and innerHeight becomes 110, which is the content plus the
                    // 10-pixel gap, so the rows end at the panel's bottom.
                    int adj = list.innerHeight - list.contentHeight - 10;
                    list.marginTop += adj;
                    list.innerTop = list.marginTop;
                    list.innerHeight -= adj;
                }

                break;
            }

            case 5: {
                // reserve room at the top for the first row's text
                list.marginTop = 8 + list.getItemStrings(0).length * GameGraphics.getFontHeight(0);
                // Every inner bound is rebuilt from the margins. Row 0's formatted lines must
                // already exist, because their count is taken directly to size the header that
                // paintBorders draws.
                list.innerTop = list.marginTop + 4;
                list.innerLeft = list.marginLeft + 2;
                list.innerRight = GameGraphics.screenWidth - list.marginRight - 2;
                list.innerBottom = GameGraphics.screenHeight - list.marginBottom;
                list.innerWidth = list.innerRight - list.innerLeft;
                list.innerHeight = list.innerBottom - list.innerTop;
                return;
            }
        }
    }

    /**
     * Key 3 offers a load screen when a save slot exists and otherwise continues into key 4's new
     * game. Key 4 always starts a new game.
     */
    public static void onAction(int key, int value) {
        switch (key) {
            case 3: {
                boolean hasSave = false;

                // The loop stops at the first existing slot of 4 and 5, because one existing slot
                // is enough.
                for (int i = 4; i <= 5; i++) {
                    hasSave |= RecordUtil.recordStoreExists(i);

                    if (hasSave) break;
                }

                if (hasSave) {
                    // The new list's primaryArg keeps the caller's value, so the choice can be
                    // forwarded later.
                    ItemList list = ItemList.create(27, 4, 4101);
                    list.primaryArg = value;
                    list.secondaryFlag = 0;
                    return;
                }
                // no saved game: falls through to a fresh start
            }

            case 4: {
                /* fresh game */
                ScriptVm.clearSuspended();
                // Script state is cleared before the hero is created, so no suspended script or
                // variable from an earlier game survives.
                ScriptVm.clearVariables();
                // Script flag 0 is set only when value is 1.
                ScriptVm.setFlag(0, value == 1);

                GameCore.hero = new Unit((byte) 2, 1, 1);
                GameCore.hero.initStats();

                // The order matters: base stats are set, then the unit data are loaded, then stats
                // are recalculated from the result.
                DataLoader.initUnit(GameCore.hero);
                GameCore.hero.recalcStats();

                // The same value that set flag 0 is passed on with command 5.
                HG.handleCommand(5, value);

                break;
            }
        }
    }

    public static boolean routeEvent(ItemList li, int command,
                               boolean fromKey, boolean silent) {
        // The result comes only from Placeholder.updateItem. This class adds no event handling of
        // its own.
        if (Placeholder.updateItem(li, command, fromKey, silent)) return true;

        return false;
    }

    /**
     * Formats row text and writes the row height into rm[1]. It returns the formatted cell for
     * text rows, the Placeholder result wrapped in a one-element array when there is one, and null
     * for rows that need no text.
     */
    public static Object[] routeRow(ItemList li, int index, int cmd,
                                  int[] rm) {
        Object[] cell = null;
        Object hooked;
        // a row supplied by the hook is returned wrapped in a one-element array
        if ((hooked = Placeholder.findItem(li, index, cmd, rm)) != null) {
            // The wrapper lets callers tell a hooked row apart from a formatted cell by the array
            // itself.
            Object[] wrapped = new Object[1];
            wrapped[0] = hooked;
            return wrapped;
        }

        switch (cmd) {
            case 101:
            case 103: {
                cell = li.formatItem(index,
                        Strings.getString(rm[3]));
                // The height is the line count times the height of font 0. For example, 3 wrapped
                // lines at 12 pixels give 36.
                rm[1] = ItemList.getStringsOf(cell).length * GameGraphics.getFontHeight(0);
                return cell;
            }

            // Wrapped to the inner width minus 10, which matches the 10-pixel indent paintContent
            // applies to 102 rows.
            case 102: {
                cell = li.formatItemWith(index,
                        Strings.getString(rm[3]),
                        li.innerWidth - 10,
                        0);
                rm[1] = ItemList.getStringsOf(cell).length * GameGraphics.getFontHeight(0);
                return cell;
            }

            // The text is built from EventFlags.describe(rm[5], rm[3]) instead of a string id.
            case 104: {
                cell = li.formatItem(index,
                        EventFlags.describe(rm[5], rm[3]));
                rm[1] = ItemList.getStringsOf(cell).length * GameGraphics.getFontHeight(0);
                return cell;
            }

            case 105: {
                // A picture row is exactly as tall as sprite rm[3]. No text is formatted, so null
                // is returned.
                rm[1] = GameGraphics.getSpriteHeight(rm[3]);
                break;
            }

            case 106: {
                // negative values count lines of text
                rm[1] = rm[3];
                // Example: rm[3] = -2 with a 12-pixel font gives -2 * -12 = 24, which is two
                // lines. A positive value is taken as pixels.
                if (rm[1] < 0) rm[1] *= -GameGraphics.getFontHeight(0);
                break;
            }

            case 107: {
                cell = li.formatItemWith(index,
                        Strings.getString(rm[3]),
                        li.innerWidth - 10,
                        2);
                // 107 rows use font 2 for both wrapping and height, unlike the other text rows.
                rm[1] = ItemList.getStringsOf(cell).length * GameGraphics.getFontHeight(2);
                return cell;
            }

            case 201:
            case 202:
            case 206: {
                // The button height is the taller of sprite 172 and font 0 plus 1, plus 8 pixels
                // of frame, plus a 5-pixel gap. With a 20-pixel sprite and a 14-pixel font that is
                // 20 + 8 + 5 = 33.
                rm[1] = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0) + 1) + 6 + 1 + 1;

                rm[1] += 5;
                break;
            }

            case 203: {
                // The description in rm[6] is wrapped narrower by the width of sprite 172 and is
                // null when rm[6] is -1. Only its collapsed button height is set here; measureItem
                // adds the lines when the row is highlighted.
                cell = li.formatItemWith(index,
                        rm[6] != -1 ? Strings.getString(rm[6]) : null,
                        li.innerWidth - 10 - GameGraphics.getSpriteWidth(172),
                        0);

                rm[1] = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0) + 1) + 6 + 1 + 1;

                rm[1] += 5;
                return cell;
            }

            case 204: {
                rm[1] = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0) + 1) + 6 + 1 + 1;

                rm[1] += 5;
                // When rm[5] is not -1, rm[6] is refreshed from HG.getSaveByte(rm[5]).
                // paintContent picks the frame row from rm[6] being zero or not.
                if (rm[5] != -1) rm[6] = HG.getSaveByte(rm[5]);
                break;
            }

            case 205: {
                // A slider row is one line taller than a button, because the percentage text sits
                // above the track, and it has no 8-pixel frame allowance.
                rm[1] = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0));

                rm[1] += 5;
                rm[1] += GameGraphics.getFontHeight(0);
                // rm[5] is refreshed from HG.getSaveByte(rm[6]) on every measure. rm[3] to rm[4]
                // is the range: with 0 to 100 and rm[7] = 10, rm[8] becomes 10 steps. When rm[8]
                // is 0, rm[7] must be non-zero, otherwise the division throws ArithmeticException.
                rm[5] = HG.getSaveByte(rm[6]);
                // derive the step count from the step size, or the other way round
                if (rm[8] == 0) rm[8] = (rm[4] - rm[3]) / rm[7];
                else rm[7] = (rm[4] - rm[3]) / rm[8];
                break;
            }
        }

        return null;
    }

    /**
     * Recomputes the height of a 201 or 203 row by whether it is highlighted, so a collapsed row
     * gets the fixed button height and a highlighted one also gets its formatted description
     * lines.
     */
    public static void measureItem(ItemList li, int index,
                                  int cmd, int[] rm, boolean hl) {
        switch (cmd) {
            case 201: {
                // expanded item -- reserve room for its description text
                rm[1] = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0) + 1) + 6 + 1 + 1;

                rm[1] += 5;

                // Only rows that were formatted grow. With no strings, the row keeps the bare
                // button height.
                if (hl && li.getItemStrings(index) != null) {
                    rm[1] += li.getItemStrings(index).length * GameGraphics.getFontHeight(0);
                }
                break;
            }

            case 203: {
                rm[1] = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0) + 1) + 6 + 1 + 1;

                rm[1] += 5;

                if (hl && li.getItemStrings(index) != null) {
                    rm[1] += li.getItemStrings(index).length * GameGraphics.getFontHeight(0);
                    return;
                }
                break;
            }
        }
    }

    public static boolean handleKey(int cmd, int[] row) {
        boolean handled = false;

        // 204 rows report that they did not handle the key, and so do all other types except 206.
        switch (cmd) {
            case 204: {
                handled = false;
                break;
            }

            case 206: {
                // A 206 row stores its command in field 4 and the argument in field 5. Those are
                // the fields onCommand fills through addItemWith.
                HG.handleCommand(row[4], row[5]);
                handled = true;
                break;
            }
        }

        return handled;
    }

    public static void paintBase(Graphics g, ItemList list) {
        // If Placeholder.paintSelection returns true, it has painted the background and nothing
        // else is drawn here.
        if (Placeholder.paintSelection(g, list)) return;
        switch (list.mode) {
            // Modes 4 and 6 leave the background untouched, which matches the non-opaque lists set
            // up in initItem.
            case 4:
            case 6: return;

            case 8: {
                GameGraphics.fillScreen(g, GameGraphics.getIntValue(32));
                return;
            }

            default: {
                GameGraphics.fillScreen(g, GameGraphics.getIntValue(9));
                // The header sprite 161 is drawn at the top centre, in the space that initItem's
                // default margin reserved for it.
                GameGraphics.drawOverlay(g,
                        GameGraphics.screenWidth / 2,
                        0,
                        161
                );
                return;
            }
        }
    }

    public static void paintItem(Graphics g, ItemList li) {
        // Even when the Placeholder overlay is drawn, the rows are still painted on top of it.
        if (Placeholder.drawOverlay(g, li)) { li.paint(g); return; }

        switch (li.mode) {
            case 3: {
                GameGraphics.clipToScreen(g);

                int w = GameGraphics.getSpriteWidth(175);
                int h = GameGraphics.getSpriteHeight(175);

                // The frame grows past the inner area by one border sprite on every side; w << 1
                // is twice the sprite width. The frame is drawn first so that li.paint draws the
                // rows over it.
                GameGraphics.drawBox(
                        g,
                        li.innerLeft - w,
                        li.innerTop - h,
                        li.innerWidth + (w << 1),
                        li.innerHeight + (h << 1),
                        175,
                        GameGraphics.getIntValue(10));

                break;
            }

            case 6: {
                GameGraphics.clipToScreen(g);

                int w = GameGraphics.getSpriteWidth(175);
                int h = GameGraphics.getSpriteHeight(175);

                // Mode 6 extends two thirds of the sprite height above the inner area and a full
                // sprite height below it. With h = 9, that is 6 above and 9 below, out of 15 in
                // total.
                GameGraphics.drawBox(
                        g,
                        li.innerLeft - w,
                        li.innerTop - (h << 1) / 3,
                        li.innerWidth + (w << 1),
                        li.innerHeight + h * 5 / 3,
                        175,
                        0);

                break;
            }
        }

        li.paint(g);
    }

    public static void paintBorders(Graphics g, ItemList list) {
        // If Placeholder.drawMarker returns true, it replaces the header and the indicators.
        if (Placeholder.drawMarker(g, list)) return;

        switch (list.mode) {
            case 2: {
                return;
            }

            case 5: {
                // The mode 5 header is the first row's lines, drawn in the top margin that
                // positionWidget sized from their count.
                list.paintLines(g,
                        list.getItemStrings(0),
                        GameGraphics.getFontIndex(),
                        17,
                        0,
                        GameGraphics.getIntValue(12),
                        GameGraphics.getIntValue(13),
                        8);
                // falls through to the soft key indicators
            }

            // Case 8 is listed after default but still matches mode 8, because Java switches jump
            // to the matching label. Frames 6 and 5 of sprite 160 are the down and up indicators,
            // placed either side of the screen centre.
            default: {
                if (list.canScrollDown) GameGraphics.drawSprite(g, GameGraphics.screenWidth / 2 + 2, GameGraphics.screenHeight, 160, 6);
                if (list.canScrollUp) GameGraphics.drawSprite(g, GameGraphics.screenWidth / 2 - 2 - GameGraphics.getSpriteWidth(160), GameGraphics.screenHeight, 160, 5);

                // The soft-key sprites are drawn only while a command is set (not -1). The frame
                // for each comes from primaryFlag or secondaryFlag.
                if (list.primaryCommand != -1) GameGraphics.drawSprite(g, 0, GameGraphics.screenHeight, 160, list.primaryFlag);
                if (list.secondaryCommand != -1) GameGraphics.drawSprite(g, GameGraphics.screenWidth - GameGraphics.getSpriteWidth(160), GameGraphics.screenHeight, 160, list.secondaryFlag);
                break;
            }

            case 8: {
                // Mode 8 uses sprite 219 instead of 160, at the same positions.
                if (list.canScrollDown) GameGraphics.drawSprite(g, GameGraphics.screenWidth / 2 + 2, GameGraphics.screenHeight, 219, 6);
                if (list.canScrollUp) GameGraphics.drawSprite(g, GameGraphics.screenWidth / 2 - 2 - GameGraphics.getSpriteWidth(160), GameGraphics.screenHeight, 219, 5);

                if (list.primaryCommand != -1) GameGraphics.drawSprite(g, 0, GameGraphics.screenHeight, 219, list.primaryFlag);
                if (list.secondaryCommand != -1) {
                    GameGraphics.drawSprite(g, GameGraphics.screenWidth - GameGraphics.getSpriteWidth(160), GameGraphics.screenHeight, 219, list.secondaryFlag);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws one row. For row types that have text, it first insets the static ItemList clip fields
     * that paintLinesClipped and paintString read; a row type not listed draws nothing.
     */
    public static void paintContent(Graphics g, ItemList li,
                                  int rowY, int index, int cmd,
                                  boolean enabled, boolean focused, int[] row) {
        // Rows partly scrolled past the inner area are cut at its top and bottom edges.
        g.setClip(g.getClipX(), li.innerTop, g.getClipWidth(), li.innerHeight);

        switch (cmd) {
            case 101:
            case 104: {
                li.paintLinesClipped(g, li.getItemStrings(index),
                        0,
                        row[4],
                        0,
                        enabled ? GameGraphics.getIntValue(14) : GameGraphics.getIntValue(16),
                        0);

                return;
            }

            case 102: {
                // The 10-pixel indent matches the narrower width that routeRow used to wrap 102
                // text.
                ItemList.clipX += 10;
                ItemList.clipWidth -= 10;

                li.paintLinesClipped(g, li.getItemStrings(index),
                        0,
                        row[4],
                        0,
                        GameGraphics.getIntValue(16),
                        0);

                return;
            }

            case 103: {
                li.paintLinesClipped(g, li.getItemStrings(index),
                        0,
                        row[4],
                        1,
                        GameGraphics.getIntValue(12),
                        GameGraphics.getIntValue(13));
                return;
            }

            // Drawn at the row's own y position, with no clipping change.
            case 105: {
                final int sprite = row[3];
                final int frame = row[4];
                GameGraphics.drawSprite(g, li.innerLeft, rowY, sprite, frame);
                return;
            }

            case 107: {
                ItemList.clipX += 5;
                ItemList.clipWidth -= 10;

                li.paintLinesClipped(g, li.getItemStrings(index),
                        2,
                        row[4],
                        0,
                        GameGraphics.getIntValue(33),
                        0);

                return;
            }

            case 201:
            case 202:
            case 203:
            case 204:
            case 206: {
                // background of the row
                switch (cmd) {
                    case 204: {
                        // The toggle frame is inset 2 pixels at the top and 3 at the bottom, which
                        // leaves a gap between rows.
                        ItemList.clipY += 2;
                        ItemList.clipHeight -= 5;

                        // + binds tighter than <<, so this is ((focused ? 6 : 0) + (on ? 3 : 0))
                        // << 4. A focused row that is on uses base (6 + 3) << 4 = 144. Frames +0
                        // to +2, +16 to +18 and +32 to +34 are the top, middle and bottom strips
                        // of a 3×3 frame.
                        final int frameBase = (focused ? 6 : 0) + (row[6] == 0 ? 0 : 3) << 4;
                        final int w = GameGraphics.getSpriteWidth(174);
                        final int h = GameGraphics.getSpriteHeight(174);
                        int tox = li.innerLeft + w;
                        final int mr = li.innerRight - w;

                        // The do-while loops draw at least one column and one middle tile even
                        // when the row is shorter than three tiles.
                        do {
                            GameGraphics.drawSprite(g, tox, ItemList.clipY, 174, frameBase + 1);
                            int i = h;
                            do {
                                GameGraphics.drawSprite(g, tox, ItemList.clipY + i, 174, frameBase + 17);
                            } while ((i += h) < ItemList.clipHeight - h);
                            GameGraphics.drawSprite(g, tox, ItemList.clipY + ItemList.clipHeight - h, 174, frameBase + 33);
                        } while ((tox += w) < mr);

                        // The corners and side pieces are drawn after the middle columns, so they
                        // cover any column that ran past mr.
                        GameGraphics.drawSprite(g, li.innerLeft, ItemList.clipY, 174, frameBase);
                        GameGraphics.drawSprite(g, mr, ItemList.clipY, 174, frameBase + 2);
                        int i = h;
                        do {
                            GameGraphics.drawSprite(g, li.innerLeft, ItemList.clipY + i, 174, frameBase + 16);
                            GameGraphics.drawSprite(g, mr, ItemList.clipY + i, 174, frameBase + 18);
                        } while ((i += h) < ItemList.clipHeight - h);
                        GameGraphics.drawSprite(g, li.innerLeft, ItemList.clipY + ItemList.clipHeight - h, 174, frameBase + 32);
                        GameGraphics.drawSprite(g, mr, ItemList.clipY + ItemList.clipHeight - h, 174, frameBase + 34);

                        // The text area is moved inside the side pieces, with 5 pixels of padding
                        // on each side.
                        ItemList.clipX += w + 5;
                        ItemList.clipWidth -= 10 + (w << 1);
                        break;
                    }

                    case 206: {
                        if (focused) {
                            g.setColor(GameGraphics.getIntValue(36));
                            g.fillRect(ItemList.clipX, ItemList.clipY + 2, ItemList.clipWidth, ItemList.clipHeight - 4);
                            // blinking marker
                            if ((HG.gameTime >> 10 & 1) == 0) {
                                // Bit 10 of HG.gameTime switches the marker; >> binds tighter than
                                // &. The marker shows while that bit is 0, so 2100 shows it and
                                // 1500 hides it.
                                g.setColor(GameGraphics.getIntValue(34));
                                g.setFont(GameGraphics.getFont(2));
                                g.drawChar('*', ItemList.clipX + 5, ItemList.clipMidY - GameGraphics.getFontHeight(2) / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        // The marker's width is skipped even when it is not drawn, so focused and
                        // unfocused captions line up.
                        final int markWidth = GameGraphics.getFont(2).charWidth('*') + 5;
                        ItemList.clipX += markWidth;
                        ItemList.clipWidth -= markWidth;
                        break;
                    }

                    default: {
                        ItemList.clipY += 2;
                        ItemList.clipHeight -= 5;

                        final int midSprite = focused ? 173 : 172;
                        final int edgeSprite = focused ? 171 : 170;
                        // The edge width is taken from frame 0 of sprite 170 for both states, so
                        // it is assumed to match the focused edge sprite 171.
                        final int sw = GameGraphics.getFrameWidth(170, 0);
                        int tox = li.innerLeft + sw;
                        final int ml = tox;
                        final int mr = li.innerRight - sw;
                        final int mw = GameGraphics.getFrameWidth(midSprite, 0);
                        final int mh = GameGraphics.getFrameHeight(midSprite, 0);

                        // The current clip is saved, because the middle tiles are clipped to the
                        // area between the edges and the edges need it back.
                        final int cx = g.getClipX();
                        final int cy = g.getClipY();
                        final int cw = g.getClipWidth();
                        final int ch = g.getClipHeight();

                        // Middle tiles that run past mr are cut here, so they cannot draw over the
                        // right edge.
                        g.clipRect(ml, 0, mr - ml, GameGraphics.screenHeight);
                        // middle tiles
                        do {
                            GameGraphics.drawSprite(g, tox, ItemList.clipY, midSprite, 0);
                            int i = mh;
                            do {
                                GameGraphics.drawSprite(g, tox, ItemList.clipY + i, midSprite, 16);
                            } while ((i += mh) < ItemList.clipHeight - mh);
                            GameGraphics.drawSprite(g, tox, ItemList.clipY + ItemList.clipHeight - mh, midSprite, 32);
                        } while ((tox += mw) < mr);

                        g.setClip(cx, cy, cw, ch);
                        // left edge, and the right edge mirrored
                        GameGraphics.drawSprite(g, li.innerLeft, ItemList.clipY, edgeSprite, 0);
                        // The right edge is the left edge sprite drawn with 512 added to its frame
                        // numbers.
                        GameGraphics.drawSprite(g, mr, ItemList.clipY, edgeSprite, 512);
                        int i = mh;
                        do {
                            GameGraphics.drawSprite(g, li.innerLeft, ItemList.clipY + i, edgeSprite, 16);
                            GameGraphics.drawSprite(g, mr, ItemList.clipY + i, edgeSprite, 512 + 16);
                        } while ((i += mh) < ItemList.clipHeight - mh);
                        GameGraphics.drawSprite(g, li.innerLeft, ItemList.clipY + ItemList.clipHeight - mh, edgeSprite, 32);
                        GameGraphics.drawSprite(g, mr, ItemList.clipY + ItemList.clipHeight - mh, edgeSprite, 512 + 32);

                        // The text is inset past both edges, with 5 pixels of padding each side.
                        ItemList.clipX += sw + 5;
                        ItemList.clipWidth -= 10 + (sw << 1);

                        // For a focused 203 row, which is expanded, the caption is centred in the
                        // collapsed button height and not in the taller row. With a max of 20 and
                        // clipY 102, clipMidY is 101 + 30 / 2 = 116.
                        if (cmd == 203 && focused) {
                            ItemList.clipMidY = ItemList.clipY - 2 + 1 + (Math.max(
                                    GameGraphics.getSpriteHeight(172),
                                    GameGraphics.getFontHeight(0) + 1) + 6 - 1 + 5) / 2;
                        }
                        break;
                    }
                }

                // caption style
                int font;
                int effect;
                int color;
                int outline;
                // The caption style depends on enabled, focused and the row type. A disabled row
                // uses colour 16 with no outline, except 206 rows, which use font 2 and colour 35.
                if (enabled) {
                    if (focused) {
                        switch (cmd) {
                            case 202:
                                font = 0;
                                effect = 1;
                                color = GameGraphics.getIntValue(7);
                                outline = GameGraphics.getIntValue(8);
                                break;
                            case 206:
                                font = 2;
                                effect = 0;
                                color = GameGraphics.getIntValue(34);
                                outline = 0;
                                break;
                            default:
                                font = 0;
                                effect = 0;
                                color = GameGraphics.getIntValue(19);
                                outline = GameGraphics.getIntValue(20);
                                break;
                        }
                    } else {
                        switch (cmd) {
                            case 202:
                                font = 0;
                                effect = 1;
                                color = GameGraphics.getIntValue(5);
                                outline = GameGraphics.getIntValue(6);
                                break;
                            case 206:
                                font = 2;
                                effect = 0;
                                color = GameGraphics.getIntValue(33);
                                outline = 0;
                                break;
                            default:
                                font = 0;
                                effect = 0;
                                color = GameGraphics.getIntValue(16);
                                outline = 0;
                                break;
                        }
                    }
                } else {
                    switch (cmd) {
                        case 206:
                            font = 2;
                            effect = 0;
                            color = GameGraphics.getIntValue(35);
                            outline = 0;
                            break;
                        default:
                            font = 0;
                            effect = 0;
                            color = GameGraphics.getIntValue(16);
                            outline = 0;
                            break;
                    }
                }

                // Field 3 holds the caption string id for every button-like row type.
                li.paintString(g, Strings.getString(row[3]), font, 6, effect, color, outline, focused);

                // focused 203 rows also show their description below the caption
                if (cmd == 203 && focused) {
                    // The description starts one font line below the caption centre and is drawn
                    // into the expanded part that measureItem added.
                    ItemList.clipY = ItemList.clipMidY + GameGraphics.getFontHeight(0);
                    li.paintLinesClipped(g, li.getItemStrings(index),
                            0,
                            6,
                            0,
                            enabled ? GameGraphics.getIntValue(19) : GameGraphics.getIntValue(16),
                            0);
                    return;
                }
                break;
            }

            case 205: {
                // The percentage text is placed at the row's own y position.
                ItemList.clipMidY = rowY;

                // The percentage is field 5 over field 4, truncated. For 30 out of 60 it is 50.
                // Field 4 must be non-zero, otherwise the division throws.
                final int value = row[5] * 100 / row[4];

                li.paintStringLine(g, (new StringBuffer()).append(String.valueOf(value)).append("%").toString(),
                        0,
                        17,
                        0,
                        GameGraphics.getIntValue(focused ? 26 : 25),
                        GameGraphics.getIntValue(0), ItemList.clipMidY);

                // Moves clipY below the percentage, which uses up the extra font line that
                // routeRow added to a slider row's height.
                ItemList.clipY += GameGraphics.getFontHeight(0); // below the percentage

                int height = Math.max(
                        GameGraphics.getSpriteHeight(172),
                        GameGraphics.getFontHeight(0));

                g.setColor(GameGraphics.getIntValue(23));

                // The track is a 2-pixel line centred in the slider band, with 2-pixel end caps at
                // both inner edges.
                g.fillRect(li.innerLeft, ItemList.clipY + height / 2 - 1, li.innerWidth, 2);

                g.setColor(GameGraphics.getIntValue(22));
                g.fillRect(li.innerLeft, ItemList.clipY, 2, height);

                g.setColor(GameGraphics.getIntValue(22));
                g.fillRect(li.innerRight - 2, ItemList.clipY, 2, height);

                // With innerWidth 200 and value 50, the knob centre is 100 pixels from the left.
                // The knob is 4 pixels wide, starting 2 pixels left of that point.
                final int pixelOffset = li.innerWidth * value / 100;

                g.setColor(GameGraphics.getIntValue(24));
                g.fillRect(li.innerLeft + pixelOffset - 2, ItemList.clipY, 4, height); // slider knob
                break;
            }
        }
    }

    /**
     * Returns a new 10-byte array with bytes 2 and 6 set to 1. Bytes 7 to 9 keep Java's default of
     * 0.
     */
    public static byte[] createBuffer(byte[] data) {
        data = new byte[10];

        data[0] = 0;
        data[1] = 0;
        data[2] = 1;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = 1;

        return data;
    }
}
