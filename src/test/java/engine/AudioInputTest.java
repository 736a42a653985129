/*
 * Tests the engine's input and audio without the running game. The first test feeds PointerState
 * samples with record and applies them with update, checking the press, drag and release states
 * and the collapsing of unread samples. The second serves sound files through AdaIO's patch
 * directory and follows each MediaPlayer that MusicPlayer creates through Robolectric's shadow
 * states. Music and effects are played, muted, paused, resumed, stopped, reset, unloaded and
 * finally destroyed through AdaEAL.
 */
package engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaEAL;
import adapter.AdaIO;

import android.media.MediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class AudioInputTest {

    @Test
    public void pointerPressDragRelease() {
        // PointerState is static, so it is cleared first.
        PointerState.reset();
        // The arguments are pointer 0, x, y and the press state, 1 for a press.
        PointerState.record(0, 100, 100, 1);
        PointerState.update();
        assertEquals(1, PointerState.getPrimaryPress());
        // Under 15 px from the press point it stays a press.
        PointerState.record(0, 110, 100, 2);
        PointerState.update();
        assertEquals(1, PointerState.getPressState(0));
        // Unread samples of one state collapse into the newest.
        PointerState.record(0, 112, 100, 2);
        PointerState.record(0, 130, 90, 2);
        PointerState.update();
        // 130 is 30 px from the press point at 100, so the newest sample turns the press into a
        // drag (state 2).
        assertEquals(2, PointerState.getPressState(0));
        assertEquals(130, PointerState.getPrimaryX());
        assertEquals(90, PointerState.getY(0));
        PointerState.record(0, 131, 91, 0);
        PointerState.update();
        assertEquals(0, PointerState.getPrimaryPress());
    }

    @Test
    public void musicAndSoundThroughAdaEAL() {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        AdaIO.usePatch(true);
        // Each file is 12 bytes with a leading int type; type 1 here plays looping as music and
        // type 2 plays once as an effect, as the assertions below show.
        AdaIO.setFileContent("update/7.we", ByteBuffer.allocate(12).putInt(1).array(), false);
        AdaIO.setFileContent("update/8.we", ByteBuffer.allocate(12).putInt(2).array(), false);
        // Every source reports a 1000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // Players are kept in creation order, so index 0 is the music and index 1 the effect.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MusicPlayer.initCache();

        MusicPlayer.playMusic(7);
        MusicPlayer.playSound(8);
        ShadowMediaPlayer music = shadowOf(players.get(0)), sound = shadowOf(players.get(1));
        assertEquals(7, MusicPlayer.getCurrentTrackId());
        assertEquals(State.STARTED, music.getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(State.STARTED, sound.getState());
        assertFalse(players.get(1).isLooping());

        MusicPlayer.setMuted(true);
        // With mute on, the music's volume goes to 0, pausing pauses it, and the playing effect is
        // stopped.
        MusicPlayer.pauseMusic();
        assertEquals(0f, music.getLeftVolume(), 0f);
        assertEquals(State.PAUSED, music.getState());
        assertEquals(State.STOPPED, sound.getState());
        MusicPlayer.setMuted(false);
        MusicPlayer.resumeMusic();
        assertEquals(State.STARTED, music.getState());
        assertEquals(1f, music.getLeftVolume(), 0f);

        MusicPlayer.stopMusic();
        assertEquals(State.STOPPED, music.getState());
        assertEquals(0, MusicPlayer.getCurrentTrackId());
        // A stopped player is prepared again on the next play.
        MusicPlayer.resetSfx();
        MusicPlayer.playSound(8);
        // The same effect player is started again, so resetSfx kept it rather than releasing it.
        assertEquals(State.STARTED, sound.getState());
        // The player gets every byte after the type: 8 of the 12.
        for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles())
            assertEquals(8, file.length());

        // More than sixteen effects between resets all play.
        for (int id = 10; id < 27; id++) {
            // Ids 10 to 26 give 17 effects, one more than sixteen, and the newest must still be
            // started.
            AdaIO.setFileContent("update/" + id + ".we", ByteBuffer.allocate(12).putInt(2).array(), false);
            MusicPlayer.playSound(id);
        }
        assertEquals(State.STARTED, shadowOf(players.get(players.size() - 1)).getState());

        // Unloading the playing track leaves no track to pause, stop or replace.
        MusicPlayer.playMusic(7);
        MusicPlayer.unload(7);
        assertEquals(0, MusicPlayer.getCurrentTrackId());
        MusicPlayer.pauseMusic();
        MusicPlayer.playMusic(7);
        assertEquals(7, MusicPlayer.getCurrentTrackId());

        AdaEAL.destroy();
        // Destroying the audio layer releases the players, moving them to END.
        assertEquals(State.END, sound.getState());
    }
}
