/*
 * Batches quads placed on a NavMesh surface into a float array, eight floats per quad, and flushes
 * them to the render queue as one command on the instance's layer. The static part owns GL buffers
 * that every batch shares, built on the first submit: per quad a center and four corner vertices,
 * their texture coordinates, and twelve indices forming four triangles around the center. submit
 * pairs those buffers with a caller's float array and the sheet's textures for the active shader.
 * release deletes the buffers, so the next submit rebuilds them.
 */
package drawable;

import adapter.AdaGL;

import common.Checksum;
import common.RenderBatch;
import common.ShaderParams;

import engine.RenderQueue;
import engine.ShaderManager;
import engine.SpriteSheet;

import math.NavMesh;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class QuadBatch {

    /**
     * textureName and shaderName are static, so every batch shares them; flush loads the sheet
     * named by textureName.
     */
    private static String textureName;
    private static String shaderName;
    private static int vertexArray;
    private static int indexBuffer;
    private static int texCoordBuffer;
    private static int vertexBuffer;

    // Instance
    public float[] vertices;
    private int vertexCount;
    private int layer;

    public QuadBatch(int layer) {
        this.layer = layer;
    }

    public static String getShaderName() {
        return shaderName;
    }

    public static void release(AdaGL gl) {
        if (vertexBuffer != 0) {
            // The vertex array sits at index 3 and the three buffers at indices 0 to 2 of the same
            // array.
            int[] buffers = {vertexBuffer, texCoordBuffer, indexBuffer, vertexArray};
            gl.deleteVertexArrays(1, buffers, 3);
            gl.deleteBuffers(3, buffers, 0);
            vertexBuffer = 0;
            texCoordBuffer = 0;
            indexBuffer = 0;
            vertexArray = 0;
        }
    }

    public static void submit(AdaGL gl, SpriteSheet sheet, float[] vertices, int floatCount) {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();
        // Buffers are created on first use, so a GL context must be current at that point.
        if (vertexBuffer == 0) {
            createBuffers(gl);
        }

        batch.vertices = vertices;
        batch.floatCount = floatCount;
        batch.vertexBuffer = vertexBuffer;
        batch.vertexArray = vertexArray;
        batch.uvBuffer = texCoordBuffer;
        batch.indexBuffer = indexBuffer;
        // Both textures come from the sheet: its main id, and a fallback id for the mask slot.
        batch.texture = sheet.getVboId(gl);
        batch.maskTexture = sheet.getFallbackVboId(gl);
        shader.drawBatch(gl, batch);
    }

    public static void setShaderName(String shaderName) {
        QuadBatch.shaderName = shaderName;
    }

    // Each quad is a center vertex followed by four corners
    private static void createBuffers(AdaGL gl) {
        final int BATCH_SIZE = 112;
        final int VERTICES_PER_QUAD = 5;
        final int STRIDE = 16 * VERTICES_PER_QUAD;
        // One buffer of 112 × 80 = 8960 bytes is reused for all three uploads; the UV data (4480
        // bytes) and the index data (2688 bytes) fit inside it.
        ByteBuffer buffer = Checksum.allocate(BATCH_SIZE * STRIDE);
        for (int i = 0; i < BATCH_SIZE; ++i) {
            // Each vertex is four floats: the quad's start index into the eight-float array, a
            // corner x and y from -1 to 1, and a corner number from 0 to 4, where 0 is the center;
            // quad 2 starts at 16.
            int offset = 8 * i;
            buffer.putFloat(offset);
            buffer.putFloat(0);
            buffer.putFloat(0);
            buffer.putFloat(0);
            buffer.putFloat(offset);
            buffer.putFloat(-1);
            buffer.putFloat(-1);
            buffer.putFloat(1);
            buffer.putFloat(offset);
            buffer.putFloat(-1);
            buffer.putFloat(1);
            buffer.putFloat(2);
            buffer.putFloat(offset);
            buffer.putFloat(1);
            buffer.putFloat(1);
            buffer.putFloat(3);
            buffer.putFloat(offset);
            buffer.putFloat(1);
            buffer.putFloat(-1);
            buffer.putFloat(4);
        }
        ((Buffer) buffer).flip();
        vertexBuffer = SpriteSheet.uploadVertexBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, buffer);

        ((Buffer) buffer).clear();
        for (int i = 0; i < BATCH_SIZE; ++i) {
            // UVs follow the corner order: center (0.5, 0.5), then (0, 1), (0, 0), (1, 0) and (1,
            // 1).
            buffer.putFloat(0.5f);
            buffer.putFloat(0.5f);

            buffer.putFloat(0);
            buffer.putFloat(1);

            buffer.putFloat(0);
            buffer.putFloat(0);

            buffer.putFloat(1);
            buffer.putFloat(0);

            buffer.putFloat(1);
            buffer.putFloat(1);
        }
        ((Buffer) buffer).flip();
        texCoordBuffer = SpriteSheet.uploadVertexBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, buffer);

        ((Buffer) buffer).clear();
        for (int i = 0; i < BATCH_SIZE; ++i) {
            // Four triangles fan out from center a: (a,e,b), (a,b,c), (a,c,d) and (a,d,e); quad 1
            // starts at 5, and all 560 vertex numbers fit in a short.
            short a = (short)(VERTICES_PER_QUAD * i);
            short b = (short)(a + 1);
            short c = (short)(b + 1);
            short d = (short)(c + 1);
            short e = (short)(d + 1);
            buffer.putShort(a);
            buffer.putShort(e);
            buffer.putShort(b);
            buffer.putShort(a);
            buffer.putShort(b);
            buffer.putShort(c);
            buffer.putShort(a);
            buffer.putShort(c);
            buffer.putShort(d);
            buffer.putShort(a);
            buffer.putShort(d);
            buffer.putShort(e);
        }
        ((Buffer) buffer).flip();
        indexBuffer = SpriteSheet.uploadVertexBuffer(gl, AdaGL.AGL_ELEMENT_ARRAY_BUFFER, buffer);
    }

    public static void setTextureName(String textureName) {
        QuadBatch.textureName = textureName;
    }

    // Stores eight floats per quad: center, size, ground height and the four corner heights
    public void addQuad(NavMesh navMesh, float x, float y, float z, float scale) {
        // Heights sit 2 units above the mesh; a result beyond ±16384 counts as no ground, and the
        // quad is dropped.
        float offset = 2;
        float ground = navMesh.getHeightAt(x, z) + offset;
        if (Math.abs(ground) > 16384) {
            return;
        }

        // Size shrinks with height above ground, and scale is in hundredths: ground 10, y 50 and
        // scale 100 give min(200, 160) × 100 × 0.010001 ≈ 160, inside the kept range of 10 to 200.
        float size = Math.min(200, ground + 200 - y) * scale * 0.010001f;
        if (size < 10 || size > 200) {
            return;
        }

        if (this.vertices == null) {
            // Room for 112 quads of eight floats, matching the shared GPU buffers.
            this.vertices = new float[112 * 8];
        }

        // Corners sit 0.75 × size from the center, and a corner without a valid height uses the
        // center's ground height.
        float half = 0.75f * size;
        float left = x - half;
        float near = z - half;
        float cornerHeight = navMesh.getHeightAt(left, near) + offset;
        float nearLeft = Math.abs(cornerHeight) > 16384 ? ground : cornerHeight;
        float far = z + half;
        cornerHeight = navMesh.getHeightAt(left, far) + offset;
        float farLeft = Math.abs(cornerHeight) > 16384 ? ground : cornerHeight;
        float right = half + x;
        cornerHeight = navMesh.getHeightAt(right, far) + offset;
        float farRight = Math.abs(cornerHeight) > 16384 ? ground : cornerHeight;
        cornerHeight = navMesh.getHeightAt(right, near) + offset;
        float nearRight = Math.abs(cornerHeight) > 16384 ? ground : cornerHeight;

        float[] data = this.vertices;
        int start = this.vertexCount;

        // Per-quad layout: x, z, size and ground, then the near-left, far-left, far-right and
        // near-right heights.
        data[start] = x;
        data[start + 1] = z;

        data[start + 2] = size;
        data[start + 3] = ground;
        data[start + 4] = nearLeft;
        data[start + 5] = farLeft;
        data[start + 6] = farRight;
        this.vertexCount = start + 8;
        data[start + 7] = nearRight;
    }

    public void flush() {
        if (vertexCount < 1) {
            return;
        }
        RenderQueue.setLayer(layer, 0);
        ShaderParams params = RenderQueue.nextCommand();
        // The command carries the sheet, the float array itself and the float count; after the
        // count resets, the same array is refilled from its start.
        params.kind = 55;
        params.target = SpriteSheet.loadSheet(textureName);
        params.data = vertices;
        params.func = vertexCount;
        RenderQueue.queueCommand(params);
        vertexCount = 0;
    }
}
