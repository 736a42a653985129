package drawable;

import adapter.AdaGL;

import common.CacheEntry;
import common.Checksum;
import common.RenderBatch;
import common.VertexSource;

import core.HashMap;
import core.Matrix;
import core.ObjVector;

import engine.EngineBase;
import engine.EngineException;
import engine.Settings;
import engine.VideoMemory;

import java.nio.ByteBuffer;

import shader.BaseShader;

/**
 * Off-screen render target backed by a framebuffer object. Manages FBO creation,
 * texture attachment, depth/stencil allocation, matrix save/restore,
 * and quad drawing of its texture.
 */
public class Space implements VertexSource, CacheEntry {

    /**
     * Holds one quad of 4 vertices times (x, y, u, v) floats, which is 64 bytes.
     */
    private static ByteBuffer   vertexBuffer    = Checksum.allocate(64);
    private static ObjVector    pendingRelease  = new ObjVector();
    private static HashMap      registry        = new HashMap();
    /**
     * Shared scratch for GL id calls; values last only until the next such call.
     */
    private static int[]        scratchIds      = new int[2];

    private Matrix      projection  = new Matrix();
    private Matrix      view        = new Matrix();

    private int         lastUsed;
    private Space       parent;
    private int         savedFramebuffer    = 0;
    private boolean     dirty               = false;
    private int         framebufferId       = 0;
    private int         stencilBufferId     = 0;
    private int         depthStencilId      = 0;
    private int         textureId           = 0;
    private int         width;
    private int         height;
    private int         format;
    private int         type;
    private boolean     persistent;
    private String      name;

    private int         size;

    /**
     * Constructs a Space and registers it by name.
     *
     * @param n    unique registry key
     * @param w    texture width in pixels
     * @param h    texture height in pixels
     * @param fmt  pixel format: 1=RGB, otherwise RGBA
     * @param t    0 attaches a depth buffer, otherwise color only
     * @param p    persistent across scene changes
     */
    public Space(String n, int w, int h, int fmt, int t, boolean p)
    {
        // Size estimate: pixels times 3 for RGB or 4 for RGBA, plus 4 per pixel of depth. A 2x2
        // RGBA Space with depth gives 16 + 16 = 32.
        int pixelCount = w * h;
        int pixelSize = (fmt == 1) ? 3 : 4;
        size = pixelCount * pixelSize;

        // "common" is not charged for depth.
        if (!n.equals("common") && t == 0) {
            size += pixelCount * 4;
        }

        width = w;
        height = h;
        format = fmt;
        type = t;
        persistent = p;
        name = n;

        // A later Space with the same name replaces this registry entry.
        registry.put(n, this);
    }

    /**
     * Clone constructor for on-demand reinstantiation from registry defaults.
     */
    private Space(Space src)
    {
        width = src.width;
        height = src.height;
        format = src.format;
        type = src.type;
        persistent = src.persistent;
        name = src.name;
        size = src.size;
    }

    /**
     * Allocate depth buffer. Uses packed depth-stencil when available.
     *
     * @param gl       adapter instance
     * @param packed   true if a packed depth-stencil extension is supported
     * @return renderbuffer id
     */
    private int createDepthBuffer(AdaGL gl, boolean packed)
    {
        gl.genRenderbuffers(1, scratchIds, 0);
        gl.bindRenderbuffer(AdaGL.AGL_RENDERBUFFER, scratchIds[0]);

        // The packed buffer is attached to two attachment points with one id.
        if (packed) {
            gl.renderbufferStorage(AdaGL.AGL_RENDERBUFFER, AdaGL.AGL_DEPTH24_STENCIL8_OES, width, height);
            gl.framebufferRenderbuffer(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_STENCIL_ATTACHMENT, AdaGL.AGL_RENDERBUFFER, scratchIds[0]);
            gl.framebufferRenderbuffer(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_DEPTH_ATTACHMENT, AdaGL.AGL_RENDERBUFFER, scratchIds[0]);
        } else {
            gl.renderbufferStorage(AdaGL.AGL_RENDERBUFFER, AdaGL.AGL_DEPTH_COMPONENT24_OES, width, height);
            gl.framebufferRenderbuffer(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_DEPTH_ATTACHMENT, AdaGL.AGL_RENDERBUFFER, scratchIds[0]);
        }

        // Read before any other gen call reuses scratchIds.
        return scratchIds[0];
    }

    public static Space find(String name)
    {
        // On a cache miss a fresh copy is built from the registered defaults. It has no GL objects
        // until first use.
        Space space = (Space) VideoMemory.touch(name);

        if (space == null) {
            Space defaults = (Space) registry.get(name);

            if (defaults == null) {
                // Thrown only for names never registered.
                throw new EngineException("Space undefined " + name);
            }

            space = new Space(defaults);
            VideoMemory.track(space);
        }

        // isExpired stays false for the rest of this frame.
        space.lastUsed = EngineBase.getFrameCount();
        return space;
    }

    public static void createDefaults()
    {
        int w = Settings.getInt("RealScreenW");
        int h = Settings.getInt("RealScreenH");

        new Space("shadowmap", 2, 2, 0, 0, true);
        new Space("blurmap", 1, 1, 1, 1, true);
        new Space("common", w, h, 0, 0, true);
        new Space("post", w/2, h/2, 1, 1, true);
    }

    private int createStencilBuffer(AdaGL gl)
    {
        gl.genRenderbuffers(1, scratchIds, 0);
        gl.bindRenderbuffer(AdaGL.AGL_RENDERBUFFER, scratchIds[0]);
        gl.renderbufferStorage(AdaGL.AGL_RENDERBUFFER, AdaGL.AGL_STENCIL_INDEX8, width, height);
        gl.framebufferRenderbuffer(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_STENCIL_ATTACHMENT, AdaGL.AGL_RENDERBUFFER, scratchIds[0]);
        return scratchIds[0];
    }

    public static boolean isAvailable(String name)
    {
        Space space = (Space) VideoMemory.touch(name);
        boolean avail = true;

        if (space != null) {
            space.lastUsed = EngineBase.getFrameCount();
            // Busy only when tracked, sized and rendered since the last touch. A Space queued for
            // release has size 0, so it reads as available.
            if ((space.size >= 1) && space.dirty) {
                avail = false;
            }
        }

        return avail;
    }

    public static void touch(String name)
    {
        Space space = (Space) VideoMemory.touch(name);

        if (space != null) {
            space.lastUsed = EngineBase.getFrameCount();
            space.dirty = false;
        }
    }

    /**
     * Creates GL resources for this Space: FBO, color texture, and
     * optional depth/stencil buffer.
     *
     * @param gl  adapter instance
     */
    private void createFramebuffer(AdaGL gl)
    {
        String ext = gl.getString(AdaGL.AGL_EXTENSIONS);
        boolean packedDS = ext.contains("GL_OES_packed_depth_stencil")
                         || ext.contains("GL_EXT_packed_depth_stencil");

        gl.genFramebuffers(1, scratchIds, 0);
        // The previous binding is kept and restored at the end, so creation leaves the caller's
        // target unchanged.
        int prev = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, framebufferId = scratchIds[0]);

        textureId = createTexture(gl);
        gl.framebufferTexture2D(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_COLOR_ATTACHMENT0, AdaGL.AGL_TEXTURE_2D, textureId, 0);

        if (type == 0) {
            depthStencilId = createDepthBuffer(gl, packedDS);

            // Only "common" gets the extra renderbuffer, and only without packed support.
            if (!packedDS && name.equals("common")) {
                stencilBufferId = createStencilBuffer(gl);
            }
        }

        gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, prev);
    }

    /**
     * Releases any Space instances scheduled for release.
     *
     * @param gl adapter instance
     */
    public static void releasePending(AdaGL gl)
    {
        // Appends in release take the same lock, so none are lost while draining.
        synchronized (pendingRelease) {
            for (int i = 0; i < pendingRelease.size(); ++i) {
                ((Space) pendingRelease.get(i)).releaseGl(gl);
            }
            pendingRelease.clear();
        }
    }

    public static void releaseAll(AdaGL gl)
    {
        releasePending(gl);
    }

    /**
     * Creates a GL texture for this Space.
     *
     * @param gl  adapter instance
     * @return texture id
     */
    private int createTexture(AdaGL gl)
    {
        gl.genTextures(1, scratchIds, 0);
        int prev = gl.bindTexture(AdaGL.AGL_TEXTURE_2D, scratchIds[0]);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_S, AdaGL.AGL_CLAMP_TO_EDGE);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_T, AdaGL.AGL_CLAMP_TO_EDGE);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MIN_FILTER, AdaGL.AGL_LINEAR);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MAG_FILTER, AdaGL.AGL_LINEAR);

        int mode = (format == 1) ? AdaGL.AGL_RGB : AdaGL.AGL_RGBA;
        gl.texImage2D(AdaGL.AGL_TEXTURE_2D, 0, mode, width, height, 0, mode, AdaGL.AGL_UNSIGNED_BYTE, null);
        gl.bindTexture(AdaGL.AGL_TEXTURE_2D, prev);
        return scratchIds[0];
    }

    /**
     * Frees all GL resources for this Space.
     *
     * @param gl  adapter instance
     */
    private void releaseGl(AdaGL gl)
    {
        scratchIds[0] = framebufferId;
        gl.deleteFramebuffers(1, scratchIds, 0);
        scratchIds[0] = stencilBufferId;
        scratchIds[1] = depthStencilId;
        // GL ignores zero ids, so unused slots need no check.
        gl.deleteRenderbuffers(2, scratchIds, 0);
        scratchIds[0] = textureId;
        gl.deleteTextures(1, scratchIds, 0);
        // Zeroed ids let getVboId or begin create the objects again on next use.
        framebufferId = 0;
        stencilBufferId = 0;
        depthStencilId = 0;
        textureId = 0;
    }

    /**
     * Returns the color texture, creating the framebuffer on first use.
     *
     * @param gl  adapter instance
     * @return texture id
     */
    @Override
    public int getVboId(AdaGL gl)
    {
        // A Space with a parent shares the parent's texture.
        if (parent != null) {
            return parent.getVboId(gl);
        }

        // "common" gets an FBO only while a shader program is active. Other Spaces always get one.
        if ((framebufferId == 0) && ((engine.ShaderManager.getActiveProgram() > 0)
                || !name.equals("common"))) {
            createFramebuffer(gl);
        }

        return textureId;
    }

    /**
     * Draws a full-screen quad (or sub-region) with this Space's texture.
     *
     * @param gl   adapter instance
     * @param x    source x offset in pixels
     * @param y    source y offset in pixels
     * @param w    source width in pixels
     * @param h    source height in pixels
     */
    public void drawQuad(AdaGL gl, int x, int y, int w, int h)
    {
        BaseShader shader = engine.ShaderManager.getActiveShader();
        ByteBuffer buf = vertexBuffer;

        float u1 = 0;
        float v1 = 1;
        float u2 = 1;
        float v2 = 0;
        float dx = width;
        float dy = -height;

        // A zero or negative w or h draws the whole texture.
        if ((w > 0) && (h > 0)) {
            float uStep = 1.0F / width;
            float vStep = 1.0F / height;
            // Width 100, x 25, w 50 gives u 0.25 to 0.75. Height 100, y 0, h 20 gives v 1.0 to
            // 0.8. The v axis runs bottom-up, so y is measured from the top.
            u1 = uStep * x;
            u2 = uStep * (x + w);
            v1 = vStep * (height - y);
            v2 = vStep * (height - y - h);
            dx = w;
            // Negative dy makes the quad extend downward from the origin.
            dy = -h;
        }

        buf.clear();
        buf.putFloat(0);
        buf.putFloat(0);
        buf.putFloat(u1);
        buf.putFloat(v1);
        buf.putFloat(0);
        buf.putFloat(dy);
        buf.putFloat(u1);
        buf.putFloat(v2);
        buf.putFloat(dx);
        buf.putFloat(dy);
        buf.putFloat(u2);
        buf.putFloat(v2);
        buf.putFloat(dx);
        buf.putFloat(0);
        buf.putFloat(u2);
        buf.putFloat(v1);
        buf.flip();

        RenderBatch batch = RenderBatch.acquire();
        batch.texture = textureId;
        batch.maskTexture = engine.ShaderManager.getCurrentVariant();
        batch.buffer = vertexBuffer;
        // The shader receives the texel size.
        batch.tint[0] = 1.0F / width;
        batch.tint[1] = 1.0F / height;

        shader.drawTextured(gl, batch);
    }

    public void setParent(Space p)
    {
        parent = p;
    }

    @Override
    public int getFallbackVboId(AdaGL gl)
    {
        return 0;
    }

    public String getName()
    {
        return name;
    }

    public int getWidth()
    {
        return width;
    }

    @Override
    public void render(AdaGL gl)
    { }

    @Override
    public boolean isExpired()
    {
        return lastUsed < EngineBase.getFrameCount();
    }

    @Override
    public int getMemorySize()
    {
        return size;
    }

    @Override
    public boolean equals(Object o)
    {
        // Cache lookups pass the name String.
        return name.equals(o);
    }

    @Override
    public void release()
    {
        // Size 0 makes isAvailable treat it as free. GL deletion waits for releasePending.
        size = 0;

        synchronized (pendingRelease) {
            pendingRelease.append(this);
        }
    }

    /**
     * Binds this Space as the render target. Saves the current framebuffer
     * and matrices and pushes a viewport matching the texture size.
     *
     * @param gl  adapter instance
     */
    public void begin(AdaGL gl)
    {
        // end recomputes this condition. The active program must not change between begin and end,
        // or the bind and restore won't pair.
        boolean useFbo = (engine.ShaderManager.getActiveProgram() > 0) || !name.equals("common");

        if ((framebufferId == 0) && useFbo) {
            createFramebuffer(gl);
        }

        projection.fromMatrix(gl.getProjectionMatrix());
        view.fromMatrix(gl.getViewMatrix());

        if (useFbo) {
            savedFramebuffer = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, framebufferId);
        }

        gl.pushViewPort(0, 0, width, height);
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Restores the previous render target, viewport and matrices, and marks
     * this Space as rendered. Must be called after every {@link #begin}.
     *
     * @param gl  adapter instance
     */
    public void end(AdaGL gl)
    {
        boolean useFbo = (engine.ShaderManager.getActiveProgram() > 0) || !name.equals("common");

        if (useFbo) {
            gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, savedFramebuffer);
        }

        gl.popViewPort();
        gl.setProjectionMatrix(projection);
        gl.setViewMatrix(view);
        // isAvailable reports busy until touch clears this.
        dirty = true;
    }

    public int getFramebufferId()
    {
        return framebufferId;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    public boolean isPersistent()
    {
        return persistent;
    }
}
