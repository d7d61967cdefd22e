package unnamed;

/**
 * Hardcoded tables used by the engine: key code mappings, the key codes bound
 * to each action, group tables, and the names and load modes of the string
 * macrogroups.
 */
public interface Tables {
   public static final byte[][] byteTable = {
      {},
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
   };

   //start offsets of the entries in the table
   public static final int[] offsets =
     {0, 10, 20};

   //pairs of a key code and the value it maps to
   public static final int[] charCodes =
      {-6, 131092, -7, 131093,
       -1, 131091, -3, 131089,
       -4, 131090, -2, 131088,
       -5, 131086, 48, 1,
       49, 2, 50, 3,
       51, 4, 52, 5,
       53, 6, 54, 7,
       55, 8, 56, 9,
       57, 10, 42, 12,
       35, 11,};

   // per action: id, mode, 0, then the key codes bound to it
   public static final int[][] events = {
	{ 0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35  },
	{ 1, 1, 0, 48  },
	{ 2, 7, 0, -1, 50  },
	{ 3, 7, 0, -3, 52  },
	{ 4, 7, 0, -4, 54  },
	{ 5, 7, 0, -2, 56  },
	{ 6, 7, 0, -5, 53  },
	{ 7, 1, 0, -6  },
	{ 8, 1, 0, -7  },
	{ 9, 1, 0, 49, 51  },
	{ 10, 1, 0, 55, 57  },
	{ 11, 1, 0, 48  },
	{ 12, 1, 0, 49  },
	{ 13, 1, 0, 50  },
	{ 14, 1, 0, 51  },
	{ 15, 1, 0, 52  },
	{ 16, 1, 0, 53  },
	{ 17, 1, 0, 54  },
	{ 18, 1, 0, 55  },
	{ 19, 1, 0, 56  },
	{ 20, 1, 0, 57  },
	{ 21, 1, 0, 42  },
	{ 22, 1, 0, 35  }
   };

   public static final int[][] groups = {
	{131099, 131102, 131109, 131108, 131106},
	{131114},
	{131111},
	{131112},
	{131113},
	{131100},
	{131110},
	{131105},
	{131115},
	{131104},
	{131103},
	{48, 131101},
	{},
	{14, 15},
    }
    ;

   // names for all groups according to the table idx
   public static final String[] names = {
		"MAIN",
        "GAME",
        "HELP",
        "POINTER",
       "SMALL",
        "STORY",
        "TUTORIAL"
    };

    /** Macrogroup modes:
     * - 0: not loaded by a refresh
     * - 1: always loaded
     * - 2: loaded while its flag is set
     * - 4: loaded while its flag is set, and on first access
     */
   public static final int[] modes = {
      1, // MAIN
      1, // GAME
      2, // HELP
      0, // POINTER
      2, // SMALL
      2, // STORY
      2  // TUTORIAL
   };
}
