/*
 * Drives the running game with Android input and checks what reaches the engine. Touch events go
 * through the context view's dispatchTouchEvent, and the test polls PointerState from the test
 * thread until the game's update thread has turned each sample into a press state and coordinates.
 * A back key sent to the activity then has to open a confirmation dialog, which needs the main
 * looper run.
 */
package engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaContextImp;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenravio.chenyuan.Application;
import com.zenravio.chenyuan.GameStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Input in the running game (its own JVM: the game threads keep running). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderQueueTest.ShadowGles.class)
public class AudioInputGameTest {

    /**
     * Waits at most 100 polls of 50 ms, five seconds, then asserts, so a state that never arrives
     * fails with the last values read.
     */
    private static void touch(AdaContextImp view, int action, int x, int expectedPress) throws InterruptedException {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300, 0));
        // The update thread turns the recorded sample into the pointer state.
        for (int i = 0; i < 100 && !(PointerState.getPrimaryPress() == expectedPress && PointerState.getPrimaryX() == x); i++) {
            Thread.sleep(50);
        }
        assertEquals(expectedPress, PointerState.getPrimaryPress());
        assertEquals(x, PointerState.getPrimaryX());
        assertEquals(300, PointerState.getPrimaryY());
    }

    @Test
    public void touchAndBackKeyReachTheEngine() throws Exception {
        ActivityController<Application> controller = GameStartTest.start();
        GameStartTest.awaitGlobal("StartCount");
        AdaContextImp view = GameStartTest.contextView(controller.get());

        touch(view, MotionEvent.ACTION_DOWN, 100, 1);
        // The move to 140 is 40 px from the press point, past the 15 px press range, so the state
        // turns from 1 to 2.
        touch(view, MotionEvent.ACTION_MOVE, 140, 2);
        touch(view, MotionEvent.ACTION_UP, 140, 0);

        // The context view passes the back key on, so the activity asks to confirm exit.
        assertTrue(view.requestFocus());
        // The view must hold focus, taken just above, for the key event to pass through it.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the posted work on the main thread so the dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}
