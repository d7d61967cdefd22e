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

    public static Object findItem(ItemList item, int code, int skip, int ai[]) {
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

    public static boolean updateItem(ItemList menu, int itemFlag, boolean flag1, boolean flag2) {
        return false;
    }

    private static Marker marker = null;

}
