/*
 * Loads audio clips by numeric id into a shared resource cache and plays them through adapter
 * players, split into a music channel and a sound-effect channel. getOrCreate is the single path
 * into the cache: on a miss it builds a MusicPlayer from the resource stream, it stamps the frame
 * of use, and it returns null if loading fails. Static state holds the one current music track,
 * the ids of effects already played since resetSfx, the mute flag and the two stored volumes.
 * Volume changes walk the cache entries and reapply the level to each player of the matching
 * channel, and release frees the adapter player and returns the reserved memory.
 */
package engine;

import adapter.AdaEAL;
import adapter.AdaIO;

import common.CacheEntry;
import common.Checksum;
import common.IntKey;
import common.ResourceCache;

import core.ObjQueue;

import java.io.DataInputStream;

/**
 * Cached audio resource that manages music and sound effect playback through the audio player stack.
 */
public final class MusicPlayer implements CacheEntry {
   /**
    * Created by initCache; every other static method dereferences it, so initCache must run first.
    */
   private static ResourceCache cache;
   /**
    * The one music player currently playing or paused; isExpired exempts it from expiry.
    */
   private static MusicPlayer   currentTrack;
   private static int           sfxCount;
   private static boolean       muted;
   /**
    * Single reusable lookup key that each cache lookup overwrites; unload relies on it still
    * holding the id set by its own get call.
    */
   private static IntKey        lookupKey     = new IntKey(0);
   /**
    * Ids of effects started since the last resetSfx; only the first sfxCount entries are valid.
    */
   private static int[]         playingSfx    = new int[16];
   /**
    * The stored volumes are kept while muted, so unmuting restores them.
    */
   private static int           musicVolume   = 100;
   private static int           sfxVolume     = 100;
   private int                  lastUsed;
   private int                  dataSize;
   private AdaEAL                player;
   private int                  trackId;
   private int                  channelType;

   private MusicPlayer(int trackId, int channelType) {
      try {
         String name = Checksum.buildName(trackId, ".we");
         final DataInputStream input = new DataInputStream(AdaIO.getResourceContent(name));
         // Reserves the payload plus 2048 bytes of headroom. dataSize below includes the 4-byte
         // type header, because available is read before readInt.
         MemoryBudget.tryReserve(input.available() + 2048);
         dataSize = input.available();
         // The first int selects the player type, and the rest of the stream is the audio data.
         int playerType = input.readInt();
         byte[] buffer = new byte[input.available()];
         input.readFully(buffer);
         input.close();

         // The boolean tells the adapter whether this clip belongs to the music channel.
         player = AdaEAL.createPlayer(playerType, buffer, channelType == MusicPlayer.MUSIC);
         this.trackId = trackId;
         this.channelType = channelType;
         // Recorded only once the player is built; release later gives back the same dataSize.
         MemoryBudget.reserve(dataSize);
      } catch (Exception e) {
         e.printStackTrace(System.out);
         // Any failure, including the adapter's, becomes an EngineException after the trace is
         // printed to standard output.
         throw new EngineException("Don't load music " + trackId);
      }
   }

   public static MusicPlayer getOrCreate(int trackId, int channel) {
      // The cache matches entries through equals against the IntKey, comparing trackId with the
      // key's value.
      MusicPlayer player = (MusicPlayer) cache.get(lookupKey.setValue(trackId));
      if (player == null) {
         try {
            player = new MusicPlayer(trackId, channel);
            cache.put(player);
         } catch (Exception e) {
            // A load failure is swallowed here, so callers get null and must skip playback.
            return null;
         }
      }
      // Stamping the current frame keeps the entry from expiring during this frame.
      player.lastUsed = EngineBase.getFrameCount();
      return player;
   }

   public static void initCache() {
      // MusicMemory is in kilobytes, and 0 or a missing setting means 2048. For example, 2048
      // gives 2097152 bytes, so the cache gets 1048576 and 2097152.
      int size = (Settings.getInt("MusicMemory") == 0 ? 2048 : Settings.getInt("MusicMemory")) * 1024;
      cache = new ResourceCache(size / 2, size);
      MemoryBudget.register(cache);
   }

   public static void unload(int trackId) {
      MusicPlayer player = (MusicPlayer) cache.get(lookupKey.setValue(trackId));
      if (player != null) {
         // Removes by the same lookupKey that the get call just set, so nothing may reuse the key
         // in between.
         cache.getEntries().remove(lookupKey);
         if (player == currentTrack)
            currentTrack = null;
         player.release();
      }
   }

   public static void setMuted(boolean value) {
      muted = value;
      // Reapplying the stored volumes pushes either 0 or the saved level to every cached player.
      setMusicVolume(musicVolume);
      setSfxVolume(sfxVolume);
   }

   public static void resetSfx() {
      sfxCount = 0;
   }

   public static void playMusic(int trackId) {
      final MusicPlayer player = MusicPlayer.getOrCreate(trackId, MusicPlayer.MUSIC);
      if (player == null)
         return;

      // Requesting the track that is already current does not restart it; only its volume is
      // reapplied.
      if (player != currentTrack) {
         if (currentTrack != null)
            currentTrack.player.stop();
         currentTrack = player;
         currentTrack.player.play();
      }

      player.player.setVolume(muted ? 0 : musicVolume);
   }

   public static void clearCache() {
      cache.clear();
      // The current track's entry goes with the cache, so the reference is dropped.
      currentTrack = null;
   }

   /**
    * Each effect plays at most once between resetSfx calls. playingSfx starts with 16 ids and
    * grows when full.
    */
   public static void playSound(int effectId) {
      // Linear scan over the effects already played; a repeated id is ignored until resetSfx.
      for (int index = 0; index < sfxCount; index++)
         if (playingSfx[index] == effectId)
            return;

      final MusicPlayer player = MusicPlayer.getOrCreate(effectId, MusicPlayer.SOUND);
      if (player == null)
         return;

      // Doubles the id array when it is full, for example from 16 to 32 slots on the 17th distinct
      // effect.
      if (sfxCount == playingSfx.length)
         playingSfx = java.util.Arrays.copyOf(playingSfx, sfxCount * 2);
      playingSfx[sfxCount++] = effectId;
      player.player.play();

      // Volume is set after play and is 0 while muted.
      player.player.setVolume(muted ? 0 : sfxVolume);
   }
   
   public static void setMusicVolume(int volume) {
      // The unmuted level is stored first, so setMuted can restore it.
      musicVolume = volume;
      if (muted)
         volume = 0;
      // Only players in the cache are reached, and each cached music entry gets the level.
      final ObjQueue items = cache.getEntries();
      for (int index = 0; index < items.size(); index++) {
         MusicPlayer player = (MusicPlayer) items.get(index);
         if (player.channelType == MUSIC)
            player.player.setVolume(volume);
      }
   }

   public static void setSfxVolume(int volume) {
      sfxVolume = volume;
      if (muted)
         volume = 0;
      final ObjQueue items = cache.getEntries();
      for (int index = 0; index < items.size(); index++) {
         MusicPlayer player = (MusicPlayer) items.get(index);
         if (player.channelType == SOUND)
            player.player.setVolume(volume);
      }
   }

   public static int getCurrentTrackId() {
      // Returns 0 when no track is current.
      if (currentTrack != null)
         return currentTrack.trackId;
      else
         return 0;
   }

   public static void stopMusic() {
      if (currentTrack != null) {
         currentTrack.player.stop();
         currentTrack = null;
      }
   }

   public static void stopSounds() {
      final ObjQueue items = cache.getEntries();
      for (int i = 0; i < items.size(); i++) {
         MusicPlayer player = (MusicPlayer) items.get(i);
         if (player.channelType == MusicPlayer.SOUND)
            player.player.stop();
      }
   }

   public static void pauseMusic() {
      // Music is paused only if it is playing. Sound effects are stopped outright, and resumeMusic
      // does not restart them.
      if (currentTrack != null && currentTrack.player.isPlaying())
         currentTrack.player.pause();
      stopSounds();
   }

   public static void resumeMusic() {
      // Only a paused current track is restarted; a stopped or absent one is left as it is.
      if (currentTrack != null && currentTrack.player.isPaused())
         currentTrack.player.play();
   }

   @Override
   public boolean isExpired() {
      // The current track never expires; any other entry expires once a frame passes without
      // getOrCreate touching it.
      return currentTrack != this && lastUsed < EngineBase.getFrameCount();
   }

   @Override
   public int getMemorySize() {
      return dataSize;
   }

   @Override
   public boolean equals(Object other) {
      // The argument is cast to IntKey, so this matches lookup keys by trackId rather than other
      // MusicPlayer objects.
      IntKey key = (IntKey) other;
      return trackId == key.value;
   }

   @Override
   public void release() {
      if (player != null) {
         // Nulling player makes a second release skip the adapter call, and zeroing dataSize makes
         // that second call restore nothing.
         AdaEAL.removePlayer(player);
         player = null;
      }
      MemoryBudget.restore(dataSize);
      dataSize = 0;
   }

   @Override
   public int hashCode() {
      // The hash is the raw track id, the same number the lookup key carries.
      return trackId;
   }

   /**
    * Channel types: MUSIC has one current track, and SOUND effects are deduplicated between
    * resetSfx calls.
    */
   private static final int MUSIC = 1;
   private static final int SOUND = 2;

}
