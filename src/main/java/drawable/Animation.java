/*
 * Plays a named animation from the engine atlas as a Sprite, keeping time in hundredths of an
 * atlas step. setFrameIndex loads the frame's length and looping flag and restarts the clock.
 * isFinished advances the clock by the runtime delta, and drawFrame renders the current time,
 * firing each step's events once.
 */
package drawable;

import common.Drawable;
import common.StateKey;

import core.ObjVector;

import engine.RenderQueue;

public class Animation extends Sprite {

    private boolean started;
    private ObjVector frames;

    public Animation(String sprite, int frameIndex) {
        resourceName = sprite;
        // A negative index is stored without touching the atlas, so frameCount and looping keep
        // their defaults until setFrameIndex is called.
        if (frameIndex < 0) {
            this.frameIndex = frameIndex;
        }
        else {
            setFrameIndex(frameIndex);
        }
    }

    @Override
    public Drawable getFrameData(int frame, int scale) {
        return getAtlas().getSecondaryFrame(frame, scale);
    }

    public engine.Animation getAtlas() {
        return engine.Animation.getAnimation(resourceName);
    }

    @Override
    public void draw(float x, float y, float z) {
        drawFrame(frameIndex, frameTime, x, y);
    }

    @Override
    public void setFrameIndex(int frame) {
        super.setFrameIndex(frame);
        this.started = true;
        engine.Animation atlas = engine.Animation.getAnimation(resourceName);
        // Five looping steps give 500, then 400 below; five non-looping steps stay at 500, and a
        // one-step loop stays at 100.
        frameCount = 100 * atlas.getFrameCount(frame);
        looping = atlas.isLooping(frame);
        if (looping && frameCount > 100) {
            frameCount -= 100;
        }
        frameTime = 0;
    }

    public void drawFrame(int frame, int time, float x, float y) {
        engine.Animation atlas = getAtlas();
        // started is set by setFrameIndex, so shader parameters are applied once after each frame
        // change.
        if (started) {
            RenderQueue.applyShaderParams(atlas, frame, links);
            started = false;
        }

        int step = computeStep(time);
        if (step >= 0) {
            atlas.playEvents(frame, step);
        }

        StateKey key = StateKey.acquire();
        key.reset();
        key.push(instanceId);
        atlas.drawAt(frame, time, x, y, key, ownerId, speed, links, frames, data, tag);
    }

    public void setFrames(ObjVector frames) {
        this.frames = frames;
    }

    @Override
    protected Drawable loadFrameData(int frame, int scale) {
        return getAtlas().getFrame(frame, scale);
    }

    public ObjVector getFrames() {
        return frames;
    }

    @Override
    public boolean isFinished() {
        finished = false;
        int dt = getDeltaTime();
        frameTime += dt;
        ownerId += dt;
        if (frameTime < frameCount || looping) {
            return finished;
        }
        finished = true;
        return finished;
    }

    public String toString() {
        return "Animation:" + resourceName + ">" + this.frameIndex;
    }
}
