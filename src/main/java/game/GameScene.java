/*
 * Hooks the game into the engine base: each scene file becomes a ShaderEffect, captured frames are
 * saved as a PNG, and a Debug setting turns on an on-screen column of runtime counters.
 * updateFrame copies the Quality setting into quality before the base frame runs. onPaint compares
 * that value with the shader manager's active program and swaps shaders only when the two differ.
 * The overlay keeps frameCounter and lastValue across frames so it can show a periodic snapshot of
 * the script value instance count.
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaGL;

import common.ScriptValue;
import common.SceneStack;

import engine.EngineBase;
import engine.Font;
import engine.MemoryBudget;
import engine.RenderQueue;
import engine.ScriptInterpreter;
import engine.ScriptVm;
import engine.Settings;
import engine.ShaderManager;
import engine.VideoMemory;

import shader.BaseShader;
import shader.FlowLightShader;
import shader.MaskShader;

public class GameScene extends EngineBase {


    /**
     * Copied from Settings in updateFrame; 0 selects the flow-light shader and 1 the mask shader.
     */
    private int quality;
    /**
     * Instance count shown by the overlay, refreshed on every sixth draw.
     */
    private int lastValue;
    private int frameCounter;



    public GameScene(AdaApplication application, AdaContext context) {
        super(application, context);
        // What config.cs's font and shader builtins set up; a shipped script can't call them (hidden names)
        Font.configure(16, "font.img", 0, 1f);
        Font.create(0, 256, 256, 512, 0f, 0f);
        ShaderManager.loadDefinitions(1);
    }

    private void drawMetric(AdaGL gl, int value) {
        Font.getFont(0).drawString(gl, null, value, 1, 0, false, 1, 0, true);
    }

    @Override
    public ScriptInterpreter createScene(SceneStack stack, String file) {
        return new ShaderEffect(this, stack, file);
    }

    @Override
    public void onCaptured(int width, int height, byte[] pixels) {
        application.saveScreenshot("screenshot.png", width, height, pixels);
    }

    @Override
    public void onPaint(AdaGL gl) {
        // Nothing happens while the active program already equals quality, so the shader is
        // rebuilt only after the setting changes.
        if(ShaderManager.getActiveProgram() == quality)
            return;

        ShaderManager.release(gl);
        ShaderManager.setActiveProgram(quality);

        // Any other value still becomes the active program but installs no new shader.
        switch(quality) {
        case 0:
            ShaderManager.setActiveShader(new FlowLightShader());
            break;
        case 1:
            ShaderManager.setActiveShader(new MaskShader());
            break;
        }

        setFrameSkip(2);
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    // Debug overlay listing runtime counters, one per line
    @Override
    public void onDraw(AdaGL gl) {
        if(!Settings.getBoolean("Debug"))
            return;

        gl.useOrthoProjection(1f, -1f);
        gl.setBlendMode(1);
        gl.setTestMode(0);
        gl.setColor(RenderQueue.defaultColor);
        gl.stopMask();

        Font font = Font.getFont(0);
        if(font == null)
            return;

        // scale brings text to 18 units tall, and lineHeight is the font size before scaling, so
        // each translate by lineHeight moves down exactly one 18-unit line. With size 16, scale is
        // 1.125 and one line step is 16 × 1.125 = 18.
        float scale = 18f / font.getSize();
        float lineHeight = (18f / scale);

        gl.pushMatrix();
        gl.scale(scale, scale, 1f);
        // Counters start seven lines down, and the two-line steps leave a blank row between
        // groups.
        gl.translate(2f, lineHeight * 7f, 0f);
        drawMetric(gl, VideoMemory.available());
        gl.translate(0f, lineHeight, 0f);
        drawMetric(gl, MemoryBudget.getRemaining());
        gl.translate(0f, lineHeight * 2f, 0f);
        drawMetric(gl, ScriptVm.getCallCount());
        int runInfo[] = context.getRunInfo();
        gl.translate(0f, lineHeight, 0f);
        drawMetric(gl, runInfo[0]);
        gl.translate(0f, lineHeight, 0f);
        drawMetric(gl, runInfo[1]);
        gl.translate(0f, lineHeight, 0f);
        // Skipped when both values are zero, which avoids a division by zero; for 20 and 25 it
        // shows 1000 / 25 = 40.
        if(runInfo[0] > 0 || runInfo[1] > 0)
            drawMetric(gl, 1000 / Math.max(runInfo[0], runInfo[1]));
        gl.translate(0f, lineHeight * 2f, 0f);
        int counts[] = SceneStack.countAll();
        drawMetric(gl, counts[0]);
        gl.translate(0f, lineHeight, 0f);
        drawMetric(gl, counts[1]);
        gl.translate(0f, lineHeight, 0f);
        drawMetric(gl, SceneStack.countObjects());
        gl.translate(0f, lineHeight * 2f, 0f);
        drawMetric(gl, RenderQueue.getFrameId());
        gl.translate(0f, lineHeight, 0f);
        drawMetric(gl, BaseShader.counter);
        gl.translate(0f, lineHeight * 2f, 0f);
        // frameCounter runs from 0 to 5, so every sixth call takes the count gathered since the
        // last reset and zeroes it for the next period.
        if(frameCounter++ >= 5) {
            lastValue = ScriptValue.instanceCount;
            ScriptValue.instanceCount = 0;
            frameCounter = 0;
        }
        drawMetric(gl, lastValue);
        gl.popMatrix();
    }

    @Override
    public synchronized void updateFrame() {
        // Read before super.updateFrame so that the next paint sees the current setting.
        quality = Settings.getInt("Quality");
        super.updateFrame();
    }


}
