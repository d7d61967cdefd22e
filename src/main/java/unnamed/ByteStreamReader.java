package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Static singleton ByteArrayInputStream reuse helper. Avoids creating a new
 * stream each time — points the existing instance at a fresh byte array.
 */
public final class ByteStreamReader extends ByteArrayInputStream
{

    private static ByteStreamReader instance = null;
    private static DataInputStream stream = null;

    public static DataInputStream open(byte[] data) {
        if(instance == null) {
            instance = new ByteStreamReader(data);
            stream = new DataInputStream(instance);
        } else {
            instance.buf = data;
            instance.count = data.length;
            instance.pos = 0;
        }
        return stream;
    }

    public static void release() {
        try {
            if(instance != null) {
                instance.close();
                instance = null;
            }
        }
        catch(Exception e) { }
    }

    private ByteStreamReader(byte[] data) {
        super(data);
    }
}
