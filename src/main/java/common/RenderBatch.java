package common;

import java.nio.ByteBuffer;

/**
 * Pooled draw batch. Instances are reused, never allocated per draw.
 */
public final class RenderBatch {
   /**
    * Fixed pool of 16 instances created in the static block. The 17th acquire returns the first
    * instance again, so a batch must not be held across 16 later acquires.
    */
   private static RenderBatch[] pool = new RenderBatch[16];
   private static int poolCursor = 0;
   public float[] positions = new float[2048];
   public float[] coords = new float[760];
   public float[] normals = new float[92];
   public float[] tint = new float[4];
   public int vertexOffset;
   public int vertexCount;
   public int textureId;
   public float alpha;
   public ByteBuffer buffer;
   public float[] vertices;
   public int colorIndex;
   public RenderStage material;
   public int pitch;
   public int offsetX;
   public int offsetY;
   public int scaleX;
   public int scaleY;
   public int rotation;
   public int vertexCount2;
   public int flags;
   public int indexCount;
   public float[] bounds = new float[4];
   public int stride;
   public int layer;
   public int state = 0;
   public int depth;
   public int clipStart;
   public int clipCount;

   // hands out pooled instances round-robin
   public static RenderBatch acquire() {
      int slot = poolCursor++;
      if (poolCursor == pool.length) {
         poolCursor = 0;
      }

      RenderBatch batch = pool[slot];
      // Only the fields listed in reset are cleared. Arrays, vertex counts, texture and tint keep
      // values from the previous use.
      batch.reset();
      return batch;
   }

   public void reset() {
      this.buffer = null;
      this.vertices = null;
      this.material = null;
      this.pitch = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.state = 0;
      this.scaleX = 0;
      this.scaleY = 0;
      this.vertexCount2 = 0;
      this.flags = 0;
      this.stride = 0;
      this.layer = 0;
   }

   static {
      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new RenderBatch();
      }

      // Reserves the budget for every pooled instance once, at class load.
      engine.MemoryBudget.reserve(pool.length * 8136);
   }
}
