/*
 * Maps key presses and releases to game events and sends them to HG once per update. markEvent and
 * markDirty only set bits between updates. update folds those bits in, compares each event row
 * with the previous update and calls the press, repeat or release handler. reindexAll must run
 * first, because update and describe read slots from 3 on as pair indices into Tables.charCodes.
 */
package unnamed;

import game2.HG;

final public class EventFlags {

	/**
	 * active, pending and ignored are bitmasks over key indices; nextActive and lastActive are
	 * bitmasks over event rows.
	 */
	private static int active = 0;
	private static int pending = 0;
	private static int ignored = 0;
	private static int nextActive = 0;
	private static int lastActive = 0;

	public static void reindexAll() {
		for(int i = Tables.events.length; --i >= 0; ) {
			int[] arr = Tables.events[i];

			// Slots 0 to 2 hold the handler key, the mode bits and the last press time, so only
			// slots from 3 are converted; a code missing from charCodes becomes -1.
			for(int j = arr.length; --j >= 3; ) {
				arr[j] = indexOf(arr[j]);
			}
		}
	}

	public static void update() {
		lastActive = nextActive;
		nextActive = 0;
		active |= pending;

		if(ignored != 0) {
			ignored &= active; // flush any non-active events that do not need to be ignored.

			// Example: key a is held and key b is pressed, which leaves ignored = a and pending =
			// b. Here a expires and only b stays held.
			int expired = ignored & ~pending; // clear ignored events, except those triggered this update.
			ignored &= ~expired;
			active &= ~expired;
		}
		pending = 0;
		int onFlags = active;

		for(int i = Tables.events.length; --i >= 0; ) {
			boolean success = false;
			boolean pressed = false;
			boolean wasActive = (lastActive & (1 << i)) != 0 && (ignored & (1 << i)) == 0;
			int[] eventData = Tables.events[i];
			int eventMode = eventData[1];

			for(int j = eventData.length; --j >= 3; ) {
				if( (onFlags & (1 << eventData[j]) ) != 0) {
					pressed = true;
					break;
				}
			}

			if(pressed) {
				nextActive |= 1 << i;

				if(wasActive) {
					// bit 2: trigger again while held
					if( (eventMode & 2) != 0) {
						success = HG.handleKey(eventData[0], false, true);
					}
				} else {
					boolean isFast = false;
					int time = HG.gameTime;

					// bit 4: a repeat within 500 ms counts as fast
					if( (eventMode & 4) != 0) {
						isFast = time - eventData[2] <= 500;
					}

					eventData[2] = time;
					if( (eventMode & 1) != 0 || isFast) {
						success = HG.handleKey(eventData[0], isFast, false);
					}
				}

			} else if(wasActive) {
				success = HG.handleKeyRelease(eventData[0]);
			}

			// The first successful handler ends the update, so rows with lower indices go
			// unchecked, and markDirty drops every held key at the next update.
			if(success) {
				markDirty();
				return;
			}
		}
	}

	private static int indexOf(int id) {
		for(int i = Tables.charCodes.length; (i -= 2) >= 0; ) {
			if(Tables.charCodes[i] == id) {
				return i >> 1;
			}
		}

		return -1;
	}

	public static void markEvent(int code, boolean isActive) {
		int index = indexOf(code);

		if(isActive) {
			markDirty();
			pending |= 1 << index;
		} else {
			ignored |= 1 << index;
		}
	}

	public static void markDirty() {
		// do not clear events instantly; mark those as ignored in next update
		ignored |= active | pending;
	}

	public static String describe(int eventId, int targetId) {
		StringBuffer buf = null;
		int[] ev = Tables.events[eventId];
		int[] target = Tables.groups[targetId];

		for(int i = 3; i < ev.length; i++) {
			// Example: keys named 5 and UP with group strings Jump and Climb give "5, UP:\nJump /
			// Climb \n\n".
			buf = ( (buf == null) ?
				new StringBuffer() :
				buf.append(',').append(' ')).
				append(Strings.getString(Tables.charCodes[(ev[i]<<1)+1]));
		}

		buf = (buf == null ? new StringBuffer() : buf).append(':').append('\n');

		for(int i = 0, j = target.length; i < j; i++) {
			buf = buf.append(Strings.getString(target[i])).append( ' ');

			if(i+1 < j) {
				buf = buf.append('/').append(' ');
			}
		}

		buf = buf.append('\n').append('\n');

		return buf.toString();
	}

	public static int firstCharCode(int targetId) {
		int[] ev = Tables.events[1];

		if(3 < ev.length) {
			return Tables.charCodes[(ev[3]<<1)+1];
		} else {
			return 0;
		}
	}
}
