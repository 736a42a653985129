/*
 * Parses a binary mesh header on construction and reserves memory budget for it: the bounding
 * sphere, a per-part table with bone palettes, a bounds table and vertex counts. Vertex data is
 * read only later, when draw or render finds no position buffer and uploadBuffers reopens the
 * resource at dataOffset. drawInstances chooses which parts to queue on RenderQueue, and draw then
 * builds a RenderBatch for one part and passes it to the active shader. loadMesh shares instances
 * through VideoMemory by path, and release returns the budget and parks the mesh in pendingDeletes
 * until releasePending frees its GL objects. Files of version 3 carry only a NavMesh.
 */
package common;

import adapter.AdaGL;
import adapter.AdaIO;

import core.Matrix;
import core.ObjVector;
import core.Vector3;

import engine.EngineBase;
import engine.EngineException;
import engine.MemoryBudget;
import engine.RenderQueue;
import engine.ShaderManager;
import engine.SpriteSheet;
import engine.VideoMemory;

import drawable.Sprite;

import math.CollisionShape;
import math.NavMesh;

import shader.BaseShader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Mesh implements Renderable, CacheEntry {
   /**
    * Shared by all meshes and guarded by synchronizing on the list itself. release appends to it
    * and releasePending drains it.
    */
   private static ObjVector pendingDeletes = new ObjVector();
   private String path;
   private int[] parts;
   /**
    * One palette per part, used by buildRenderState to pick which transform matrices reach the
    * batch.
    */
   private byte[][] bonePalettes;
   /**
    * GL object ids, where 0 means not created. A zero positionBuffer is what triggers the lazy
    * upload.
    */
   private int positionBuffer;
   private int normalBuffer;
   private int colorBuffer;
   private int uvBuffer;
   private int weightBuffer;
   private int indexBuffer;
   private int vertexArray;
   /**
    * Bytes reserved with MemoryBudget.reserve at load and handed back by release.
    */
   private int dataSize;
   /**
    * Estimated size of the uploaded vertex data, reported through getMemorySize.
    */
   private int totalBytes;
   /**
    * Flat table of shorts read in records of eight, as getBounds and updateLod index it.
    */
   private short[] bounds;
   private boolean hasWeights;
   private int dataOffset;
   private NavMesh navMesh;
   /**
    * Frame of the latest loadMesh call. isExpired compares it with the current frame.
    */
   private int lastUsedFrame;
   /**
    * The bounding sphere used by isVisible. It stays null for version 3 files.
    */
   private Vector3 center;
   private float radius;
   /**
    * Scratch vectors shared by all instances and overwritten by each isVisible call.
    */
   private static Vector3 tmpPoint = new Vector3();
   private static Vector3 tmpScale = new Vector3();

   public Mesh(String resourcePath) {
      try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourcePath)))) {
         // Checks the budget against twice the stream's reported remaining bytes before parsing.
         // The reservation kept for the mesh is dataSize, made at the end.
         MemoryBudget.tryReserve(stream.available() * 2);
         // Taken before any read, so that dataOffset below counts the bytes consumed since the
         // start of the stream.
         int totalAvailable = stream.available();
         if (stream.readInt() != 120) {
            // The catch below turns this into a "Don't load mesh" EngineException, so this message
            // only appears in the printed stack trace.
            throw new EngineException("Mesh version error " + resourcePath);
         }

         // Format 3 holds only a navigation mesh
         short version = stream.readShort();
         if (version == 3) {
            // On this path parts, bounds and center stay null, so draw does nothing for such a
            // mesh.
            this.navMesh = new NavMesh(stream);
            this.dataSize = this.navMesh.getByteSize();
            stream.close();
            this.path = resourcePath;
            MemoryBudget.reserve(this.dataSize);
            return;
         }

         this.center = new Vector3(stream.readFloat(), stream.readFloat(), stream.readFloat());
         this.radius = stream.readFloat();
         int partCount = stream.readInt();
         // Four ints per part: [0] stage index, [1] start scaled into first, [2] count scaled
         // into count, [3] bounds index passed to isVisible.
         this.parts = new int[partCount * 4];
         this.bonePalettes = new byte[partCount][];

         for(int part = 0; part < partCount; ++part) {
            int base = part * 4;
            this.parts[base + 0] = stream.readInt();
            this.parts[base + 1] = stream.readInt();
            this.parts[base + 2] = stream.readInt();
            this.parts[base + 3] = stream.readInt();
            // Each byte is an index into the transforms array. The length is a signed short,
            // so a negative value fails the array allocation and surfaces as EngineException.
            short paletteLength = stream.readShort();
            byte[] palette = new byte[paletteLength];

            for(int j = 0; j < paletteLength; ++j) {
               palette[j] = stream.readByte();
            }

            this.bonePalettes[part] = palette;
            this.dataSize += paletteLength;
         }

         // dataSize adds the palette bytes, two per part-table int and two per bounds short. For
         // example, palettes of 4, 4 and 2 bytes for 3 parts, plus 16 bounds, give 10 + 24 + 32 =
         // 66.
         this.dataSize += this.parts.length * 2;
         int boundsLength = stream.readInt();
         this.bounds = new short[boundsLength];

         for(int idx = 0; idx < boundsLength; ++idx) {
            this.bounds[idx] = stream.readShort();
         }

         this.dataSize += boundsLength * 2;
         // Vertex data is read lazily from this offset when uploading to the GPU
         this.dataOffset = totalAvailable - stream.available();
         // The six counts are positions, normals, colors, uvs, weights and triangles, taking 3, 3,
         // 4, 2, 4 and 3 values each. For example, 100 positions, 100 normals, 100 uvs and 50
         // triangles give 950 values, so totalBytes is 3800.
         int floatCount = stream.readInt() * 3;
         floatCount += stream.readInt() * 3;
         floatCount += stream.readInt() * 4;
         floatCount += stream.readInt() * 2;
         int extraCount = stream.readInt();
         floatCount += extraCount * 4;
         this.hasWeights = extraCount > 0;
         floatCount += stream.readInt() * 3;
         this.totalBytes = floatCount * 4;
         stream.close();
         this.path = resourcePath;
         MemoryBudget.reserve(this.dataSize);
      } catch (Exception e) {
         e.printStackTrace(System.out);
         throw new EngineException("Don't load mesh " + resourcePath);
      }
   }

   /**
    * Fills a pooled RenderBatch for one part from that part's table entry, the stage it names, the
    * captured transforms and this mesh's GL ids.
    */
   private RenderBatch buildRenderState(AdaGL gl, float[] transforms, RenderStage[] stages, int part, float time) {
      int base = part * 4;
      // For example, a start of 10 and a count of 4 give first 60 and count 12. This fits the
      // index buffer, which holds three 2-byte shorts per triangle.
      int first = this.parts[base + 1] * 2 * 3;
      int count = this.parts[base + 2] * 3;
      int stageIndex = this.parts[base + 0];
      RenderBatch batch = RenderBatch.acquire();
      RenderStage stage = stages[stageIndex];
      if (stage.colorTarget != null) {
         batch.texture = stage.colorTarget.getVboId(gl);
         // The fallback id is used only when there is no depth target. Otherwise the assignment
         // below overwrites the mask texture.
         if (stage.depthTarget == null) {
            batch.maskTexture = stage.colorTarget.getFallbackVboId(gl);
         }
      }

      if (stage.depthTarget != null) {
         batch.maskTexture = stage.depthTarget.getVboId(gl);
      }

      if (stage.blurTarget != null) {
         batch.blurTexture = stage.blurTarget.getVboId(gl);
      }

      if (stage.lightTarget != null) {
         batch.lightTexture = stage.lightTarget.getVboId(gl);
      }

      int i;
      // A null transforms array leaves the batch with no bone matrices.
      if (transforms != null) {
         byte[] palette = this.bonePalettes[part];

         // Copy the 4x4 matrices referenced by this part
         for(i = 0; i < palette.length; ++i) {
            // The byte is read unsigned (0..255). Byte 3 copies floats 48..63 into slot i, so
            // matrices must hold palette.length×16 floats.
            System.arraycopy(transforms, (palette[i] & 255) * 16, batch.matrices, i * 16, 16);
         }

         batch.boneCount = palette.length;
      } else {
         batch.boneCount = 0;
      }

      batch.material = stage;
      // Any of these ids can still be 0 when its stream had a zero count.
      batch.vertexBuffer = this.positionBuffer;
      batch.normalBuffer = this.normalBuffer;
      batch.colorBuffer = this.colorBuffer;
      batch.uvBuffer = this.uvBuffer;
      batch.weightBuffer = this.weightBuffer;
      batch.indexBuffer = this.indexBuffer;
      batch.vertexArray = this.vertexArray;
      batch.count = count;
      batch.first = first;
      batch.time = time;
      return batch;
   }

   /**
    * Returns the cached mesh or loads and tracks a new one. Either way lastUsedFrame is set to the
    * current frame.
    */
   public static Mesh loadMesh(String path) {
      Mesh mesh = (Mesh)VideoMemory.touch(path);
      if (mesh == null) {
         mesh = new Mesh(path);
         // Tracking happens only after the constructor succeeds, so a failed load leaves nothing
         // in VideoMemory.
         VideoMemory.track(mesh);
      }

      mesh.lastUsedFrame = EngineBase.getFrameCount();
      return mesh;
   }

   /**
    * Must run with a usable AdaGL, because it deletes GL objects. The lock is held for the whole
    * loop, so a release on another thread waits until the list is cleared.
    */
   public static void releasePending(AdaGL gl) {
      synchronized(pendingDeletes) {
         for(int i = 0; i < pendingDeletes.size(); ++i) {
            ((Mesh)pendingDeletes.get(i)).freeGpu(gl);
         }

         pendingDeletes.clear();
      }
   }

   /**
    * Currently does only what releasePending does.
    */
   public static void flushAll(AdaGL gl) {
      releasePending(gl);
   }

   private int createBuffer(AdaGL gl) {
      // The shared buffer is uploaded as it stands, so callers flip it first.
      return SpriteSheet.uploadVertexBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, VideoMemory.buffer);
   }

   /**
    * Rereads the resource from dataOffset and uploads each stream through the shared
    * VideoMemory.buffer. The reads must follow the file layout: counts, position parameters,
    * positions, normals, colors, uv parameters, uvs, weights, indices. Each stream is cleared,
    * filled and flipped before createBuffer.
    */
   private void uploadBuffers(AdaGL gl) {
      RenderQueue.markInitialized();

      try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(this.path)))) {
         stream.skipBytes(this.dataOffset);
         ByteBuffer buffer = VideoMemory.buffer;
         // These are the same six counts the constructor summed for totalBytes.
         int positionCount = stream.readInt();
         int normalCount = stream.readInt();
         int colorCount = stream.readInt();
         int uvCount = stream.readInt();
         int weightCount = stream.readInt();
         int triangleCount = stream.readInt();
         float[] posOffset = new float[3];
         float[] posScale = new float[3];

         int i;
         for(i = 0; i < 3; ++i) {
            posOffset[i] = stream.readFloat();
            posScale[i] = stream.readFloat();
         }

         ((Buffer)buffer).clear();

         // Positions are quantized to shorts
         int j;
         for(i = 0; i < positionCount; ++i) {
            for(j = 0; j < 3; ++j) {
               // For example, offset 1.0, scale 0.001 and a short of 500 give 1.5.
               buffer.putFloat(posOffset[j] + posScale[j] * stream.readShort());
            }
         }

         ((Buffer)buffer).flip();
         if (positionCount > 0) {
            // With zero positions positionBuffer stays 0, so every later draw or render runs this
            // upload again.
            this.positionBuffer = this.createBuffer(gl);
         }

         ((Buffer)buffer).clear();

         for(i = 0; i < normalCount; ++i) {
            for(j = 0; j < 3; ++j) {
               // 0.0078125 is 1/128, so a signed byte maps to -1.0 up to about 0.992. For example,
               // byte 64 gives 0.5.
               buffer.putFloat(stream.readByte() * 0.0078125F);
            }
         }

         ((Buffer)buffer).flip();
         if (normalCount > 0) {
            this.normalBuffer = this.createBuffer(gl);
         }

         ((Buffer)buffer).clear();

         for(i = 0; i < colorCount; ++i) {
            for(j = 0; j < 4; ++j) {
               // Colors use the same 1/128 scale, so byte 127 gives about 0.992.
               buffer.putFloat(stream.readByte() * 0.0078125F);
            }
         }

         ((Buffer)buffer).flip();
         if (colorCount > 0) {
            this.colorBuffer = this.createBuffer(gl);
         }

         float[] uvOffset = new float[2];
         float[] uvScale = new float[2];

         for(j = 0; j < 2; ++j) {
            uvOffset[j] = stream.readFloat();
            uvScale[j] = stream.readFloat();
         }

         ((Buffer)buffer).clear();

         for(j = 0; j < uvCount; ++j) {
            for(int k = 0; k < 2; ++k) {
               // For example, offset 0.5, scale 0.25 and a short of -2 give 0.0.
               buffer.putFloat(uvOffset[k] + uvScale[k] * stream.readShort());
            }
         }

         ((Buffer)buffer).flip();
         if (uvCount > 0) {
            this.uvBuffer = this.createBuffer(gl);
         }

         ((Buffer)buffer).clear();

         // Every second weight component is scaled down by 100
         for(j = 0; j < weightCount * 4; ++j) {
            // Parity counts across the whole stream, and there are four values per weight, so
            // positions 1 and 3 of each group are scaled. For example, bytes 3, 50, 7, 50 become
            // 3.0, 0.5, 7.0, 0.5.
            float value = stream.readByte();
            if ((j & 1) == 1) {
               value *= 0.01F;
            }

            buffer.putFloat(value);
         }

         ((Buffer)buffer).flip();
         if (weightCount > 0) {
            this.weightBuffer = this.createBuffer(gl);
         }

         ((Buffer)buffer).clear();

         for(j = 0; j < triangleCount * 3; ++j) {
            // Indices are copied as raw shorts, with no offset or scale.
            buffer.putShort(stream.readShort());
         }

         ((Buffer)buffer).flip();
         if (triangleCount > 0) {
            // Uploaded to the element-array target rather than through createBuffer.
            this.indexBuffer = SpriteSheet.uploadVertexBuffer(gl, AdaGL.AGL_ELEMENT_ARRAY_BUFFER, VideoMemory.buffer);
         }

      } catch (Exception e) {
         e.printStackTrace(System.out);
         throw new EngineException("Don't load mesh " + this.path);
      }
   }

   private void freeGpu(AdaGL gl) {
      // All ids are gathered before any field is zeroed, so both delete calls see the live ids.
      int[] ids = new int[]{this.positionBuffer, this.normalBuffer, this.colorBuffer, this.uvBuffer, this.weightBuffer, this.indexBuffer, this.vertexArray};
      // The vertex array call takes entry 6 (vertexArray). The buffer call takes the first six
      // entries.
      gl.deleteVertexArrays(1, ids, 6);
      gl.deleteBuffers(6, ids, 0);
      this.vertexArray = 0;
      this.positionBuffer = 0;
      this.weightBuffer = 0;
      this.uvBuffer = 0;
      this.indexBuffer = 0;
      this.normalBuffer = 0;
      this.colorBuffer = 0;
      // Once parts is null, draw does nothing for this mesh.
      this.navMesh = null;
      this.bonePalettes = null;
      this.parts = null;
   }

   public Drawable getBounds(int index) {
      short[] bounds = this.bounds;
      // An index past bounds.length/8 yields Sprite.emptyFrame.
      return bounds.length < index * 8 ? Sprite.emptyFrame : Sprite.collectEntriesStrided(bounds, index, 7);
   }

   public NavMesh getNavMesh() {
      return this.navMesh;
   }

   public void draw(AdaGL gl, float[] transforms, RenderStage[] stages, int part, float time, boolean depthPass) {
      // Skips meshes without parts, as well as drawing while the current GL alpha is at or
      // below about 0.01.
      if (this.parts != null && !(gl.getColor()[3] < 0.010001F)) {
         // The first draw uploads the vertex data on the caller's GL context.
         if (this.positionBuffer == 0) {
            this.uploadBuffers(gl);
         }

         BaseShader shader = ShaderManager.getActiveShader();
         // Only the first stage chooses blending. Type 1 draws with GL_EQUAL and restores
         // GL_LEQUAL afterwards.
         if (stages[0].type == 5) {
            // Blend modes are set before the batch is built, so they apply to whichever pass runs
            // below.
            gl.setBlendMode(1);
         }

         if (stages[0].type == 1) {
            gl.setBlendMode(3);
            gl.depthFunc(AdaGL.AGL_EQUAL);
         }

         RenderBatch batch = this.buildRenderState(gl, transforms, stages, part, time);
         if (depthPass) {
            // The depth pass draws only parts whose material is not translucent.
            if (!batch.material.translucent) {
               // The depth program is chosen per batch, and the depth draw goes through drawDepth
               // instead of draw.
               shader.useProgram(gl, shader.getProgram(gl, "geometry_depth", batch));
               shader.drawDepth(gl, batch);
            }
         } else {
            shader.draw(gl, batch);
         }

         if (stages[0].type == 1) {
            gl.depthFunc(AdaGL.AGL_LEQUAL);
         }

      }
   }

   public void drawInstances(float[] transforms, RenderStage[] stages, float time) {
      // The probe is submitted once per call, before any part is checked. Each part queued here
      // carries its stage's translucent flag into RenderQueue.
      int partCount = this.parts.length / 4;
      CollisionShape.submitProbe(this);

      for(int part = 0; part < partCount; ++part) {
         int base = part * 4;
         // A part is drawn when transforms are given, when the mesh has a single part, or when its
         // bounds pass isVisible.
         if (transforms != null || partCount == 1 || this.isVisible(transforms, this.parts[base + 3])) {
            RenderQueue.drawMesh(this, transforms, stages, part, stages[this.parts[base]].translucent, time);
         }
      }

   }

   /**
    * For example, with transforms null and three parts, a 24-short table (three records) returns
    * early. A 32-short table applies the larger of bounds[5] and bounds[7].
    */
   public void updateLod(float[] transforms, short[] bounds) {
      // Does anything only when no program is active and culling is on. It reads bounds[5] and
      // bounds[7].
      if (ShaderManager.getActiveProgram() <= 0 && RenderQueue.isCullEnabled()) {
         if (transforms == null) {
            int partCount = this.parts.length / 4;
            if (bounds.length / 8 <= partCount) {
               return;
            }
         } else if (bounds.length < 1) {
            return;
         }

         RenderQueue.getRenderer().getHost().applyScale(Math.max(bounds[5], bounds[7]));
      }
   }

   public boolean isVisible(float[] transforms, int boundsIndex) {
      // A non-negative boundsIndex uses that bounds record. Otherwise a scale of (2,1,3) turns
      // radius 5 into 15.
      if (transforms == null && boundsIndex >= 0) {
         return CollisionShape.checkBounds(this.getBounds(boundsIndex));
      } else {
         // Test the bounding sphere scaled by the largest axis scale
         Matrix matrix = RenderQueue.getCombinedMatrix();
         matrix.transform(tmpPoint.set(this.center));
         matrix.getScale(tmpScale);
         float maxScale = Math.max(Math.max(tmpScale.x, tmpScale.y), tmpScale.z);
         return RenderQueue.isInFrustumSphere(tmpPoint, this.radius * maxScale);
      }
   }

   public short[] getBoundsTable() {
      // Returns the mesh's own table.
      return this.bounds;
   }

   @Override
   public void render(AdaGL gl) {
      if (this.positionBuffer == 0) {
         this.uploadBuffers(gl);
      }

   }

   @Override
   public boolean isExpired() {
      // For example, a mesh last loaded in frame 10 counts as expired from frame 11 until loadMesh
      // touches it again.
      return this.lastUsedFrame < EngineBase.getFrameCount();
   }

   @Override
   public int getMemorySize() {
      // After release this becomes 0.
      return this.totalBytes;
   }

   @Override
   public boolean equals(Object other) {
      // Matches a String key equal to the path; anything else is unequal.
      return this.path.equals(other);
   }

   @Override
   public void release() {
      // The budget comes back at once and the sizes are zeroed, but the GL objects wait in
      // pendingDeletes until releasePending runs with an AdaGL.
      MemoryBudget.restore(this.dataSize);
      this.dataSize = 0;
      this.totalBytes = 0;
      synchronized(pendingDeletes) {
         pendingDeletes.append(this);
      }
   }

   @Override
   public int hashCode() {
      // Hashes like its path string, which matches equals accepting that string as a lookup key.
      return this.path.hashCode();
   }
}
