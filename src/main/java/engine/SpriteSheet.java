/*
 * Loads a packed sprite image resource and draws its frames, nine-slice rectangles, glyph strings
 * and nested part compositions through AdaGL. loadSheet finds or creates a sheet through
 * VideoMemory; the constructor parses only the header and frame tables, and the first draw or
 * render call streams the gzip pixel block into VideoMemory.buffer and turns it into a colour
 * texture plus an optional mask texture. Meshes are written into the shared static vertexBuffer,
 * uploaded, and kept in a per-sheet cache of int arrays. release returns memory accounting and
 * queues the sheet; disposeAll later deletes its GL objects with a context.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.CacheEntry;
import common.Checksum;
import common.RenderBatch;
import common.VertexSource;

import core.HashMap;
import core.ObjVector;

import shader.BaseShader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class SpriteSheet implements VertexSource, CacheEntry {

    /**
     * Sheets passed to release wait here until disposeAll runs with a GL context; every access
     * locks on this queue.
     */
    private static ObjVector releaseQueue = new ObjVector();

    /**
     * Scratch space shared by all sheets: each builder clears it, writes vertices of four floats
     * (16 bytes), flips it and uploads it. 16384 bytes hold 1024 vertices, e.g. 256 frames of four
     * vertices in buildQuadBuffer.
     */
    private static ByteBuffer vertexBuffer = Checksum.allocateBuffer(16384);
    /**
     * Chunk buffer for the gzip reads in loadPixels.
     */
    private static byte[] readBuffer = new byte[16384];

    /**
     * Receives the generated id from genBuffers or genTextures; only slot 0 is used.
     */
    private static int[] tempIds = new int[2];
    /**
     * Reused for cache lookups so a hit allocates nothing; entries are stored under fresh CacheKey
     * instances, because a stored key changed later by withCode or withName would no longer match
     * its map slot.
     */
    private static CacheKey lookupKey = new CacheKey();
    /** Pairs of x and y indices into quadCoords and quadUvs: two triangles per cell of a 3x3 grid. */
    private static int[] quadIndices = new int[108];
    /**
     * Indices 0-3 hold the four x grid lines of the nine-slice and 4-7 the four y grid lines;
     * quadUvs holds the matching texture coordinates, so one index addresses both arrays.
     */
    private static float[] quadCoords = new float[8];
    private static float[] quadUvs = new float[8];
    /**
     * Created lazily by getCached. Each value is int[5]: buffer id, vertex count, pixel width,
     * pixel height, and a vertex array id (0 as built here).
     */
    private HashMap vaoCache;
    private int vertexBufferId;
    private int indexBufferId;
    /**
     * Estimated GPU bytes reported by getMemorySize: 48 bytes per frame plus the image estimate
     * from the constructor.
     */
    private int sizeBytes;
    private int width;
    private int height;
    /**
     * Byte position where the pixel block starts, measured by the constructor so loadPixels can
     * skip straight to it.
     */
    private int dataOffset;
    private String path;
    private int textureId;
    private int maskTextureId;
    /**
     * Bytes of float tables reserved from MemoryBudget; release returns the same amount.
     */
    private int memoryBytes;
    private boolean clampEdge;
    private boolean compressed;
    private boolean scaled;
    private boolean hasMask;

    /**
     * Frame count at the last loadSheet call; isExpired compares it with the current frame count.
     */
    private int lastUsed;

    /**
     * Six floats per frame: left, top, right and bottom texture coordinates, then width and height
     * in pixels.
     */
    private float[] frameRects;
    /**
     * Six values per frame:
     * frameInfo[0] - start offset in frameParts
     * frameInfo[3] - width
     * frameInfo[4] - offset y
     * frameInfo[5] - part count
     */
    private float[] frameInfo;
    /**
     * Seven floats per part: image, x, y, scale x, scale y, rotation, alpha. A negative image
     * refers to frameInfo entry -image-1 instead of a frame.
     */
    private float[] frameParts;

    /**
     * Key for vaoCache. With a name it matches only on the name; without one it matches on size
     * and flag, and the hash is the size itself.
     */
    private static class CacheKey {

        public String name;
        public int size;
        public boolean flag;

        @Override
        public boolean equals(Object obj) {
            CacheKey ref = (CacheKey) obj;
            if (name != null) {
                return name.equals(ref.name);
            } else if (size != ref.size) {
                return false;
            } else if (flag != ref.flag) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : size;
        }

        /**
         * Clears the name so a key last used by withName compares by code again.
         */
        public CacheKey withCode(int code, boolean flag) {
            this.size = code;
            this.flag = flag;
            this.name = null;
            return this;
        }

        /**
         * Leaves size and flag as they were; equals and hashCode ignore them while a name is set.
         */
        public CacheKey withName(String key) {
            this.name = key;
            return this;
        }
    }

    static {
        // For each of the nine cells, two triangles as six (x, y) index pairs: x uses col and
        // col+1 (0-3), y uses row+4 and row+5 (4-7). Row 0, col 0 gives
        // (0,4),(0,5),(1,4),(1,4),(0,5),(1,5); nine cells by twelve entries fill all 108.
        int off = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int top = row + 4;
                int bottom = row + 5;
                quadIndices[off++] = col;
                quadIndices[off++] = top;
                quadIndices[off++] = col;
                quadIndices[off++] = bottom;
                quadIndices[off++] = col + 1;
                quadIndices[off++] = top;
                quadIndices[off++] = col + 1;
                quadIndices[off++] = top;
                quadIndices[off++] = col;
                quadIndices[off++] = bottom;
                quadIndices[off++] = col + 1;
                quadIndices[off++] = bottom;
            }
        }
    }

    private SpriteSheet(String path) {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)));
            MemoryBudget.tryReserve(4096);
            // Taken before any read so that at the end, size minus the remaining available count
            // gives the header length kept in dataOffset.
            int size = input.available();
            int version = input.readInt();
            // Only format 110 is accepted; the throw is caught below and rethrown as "Don't load
            // image".
            if (version != 110) {
                throw new EngineException("Image version error " + path);
            }
            input.skipBytes(17);
            compressed = input.readBoolean();
            scaled = input.readBoolean();
            clampEdge = input.readBoolean();
            hasMask = input.readBoolean();
            short frameCount = input.readShort();
            short infoCount = input.readShort();
            short partCount = input.readShort();
            // Each float is counted as 4 bytes in memoryBytes, e.g. 10 frames give 60 floats and
            // 240 bytes.
            int frameValues = frameCount * 6;
            int infoValues = infoCount * 6;
            int partValues = partCount * 7;
            memoryBytes += frameValues * 4;
            memoryBytes += infoValues * 4;
            memoryBytes += partValues * 4;
            frameRects = new float[frameValues];
            for (int i = 0; i < frameCount; i++) {
                int base = i * 6;
                frameRects[base + 0] = input.readFloat();
                frameRects[base + 1] = input.readFloat();
                frameRects[base + 2] = input.readFloat();
                frameRects[base + 3] = input.readFloat();
                frameRects[base + 4] = input.readFloat();
                frameRects[base + 5] = input.readFloat();
            }
            frameInfo = new float[infoValues];
            for (int i = 0; i < infoCount; i++) {
                int base = i * 6;
                frameInfo[base + 0] = input.readFloat();
                frameInfo[base + 1] = input.readFloat();
                frameInfo[base + 2] = input.readFloat();
                frameInfo[base + 3] = input.readFloat();
                frameInfo[base + 4] = input.readFloat();
                frameInfo[base + 5] = input.readFloat();
            }
            frameParts = new float[partValues];
            for (int i = 0; i < partCount; i++) {
                int base = i * 7;
                frameParts[base + 0] = input.readFloat();
                frameParts[base + 1] = input.readFloat();
                frameParts[base + 2] = input.readFloat();
                frameParts[base + 3] = input.readFloat();
                frameParts[base + 4] = input.readFloat();
                frameParts[base + 5] = input.readFloat();
                frameParts[base + 6] = input.readFloat();
            }
            int totalSize = frameRects.length / 6;
            int vertexSize = totalSize * 48;
            sizeBytes += vertexSize;
            width = input.readInt();
            height = input.readInt();
            // Mirrors what createTexture uploads. Uncompressed 256x256 with a mask: 3 colour bytes
            // plus 1 mask byte per pixel gives 262144; compressed without a mask gives half a byte
            // per pixel, 32768.
            int imageSize;
            if (compressed) {
                imageSize = width * height / (hasMask ? 1 : 2);
            } else {
                imageSize = width * height * (hasMask ? 4 : 3);
            }
            // Adds 35%: 262144 * 135 / 100 = 353894 with integer division.
            if (scaled) {
                imageSize = imageSize * 135 / 100;
            }
            sizeBytes += imageSize;
            dataOffset = size - input.available();
            input.close();
            this.path = path;
            // Reserved only once parsing succeeded; release restores it.
            MemoryBudget.reserve(memoryBytes);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            if (input != null) try { input.close(); } catch (Exception closing) { }
            throw new EngineException("Don't load image " + path);
        }
    }

    /**
     * Horizontal shift for an align code: 1, 8 and 5 centre (width 100 gives -50), 2, 3 and 4
     * shift by the full width, any other code gives 0.
     */
    public static float getEdgeOffset(int align, float width) {
        if (align == 1 || align == 8 || align == 5) {
            return -width / 2.0f;
        } else if (align == 2 || align == 3 || align == 4) {
            return -width;
        }
        return 0;
    }

    /**
     * Uploads buffer.limit() bytes, so the caller must flip the buffer first; the new buffer stays
     * bound and its id is returned.
     */
    public static int uploadVertexBuffer(AdaGL context, int type, ByteBuffer buffer) {
        context.genBuffers(1, tempIds, 0);
        context.bindBuffer(type, tempIds[0]);
        context.bufferData(type, buffer.limit(), buffer, AdaGL.AGL_STATIC_DRAW);
        return tempIds[0];
    }

    /**
     * Reads pixels from the current position of VideoMemory.buffer and moves the position past
     * what it used, so a colour call followed by a mask call takes consecutive planes: for 256x256
     * uncompressed, 196608 bytes then 65536. The previously bound texture is rebound before
     * returning.
     */
    private int createTexture(AdaGL context, boolean mask) {
        int wrap = AdaGL.AGL_CLAMP_TO_EDGE;
        if (!clampEdge) {
            wrap = AdaGL.AGL_REPEAT;
        }
        context.genTextures(1, tempIds, 0);
        int before = context.bindTexture(AdaGL.AGL_TEXTURE_2D, tempIds[0]);
        context.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MIN_FILTER, AdaGL.AGL_LINEAR);
        context.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MAG_FILTER, AdaGL.AGL_LINEAR);
        context.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_S, wrap);
        context.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_T, wrap);
        int pos = VideoMemory.buffer.position();
        if (compressed) {
            context.compressedTexImage2D(AdaGL.AGL_TEXTURE_2D, 0, AdaGL.AGL_ETC1_RGB8_OES, width, height, 0, width * height / 2, VideoMemory.buffer);
            pos += width * height / 2;
        } else {
            int type = mask ? AdaGL.AGL_LUMINANCE : AdaGL.AGL_RGB;
            context.texImage2D(AdaGL.AGL_TEXTURE_2D, 0, type, width, height, 0, type, AdaGL.AGL_UNSIGNED_BYTE, VideoMemory.buffer);
            pos += width * height * (mask ? 1 : 3);
        }
        ((Buffer) VideoMemory.buffer).position(pos);
        context.bindTexture(AdaGL.AGL_TEXTURE_2D, before);
        return tempIds[0];
    }

    /**
     * VideoMemory.touch finds an existing sheet by its path string, which works because equals and
     * hashCode compare path hashes; a new sheet is tracked. Every call refreshes lastUsed so the
     * sheet is not expired this frame.
     */
    public static SpriteSheet loadSheet(String path) {
        SpriteSheet sheet = (SpriteSheet) VideoMemory.touch(path);
        if (sheet == null) {
            sheet = new SpriteSheet(path);
            VideoMemory.track(sheet);
        }
        sheet.lastUsed = EngineBase.getFrameCount();
        return sheet;
    }

    /**
     * Draws a cached mesh from one of the build methods: slot 0 is the buffer, slot 4 the vertex
     * array, slot 1 the vertex count. Textures are created on first use.
     */
    private void drawQuads(AdaGL context, int[] array) {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();
        if (textureId == 0) {
            initTextures(context);
        }
        batch.vertexBuffer = array[0];
        batch.vertexArray = array[4];
        batch.texture = textureId;
        batch.maskTexture = maskTextureId;
        batch.count = array[1];
        shader.drawMesh(context, batch);
    }

    /**
     * Stretches the sheet into a width by height nine-slice, reading frame 0's first four values
     * as split fractions. Texture 64 wide, x=0.25, u=0.75, width 200 gives columns 0, 16, 184, 200
     * with UVs 0, 0.25, 0.75, 1, so the borders keep their pixel size. The key packs
     * width<<16|height, e.g. 200x50 is 13107250.
     */
    private int[] buildRectBuffer(AdaGL context, int width, int height) {
        CacheKey cache = lookupKey.withCode(width << 16 | height, false);
        int[] array = (int[]) getCached(cache);
        if (array != null) {
            return array;
        }
        float x = frameRects[0];
        float y = frameRects[1];
        float u = frameRects[2];
        float v = frameRects[3];
        float texWidth = this.width;
        float texHeight = this.height;
        quadCoords[0] = 0.0f;
        quadCoords[1] = x * texWidth;
        quadCoords[2] = width - texWidth * (1.0f - u);
        quadCoords[3] = width;
        quadCoords[4] = 0.0f;
        quadCoords[5] = y * texHeight;
        quadCoords[6] = height - texHeight * (1.0f - v);
        quadCoords[7] = height;
        quadUvs[0] = 0.0f;
        quadUvs[1] = x;
        quadUvs[2] = u;
        quadUvs[3] = 1.0f;
        quadUvs[4] = 0.0f;
        quadUvs[5] = y;
        quadUvs[6] = v;
        quadUvs[7] = 1.0f;
        ((Buffer) vertexBuffer).clear();
        // Each index pair becomes one vertex of position x, position y, u, v; 54 vertices, 864
        // bytes.
        for (int row = 0; row < quadIndices.length; row += 2) {
            int xIdx = quadIndices[row + 0];
            int yIdx = quadIndices[row + 1];
            vertexBuffer.putFloat(quadCoords[xIdx]);
            vertexBuffer.putFloat(quadCoords[yIdx]);
            vertexBuffer.putFloat(quadUvs[xIdx]);
            vertexBuffer.putFloat(quadUvs[yIdx]);
        }
        ((Buffer) vertexBuffer).flip();
        return cacheBuffer(context, new CacheKey().withCode(width << 16 | height, false), 9, width, height);
    }

    /**
     * Builds a glyph string for a number: the length is read from chars[0] and the digits from
     * chars[2] onward, each mapped to frame char - 48. A negative number, or code, adds a leading
     * glyph in chars[1], frame 11 when negative (even with code) and 10 otherwise.
     */
    private int[] buildNumberBuffer(AdaGL context, int number, boolean code, int extra) {
        int[] cached = (int[]) getCached(lookupKey.withCode(number, code));
        if (cached != null) {
            return cached;
        }
        char[] chars = Checksum.toDigits(number);
        int len = chars[0];
        int startIdx = 2;
        if (code || number < 0) {
            chars[startIdx - 1] = (char) (48 + (number < 0 ? 11 : 10));
            len++;
            startIdx = 1;
        }
        // Height comes from the offset y of frameInfo entry 0, not from the glyphs.
        int height = (int) getFrameOffsetY(0);
        ((Buffer) vertexBuffer).clear();
        int width = 0;
        for (int index = 0; index < len; index++) {
            int value = chars[index + startIdx] - 48;
            float curwid = width;
            // extra is added after every glyph except the first: three glyphs 10 wide with extra 2
            // give 34.
            width = (int) (curwid + appendGlyph(value, curwid));
            if (index > 0) {
                width += extra;
            }
        }
        ((Buffer) vertexBuffer).flip();
        return cacheBuffer(context, new CacheKey().withCode(number, code), len, width, height);
    }

    /**
     * count is glyphs or cells at six vertices each, so nine cells give 54.
     */
    private int[] cacheBuffer(AdaGL context, CacheKey key, int count, int width, int height) {
        int[] data = new int[]{uploadVertexBuffer(context, AdaGL.AGL_ARRAY_BUFFER, vertexBuffer), count * 6, width, height, 0};
        vaoCache.put(key, data);
        return data;
    }

    /**
     * Maps each character to frame char - 48, minus a further 39 above 11: '7' gives frame 7, 'a'
     * gives 49 - 39 = 10. Width and height follow the same rules as buildNumberBuffer.
     */
    private int[] buildTextBuffer(AdaGL context, String text, int extra) {
        int[] array = (int[]) getCached(lookupKey.withName(text));
        if (array != null) {
            return array;
        }
        int length = text.length();
        int height = (int) getFrameOffsetY(0);
        ((Buffer) vertexBuffer).clear();
        int width = 0;
        for (int index = 0; index < length; index++) {
            int value = text.charAt(index) - 48;
            if (value > 11) {
                value -= 39;
            }
            float curwid = width;
            width = (int) (curwid + appendGlyph(value, curwid));
            if (index > 0) {
                width += extra;
            }
        }
        ((Buffer) vertexBuffer).flip();
        return cacheBuffer(context, new CacheKey().withName(text), length, width, height);
    }

    /**
     * Creates the cache on first use with 128 slots.
     */
    private int[] getCached(CacheKey key) {
        if (vaoCache == null) {
            vaoCache = new HashMap(128);
        }
        return (int[]) vaoCache.get(key);
    }

    /**
     * Vertical shift for an align code: 7, 8 and 3 centre, 6, 5 and 4 shift by the full height,
     * others give 0.
     */
    public static float getEdgeOffsetY(int align, float height) {
        if (align == 7 || align == 8 || align == 3) {
            return -height / 2.0f;
        } else if (align == 6 || align == 5 || align == 4) {
            return -height;
        }
        return 0;
    }

    /**
     * Appends two triangles (six vertices, 96 bytes) for frame index, from x to x plus its width
     * and from 0 to its height, and returns the width so the caller can advance.
     */
    private float appendGlyph(int index, float x) {
        index *= 6;
        float left = frameRects[index + 0];
        float top = frameRects[index + 1];
        float right = frameRects[index + 2];
        float bottom = frameRects[index + 3];
        float width = frameRects[index + 4];
        float height = frameRects[index + 5];
        float end = x + width;
        ByteBuffer buf = vertexBuffer;
        buf.putFloat(x);
        buf.putFloat(0);
        buf.putFloat(left);
        buf.putFloat(top);
        buf.putFloat(x);
        buf.putFloat(height);
        buf.putFloat(left);
        buf.putFloat(bottom);
        buf.putFloat(end);
        buf.putFloat(height);
        buf.putFloat(right);
        buf.putFloat(bottom);
        buf.putFloat(end);
        buf.putFloat(height);
        buf.putFloat(right);
        buf.putFloat(bottom);
        buf.putFloat(end);
        buf.putFloat(0);
        buf.putFloat(right);
        buf.putFloat(top);
        buf.putFloat(x);
        buf.putFloat(0);
        buf.putFloat(left);
        buf.putFloat(top);
        return width;
    }

    /**
     * Reopens the resource, skips the header, reads the unpacked length and gunzips in chunks of
     * at most 16384 bytes into VideoMemory.buffer. A length of 40000 asks for 16384, 16384, then
     * 7232, if each read is full; a read of zero or less ends early. The flip leaves the buffer
     * ready for createTexture.
     */
    private void loadPixels() {
        DataInputStream input = null;
        try {
            int maxSize;
            input = new DataInputStream(AdaIO.getResourceContent(path));
            input.skipBytes(dataOffset);
            ((Buffer) VideoMemory.buffer).clear();
            int remaining = input.readInt();
            maxSize = Math.min(readBuffer.length, remaining);
            GZIPInputStream gzip = new GZIPInputStream(input);
            int bytesRead;
            do {
                bytesRead = gzip.read(readBuffer, 0, maxSize);
                if (bytesRead <= 0) {
                    break;
                }
                VideoMemory.buffer.put(readBuffer, 0, bytesRead);
                maxSize = Math.min(readBuffer.length, remaining -= bytesRead);
            } while (maxSize >= 1);
            gzip.close();
            ((Buffer) VideoMemory.buffer).flip();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // Closing input also closes the resource under the gzip stream.
            if (input != null) try { input.close(); } catch (Exception closing) { }
            throw new EngineException("Don't load image " + path);
        }
    }

    /**
     * Must run with a live GL context; frees each queued sheet's GL objects, then empties the
     * queue.
     */
    public static void disposeAll(AdaGL context) {
        synchronized (releaseQueue) {
            for (int i = 0; i < releaseQueue.size(); i++) {
                SpriteSheet sheet = (SpriteSheet) releaseQueue.get(i);
                sheet.releaseGl(context);
            }
            releaseQueue.clear();
        }
    }

    public static void recycleAll(AdaGL context) {
        SpriteSheet.disposeAll(context);
    }

    /**
     * Order matters: loadPixels fills the shared buffer, the colour texture consumes the first
     * plane, and the mask, only when present, consumes the next.
     */
    private void initTextures(AdaGL context) {
        RenderQueue.markInitialized();
        loadPixels();
        textureId = createTexture(context, false);
        if (hasMask) {
            maskTextureId = createTexture(context, true);
        }
    }

    /**
     * Four vertices per frame in frame order, so frame f starts at vertex f*4 as drawFrame
     * expects. Returns without uploading once releaseGl has cleared the tables.
     */
    private void buildQuadBuffer(AdaGL context) {
        if (frameRects == null || frameInfo == null) {
            return;
        }
        ((Buffer) vertexBuffer).clear();
        for (int i = 0; i < frameRects.length; i += 6) {
            float x = frameRects[i + 0];
            float y = frameRects[i + 1];
            float u = frameRects[i + 2];
            float v = frameRects[i + 3];
            float cw = frameRects[i + 4];
            float ch = frameRects[i + 5];
            vertexBuffer.putFloat(0.0f);
            vertexBuffer.putFloat(0.0f);
            vertexBuffer.putFloat(x);
            vertexBuffer.putFloat(y);
            vertexBuffer.putFloat(0.0f);
            vertexBuffer.putFloat(ch);
            vertexBuffer.putFloat(x);
            vertexBuffer.putFloat(v);
            vertexBuffer.putFloat(cw);
            vertexBuffer.putFloat(ch);
            vertexBuffer.putFloat(u);
            vertexBuffer.putFloat(v);
            vertexBuffer.putFloat(cw);
            vertexBuffer.putFloat(0.0f);
            vertexBuffer.putFloat(u);
            vertexBuffer.putFloat(y);
        }
        ((Buffer) vertexBuffer).flip();
        vertexBufferId = uploadVertexBuffer(context, AdaGL.AGL_ARRAY_BUFFER, vertexBuffer);
    }

    /**
     * Each cached entry holds its vertex array at index 4 and its buffer at index 0.
     */
    private void deleteVaos(AdaGL context) {
        HashMap.Iterator it = this.vaoCache.values();
        while (it.hasNext()) {
            int[] values = (int[]) it.next();
            context.deleteVertexArrays(1, values, 4);
            context.deleteBuffers(1, values, 0);
        }
        this.vaoCache.clear();
    }

    /**
     * Deletes both textures, the vertex array held in indexBufferId and the quad buffer, plus
     * every cached mesh; the cleared tables make the draw methods that check them return early.
     */
    private void releaseGl(AdaGL context) {
        context.deleteTextures(2, new int[]{textureId, maskTextureId}, 0);
        int[] buffers = {vertexBufferId, indexBufferId};
        context.deleteVertexArrays(1, buffers, 1);
        context.deleteBuffers(1, buffers, 0);
        if (vaoCache != null) {
            deleteVaos(context);
        }
        maskTextureId = textureId = 0;
        vertexBufferId = 0;
        frameInfo = frameRects = null;
        frameParts = null;
    }

    /** Get width of frame. */
    public float getFrameRectWidth(int frame) {
        // Width of a frame from frameRects; 0 after release.
        return frameRects != null ? frameRects[frame * 6 + 4] : 0;
    }

    public int getFrameCount() {
        return frameRects.length / 6;
    }

    /**
     * Creates the textures on first request, then returns the colour texture id.
     */
    @Override
    public int getVboId(AdaGL context) {
        if (textureId == 0) {
            initTextures(context);
        }
        return textureId;
    }

    /**
     * Queued through RenderQueue, and only while it is active; the view is pushed and translated
     * only for a non-zero offset.
     */
    public void drawAt(int frame, float dx, float dy) {
        if (!RenderQueue.isActive()) {
            return;
        }
        boolean moved = dx != 0.0f || dy != 0.0f;
        if (moved) {
            RenderQueue.pushMatrix();
            RenderQueue.translateView(dx, dy, 0.0f);
        }
        RenderQueue.drawEffect(this, frame);
        if (moved) {
            RenderQueue.popMatrix();
        }
    }

    /** Get frame from image.
     * @param index The index of that frame.
     * @param frame The 6 elements array. */
    public void getFrameRect(int index, float[] frame) {
        // Copies the frame's six frameRects values into frame.
        index *= 6;
        for (int i = 0; i < 6; i++) {
            frame[i] = frameRects[index + i];
        }
    }

    /**
     * Draws the nine-slice at the requested size. Width shifts x by getEdgeOffset; the vertical
     * shift is added with its sign reversed unless mirrored, e.g. align 8, height 50 gives dy -25,
     * so y += 25, or y -= 25 when mirrored.
     */
    public void drawRotated(AdaGL context, float x, float y, int width, int height, int align, boolean mirrored) {
        if (frameRects == null) {
            return;
        }
        int[] array = buildRectBuffer(context, width, height);
        x += getEdgeOffset(align, width);
        float dy = getEdgeOffsetY(align, height);
        y += !mirrored ? -dy : dy;
        if (x != 0 || y != 0) {
            context.translate(x, y, 0);
        }
        drawQuads(context, array);
    }

    /** Render parts to context.
     * @param index The index of frame. */
    public void drawParts(AdaGL context, int index) {
        if (frameInfo == null) {
            return;
        }
        index *= 6;
        if (index >= frameInfo.length) {
            return;
        }
        // frameInfo gives the part range: start offset in frameParts and count; three parts
        // starting at 14 cover floats 14 to 34.
        int startIdx = (int) frameInfo[index];
        int endIdx = (int) (startIdx + frameInfo[index + 5] * 7);
        for (int i = startIdx; i < endIdx; i += 7) {
            int image = (int) frameParts[i + 0];
            int tx = (int) frameParts[i + 1];
            int ty = (int) frameParts[i + 2];
            float rotation = frameParts[i + 5];
            float scalex = frameParts[i + 3];
            float scaley = frameParts[i + 4];
            float alpha = frameParts[i + 6];
            float origin = context.getColor()[3];
            // Parts are skipped when their alpha or the current alpha is below about 0.01.
            if (alpha < 0.010001f || origin < 0.010001f) {
                continue;
            }
            if (alpha < 1) {
                context.setAlpha(alpha * origin);
            }
            context.pushMatrix();
            if (tx != 0 || ty != 0) {
                context.translate(tx, ty, 0);
            }
            if (rotation != 0) {
                context.rotate(rotation, 0, 0, 1);
            }
            if (scalex != 1 || scaley != 1) {
                context.scale(scalex, scaley, 1);
            }
            if (image < 0) {
                // A nested entry: -1 draws frameInfo entry 0, -3 draws entry 2, inside this part's
                // transform.
                drawParts(context, -image - 1);
            } else {
                drawFrame(context, image);
            }
            // Restores the alpha read before this part, so the scale applies to one part only.
            if (alpha < 1) {
                context.setAlpha(origin);
            }
            context.popMatrix();
        }
    }

    /**
     * Text wins when not null; otherwise value is drawn as a number. The cached width and height
     * feed the alignment shift.
     */
    public void drawText(AdaGL context, String text, int value, boolean code, int extra, int align) {
        if (frameRects == null) {
            return;
        }
        int[] array = null;
        if (text != null) {
            array = buildTextBuffer(context, text, extra);
        } else {
            array = buildNumberBuffer(context, value, code, extra);
        }
        float dx = getEdgeOffset(align, array[2]);
        float dy = getEdgeOffsetY(align, array[3]);
        if (dx != 0 || dy != 0) {
            context.translate(dx, dy, 0);
        }
        drawQuads(context, array);
    }

    public void drawScaledText(String text, int value, boolean code, float scale, int align, float dx, float dy, int extra) {
        if (!RenderQueue.isActive()) {
            return;
        }
        // Scaling follows the translation, so dx and dy are in unscaled units and the text scales
        // about the moved origin.
        boolean moved = dx != 0.0f || dy != 0.0f || scale != 1;
        if (moved) {
            RenderQueue.pushMatrix();
            RenderQueue.translateView(dx, dy, 0.0f);
            RenderQueue.scaleView(scale, scale, 1.0f);
        }
        RenderQueue.drawTextEffect(this, text, value, code, align, extra);
        if (moved) {
            RenderQueue.popMatrix();
        }
    }

    /** Get height of frame. */
    public float getFrameRectHeight(int frame) {
        // Height of a frame from frameRects; 0 after release.
        return frameRects != null ? frameRects[frame * 6 + 5] : 0;
    }

    @Override
    public int getFallbackVboId(AdaGL context) {
        // Creates the textures on first request; returns 0 when the sheet has no mask.
        if (textureId == 0) {
            initTextures(context);
        }
        return maskTextureId;
    }

    /** Get offset y of frame.
     * @param frame The index of frame. */
    public float getFrameOffsetY(int frame) {
        // Offset y of a frameInfo entry; 0 when frameInfo is null.
        return frameInfo != null ? frameInfo[frame * 6 + 4] : 0;
    }

    /**
     * Draws one frame from the shared quad buffer, building textures and the buffer on first use;
     * the sheet's pixel width and height go to the shader in tint[0] and tint[1].
     */
    public void drawFrame(AdaGL context, int frame) {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();
        if (textureId == 0) {
            initTextures(context);
        }
        if (vertexBufferId == 0) {
            buildQuadBuffer(context);
        }
        batch.texture = textureId;
        batch.maskTexture = maskTextureId;
        batch.vertexBuffer = vertexBufferId;
        batch.vertexArray = indexBufferId;
        batch.first = frame * 4;
        batch.tint[0] = width;
        batch.tint[1] = height;
        shader.drawSprite(context, batch);
    }

    public boolean hasMaskLayer() {
        return hasMask;
    }

    public float getFrameWidth(int index) {
        // Width stored in the frameInfo entry; 0 when frameInfo is null.
        return frameInfo != null ? frameInfo[index * 6 + 3] : 0;
    }

    /**
     * Uploads textures and the quad buffer together if the textures are missing; when a draw call
     * made the textures first, drawFrame builds the quad buffer itself.
     */
    @Override
    public void render(AdaGL context) {
        if (textureId == 0) {
            initTextures(context);
            buildQuadBuffer(context);
        }
    }

    @Override
    public int getMemorySize() {
        return sizeBytes;
    }

    @Override
    public boolean isExpired() {
        // True once a frame has passed without loadSheet for this path.
        return lastUsed < EngineBase.getFrameCount();
    }

    @Override
    public boolean equals(Object obj) {
        // The argument must be a String path; two paths match when their hash codes are equal.
        String ref = (String) obj;
        return path.hashCode() == ref.hashCode();
    }

    @Override
    public void release() {
        // Returns the reserved table bytes and reports zero size, but the GL objects stay until
        // disposeAll drains the queue.
        MemoryBudget.restore(memoryBytes);
        memoryBytes = 0;
        sizeBytes = 0;
        synchronized (SpriteSheet.releaseQueue) {
            releaseQueue.append(this);
        }
    }

    @Override
    public int hashCode() {
        // Same value as the path string's own hash, so VideoMemory lookups by path land on this
        // sheet.
        return path.hashCode();
    }
}
