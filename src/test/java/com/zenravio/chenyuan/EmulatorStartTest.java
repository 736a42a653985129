/*
 * Runs the Emulator activity through the same launch and surface steps GameStartTest uses, then
 * checks the start script's counter, the frame-rate setting and that both engine threads keep
 * working.
 */
package com.zenravio.chenyuan;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import engine.RenderQueueTest;
import engine.ScriptVm;
import engine.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the emulator as a user does: the same engine, scripts and host steps as the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderQueueTest.ShadowGles.class)
public class EmulatorStartTest {

    @Test
    public void emulatorRunsTheStartScene() throws Exception {
        GameStartTest.layOut(GameStartTest.launch(Emulator.class));
        assertEquals(10, ScriptVm.findGlobal("StartCount").toInt());
        assertEquals(30, Settings.getInt("FramesPerSecond"));
        // As in GameStartTest, Debug turns on the overlay, the only thing drawn, so
        // BaseShader.counter can rise.
        Settings.putBoolean("Debug", true);
        GameStartTest.assertEngineRuns();
    }
}
