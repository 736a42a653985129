package engine;

import adapter.AdaIO;

import common.CacheEntry;
import common.Drawable;
import common.ResourceCache;
import common.ScriptFunction;
import common.ScriptValue;
import common.ShaderParams;
import common.StateKey;
import common.Vector2;

import core.HashMap;
import core.ObjVector;

import drawable.Button2;
import drawable.Image;
import drawable.Sprite;
import drawable.TextLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

// Animation resource read from a binary stream: sequences of layers that are
// drawn from key frames.
// Script value types used below: 0 empty, 2 number, 3 string, 4 object,
// 5 array.
public final class Animation implements CacheEntry {

    /**
     * Static cache shared by every animation. getAnimation looks entries up by path string, and
     * equals compares the stored path with the given key object. The two sizes are passed straight
     * to ResourceCache.
     */
    private static ResourceCache cache = new ResourceCache(256 * 1024,
            512 * 1024);

    static {
        // Runs once, when the class is first initialized, so the cache is registered with
        // MemoryBudget before any animation can be loaded into it.
        MemoryBudget.register(cache);
    }

    /**
     * Estimated byte cost built up while parsing: 16 plus two per char for each name, 2 per short
     * and 4 per float in every array, and a flat 256 per sequence. Sequence and Layer are inner
     * classes, so their constructors add to this same field. It is reserved after a successful
     * parse and given back in release.
     */
    private int memorySize;
    /**
     * Frame count stamped by getAnimation each time this instance is handed out. isExpired
     * compares it with the current frame count.
     */
    private int lastUsed;
    /**
     * Assigned only after the whole stream has parsed. It is also the identity used by equals and
     * hashCode, and the resource name passed to texture scripts for kind 0 layers.
     */
    private String path;
    /**
     * Indexed directly by a key frame's name field for kind 3 layers and during resource
     * collection.
     */
    private String[] imageNames;
    /**
     * Indexed with name - 1, so key frames of kind 1 refer to parts one-based. A name of 0 would
     * index -1 and throw.
     */
    private String[] partNames;
    /**
     * One entry per frame index accepted by the public methods. release sets it to null, and
     * drawFrame checks for that before drawing.
     */
    private Sequence[] sequences;

    private Animation(String path) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(
                    new BufferedInputStream(AdaIO.getResourceContent(path)));

            {
                // available() on the buffered stream gives the number of bytes readable without
                // blocking and serves here only as a size hint. Twice that figure is offered to
                // MemoryBudget.tryReserve before any parsing.
                int available = dataInputStream.available();
                MemoryBudget.tryReserve(available * 2);
            }

            // Only format 160 is accepted. Any other value throws inside the try block, so the
            // catch turns it into the generic load error for this path.
            int fileFormatVersion = dataInputStream.readInt();
            if (fileFormatVersion != 160) {
                throw new EngineException("Animation version error " + path);
            }

            // A shared string table comes first, and the part, image and FrameInfo name fields
            // that follow are all indices into it. Each string adds 16 plus two bytes per char, so
            // a 10-char name adds 36.
            String[] nameset = new String[dataInputStream.readShort()];
            for (int i = 0; i < nameset.length; i++) {
                nameset[i] = dataInputStream.readUTF();
                memorySize += nameset[i].length() * 2 + 16;
            }

            // Each entry is an index into nameset. An index out of range throws and fails the
            // whole load.
            partNames = new String[dataInputStream.readShort()];
            for (int i = 0; i < partNames.length; i++) {
                partNames[i] = nameset[dataInputStream.readShort()];
            }

            imageNames = new String[dataInputStream.readShort()];
            for (int i = 0; i < imageNames.length; i++) {
                imageNames[i] = nameset[dataInputStream.readShort()];
            }

            // Sequences must come after the tables because Layer and FrameInfo resolve their name
            // indices against nameset while they read.
            sequences = new Sequence[dataInputStream.readShort()];
            for (int i = 0; i < sequences.length; i++) {
                sequences[i] = new Sequence(dataInputStream, nameset);
                memorySize += 256;// estimation
            }

            // The stream is closed here on success. The catch block closes it on failure, so the
            // stream is closed on both paths.
            dataInputStream.close();
            this.path = path;

            // The tallied size is reserved only once parsing has fully succeeded. A load that
            // throws never reaches this call.
            MemoryBudget.reserve(memorySize);
        } catch (Exception ex) {
            // Any failure, including a bad version, a bad index or a truncated stream, is printed
            // and then replaced by an EngineException naming the path. The original exception is
            // not attached as the cause.
            ex.printStackTrace(System.out);
            if (dataInputStream != null) try { dataInputStream.close(); } catch (Exception closing) { }
            throw new EngineException("Don't load animation " + path);
        }
    }

    /**
     * One playable sequence. positions feeds getFrame, pointers holds event and sound pairs for
     * playEvents and preloadSounds, and timings feeds getSecondaryFrame.
     */
    private final class Sequence {

        public Layer[] layers;
        public boolean looping;
        public short[] positions;
        public short[] pointers;
        public int frameCount;
        public short[] timings;
        public boolean additive;

        /**
         * Fields are read in file order: positions, pointers, timings, layers, looping,
         * frameCount, additive. Any reordering breaks every later read.
         */
        public Sequence(DataInputStream dataInputStream, String[] names)
                throws Exception {
            // Each count is read as a signed short, and each array adds two bytes per element to
            // the enclosing animation's memorySize.
            short count = dataInputStream.readShort();
            memorySize += 2 * count;
            positions = new short[count];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = dataInputStream.readShort();
            }

            count = dataInputStream.readShort();
            memorySize += 2 * count;
            pointers = new short[count];
            for (int i = 0; i < pointers.length; i++) {
                pointers[i] = dataInputStream.readShort();
            }

            count = dataInputStream.readShort();
            memorySize += 2 * count;
            timings = new short[count];
            for (int i = 0; i < timings.length; i++) {
                timings[i] = dataInputStream.readShort();
            }

            // Every layer is read in full before the trailing flags, so a layer that consumes the
            // wrong number of bytes shifts looping, frameCount and additive.
            layers = new Layer[dataInputStream.readShort()];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new Layer(dataInputStream, names);
            }

            looping = dataInputStream.readBoolean();
            // Used as the modulus when a looping sequence wraps its time in getFrame and
            // getSecondaryFrame, and checked against 1 in autoTest mode.
            frameCount = dataInputStream.readShort();
            additive = dataInputStream.readBoolean();
        }

    }

    /**
     * One drawable track of a sequence: its key frames, motion coefficients and, when linked, the
     * FrameInfo used by the script-driven drawers.
     */
    private final class Layer {

        public boolean flipped;
        public boolean repeating;
        public int drawOrderOffset;
        public FrameInfo extraInfo;

        public ScriptValue transform;
        public int frameCount;
        public boolean visible;
        public int mode;
        /**
         * Holds 14 floats per key frame: base time, kind, name, number, then x, y, scaleX, scaleY,
         * rotation, opacity, inherited time, tangent offset, curve offset and effects offset, in
         * the order drawFrame reads them.
         */
        public float[] keyPoints;

        /**
         * Each tangent offset starts a block of 12 coefficients, a linear and a quadratic pair
         * each for x, y, scaleX, scaleY, rotation and opacity, in that order.
         */
        public float[] tangents;

        /**
         * At a key frame's curve offset, the first float is added to the time to index indexMap.
         * The six floats after it are the linear, squared and cubed coefficients for x and then
         * for y.
         */
        public float[] curveData;

        /**
         * indexMap gives per-step curve parameters for flipped layers. indexValues gives per-step
         * rotations used by repeating layers.
         */
        public short[] indexMap;
        public short[] indexValues;
        /**
         * The layer is skipped in drawing and in resource collection whenever this value exceeds
         * the "Quality" setting.
         */
        public int minQuality;
        /**
         * A non-negative value means a FrameInfo follows in the stream and script values are
         * fetched at this index. A negative value means children get no cacheVector.
         */
        public int linkIndex;

        public Layer(DataInputStream dataInputStream, String[] names)
                throws Exception {
            // Fallback values container used by the mesh and sprite drawers when no script values
            // are fetched. ensureChild grows it on demand, and built objects are cached in its
            // slot 6.
            transform = new ScriptValue(new ObjVector());
            flipped = dataInputStream.readBoolean();
            repeating = dataInputStream.readBoolean();
            minQuality = dataInputStream.readShort();
            linkIndex = dataInputStream.readShort();
            drawOrderOffset = dataInputStream.readShort();
            // The FrameInfo block is present in the stream only for linked layers. For other
            // layers extraInfo stays null.
            if (linkIndex >= 0) {
                extraInfo = new FrameInfo(dataInputStream, names);
            }

            frameCount = dataInputStream.readShort();
            visible = dataInputStream.readBoolean();
            mode = dataInputStream.readShort();

            // The count read is the number of key frames, 14 floats each, so 3 key frames read 42
            // floats and add 168 bytes to memorySize.
            keyPoints = new float[14 * dataInputStream.readShort()];
            memorySize += 4 * keyPoints.length;
            for (int i = 0; i < keyPoints.length; i++) {
                keyPoints[i] = dataInputStream.readFloat();
            }

            tangents = new float[dataInputStream.readShort()];
            memorySize += 4 * tangents.length;
            for (int i = 0; i < tangents.length; i++) {
                tangents[i] = dataInputStream.readFloat();
            }

            curveData = new float[dataInputStream.readShort()];
            memorySize += 4 * curveData.length;
            for (int i = 0; i < curveData.length; i++) {
                curveData[i] = dataInputStream.readFloat();
            }

            indexMap = new short[dataInputStream.readShort()];
            memorySize += 2 * indexMap.length;
            for (int i = 0; i < indexMap.length; i++) {
                indexMap[i] = dataInputStream.readShort();
            }

            indexValues = new short[dataInputStream.readShort()];
            memorySize += 2 * indexValues.length;
            for (int i = 0; i < indexValues.length; i++) {
                indexValues[i] = dataInputStream.readShort();
            }

        }
    }

    /**
     * Static settings for the script-driven drawers. values caches a reusable argument array that
     * survives across draws until a drawer drops it.
     */
    private final class FrameInfo {
        public ScriptValue values;

        public String imageName;

        public String secondaryName;

        public String maskName;

        public int type;
        public int alpha;
        public int flags;
        public int lookupIndex;
        public int extra;
        public int count;
        public int fontId;
        public int kind;
        public int frameIndex;

        public FrameInfo(DataInputStream dataInputStream, String[] names)
                throws Exception {
            // Each name is an index into the shared table. A negative index leaves the field null,
            // and the drawers test for that to choose a path.
            short index = dataInputStream.readShort();
            if (index >= 0) {
                imageName = names[index];
            }
            index = dataInputStream.readShort();
            if (index >= 0) {
                secondaryName = names[index];
            }
            index = dataInputStream.readShort();
            if (index >= 0) {
                maskName = names[index];
            }

            // Nine shorts in a fixed order. Drawers read them differently by kind: drawTextPart
            // uses type as alignment and alpha as font size, while drawMeshPart passes all of them
            // to TextLayout.
            type = dataInputStream.readShort();
            frameIndex = dataInputStream.readShort();
            kind = dataInputStream.readShort();
            fontId = dataInputStream.readShort();
            alpha = dataInputStream.readShort();
            flags = dataInputStream.readShort();
            lookupIndex = dataInputStream.readShort();
            extra = dataInputStream.readShort();
            count = dataInputStream.readShort();
        }
    }

    /**
     * Returns the cached instance for the path or parses a new one. A parse failure throws
     * EngineException before put, so nothing is cached for that path.
     */
    public static Animation getAnimation(String path) {
        Animation animation = (Animation) cache.get(path);
        if (animation == null) {
            animation = new Animation(path);
            cache.put(animation);
        }

        // mark this animation as recently used
        animation.lastUsed = EngineBase.getFrameCount();
        return animation;
    }

    /**
     * Empties the shared cache for every path at once.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Throws for an index outside the sequences array, and after release.
     */
    public int getFrameCount(int index) {
        return sequences[index].frameCount;
    }

    /**
     * Maps a time to an entry of the positions track. A looping sequence wraps the time, so
     * frameCount 8 and arg 19 use 3, while a non-looping one passes arg unchanged. An empty track
     * yields Sprite.emptyFrame.
     */
    public Drawable getFrame(int frame, int arg) {
        short[] positions = sequences[frame].positions;
        if (positions.length < 1) {
            return Sprite.emptyFrame;
        }
        int updated = (sequences[frame].looping ? arg % sequences[frame].frameCount
                : arg);
        Drawable result = Sprite.collectEntries(positions, updated);
        return result;
    }

    public void drawAt(int frame, int secondary, float x, float y,
            StateKey key, int effectsFlag, int depth, ObjVector framesVector,
            ObjVector cacheVector, ScriptValue scriptValue, String texture) {
        // The test is exact against zero, so any nonzero offset, however small, pushes a matrix.
        boolean translated = x != 0 || y != 0;
        boolean nested = RenderQueue.isNested();

        // A matrix is pushed only when there is something to undo. The top-level draw flips Y, and
        // updateNesting makes nested draws skip that flip. The pop below must test the same
        // condition.
        if (translated || !nested) {
            RenderQueue.pushMatrix();
            if (translated) {
                RenderQueue.translateView(x, y, 0);
            }
            if (!nested) {
                RenderQueue.scaleView(1, -1, 1);
            }
        }
        // Marking the queue as nested for the duration of drawFrame makes every draw reached from
        // it see isNested true.
        RenderQueue.updateNesting(true);
        drawFrame(frame, secondary, key, effectsFlag, depth, framesVector,
                cacheVector, scriptValue, texture);
        RenderQueue.updateNesting(false);
        if (translated || !nested) {
            RenderQueue.popMatrix();
        }
    }

    public void drawFrame(int frame, int secondary, StateKey key,
            int effectsFlag, int depth, ObjVector framesVector,
            ObjVector cacheVector, ScriptValue scriptValue, String texture) {

        // Nothing is drawn after release, or when the queue is inactive and there is neither a
        // frames vector nor a texture to draw through.
        if (sequences == null || (!RenderQueue.isActive() && framesVector == null && texture == null)) {
            return;
        }

        // In autoTest mode a looping multi-frame sequence is pinned to time 0 with effects flag 0,
        // so its output does not vary between runs.
        if (RenderQueue.autoTest && sequences[frame].looping
                && (sequences[frame].frameCount > 1)) {
            secondary = effectsFlag = 0;
        }

        // While an additive sequence draws, blend mode is forced to 2 and restored afterwards. -1
        // marks that there is nothing to restore.
        int savedBlendMode = RenderQueue.getBlendMode();
        if (sequences[frame].additive) {
            RenderQueue.setBlendMode(2);
        } else {
            savedBlendMode = -1;
        }
        // Each layer's draw order is set relative to this base, and the base is restored after the
        // loop so the caller's order is unchanged.
        int startDepth = RenderQueue.getDrawOrder();

        // Splits the time into a step and a fraction. For secondary 250 the product is 2.50025, so
        // localSecondary is 2 and secondaryScale 0.50025, which weights the blend between steps.
        float loopedSecondary = secondary * 0.010001f;
        int localSecondary = (int) loopedSecondary;
        float secondaryScale = loopedSecondary - localSecondary;
        // Limits recursion: children get depth - 1, and once that is negative they receive no
        // frames vector. Depth 0 gives nextDepth -1, so nextCache stays null.
        int nextDepth = depth - 1;
        ObjVector nextCache = null;
        if (nextDepth >= 0) {
            nextCache = framesVector;
        }
        // Read once per call and compared with each layer's minQuality.
        int globalQuality = Settings.getInt("Quality");
        Layer layers[] = sequences[frame].layers;

        // Layers are walked from last to first, so the last layer's commands are issued first.
        for (int index = layers.length - 1; index >= 0; index--) {
            Layer currentLayer = layers[index];
            if (currentLayer.minQuality <= globalQuality) {
                // frameCount - 1 bounds the layer's local time. With frameCount 11 and localSecondary
                // 23, a looping sequence uses 23 % 10 = 3, otherwise min(23, 10) = 10. A hint of 0
                // or less always takes the min branch, which avoids a modulo by zero.
                int timeHint = currentLayer.frameCount - 1;
                int modSecondary = sequences[frame].looping && timeHint > 0 ? localSecondary
                        % timeHint : Math.min(localSecondary, timeHint);
                // Looks up the key frame in effect at modSecondary in 14-float records. The result
                // is the start of that record in keyPoints, and a negative result skips the layer.
                int stride = Sprite.findKeyframe(currentLayer.keyPoints,
                        modSecondary, 14);
                if (stride >= 0) {
                    float[] keyframe = currentLayer.keyPoints;
                    int base = (int) keyframe[stride + 0];
                    int kind = (int) keyframe[stride + 1];
                    int name = (int) keyframe[stride + 2];
                    int number = (int) keyframe[stride + 3];
                    int xPos = stride + 4;

                    // A key frame with a negative kind draws nothing for this layer at this time.
                    if (kind >= 0) {
                        float localX = keyframe[xPos];
                        float localY = keyframe[xPos + 1];
                        float scaleX = keyframe[xPos + 2];
                        float scaleY = keyframe[xPos + 3];
                        float rotation = keyframe[xPos + 4];
                        float opacity = keyframe[xPos + 5];
                        int inheritedSecondary = (int) keyframe[xPos + 6];
                        int tangentOffset = (int) keyframe[xPos + 7];
                        int indexOffset = (int) keyframe[xPos + 8];
                        int effectsOffset = (int) keyframe[xPos + 9];
                        // Time since the key frame's base, fraction included. With modSecondary 5,
                        // base 3 and scale 0.5 it is 2.5, and the quadratic terms use half its
                        // square, 3.125.
                        float syncSecondary = modSecondary - base
                                + secondaryScale;
                        if (tangentOffset >= 0) {
                            float[] tangents = currentLayer.tangents;
                            float syncSecondarySq = syncSecondary
                                    * syncSecondary * 0.5f;
                            boolean applyTangent = true;
                            boolean applyRotationTangent = true;

                            // The curve path applies only to flipped layers whose key frame has a
                            // curve offset. Others use the tangents alone.
                            if (currentLayer.flipped && indexOffset >= 0) {
                                float[] curveData = currentLayer.curveData;
                                short[] indexMap = currentLayer.indexMap;
                                short[] indexValues = currentLayer.indexValues;
                                // curveData[indexOffset] shifts the time into indexMap, and the
                                // int cast floors positive sums, so 4.0 plus 2.5 reads entry 6.
                                int intSyncSecondary = (int) (curveData[indexOffset] + syncSecondary);
                                // A following entry is required before the +1 reads of indexMap
                                // and indexValues, which keeps them inside the arrays.
                                boolean hasNextIndex = secondaryScale >= 0
                                        && intSyncSecondary + 1 < indexMap.length;
                                short secondaryA = indexMap[intSyncSecondary];
                                // A negative indexMap entry skips the curve, so the position falls
                                // back to the tangents.
                                if (secondaryA >= 0 && hasNextIndex) {
                                    int curveBase = indexOffset + 1;
                                    // The parameter comes from the short entry times a fixed
                                    // factor. Both results land in the static scratch points and
                                    // are consumed before the next layer.
                                    interpolateCubic(curveData, curveBase,
                                            localX, localY, tmpPointA,
                                            secondaryA * 3.051851e-05f);
                                    short secondaryB = indexMap[intSyncSecondary + 1];
                                    // When the next entry is not larger, the end point is the key
                                    // frame's own x and y rather than a second curve sample.
                                    if (secondaryB > secondaryA) {
                                        interpolateCubic(curveData, curveBase,
                                                localX, localY, tmpPointB,
                                                secondaryB * 3.051851e-05f);
                                    } else {
                                        tmpPointB.set(keyframe[xPos],
                                                keyframe[xPos + 1]);
                                    }
                                    // Linear blend of the two samples: with a scale of 0.25, A.x
                                    // 10 and B.x 30, the result is 10 * 0.75 + 30 * 0.25 = 15.
                                    tmpPointA.scale(1 - secondaryScale);
                                    tmpPointB.scale(secondaryScale);
                                    tmpPointA.add(tmpPointB);
                                    // A curve position replaces the x and y tangents, which would
                                    // otherwise be added on top.
                                    applyTangent = false;
                                    localX = tmpPointA.x;
                                    localY = tmpPointA.y;
                                }
                                // Repeating layers take rotation from indexValues, blended toward
                                // the next entry by the fraction, and this replaces the rotation
                                // tangents.
                                if (currentLayer.repeating) {
                                    rotation = indexValues[intSyncSecondary];
                                    if (hasNextIndex) {
                                        rotation += (indexValues[intSyncSecondary + 1] - rotation)
                                                * secondaryScale;
                                    }
                                    applyRotationTangent = false;
                                }
                            }
                            // Zero coefficients are skipped, so a tangent block of zeros leaves
                            // the key frame values exactly as stored.
                            if (applyTangent) {
                                if (tangents[tangentOffset + 0] != 0) {
                                    localX += tangents[tangentOffset + 0]
                                            * syncSecondary;
                                }
                                if (tangents[tangentOffset + 1] != 0) {
                                    localX += tangents[tangentOffset + 1]
                                            * syncSecondarySq;
                                }
                                if (tangents[tangentOffset + 2] != 0) {
                                    localY += tangents[tangentOffset + 2]
                                            * syncSecondary;
                                }
                                if (tangents[tangentOffset + 3] != 0) {
                                    localY += tangents[tangentOffset + 3]
                                            * syncSecondarySq;
                                }
                            }
                            if (applyRotationTangent) {
                                if (tangents[tangentOffset + 8] != 0) {
                                    rotation += tangents[tangentOffset + 8]
                                            * syncSecondary;
                                }
                                if (tangents[tangentOffset + 9] != 0) {
                                    rotation += tangents[tangentOffset + 9]
                                            * syncSecondarySq;
                                }
                            }
                            // Scale and opacity tangents apply whenever the key frame has a
                            // tangent offset, whichever position or rotation path was taken.
                            if (tangents[tangentOffset + 4] != 0) {
                                scaleX += tangents[tangentOffset + 4]
                                        * syncSecondary;
                            }
                            if (tangents[tangentOffset + 5] != 0) {
                                scaleX += tangents[tangentOffset + 5]
                                        * syncSecondarySq;
                            }
                            if (tangents[tangentOffset + 6] != 0) {
                                scaleY += tangents[tangentOffset + 6]
                                        * syncSecondary;
                            }
                            if (tangents[tangentOffset + 7] != 0) {
                                scaleY += tangents[tangentOffset + 7]
                                        * syncSecondarySq;
                            }
                            if (tangents[tangentOffset + 10] != 0) {
                                opacity += tangents[tangentOffset + 10]
                                        * syncSecondary;
                            }
                            if (tangents[tangentOffset + 11] != 0) {
                                opacity += tangents[tangentOffset + 11]
                                        * syncSecondarySq;
                            }
                        }

                        // Layers this faint are skipped before anything is pushed, so there is
                        // nothing to pop for them.
                        if (opacity < 0.010001f) {
                            continue;
                        }
                        // The tint pushed here is popped by popColorMul under the same opacity
                        // < 1 test. Both tests must match.
                        if (opacity < 1) {
                            RenderQueue.pushColorMul(-1, opacity);
                        }

                        // Each layer gets its own matrix, which is popped after the layer draws so
                        // that sibling layers start from the same view.
                        RenderQueue.pushMatrix();

                        if (localX != 0 || localY != 0) {
                            RenderQueue.translateView(localX, localY, 0);
                        }
                        if (rotation != 0) {
                            RenderQueue.rotateView(rotation, 0, 0, 1);
                        }
                        // Kind 14 skips the scale because drawNinePanelPart turns scaleX and
                        // scaleY into a panel size instead.
                        if ((scaleX != 1 || scaleY != 1) && kind != 14) {
                            RenderQueue.scaleView(scaleX, scaleY, 1);
                        }
                        // Child time in the caller's units. With modSecondary 5, base 3, inherited
                        // 1 and a fraction of 0.5 it is (5 - 3 + 1 + 0.5) * 100 = 350. A
                        // non-looping sequence uses the unclamped localSecondary here.
                        int localTime = (int) (((sequences[frame].looping
                                && timeHint > 0 ? modSecondary
                                : localSecondary)
                                - base + inheritedSecondary + secondaryScale) * 100);
                        // Effect offsets accumulate down the nesting, so a child sees its parent's
                        // flag plus its own offset.
                        int newEffectsFlag = effectsFlag + effectsOffset;
                        RenderQueue.setDrawOrder(startDepth + currentLayer.drawOrderOffset);
                        // Each layer pushes a key built from path, frame and layer index onto the
                        // caller's StateKey, and pops it after drawing, so nested layers get
                        // distinct keys.
                        key.pushHash(this.path, frame, index);
                        // A layer with visible false drops the texture and takes the direct
                        // drawing path below.
                        String localTexture = currentLayer.visible ? texture
                                : null;
                        // Only linked layers pass the caller's cacheVector on to their children
                        // and part drawers.
                        ObjVector localFramesVector = currentLayer.linkIndex < 0 ? null
                                : cacheVector;
                        if (localTexture == null) {
                            // Kinds not listed here draw nothing, but the matrix, key and tint are
                            // still pushed and popped.
                            switch (kind) {
                            case 0:
                                // Kind 0 recursively draws another sequence, number, of this same
                                // animation.
                                drawFrame(number, localTime, key,
                                        newEffectsFlag, nextDepth, nextCache,
                                        localFramesVector, null,
                                        null);
                                break;
                            case 1:
                                drawPart(name, number, localTime, key,
                                        newEffectsFlag, nextDepth, nextCache,
                                        null);
                                break;
                            case 2:
                                drawSequenceStep(name, localTime, key,
                                        newEffectsFlag, keyframe);
                                break;
                            case 3:
                                drawFrameResource(name, number, nextCache);
                                break;
                            case 10:
                                drawImagePart(currentLayer, localTime, key,
                                        newEffectsFlag, localFramesVector);
                                break;
                            case 11:
                                drawTextPart(currentLayer, localFramesVector);
                                break;
                            case 12:
                                drawMeshPart(currentLayer, localFramesVector);
                                break;
                            case 13:
                                drawSpritePart(currentLayer, localFramesVector);
                                break;
                            case 14:
                                drawNinePanelPart(currentLayer, scaleX,
                                        scaleY, localFramesVector);
                                break;
                            case 20:
                                // An empty linked array suppresses the child, while a missing or
                                // empty-typed link still draws it with a null vector.
                                ObjVector vector = getNonEmptyVector(localFramesVector, currentLayer.linkIndex);
                                if (vector == null || vector.size() > 0) {
	                                drawFrame(number, localTime, key,
	                                        newEffectsFlag, nextDepth, nextCache,
	                                        vector, null, null);
                                }
                                break;
                            case 21:
                                vector = getNonEmptyVector(localFramesVector,
                                        currentLayer.linkIndex);
                                if (vector == null || vector.size() > 0) {
                                    drawPart(name, number, localTime, key,
                                            newEffectsFlag, nextDepth,
                                            nextCache, vector);
                                }
                                break;
                            }
                        } else {
                            // With a texture, the layer is handed to the texture script instead of
                            // being drawn. The shared Sprite.scriptArgs slots receive mode,
                            // resource name, number and script value, and only kinds 0, 1 and 3
                            // have a resource name.
                            ObjVector pushFrom = Sprite.scriptArgs
                                    .getArray();
                            String resourceName = null;
                            switch (kind) {
                            case 0:
                                resourceName = path;
                                break;
                            case 1:
                                resourceName = partNames[name - 1];
                                break;
                            case 3:
                                resourceName = imageNames[name];
                                break;
                            default:
                                throw new EngineException(
                                        "Invaild frame type");
                            }
                            ((ScriptValue) pushFrom.get(0))
                                    .setNumber(currentLayer.mode);
                            ((ScriptValue) pushFrom.get(1))
                                    .setString(resourceName);
                            ((ScriptValue) pushFrom.get(2))
                                    .setNumber(number);
                            ((ScriptValue) pushFrom.get(3))
                                    .setValue(scriptValue);
                            RenderQueue
                                    .renderTexture(localTexture,
                                            Sprite.scriptArgs);
                        }
                        key.pop();

                        RenderQueue.popMatrix();
                        // Must repeat the opacity test used for the push, so the tint stack stays
                        // balanced.
                        if (opacity < 1) {
                            RenderQueue.popColorMul();
                        }
                    }
                }
            }
        }
        // Restores the caller's draw order, and its blend mode only if an additive sequence
        // changed it.
        RenderQueue.setDrawOrder(startDepth);
        if (savedBlendMode >= 0) {
            RenderQueue.setBlendMode(savedBlendMode);
        }
    }

    /**
     * Resolves the part name through ScriptFunction.setTarget into the shared lookup. It may draw
     * a frame of the animation it names, render a texture, or both.
     */
    private void drawPart(int name, int number, int localTime, StateKey key,
            int newEffectsFlag, int nextDepth, ObjVector nextCache,
            ObjVector vector) {
        ScriptFunction.setTarget(partNames[name - 1], number, nextCache,
                lookup);
        // The target and text are copied out before the nested drawFrame, because that call can
        // run setTarget again and overwrite the shared lookup. The name, index and args are read
        // while the call's arguments are evaluated, before any nesting.
        ScriptValue target = lookup.target;
        String texture = lookup.text;
        if (lookup.name != null) {
            getAnimation(lookup.name).drawFrame(lookup.index, localTime,
                    key, newEffectsFlag, nextDepth, lookup.args, vector, null,
                    null);
        }
        if (texture != null) {
            RenderQueue.renderTexture(texture, target);
        }
    }

    /**
     * Scratch points shared by all instances and overwritten by each curve blend.
     */
    private static Vector2 tmpPointA = new Vector2();
    private static Vector2 tmpPointB = new Vector2();

    /**
     * Evaluates a cubic without a constant term, then adds the origin. With x coefficients 1, 2, 3
     * at vi, vi+1, vi+2 and t 0.5, x is 0.5 + 0.5 + 0.375 = 1.375 plus ox.
     */
    private void interpolateCubic(float[] p, int vi, float ox, float oy,
            Vector2 q, float scale) {
        float t = scale;
        float t2 = t * t;
        float t3 = t2 * t;
        q.x = p[vi + 2] * t3 + p[vi + 1] * t2 + p[vi + 0] * t + ox;
        q.y = p[vi + 5] * t3 + p[vi + 4] * t2 + p[vi + 3] * t + oy;
    }

    /**
     * Does not grow the array. Callers use it only on argument arrays they built with enough
     * slots.
     */
    private ScriptValue childAt(ScriptValue args, int index) {
        return (ScriptValue) args.getArray().get(index);
    }

    /**
     * Pads the array with empty values up to index, then returns the dereferenced slot. A size of
     * 2 and an index of 5 append four values, so reading any slot also creates it.
     */
    private ScriptValue ensureChild(ScriptValue args, int index) {
        ObjVector vector = args.getArray();
        while (vector.size() <= index) {
            vector.append(new ScriptValue());
        }
        ScriptValue base = (ScriptValue) vector.get(index);
        return base.dereference();
    }

    /**
     * Returns null when the vector is absent, too short, or the slot is empty-typed. The array
     * returned may itself be empty, so callers check its size.
     */
    private ObjVector getNonEmptyVector(ObjVector vector, int index) {
        ObjVector result = null;
        if (vector != null && vector.size() > index) {
            ScriptValue value = ((ScriptValue) vector.get(index));
            if (value != null && value.getType() != 0) {
                result = value.getArray();
            }
        }
        return result;
    }

    /**
     * Script slots: 0 enable flag, 1 font, 2 and 3 actions, 4 value, 5 pipeline script, 6 cached
     * TextLayout.
     */
    private void drawMeshPart(Layer entry, ObjVector framesVector) {
        ScriptValue values = ScriptFunction.fetch(entry.linkIndex,
                framesVector);
        FrameInfo frameInfo = entry.extraInfo;
        // Fetched values whose slot 0 is false hide the layer. Without fetched values, the layer's
        // own transform is used and nothing is hidden.
        if (values != null && values.getType() != 0) {
            if (!ensureChild(values, 0).isTrueBoolean()) {
                return;
            }
        } else {
            values = entry.transform;
        }
        TextLayout layout = (TextLayout) ensureChild(values, 6)
                .getObject();
        if (layout == null) {
            ScriptValue font = ensureChild(values, 1);
            String fontId = (font.getType() == 3) ? font
                    .getString() : frameInfo.secondaryName;
            // imageName is a comma list of integers: "65,66" becomes an array of two numbers and
            // "65" a single number. Non-numeric text throws NumberFormatException.
            String[] charCode = frameInfo.imageName.split(",");
            ScriptValue number = new ScriptValue();
            if (charCode.length > 1) {
                for (int i = 0; i < charCode.length; i++) {
                    number.append(new ScriptValue(Integer
                            .parseInt(charCode[i])));
                }
            } else {
                number.setNumber(Integer.parseInt(charCode[0]));
            }
            layout = new TextLayout(fontId, frameInfo.maskName,
                    number, frameInfo.count, frameInfo.type,
                    frameInfo.alpha, frameInfo.flags,
                    frameInfo.lookupIndex, frameInfo.extra);
            // Caching the layout in slot 6 means it is built only once per values container, and
            // later changes to slots 1 to 3 are not reapplied.
            ensureChild(values, 6).setObject(layout);
            ScriptValue x = ensureChild(values, 2);
            ScriptValue y = ensureChild(values, 3);
            if (y.getType() != 0) {
                layout.setActions(x, y.getString(), null);
            }
        }
        ScriptValue pipeline = ensureChild(values, 5);
        // With no pipeline script the layout renders itself directly and no argument array is
        // built.
        if (pipeline.getType() == 0) {
            layout.render(0, -1, 0, 0);
            return;
        }
        ScriptValue localScriptValue = ensureChild(values, 4);
        // A reused two-slot argument, the slot 4 value followed by the layout, kept on the
        // FrameInfo across draws.
        ScriptValue linkValue = frameInfo.values;
        if (linkValue == null) {
            ObjVector vector = new ObjVector();
            for (int i = 0; i < 2; i++) {
                vector.append(new ScriptValue());
            }
            linkValue = frameInfo.values = new ScriptValue(vector);
        }
        childAt(linkValue, 0).setValue(localScriptValue);
        childAt(linkValue, 1).setObject(layout);
        RenderQueue.renderTexture(pipeline.getString(), linkValue);
    }

    /**
     * Script slots: 0 enable flag, 1 frame source, 2 script argument, 3 pipeline script, 4
     * selection input, 5 render flag, 6 cached Button2, 7 last seen selection.
     */
    private void drawSpritePart(Layer entry, ObjVector framesVector) {
        ScriptValue values = ScriptFunction.fetch(entry.linkIndex,
                framesVector);
        if (values != null && values.getType() != 0) {
            if (!ensureChild(values, 0).isTrueBoolean()) {
                return;
            }
        } else {
            values = entry.transform;
        }
        Button2 sprite = (Button2) ensureChild(values, 6).getObject();
        if (sprite == null) {
            FrameInfo frameInfo = entry.extraInfo;
            // With a mask name the button is built from that sheet and given frames from slot 1.
            // Without one it is built from frameIndex and kind.
            if (frameInfo.maskName != null) {
                ScriptValue localScriptValue = ensureChild(values, 1);
                sprite = new Button2(frameInfo.maskName, 4);
                if (localScriptValue.getType() == 0
                        && frameInfo.secondaryName != null) {
                    localScriptValue
                            .setString(frameInfo.secondaryName);
                }
                drawable.Animation animation;
                ObjVector vector;
                // An array in slot 1 is used as the frame list directly. Any other value is
                // wrapped as a one-entry list whose entry is [true, reference to slot 1].
                if (localScriptValue.getType() == 5) {
                    animation = sprite.getAnimation();
                    vector = localScriptValue.getArray();
                } else {
                    ObjVector subframe = new ObjVector();
                    subframe.append(new ScriptValue(true));
                    ScriptValue src = new ScriptValue();
                    src.setReference(localScriptValue);
                    subframe.append(src);
                    vector = new ObjVector();
                    vector.append(new ScriptValue(subframe));
                    animation = sprite.getAnimation();
                }
                animation.setFrames(vector);
            } else {
                sprite = new Button2(frameInfo.frameIndex, frameInfo.kind, 8);
            }
            ensureChild(values, 6).setObject(sprite);
        }
        ScriptValue localScriptValue = ensureChild(values, 4);
        ScriptValue updated = ensureChild(values, 7);
        // Selection changes only when slot 4 differs from the copy in slot 7. The copy is then
        // updated and the button is selected when the new value is not true.
        if (localScriptValue.equals(updated)) {
        } else {
            updated.setValue(localScriptValue);
            sprite.setSelected(!updated.isTrueBoolean());
        }
        // The touch state is polled before drawing, and the script calls below act on it.
        int state = sprite.pollTouch(RenderQueue.getRenderer().canRun());

        sprite.drawAt(0, 0);

        ScriptValue localScriptValue2 = ensureChild(values, 2);
        ScriptValue pipeline = ensureChild(values, 3);
        ScriptValue render = ensureChild(values, 5);

        // When the render flag is not true, state 3 runs a string pipeline with slot 2, and state
        // 2 clears the active button. Otherwise the pipeline gets the reused array [slot 2,
        // state].
        if (pipeline == null || !render.isTrueBoolean()) {
            if (state == 3 && pipeline.getType() == 3) {
                RenderQueue.renderTexture(pipeline.getString(),
                        localScriptValue2);
            }
            if (state == 2) {
                Button2.clearActive();
            }
        } else {
            FrameInfo localFrameInfo = entry.extraInfo;

            ScriptValue linkValue = localFrameInfo.values;
            if (linkValue == null) {
                ObjVector vector = new ObjVector();
                vector.append(new ScriptValue());
                vector.append(new ScriptValue());
                linkValue = localFrameInfo.values = new ScriptValue(
                        vector);
            }
            childAt(linkValue, 0).setValue(localScriptValue2);
            childAt(linkValue, 1).setNumber(state);
            RenderQueue.renderTexture(pipeline.getString(), linkValue);
        }
    }

    /**
     * Always wraps, whether or not the sequence loops. Arg 750 scales to 7, and frameCount 5 gives
     * 2. Timing records are read five entries apart.
     */
    public Drawable getSecondaryFrame(int frame, int arg) {
        short[] timings = sequences[frame].timings;
        if (timings.length < 1) {
            return Sprite.emptyFrame;
        }
        int adjusted = (int) (arg * 0.010001f);
        int updated = adjusted % sequences[frame].frameCount;
        Drawable result = Sprite.collectEntriesStrided(timings, updated, 5);

        return result;
    }

    /**
     * Shared output of every setTarget call in this class: name, index, args, text and target.
     */
    private static ScriptFunction lookup = new ScriptFunction();

    /**
     * The key is pushed with the name only to obtain the effect and is popped before the effect is
     * drawn.
     */
    private void drawSequenceStep(int name, int localTime, StateKey key,
            int newEffectsFlag, float[] keyframe) {
        key.push(name);

        ParticleEffect effect = ParticleEffect.obtain(key);
        key.pop();

        int target = localTime;
        // The test reads entries 0 and 1 of the layer's key point array, and when it matches an
        // emitter of type 1 receives the effects flag in place of the time.
        if (effect.getEmitterType() == 1 && keyframe[0] == 0
                && keyframe[1] == 2) {
            target = newEffectsFlag;
        }

        RenderQueue.drawObject(effect, target, true);
    }

    /**
     * Resolves the image name through setTarget. It may draw a sheet frame, render a texture, or
     * both.
     */
    private void drawFrameResource(int imageIndex, int frame,
            ObjVector framesVector) {
        ScriptFunction.setTarget(imageNames[imageIndex], frame, framesVector,
                lookup);
        if (lookup.name != null) {
            RenderQueue.drawEffect(SpriteSheet.loadSheet(lookup.name),
                    lookup.index);
        }
        if (lookup.text != null) {
            RenderQueue.renderTexture(lookup.text, lookup.target);
        }
    }

    /**
     * The cache parameter here is a map of loaded sheets and hides the static ResourceCache field.
     * Key frames are stepped 14 floats at a time, and kinds other than 0, 1 and 3 are ignored.
     */
    private void collectKeyResources(HashMap cache, float[] keyframe,
            ObjVector args) {
        for (int i = 0; i < keyframe.length; i += 14) {
            int type = (int) keyframe[i + 1];
            int name = (int) keyframe[i + 2];
            int number = (int) keyframe[i + 3];

            if (type < 0)
                continue;

            switch (type) {
            case 3:
                ScriptFunction.setTarget(imageNames[name], number, args, lookup);
                if (lookup.name != null) {
                    // Each sheet is loaded at most once per map, however many key frames name it.
                    if (!cache.containsKey(lookup.name)) {
                        cache.put(lookup.name, SpriteSheet
                                .loadSheet(lookup.name));
                    }
                }
                break;
            case 1:
                ScriptFunction.setTarget(partNames[name - 1], number, args,
                        lookup);
                if (lookup.name != null) {
                    // Parts recurse into the named animation for just the resolved index. Kind 0
                    // recurses into this animation's own sequence.
                    getAnimation(lookup.name).collectFrameResources(cache,
                            lookup.index, args);
                }
                break;
            case 0:
                collectFrameResources(cache, number, args);
                break;
            }
        }
    }

    /**
     * A frame of -1 collects every sequence, and any other value collects only the matching index.
     * Layers above the quality setting are skipped, as in drawing, and sounds are preloaded per
     * sequence collected.
     */
    public void collectFrameResources(HashMap cache, int frame, ObjVector args) {
        int globalQuality = Settings.getInt("Quality");
        for (int i = 0; i < sequences.length; i++) {
            if (frame == i || frame == -1) {
                Sequence sequence = sequences[i];
                Layer[] layers = sequence.layers;
                for (int index = 0; index < layers.length; index++) {
                    if (layers[index].minQuality > globalQuality) {
                        continue;
                    }

                    float[] sequenceElement = layers[index].keyPoints;
                    collectKeyResources(cache, sequenceElement, args);
                }
                preloadSounds(i);
            }
        }
    }

    /**
     * Pointers hold pairs, and the second of each pair is a sound id, loaded on the sound channel (2).
     */
    private void preloadSounds(int frame) {
        short[] events = sequences[frame].pointers;
        for (int i = 1; i < events.length; i += 2) {
            MusicPlayer.getOrCreate(events[i], 2);
        }
    }

    public boolean isLooping(int frame) {
        return sequences[frame].looping;
    }

    /**
     * Unlike getSecondaryFrame, the time is passed to Sprite.fireEvents without scaling or
     * wrapping, and an empty track fires nothing.
     */
    public void playEvents(int frame, int secondary) {
        short[] events = sequences[frame].pointers;
        if (events.length < 1) {
            return;
        }
        Sprite.fireEvents(events, secondary);
    }

    /**
     * Script slots: 0 enable flag, 1 index or object, 2 argument for the script, 3 script name.
     */
    private void drawImagePart(Layer entry, int localTime, StateKey key,
            int newEffectsFlag, ObjVector framesVector) {
        ScriptValue values = ScriptFunction.fetch(entry.linkIndex,
                framesVector);
        ScriptValue index = null;
        ScriptValue offset = null;
        ScriptValue script = null;
        if (values != null && values.getType() != 0) {
            if (ensureChild(values, 0).isTrueBoolean()) {
                index = ensureChild(values, 1);
                if (index.getType() == 0) {
                    index = null;
                }
                offset = ensureChild(values, 2);
                script = ensureChild(values, 3);
                if (script.getString() == null) {
                    script = null;
                }
            } else {
                return;
            }
        }
        // An object in slot 1 is drawn directly: a Sprite draws itself, and any other object is
        // cast to Image and drawn from its sheet. Values of other non-number types draw nothing.
        if (index != null && index.getType() != 2) {
            if (index.getType() == 4) {
                if (index.getObject() instanceof Sprite) {
                    Sprite sprite = (Sprite) index.getObject();
                    sprite.draw(0, 0, 0);
                    sprite.isFinished();
                } else {
                    Image image = (Image) index.getObject();
                    RenderQueue.drawEffect(SpriteSheet.loadSheet(image.fileName),
                            image.frame);
                }
            }
        } else {
            FrameInfo entryInfo = entry.extraInfo;
            // A number or an absent index draws the layer's own resource, and an index of -1 hides
            // it. frameIndex 1 treats maskName as an animation, and other values treat it as a
            // sprite sheet.
            if (entryInfo.maskName != null
                    && (index == null || index.toInt() != -1)) {
                int current = index != null ? index.toInt()
                        : entryInfo.kind;
                int kind = entryInfo.frameIndex;
                String maskName = entryInfo.maskName;
                if (kind == 1) {
                    Animation animation = getAnimation(maskName);
                    // The nested animation draws with depth 0 and no vectors, so its own links get
                    // no script values.
                    animation.drawFrame(current, localTime, key,
                            newEffectsFlag, 0, null, null, null, null);
                } else {
                    SpriteSheet sheet = SpriteSheet.loadSheet(maskName);
                    RenderQueue.drawEffect(sheet, current);
                }
            }
        }
        // The script runs after any image, with the slot 2 value as its argument.
        if (script != null) {
            RenderQueue.renderTexture(script.getString(), offset);
        }
    }

    private void drawTextPart(Layer entry, ObjVector framesVector) {
        ScriptValue values = ScriptFunction.fetch(entry.linkIndex,
                framesVector);
        boolean isScriptMode = values != null
                && values.getType() != 0;
        ScriptValue textValue = null;
        ScriptValue colorValue = null;
        if (isScriptMode) {
            if (ensureChild(values, 0).isTrueBoolean()) {
                textValue = ensureChild(values, 1);
                colorValue = ensureChild(values, 2);
                // A color is taken only when slot 2 holds a number. Otherwise entryInfo.flags is
                // used.
                if (colorValue.getType() != 2) {
                    colorValue = null;
                }
            } else {
                return;
            }
        }
        FrameInfo entryInfo = entry.extraInfo;
        int textNumber = 0;
        // The default text is secondaryName. A string in slot 1 replaces it, and a number switches
        // to numeric text with no string.
        String text = entryInfo.secondaryName;
        if (textValue != null) {
            if (textValue.getType() == 3) {
                text = textValue.getString();
            }
            if (textValue.getType() == 2) {
                textNumber = textValue.toInt();
                text = null;
            }
        }
        int align = entryInfo.type;
        // Truncation applies only in script mode with a nonzero count, to a width of count + 1.
        if (isScriptMode && entryInfo.count != 0 && text != null) {
            // the truncated text is computed once and kept in slot 5
            ScriptValue key = ensureChild(values, 5);
            if (key.getType() == 0) {
                // The font id is the first character of imageName read as a digit, so "3" gives 3
                // and a null name gives 0.
                int fontId = entryInfo.imageName == null ? 0 : entryInfo.imageName
                        .charAt(0) - '0';
                key.setString(truncateWithEllipsis(fontId, text,
                        entryInfo.alpha, entryInfo.count + 1));
            }
            text = key.getString();
            // The cached string is used as-is on later draws, so changing slot 1 does not
            // retruncate while slot 5 is set.
            textNumber = 0;
        }
        ScriptValue linkValue = entryInfo.values;
        ScriptValue render = null;
        ScriptValue offset = null;
        // Slot 4 names a render script. It gets a reused four-slot value: [offset, image, text or
        // number, align].
        if (isScriptMode) {
            render = ensureChild(values, 4);
            if (render.getType() != 0) {
                if (linkValue == null) {
                    ObjVector vector = new ObjVector();
                    for (int i = 0; i < 4; i++) {
                        vector.append(new ScriptValue());
                    }
                    linkValue = new ScriptValue(vector);
                    // The image is placed in slot 1 only when the layer names a sheet, and it is
                    // kept with the array across draws.
                    if (entryInfo.maskName != null) {
                        boolean custom = entryInfo.kind == 1;
                        Image image = new Image(entryInfo.maskName, custom, 1,
                                entryInfo.fontId);
                        childAt(linkValue, 1).setObject(image);
                    }
                    entryInfo.values = linkValue;
                }
                offset = ensureChild(values, 3);
            }
        }
        // An empty render slot, or none, drops the reused value, so the next draw rebuilds it.
        if (linkValue != null && (render == null || render.getType() == 0)) {
            entryInfo.values = null;
            linkValue = null;
        }
        if (linkValue != null) {
            ScriptValue textSlot = childAt(linkValue, 2);
            if (text != null) {
                textSlot.setString(text);
            } else {
                textSlot.setNumber(textNumber);
            }
            childAt(linkValue, 0).setValue(offset);
            childAt(linkValue, 3).setNumber(align);
        }
        // A sheet name selects sprite-sheet text. Otherwise the text is drawn with a font using
        // the style read from entryInfo.
        if (entryInfo.maskName != null) {
            SpriteSheet sheet = SpriteSheet.loadSheet(entryInfo.maskName);
            if (linkValue == null) {
                RenderQueue.drawTextEffect(sheet, text, textNumber,
                        entryInfo.kind == 1, entryInfo.fontId,
                        align);
            } else {
                RenderQueue
                        .renderTexture(render.getString(), linkValue);
            }
        } else {
            int fontId = entryInfo.imageName == null ? 0 : entryInfo.imageName
                    .charAt(0) - '0';
            int color = (colorValue != null) ? colorValue.toInt() : entryInfo.flags;
            RenderQueue.setTextStyle(entryInfo.alpha, color,
                    entryInfo.lookupIndex, entryInfo.frameIndex == 1,
                    entryInfo.extra);
            // The font is switched only for a positive id and is reset to 0 afterwards, so later
            // text uses the default.
            if (fontId > 0) {
                RenderQueue.setFontId(fontId);
            }
            if (linkValue == null) {
                RenderQueue.drawText(text, textNumber, 0, 0, align);
            } else {
                RenderQueue
                        .renderTexture(render.getString(), linkValue);
            }
            if (fontId > 0) {
                RenderQueue.setFontId(0);
            }
        }
    }

    /**
     * Script slots: 0 enable flag, 1 argument, 2 script. Size is scale times 100, so a scaleX of
     * 2.5 gives a width of 250.
     */
    private void drawNinePanelPart(Layer entry, float scaleX, float scaleY,
            ObjVector framesVector) {
        ScriptValue values = ScriptFunction.fetch(entry.linkIndex,
                framesVector);
        ScriptValue offset = null;
        ScriptValue script = null;
        if (values != null && values.getType() != 0) {
            if (ensureChild(values, 0).isTrueBoolean()) {
                offset = ensureChild(values, 1);
                script = ensureChild(values, 2);
                if (script.getString() == null) {
                    script = null;
                }
            } else {
                return;
            }
        }
        FrameInfo entryInfo = entry.extraInfo;
        int width = (int) (scaleX * 100);
        int height = (int) (scaleY * 100);
        // With a sheet and no script, a kind 50 "drawNinePanel" command is queued carrying the
        // sheet, size, edge type and nesting flag.
        if (entryInfo.maskName != null && script == null) {
            ShaderParams drawParams = RenderQueue.nextCommand();
            drawParams.kind = 50;
            drawParams.target = "drawNinePanel";

            SpriteSheet sheet = SpriteSheet.loadSheet(entryInfo.maskName);

            drawParams.data = sheet;
            drawParams.x = 0;
            drawParams.y = 0;
            drawParams.func = width;
            drawParams.ref = height;
            drawParams.mask = entryInfo.type;
            drawParams.flag = RenderQueue.isNested();
            RenderQueue.queueCommand(drawParams);
        } else {
            // With no sheet and no script there is nothing to draw.
            if (script == null) {
                return;
            }
            // Without a sheet, the script draw is wrapped in a mask rectangle whose Y offset
            // changes sign outside nesting. The mask is cleared afterwards with (0, 0, -1, -1).
            if (entryInfo.maskName == null) {
                RenderQueue
                        .drawMaskRect(SpriteSheet
                                .getEdgeOffset(entryInfo.type, width),
                                RenderQueue.isNested() ? SpriteSheet
                                        .getEdgeOffsetY(entryInfo.type, height)
                                        : -SpriteSheet.getEdgeOffsetY(
                                                entryInfo.type, height),
                                width, height);
            }
            // Reused four-slot argument: argument, mask name, width, height.
            ScriptValue linkValue = entryInfo.values;
            if (linkValue == null) {
                ObjVector vector = new ObjVector();
                for (int i = 0; i < 4; i++) {
                    vector.append(new ScriptValue());
                }
                linkValue = entryInfo.values = new ScriptValue(vector);
            }
            childAt(linkValue, 0).setValue(offset);
            childAt(linkValue, 1).setString(entryInfo.maskName);
            childAt(linkValue, 2).setNumber(width);
            childAt(linkValue, 3).setNumber(height);
            RenderQueue.renderTexture(script.getString(), linkValue);
            if (entryInfo.maskName == null) {
                RenderQueue.drawMaskRect(0, 0, -1, -1);
            }
        }
    }

    /**
     * Expired once a frame has passed since the last getAnimation: lastUsed 100 against a frame
     * count of 101 returns true.
     */
    @Override
    public boolean isExpired() {
        return lastUsed < EngineBase.getFrameCount();
    }

    // truncates a string of text to a given width, ending it with the
    // ellipsis

    private String truncateWithEllipsis(int fontIndex, String orig,
            int fontSize, int maxWidth) {
        // Measures the whole string first. It then adds each char's advance, scaled by fontSize
        // over the font's own size, and keeps chars while the running width stays below maxWidth
        // minus the ellipsis width.
        StringBuffer result = new StringBuffer();
        Font font = Font.getFont(fontIndex);
        // Text that already fits within maxWidth is returned unchanged.
        float textWidth = font.measure(orig, 0, fontSize, true);
        float spaceWidth = maxWidth;
        if (textWidth <= spaceWidth) {
            return (orig);
        }

        float scale = 1.0f * fontSize / font.getSize();
        String ellipsis = Settings.getString("Ellipsis");
        // With maxWidth 50 and an ellipsis 10 wide the limit is 40. Chars 12 wide sum to 12, 24,
        // 36, then 48, so three chars are kept and the ellipsis is appended.
        int limit = (int) (spaceWidth - (font.measure(ellipsis, 0,
                fontSize, true)));
        float width = 0;
        for (int index = 0; index < orig.length(); index++) {
            char ch = orig.charAt(index);
            width += font.charAdvance(ch) * scale;
            if (width < limit) {
                result.append(ch);
            } else {
                result.append(ellipsis);
                break;
            }
        }
        return (result.toString());
    }

    /**
     * The estimate tallied while parsing, and 0 after release.
     */
    @Override
    public int getMemorySize() {
        return memorySize;
    }

    @Override
    public boolean equals(Object obj) {
        // Expects a String path rather than an Animation.
        return path.equals(obj);
    }

    /**
     * Drops the parsed data and returns its budget. drawFrame then returns early, but the other
     * public methods index sequences and must not be called after this.
     */
    @Override
    public void release() {
        imageNames = null;
        partNames = null;
        sequences = null;
        MemoryBudget.restore(memorySize);
        // Zeroing the size keeps a repeated release from restoring the budget twice.
        memorySize = 0;
    }

    /**
     * Hashes the path, matching equals, so a path string and its animation give the same hash.
     */
    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
