package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static item record data, loaded from a stream all at once, and lookups that
 * create {@link Unit2} items from it.
 */
public final class Records {
   // the record block is loaded from the stream all at once
	private static int[] fields = null;
	/**
	 * One 16-int row per record. load fills cells 0 to 11 and leaves 12 to 15 at 0. Cell 8 is the
	 * type, cell 9 the use mask and cell 11 the attribute.
	 */
	private static int[][] records = null;
	private static int[] ids = null;
   private static short[] extras = null;

   /** Load the id table, the field table and the records from the stream.
    * @param in stream to read data from
    * @throws java.io.IOException if reading fails
    */
   public static void load(DataInputStream in) throws IOException {
		int info;
		
		info = in.readShort(); //#of words
		ids = new int[info];
      extras = new short[info];

      for (int g = 0; g < info; ++g) {
         // Each id is built from a byte shifted above a short.
         ids[g] = (in.readByte() << 16 | in.readShort());
         extras[g] = in.readShort();
      }
		
		// fields: five values per entry, the first packed from three bytes
		info = in.readShort(); //# of records
		// recordField reads entry rId at rId * 5, so field must be 0 to 4.
		fields = new int[info * 5];
		
		int i = 0, j = 0, x1, x2, x3, x4, x5, x6, x7, x8;
      while (i < info * 5) {
         fields[i++] = RecordUtil.packRgb(in.readByte(), in.readByte(), in.readByte());
         fields[i++] = in.readByte();
			fields[i++] = in.readByte();
         fields[i++] = in.readByte();
         fields[i++] = in.readByte();
		}
		// ignore
		in.readShort();
		// read count of contents
		info = in.readShort(); //# of records
		records = new int[info][];
		for (i = 0; i < info; ++i) {
			records[i] = new int[16];
			j = 0;
			records[i][j++] = in.readInt();
			records[i][j++] = in.readInt();
			
			// four pairs of shorts packed into ints, -1 meaning none
			x1 = in.readShort();
			x2 = in.readShort();
			x3 = in.readShort();
			x4 = in.readShort();
			x5 = in.readShort();
			x6 = in.readShort();
			x7 = in.readShort();
         x8 = in.readShort();
			// The first short goes in the low half and the second in the high half, so 3 and 5
			// give 0x00050003. A first value of -1 makes the cell -1. A second value of -1 leaves
			// the high half 0.
			records[i][j++] = (x1 == -1 ? -1 : (x1 | (x2 == -1 ? 0 : (x2 << 16))));
			records[i][j++] = (x3 == -1 ? -1 : (x3 | (x4 == -1 ? 0 : (x4 << 16))));
			records[i][j++] = (x5 == -1 ? -1 : (x5 | (x6 == -1 ? 0 : (x6 << 16))));
			records[i][j++] = (x7 == -1 ? -1 : (x7 | (x8 == -1 ? 0 : (x8 << 16))));
			records[i][j++] = in.readShort();
			records[i][j++] = in.readByte();
         records[i][j++] = in.readByte();//type
         x1 = in.readByte();
         // A byte of -1 gives mask 0, so findByMask never matches that record.
         records[i][j++] = (x1 == -1 ? 0 : 1 << x1); //use mask
			records[i][j++] = in.readByte();
         records[i][j++] = in.readShort();//attribute
		}
	}

   // Returns the index of the lowest set bit among the low 24 bits, or -1.
   public static int lowestSetBit(int b) {
      // Only the low 24 bits are checked. 0x0C gives 2, while 0 or a value with only higher bits
      // set gives -1.
      for(int i = 0; i < 24; ++i) {
         if((b & 1) == 1)
            return i;
         else
            b >>= 1;
      }

      return -1;
   }

   // returns the number of records
   public static int count() {
      return records.length;
   }

   // returns the record's value as an integer contained in the given cell (0-15)
   public static int getValue(int idx, int cell) {
      return records[idx][cell];
   }

   // returns the Nth field of an attribute.
   public static int recordField(int rId, int field) {
      return fields[rId * 5 + field];
   }

   public static Unit2 findByKind(int kind) {
      int[] recd;

      for(int cnt = records.length; --cnt >= 0;)
         if((recd = records[cnt])[8] == 2 && recd[11] == kind) {
            return createItem(cnt);
         }

      return null;
   }

   // try to find an item that matches the bitmask.
   // two-passes of the data:
   // 1 - count all items which match
   // 2 - pick random from those matching
   public static Unit2 findByMask(int mask) {
      int[] r;
      int count;
      count = 0;

      // first match
      for(int pass = 0; pass < 2; ++pass) {
         // Both passes apply the same skip rule in the same order, so the count-down in the second
         // pass lands on the chosen match.
         for(int i = records.length; --i >= 0;)
            if((mask & (r = records[i])[9]) != 0) {
               // skip type 4 records whose table value is below 2
               if(r[8] == 4 && RecordTable.get(r[11], 0x0C) < 2) {
                  continue;
               }

               switch(pass) {
                  case 0 :
                     ++count;
                  break;
                  case 1 :
                     // each match is picked with a chance of 1/count
                     if(--count <= 0) {
                        return createItem(i);
                     }
                  break;
               }
            }

         // was it in the first pass?
         if(pass == 0) {
            // do we have any? if not...
            if(count == 0)
               return null;
            // a random number up to count (-1), only once
            count = RecordUtil.randomBelow(count) + 1;
         }
      }

      return null;
   }

   // reads an item id and its variant
   public static Unit2 readItem(DataInputStream in) throws IOException {
      Unit2 item;
      // The stream holds the record id as an int, then the count as a byte.
      item = createItem(in.readInt());
      item.count = in.readByte();
      return item;
   }

   // creates a new item instance from the record.
   public static Unit2 createItem(int id) {
      Unit2 item;
      item = new Unit2();
      item.id = id;
      // Only the low 16 bits select the record; item.id keeps the full value.
      item.attributes = records[id & 0xFFFF];
      item.name = Strings.getString(item.attributes[0]);
      return item;
   }
}
