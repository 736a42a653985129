/*
 * Draws text by rendering each character into a fixed-size tile of one shared GL alpha texture and
 * building a vertex buffer per string that maps quads onto those tiles. Glyph metrics come from a
 * .def resource, where rangeArray maps character ranges to entries of dataArray. getTile keeps
 * tiles in a most-recent-first linked list indexed by charMap, with a stack of free tile ids. When
 * every tile is in use it evicts a quarter and sets clear, since cached string buffers may then
 * point at reused tiles. getDrawData caches buffers in strMap, and checkStrMap frees them all once
 * clear is set.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES31;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public final class AdaTTF {
    /**
     * Triples of (low, high exclusive, base); getData uses them to find a character's entry in
     * dataArray, whose entry 0 is the fallback.
     */
    private int[] rangeArray;
    private Data[] dataArray;

    /**
     * Tile height in pixels; tileWidth is the same rounded up to a multiple of 4, e.g. size 21
     * gives fontSize 25 and tileWidth 28.
     */
    private int fontSize;
    private float hgap;
    private float vgap;
    /**
     * strBuffer is the glyph budget for cached strings; curBuffer counts glyphs buffered since the
     * last clear.
     */
    private int strBuffer;
    private int curBuffer;

    /**
     * limit is the tile count; free is a stack of unused tile ids with top as its current size.
     */
    private int limit;
    private int top;
    private int[] free;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private char[] charBuffer = new char[1];

    /**
     * Holds one tile's alpha bytes, and pixels one tile row, so a tile can be at most 64 pixels
     * wide and 4096 pixels in area.
     */
    private static ByteBuffer buffer = ByteBuffer.allocate(4096);
    private static int[] pixels = new int[64];

    /**
     * Shared by all instances: vcBuf is grown by bufferStr as needed, and resetBuffer's zeros wipe
     * the tile bitmap to transparent.
     */
    private static ByteBuffer vcBuf = getNativeByteBuffer(24576);
    private static int[] resetBuffer = new int[4096];
    private static int[] genBuffer = new int[1];

    private int tileWidth;
    private int textureID;
    /**
     * For tile id n, [n*2] and [n*2+1] hold its left and top as fractions of the texture size.
     */
    private float[] textureData;
    private boolean clear;

    private int sourceW;
    private int sourceH;

    private HashMap<CharKey, Node> charMap = new HashMap<>();
    private Node head, tail;
    private CharKey key = new CharKey();

    /**
     * Keyed by String for strings and by CharKey for single characters; each value is {textureID,
     * vbo, vertex count, width*100, line height, 0}.
     */
    private HashMap<Object, int[]> strMap = new HashMap<>();

    /**
     * Throws a RuntimeException if the metrics can't be read. E.g. a 512x512 source with fontSize
     * and tileWidth 24 gives 21*21 = 441 tiles.
     */
    public AdaTTF(int src, int size, int sourceW, int sourceH, int strBuffer, float hgap, float vgap) {
        Typeface face = Typeface.createFromAsset(AdaIO.getContext().getAssets(), "font" + src + ".bin");
        try {
            DataInputStream dis = new DataInputStream(AdaIO.getResourceContent("font" + src + ".def"));
            int len = dis.readInt();
            this.rangeArray = new int[len];
            for (int ii = 0; ii < this.rangeArray.length; ++ii) {
                this.rangeArray[ii] = dis.readInt();
            }
            len = dis.readInt();
            this.dataArray = new Data[len];
            for (int ii = 0; ii < this.dataArray.length; ++ii) {
                this.dataArray[ii] = new Data(dis, size, sourceW, sourceH);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Don't load font " + src);
        }

        this.fontSize = size + 4;
        this.sourceW = sourceW;
        this.sourceH = sourceH;
        this.tileWidth = (int) (Math.ceil(this.fontSize / 4.0f) * 4.0f);
        this.limit = (sourceW / this.tileWidth) * (sourceH / this.fontSize);

        this.bitmap = Bitmap.createBitmap(this.tileWidth, this.fontSize, Bitmap.Config.ARGB_4444);
        this.canvas = new Canvas(this.bitmap);
        this.paint = new Paint();
        this.paint.setTypeface(face);
        this.paint.setTextSize(size);
        this.paint.setAntiAlias(true);

        this.free = new int[this.limit];
        // Filled in descending order so that popping with --top hands out tile 0 first, then 1, 2
        // and so on.
        for (int ii = 0; ii < this.limit; ++ii) {
            this.free[ii] = this.limit - ii - 1;
        }
        this.top = this.limit;

        this.hgap = hgap;
        this.vgap = vgap;

        this.strBuffer = strBuffer;
    }

    /**
     * Puts the node at the head as most recently used and registers it under a new CharKey,
     * because the shared key field keeps changing.
     */
    private void appendNode(Node node) {
        if (this.head != null) {
            node.next = this.head;
            this.head.last = node;
            this.head = node;
        } else {
            this.head = this.tail = node;
        }
        this.charMap.put(new CharKey(node.ch), node);
    }

    /**
     * Each visible character adds two triangles, six vertices of (x, y, u, v). Spaces and control
     * characters are counted and subtracted, so the vertex count covers only emitted glyphs. In
     * vertical mode a leading '@' is dropped, and characters above 255 are drawn rotated.
     */
    private int[] bufferStr(AdaGL gl, String s, Object key, boolean vertical) {
        float width = 0.0f;
        int start = (vertical && s.charAt(0) == '@') ? 1 : 0;
        int len = s.length() - start;
        boolean rotated;
        // 96 bytes (six vertices of four floats) per glyph
        if (vcBuf.capacity() < len * 96) vcBuf = getNativeByteBuffer(len * 96);
        vcBuf.clear();
        int count = 0;
        for (int ii = start; ii < s.length(); ++ii) {
            char ch = s.charAt(ii);
            if (ch == ' ') {
                // Integer division: size 21 makes a space advance 10 pixels.
                width += (this.fontSize - 4) / 2;
                ++count;
                continue;
            }
            if (ch < ' ') {
                ++count;
                continue;
            }
            rotated = false;
            // Must come before textureData is read, because the first call builds the texture and
            // textureData.
            int id = getTile(gl, ch);
            if (start != 0 && ch > 255) {
                rotated = true;
            }
            Data data = getData(ch);
            float l = width + data.dx - 2.0f;
            // Lines every glyph up on the baseline of entry 0; the -2 undoes the 2-pixel margin
            // getTile draws into each tile.
            float t = this.dataArray[0].by - data.by - 2.0f;
            float r = l + data.dw;
            float b = t + data.dh;
            float tl = this.textureData[id * 2 + 0];
            float tt = this.textureData[id * 2 + 1];
            float tr = tl + data.tw;
            float tb = tt + data.th;
            vcBuf.putFloat(l);
            // For rotated glyphs the corners are reassigned so the tile's texture turns a quarter
            // turn inside the same rectangle.
            vcBuf.putFloat(rotated ? b : t);
            vcBuf.putFloat(tl);
            vcBuf.putFloat(tt);
            vcBuf.putFloat(rotated ? r : l);
            vcBuf.putFloat(b);
            vcBuf.putFloat(tl);
            vcBuf.putFloat(tb);
            vcBuf.putFloat(r);
            vcBuf.putFloat(rotated ? t : b);
            vcBuf.putFloat(tr);
            vcBuf.putFloat(tb);
            vcBuf.putFloat(l);
            vcBuf.putFloat(rotated ? b : t);
            vcBuf.putFloat(tl);
            vcBuf.putFloat(tt);
            vcBuf.putFloat(r);
            vcBuf.putFloat(rotated ? t : b);
            vcBuf.putFloat(tr);
            vcBuf.putFloat(tb);
            vcBuf.putFloat(rotated ? l : r);
            vcBuf.putFloat(t);
            vcBuf.putFloat(tr);
            vcBuf.putFloat(tt);
            // Rotated glyphs advance by vgap instead of hgap.
            width += data.cw + ((rotated) ? this.vgap : this.hgap);
        }
        vcBuf.flip();
        int total = len - count;
        len = total * 6;
        int vbo = buildVertexBuffer(gl, GLES31.GL_ARRAY_BUFFER, vcBuf);
        // Width is stored times 100 as an int to keep two decimals, e.g. 123.456 becomes 12345.
        int[] glBuffer = new int[]{this.textureID, vbo, len, (int) (width * 100.0f), this.fontSize - 4, 0};
        // Reaching the budget only flags clear; the new entry is still stored and is freed at the
        // next checkStrMap.
        if (this.curBuffer>= this.strBuffer) this.clear = true;
        this.strMap.put(key, glBuffer);
        this.curBuffer += total;
        return glBuffer;
    }

    /**
     * Creates a sourceW x sourceH alpha texture filled from a zeroed direct buffer and rebinds
     * whatever texture was bound before.
     */
    private int buildTexture(AdaGL gl) {
        gl.genTextures(1, genBuffer, 0);
        int texture = genBuffer[0];
        int oldTexture = gl.bindTexture(GLES31.GL_TEXTURE_2D, texture);
        gl.texParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
        gl.texParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        gl.texParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_LINEAR);
        gl.texParameterf(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_LINEAR);
        ByteBuffer b = getNativeByteBuffer(sourceW * sourceH);
        gl.texImage2D(GLES31.GL_TEXTURE_2D, 0, GLES31.GL_ALPHA, sourceW, sourceH, 0, GLES31.GL_ALPHA, GLES31.GL_UNSIGNED_BYTE, b);
        gl.bindTexture(GLES31.GL_TEXTURE_2D, oldTexture);
        return texture;
    }

    private void buildTextureBuffer(AdaGL gl) {
        this.textureID = buildTexture(gl);
        // Tile ii sits in column ii % row and row ii / row; e.g. with row 21 and tile size 24,
        // tile 25 starts at pixel (96, 24).
        int row = this.sourceW / this.tileWidth;
        this.textureData = new float[this.limit * 2];
        int ii = 0;
        int cc = 0;
        for (int n = this.limit; ii < n; ++ii) {
            int x = ii % row * this.tileWidth;
            int y = ii / row * this.fontSize;
            float left = (float) x / (float) this.sourceW;
            float top = (float) y / (float) this.sourceH;
            this.textureData[(cc++)] = left;
            this.textureData[(cc++)] = top;
        }
    }

    /**
     * Leaves the new buffer bound to bufferType.
     */
    private static int buildVertexBuffer(AdaGL gl, int bufferType, ByteBuffer byteBuffer) {
        gl.genBuffers(1, genBuffer, 0);
        int vbo = genBuffer[0];
        gl.bindBuffer(bufferType, vbo);
        gl.bufferData(bufferType, byteBuffer.limit(), byteBuffer, GLES31.GL_STATIC_DRAW);
        return vbo;
    }

    private void clearStrMap(AdaGL gl) {
        for (int[] glBuffer : this.strMap.values()) {
            gl.deleteVertexArrays(1, glBuffer, 5);
            gl.deleteBuffers(1, glBuffer, 1);
        }
        this.strMap.clear();
    }

    /**
     * A linear scan; e.g. range (0x4E00, 0x9FA6, 100) maps 0x4E01 to index 102. Characters in no
     * range get dataArray[0].
     */
    private Data getData(int ch) {
        for (int ii = 0; ii < this.rangeArray.length; ii += 3) {
            int low = this.rangeArray[ii + 0];
            int high = this.rangeArray[ii + 1];
            if (ch >= low && ch < high) {
                int index = this.rangeArray[(ii + 2)] + (ch - low) + 1;
                return this.dataArray[index];
            }
        }
        return this.dataArray[0];
    }

    private static ByteBuffer getNativeByteBuffer(int size) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
        byteBuffer.order(ByteOrder.nativeOrder());
        return byteBuffer;
    }

    /**
     * On a hit, unlinks the node and moves it to the head; returns null if the character has no
     * tile.
     */
    private Node getNode(int ch) {
        Node node = this.charMap.get(this.key.setKey(ch));
        if (node != null && node != this.head) {
            if (node != this.tail) {
                node.last.next = node.next;
                node.next.last = node.last;
            } else {
                this.tail = this.tail.last;
                this.tail.next = null;
            }
            node.last = null;
            node.next = this.head;
            this.head.last = node;
            this.head = node;
        }
        return node;
    }

    /**
     * Returns the tile id for ch and renders the glyph into a tile on a miss. When all tiles are
     * taken it evicts from the tail until three quarters remain; e.g. limit 441 evicts 110,
     * leaving 331.
     */
    private int getTile(AdaGL gl, int ch) {
        if (this.textureID == 0) {
            buildTextureBuffer(gl);
        }
        Node node = getNode(ch);
        if (node != null) {
            return node.id;
        }
        if (this.charMap.size() == this.limit) {
            while (this.charMap.size() > this.limit - (this.limit >> 2)) {
                node = removeNode();
                this.free[(this.top++)] = node.id;
            }
            this.clear = true;
        }

        node = new Node(ch, this.free[(--this.top)]);
        appendNode(node);

        this.bitmap.setPixels(resetBuffer, 0, this.tileWidth, 0, 0, this.tileWidth, this.fontSize);

        this.charBuffer[0] = ((char) ch);
        Data data = getData(ch);
        // Moves the glyph so its left edge lands 2 pixels in, with the baseline at by + 2.
        float x = 2.0f - data.dx;
        float y = data.by + 2.0f;

        // A 3-pixel black stroke, then black and white fills, leave a white glyph with a black
        // outline.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.BLACK);
        this.paint.setStrokeWidth(3.0f);
        this.canvas.drawText(this.charBuffer, 0, 1, x, y, this.paint);

        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawText(this.charBuffer, 0, 1, x, y, this.paint);
        this.paint.setColor(Color.WHITE);
        this.canvas.drawText(this.charBuffer, 0, 1, x, y, this.paint);

        // Packs each pixel into one byte: fully opaque pixels map to 128-255 by their low colour
        // byte (white 255, black 128), others to alpha/2 in 0-127.
        buffer.clear();
        for (int ii = 0; ii < this.fontSize; ++ii) {
            this.bitmap.getPixels(pixels, 0, this.tileWidth, 0, ii, this.tileWidth, 1);
            for (int jj = 0; jj < this.tileWidth; ++jj) {
                int c = pixels[jj] & 0xFF;
                int a = pixels[jj] >>> 24;
                if (a >= 255) {
                    buffer.put((byte) (c / 2 + 128));
                } else {
                    buffer.put((byte) (a / 2));
                }
            }
        }
        buffer.flip();

        int row = this.sourceW / this.tileWidth;
        int tile = node.id;
        // The previous texture is rebound only if it differs.
        int oldTexture = gl.bindTexture(GLES31.GL_TEXTURE_2D, this.textureID);
        gl.texSubImage2D(GLES31.GL_TEXTURE_2D, 0, tile % row * this.tileWidth, tile / row * this.fontSize, this.tileWidth, this.fontSize, GLES31.GL_ALPHA, GLES31.GL_UNSIGNED_BYTE, buffer);
        if (oldTexture != this.textureID) gl.bindTexture(GLES31.GL_TEXTURE_2D, oldTexture);
        return node.id;
    }

    /**
     * Pops the least recently used node from the tail and unregisters it; the list must not be
     * empty.
     */
    private Node removeNode() {
        Node node = this.tail;
        if (node != this.head) {
            this.tail = this.tail.last;
            this.tail.next = null;
        } else {
            this.head = this.tail = null;
        }
        this.charMap.remove(this.key.setKey(node.ch));
        return node;
    }

    public float charWidth(int ch) {
        return getData(ch).cw;
    }

    public void checkStrMap(AdaGL gl) {
        if (!this.clear) return;
        this.curBuffer = 0;
        this.clear = false;
        clearStrMap(gl);
    }

    /**
     * Deletes the texture and resets the tile cache so the next getTile rebuilds it; cached
     * strings are freed too, as their tiles are gone.
     */
    public void clearTexture(AdaGL gl) {
        if (this.textureID != 0) {
            genBuffer[0] = this.textureID;
            gl.deleteTextures(1, genBuffer, 0);
            this.textureID = 0;
        }
        this.charMap.clear();
        this.head = this.tail = null;
        for (int ii = 0; ii < this.limit; ++ii) {
            this.free[ii] = (this.limit - ii - 1);
        }
        this.top = this.limit;
        this.clear = true;
        checkStrMap(gl);
    }

    public void destroy() {
        this.bitmap.recycle();
    }

    /**
     * A single character is keyed by CharKey so it can't collide with String keys; the shared key
     * is used only for the lookup.
     */
    public int[] getDrawData(AdaGL gl, int ch) {
        int[] glBuffer = (this.strMap.get(this.key.setKey(ch)));
        return (glBuffer == null)? 
                bufferStr(gl, String.valueOf((char) ch), new CharKey(ch), false):
                glBuffer;
    }

    public int[] getDrawData(AdaGL gl, String s, boolean vertical) {
        int[] glBuffer = this.strMap.get(s);
        return (glBuffer == null)? 
                bufferStr(gl, s, s, vertical):
                glBuffer;
    }

    /**
     * Hashes to the character code; it is mutable, so the shared instance is used only for lookups
     * and never stored.
     */
    private class CharKey {
        public int ch;

        public CharKey() { }

        public CharKey(int ch) {
            this.ch = ch;
        }

        public boolean equals(Object obj) {
            return (obj instanceof CharKey) && this.ch == ((CharKey) obj).ch;
        }

        public int hashCode() {
            return this.ch;
        }

        public CharKey setKey(int ch) {
            this.ch = ch;
            return this;
        }
    }

    /**
     * Reads five float metrics relative to the font size and turns them into pixels. dw and dh get
     * 4 pixels of padding, e.g. dw 0.5 at size 20 gives 14; tw and th are those sizes as texture
     * fractions.
     */
    private class Data {
        public float cw, dw, dh, by, dx, tw, th;

        public Data(DataInputStream dis, int size, float sourceW, float sourceH) throws IOException {
            this.cw = dis.readFloat();
            this.dw = dis.readFloat();
            this.dh = dis.readFloat();
            this.by = dis.readFloat();
            this.dx = dis.readFloat();
            this.dw = (float) (Math.ceil(this.dw * size) + 4);
            this.dh = (float) (Math.ceil(this.dh * size) + 4);
            this.tw = this.dw / sourceW;
            this.th = this.dh / sourceH;
            this.dx = (float) (Math.floor(this.dx * size));
            this.by = (float) (Math.ceil(this.by * size));
            this.cw *= size;
        }
    }

    /**
     * A node of the usage list: last points toward the head, next toward the tail.
     */
    private class Node {
        public int ch, id;
        public Node next, last;

        public Node(int ch, int id) {
            this.ch = ch;
            this.id = id;
        }

        public boolean equals(Object obj) {
            return (this.ch == ((Node) obj).ch);
        }
    }
}
