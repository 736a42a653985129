/*
 * Loads a binary skeleton resource into sequences and bones, keeps loaded skeletons in a static
 * ResourceCache keyed by path, and turns a track frame into one 4x4 matrix per bone. applyFrame or
 * blendFrames evaluates every bone in index order, parents before children. computePose then
 * writes the matrices into a pose array taken from RenderQueue, and render reads that array to
 * place attachments on bones. applyFrame can skip bone evaluation by copying a pose from
 * MatrixCache. The static scratch quaternions, vectors and matrices are shared by all skeletons,
 * so one pose computation must finish before another starts.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.Matrix;
import core.ObjVector;
import core.Quaternion;
import drawable.Sprite;
import engine.Composite;
import engine.EngineBase;
import engine.EngineException;
import engine.MemoryBudget;
import engine.RenderQueue;
import engine.Settings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Skeleton implements CacheEntry
{
    private static ResourceCache cache;
    private static Quaternion tmpRotA = new Quaternion();
    private static Quaternion tmpRotB = new Quaternion();
    private static Quaternion tmpRotC = new Quaternion();
    private static ScriptFunction tmpRef = new ScriptFunction();
    /**
     * Scratch results: interpolateTranslation leaves its position in tmpPos, and blendPose parks
     * the frameA position in tmpPos2.
     */
    private static float[] tmpPos = new float[4];
    private static float[] tmpPos2 = new float[4];
    private static Matrix tmpMatrix = new Matrix();
    private static Matrix tmpMatrix2 = new Matrix();

    /**
     * Matrices from the last applyFrame or blendFrames, 16 floats per bone; null until one of them
     * has run.
     */
    private float[] pose;
    private int lastUsedFrame;
    private String attachmentName, path;
    private Sequence[] sequences;
    /**
     * Multiplies a sequence frame position into the time units stored with the bone keys.
     */
    private float frameRate;
    private Bone[] bones;
    private int memSize;

    private final class Sequence
    {
        /**
         * shapeIds, eventIds and boundIds go to Sprite helpers; render walks renderIds in pairs of
         * bone id and child index.
         */
        public short[] boundIds, renderIds, shapeIds, eventIds;
        public boolean looping;
        /**
         * Frames run from startFrame up to endFrame, and their difference is the frame count used
         * throughout.
         */
        public int startFrame;
        public int endFrame;

        /**
         * Reads four length-prefixed short arrays in a fixed order: shape, event, bound and render
         * ids. Then it reads the start frame, end frame and looping flag. Counts are signed, so a
         * negative count fails the load.
         */
        public Sequence(DataInputStream datastream) throws Exception
        {
            int size = datastream.readShort();

            shapeIds = new short[size];

            for (int i = 0; i < size; i++)
            {
                shapeIds[i] = datastream.readShort();
            }

            size = datastream.readShort();

            eventIds = new short[size];

            for (int i = 0; i < size; i++)
            {
                eventIds[i] = datastream.readShort();
            }

            size = datastream.readShort();

            boundIds = new short[size];

            for (int i = 0; i < size; i++)
            {
                boundIds[i] = datastream.readShort();
            }

            size = datastream.readShort();

            renderIds = new short[size];

            for (int i = 0; i < size; i++)
            {
                renderIds[i] = datastream.readShort();
            }

            startFrame = datastream.readShort();
            endFrame = datastream.readShort();
            looping = datastream.readBoolean();
        }
    }

    private final class Bone
    {
        /**
         * restMatrix is built along the parent chain at load and inverted after every bone is
         * read; poseMatrix is rebuilt for each pose.
         */
        public Matrix restMatrix = new Matrix();
        public Matrix localMatrix = new Matrix();
        public Matrix poseMatrix = new Matrix();
        /**
         * Four floats per key: time, then x, y and z.
         */
        public float[] posKeys;
        /**
         * Five floats per key: time, then four quaternion components.
         */
        public float[] rotKeys;
        /**
         * Index of the parent bone, or -1 for a root; a parent must come earlier in the file than
         * its children.
         */
        public int parentIndex;
        public int dataSize;

        public Bone(DataInputStream datastream) throws IOException
        {
            parentIndex = datastream.readShort();

            localMatrix.setTranslation(datastream.readFloat(), datastream.readFloat(),
                                       datastream.readFloat());
            localMatrix.setRotation(datastream.readFloat(), datastream.readFloat(),
                                    datastream.readFloat());

            if (parentIndex != -1)
            {
                // Needs the parent already constructed with its rest matrix not yet inverted,
                // which is why inversion waits until every bone is loaded.
                bones[parentIndex].restMatrix.mult(localMatrix, restMatrix);
            }
            else
            {
                restMatrix.fromMatrix(localMatrix);
            }

            int i, j;
            float[] scale = new float[3];
            float[] offset = new float[3];

            for (i = 0; i < 3; i++)
            {
                offset[i] = datastream.readFloat();
                scale[i] = datastream.readFloat();
            }

            // The key count is read as a signed short and widened to four floats per key.
            int size = datastream.readShort() * 4;
            posKeys = new float[size];

            for (i = 0, j = 0; j < size; )
            {
                // Key times are stored as unsigned shorts and doubled, so a stored 150 becomes
                // time 300.
                posKeys[j++] = (0xFFFF & datastream.readShort()) * 2;

                for (i = 0; i < 3; i++)
                {
                    // Each component is offset plus scale times the raw short; offset 1 and scale
                    // 0.5 turn raw 4 into 3.
                    posKeys[j++] = offset[i] + scale[i] * datastream.readShort();
                }
            }

            size = datastream.readShort() * 5;

            rotKeys = new float[size];

            for (i = 0, j = 0; i < size; )
            {
                // Same doubled unsigned time encoding as the position keys.
                rotKeys[i++] = (datastream.readShort() & 0xFFFF) * 2;

                for (j = 0; j < 4; j++)
                {
                    rotKeys[i++] = datastream.readShort() * 3.051851e-05f;
                }
            }

            // Estimated bytes for this bone, summed into the skeleton's memSize; 8 position floats
            // and 15 rotation floats give 32 + 75 + 128 = 235.
            dataSize = posKeys.length * 4 + rotKeys.length * 5 + 128;
        }

        /**
         * Binary search for a key at the given frame. Returns the key offset
         * on an exact hit, otherwise the negated offset of the insertion point.
         */
        private int findKeyIndex(float[] keys, int stride, float frame)
        {
            int lo = 0, mid;
            // Keys must be sorted by time for the search to hold.
            int hi = keys.length / stride - 1;

            while (hi >= lo)
            {
                mid = lo + ((hi - lo) >> 1);

                int keyIdx = mid * stride;

                if (frame == keys[keyIdx])
                {
                    return keyIdx;
                }

                if (frame > keys[keyIdx])
                {
                    lo = mid + 1;
                }
                else
                {
                    hi = mid - 1;
                }
            }

            // An insertion point of 0, meaning a time before the first key, returns 0 and so reads
            // as an exact hit on the first key.
            return -lo * stride;
        }

        private void lerpTranslation(float[] keys, int from, int to, float blend)
        {
            float rem = 1 - blend;

            tmpPos[0] = keys[from + 1] * rem + keys[to + 1] * blend;
            tmpPos[1] = keys[from + 2] * rem + keys[to + 2] * blend;
            tmpPos[2] = keys[from + 3] * rem + keys[to + 3] * blend;
        }

        private void interpolateTranslation(float blend)
        {
            // The parameter is a frame time in key units, not a weight. A single key is held at
            // every frame.
            int keyIdx = posKeys.length == 4 ? 0 : findKeyIndex(posKeys, 4, blend);

            if (keyIdx >= 0)
            {
                tmpPos[0] = posKeys[keyIdx + 1];
                tmpPos[1] = posKeys[keyIdx + 2];
                tmpPos[2] = posKeys[keyIdx + 3];
            }
            else
            {
                // With key times 0, 10 and 20 and time 15, the search returns -8, so keys 4 and 8
                // are blended at (15 - 10) / 10 = 0.5. A time after the last key stays on the last
                // segment with a weight above 1.
                int idxTo = Math.min(posKeys.length - 4, -keyIdx);
                int idxFr = idxTo - 4;
                float range = posKeys[idxTo] - posKeys[idxFr];
                float delta = blend - posKeys[idxFr];
                lerpTranslation(posKeys, idxFr, idxTo, delta /= range);
            }
        }

        private void blendRotation(float[] keys, int from, int to, float blend)
        {
            tmpRotA.set(keys[from + 1], keys[from + 2], keys[from + 3], keys[from + 4]);
            tmpRotC.set(keys[to + 1], keys[to + 2], keys[to + 3], keys[to + 4]);
            // The result stays in tmpRotA, which is where applyPose and blendPose read it.
            tmpRotA.nlerp(tmpRotC, blend);
        }

        private void interpolateRotation(float blend)
        {
            int keyIdx = rotKeys.length == 5 ? 0 : findKeyIndex(rotKeys, 5, blend);

            if (keyIdx >= 0)
            {
                tmpRotA.set(rotKeys[keyIdx + 1], rotKeys[keyIdx + 2], rotKeys[keyIdx + 3],
                            rotKeys[keyIdx + 4]);
            }
            else
            {
                // Same bracketing as interpolateTranslation, with five floats per key.
                int idxTo = Math.min(rotKeys.length - 5, -keyIdx);
                int idxFr = idxTo - 5;
                float range = rotKeys[idxTo] - rotKeys[idxFr];
                float delta = blend - rotKeys[idxFr];
                blendRotation(rotKeys, idxFr, idxTo, delta /= range);
            }
        }

        public void applyPose(float time)
        {
            // Starts from identity, so a bone with no position or rotation keys gets only its
            // local matrix.
            poseMatrix.loadIdentity();

            if (posKeys.length > 0)
            {
                interpolateTranslation(time);
                poseMatrix.setTranslation(tmpPos[0], tmpPos[1], tmpPos[2]);
            }

            if (rotKeys.length > 0)
            {
                interpolateRotation(time);
                poseMatrix.setRotation(tmpRotA);
            }

            // The keyed transform is applied in the bone's local frame. The parent's pose matrix,
            // already updated earlier in the index-ordered loop, is then applied on top.
            localMatrix.mult(poseMatrix, poseMatrix);

            if (parentIndex != -1)
            {
                bones[parentIndex].poseMatrix.mult(poseMatrix, poseMatrix);
            }
        }

        public void blendPose(float frameA, float frameB, float blend)
        {
            poseMatrix.loadIdentity();
            float rem = 1 - blend;

            if (posKeys.length > 0)
            {
                interpolateTranslation(frameA);
                tmpPos2[0] = tmpPos[0];
                tmpPos2[1] = tmpPos[1];
                tmpPos2[2] = tmpPos[2];
                interpolateTranslation(frameB);
                // The frameB position is weighted by 1 - blend and the frameA position by blend,
                // so blend 0 gives frameB and blend 1 gives frameA.
                poseMatrix.setTranslation(tmpPos[0] * rem + tmpPos2[0] * blend,
                                          tmpPos[1] * rem + tmpPos2[1] * blend,
                                          tmpPos[2] * rem + tmpPos2[2] * blend);
            }

            if (rotKeys.length > 0)
            {
                interpolateRotation(frameA);
                tmpRotB.set(tmpRotA);
                interpolateRotation(frameB);
                // Here tmpRotA holds frameB and tmpRotB holds frameA, so rotation is weighted the
                // same way as position.
                tmpRotA.nlerp(tmpRotB, blend);
                poseMatrix.setRotation(tmpRotA);
            }

            localMatrix.mult(poseMatrix, poseMatrix);

            if (parentIndex != -1)
            {
                bones[parentIndex].poseMatrix.mult(poseMatrix, poseMatrix);
            }
        }
    }

    private Skeleton(String path)
    {
        try (DataInputStream datastream = new DataInputStream(
                 new BufferedInputStream(AdaIO.getResourceContent(path))))
        {
            int size = 0;

            // Reserves twice the stream's available() count before parsing.
            MemoryBudget.tryReserve(datastream.available() * 2);

            // Only format 120 is accepted.
            if (datastream.readInt() != 120)
            {
                throw new EngineException("Skeleton version error " + path);
            }

            // A boolean says whether an attachment composite name follows.
            attachmentName = datastream.readBoolean() ? datastream.readUTF() : null;

            sequences = new Sequence[size = datastream.readShort()];

            for (int i = 0; i < size; i++)
            {
                sequences[i] = new Sequence(datastream);
                // Each sequence is counted as 128 bytes.
                memSize += 128;
            }

            bones = new Bone[size = datastream.readShort()];

            for (int i = 0; i < size; i++)
            {
                bones[i] = new Bone(datastream);
                memSize += bones[i].dataSize;
            }

            for (int i = 0; i < size; i++)
            {
                // Inverted only after every bone is read, since children build their rest matrices
                // from their parents' uninverted ones.
                bones[i].restMatrix.invert();
            }

            frameRate = datastream.readFloat();

            datastream.close();
            this.path = path;
            // The reservation is made only once parsing succeeds; any exception, the version check
            // included, is printed and rethrown as an EngineException naming the path.
            MemoryBudget.reserve(memSize);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load skeleton " + path);
        }
    }

    public static Skeleton get(String path)
    {
        // Looked up by the path string, which Skeleton.equals and hashCode compare against.
        Skeleton skeleton = (Skeleton)cache.get(path);

        if (skeleton == null)
        {
            skeleton = new Skeleton(path);
            cache.put(skeleton);
        }

        // Stamped on every lookup so that isExpired stays false for the current frame.
        skeleton.lastUsedFrame = EngineBase.getFrameCount();

        return skeleton;
    }

    public static void init()
    {
        // SkeletonMemory is in kilobytes, with 0 giving 8192, so the default ceiling is 8 MiB with
        // a floor of half that.
        int memSize = 1024
                      * ((Settings.getInt("SkeletonMemory") == 0)
                             ? 8192
                             : Settings.getInt("SkeletonMemory"));

        MemoryBudget.register(cache = new ResourceCache(memSize / 2, memSize));
    }

    /**
     * Hands one attachment to the effect script at path; a truthy result tells render that the
     * effect drew it, so the composite is skipped. A null path returns false at once.
     */
    private boolean applyEffect(String path, String arg, int seqIdx, ScriptValue index)
    {
        if (path == null)
        {
            return false;
        }

        ObjVector params = Sprite.scriptArgs.getArray();

        ((ScriptValue)params.get(0)).setNumber(seqIdx);
        ((ScriptValue)params.get(1)).setString(arg);
        ((ScriptValue)params.get(2)).setNumber(seqIdx);
        ((ScriptValue)params.get(3)).setValue(index);

        return RenderQueue.renderTexture(path, Sprite.scriptArgs).isTruthy();
    }

    public static void clearCache()
    {
        cache.clear();
    }

    private void applyBonePose(int boneId)
    {
        Matrix matrix = RenderQueue.getModelViewMatrix();

        // The stored matrix is the pose matrix times the inverted rest matrix. Multiplying by the
        // inverse of that inverted matrix cancels it, so the model-view matrix gets the bone's
        // posed transform.
        tmpMatrix.fromArray(pose, boneId * 16, true);
        tmpMatrix2.fromMatrix(bones[boneId].restMatrix);
        tmpMatrix.mult(tmpMatrix2.invert());
        matrix.mult(tmpMatrix);
        RenderQueue.setViewMatrix(matrix);
    }

    private void computePose()
    {
        int i = 0, offset = 0;

        for (i = 0; i < bones.length; i++)
        {
            tmpMatrix.fromMatrix(bones[i].poseMatrix);
            // Each bone's matrix is its pose matrix times its inverted rest matrix, written as 16
            // floats at offset boneIndex * 16.
            tmpMatrix.mult(bones[i].restMatrix);
            tmpMatrix.toFloatArray(pose, offset, true);
            offset += 16;
        }
    }

    public Drawable getFrameBounds(int seqIdx, int renderFrame)
    {
        Sequence sequence = sequences[seqIdx];
        short[] bounds = sequence.boundIds;

        if (bounds.length < 1)
        {
            return Sprite.emptyFrame;
        }

        int frameCount = sequence.endFrame - sequence.startFrame;

        // Track frames are scaled by about 1/100, so 250 becomes frame 2; the result then wraps by
        // the frame count, and entries are read with a stride of 7.
        renderFrame = (int)(0.010001f * renderFrame) % frameCount;

        return Sprite.collectEntriesStrided(bounds, renderFrame, 7);
    }

    public void blendFrames(int seqA, int frameA, int seqB, int frameB, float blend)
    {
        Sequence sequence = sequences[seqA];
        float asub = frameA * 0.010001f;
        float bsub = frameB * 0.010001f;
        int sStart = sequence.startFrame;
        int sEnd = sequence.endFrame;
        int sDiff = sEnd - sStart;
        // Each track frame splits into a whole frame and a fraction: 250 gives frame 2 and a
        // fraction of about 0.5.
        int sAidx = (int)asub;
        int sBidx = (int)bsub;

        asub -= sAidx;
        bsub -= sBidx;
        sAidx += sStart;

        if (sAidx >= sEnd)
        {
            if (sequence.looping && sEnd > sStart)
            {
                // Looping sequences wrap: start 10, end 20 and frame 25 give 10 + 15 % 10 = 15.
                // Other sequences hold the end frame with no fraction.
                sAidx = sStart + ((sAidx - sStart) % sDiff);
            }
            else
            {
                sAidx = sEnd;
                asub = 0;
            }
        }

        // A one-frame sequence always plays its start frame.
        if (sDiff == 1)
        {
            sAidx = sStart;
            asub = 0;
        }

        sequence = sequences[seqB];

        sStart = sequence.startFrame;
        sEnd = sequence.endFrame;
        sDiff = sEnd - sStart;
        sBidx += sStart;

        if (sBidx >= sEnd)
        {
            if (sequence.looping && sEnd > sStart)
            {
                sBidx = sStart + ((sBidx - sStart) % sDiff);
            }
            else
            {
                sBidx = sEnd;
                bsub = 0;
            }
        }

        if (sDiff == 1)
        {
            sBidx = sStart;
            bsub = 0;
        }

        // Converted to key time and truncated: frame 12.5 at frame rate 30 gives 375.
        asub = (int)((sAidx + asub) * frameRate);
        bsub = (int)((sBidx + bsub) * frameRate);

        for (int i = 0; i < bones.length; i++)
        {
            bones[i].blendPose(asub, bsub, blend);
        }

        // Each call takes a fresh pose array from RenderQueue.
        pose = RenderQueue.nextPoseArray();
        computePose();
    }

    public void render(int seqIdx, int layer, StateKey renderKey, int startChild, ObjVector args,
                       ScriptValue index, String effectPath)
    {
        // Read in pairs of bone id and child index.
        short[] attachments = sequences[seqIdx].renderIds;

        for (int i = 0; i < attachments.length; i += 2)
        {
            short attachId = attachments[i + 0];
            int childIdx = attachments[i + 1];
            int targetChild;

            if (childIdx < 0)
            {
                // A negative child index encodes -(index + 2), so -2 means child 0 and -3 child 1;
                // such entries draw under startChild instead of layer.
                childIdx = -childIdx - 2;
                targetChild = startChild;
            }
            else
            {
                targetChild = layer;
            }

            // Resolves the child of the attachment composite into tmpRef; an unset name skips the
            // entry.
            ScriptFunction.setTarget(attachmentName, childIdx, args, tmpRef);

            if (tmpRef.name == null)
            {
                continue;
            }

            RenderQueue.pushMatrix();

            boolean oldCull = RenderQueue.isCullEnabled();

            if (oldCull)
            {
                RenderQueue.setCullEnabled(false);
            }

            if (attachId >= 0)
            {
                // Apply bone transform to context
                applyBonePose(attachId);
            }
            else
            {
                // Entries without a bone carry their child index on to the following ones
                startChild = targetChild;
            }

            if (!applyEffect(effectPath, tmpRef.name, tmpRef.index, index))
            {
                // Push current attachment id to key
                renderKey.push(attachId);
                Composite composite = Composite.acquire(tmpRef.name);
                // The attachment id stays pushed on renderKey for the whole draw. The matrix
                // pushed earlier keeps the bone transform from reaching later entries.
                composite.drawSequence(tmpRef.index, targetChild, renderKey, startChild, 1,
                                       tmpRef.args, null, null);
                renderKey.pop();
            }

            if (oldCull)
            {
                RenderQueue.setCullEnabled(true);
            }

            RenderQueue.popMatrix();
        }
    }

    /**
     * Collects the references of every sequence of the attachment
     * composite into the given map.
     * @param root
     */
    public void bindAttachments(HashMap root)
    {
        if (attachmentName != null)
        {
            Composite composite = Composite.acquire(attachmentName);

            for (int i = 0; i < composite.getSequenceCount(); i++)
            {
                composite.collectSequenceReferences(root, i, null);
            }
        }
    }

    public boolean isLooping(int index)
    {
        return sequences[index].looping;
    }

    public int getFrameCount(int index)
    {
        // The count is endFrame - startFrame; MatrixCache sizes its slots from it.
        if (index < 0)
        {
            throw new EngineException("Invaild index " + path);
        }

        Sequence sequence = sequences[index];

        return sequence.endFrame - sequence.startFrame;
    }

    public Drawable getFrame(int seqIdx, int frame)
    {
        Sequence sequence = sequences[seqIdx];
        short[] shapes = sequence.shapeIds;

        if (shapes.length < 1)
        {
            return Sprite.emptyFrame;
        }

        int frameCount = sequence.endFrame - sequence.startFrame;

        // Only looping sequences with frames wrap the index; other sequences pass it on unchanged.
        if (sequence.looping && frameCount > 0)
        {
            frame = frame % frameCount;
        }

        return Sprite.collectEntries(shapes, frame);
    }

    public void playFrame(int seqIdx, int frame)
    {
        Sequence sequence = sequences[seqIdx];
        short[] eventIds = sequence.eventIds;

        if (eventIds.length < 1)
        {
            return;
        }

        int frameCount = sequence.endFrame - sequence.startFrame;

        if (sequence.looping && frameCount > 0)
        {
            frame = frame % frameCount;
        }

        Sprite.fireEvents(eventIds, frame);
    }

    public short[] getRootBounds()
    {
        // Returns the first sequence's stored array itself, not a copy.
        return sequences[0].boundIds;
    }

    public void applyFrame(int seqIdx, int trackFrame)
    {
        // Test animation cache override
        boolean useCache = MatrixCache.fits(getFrameCount(seqIdx), isLooping(seqIdx));

        // Caching is turned off when the frame delta is under 100.
        if (Sprite.getDeltaTime() < 100)
        {
            useCache = false;
        }

        Sequence sequence = sequences[seqIdx];
        float asub;
        int sAdata;
        int sStart = sequence.startFrame;
        int sEnd = sequence.endFrame;
        int sDiff = sEnd - sStart;
        int sAidx = (int)(asub = trackFrame * 0.010001f);

        asub -= sAidx;
        sAidx += sStart;

        if (sAidx >= sEnd)
        {
            if (sequence.looping && sEnd > sStart)
            {
                sAidx = sStart + ((sAidx - sStart) % sDiff);
                // sAdata is the zero-based cache slot within the sequence, while sAidx is the
                // absolute frame used for key times.
                sAdata = sAidx - sStart;
            }
            else
            {
                sAidx = sEnd;
                // A non-looping sequence past its end holds the end frame and uses the last slot:
                // start 10 and end 20 give slot 9.
                sAdata = sDiff - 1;
                asub = 0;
            }
        }
        else
        {
            sAdata = sAidx - sStart;
        }

        if (sDiff == 1)
        {
            sAidx = sStart;
            sAdata = 0;
            asub = 0;
        }

        pose = RenderQueue.nextPoseArray();

        // A hit copies the cached matrices into the fresh pose array and skips bone evaluation.
        // The slot is chosen by whole frame only, so every fraction within that frame reads back
        // the pose stored first.
        if (useCache && MatrixCache.fetch(path, seqIdx, sAdata, pose))
        {
            return;
        }

        asub = (int)((sAidx + asub) * frameRate);

        for (int i = 0; i < bones.length; i++)
        {
            bones[i].applyPose(asub);
        }

        computePose();

        if (useCache)
        {
            // Stored after computePose, so the slot holds the finished matrices.
            MatrixCache.store(path, seqIdx, sAdata, pose);
        }
    }

    // CacheEntry
    @Override
    public boolean isExpired()
    {
        // Expired once no get has stamped this skeleton during the current engine frame.
        return lastUsedFrame < EngineBase.getFrameCount();
    }

    @Override
    public int getMemorySize()
    {
        return memSize;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compared against the path String given to cache lookups; anything else is unequal.
        return path.equals(obj);
    }

    @Override
    public void release()
    {
        // path is kept, so equals and hashCode still work after release.
        sequences = null;
        bones = null;
        MemoryBudget.restore(memSize);
        memSize = 0;
    }

    public String getAttachmentName()
    {
        return attachmentName;
    }

    public int getBoneCount()
    {
        return bones.length;
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    public float[] getPose()
    {
        // Replaced by a new RenderQueue array on each applyFrame or blendFrames.
        return pose;
    }
}
