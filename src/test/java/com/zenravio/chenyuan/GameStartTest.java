/*
 * Drives a full game start under Robolectric with RenderQueueTest.ShadowGles installed: launch
 * builds and sets up the activity, layOut plays the surface callbacks, awaitGlobal polls the
 * script VM while idling the main looper, and assertEngineRuns checks that frames and draw calls
 * keep increasing. The static helpers are shared with EmulatorStartTest, and running carries the
 * last started game from one test to the next so its engine threads can be stopped.
 */
package com.zenravio.chenyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaApplicationImp;
import adapter.AdaContextImp;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import common.ScriptValue;
import engine.EngineBase;
import engine.RenderQueueTest;
import engine.ScriptVm;
import engine.Settings;
import engine.ShaderManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import shader.BaseShader;
import shader.FlowLightShader;

/**
 * Starts the game as a user does. Under Robolectric the surface callbacks don't fire, so the test
 * does the host's part (surface created, then changed with a size). The activity is never
 * destroyed: AdaApplicationImp.onDestroy ends the process. The font, font sheet and shader table
 * are the game's own, from assets/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderQueueTest.ShadowGles.class)
public class GameStartTest {

    /** Starts Application with storage mounted and lays out a 1280x720 surface. */
    public static ActivityController<Application> start() throws Exception {
        return layOut(launch(Application.class));
    }

    /**
     * Static, so it outlives a test; it is the only link to the previous game's threads.
     */
    private static AdaApplicationImp running;

    /**
     * Starts the game activity with storage mounted, before any surface. The game that an earlier
     * test started has its engine threads stopped first, as onDestroy does before it ends the
     * process: one process runs one game.
     */
    public static <T extends AdaApplicationImp> ActivityController<T> launch(Class<T> activity) {
        if (running != null) {
            for (String thread : new String[] {"tUpdate", "tPaint"}) {
                // The fields are read by reflection, and each gets exitAndWait, the update thread
                // first.
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(running, thread), "exitAndWait");
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removing the global first means awaitGlobal waits for this game's start script rather
        // than reading the previous game's value.
        ScriptVm.removeGlobal("StartCount");
        // setup runs create, start and resume; no surface exists yet, so layOut must follow.
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        running = controller.get();
        return controller;
    }

    /** Neither engine thread died: frames go on being updated and painted through the active shader. */
    public static void assertEngineRuns() throws InterruptedException {
        int frames = EngineBase.getFrameCount();
        int drawn = BaseShader.counter;
        // Polls every 50 ms for at most 10 s (200 tries) until both counts have moved, then
        // asserts on them.
        for (int i = 0; i < 200 && (EngineBase.getFrameCount() == frames || BaseShader.counter == drawn); i++) Thread.sleep(50);
        assertTrue(EngineBase.getFrameCount() > frames);
        assertTrue(BaseShader.counter > drawn);
        assertTrue(ShaderManager.getActiveShader() instanceof FlowLightShader);
    }

    /**
     * The host's part: the surface is created, then changed to 1280x720; returns once the first
     * scene has run (the start-up reset of the script world is over by then).
     */
    public static <T extends AdaApplicationImp> ActivityController<T> layOut(ActivityController<T> controller) throws Exception {
        AdaContextImp view = contextView(controller.get());
        // Changed, with its size, follows created, the order a real surface reports them in.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 1280, 720);
        awaitGlobal("StartCount");
        return controller;
    }

    public static AdaContextImp contextView(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is a FrameLayout whose first child is the engine's view;
        // any other layout makes this cast fail.
        return (AdaContextImp) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Waits up to 20 s for a global, running the main looper meanwhile. */
    public static ScriptValue awaitGlobal(String name) throws InterruptedException {
        // 400 tries of 50 ms give the 20 s; each try first idles the main looper so posted work
        // can run.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ScriptValue value = ScriptVm.findGlobal(name);
            // A global that exists but has type 0 counts as unset, so the loop keeps waiting.
            if (value != null && value.getType() != 0) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("global " + name + " never set");
    }

    @Test
    public void gameRunsEditionConfigThenStartScene() throws Exception {
        ActivityController<Application> controller = start();
        // start.cs counts to 10 in a loop of the VM's own jumps, after config.cs and edition.cs ran
        assertEquals(10, awaitGlobal("StartCount").toInt());
        assertEquals(30, Settings.getInt("FramesPerSecond"));
        assertEquals(131072, Settings.getInt("TotalMemory"));
        assertEquals(853, Settings.getInt("ScreenW"));
        assertEquals(480, Settings.getInt("ScreenH"));
        // the debug overlay is all that this scene paints: its counters, in font 0
        Settings.putBoolean("Debug", true);
        assertEngineRuns();

        // the back key asks to confirm exit, unless the platform checks exit
        Settings.putBoolean("AppWillCheckExit", false);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling lets any main-thread work from the key press run before the latest dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to leave the game?", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void backKeyWithPlatformExitFinishesTheGame() throws Exception {
        // start() gives the same mounted, laid-out game as the first test.
        Application game = start().get();
        Settings.putBoolean("AppWillCheckExit", true);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the platform's ExitGame report is run on the next frame and finishes the activity
        for (int i = 0; i < 100 && !game.isFinishing(); i++) Thread.sleep(50);
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutStorageOnlyTheNoticeShows() {
        // Storage is marked removed before the activity is created, so create alone meets the
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Only create is run; the test then checks just the dialog.
        Robolectric.buildActivity(Application.class).create();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("No storage card"));
    }
}
