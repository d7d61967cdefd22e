/*
 * Loads records of 20 ints each from a data stream and gives a few record ids special behaviour on
 * units. canApply, applyAction and checkTarget return true for any id they do not handle.
 * applyEffect carries out the effect, and get reads single fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final public class RecordTable {

	public static final void load(DataInputStream in) throws IOException {
		// The leading short is skipped. Fields are not stored in read order: field 3 is read
		// first, and field 10 is read before field 9.
		in.readShort();
		int count = in.readShort();

		int[] arr = null;
		records = arr = new int[count * 20];

		int j;

		for(int i=0 ; i < count ; i++) {
			j = i * 20;

			arr[j+3] = in.readShort();
			arr[j] = in.readInt();
			arr[j+1] = in.readInt();
			// Packs two unsigned shorts, the first into the high 16 bits; field 16 below packs two
			// unsigned bytes into bits 16 and 0.
			arr[j+2] = (in.readUnsignedShort() << 16) | in.readUnsignedShort();
			arr[j+4] = in.readByte();
			arr[j+5] = in.readByte();
			arr[j+6] = in.readByte();
			arr[j+7] = in.readByte();
			arr[j+8] = in.readByte();
			arr[j+10] = in.readByte();
			arr[j+9] = in.readByte();
			arr[j+11] = in.readByte();
			arr[j+12] = in.readByte();
			arr[j+13] = in.readShort();
			arr[j+16] = (in.readUnsignedByte() << 16) | in.readUnsignedByte();
			arr[j+15] = in.readShort();
			arr[j+14] = in.readShort();

			arr[j+17] = in.readByte();
			arr[j+18] = in.readByte();
			arr[j+19] = in.readByte();
		}
	}

	public static final int get(int index, int field) {
		try {
			// Any failure, such as an index past the end or a call before load, returns 0.
			return records[index * 20 + field];
		} catch(Throwable ex) { return 0; }
	}

	public static final boolean canApply(Unit activator, int recordId) {
		switch(recordId) {
			case 1:
			case 3:
				if(GameCore.getUnitCount() == 0) {
					return false;
				}

				for(int i = GameCore.getUnitCount(); --i >= 0; ) {
					Unit unit = GameCore.getUnit(i);

					// Records 1 and 3 apply only when some unit has a squared tile distance below
					// 7 and is in line of sight.
					if(activator.tileDistanceSq(unit) < 7) {
						if(LevelLoader.hasLineOfSight(activator.tileX, activator.tileY, unit.tileX, unit.tileY)) {
							return true;
						}
					}
				}

				return false;
		}

		return true;
	}

	public static final boolean applyAction(Unit activator, int recordId) {
		switch(recordId) {
			case 1:
			case 3:
				if(!GameCore.containsUnit(activator)) {
					return false;
				}

				GameActor actor = new GameActor((byte) 11);
				actor.setAnimation(149, 288);
				actor.copyFrom(activator);
				actor.tryMove(0, 10);
				GameCore.addObject(actor);
				break;
		}

		return true;
	}

	public static final boolean checkTarget(Unit activator, Unit target, int recordId) {
		switch(recordId) {
			case 0:
			{
				if(target == null) {
					target = GameCore.hero;
				}

				return LevelLoader.hasLineOfSight(activator.tileX, activator.tileY, target.tileX, target.tileY);
			}
		}

		return true;
	}

	public static final void applyEffect(Unit unit, Unit target, int recordId) {
		try {
			switch(recordId) {
				case 0:
					// Field 17 is a range in steps of 192 and is compared squared; for example, 3
					// gives 576 squared, 331776.
					if(unit.distanceSq(target) <= (get(recordId, 17) * 192) * (get(0, 17) * 192) ) {
						roar(unit, target);
					}
					break;
				case 1:
				case 3:
					if(GameCore.containsUnit(target)) {
						target.setType((byte) 3);
						if(target.linked != null) {
							target.copyFrom(target.linked);
						}
						// The target becomes a free object: it copies its linked unit, gets full
						// health and moves from the unit list to the object list.
						target.state = -1;
						target.setState((byte) 1);
						target.setStance(6);
						target.flags |= 0x01;
						target.health = target.maxHealth;
						GameCore.removeUnit(target);
						GameCore.addObject(target);
					}
					break;
			}
		} catch(Throwable t) {}
	}

	private static int[] records = null;

	private static final void roar(Unit unit, Unit target) {
		unit.setStance(14);
		unit.fireEvent(13);

		GameCore.startWave();
	}
}
