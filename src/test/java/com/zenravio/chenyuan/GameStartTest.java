package com.zenravio.chenyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaApplicationImp;
import adapter.AdaContextImp;
import adapter.AdaIO;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import common.ScriptValue;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;
import engine.Font;
import engine.ScriptVm;
import engine.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the game as a user does. Under Robolectric the surface callbacks don't fire, so the test
 * does the host's part (surface created, then changed with a size). The activity is never
 * destroyed: AdaApplicationImp.onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /** Starts Application with storage mounted and lays out a 1280x720 surface. */
    public static ActivityController<Application> start() throws Exception {
        return layOut(launch(Application.class));
    }

    /** Starts the game activity with storage mounted and the placeholder font, before any surface. */
    public static <T extends AdaApplicationImp> ActivityController<T> launch(Class<T> activity) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScriptVm.removeGlobal("StartCount");
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        // What a script's font builtin does: a one-glyph placeholder sheet (format 110, 2x2 RGB),
        // frame 0 drawn as one 8x8 part
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(110);
        out.write(new byte[17 + 4]);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(1);
        for (float value : new float[] {8, 8, 0, 0, 1, 1, 0, 0, 0, 8, 8, 1, 0, 0, 0, 1, 1, 0, 1}) out.writeFloat(value);
        out.writeInt(2);
        out.writeInt(2);
        out.writeInt(12);
        GZIPOutputStream pixels = new GZIPOutputStream(out);
        pixels.write(new byte[12]);
        pixels.close();
        AdaIO.usePatch(true);
        AdaIO.setFileContent(AdaIO.UpdateDirectory + "/font.img", bytes.toByteArray(), false);
        Font.configure(16, "font.img", 0, 1f);
        return controller;
    }

    /**
     * The host's part: the surface is created, then changed to 1280x720; returns once the first
     * scene has run (the start-up reset of the script world is over by then).
     */
    public static <T extends AdaApplicationImp> ActivityController<T> layOut(ActivityController<T> controller) throws Exception {
        AdaContextImp view = contextView(controller.get());
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 1280, 720);
        awaitGlobal("StartCount");
        return controller;
    }

    public static AdaContextImp contextView(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (AdaContextImp) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Waits up to 20 s for a global, running the main looper meanwhile. */
    public static ScriptValue awaitGlobal(String name) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ScriptValue value = ScriptVm.findGlobal(name);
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

        // the back key asks to confirm exit, unless the platform checks exit
        Settings.putBoolean("AppWillCheckExit", false);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to leave the game?", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void backKeyWithPlatformExitFinishesTheGame() throws Exception {
        Application game = start().get();
        Settings.putBoolean("AppWillCheckExit", true);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the platform's ExitGame report is run on the next frame and finishes the activity
        for (int i = 0; i < 100 && !game.isFinishing(); i++) Thread.sleep(50);
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutStorageOnlyTheNoticeShows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Robolectric.buildActivity(Application.class).create();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("No storage card"));
    }
}
