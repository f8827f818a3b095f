/*
 * Keeps raw sound data in a static table of 21 slots and plays one entry at a time through a
 * single shared Player. loadTrack reads an archive entry into its slot. play picks MIDI or AMR by
 * the data's header, then realizes, prefetches and starts the player, recording currentTrack and
 * playMode. stopTrack and releaseTrack tear the player down and reset currentTrack to -1. All
 * state is static, so every instance shares one player and one table, and a slot must be loaded
 * before play can build a player for it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer extends SoundBase {

    /**
     * -1 means no track; play sets it after a successful start, and each stop or release resets
     * it.
     */
    public static int currentTrack = -1;
    /**
     * Mode of the last started sound; while it is 0 and the player runs, mode 1 requests are
     * refused.
     */
    public static int playMode = -1;
    public static Player player;
    /**
     * Indexed by sound index, so only 0 to 20 can be stored.
     */
    public static byte[][] trackData = new byte[21][];

    MidiPlayer() {
    }

    MidiPlayer(final GameCanvas canvas, int mediaVersion, int mode) {
        super(canvas, mediaVersion, mode);
    }


    /**
     * The archive must be opened before the entry at soundIndex is read from it.
     */
    static void loadTrack(String soundFile, int soundIndex) throws Exception {
        if (soundIndex < 0) {
            return;
        }

        byte[] rawData = null;

        GameUtils.openArchive(soundFile);
        rawData = GameUtils.readEntry(soundIndex);
        storeTrack(rawData, soundIndex);

        System.gc();
    }


    private static void storeTrack(byte[] rawData, int track) throws Exception {
        trackData[track] = rawData;
    }


    /**
     * Drops the shared player even when it holds a different track than soundIndex.
     */
    public static final void releaseTrack(int soundIndex) {
        trackData[soundIndex] = null;
        currentTrack = -1;

        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
        System.gc();
    }


    /**
     * Only modes 0 and 1 are gated by the sound setting; muting blocks every mode.
     */
    static void play(int mode, int soundIndex) {
        if (soundIndex < 0 || (mode == 0 && !GameState.isSoundEnabled())) {
            return;
        }

        if (soundIndex < 0 || (mode == 1 && !GameState.isSoundEnabled())) {
            return;
        }


        if (GameUtils.muted) {
            return;
        }

        {
            // Sound 10 in mode 1 is ignored while the state is 2 or 4.
            if ((GameState.currentState == 2 || GameState.currentState == 4) && mode == 1 && soundIndex == 10) {
                return;
            }

            // A running mode 0 track blocks mode 1 sounds, and a playing track never restarts
            // itself.
            if (player != null && player.getState() == Player.STARTED) {
                if ((mode == 1 && playMode == 0) || (currentTrack == soundIndex)) {
                    return;
                }
            }


            // Stopping the old track nulls player, so the next block can create one for
            // soundIndex.
            if (soundIndex != currentTrack) {
                stopTrack(currentTrack);
            }

            try {

                // A player that is kept for the same index is restarted without being rebuilt; an
                // empty slot leaves player null, and nothing plays.
                if (trackData[soundIndex] != null && (currentTrack != soundIndex && player == null)) {

                    {
                        // MIDI files start with the "MThd" header; anything else is treated as AMR
                        if (trackData[soundIndex][0] == 'M' && trackData[soundIndex][1] == 'T' && trackData[soundIndex][2] == 'h' && trackData[soundIndex][3] == 'd') {

                            player = Manager.createPlayer(new ByteArrayInputStream(trackData[soundIndex]), "audio/midi");
                        } else {
                            player = Manager.createPlayer(new ByteArrayInputStream(trackData[soundIndex]), "audio/amr");
                        }
                    }

                }


                if (player != null) {
                    // An unrealized or realized player is advanced before start.
                    if (player.getState() == Player.UNREALIZED) {
                        player.realize();
                    }

                    if (player.getState() == Player.REALIZED) {
                        player.prefetch();
                    }
                    player.start();
                    currentTrack = soundIndex;
                    playMode = mode;
                }


            } catch (Exception ex) {
                // Any failure drops the player and resets currentTrack.
                stopTrack(soundIndex);
            }
        }
    }


    /**
     * Any started player counts, whichever track it holds; soundIndex only rules out negatives.
     */
    protected static boolean isPlaying(int soundIndex) {
        if (soundIndex >= 0 && player != null) {

            if (player.getState() == Player.STARTED) {
                return true;
            }
        }

        return false;
    }


    /**
     * Errors are swallowed; the player is dropped either way.
     */
    static void stopTrack(int soundIndex) {
        if (soundIndex >= 0 && player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ex) {
            }
            player = null;
            System.gc();
            currentTrack = -1;
        }
    }


    static void stopAll() {
        // 0 just passes the non-negative check; the shared player stops whatever it holds.
        stopTrack(0);
        currentTrack = -1;
    }


}
