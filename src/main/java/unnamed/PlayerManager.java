/*
 * Keeps one media Player per 11-int row of SoundManager.soundTable. Slot 0 of a row is the
 * playback state (0 started, 1 released, 3 paused), slot 1 holds flags, slot 2 a format code and
 * slot 9 a preload mode. preparePlayer creates a player, startPlayer starts it and releasePlayer
 * closes or keeps it. The constructor must run after soundTable is filled, because the player
 * array is sized from it.
 */
package unnamed;

import game2.HG;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final public class PlayerManager implements PlayerListener {

	private static int[] soundTable = null;
	private static Player[] players = null;

	public PlayerManager() {
		soundTable = SoundManager.soundTable;
		players = new Player[soundTable.length/11];
	}

	public final void preparePlayer(int id) {
		try {
			int flags = soundTable[id*11+1];

			Player player = players[id];

			// Flags of -1 mark a row without a player, and an existing player is reused.
			if(player == null && flags != -1) {

				String mime = null;
				switch(soundTable[id*11+2]) {
					case 1: // midi
						mime = "audio/midi";
						break;
					case 2: // amr
						mime = "audio/amr";
						break;
					case 4: // mmf
						mime = "audio/mmf";
						break;
					case 6: // wav
						mime = "audio/x-wav";
						break;
					case 7:
						mime = "audio/mpeg";
						break;
				}

				// The stream is closed only when createPlayer fails. A failed prefetch is ignored,
				// and the player is still kept and listened to.
				InputStream stream = SoundManager.openStream(id);
				try {
					players[id] = Manager.createPlayer(stream, mime);
				} catch(Throwable t) {
					stream.close();
					throw t;
				}
				if(players[id] != null) {
					try {
						players[id].prefetch();
					} catch(Throwable t) {}
					players[id].addPlayerListener(this);
				}
			}
		} catch (Throwable ex) { ex.printStackTrace(); }
	}

	public final void startPlayer(int id) {
		try {
			Player p = players[id];

			int state = 0;
			if(p != null) {
				state = p.getState();
			}

			if(p == null) {
				return;
			}
			// A closed player is not prefetched, so start throws, the error is printed and slot 0
			// stays unchanged.
			if(state != Player.PREFETCHED && state != Player.CLOSED) {
				p.prefetch();
			}
			p.start();

			soundTable[id*11] = 0; // started

		} catch (Throwable ex) { ex.printStackTrace(); }
	}

	public final void releasePlayer(int id) {
		try {
			int idx = id*11;
			Player player = players[id];
			
			// The row is marked released even when there is no player to stop.
			soundTable[idx] = 1; // released
			
			if (player == null || player.getState() == Player.CLOSED) {
				return;
			} else if (player.getState() == Player.STARTED) {
				player.stop();
			}
			// With flag bit 2 set, the stopped player stays allocated for reuse. Otherwise
			// deallocate leaves it REALIZED so the close below runs, and clearing its slot lets
			// preparePlayer rebuild it.
			if((soundTable[idx+1]&2) != 0) {
				return;
			}

			try {
				player.removePlayerListener(this);
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}
				if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
					player.close();
				}
				players[id] = null;
			} catch (Throwable exc) {}

		} catch (Throwable ex) {}
	}

	public final void pauseAll() {
		for(int i=0 ; i < SoundManager.soundCount ; i++) {
			if(soundTable[i*11] == 0) {
				SoundManager.stopSound(i);
				soundTable[i*11] = 3; // paused, resumed by playAll
			}
		}
	}

	public final void playAll() {
		for(int i=0 ; i < SoundManager.soundCount ; i++) {
			if(soundTable[i*11] == 3) {
				SoundManager.playSoundIfAllowed(i);
			}
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			int id = -1;
			
			// The row is found by identity, and events from players not in the table are ignored.
			for(int i=0 ; i < SoundManager.soundCount ; i++) {
				if(players[i] == player) {
					id = i;
					break;
				}
			}

			if(id != -1) {
				if (event.equals(PlayerListener.END_OF_MEDIA)) {
					SoundManager.handleSoundEnd(id);
				}
			}
			
		} catch (Throwable ex) {}
	}

	public final void refreshPlayers() {
		
		int i = 0;
		for(i=0 ; i<players.length ; i++) {
			// A slot 9 value of 0 drops the player and 1 makes sure it is prepared; other values
			// leave it as is.
			if(soundTable[i*11 + 9] == 0) {
				if(players[i] != null) {
					players[i].close();
				}
				players[i] = null;

			} else if(soundTable[i*11 + 9] == 1) {
				if(players[i] == null) {
					preparePlayer(i);
				}
			}
		}
	}

	public final void updateAudio() {
		if(HG.getSaveByte(1) == 0 && HG.getSaveByte(3) == 0) {
			SoundManager.stopAllSounds();
		} else {
			SoundManager.playSoundInGroup(SoundManager.getCurrentSound());
		}
	
	}
}
