/*
 * Caches computed bone matrices per skeleton path and sequence so that a frame's pose is worked
 * out once and later copied back. Skeleton.applyFrame calls fetch first; on a miss it computes the
 * pose and calls store. store creates the entry on first use, sized from Skeleton.get for that
 * path, and adds it to a static ResourceCache that init must create beforehand. Each fetch or
 * store stamps the current engine frame, which keeps the entry from expiring during that frame.
 */
package common;

import engine.EngineBase;
import engine.MemoryBudget;
import engine.Settings;

public final class MatrixCache implements CacheEntry
{
    /**
     * One slot per frame, null until write fills it; each filled slot holds boneCount * 16 floats.
     */
    private float[][] cachedPoses;
    private CacheKey key;
    private int boneCount;
    private int lastUsed;
    private int memSize;

    private static ResourceCache cache;
    /**
     * Reused for every lookup so no key is allocated; stored entries get their own key from the
     * constructor.
     */
    private static CacheKey lookupKey = new CacheKey();

    private final static class CacheKey
    {
        public int hash;
        public String path;
        public int sequenceId;

        public CacheKey()
        {
        }

        public CacheKey(String path, int sequenceId)
        {
            set(path, sequenceId);
        }

        public CacheKey set(String path, int sequenceId)
        {
            // The path hash is shifted 8 bits and the sequence id added. Path hash 3 and sequence
            // 5 give 773. Keys with equal hashes are told apart by path and sequence.
            hash = (path.hashCode() << 8) + sequenceId;
            this.path = path;
            this.sequenceId = sequenceId;

            return this;
        }

        @Override
        public boolean equals(Object obj)
        {
            CacheKey other = (CacheKey)obj;

            return sequenceId == other.sequenceId && path.equals(other.path);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }
    }

    private MatrixCache(String path, int seqId)
    {
        Skeleton skeleton = Skeleton.get(path);
        // One slot more than getFrameCount reports: a sequence of 10 frames gets 11 slots, indices
        // 0 to 10.
        int frameCount = skeleton.getFrameCount(seqId) + 1;

        boneCount = skeleton.getBoneCount();
        // Reserves 64 bytes per bone per slot (16 floats of 4 bytes) plus 8 bytes per slot: 20
        // bones over 11 slots reserve 14080 + 88 = 14168 bytes.
        MemoryBudget.reserve(memSize = ((boneCount * frameCount) * 16 * 4) + (frameCount * 8));
        key = new CacheKey(path, seqId);
        cachedPoses = new float[frameCount][];
    }

    public static void init()
    {
        // MatrixMemory is in kilobytes, with 0 giving 4096, so the default ceiling is 4 MiB and
        // eviction stops once usage falls below half of that.
        int memSize = 1024
                      * ((Settings.getInt("MatrixMemory") == 0)
                             ? 4096
                             : Settings.getInt("MatrixMemory"));

        MemoryBudget.register(cache = new ResourceCache(memSize / 2, memSize));
    }

    public static boolean fits(int frames, boolean looping)
    {
        // Looping sequences are cached up to 64 frames, others up to 32.
        return (looping ? frames <= 64 : frames <= 32);
    }

    public static boolean fetch(String path, int seqId, int frame, float[] out)
    {
        MatrixCache cachedPose = (MatrixCache)cache.get(lookupKey.set(path, seqId));

        if (cachedPose == null)
        {
            return false;
        }

        cachedPose.lastUsed = EngineBase.getFrameCount();

        return cachedPose.read(frame, out);
    }

    public static void clearCache()
    {
        cache.clear();
    }

    public static void store(String path, int seqId, int frame, float[] in)
    {
        MatrixCache cachedPose = (MatrixCache)cache.get(lookupKey.set(path, seqId));

        if (cachedPose == null)
        {
            cache.put(cachedPose = new MatrixCache(path, seqId));
        }

        cachedPose.lastUsed = EngineBase.getFrameCount();
        cachedPose.write(frame, in);
    }

    public boolean read(int frame, float[] out)
    {
        // The frame must be within the slot range; a slot never written returns false so the
        // caller computes the pose itself.
        float[] frameData = cachedPoses[frame];

        if (frameData == null)
        {
            return false;
        }

        System.arraycopy(frameData, 0, out, 0, frameData.length);

        return true;
    }

    public void write(int frame, float[] in)
    {
        // The first write for a frame is kept and later writes are ignored.
        if (cachedPoses[frame] != null)
        {
            return;
        }

        // Copies exactly boneCount * 16 floats, so the input array must hold at least that many.
        float[] frameData = new float[boneCount * 16];

        System.arraycopy(in, 0, frameData, 0, frameData.length);
        cachedPoses[frame] = frameData;
    }

    // CacheEntry
    @Override
    public boolean isExpired()
    {
        // Expired once the engine frame has moved past the last fetch or store of this entry.
        return lastUsed < EngineBase.getFrameCount();
    }

    @Override
    public int getMemorySize()
    {
        return memSize;
    }

    @Override
    public boolean equals(Object obj)
    {
        return key.equals(obj);
    }

    @Override
    public void release()
    {
        cachedPoses = null;
        key = null;
        MemoryBudget.restore(memSize);
        memSize = 0;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }
}
