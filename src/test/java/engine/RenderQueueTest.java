package engine;

import static org.junit.Assert.*;

import adapter.AdaGL;
import adapter.AdaIO;
import adapter.AdaTTF;

import android.opengl.GLES20;

import common.RenderBatch;
import common.SceneStack;
import common.ScriptValue;
import common.ShaderParams;

import core.Matrix;
import core.ObjVector;

import drawable.Space;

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
            return "GL_OES_packed_depth_stencil";
        }

        static int depthFunc;

        @Implementation
        protected static void glDepthFunc(int func) {
            depthFunc = func;
        }
    }

    static class TestShader extends BaseShader {
        @Override
        public int getProgram(AdaGL gl, String name, RenderBatch r) {
            return 1;
        }
    }

    @Before
    public void setUp() {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        ScriptValue kib = new ScriptValue();
        kib.setNumber(8192);
        ScriptVm.setGlobal("VideoMemory", kib);
        VideoMemory.init();
        Space.createDefaults();
        ShaderManager.setActiveShader(new TestShader());
        ScriptVm vm = ScriptVm.createVm(new ScriptInterpreter(null, new SceneStack(null, false, true)), 16, 32, 64, "start.cs", false);
        RenderQueue.setViewport(0, 0, 800, 480, 0, 0, 1, 1);
        RenderQueue.beginFrame();
        RenderQueue.setRenderer(vm);
    }

    private static int[] kinds(ObjVector commands) {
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

        assertArrayEquals(new int[] { 12, 10, 12, 62 }, kinds(layer.commands));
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
        assertEquals(2, RenderQueue.getFrameId());

        int before = BaseShader.counter;
        assertTrue(RenderQueue.acquireFrame());
        assertTrue(RenderQueue.renderFrame(new AdaGL(800, 480)));
        RenderQueue.releaseFrame();
        assertEquals(before + 2, BaseShader.counter);
    }

    @Test
    public void textBuffersSixVerticesPerDrawnGlyph() {
        // the shipped font 0; a space moves the pen but draws nothing
        AdaTTF ttf = new AdaTTF(0, 16, 256, 256, 512, 0f, 0f);
        assertEquals(24, ttf.getDrawData(new AdaGL(800, 480), "hi yo", false)[2]);
        // one character code draws its glyph
        assertEquals(6, ttf.getDrawData(new AdaGL(800, 480), (int) 'h')[2]);
    }

    @Test
    public void equalDepthTestAndPerspectiveViewReachTheDraw() {
        AdaGL gl = new AdaGL(800, 480);
        gl.setTestMode(AdaGL.TestMode_Equal);
        gl.checkStateApply();
        assertEquals(GLES20.GL_EQUAL, ShadowGles.depthFunc);
        // after another view, the perspective's own view turns view-model back into the model
        gl.setViewMatrix(new Matrix().translate(5, 0, 0));
        gl.usePerspectiveProjection(90, 1, 100);
        gl.loadIdentity();
        float[] model = new float[16];
        float[] identity = new float[16];
        gl.getModelMatrix().toFloatArray(model, 0, true);
        new Matrix().toFloatArray(identity, 0, true);
        assertArrayEquals(identity, model, 1e-5f);
        // the frame that setUp began goes back for the next test
        RenderQueue.releaseResources();
    }
}
