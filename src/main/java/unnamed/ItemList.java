/*
 * Builds a vertically scrolling list of rows, each an int array whose cell 0 is a type, cell 1 a
 * height and cell 2 a flag word, filled either from tables loaded once from a resource or by the
 * add methods. loadItemAt resets the list, copies rows and command settings from a table, then
 * layout computes the inner box, has WidgetDispatcher build each row's text, measures offsets and
 * picks the focused row. paint eases scrollPos toward scrollTarget each frame and draws the rows
 * around it, while handleKey moves focus and scroll or dispatches commands. A Stack of saved
 * states lets restoreState return to the previous table, or pop the screen when it is empty. The
 * static clip fields and the shared text-box cache are written by paint and setFocus and read by
 * the paint helpers, so those helpers only make sense inside a paint pass.
 */
package unnamed;

import game2.HG;

import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class ItemList {
	/**
	 * Table index the rows came from, or -1 for a list built with the add methods; relayout uses
	 * it to choose between reloading and re-running layout.
	 */
	public int itemId = -1;
	public int mode = -1;
	private int param = -1;

	private Object userData = null;
	public boolean opaque = true;

	public int contentHeight;
	public int marginTop;
	public int marginLeft;
	public int marginRight;
	public int marginBottom;
	/**
	 * The inner box fields are derived in layout from the margins and the screen size and are the
	 * area rows are drawn and clipped to.
	 */
	public int innerTop;
	public int innerLeft;
	public int innerRight;
	public int innerBottom;
	public int innerWidth;
	public int innerHeight;

	/**
	 * True while paint's eased scrollPos has not yet reached scrollTarget; paintString then draws
	 * plain text instead of the cached box.
	 */
	private boolean scrolling;

	public boolean canScrollDown;
	public boolean canScrollUp;

	public int primaryFlag;
	public int primaryCommand;
	public int primaryArg;
	public int secondaryFlag;
	public int secondaryCommand;
	public int extraFlag;
	public int actionCommand;

	/**
	 * focusIndex stays -1 until layout picks a row; scrollTarget is the content y that should sit
	 * at the middle of the inner area, and scrollPos is the value actually drawn, easing toward
	 * it.
	 */
	private int focusIndex;
	private int scrollTarget;
	private int scrollPos;
	private int itemCount;

	/**
	 * itemOffsets holds itemCount + 1 entries, the last being contentHeight; each itemStrings
	 * entry is null or a two-element array of source text and wrapped lines.
	 */
	private int[][] itemData;
	private int[] itemOffsets;
	private Object[] itemStrings;

	private boolean initialized;

	private Stack history = null;

	/**
	 * Geometry of the row currently being painted, set by paint and read by the paint helpers.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipMidY;
	public static int clipWidth;
	public static int clipHeight;

	/**
	 * Indexed [table][row][cell]; row 0 of each table is a one-cell array holding the table's
	 * type, and rows 1 onward are item or command rows.
	 */
	private static int[][][] loadedTables = null;

	/**
	 * One cache shared by every list; any change of focus, scroll or contents clears cacheValid so
	 * the focused text box is rebuilt.
	 */
	private static int[] cachedBuffer = null;
	private static boolean cacheValid = false;

	/**
	 * Types above 200 are the ones the focus and up/down logic treat as stops, and they get the
	 * automatic 4102 primary command in setFocus.
	 */
	private static boolean isTallType(int type) {
		if (type > 200)
			return true;
		return false;
	}

	/**
	 * Reads the "/mt" resource only once: a table count byte, then per table a type byte, a row
	 * count byte and per row a cell count byte, one byte for cell 0 and an int for each cell from
	 * 3 on. Any error is printed and leaves the tables read so far in place.
	 */
	public static void loadTables() {
		if (loadedTables != null)
			return;

		DataInputStream resTable = null;
		try {
			resTable = new DataInputStream(RecordUtil.openResource("/mt"));

			byte tableCount = resTable.readByte();
			loadedTables = new int[tableCount][][];

			for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
				byte tableType = resTable.readByte();
				byte rowCount = resTable.readByte();

				// One extra row so index 0 can hold the table type and item rows start at 1.
				loadedTables[tableIndex] = new int[rowCount + 1][];
				loadedTables[tableIndex][0] = new int[] { tableType };

				for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
					byte cellCount = resTable.readByte();
					loadedTables[tableIndex][rowIndex] = new int[cellCount];

					// Masking keeps types above 127 positive; a byte of 0xC9 reads as -55 signed
					// and as 201 after the mask.
					loadedTables[tableIndex][rowIndex][0] = resTable.readByte() & 255;

					// cells 1 and 2 are left for runtime data (height, flags)
					for (int cellIndex = 3; cellIndex < cellCount; cellIndex++)
						loadedTables[tableIndex][rowIndex][cellIndex] = resTable.readInt();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				resTable.close();
			} catch (Throwable ignored) {
			}
		}
	}

	public static void unloadTables() {
		loadedTables = null;
	}

	/**
	 * Builds a one-row list of type 101, sets the commands that are not -1, lays it out and pushes
	 * it as the current screen.
	 */
	public static ItemList create(int type, int primaryCmd, int secondaryCmd) {
		ItemList item = new ItemList();
		item.addItem(101, type, 1);

		if (primaryCmd != -1) {
			item.primaryCommand = primaryCmd;
			item.primaryFlag = 1;
		}
		if (secondaryCmd != -1) {
			item.secondaryCommand = secondaryCmd;
			item.secondaryFlag = 0;
		}

		item.marginRight = 8;
		item.marginLeft = 8;
		// For example, a 320-pixel-high screen gives 53-pixel top and bottom margins.
		item.marginBottom = item.marginTop = GameGraphics.screenHeight / 6;
		item.mode = 3;

		item.opaque = false;
		item.layout(false);

		HG.pushScreen(item);
		return item;
	}

	public ItemList() {
		reset();
	}

	/**
	 * No separate reset call is needed here because loadItemAt resets the list itself.
	 */
	public ItemList(int type) {
		loadItemAt(type, -1, false);
	}

	/**
	 * Keeps itemId, param, userData, history and itemStrings; everything else returns to the
	 * empty, unlaid-out state.
	 */
	public final void reset() {
		marginTop = 0;
		marginLeft = 0;
		marginRight = 0;
		marginBottom = 0;
		innerWidth = 0;
		innerHeight = 0;
		canScrollDown = false;
		canScrollUp = false;
		primaryFlag = 0;
		primaryCommand = -1;
		secondaryFlag = 0;
		secondaryCommand = -1;
		actionCommand = -1;
		focusIndex = -1;
		scrollTarget = 0;
		scrollPos = 0;
		mode = 1;
		initialized = false;
		itemCount = 0;
		itemData = new int[8][];
		cacheValid = false;
	}

	/**
	 * Does nothing once initialized. With fromSaved the existing itemStrings array is reused and
	 * fixes itemCount; otherwise it is reallocated empty for routeRow to fill.
	 */
	public final void layout(boolean fromSaved) {
		if (initialized)
			return;

		if (!fromSaved)
			itemStrings = new Object[itemCount];
		else
			itemCount = itemStrings.length;

		itemOffsets = new int[itemCount + 1];
		contentHeight = 0;
		WidgetDispatcher.initItem(this);

		innerTop = marginTop + 4;
		innerLeft = marginLeft + 2;
		innerRight = GameGraphics.screenWidth - marginRight - 2;
		innerBottom = GameGraphics.screenHeight - marginBottom;
		innerWidth = innerRight - innerLeft;
		innerHeight = innerBottom - innerTop;

		for (int index = 0; index < itemCount; index++) {
			int[] data = itemData[index];
			itemStrings[index] = WidgetDispatcher.routeRow(this, index, data[0], data);
		}

		if (secondaryCommand == -1 && history != null && history.size() > 0) {
			secondaryCommand = 4101;
			secondaryFlag = 2;
		}

		// Offsets are computed only after every row has been routed, so they use the heights the
		// rows hold at that point.
		computeOffsets();

		if (contentHeight > innerHeight) {
			canScrollDown = true;
			canScrollUp = false;
		}

		WidgetDispatcher.positionWidget(this);

		if (focusIndex == -1)
			focusIndex = findVisibleStart();

		setFocus(focusIndex, -1);
		// Snapping scrollPos to the target stops the first paint from animating in from zero.
		scrollPos = scrollTarget;
		initialized = true;
	}

	/**
	 * Table lists are reloaded from their table, which drops rows added by hand, while other lists
	 * re-run layout on their current rows; focus and scroll are then put back, with setFocus
	 * clamping focus to the new rows.
	 */
	public final void relayout(boolean keepState) {
		int focus = focusIndex;
		int scroll = scrollPos;

		if (itemId == -1) {
			initialized = false;
			layout(false);
		} else {
			loadItemAt(itemId, -1, false);
		}

		setFocus(focus, -1);
		scrollPos = scroll;
	}

	/**
	 * Loads table 46 after saving the current table on history, so restoreState can return to it.
	 */
	public final void pushDefaultTable(int ignored) {
		loadItemAt(46, -1, true);
	}

	public final void loadTable(int tableId, boolean keepState) {
		loadItemAt(tableId, -1, keepState);
	}

	public final void loadTableWithParam(int tableId, int itemParam) {
		loadItemAt(tableId, itemParam, true);
	}

	public final void addSeparator(int arg1, int arg2) {
		loadItem(new int[] { 106, 0, 0, -1 });
	}

	/**
	 * Cells 1 and 2 start at zero and are filled at runtime; the arguments go in cells 3 and 4.
	 */
	public final void addItem(int type, int arg1, int arg2) {
		loadItem(new int[] { type, 0, 0, arg1, arg2 });
	}

	public final void addItemWith(int type, int arg1, int arg2, int arg3) {
		loadItem(new int[] { type, 0, 0, arg1, arg2, arg3 });
	}

	/**
	 * State is saved only when keepState is set and a table was loaded before. Rows with type 100
	 * or more become items, and types 1 and 2 set the primary or secondary command and flag from
	 * cells 3 and 4. Any exception, such as from a tableId outside loadedTables, ends loading
	 * without a message.
	 */
	public final void loadItemAt(int tableId, int itemParam, boolean keepState) {
		try {
			int saved = itemId;

			if (keepState && saved != -1)
				saveState();

			reset();
			itemId = tableId;
			param = itemParam;

			if (tableId != -1) {
				int[][] table = loadedTables[tableId];
				if (table != null) {
					mode = table[0][0];

					for (int rowIndex = 1; rowIndex < table.length; rowIndex++) {
						int[] row = table[rowIndex];

						if (row[0] >= 100) {
							// The table's own row array is stored, not a copy, so later changes to
							// its height, flags or cell 6 remain in loadedTables until
							// unloadTables.
							loadItem(row);
						} else {
							switch (row[0]) {
								case 1:
									primaryCommand = row[3];
									primaryFlag = row[4];
									break;
								case 2:
									secondaryCommand = row[3];
									secondaryFlag = row[4];
									break;
							}
						}
					}
				}
			}

			// Called after the table rows are added and before layout runs.
			WidgetDispatcher.onCommand(this, tableId);
			layout(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Each entry holds itemId, param, focusIndex and userData, in that order, as restoreState
	 * reads them.
	 */
	public final void saveState() {
		if (history == null)
			history = new Stack();

		history.push(new Object[] {
				new Integer(itemId),
				new Integer(param),
				new Integer(focusIndex),
				userData
		});
	}

	/**
	 * Reloads the saved table without pushing a new entry, then restores focus and user data and
	 * snaps scrollPos to the new target.
	 */
	public final void restoreState() {
		if (history != null && history.size() > 0) {
			Object[] saved = (Object[]) history.pop();
			loadItemAt(((Integer) saved[0]).intValue(), ((Integer) saved[1]).intValue(), false);
			int focus = ((Integer) saved[2]).intValue();

			setFocus(focus, -1);
			userData = saved[3];
			scrollPos = scrollTarget;
		} else {
			HG.popScreen();
		}
	}

	public final void setUserData(Object data) {
		userData = data;
	}

	public final Object getUserData() {
		return userData;
	}

	/**
	 * Grows storage in steps of four rows when full.
	 */
	private void loadItem(int[] row) {
		if (itemCount >= itemData.length) {
			int[][] expanded = new int[itemData.length + 4][];
			System.arraycopy(itemData, 0, expanded, 0, itemData.length);
			itemData = expanded;
		}

		itemData[itemCount] = row;
		itemCount++;
	}

	/**
	 * Shifts rows from index up by one before storing; with three rows and index 1, row 2 moves to
	 * 3, row 1 to 2, and the new row goes to 1.
	 */
	public final void insertItem(int[] row, int index) {
		if (itemCount >= itemData.length) {
			int[][] expanded = new int[itemData.length + 4][];
			System.arraycopy(itemData, 0, expanded, 0, itemData.length);
			itemData = expanded;
		}

		int current = itemCount++;

		while (current > index) {
			itemData[current] = itemData[--current];
		}

		itemData[index] = row;
	}

	public final int[] getItemData(int index) {
		return itemData[index];
	}

	public final String[] getItemStrings(int index) {
		if (itemStrings[index] == null)
			return null;

		return (String[]) ((Object[]) itemStrings[index])[1];
	}

	public static String[] getStringsOf(Object[] entry) {
		if (entry == null)
			return null;

		return (String[]) entry[1];
	}

	public final Object[] formatItem(int index, String text) {
		return formatItemWith(index, text, innerWidth, 0);
	}

	/**
	 * When the entry already has source text, that text is rewrapped and the text argument is
	 * ignored; when both are null, the entry gets an empty line array. The entry is not stored
	 * back into itemStrings here.
	 */
	public final Object[] formatItemWith(int index, String text, int width, int flags) {
		Object[] entry = (Object[]) itemStrings[index];

		if (entry == null)
			entry = new Object[2];

		if (text != null || entry[0] != null) {
			if (entry[0] != null) {
				entry[1] = Strings.wrapText(
						(String) entry[0],
						GameGraphics.getFont(flags),
						width);
			} else {
				entry[0] = text;
				entry[1] = Strings.wrapText(
						text,
						GameGraphics.getFont(flags),
						width);
			}

			return entry;
		}

		entry[0] = null;
		entry[1] = new String[0];
		return entry;
	}

	public final int getItemCount() {
		return itemCount;
	}

	/**
	 * Bit 1 of cell 2 makes activateItem skip the row and makes paint draw it as disabled.
	 */
	public final void disableItem(int index, boolean fixed) {
		itemData[index][2] |= 1;
	}

	/**
	 * A row counts as tall when its type is above 200 or its height exceeds a third of the inner
	 * height, e.g. above 80 when innerHeight is 240.
	 */
	private boolean isItemTall(int index) {
		if (isTallType(itemData[index][0]) || itemData[index][1] > innerHeight / 3)
			return true;

		return false;
	}

	/**
	 * Returns the first row where the running height from the top passes a third of innerHeight or
	 * the row is tall; heights 30, 30, 30 with innerHeight 240 give sums 30, 60, 90 and return 2,
	 * and 0 when no row qualifies.
	 */
	private int findVisibleStart() {
		int first = 0;

		for (int index = 0; index < itemCount; index++) {
			first += itemData[index][1];

			if (isItemTall(index) || first > innerHeight / 3)
				return index;
		}

		return 0;
	}

	/**
	 * Targets at or beyond itemCount are ignored. The target is clamped between findVisibleStart
	 * and the mirrored limit found from the bottom; the upper clamp runs second and wins when the
	 * two cross.
	 */
	private void setFocus(int target, int direction) {
		if (itemCount <= 0 || target >= itemCount)
			return;

		int minIndex = findVisibleStart();
		int maxExtent = 0;
		int maxIndex = itemCount - 1;

		for (int index = itemCount - 1; index >= 0; index--) {
			maxExtent += itemData[index][1];

			if (isItemTall(index) || maxExtent > innerHeight / 3) {
				maxIndex = index;
				break;
			}
		}

		if (target < minIndex)
			target = minIndex;

		if (target >= maxIndex)
			target = maxIndex;

		int[] oldRow = itemData[focusIndex];
		int[] newRow = itemData[target];
		int oldType = oldRow[0];
		int newType = newRow[0];
		int oldFocus = focusIndex;
		focusIndex = target;

		if (primaryCommand == -1 && isTallType(newType)) {
			primaryCommand = 4102;
			primaryFlag = 1;
		} else if (primaryCommand == 4102 && !isTallType(newType)) {
			primaryCommand = -1;
		}

		// The old row is measured as unfocused before the new row is measured as focused, and
		// offsets are then recomputed so the scroll target below uses current heights.
		WidgetDispatcher.measureItem(this, oldFocus, oldType, oldRow, false);
		WidgetDispatcher.measureItem(this, target, newType, newRow, true);
		computeOffsets();

		// A tall row is centred; leaving a tall row scrolls to the new row's top, or to its bottom
		// when moving up from the next row.
		if (isTallType(newType)) {
			scrollTarget = itemOffsets[target] + newRow[1] / 2;
		} else if (isTallType(oldType)) {
			scrollTarget = itemOffsets[target];

			if (oldFocus == target + 1 && direction == 2)
				scrollTarget += newRow[1];
		}

		if (scrollTarget > contentHeight - innerHeight / 2)
			scrollTarget = contentHeight - innerHeight / 2;

		// The lower bound runs last, so it wins when content is shorter than the inner area:
		// contentHeight 100 and innerHeight 240 give -20, then 120.
		if (scrollTarget < innerHeight / 2)
			scrollTarget = innerHeight / 2;

		cacheValid = false;
	}

	/**
	 * Returns true for disabled rows without acting on them. Types 201 to 203 send cells 4 and 5
	 * to HG.handleCommand, and other types above 204 defer to WidgetDispatcher.
	 */
	private boolean activateItem(int index, boolean flag) {
		int[] row = itemData[index];

		if ((row[2] & 1) != 0)
			return true;

		switch (row[0]) {
			case 201:
			case 202:
			case 203:
				HG.handleCommand(row[4], row[5]);
				break;

			case 204:
				int group = row[4];

				// Group 0 is a lone toggle that flips cell 6 between 0 and 1; any other group is a
				// radio set that only acts when this row is not yet selected.
				if (group == 0) {
					row[6] = 1 - row[6];
					WidgetDispatcher.handleKey(row[0], row);
				} else if (row[6] == 0) {
					// radio group: clear the other members of the same group
					for (int otherIndex = 0; otherIndex < itemCount; otherIndex++) {
						int[] other = itemData[otherIndex];

						if (otherIndex != index
								&& other[0] == 204
								&& other[4] == group) {
							other[6] = 0;
							WidgetDispatcher.handleKey(row[0], other);
						}
					}

					row[6] = 1;
					WidgetDispatcher.handleKey(row[0], row);
				}
				break;

			default:
				return WidgetDispatcher.handleKey(row[0], row);
		}

		return true;
	}

	/**
	 * Null rows are skipped and their offset keeps its previous value.
	 */
	private void computeOffsets() {
		contentHeight = 0;

		for (int index = 0; index < itemCount; index++) {
			int[] row = itemData[index];
			if (row == null)
				continue;

			itemOffsets[index] = contentHeight;
			contentHeight += row[1];
		}

		itemOffsets[itemCount] = contentHeight;
	}

	/**
	 * Each frame moves scrollPos half the remaining gap, and a gap of one is stepped directly
	 * because halving it gives zero; from 0 toward 10 the values are 5, 7, 8, 9, 10.
	 */
	public final void paint(Graphics g) {
		int target = scrollTarget;

		if (scrollPos - target == 1)
			scrollPos--;

		if (scrollPos - target == -1)
			scrollPos++;

		scrollPos += (target - scrollPos) / 2;
		scrolling = scrollPos != scrollTarget;

		if (scrolling)
			cacheValid = false;

		canScrollUp = true;
		canScrollDown = true;

		if (scrollPos <= innerHeight / 2)
			canScrollUp = false;

		if (scrollPos >= contentHeight - innerHeight / 2 || innerHeight > contentHeight)
			canScrollDown = false;

		// Places row 0 so that content y scrollPos lands at the middle of the inner area.
		int y = innerTop + innerHeight / 2 - scrollPos;

		for (int index = 0; index < itemCount; index++) {
			int[] row = itemData[index];
			int height = row[1];

			if (y + height > marginTop) {
				clipX = innerLeft;
				clipY = y;
				clipMidY = y + height / 2 - 1 + 1;
				clipWidth = innerWidth;
				clipHeight = height;
				// The clip top is raised to innerTop so a row scrolled partly above the inner area
				// is not drawn over the top margin.
				g.setClip(clipX, y < innerTop ? innerTop : y, clipWidth, clipHeight);
				WidgetDispatcher.paintContent(g, this, y, index, row[0],
						(row[2] & 1) == 0,
						focusIndex == index, row);
			}

			y += height;

			if (y > innerBottom)
				break;
		}

		g.setClip(0, 0, GameGraphics.screenWidth, GameGraphics.screenHeight);
	}

	/**
	 * Commands 2 and 5 never set handled, so after moving they are always also passed to
	 * routeEvent. On a tall row they jump to the nearest tall row in that direction, wrapping at
	 * the ends; otherwise they scroll 16 pixels and move focus when the scroll leaves the row.
	 * silent blocks the jumps and wrapping and instead pins scroll at the end.
	 */
	public final boolean handleKey(int command, boolean fromKey, boolean silent) {
		boolean handled = false;

		switch (command) {
			case 2:
				cacheValid = false;
				if (itemCount != 0) {
					if (isTallType(itemData[focusIndex][0])) {
						if (!silent) {
							int prev = focusIndex - 1;

							if (prev >= 0) {
								int tall = prev;

								for (int index = prev; index > 0; index--) {
									if (isItemTall(index)) {
										tall = index;
										break;
									}
								}

								prev = tall;
							}

							if (prev < 0 || prev < findVisibleStart())
								prev = itemCount - 1;

							setFocus(prev, command);
						}
					} else {
						scrollTarget -= 16;

						if (scrollTarget < itemOffsets[focusIndex] || scrollTarget < innerHeight / 2) {
							if (focusIndex > 0 && focusIndex > findVisibleStart()) {
								setFocus(focusIndex - 1, command);
							} else if (!silent) {
								setFocus(itemCount - 1, command);
							} else {
								scrollTarget = innerHeight / 2;
							}
						}
					}
				}
				break;

			case 5:
				cacheValid = false;
				if (itemCount != 0) {
					if (isTallType(itemData[focusIndex][0])) {
						if (!silent) {
							int next = focusIndex + 1;

							if (next < itemCount) {
								int tall = next;

								for (int index = next; index < itemCount; index++) {
									if (isItemTall(index)) {
										tall = index;
										break;
									}
								}

								next = tall;
							}

							if (next >= itemCount)
								next = 0;

							setFocus(next, command);
						}
					} else {
						scrollTarget += 16;

						if (scrollTarget >= itemOffsets[focusIndex + 1] || scrollTarget > contentHeight - innerHeight / 2) {
							if (focusIndex < itemCount - 1) {
								setFocus(focusIndex + 1, command);
							} else if (!silent) {
								setFocus(0, command);
							} else {
								scrollTarget = contentHeight - innerHeight / 2;

								if (scrollTarget < innerHeight / 2)
									scrollTarget = innerHeight / 2;
							}
						}
					}
				}
				break;

			case 6:
				// A set actionCommand takes priority over activating the focused row.
				if (actionCommand != -1 && !silent) {
					HG.handleCommand(actionCommand, -1);
					handled = true;
				} else if (itemCount != 0 && !silent) {
					handled = activateItem(focusIndex, fromKey);
				}
				break;

			case 7:
				// 4102 is the automatic primary command setFocus assigns to tall rows, so it
				// activates the focused row instead of going to HG.
				if (primaryCommand == 4102) {
					if (!silent)
						activateItem(focusIndex, fromKey);
				} else if (primaryCommand != -1) {
					HG.handleCommand(primaryCommand, primaryArg);
				}
				handled = true;
				break;

			case 8:
				HG.handleCommand(secondaryCommand, 0);
				handled = true;
				break;
		}

		if (!handled)
			handled = WidgetDispatcher.routeEvent(this, command, fromKey, silent);

		return handled;
	}

	/**
	 * Only the focused row on the current screen, while not scrolling, uses the shared cached text
	 * box, built once until cacheValid is cleared; other text is drawn directly, clipped to the
	 * inner area.
	 */
	public final void paintString(Graphics g, String text, int fontIndex, int align,
								  int effect, int color, int effectColor, boolean selected) {
		if (selected && !scrolling && HG.currentScreen() == this) {
			if (!cacheValid) {
				cacheValid = true;
				cachedBuffer = GameGraphics.initTextBox(
						cachedBuffer, text, fontIndex, clipX,
						clipMidY, clipWidth, clipHeight,
						6, effect, color, effectColor);
			}
			GameGraphics.drawTextBox(g, cachedBuffer, text, fontIndex);
			GameGraphics.clipToScreen(g);
		} else {
			g.setClip(clipX, innerTop, clipWidth, innerHeight);
			GameGraphics.drawText(
					g, clipX, clipMidY, text, fontIndex,
					6, effect, color, effectColor);
		}
	}

	/**
	 * Draws through paintLines with font 0, alignment 17 and effect 0; only color, effectColor and
	 * y come from the arguments.
	 */
	public final void paintStringLine(Graphics g, String text, int fontIndex, int align,
									 int effect, int color, int effectColor, int y) {
		String[] lines = new String[1];
		lines[0] = text;
		paintLines(g, lines, 0, 17, 0, color, effectColor, y);
	}

	/**
	 * Bit 1 of align centres lines between innerLeft and innerRight, bit 8 aligns them to
	 * innerRight, and otherwise they start at clipX; lines are spaced one font height apart.
	 */
	public final void paintLines(Graphics g, String[] lines, int fontIndex,
								 int align, int effect, int color, int effectColor, int y) {
		GameGraphics.getFontHeight(fontIndex);
		int lineX = clipX;

		if ((align & 1) != 0)
			lineX = (innerLeft + innerRight) / 2;
		else if ((align & 8) != 0)
			lineX = innerRight;

		if (lines == null)
			return;

		for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
			GameGraphics.drawText(
					g, lineX, y + lineIndex * GameGraphics.getFontHeight(fontIndex),
					lines[lineIndex], fontIndex, align, effect, color, effectColor);
		}
	}

	/**
	 * Draws from the current row's clipY downward, skipping lines that end above innerTop and
	 * stopping once a line passes innerBottom.
	 */
	public final void paintLinesClipped(Graphics g, String[] lines, int fontIndex,
										int align, int effect, int color, int effectColor) {
		int lineHeight = GameGraphics.getFontHeight(fontIndex);
		int lineX = clipX;
		int curY = clipY;

		if ((align & 1) != 0)
			lineX = (innerLeft + innerRight) / 2;
		else if ((align & 8) != 0)
			lineX = innerRight;

		g.setClip(g.getClipX(), innerTop, g.getClipWidth(), innerHeight);

		for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
			if (curY + lineHeight > innerTop) {
				GameGraphics.drawText(
						g, lineX, curY, lines[lineIndex],
						fontIndex, align, effect, color, effectColor);
			}

			curY += lineHeight;

			if (curY > innerBottom)
				break;
		}
	}
}
