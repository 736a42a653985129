/*
 * Loads a module resource into a list of render sections plus optional skeleton and mesh names,
 * keeps it in a name-keyed cache, and draws it through the mesh and skeleton. Each render method
 * follows the same order. It skips work when the render queue is inactive or the mesh is hidden,
 * and it pushes a translation only for a nonzero offset. It then poses the skeleton, updates the
 * mesh level of detail, lets applyAnimation pick the sections and depth, draws the mesh instances
 * and pops the translation. applyAnimation hands its result through the static sharedSections and
 * currentDepth, which the draw call right after reads, so the two steps must stay adjacent.
 * Skeleton and mesh objects are fetched by name on each use rather than held.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.CacheEntry;
import common.Drawable;
import common.MatrixCache;
import common.Mesh;
import common.RenderStage;
import common.ResourceCache;
import common.ScriptFunction;
import common.ScriptValue;
import common.Skeleton;
import common.StateKey;
import common.VertexSource;

import core.HashMap;
import core.ObjVector;

import drawable.Space;
import drawable.Sprite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Cached module resource: render sections with optional skeleton and mesh references.
 */
public final class SceneModule implements CacheEntry {
   /**
    * Shared by all modules and registered with the memory budget when the class loads.
    */
   private static ResourceCache  cache            = new ResourceCache(32768, 65536);
   private static int            currentDepth;
   /**
    * Set by applyAnimation and read by the drawInstances call that follows it. It is either the
    * module's own sections or a per-frame array from the render queue.
    */
   private static RenderStage[]  sharedSections;

   private int                   lastUsed;
   private RenderStage[]         sections;
   private int                   memorySize;
   private String                skeletonName;
   private String                meshName;
   private String                resourceName;

   // register the cache with the memory budget

   static {
      MemoryBudget.register(cache);
   }

   /**
    * Stream layout: int version (must be 120), short section count, that many RenderStage records,
    * then a boolean-flagged skeleton name and a boolean-flagged mesh name.
    */
   private SceneModule(String resourceName) {
      DataInputStream stream = null;
      try {
         stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)));
         // Asks for twice the stream size up front; the amount recorded below is an estimate of
         // 128 per section plus 128.
         MemoryBudget.tryReserve(stream.available() * 2);
         // Any other version is rejected before sections are read.
         if (stream.readInt() != 120)
            throw new EngineException("Module version error " + resourceName);
         sections = new RenderStage[stream.readShort()];
         for (int index = 0; index < sections.length; index++) {
            sections[index] = new RenderStage(stream);
            memorySize += 128;
         }
         if (stream.readBoolean())
            skeletonName = stream.readUTF();
         if (stream.readBoolean())
            meshName = stream.readUTF();
         memorySize += 128;
         stream.close();
         // resourceName is set only on success, and equals and hashCode depend on it.
         this.resourceName = resourceName;
         MemoryBudget.reserve(memorySize);
      } catch (Exception e) {
         e.printStackTrace(System.out);
         // The stream is closed on failure as well, ignoring any close error, before the
         // EngineException is thrown.
         if (stream != null) try { stream.close(); } catch (Exception closing) { }
         throw new EngineException("Don't load module " + resourceName);
      }
   }

   public static SceneModule load(String resourceName) {
      // The lookup is by the name String, matched through equals.
      SceneModule module = (SceneModule) cache.get(resourceName);
      if (module == null) {
         // A load failure propagates as EngineException, and nothing is cached.
         module = new SceneModule(resourceName);
         cache.put(module);
      }
      // Stamping the frame keeps the entry from expiring during this frame.
      module.lastUsed = EngineBase.getFrameCount();
      return module;
   }

   /**
    * Clears the module cache together with the matrix and skeleton caches.
    */
   public static void unloadAll() {
      cache.clear();
      MatrixCache.clearCache();
      Skeleton.clearCache();
   }

   public static void flushMeshes(AdaGL gl) {
      Mesh.flushAll(gl);
   }

   private void applyAnimation(ObjVector animKeys, int frame) {
      // Defaults are the requested frame and the module's own sections.
      currentDepth = frame;
      sharedSections = sections;
      if (animKeys != null) {
         for (int index = 0; index < animKeys.size(); index++) {
            ScriptFunction anim = (ScriptFunction) ((ScriptValue) animKeys.get(index)).getObject();
            // Only the hash codes of the two names are compared, and the first matching animation
            // with a parent wins.
            if (resourceName.hashCode() == anim.name.hashCode() && anim.parent != null) {
               // Works on a copy, so the animation leaves the cached sections untouched.
               sharedSections = RenderQueue.nextMeshArray();
               for (int part = 0; part < sections.length; part++) {
                  sharedSections[part].copyFrom(sections[part]);
                  // Geometry sections, and sections not listed in the animation's parts, take
                  // their data from the animation's parent node.
                  if (sharedSections[part].geometry || !containsName(sharedSections[part].name, anim.parts))
                     sharedSections[part].loadFromNode(anim.parent);
               }
               // For example, frame 30 with anim.type 10 draws at depth 20.
               currentDepth = frame - anim.type;
               break;
            }
         }
      }
      // Texture targets are resolved on whichever array was chosen. With no matching animation
      // that is the cached sections themselves, so the targets are stored on them.
      for (int part = 0, length = sections.length; part < length; part++) {
         RenderStage section = sharedSections[part];
         section.colorTarget = resolveTexture(section.colorName);
         section.depthTarget = resolveTexture(section.depthName);
         section.blurTarget = resolveTexture(section.blurName);
         section.lightTarget = resolveTexture(section.lightName);
      }
   }

   private void cacheTexture(String name, HashMap map) {
      // Only names containing a dot are sheets; names without one are looked up with Space.find at
      // draw time and are not collected.
      if (name != null && !map.containsKey(name) && name.indexOf('.') >= 0)
         map.put(name, SpriteSheet.loadSheet(name));
   }

   private boolean containsName(String name, String[] array) {
      for (int index = 0; index < array.length; index++)
         if (name.equals(array[index]))
            return true;
      return false;
   }

   private VertexSource resolveTexture(String name) {
      // A null name gives null, a name without a dot is looked up as a Space, and a dotted name is
      // loaded as a sprite sheet.
      if (name == null)
         return null;
      else if (name.indexOf('.') < 0)
         return Space.find(name);
      else
         return SpriteSheet.loadSheet(name);
   }

   public static void releaseGL(AdaGL gl) {
      Mesh.releasePending(gl);
   }

   /**
    * Without a skeleton this relies on a mesh being set, because getMesh returns null when
    * meshName is null.
    */
   public Drawable getFrame(int frame, int tick) {
      Skeleton skeleton = getSkeleton();
      if (skeleton != null)
         return skeleton.getFrameBounds(frame, tick);
      else
         return getMesh().getBounds(0);
   }

   /**
    * Draws nothing while the queue is inactive or the mesh is not visible.
    */
   public void render(float x, float y, float z, int frame, ObjVector animations) {
      if (!RenderQueue.isActive())
         return;
      Mesh mesh = getMesh();
      if (mesh == null || !mesh.isVisible(null, -1))
         return;
      // In auto-test mode every call draws frame 0.
      if (RenderQueue.autoTest)
         frame = 0;

      // The matrix is pushed only for a nonzero offset, and the same flag decides the pop.
      boolean move = x != 0 || y != 0 || z != 0;

      if (move) {
         RenderQueue.pushMatrix();
         RenderQueue.translateView(x, y, z);
      }

      // Level of detail is updated without a pose, from the mesh's own bounds table.
      mesh.updateLod(null, mesh.getBoundsTable());
      applyAnimation(animations, frame);
      mesh.drawInstances(null, sharedSections, currentDepth);

      if (move)
         RenderQueue.popMatrix();
   }

   public void renderSprite(int animIndex, int frameIndex, float x, float y, float z, StateKey frameState, int depth, ObjVector animations, ScriptValue scriptValue, String cameraWindow) {
      if (!RenderQueue.isActive())
         return;

      Mesh mesh = getMesh();
      float[] pose = null;
      // Unlike render, this allows a missing mesh, so a skeleton alone can still be drawn; only a
      // present but hidden mesh stops drawing.
      if (mesh != null && !mesh.isVisible(null, -1))
         return;

      boolean move = x != 0 || y != 0 || z != 0;

      if (move) {
         RenderQueue.pushMatrix();
         RenderQueue.translateView(x, y, z);
      }

      Skeleton skeleton = getSkeleton();
      int skeletonFrame = 0;
      // In auto-test mode a looping animation with more than one frame is frozen: depth becomes 0
      // and the skeleton stays on frame 0.
      if (RenderQueue.autoTest && skeleton != null && skeleton.isLooping(animIndex) && skeleton.getFrameCount(animIndex) > 1)
         depth = 0;
      else
         skeletonFrame = frameIndex;

      if (skeleton != null) {
         skeleton.applyFrame(animIndex, skeletonFrame);
         pose = skeleton.getPose();
      }

      if (mesh != null)
         mesh.updateLod(pose, skeleton != null ? skeleton.getRootBounds(): mesh.getBoundsTable());
      // depth is the frame given to applyAnimation, which may lower it by the matching animation's
      // type.
      applyAnimation(animations, depth);
      if (mesh != null)
         mesh.drawInstances(pose, sharedSections, currentDepth);

      // The skeleton is drawn after the module sections, still inside the same translation.
      if (skeleton != null)
         skeleton.render(animIndex, skeletonFrame, frameState, depth, animations, scriptValue, cameraWindow);

      if (move)
         RenderQueue.popMatrix();
   }
   
   public void renderEffect(
       int animIndex, int frameIndex,
       int fromAnim, int fromFrame, float realTick,
       float x, float y, float z,
       StateKey key,
       int spriteFrame,
       ObjVector animations,
       ScriptValue stateValue,
       String eventName
   ) {
      if (!RenderQueue.isActive())
         return;

      Mesh mesh = getMesh();
      float[] pose = null;
      if (mesh != null && !mesh.isVisible(null, -1))
         return;

      boolean move = x != 0 || y != 0 || z != 0;

      if (move) {
         RenderQueue.pushMatrix();
         RenderQueue.translateView(x, y, z);
      }

      // apply blend frames
      Skeleton skeleton = getSkeleton();
      int blendFrame = 0;
      // Auto-test freezes the same looping multi-frame case, zeroing both frames and leaving the
      // blend source frame at 0.
      if (RenderQueue.autoTest && skeleton != null && skeleton.isLooping(animIndex) && skeleton.getFrameCount(animIndex) > 1) {
         frameIndex = 0;
         spriteFrame = 0;
      }
      else
         blendFrame = fromFrame;

      if (skeleton != null) {
         // Mixes the pose of animIndex at frameIndex with fromAnim at blendFrame, weighted by
         // realTick.
         skeleton.blendFrames(animIndex, frameIndex, fromAnim, blendFrame, realTick);
         pose = skeleton.getPose();
      }

      if (mesh != null)
         mesh.updateLod(pose, skeleton != null ? skeleton.getRootBounds() : mesh.getBoundsTable());
      applyAnimation(animations, spriteFrame);
      if (mesh != null)
         mesh.drawInstances(pose, sharedSections, currentDepth);

      // The attachments follow animIndex at frameIndex, the first sequence and frame of the blend.
      if (skeleton != null)
         skeleton.render(animIndex, frameIndex, key, spriteFrame, animations, stateValue, eventName);

      if (move)
         RenderQueue.popMatrix();
   }

   /**
    * Fills map by name with sheets, skeleton attachments and the mesh; names already in the
    * map are not loaded again.
    */
   public void collectAssets(HashMap map, ObjVector animations) {
      // All four texture names of each section are gathered.
      for (int index = 0; index < sections.length; index++) {
         RenderStage section = sections[index];
         cacheTexture(section.colorName, map);
         cacheTexture(section.depthName, map);
         cacheTexture(section.blurName, map);
         cacheTexture(section.lightName, map);
      }
      Skeleton skeleton = getSkeleton();
      if (skeleton != null)
         skeleton.bindAttachments(map);
      // The mesh is stored under its own name, so modules that share it load it once.
      if (meshName != null && !map.containsKey(meshName))
         map.put(meshName, Mesh.loadMesh(meshName));
   }

   public Skeleton getSkeleton() {
      // Resolved by name on each call.
      if (skeletonName != null)
         return Skeleton.get(skeletonName);
      else
         return null;
   }

   public Drawable getSecondaryFrame(int frame, int tick) {
      Skeleton skeleton = getSkeleton();
      if (skeleton != null)
         return skeleton.getFrame(frame, tick);
      else
         return Sprite.emptyFrame;
   }

   public Mesh getMesh() {
      if (meshName != null)
         return Mesh.loadMesh(meshName);
      else
         return null;
   }

   @Override
   public boolean isExpired() {
      // There is no exemption here: a module expires once a frame passes without load touching it.
      return lastUsed < EngineBase.getFrameCount();
   }

   @Override
   public int getMemorySize() {
      return memorySize;
   }

   @Override
   public boolean equals(Object other) {
      // The lookup key is the resource name String.
      return resourceName.equals(other);
   }

   /**
    * Drops the loaded sections and names and returns the reserved memory.
    */
   @Override
   public void release() {
      sections = null;
      skeletonName = null;
      meshName = null;

      // resourceName stays set, so the entry still matches its key after release.
      MemoryBudget.restore(memorySize);
      memorySize = 0;
   }

   @Override
   public int hashCode() {
      // Uses the same hash as the name String used as the lookup key, which keeps it consistent
      // with equals.
      return resourceName.hashCode();
   }

}
