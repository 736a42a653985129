/*
 * Keeps a fixed ring of preallocated render batch records that callers fill with per-draw data
 * such as matrices, particle values, buffer and texture handles and draw ranges. acquire hands out
 * the next slot after clearing its handle and reference fields, so a batch stays valid only until
 * the ring wraps back to it.
 */
package common;

import java.nio.ByteBuffer;

public final class RenderBatch {
   /**
    * Sixteen slots, so the seventeenth acquire returns the same object as the first, already
    * reset.
    */
   private static RenderBatch[] pool = new RenderBatch[16];
   private static int poolCursor = 0;
   public float[] matrices = new float[2048];
   public float[] particleData = new float[760];
   public float[] frames = new float[92];
   public float[] tint = new float[4];
   public int particleCount;
   public int shapeType;
   public int drawMode;
   public float time;
   public ByteBuffer buffer;
   public float[] vertices;
   public int floatCount;
   public RenderStage material;
   public int vertexBuffer;
   public int normalBuffer;
   public int colorBuffer;
   public int uvBuffer;
   public int weightBuffer;
   public int texture;
   public int maskTexture;
   public int blurTexture;
   public int spawnMode;
   public float[] bounds = new float[4];
   public int lightTexture;
   public int indexBuffer;
   public int vertexArray = 0;
   public int count;
   public int first;
   public int boneCount;

   // hands out pooled instances round-robin
   public static RenderBatch acquire() {
      int slot = poolCursor++;
      if (poolCursor == pool.length) {
         poolCursor = 0;
      }

      RenderBatch batch = pool[slot];
      // Only the fields listed in reset are cleared; the float arrays, counts, texture, shape and
      // mode fields keep the previous user's values.
      batch.reset();
      return batch;
   }

   public void reset() {
      this.buffer = null;
      this.vertices = null;
      this.material = null;
      this.vertexBuffer = 0;
      this.normalBuffer = 0;
      this.colorBuffer = 0;
      this.vertexArray = 0;
      this.uvBuffer = 0;
      this.weightBuffer = 0;
      this.maskTexture = 0;
      this.blurTexture = 0;
      this.lightTexture = 0;
      this.indexBuffer = 0;
   }

   static {
      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new RenderBatch();
      }

      // Registers the pool's memory with the engine budget once, scaled by the pool length.
      engine.MemoryBudget.reserve(pool.length * 8136);
   }
}
