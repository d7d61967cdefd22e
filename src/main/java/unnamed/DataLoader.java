/*
 * Reads a count-prefixed table of ints from a stream into static storage, and sets a unit's type
 * to 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataLoader {
    private static int[] data = null;

    public static void load(DataInputStream inputStream) throws IOException {
        // The count byte is doubled, so a byte of 3 reads six ints; a negative byte makes the
        // array size negative and throws.
        data = new int[inputStream.readByte() << 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = inputStream.readInt();
        }
    }

    public static void initUnit(Unit unit) {
        unit.setUnitType(1);
    }
}
