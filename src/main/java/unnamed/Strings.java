package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String banks loaded from language files, a bank of dynamic strings
 * registered at runtime, and helpers for line wrapping and substitution.
 */
public final class Strings {

   // characters at which a line may wrap
   private static char[] spaceChars = {
                    ' ', ' ', '\t'
                 };

   // characters after which a word may break
   private static char[] breakChars =
      {'-', '.', ',', '/'
       };

   // language
   private static String lang;

   // table of string arrays
   private static String[][] texts = null;
   // loaded mask
   private static int loadedMask = 0;
   // 1 if language files are in use
   private static byte enabled;

   // dynamic strings array
   private static Vector dynamic = new Vector();

   public static String getString(int i) {
      String result;
      int bank, idx;

      // A reference packs the index in bits 0 to 15, the bank in bits 16 to 22 and the
      // free-after-read flag in bit 23. A temporary string in slot 3 has the reference 0x870003.
      idx = i & 0xFFFF;

      // extract bank
      // bank 7 holds the dynamic strings
      if((bank = (i & (0x7F << 16)) >> 16) == 7) {
         // An index past the end yields the text "null". A released slot holds null, and null is
         // returned.
         if(idx >= 0 && idx < dynamic.size()) {
            result = (String)dynamic.elementAt(idx);

            // temporary strings are freed after one read
            if((i & 0x800000) != 0)
               Strings.release(i);

            return result;
         }
         else
            return "null";
      } else {
         // Without language files, texts stays null and every static bank yields null, while bank
         // 7 still works.
         if(texts == null)
            return null;
      }

      if(bank < 0 || bank >= Tables.names.length)
         return "Illegal macrogroup (" + bank + ")";

      // not loaded: mode 4 groups are loaded on demand
      if(texts[bank] == null) {
         // Mode 4 banks load on first read. If the file cannot be read, the bank stays null and ""
         // is returned.
         if((Tables.modes[bank]) == 4) {
            Strings.loadGroup(bank);
				// once the group is loaded, this does not recurse again
           	if(texts[bank] != null)
           	   return getString(i);
         }
         return "";
      }


      // An index out of range gives "", while an entry left unread gives "null".
      if(idx < 0 || idx >= texts[bank].length)
         return "";
      else if((result = texts[bank][idx]) == null) {
         return "null";
      }

      return result;
   }

   /**
    * Loading of the language file. Each of the 7 string banks has its own
    * file for the selected language.
    */
   public static void load() {
      DataInputStream dis = null;

      // If the descriptor cannot be read, lang falls back to EN and enabled keeps its value, which
      // is 0 unless that byte was already read.
      try {
         dis = new DataInputStream(RecordUtil.openResource("/ldf"));
         // version
         dis.readByte();
         // 1 if a language name follows
         if((enabled = dis.readByte()) == 1) {
            // The name length is a single unsigned byte.
            byte[] str = new byte[dis.read()];
            dis.readFully(str);
            lang = new String(str);
         }
      } catch(Exception e) {
         // no language descriptor, so this is the default
         lang = "EN";
      } finally {
         try {
            dis.close();
         } catch(Exception e) {}
      }

      // no language files in use
      if(enabled == 0)
         return;

      // each bank has now its language-file
      texts = new String[7][];
      // The first refresh loads every mode 1 bank and every flagged bank whose mode is not 0.
      refreshGroups();
   }

   // set or unset an item as loaded
   public static final void setGroupFlag(int block, boolean mode) {
      // Only the mask changes; banks are loaded or dropped at the next refreshGroups.
      if(mode)
         loadedMask |= (1 << block);
      else
         loadedMask &= ~(1 << block);
   }

   // whether the HELP bank is loaded
   public static boolean isHelpLoaded(int lblId) {
      if(texts != null && texts[2] != null)
         return true;
      else
         return false;
   }

   public static void refreshGroups() {
      boolean flagged;

      for (int i = 0; i < 7; ++i) {
         flagged = (loadedMask & (1 << i)) != 0;

         if(texts[i] == null) {
            // Mode 1 banks are always loaded and never dropped, and mode 0 banks are never loaded
            // here. Banks of any other mode load when flagged and are dropped when unflagged.
            if((flagged && (Tables.modes[i]) != 0)
               || ((Tables.modes[i]) == 1)) {
               loadGroup(i);
            }
            // A bank loaded in this pass is not tested for dropping until the next pass.
            continue;
         }
         // unflagged groups are dropped unless always loaded
         if(!flagged && (Tables.modes[i] != 1))
            texts[i] = null;
      }
   }

   private static final void loadGroup(int block) {
      // With lang EN this opens "/EN." followed by the bank's name from Tables.names and ".lng".
      texts[block] = readStrings("/" + lang + "." + Tables.names[block] + ".lng");
   }

   /**
    * Read a string array from the given resource.
    *
    * @param fhandle resource name
    * @return string array, as far as it could be read
    */
   private static String[] readStrings(String fhandle) {
      DataInputStream dis = null;
      int strCount;
      int[] stringLengths;
      String[] result = null;

      try {
         // File layout: two skipped bytes, an encoding byte, a little-endian string count, then
         // count + 1 little-endian offsets, followed by the string bytes. String i spans offset i
         // to offset i + 1, so offsets 0, 5, 9 give lengths 5 and 4.
         dis = new DataInputStream(RecordUtil.openResource(fhandle));

         // skip the version?opcode
         dis.read();
         dis.read();

         // read the encoding
         int encoding = dis.read();
         // read the number of strings
         strCount = RecordUtil.packShortLittleEndian(dis.read(), dis.read());
         // read the string offsets
         stringLengths = new int[strCount + 1];
         // Allocated before any string is read. A later failure leaves null entries, which
         // getString shows as "null"; a failure before this point returns null.
         result = new String[strCount];

         for(int i = 0; i < strCount + 1; ++i) {
            stringLengths[i] = RecordUtil.packShortLittleEndian(dis.read(), dis.read());
         }

         for(int i = 0; i < strCount; ++i) {
            int length;
            byte[] myStr = new byte[length = stringLengths[i + 1] - stringLengths[i]];

            dis.readFully(myStr, 0, length);
            result[i] = decode(myStr, length, encoding);
         }
      } catch(Exception e) {
         // keep what has been read so far
      } finally {
         try {
            dis.close();
         } catch(Exception e) {}
      }

      return result;
   }

   private static String decode(byte[] myStr, int length, int encoding) {
      String result = null;

      // An encoding other than 0, 1 or 2, or a failed case 2, leaves result null. The replace call
      // below then throws, and readStrings catches it.
      switch(encoding) {
         case 0 : {
            // Encoding 0 uses the platform's default charset.
            result = new String(myStr);
         }
         break;
         case 1 : {
            StringBuffer strBf = new StringBuffer(length / 2);

            // Encoding 1 takes two bytes per char and passes the second byte of each pair first to
            // packShortLittleEndian. An odd last byte is dropped.
            for(int i = 0; i < length - 1; i += 2) {
               strBf = strBf.append((char)RecordUtil.packShortLittleEndian(myStr[i + 1], myStr[i]));
            }

            result = strBf.toString();
         }
         break;
         case 2 : {
            // prefix the length so that readUTF can parse the bytes
            byte lengthHigh, lengthLow;

            DataInputStream dis;
            // readUTF expects a two-byte big-endian length before the modified UTF-8 data.
            lengthHigh = (byte)(length >>> 8);
            lengthLow = (byte)length;

            byte[] mgStr = new byte[myStr.length + 2];
            mgStr[0] = lengthHigh;
            mgStr[1] = lengthLow;

            System.arraycopy(myStr, 0, mgStr, 2, length);

            try {
               dis = new DataInputStream(new ByteArrayInputStream(mgStr));
               result = dis.readUTF();
            } catch(Exception ex) {}
         }
         break;
      }

      // carriage returns become newlines
      return result.replace('\r', '\n');
   }


   /**
    * Break a string into lines no wider than lineLength pixels. Lines wrap at
    * the space characters and after the break characters; '|' marks an optional
    * hyphenation point, '\\' takes the next character as it is and '\n' starts
    * a new line.
    */
   public static String[] wrapText(String text, Font font, int lineLength) {
      // lineBuf is the pixel width of resultBuffer, the committed line; wordBuf is the pixel width
      // of wordBuffer, the word being built.
      int lineBuf,
          wordBuf, charLoopCnt;
      boolean wordIsLong, foundSpace, foundBreak, isEscaped;

      StringBuffer resultBuffer, wordBuffer;

      // temporary buffers
      char[] txt = text.toCharArray();
      Vector resultVector = new Vector();

      // result buffer
      resultBuffer = new StringBuffer();
      wordBuffer = new StringBuffer();

      // all state flags
      wordIsLong = false;
      lineBuf = wordBuf = charLoopCnt = 0;
      foundSpace = foundBreak = isEscaped = false;

      while(charLoopCnt < txt.length) {
         // An escaped character skips the checks below, so it never counts as a space, a break or
         // a control character.
         int charSize = 0;

         // an escaped character is taken as it is
         if(isEscaped)
            isEscaped = false;
         else
            switch(txt[charLoopCnt]) {
               case '\n' :
                  // A newline ends the line together with the pending word, and the newline itself
                  // is not kept. Consecutive newlines give empty lines.
                  resultBuffer = resultBuffer.append(wordBuffer);
                  resultVector.addElement(resultBuffer.toString());
                  resultBuffer = resultBuffer.delete(0, resultBuffer.length());
                  wordBuffer = wordBuffer.delete(0, wordBuffer.length());

                  lineBuf = 0;
                  wordBuf = 0;
                  foundSpace = foundBreak = wordIsLong = false;
                  charLoopCnt++;
                  continue;
               case '\\' :
                  isEscaped = true;
                  charLoopCnt++;
                  continue;
               case '|' :
                  int hyphSize = font.charWidth('-');

                  // can I put a hyphen here?
                  if(wordBuffer.length() > 0) {
                     // The word fits with room for a hyphen, so it is committed and wordIsLong
                     // remembers this point.
                     if(lineBuf + wordBuf + hyphSize <= lineLength) {
                        resultBuffer = resultBuffer.append(wordBuffer);
                        lineBuf += wordBuf;
                        wordBuffer = wordBuffer.delete(0, wordBuffer.length());
                        wordBuf = 0;
                        wordIsLong = true;
                     }
						// break at the previous hyphenation point and look at this one again
						else if (wordIsLong) {
							resultBuffer = resultBuffer.append('-');
							resultVector.addElement(resultBuffer.toString());
							resultBuffer.delete(0, resultBuffer.length());
							
							lineBuf = 0;
							wordIsLong = false;
							continue;
							}
                  }

                  // dont insert the code
                  charLoopCnt++;
                  continue;
               default :
                  for(int spaceScan = 0; spaceScan < spaceChars.length; ++spaceScan)
                     if(txt[charLoopCnt] == spaceChars[spaceScan]) {
                        foundSpace = true;
                        break;
                     }

                  for(int breakScan = 0; breakScan < breakChars.length; ++breakScan)
                     if(txt[charLoopCnt] == breakChars[breakScan]) {
                        foundBreak = true;
                        break;
                     }
                  break;
            }

         charSize = font.charWidth(txt[charLoopCnt]);

         if(lineBuf + wordBuf + charSize > lineLength) {
            // wrap lines on space
            if(foundSpace) {
               // The space that overflows is dropped rather than carried to the new line.
               resultBuffer = resultBuffer.append(wordBuffer);
               resultVector.addElement(resultBuffer.toString());
               resultBuffer.delete(0, resultBuffer.length());
               wordBuffer.delete(0, wordBuffer.length());

               lineBuf = 0;
               wordBuf = 0;
               foundSpace = foundBreak = wordIsLong = false;

               charLoopCnt++;
               continue;
            // break at the last hyphenation point and look at this character again
			} else if (wordIsLong && (!foundBreak || wordBuffer.length() > 0)) {
                    resultBuffer = resultBuffer.append('-');
                    resultVector.addElement(resultBuffer.toString());
                    resultBuffer.delete(0, resultBuffer.length());

                    lineBuf = 0;
                    wordIsLong = false;

                    continue;
                }
         // the word fits on a new line: emit the current line
            else if(wordBuf + charSize <= lineLength) {
                        // The pending word stays in wordBuffer and moves to the new line.
                        resultVector.addElement(resultBuffer.toString());
                        resultBuffer.delete(0, resultBuffer.length());
                        lineBuf = 0;
                    }
            else {
			// the word is longer than a line: emit the line and the word on their own
			if (resultBuffer.length() > 0) {
				resultVector.addElement(resultBuffer.toString());
				resultBuffer.delete(0, resultBuffer.length());
				lineBuf = 0;
			}
	                // A word wider than a line is cut here without a hyphen, and the current
	                // character starts the next line.
	                if (wordBuffer.length() > 0) {
				resultBuffer = resultBuffer.append(wordBuffer);
				resultVector.addElement(resultBuffer.toString());
				resultBuffer.delete(0, resultBuffer.length());
				wordBuffer.delete(0, wordBuffer.length());
				lineBuf = wordBuf = 0;
              	    }
                }
        }

         // add the character to the word; after a space or break character
         // the word joins the line
         wordBuffer = wordBuffer.append(txt[charLoopCnt]);
         wordBuf += font.charWidth(txt[charLoopCnt]);

         // Spaces and break characters stay at the end of the line they join.
         if(foundBreak || foundSpace) {
            resultBuffer = resultBuffer.append(wordBuffer);
            lineBuf += wordBuf;
            wordBuffer.delete(0, wordBuffer.length());
            wordBuf = 0;
            foundSpace = foundBreak = wordIsLong = false;
         }

         charLoopCnt++;
      }

      // dump last part
      if(resultBuffer.length() + wordBuffer.length() > 0)
         resultVector.addElement((resultBuffer.append(wordBuffer).toString()));

      // Empty text gives an empty array, and a trailing newline adds no empty last line.
      String[] dialog = new String[resultVector.size()];
      resultVector.copyInto(dialog);

      return dialog;
   }

   /**
    * Perform textual substitution of {label} parts, based on the given
    * label table. A new string is built only if something was replaced.
    *
    * @param src source string
    * @param table substitution table
    * @return substituted string, or src if nothing was replaced
    */
   public static String substitute(String src, Hashtable table) {
      StringBuffer dest = null;
      String temp = null;

      String candidateLabel;

      if(src.indexOf('{') != -1) {
         dest = new StringBuffer(src);

         int replaced = 0;
         int i = dest.length();

         // Scanning from the end keeps every edit to the right of the '{' positions still to
         // visit, so those positions match src, and substituted text is never scanned again.
         // Unknown labels and a '{' without a '}' stay as they are.
         while(--i >= 0)
            if(dest.charAt(i) == '{')
               for(int k = i, elen = dest.length(); k < elen; ++k)
                  if(dest.charAt(k) == '}') {
                     candidateLabel = src.substring(i + 1, k);

                     if((temp = (String)table.get(candidateLabel)) != null) {
                        dest = dest.delete(i, k + 1).insert(i, temp);
                        replaced = 1;
                     }

                     break;
                  }

         if(replaced != 0) {
            src = dest.toString();
         }
      }

      // When nothing was replaced, the same src object is returned.
      return src;
   }

	/**
	 * Register a dynamic string that is freed after it has been read once.
	 * @param str string to register
	 * @return string reference
	 */
	public static int register(String str) {
		return register(str, true);
	}

	/**
	 * Store the string in the first free slot of the dynamic bank, or
	 * append it, and return its reference.
	 * @param str input
	 * @param temp whether the string is freed after one read
	 * @return string reference
	 */
	public static int register(String str, boolean temp) {
		int len;
		int indexFlag = (temp ? 0x800000 : 0);
		
		// The first slot freed by release is reused before the bank grows. In an empty bank,
		// register("x") returns 0x870000, and a following register("y", false) returns 0x70001.
		for(int i = 0, l = (len = dynamic.size()); i < l; ++i) {
			if(dynamic.elementAt(i) == null) {
				dynamic.setElementAt(str, i);
				return 0x70000 | indexFlag | i;
			}
		}
		
		// insert new element
		dynamic.addElement(str);
		return 0x70000 | indexFlag | len;
	}
	
	/**
	 * Free a dynamic string from the bank.
	 * @param ref string reference
	 */
	public static void release(int ref) {
		int idx, bank;
		
		// Only bank 7 references free a slot, and the temp flag plays no part. A reference kept
		// after release reads whatever string later takes the slot.
		idx = ref & 0xFFFF;
      if((bank = (ref & (0x7F << 16)) >> 16) == 7) {
			if(idx >= 0 && idx < dynamic.size())
				dynamic.setElementAt(null, idx);
		}
	}
}
