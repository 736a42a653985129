package drawable;

import adapter.AdaGL;

import common.Checksum;
import common.RenderBatch;
import common.ScriptValue;

import core.ObjVector;

import engine.MemoryBudget;
import engine.ShaderManager;

import shader.BaseShader;

import java.nio.ByteBuffer;

/**
 * Static drawing utilities for primitive shapes (triangles, rectangles, circles)
 * rendered via the active shader batch pipeline.
 */
public final class Shapes {

    private static ByteBuffer   vertexScratch;
    private static int          ringIndex = 0;
    private static float[][]    ring;
    private static ByteBuffer   sinTable;

    // Reserves buffer memory and fills the circle table: a center point, then cos/sin per degree

    static {
        ring = new float[16][];

        // 16 slots x 32 x 2 x 4 = 4096 bytes, the same as 16 arrays of 64 floats.
        int budgetBytes = ring.length * 32 * 2 * 4;
        MemoryBudget.reserve(budgetBytes);

        for (int i = 0; i < ring.length; ++i) {
            ring[i] = new float[64];
        }

        // 2 center floats plus 361 (cos, sin) pairs make 724 floats, which is 2896 bytes.
        sinTable = Checksum.allocate(2896);
        MemoryBudget.reserve(sinTable.capacity());

        // Holds 64 floats. drawPolyline counts must stay within this.
        vertexScratch = Checksum.allocate(256);
        MemoryBudget.reserve(vertexScratch.capacity());

        sinTable.putFloat(0);
        sinTable.putFloat(0);

        for (int i = 0; i <= 360; ++i) {
            double rad = Math.toRadians(i);
            sinTable.putFloat((float) Math.cos(rad));
            sinTable.putFloat((float) Math.sin(rad));
        }

        sinTable.flip();
    }

    /** draws the line from (x1, y1, z1) to (x2, y2, z2) */
    public static void drawLine(AdaGL gl, float x1, float y1, float z1, float x2, float y2, float z2)
    {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();

        ByteBuffer buf = vertexScratch;
        buf.clear();

        buf.putFloat(x1);
        buf.putFloat(y1);
        buf.putFloat(z1);
        buf.putFloat(x2);
        buf.putFloat(y2);
        buf.putFloat(z2);

        buf.flip();

        batch.buffer = buf;
        batch.drawMode = AdaGL.AGL_LINES;
        batch.first = 0;
        batch.count = 2;

        shader.drawVertices(gl, batch, 3);
    }

    /** draws the four corners of a rectangle */
    public static void drawRect(AdaGL gl, float x, float y, float w, float h, int mode)
    {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();

        ByteBuffer buf = vertexScratch;

        float right = x + w;
        float bottom = y + h;

        buf.clear();
        buf.putFloat(right);
        buf.putFloat(bottom);
        buf.putFloat(right);
        buf.putFloat(y);
        buf.putFloat(x);
        buf.putFloat(y);
        buf.putFloat(x);
        buf.putFloat(bottom);

        buf.flip();

        batch.buffer = buf;
        batch.drawMode = mode;
        batch.first = 0;
        batch.count = 4;

        shader.drawVertices(gl, batch, 2);
    }

    /** draws up to 360 degrees of the circle table, scaled by r and rotated by angle */
    public static void drawCircle(AdaGL gl, float x, float y, float r, float angle, int arc,
            int mode)
    {
        final boolean outline = AdaGL.AGL_LINE_STRIP == mode;
        RenderBatch batch = RenderBatch.acquire();

        BaseShader shader = ShaderManager.getActiveShader();

        gl.pushMatrix();
        gl.translate(x, y, 0);
        gl.rotate(angle, 0, 0, 1);
        gl.scale(r, r, 1);

        // Sign ignored and capped at 360. An arc of -90 gives 90.
        int size = Math.min(360, Math.abs(arc));
        batch.buffer = sinTable;
        batch.drawMode = mode;

        if (outline) {
            // The outline starts at offset 2. A filled shape starts at the center and draws size +
            // 2 entries, so 90 gives 92.
            batch.first = 2;
        } else {
            batch.first = 0;
            size += 2;
        }

        batch.count = size;
        shader.drawVertices(gl, batch, 2);
        gl.popMatrix();
    }

    /** draws the points of an array whose first element holds the number of floats */
    public static void drawPolyline(AdaGL gl, float[] data, int mode)
    {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();

        ByteBuffer buf = vertexScratch;

        int count = (int) (data[0]);
        buf.clear();

        for (int i = 1; i <= count; ++i) {
            buf.putFloat(data[i]);
        }

        buf.flip();
        batch.buffer = buf;

        batch.drawMode = mode;
        batch.first = 0;
        // Count is in floats, so 8 floats give 4 points.
        batch.count = count / 2;

        shader.drawVertices(gl, batch, 2);
    }

    /**
     * Packs script values into a reusable ring buffer.
     */
    public static float[] packFloats(ObjVector values)
    {
        // A slot is overwritten after 16 more calls. Callers must use it before then.
        float[] slot = ring[ringIndex++];

        if (ringIndex >= ring.length) {
            ringIndex = 0;
        }

        // Slots hold 64 floats, so at most 63 values fit after the count.
        slot[0] = values.size();

        for (int i = 1; i <= slot[0]; ++i) {
            slot[i] = ((ScriptValue) values.get(i - 1)).toFloat();
        }

        return slot;
    }
}
