/*
 * Holds unit data but serializes only the id and count to a stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit2 {

    public int id;
    public String name;
    public int[] attributes;
    public short count;

    public Unit2() {
        count = 1;
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeInt(id);
        // Only the low eight bits are written, so a count of 300 becomes 44.
        stream.writeByte(count);
    }
}
