/*
 * Each sound gets its own MediaPlayer, backed by a temporary file, and every live player is kept
 * in a static list so that destroy can release them all at shutdown. createPlayer writes the data,
 * prepares the player and registers it. play, pause and stop then drive it, and the stopped flag
 * records that the player must be prepared again before it can restart. removePlayer releases the
 * player and deletes its file, and the instance must not be used after that.
 */
package adapter;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio players over Android's MediaPlayer. The payload of a ".we" resource is written to a cache
 * file and MediaPlayer finds its codec itself, so the player type is not needed here. Music loops.
 */
public final class AdaEAL {
    /**
     * Guarded by its own monitor. destroy holds this lock while calling removePlayer, which takes
     * it again; this works because Java monitors are reentrant.
     */
    private static final ArrayList<AdaEAL> players = new ArrayList<>();

    private MediaPlayer player;
    private File file;
    private boolean stopped;
    private boolean paused;

    private AdaEAL(byte[] data, boolean music) throws IOException {
        // The file goes in the cache directory from AdaIO.getContext() and is deleted only by
        // removePlayer.
        file = File.createTempFile("eal", ".we", AdaIO.getContext().getCacheDir());
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
        player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.setLooping(music);
        // prepare is synchronous, so the constructor blocks until the player can start.
        player.prepare();
    }

    public static AdaEAL createPlayer(int type, byte[] data, boolean music) throws IOException {
        AdaEAL eal = new AdaEAL(data, music);
        synchronized (players) {
            players.add(eal);
        }
        return eal;
    }

    public static void removePlayer(AdaEAL eal) {
        synchronized (players) {
            players.remove(eal);
        }
        // Release runs outside the lock, but the player has already been unlisted, so destroy
        // cannot reach it a second time.
        eal.player.release();
        eal.file.delete();
    }

    public static void destroy() {
        synchronized (players) {
            while (!players.isEmpty()) {
                removePlayer(players.get(players.size() - 1));
            }
        }
    }

    /**
     * Starts, or resumes after pause; a stopped player is prepared again first.
     */
    public void play() {
        try {
            if (stopped) {
                // After stop, MediaPlayer will not start until it is prepared again. An
                // IOException here is printed and leaves both flags unchanged.
                player.prepare();
            }
            player.start();
            stopped = false;
            paused = false;
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
    }

    public void stop() {
        player.stop();
        stopped = true;
        paused = false;
    }

    public void pause() {
        player.pause();
        paused = true;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setVolume(int volume) {
        // Volume 0..100 maps to MediaPlayer's 0..1 gain on both channels; for example, 50 gives
        // 0.5.
        player.setVolume(volume / 100f, volume / 100f);
    }
}
