/*
 * Runs the game with a PaintingGame application whose start script calls a native function that
 * queues a sprite frame, an image and a text through RenderQueue each frame. The test writes that
 * start.cs into the update directory before layout, waits for the active shader's draw counter,
 * and checks that the last frame queued three commands. Because the native function recreates the
 * VM on start.cs after drawing, the script runs again every frame. The test checks that painting
 * and drawing both keep going.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import com.zenravio.chenyuan.Application;
import com.zenravio.chenyuan.GameStartTest;

import drawable.Image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import shader.BaseShader;

/**
 * Frames of the running game go through RenderQueue to the active shader (GL calls are the host's
 * and do nothing here). The start scene's script calls a native function of the application, as
 * scripts call the device's, and that function draws as the image and text builtins do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderQueueTest.ShadowGles.class)
public class GameFrameTest {

    /** The game with one native function of the test's own: it draws, then starts the script again for the next frame. */
    public static class PaintingGame extends Application {
        /**
         * Written by the game's thread and read by the test thread, so it is volatile.
         */
        static volatile int paints;

        @Override
        public boolean invokeFunction(String name, Object inp, Object rst) {
            // Any other name goes to the application's own functions.
            if (!name.equals("TestPaint_0")) {
                return super.invokeFunction(name, inp, rst);
            }
            RenderQueue.startLayer(0, 0);
            Image image = new Image("font.img", 0);
            RenderQueue.drawEffect(image.getAsset(), image.frame);
            image.getAsset().drawAt(image.frame, 10, 10);
            Image text = new Image("font.img", false, 1f, 0);
            text.getAsset().drawScaledText("0", 0, text.flipped, text.scale, text.index, 0, 0, 0);
            // Recreates the VM on start.cs so the next frame runs Main_0 again and calls this
            // function once more.
            ScriptVm.createVm(RenderQueue.getRenderer().getHost(), 16, 32, 256, "start.cs", true);
            paints++;
            return true;
        }
    }

    private static short word(int op, int arg) {
        // The op takes the low 5 bits and the argument, offset by 1024, the bits above, so
        // arguments run from -1024 to 1023; word(8, -2) is 1022 << 5 | 8 = 32712.
        return (short) (((arg + 1024) << 5) | op);
    }

    @Test
    public void sceneCommandsReplayThroughTheShader() throws Exception {
        ActivityController<PaintingGame> controller = GameStartTest.launch(PaintingGame.class);
        // start.cs: Main_0 calls TestPaint_0, sets StartCount = 1 and returns
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same layout as FunctionTable reads: one function name, two strings, no floats, no ints,
        // then the code words.
        out.writeInt(1);
        out.writeUTF("Main_0");
        out.writeInt(2);
        out.writeUTF("TestPaint_0");
        out.writeUTF("StartCount");
        out.writeInt(0);
        out.writeInt(0);
        short[] code = { word(2, 0), word(13, 0), word(9, 0), word(4, 1), word(2, 1), word(2, 1), word(8, -2), word(14, 0) };
        out.writeInt(code.length);
        for (short w : code) out.writeShort(w);
        // Written before layOut so the game's start loads this script.
        AdaIO.setFileContent(AdaIO.UpdateDirectory + "/start.cs", bytes.toByteArray(), false);

        GameStartTest.layOut(controller);
        // Polls up to 400 times 50 ms, twenty seconds, for nine shader draws.
        for (int i = 0; i < 400 && BaseShader.counter < 9; i++) Thread.sleep(50);
        assertTrue(BaseShader.counter >= 9);
        // getFrameId is what the last frame queued: a sprite frame, an image and a text
        assertEquals(3, RenderQueue.getFrameId());
        int drawn = BaseShader.counter;
        int painted = PaintingGame.paints;
        // Half a second later both counters must have grown, so the restart loop keeps drawing.
        Thread.sleep(500);
        assertTrue(PaintingGame.paints > painted);
        assertTrue(BaseShader.counter > drawn);
    }
}
