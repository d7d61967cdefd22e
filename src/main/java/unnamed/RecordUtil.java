/*
 * Groups random-number helpers, integer math, byte packing and persistence in the device record
 * store. Each store is named Strings.getString(0) followed by a numeric id and holds one record,
 * whose 4-byte header is followed by the payload. A save runs beginWrite, then the caller writes
 * to the returned stream, then endWrite fills in the length and hands the bytes to writeRecord.
 * readStore checks the header before exposing the payload. The shared recordBuffer allows only one
 * write in progress at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class RecordUtil {
    private static final Random random;
    private static final byte[] sqrtTable;
    /**
     * Holds the bytes of the write in progress; it is null outside a beginWrite/endWrite pair.
     */
    private static ByteArrayOutputStream recordBuffer;

    static {
        random = new Random(System.currentTimeMillis());
        sqrtTable = new byte[]{0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, -128, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112, -111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96, -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79, -78, -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3, -3, -2, -2, -1};
        recordBuffer = null;
    }

    public static InputStream openResource(String resource) {
        // The resource is looked up through Class.getResourceAsStream on the Runtime object's
        // class, which returns null when the resource is not found.
        return Runtime.getRuntime().getClass().getResourceAsStream(resource);
    }

    public static final void seedRandom(long seed) {
        random.setSeed(seed);
    }

    public static final int randomBelow(int max) {
        if (max > 1) {
            // Masking the sign bit keeps the value non-negative before the modulo. For example,
            // max = 6 yields 0 to 5, and max of 1 or less always yields 0.
            return (random.nextInt() & 2147483647) % max;
        } else {
            return 0;
        }
    }

    public static final int randomRange(int min, int max) {
        if (max < min) {
            return max;
        } else {
            // Both bounds are inclusive. For example, min 3 and max 5 give randomBelow(3) + 3,
            // which lies in 3 to 5.
            return randomBelow(max - min + 1) + min;
        }
    }

    public static final int randomSetBit(int mask) {
        int count;
        if ((count = bitCount(mask)) == 0) {
            return -1;
        } else {
            // Picks which set bit to return, counting from the low end. For example, mask 0b1010
            // has count 2: a draw of 0 returns bit 1 and a draw of 1 returns bit 3.
            count = randomBelow(count);
            for (int bit = 0; bit < 32; ++bit) {
                if ((mask & 1) == 1) {
                    if (count == 0) {
                        return bit;
                    }
                    --count;
                }
                mask >>>= 1;
            }
            return -1;
        }
    }

    // Integer square root: table estimate refined by Newton steps
    public static int isqrt(int x) {
        // Every branch shifts x by an even amount so the table index stays within 0 to 255. The
        // bytes are read as unsigned, and the entry is shifted by half the index shift minus 4;
        // for example, x >> 24 pairs with << 8 and x >> 10 with << 1.
        if (x >= 65536) {
            int i;
            if (x >= 16777216) {
                if (x >= 268435456) {
                    if (x >= 1073741824) {
                        i = (sqrtTable[x >> 24] & 255) << 8;
                    } else {
                        i = (sqrtTable[x >> 22] & 255) << 7;
                    }
                } else if (x >= 67108864) {
                    i = (sqrtTable[x >> 20] & 255) << 6;
                } else {
                    i = (sqrtTable[x >> 18] & 255) << 5;
                }

                // Each Newton step averages the estimate with x / i, rounding up by one. The final
                // test drops the result by one if its square overshoots x, so the floor of the
                // root is returned.
                i = (i + 1 + x / i) >> 1;
                i = (i + 1 + x / i) >> 1;
                return i * i > x ? i - 1 : i;
            }
            if (x >= 1048576) {
                if (x >= 4194304) {
                    i = (sqrtTable[x >> 16] & 255) << 4;
                } else {
                    i = (sqrtTable[x >> 14] & 255) << 3;
                }
            } else if (x >= 262144) {
                i = (sqrtTable[x >> 12] & 255) << 2;
            } else {
                i = (sqrtTable[x >> 10] & 255) << 1;
            }

            i = (i + 1 + x / i) >> 1;
            return i * i > x ? i - 1 : i;
        } else if (x >= 256) {
            int i;
            if (x >= 4096) {
                if (x >= 16384) {
                    // For x in 256 to 65535 the scaled table entry plus one is used with no Newton
                    // step; only the overshoot check corrects it.
                    i = (sqrtTable[x >> 8] & 255) + 1;
                } else {
                    i = ((sqrtTable[x >> 6] & 255) >> 1) + 1;
                }
            } else if (x >= 1024) {
                i = ((sqrtTable[x >> 4] & 255) >> 2) + 1;
            } else {
                i = ((sqrtTable[x >> 2] & 255) >> 3) + 1;
            }

            return i * i > x ? i - 1 : i;
        } else if (x >= 0) {
            return (sqrtTable[x] & 255) >> 4;
        } else {
            // Negative input has no integer root and returns -1.
            return -1;
        }
    }

    public static final int square(int x) {
        return x * x;
    }

    public static int powerOfTwo(int b, int power) {
        int result = 1;
        // Shifts 1 left power times. For example, power 3 gives 8, zero or a negative power gives
        // 1, 31 gives Integer.MIN_VALUE, and 32 or more gives 0.
        while (--power >= 0) {
            result <<= 1;
        }

        return result;
    }

    public static boolean isBitSet(int value, int bit) {
        // Java masks the shift distance to its low 5 bits, so bit 32 tests bit 0.
        return (value & 1 << bit) != 0;
    }

    public static int bitCount(int bits) {
        int total;
        total = 0;
        while (bits != 0) {
            if ((bits & 1) != 0) {
                ++total;
            }

            // The unsigned shift lets negative inputs terminate; for example, -1 counts 32 bits.
            bits >>>= 1;
        }

        return total;
    }

    public static short packShortBigEndian(int high, int low) {
        // For example, high 0x12 and low 0x34 give 0x1234; a high byte of 0x80 or more yields a
        // negative short.
        return (short) ((high & 255) << 8 | low & 255);
    }

    public static int packShortLittleEndian(int low, int high) {
        // Unlike the big-endian variant this returns an int, always in 0 to 65535.
        return (high & 255) << 8 | low & 255;
    }

    public static int packRgb(int r, int g, int b) {
        int rgb;
        // Pure white (255, 255, 255) is returned as -1 instead of 0xFFFFFF.
        if ((rgb = (r & 255) << 16 | (g & 255) << 8 | b & 255) == 16777215) {
            rgb = -1;
        }

        return rgb;
    }

    public static boolean recordStoreExists(int recordId) {
        boolean exists;
        RecordStore store;
        store = null;
        exists = false;
        try {
            // Opened without creation, so the result is true only if a store with this id already
            // exists.
            store = RecordStore.openRecordStore(new StringBuffer().append(Strings.getString(0)).append(recordId).toString(), false);
            exists = true;
        } catch (Exception e) {
            // the store is missing or cannot be opened
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // nothing was opened
            }

        }

        return exists;
    }

    public static final void deleteStore(int recordId) {
        if (recordStoreExists(recordId)) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore(new StringBuffer().append(Strings.getString(0)).append(recordId).toString(), false);
                if (store.getNumRecords() == 1) {
                    store.deleteRecord(1);
                }

                // The store is closed before deleteRecordStore because the record store API
                // refuses to delete a store that is open.
                store.closeRecordStore();
                RecordStore.deleteRecordStore(new StringBuffer().append(Strings.getString(0)).append(recordId).toString());
            } catch (Throwable e) {
                // deletion is best effort
            }
        }

    }

    public static DataInputStream readStore(int recordId) {
        RecordStore store;
        DataInputStream dis;
        store = null;
        dis = null;

        byte[] record = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append(Strings.getString(0)).append(recordId).toString(), false);
            // The id in the header must equal recordId and the record must hold at least the 4
            // header bytes; otherwise null is returned.
            if ((record = store.getRecord(1)) != null && record.length >= 4 && ((record[0] << 8) | record[1]) == recordId) {
                // The length field is read as unsigned and must equal the full record length,
                // header included, before a stream over the payload is returned.
                if ((((record[2] & 255) << 8) | record[3] & 255) == record.length) {
                    dis = new DataInputStream(new ByteArrayInputStream(record, 4, record.length - 4));
                }
            }
        } catch (Exception e) {
            dis = null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore close failures
            }

        }

        return dis;
    }

    // Record layout: 2-byte id, 2-byte total length, then the payload
    public static DataOutputStream beginWrite(int recordId) {
        // Replaces any unfinished buffer, and the id is written big-endian. The two zero bytes
        // reserve the length field that endWrite fills in.
        recordBuffer = new ByteArrayOutputStream();
        recordBuffer.write(recordId >> 8 & 255);
        recordBuffer.write(recordId & 255);
        recordBuffer.write(0);
        recordBuffer.write(0);
        return new DataOutputStream(recordBuffer);
    }

    public static boolean endWrite() {
        int recordId = 0;
        // False when no write was begun or it was already ended.
        if (recordBuffer == null) {
            return false;
        } else {
            try {
                if (recordBuffer.size() < 4) {
                    return false;
                }

                byte[] record;
                int length = (record = recordBuffer.toByteArray()).length;
                recordId = record[0] << 8 | record[1];
                // Stores the total length big-endian. For example, a 4-byte header plus a 10-byte
                // payload gives bytes 0 and 14.
                record[2] = (byte) (length >> 8);
                record[3] = (byte) length;
                // The buffer is cleared before the store is written, so a repeated endWrite
                // returns false.
                recordBuffer = null;
                return writeRecord(recordId, record);
            } catch (Throwable e) {
                return false;
            }
        }
    }

    private static boolean writeRecord(int recordId, byte[] record) {
        RecordStore store;
        boolean result;
        boolean deleteOnFailure;
        store = null;
        result = true;
        deleteOnFailure = false;
        try {
            // Opened with creation; an empty store first gets a one-byte record so that record 1
            // exists for setRecord.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append(Strings.getString(0)).append(recordId).toString(), true)).getNumRecords() < 1) {
                store.addRecord(record, 0, 1);
                // the store only holds a placeholder until the real record is written
                deleteOnFailure = true;
            }

            // The write needs free space of at least twice the record size; for example, a
            // 100-byte record needs 200 available bytes.
            if (store.getSizeAvailable() < record.length << 1) {
                result = false;
            } else {
                store.setRecord(1, record, 0, record.length);
                deleteOnFailure = false;
            }
        } catch (Exception e) {
            result = false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
                // A store that got only the placeholder record is removed again after it is
                // closed.
                if (deleteOnFailure) {
                    deleteStore((short) recordId);
                }
            } catch (Exception e) {
                // ignore close failures
            }
        }

        return result;
    }
}
