/*
 * Every method ignores its arguments and returns false or null, so the selection, lookup, paint
 * and update hooks get a fixed answer and have no side effects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stub callbacks; every hook reports that it did nothing.
 */
public final class Placeholder
{

    public static boolean canSelect(ItemList item, int i) {
        return false;
    }

    /**
     * The row array is never written, so a caller's array keeps whatever it held before the call.
     */
    public static Object findItem(ItemList item, int index, int type, int row[]) {
        return null;
    }

    public static boolean paintSelection(Graphics g, ItemList menu) {
        return false;
    }

    public static boolean drawOverlay(Graphics g, ItemList menu) {
        return false;
    }

    public static boolean drawMarker(Graphics g, ItemList menu) {
        return false;
    }

    public static boolean updateItem(ItemList menu, int command, boolean fromKey, boolean silent) {
        return false;
    }

    private static Marker marker = null;

}
