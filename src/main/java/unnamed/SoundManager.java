/*
 * Loads a per-sound table of 11 integer columns from the "/st" resource and gates playback through
 * a PlayerManager created by reflection. The columns, as used here: 1 holds flag bits (32
 * internal, 16 external, 8 repeat on end, 1 preloadable), 2 a format code, 3 a priority, 4 a group
 * id, 5 a follow-on sound, 9 a needed flag and 10 an alias index; column 0 equal to 0 marks a
 * sound treated as playing. playSoundIfAllowed applies alias, throttle, settings and priority
 * checks in that order. handleSoundEnd chains repeats and follow-ons back through the group and
 * single-sound entry points.
 */
package unnamed;

import game2.HG;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundManager {
    private static DataInputStream dis = null;
    protected static int soundCount = 0;
    protected static int[] soundTable = null;
    /**
     * Stays null if createPlayer fails, and every playback path then does nothing.
     */
    private static PlayerManager player = null;
    private static int currentSound = -1;
    /**
     * A play is accepted only when gameTime is strictly past this value.
     */
    private static long nextPlayTime = -1L;

    /**
     * A first byte of -1 marks an empty slot with no further bytes; it gets format -1 so
     * playSoundIfAllowed refuses it. Column 8 is never read and stays 0. A read failure is
     * swallowed, leaving later rows zero-filled while soundCount keeps the full count.
     */
    public static final void loadSoundTable() {
        try {
            DataInputStream stream = new DataInputStream(RecordUtil.openResource("/st"));
            soundCount = stream.readShort();
            soundTable = new int[soundCount * 11];
            for (int i = 0; i < soundCount; i++) {
                soundTable[(i * 11) + 1] = stream.readByte();
                if (soundTable[(i * 11) + 1] != -1) {
                    soundTable[(i * 11) + 2] = stream.readByte();
                    soundTable[(i * 11) + 3] = stream.readByte();
                    soundTable[(i * 11) + 4] = stream.readByte();
                    soundTable[(i * 11) + 5] = stream.readByte();
                    soundTable[(i * 11) + 6] = stream.readInt();
                    soundTable[(i * 11) + 7] = stream.readByte();
                    soundTable[(i * 11) + 9] = 0;
                    soundTable[(i * 11) + 0] = -1;
                    soundTable[(i * 11) + 10] = stream.readByte();
                } else {
                    soundTable[(i * 11) + 1] = 0;
                    soundTable[(i * 11) + 2] = -1;
                    soundTable[(i * 11) + 3] = 0;
                    soundTable[(i * 11) + 4] = -1;
                    soundTable[(i * 11) + 5] = -1;
                    soundTable[(i * 11) + 6] = -1;
                    soundTable[(i * 11) + 7] = -1;
                    soundTable[(i * 11) + 9] = 0;
                    soundTable[(i * 11) + 0] = -1;
                    soundTable[(i * 11) + 10] = -1;
                }
            }
            stream.close();
        } catch (Throwable e) {
        }
    }

    public static void createPlayer() {
        try {
            player = (PlayerManager) Class.forName("unnamed.PlayerManager").newInstance();
        } catch (Throwable e) {
        }
    }

    /**
     * Names are zero-padded to two digits: index 7 with format 6 opens "/07.wav", and index 12
     * with format 1 opens "/12.mid". An unlisted format leaves extension null, which StringBuffer
     * appends as the text "null".
     */
    protected static InputStream openStream(int index) {
        InputStream fis = null;
        int base = index * 11;
        try {
            String extension = null;
            switch (soundTable[base + 2]) {
                case 1:
                    extension = ".mid";
                    break;
                case 2:
                    extension = ".amr";
                    break;
                case 4:
                    extension = ".mmf";
                    break;
                case 6:
                    extension = ".wav";
                    break;
                case 7:
                    extension = ".mp3";
                    break;
            }
            fis = RecordUtil.openResource(new StringBuffer().append(index < 10 ? "/0" : "/").append(index).append(extension).toString());
        } catch (Throwable e) {
        }
        return fis;
    }

    /**
     * Requesting the current index does nothing. Otherwise all playing sounds stop, and a non -1
     * value is played as a group id when save byte 1 or 3 is non-zero.
     */
    public static void changeSound(int soundIndex) {
        if (currentSound != soundIndex) {
            stopAllSounds();
            currentSound = soundIndex;
            if (soundIndex != -1) {
                HG.getSaveByte(4);
                if (HG.getSaveByte(1) != 0 || HG.getSaveByte(3) != 0) {
                    playSoundInGroup(currentSound);
                }
            }
        }
    }

    public static int getCurrentSound() {
        return currentSound;
    }

    /**
     * The alias in column 10 redirects which sound is played and format-checked. The flags,
     * priority and playing marker are still read from the requested row. The throttle is armed
     * before the settings check, so a sound muted by settings still blocks others for 200: a play
     * at time 1000 blocks until after 1200.
     */
    public static final void playSoundIfAllowed(int soundIndex) {
        if (soundIndex != -1) {
            try {
                if (player != null) {
                    int base = soundIndex * 11;
                    if (soundTable[base + 10] != -1) {
                        soundIndex = soundTable[base + 10];
                    }
                    if (soundTable[(soundIndex * 11) + 2] == -1 || HG.gameTime <= nextPlayTime) {
                        return;
                    }
                    nextPlayTime = HG.gameTime + 200;
                    boolean soundInternal = (soundTable[base + 1] & 32) != 0;
                    boolean soundExternal = (soundTable[base + 1] & 16) != 0;
                    boolean allowInternal = HG.getSaveByte(2) != 0;
                    boolean allowExternal = HG.getSaveByte(1) != 0;
                    if ((soundInternal && allowInternal) || (soundExternal && allowExternal)) {
                        if (soundTable[base + 0] == 0) {
                            return;
                        }
                        int pri = soundTable[base + 3];
                        // Any playing sound with priority at least this one's refuses the new
                        // sound. Lower-priority sounds met earlier in the scan are already stopped
                        // even if a later one then refuses.
                        for (int i = 0; i < soundCount; i++) {
                            if (soundTable[(i * 11) + 0] == 0) {
                                int curPri = soundTable[(i * 11) + 3];
                                if (curPri >= pri) {
                                    return;
                                }
                                if (curPri < pri) {
                                    stopSound(i);
                                }
                            }
                        }
                        player.preparePlayer(soundIndex);
                        player.startPlayer(soundIndex);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Counts the members of the group, then plays the rnd-th match counting from zero: members 2,
     * 5 and 9 with rnd = 1 play sound 5. An empty group plays nothing.
     */
    public static final void playSoundInGroup(int groupID) {
        int count = 0;
        for (int i = 0; i < soundCount; i++) {
            if (soundTable[(i * 11) + 4] == groupID) {
                count++;
            }
        }
        if (count > 0) {
            int rnd = RecordUtil.randomBelow(count);
            int rndCount = 0;
            int i = 0;
            while (true) {
                if (i >= soundCount) {
                    break;
                }
                if (soundTable[(i * 11) + 4] != groupID) {
                    i++;
                } else if (rndCount != rnd) {
                    rndCount++;
                    i++;
                } else {
                    playSoundIfAllowed(i);
                    return;
                }
            }
        }
    }

    /**
     * Follows the alias so the row actually handed to the player is the one released.
     */
    public static final void stopSound(int index) {
        if (player != null) {
            if (soundTable[(index * 11) + 10] != -1) {
                index = soundTable[(index * 11) + 10];
            }
            player.releasePlayer(index);
        }
    }

    /**
     * Releases rows whose marker is 0, without following aliases.
     */
    public static final void stopAllSounds() {
        if (player != null) {
            for (int i = 0; i < soundCount; i++) {
                if (soundTable[(i * 11) + 0] == 0) {
                    player.releasePlayer(i);
                }
            }
        }
    }

    public static final void pausePlayer() {
        try {
            if (player != null) {
                player.pauseAll();
            }
        } catch (Throwable e) {
        }
    }

    public static final void resumePlayer() {
        try {
            if (player != null) {
                player.playAll();
            }
        } catch (Throwable e) {
        }
    }

    public static void clearNeededFlags() {
        for (int i = 0; i < soundCount; i++) {
            soundTable[(i * 11) + 9] = 0;
        }
    }

    public static void markGroupNeeded(int groupID) {
        if (groupID < 0) {
            return;
        }
        for (int i = 0; i < soundCount; i++) {
            if (soundTable[(i * 11) + 4] == groupID) {
                markNeeded(i);
            }
        }
    }

    /**
     * Only non-aliased sounds with flag bit 1 are marked, and out-of-range indexes are ignored.
     */
    public static void markNeeded(int soundIndex) {
        if (soundIndex >= 0 && soundIndex < soundCount) {
            int base = soundIndex * 11;
            if (soundTable[base + 10] == -1 && (soundTable[base + 1] & 1) != 0) {
                soundTable[base + 9] = 1;
            }
        }
    }

    /**
     * A null player throws inside the try and is swallowed, as in resetPlayer.
     */
    public static void refreshPlayers() {
        try {
            player.refreshPlayers();
        } catch (Throwable e) {
        }
    }

    public static void resetPlayer() {
        try {
            player.updateAudio();
        } catch (Throwable e) {
        }
    }

    /**
     * The ended sound is released first. Flag bit 8 replays it, through its group when it has one.
     * A column 5 follow-on is then started the same way. If the repeat got past the throttle, the
     * follow-on in the same instant is refused by it.
     */
    protected static void handleSoundEnd(int index) {
        int base = index * 11;
        stopSound(index);
        if ((soundTable[base + 1] & 8) != 0) {
            int nextGroup = soundTable[base + 4];
            if (nextGroup != -1) {
                playSoundInGroup(nextGroup);
            } else {
                playSoundIfAllowed(index);
            }
        }
        if (soundTable[base + 5] != -1) {
            int nIdx = soundTable[base + 5];
            int nGroup = soundTable[(nIdx * 11) + 4];
            if (nGroup != -1) {
                playSoundInGroup(nGroup);
            } else {
                playSoundIfAllowed(nIdx);
            }
        }
    }
}
