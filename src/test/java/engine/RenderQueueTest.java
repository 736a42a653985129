/*
 * Builds frames through RenderQueue's static queue and checks how commands are ordered, counted
 * and replayed, along with the loaders that feed them: fonts, composites, particle effects,
 * skeletons, modules, meshes and text layout. setUp starts every test with an 8192 global
 * VideoMemory, default spaces, a test shader, a VM on start.cs, an 800 by 480 viewport and a begun
 * frame. Most tests end with finishFrame, which closes that frame and returns it to the pool.
 * Asset files are written into AdaIO's update directory by the file helper. The GL shadow records
 * the depth function and buffer targets that tests assert on.
 */
package engine;

import static org.junit.Assert.*;

import adapter.AdaGL;
import adapter.AdaIO;
import adapter.AdaTTF;

import android.opengl.GLES20;

import common.MatrixCache;
import common.Mesh;
import common.RenderBatch;
import common.SceneStack;
import common.ScriptValue;
import common.ShaderParams;
import common.Skeleton;
import common.StateKey;

import core.HashMap;
import core.Matrix;
import core.ObjVector;

import drawable.Module;
import drawable.QuadBatch;
import drawable.Space;
import drawable.TextLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.lang.reflect.Field;

import math.CollisionShape;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import shader.BaseShader;

/**
 * Frames built through RenderQueue by a drawing VM (start.cs loaded, not run). GL calls are the
 * host's and do nothing here, so programs are not compiled: the shader answers program 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class, shadows = RenderQueueTest.ShadowGles.class)
public class RenderQueueTest {

    /** The device's GL extension string (Space asks it before building a framebuffer). */
    @Implements(GLES20.class)
    public static class ShadowGles extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            // Answers the same extension string for every name asked.
            return "GL_OES_packed_depth_stencil";
        }

        /**
         * The last depth function set, read by the depth test.
         */
        static int depthFunc;

        @Implementation
        protected static void glDepthFunc(int func) {
            depthFunc = func;
        }

        /** The target of each buffer upload, in order. */
        static final List<Integer> bufferTargets = new ArrayList<>();

        @Implementation
        protected static void glBufferData(int target, int size, Buffer data, int usage) {
            // Only the target is kept; the list is static, and tests clear it before the calls
            // they check.
            bufferTargets.add(target);
        }
    }

    static class TestShader extends BaseShader {
        @Override
        public int getProgram(AdaGL gl, String name, RenderBatch r) {
            // Every program name gets program 1, so no shader source is compiled.
            return 1;
        }
    }

    @Before
    public void setUp() {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        ScriptValue kib = new ScriptValue();
        // VideoMemory.init below reads this global, so it is set first.
        kib.setNumber(8192);
        ScriptVm.setGlobal("VideoMemory", kib);
        VideoMemory.init();
        Space.createDefaults();
        ShaderManager.setActiveShader(new TestShader());
        ScriptVm vm = ScriptVm.createVm(new ScriptInterpreter(null, new SceneStack(null, false, true)), 16, 32, 64, "start.cs", false);
        RenderQueue.setViewport(0, 0, 800, 480, 0, 0, 1, 1);
        // Every test queues its commands into this open frame.
        RenderQueue.beginFrame();
        RenderQueue.setRenderer(vm);
    }

    private static int[] kinds(ObjVector commands) {
        // One entry per queued command, in layer order.
        int[] k = new int[commands.size()];
        for (int i = 0; i < k.length; i++) k[i] = ((ShaderParams) commands.get(i)).kind;
        return k;
    }

    @Test
    public void drawOrderAndFrozenRunsSortA2dLayer() {
        RenderQueue.RenderLayer layer = RenderQueue.pushLayer("post", null);
        // drawOrder lifts the blit above everything queued after it
        RenderQueue.setDrawOrder(1);
        RenderQueue.drawToScreen("post");
        RenderQueue.setDrawOrder(0);
        RenderQueue.drawQuad(0, 0, 0, 1, 1, 0);
        // inside a frozen run commands group by kind; outside they keep their order
        RenderQueue.setFrozen(true);
        RenderQueue.drawQuad(0, 0, 0, 2, 2, 0);
        RenderQueue.drawRect(4, 4, 0, 0, true);
        RenderQueue.setFrozen(false);
        RenderQueue.popLayer();
        RenderQueue.releaseResources();

        // The two quads share kind 12, so 10 is the rect and 62 the blit: the unfrozen quad, then
        // the frozen run with the rect before the quad, then the blit lifted to last.
        assertArrayEquals(new int[] { 12, 10, 12, 62 }, kinds(layer.commands));
        // Four commands were queued this frame.
        assertEquals(4, RenderQueue.getFrameId());
        assertTrue(RenderQueue.acquireFrame());
        RenderQueue.releaseFrame();
    }

    @Test
    public void frameReplaysThroughTheActiveShader() {
        RenderQueue.startLayer(0, 0);
        RenderQueue.drawRect(10, 10, 0, 0, true);
        RenderQueue.drawQuad(0, 0, 0, 5, 5, 0);
        RenderQueue.releaseResources();
        // Two commands were queued.
        assertEquals(2, RenderQueue.getFrameId());

        int before = BaseShader.counter;
        assertTrue(RenderQueue.acquireFrame());
        assertTrue(RenderQueue.renderFrame(new AdaGL(800, 480)));
        RenderQueue.releaseFrame();
        // The shader draws once per replayed command.
        assertEquals(before + 2, BaseShader.counter);
    }

    @Test
    public void textBuffersSixVerticesPerDrawnGlyph() {
        // the shipped font 0; a space moves the pen but draws nothing
        AdaTTF ttf = new AdaTTF(0, 16, 256, 256, 512, 0f, 0f);
        // Index 2 of the draw data is the vertex count: four drawn glyphs of six vertices each.
        assertEquals(24, ttf.getDrawData(new AdaGL(800, 480), "hi yo", false)[2]);
        // one character code draws its glyph
        assertEquals(6, ttf.getDrawData(new AdaGL(800, 480), (int) 'h')[2]);
    }

    @Test
    public void equalDepthTestAndPerspectiveViewReachTheDraw() {
        AdaGL gl = new AdaGL(800, 480);
        gl.setTestMode(AdaGL.TestMode_Equal);
        // The depth test mode reaches GL only when the state is applied.
        gl.checkStateApply();
        assertEquals(GLES20.GL_EQUAL, ShadowGles.depthFunc);
        // after another view, the perspective's own view turns view-model back into the model
        gl.setViewMatrix(new Matrix().translate(5, 0, 0));
        gl.usePerspectiveProjection(90, 1, 100);
        gl.loadIdentity();
        float[] model = new float[16];
        float[] identity = new float[16];
        // Read column-major and compared with a fresh identity, so the earlier view's translation
        // has left no trace in the model.
        gl.getModelMatrix().toFloatArray(model, 0, true);
        new Matrix().toFloatArray(identity, 0, true);
        assertArrayEquals(identity, model, 1e-5f);
        finishFrame();
    }

    @Test
    public void nestedClipsTakeStencilRefsBelowTheirParents() {
        RenderQueue.RenderLayer layer = RenderQueue.pushLayer("post", null);
        // Three nested rects open three clips; a negative size closes the innermost one.
        RenderQueue.drawMaskRect(0, 0, 100, 100);
        RenderQueue.drawMaskRect(10, 10, 50, 50);
        RenderQueue.drawMaskRect(20, 20, 10, 10);
        for (int i = 0; i < 3; i++) RenderQueue.drawMaskRect(0, 0, -1, -1);
        RenderQueue.popLayer();
        int[] refs = new int[3];
        for (int i = 0; i < 3; i++) refs[i] = ((ShaderParams) layer.commands.get(i)).ref;
        // Each clip's stencil ref is below its parent's: 7, then 5, then 4.
        assertArrayEquals(new int[] { 7, 5, 4 }, refs);
        finishFrame();
    }

    /** A composite with one particle sheet name; of its two sequences only the second names it. */
    @Test
    public void everySequenceOfACompositeGivesItsReferences() throws IOException {
        AdaIO.usePatch(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(100);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        // The one particle sheet name, index 0, that sequence 1's keyframe refers to.
        out.writeUTF("font.img");
        out.writeShort(2);
        for (int sequence = 0; sequence < 2; sequence++) {
            for (int i = 0; i < 10; i++) out.writeShort(0);
            out.writeShort(sequence);           // layers
            if (sequence == 1) {
                out.write(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0 });     // layer: 1 frame
                out.writeShort(1);              // one keyframe: type 4, particle name 0
                for (int i = 0; i < 18; i++) out.writeFloat(i == 1 ? 4 : 0);
                for (int i = 0; i < 4; i++) out.writeShort(0);
            }
            out.write(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0 });    // 1 frame, no loop
        }
        file("clip.co", bytes);
        HashMap references = new HashMap();
        // Passing -1 must still reach sequence 1, the only sequence that names the sheet.
        Composite.acquire("clip.co").collectSequenceReferences(references, -1, null);
        assertTrue(references.containsKey("font.img"));
        finishFrame();
    }

    @Test
    public void particleRowsStartWithinTheirPeriod() throws Exception {
        // a rate of 10 +- 5 a second over a 1 s window, rows 1 s apart, lives of 2 +- 0.5 s: 3 rows
        AdaIO.usePatch(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x6e);
        for (int i = 0; i < 3; i++) out.writeInt(0);
        out.writeFloat(0);
        out.writeFloat(0);
        out.writeFloat(10);
        out.writeFloat(5);
        out.writeBoolean(false);
        out.writeBoolean(false);
        for (float f : new float[] { 0, 1, 1, 2, 0.5f, 0, 0 }) out.writeFloat(f);
        for (int i = 0; i < 3; i++) out.writeInt(0);
        out.writeUTF("font.img");
        for (int n : new int[] { 0, 0, 0, 1, 1, 0 }) out.writeInt(n);
        out.writeFloat(0);
        out.writeFloat(0);
        for (int curve = 0; curve < 4; curve++) {  // no curves, zero ranges
            out.writeShort(0);
            out.writeFloat(0);
            out.writeFloat(0);
            if (curve == 0) {
                out.writeFloat(0);
                out.writeFloat(0);
            }
        }
        out.writeInt(0);
        out.writeFloat(0);
        out.writeFloat(0);
        for (int i = 0; i < 3; i++) out.writeInt(0);
        file("41.pe", bytes);

        // Key 41 matches the file name "41.pe" that obtain loads.
        ParticleEffect effect = ParticleEffect.obtain(new StateKey(4).push(41));
        Field particles = ParticleEffect.class.getDeclaredField("particles");
        particles.setAccessible(true);
        // particles is private and read by reflection; filled entries come first, so the first
        // null ends them.
        for (Object particle : (Object[]) particles.get(effect)) {
            if (particle == null) break;
            Field start = particle.getClass().getDeclaredField("startTime");
            Field period = particle.getClass().getDeclaredField("period");
            // Each row's start time falls inside its period, below the period itself.
            assertTrue(start.getFloat(particle) < period.getFloat(particle));
        }
        finishFrame();
    }

    /** A module with a skeleton and no mesh; the skeleton's sequence 1 has an attachment, drawn by Fx_1. */
    @Test
    public void aModuleWithoutMeshDrawsItsSkeletonsAttachments() throws IOException {
        AdaIO.usePatch(true);
        // MatrixCache and Skeleton are static and are reset before the skeleton loads.
        MatrixCache.init();
        Skeleton.init();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(120);
        out.writeBoolean(true);
        // The attachment name that the skeleton's sequence 1 refers to.
        out.writeUTF("att");
        out.writeShort(2);
        for (int sequence = 0; sequence < 2; sequence++) {
            for (int i = 0; i < 3; i++) out.writeShort(0);
            out.writeShort(sequence * 2);       // render ids: no bone, child 0
            if (sequence == 1) {
                out.writeShort(-1);
                out.writeShort(-2);
            }
            out.writeShort(0);
            out.writeShort(1);
            out.writeBoolean(false);
        }
        out.writeShort(0);
        out.writeFloat(1);
        file("s.sk", bytes);
        bytes.reset();
        out.writeInt(120);
        out.writeShort(0);
        out.writeBoolean(true);
        out.writeUTF("s.sk");
        // No mesh follows, so the module draws only through its skeleton.
        out.writeBoolean(false);
        file("m.mo", bytes);
        // Fx_1: Fx = 1; return true
        bytes.reset();
        short[] code = { word(22, 0), word(4, 0), word(2, 1), word(2, 1), word(8, -2), word(1, 1), word(14, 0) };
        // Same script layout as start.cs: one function, one string, no floats or ints, then the
        // code words.
        out.writeInt(1);
        out.writeUTF("Fx_1");
        out.writeInt(1);
        out.writeUTF("Fx");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(code.length);
        for (short w : code) out.writeShort(w);
        file("fx.cs", bytes);
        ScriptInterpreter host = new ScriptInterpreter(null, new SceneStack(null, false, true));
        // The host's playback VM holds Fx_1 for the attachment draw and is also made the renderer.
        host.playback = ScriptVm.createVm(host, 16, 32, 64, "fx.cs", false);
        RenderQueue.setRenderer(host.playback);

        SceneModule module = SceneModule.load("m.mo");
        // Sequence 0 has no attachment, so Fx_1 does not run and the global stays unset.
        module.renderSprite(0, 0, 0, 0, 0, new StateKey(4), 0, null, null, "Fx_1");
        assertNull(ScriptVm.findGlobal("Fx"));
        // blending sequence 1 at frame 0 towards sequence 0: the attachments are sequence 1's
        module.renderEffect(1, 0, 0, 0, 0.5f, 0, 0, 0, new StateKey(4), 0, null, null, "Fx_1");
        assertEquals(1, ScriptVm.findGlobal("Fx").toInt());
        finishFrame();
    }

    /** Hands the frame that setUp began back to the pool, as a rendered frame is. */
    private static void finishFrame() {
        RenderQueue.releaseResources();
        assertTrue(RenderQueue.acquireFrame());
        RenderQueue.releaseFrame();
    }

    private static short word(int op, int arg) {
        // Same packing as in GameFrameTest; word(2, 1) is 1025 << 5 | 2 = 32802, above the short
        // range, so it is stored as -32734, and writeShort writes the same 16 bits.
        return (short) (((arg + 1024) << 5) | op);
    }

    private static void file(String name, ByteArrayOutputStream bytes) {
        AdaIO.usePatch(true);
        // Patch mode is on, so loaders read the update directory, where the bytes are placed.
        AdaIO.setFileContent(AdaIO.UpdateDirectory + "/" + name, bytes.toByteArray(), false);
    }

    /** A mesh with no parts; its vertex section holds one position and one triangle. */
    private static void mesh(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(120);
        out.writeShort(1);
        for (float f : new float[] {0, 0, 0, 1}) out.writeFloat(f);  // centre, radius
        out.writeInt(0);                                         // parts
        out.writeInt(0);                                         // indices
        for (int count : new int[] {1, 0, 0, 0, 0, 1}) out.writeInt(count);
        for (int i = 0; i < 6; i++) out.writeFloat(i % 2);       // position offset and scale
        for (int i = 0; i < 3; i++) out.writeShort(0);
        for (int i = 0; i < 4; i++) out.writeFloat(0);           // uv offset and scale
        // The triangle's three indices, 0, 1 and 2.
        for (int i = 0; i < 3; i++) out.writeShort(i);
        file(name, bytes);
    }

    /** A module of no sections over the mesh "flat.mesh", with or without a skeleton. */
    private static void module(String name, String skeleton) throws IOException {
        mesh("flat.mesh");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(120);
        out.writeShort(0);
        out.writeBoolean(skeleton != null);
        // The skeleton's name is written only when the flag is true.
        if (skeleton != null) out.writeUTF(skeleton);
        out.writeBoolean(true);
        out.writeUTF("flat.mesh");
        file(name, bytes);
    }

    private static int openFiles() {
        // Each entry is an open descriptor of this process on Linux, so the count shows streams
        // left open.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void indexBuffersGoToTheElementTargetAndMeshStreamsClose() throws IOException {
        AdaGL gl = new AdaGL(800, 480);
        ShadowGles.bufferTargets.clear();
        QuadBatch.submit(gl, SpriteSheet.loadSheet("font.img"), new float[8], 8);
        // 34962 and 34963 are GL_ARRAY_BUFFER and GL_ELEMENT_ARRAY_BUFFER: two vertex uploads,
        // then the index buffer.
        assertEquals(Arrays.asList(34962, 34962, 34963), ShadowGles.bufferTargets);

        mesh("a.mesh");
        mesh("b.mesh");
        // The first mesh loads before counting, so descriptors opened once for all loads are not
        // counted.
        Mesh.loadMesh("a.mesh").render(gl);
        int open = openFiles();
        ShadowGles.bufferTargets.clear();
        Mesh.loadMesh("b.mesh").render(gl);
        // One vertex upload and one index upload; an unchanged descriptor count shows that the
        // mesh file's stream was closed.
        assertEquals(Arrays.asList(34962, 34963), ShadowGles.bufferTargets);
        assertEquals(open, openFiles());
        finishFrame();
    }

    @Test
    public void aModuleWithoutSkeletonEndsTheCaptureItBegan() throws IOException {
        module("flat.mod", null);
        Module flat = new Module("flat.mod", 0);
        ScriptValue tag = new ScriptValue("flat");
        flat.transform = new CollisionShape(0, 0, 0, 0, 50, 50, 50);
        flat.displayData = tag;
        RenderQueue.startLayer(0, 0);
        // drawn in a suspended pass (a scene under the top one), the mesh itself is not drawn
        RenderQueue.setSuspended(true);
        flat.draw(0, 0, 0);
        RenderQueue.setSuspended(false);
        // a later draw of the same mesh, with no capture of its own, leaves no probe
        RenderQueue.pushMatrix();
        RenderQueue.translateView(400, 240, 0);
        CollisionShape.submitProbe(flat.getTemplate().getMesh());
        RenderQueue.popMatrix();
        // 420, 250 lies 20 and 10 from the translated origin at 400, 240, yet no shape may be
        // found there.
        assertNull(CollisionShape.findNearest(RenderQueue.getLayerId(), 420, 250));
        finishFrame();
    }

    @Test
    public void skeletonFramesPosesAndTheirCache() throws IOException {
        Skeleton.init();
        MatrixCache.init();
        // one bone with one position key (5, 6, 7) and one rotation key, both at time 0;
        // sequence 0 has one frame, sequence 1 loops three
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(120);
        // False: no attachment name follows, unlike s.sk above.
        out.writeBoolean(false);
        out.writeShort(2);
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 5; i++) out.writeShort(0);
            out.writeShort(s == 0 ? 1 : 3);
            out.writeBoolean(s == 1);
        }
        out.writeShort(1);
        out.writeShort(-1);
        for (int i = 0; i < 6; i++) out.writeFloat(0);
        for (int i = 0; i < 6; i++) out.writeFloat(i % 2);
        for (int v : new int[] {1, 0, 5, 6, 7, 1, 0, 0, 0, 0, 32767}) out.writeShort(v);
        out.writeFloat(1);
        file("sk", bytes);
        module("sk.mod", "sk");

        // ticks: a one-frame sequence lasts 100, a looping one drops its last frame
        Module module = new Module("sk.mod", 0);
        // One frame lasts 100 ticks.
        assertEquals(100, module.getFrameCount());
        module.setFrameIndex(1);
        // Three looping frames less the dropped last give two, 200 ticks.
        assertEquals(200, module.getFrameCount());

        // frame 1 of sequence 1 is after both keys: they hold
        Skeleton skeleton = Skeleton.get("sk");
        skeleton.blendFrames(1, 100, 1, 100, 0.5f);
        float[] pose = Arrays.copyOf(skeleton.getPose(), 16);
        // Indices 12 to 14 hold the translation in column-major order, the held key (5, 6, 7).
        assertEquals(5, pose[12], 0.001f);
        assertEquals(6, pose[13], 0.001f);
        assertEquals(7, pose[14], 0.001f);

        // ("sj", 256) and ("sk", 0) have the same cache hash
        MatrixCache.store("sk", 0, 0, pose);
        assertTrue(MatrixCache.fetch("sk", 0, 0, new float[16]));
        // Same hash but a different name and index, so fetch must compare the key itself, and it
        // misses.
        assertFalse(MatrixCache.fetch("sj", 256, 0, new float[16]));
        finishFrame();
    }

    @Test
    public void textLayoutWidthsLongRunsAndWideGlyphs() {
        // Sets up font 0 from font.img at size 16 so TextLayout can measure.
        Font.configure(16, "font.img", 0, 1f);
        Font.create(0, 256, 256, 512, 0f, 0f);
        ScriptValue unbounded = new ScriptValue(0);
        // without a wrap limit the width is the widest line's
        int width = new TextLayout("abcd", unbounded, 20, 0, 16, 1).getWidth();
        // "$n" breaks the line; the second line "ab" is shorter, so the width stays that of
        // "abcd".
        assertEquals(width, new TextLayout("abcd$nab", unbounded, 20, 0, 16, 1).getWidth());
        char[] run = new char[600];
        Arrays.fill(run, 'a');
        // With no limit, a 600-character run stays on one line.
        assertEquals(1, new TextLayout(new String(run), unbounded, 20, 0, 16, 1).getLineCount());
        // a span narrower than a glyph takes one glyph per line
        assertEquals(2, new TextLayout("ab", new ScriptValue(2), 20, 0, 16, 1).getLineCount());
        finishFrame();
    }
}
