package drawable;

import common.Drawable;
import common.Skeleton;
import common.StateKey;

import math.CollisionShape;

/**
 * Sprite variant that renders through a {@link engine.SceneModule}, with
 * timed blending from a saved frame when switching frames.
 */
public class Module extends Sprite {

    // Frame switching

    private int savedFrame; // saved frame index to blend from
    private int savedTime; // saved frame time to blend from
    private float duration; // switch duration
    private float remainingDelay; // 0 = no switch active

    /**
     * @param name   SceneModule name
     * @param frame  initial animation frame
     */
    public Module(String name, int frame)
    {
        // Set before setFrameIndex, which loads the module by this name.
        resourceName = name;
        visible = true;

        // Negative frames go straight to Sprite without the skeleton lookup.
        if (frame < 0) {
            super.setFrameIndex(frame);
        } else {
            setFrameIndex(frame);
        }
    }

    private float getProgress()
    {
        // remainingDelay 0 returns 0 without dividing, even when duration is 0. With setTiming's
        // duration of 1 the result is the remaining milliseconds, not a 0-1 fraction.
        return (remainingDelay > 0) ? (remainingDelay / duration) : 0;
    }

    @Override
    public Drawable getFrameData(int frame,int scale)
    {
        return getTemplate().getFrame(frame, scale);
    }

    public engine.SceneModule getTemplate() {
        return engine.SceneModule.load(resourceName);
    }

    /** draws, blending from the saved frame while a switch is active */
    @Override
    public void draw(float x, float y, float z)
    {
        if (!visible) {
            engine.RenderQueue.setCullEnabled(false);
        }

        render(savedFrame, savedTime, frameIndex, frameTime, getProgress(), x, y, z);

        if (!visible) {
            engine.RenderQueue.setCullEnabled(true);
        }
    }

    @Override
    public void setFrameIndex(int index)
    {
        super.setFrameIndex(index);

        Skeleton skeleton = getTemplate().getSkeleton();

        // A module without a skeleton has no frames to count, so frameCount stays 0.
        if (skeleton != null) {
            frameCount = 100 * skeleton.getFrameCount(index);
            looping = skeleton.isLooping(index);
        }

        // Looping frames of more than one lose 100 ticks: 4 frames give 300.
        if (looping && (frameCount > 100)) {
            frameCount -= 100;
        }

        // Clears any active switch.
        remainingDelay = 0;
        frameTime = 0;
    }

    /**
     * Switches to frame and blends from frame fromFrame at time
     * 100 * fromTime while the given delay runs down.
     */
    public void setTiming(int fromFrame, int fromTime, int frame, float ms)
    {
        if (frameIndex != frame) {
            // This clears remainingDelay, so it must come before the new delay is set.
            setFrameIndex(frame);
        }

        savedFrame = fromFrame;
        savedTime = 100 * fromTime;
        remainingDelay = ms;
        duration = 1.0F;
    }

    /** renders the module, blending from the saved frame when progress is positive */
    public void render(int savedFrame, int savedTime, int index, int frameTime,
            float progress, float x, float y, float z)
    {
        engine.SceneModule module = getTemplate();

        if (transform != null) {
            CollisionShape.beginCapture(transform,displayData, module.getMesh());
        }

        Skeleton skeleton = module.getSkeleton();

        // Without a skeleton the module renders directly, with no step effects or blending.
        if (skeleton == null) {
            module.render(x, y, z, ownerId, links);

            if (transform != null) {
                CollisionShape.endCapture();
            }
            return;
        }

        int step = computeStep(frameTime);

        if (step >= 0) {
            skeleton.playFrame(index, step);
        }

        StateKey key = StateKey.acquire();
        key.reset();
        key.push(instanceId);

        // A positive progress means a switch is active, so the saved frame is blended in.
        if (progress > 0) {
            module.renderEffect(savedFrame, savedTime, index, frameTime, progress, x, y, z, key,
                    ownerId, links, data, tag);
        } else {
            module.renderSprite(index, frameTime, x, y, z, key, ownerId, links, data, tag);
        }

        if (transform != null) {
            CollisionShape.endCapture();
        }

    }

    /** switches to a frame, blending from the current one over 100 * frames */
    public void switchTo(int frame, int frames)
    {
        // the current frame and time become the frame to blend from

        duration = 100 * frames;
        // The switch keeps its delay, unlike setFrameIndex, which clears it. switchTo(f, 3) gives
        // duration 300, so progress falls from 1 to 0. Zero frames switch with no blend.
        savedFrame = frameIndex;
        savedTime = frameTime;
        remainingDelay = duration;
        frameIndex = frame;

        Skeleton skeleton = getTemplate().getSkeleton();

        if (skeleton != null) {
            frameCount = 100 * skeleton.getFrameCount(frame);
            looping = skeleton.isLooping(frame);
        }

        if (looping && (frameCount > 100)) {
            frameCount -= 100;
        }

        frameTime = 0;
    }

    @Override
    protected Drawable loadFrameData(int frame, int scale)
    {
        return getTemplate().getSecondaryFrame(frame, scale);
    }

    /** advances animation and switch timers, returns loop completion */
    @Override
    public boolean isFinished()
    {
        finished = false;
        int dt = Sprite.getDeltaTime();

        // while a switch is active only the saved frame advances

        if (remainingDelay > 0) {
            savedTime += dt;
            remainingDelay -= dt;
        } else {
            // frameTime is frozen during a switch, so finishing is only checked once the switch
            // ends.
            frameTime += dt;

            if ((frameTime >= frameCount) && !looping) {
                finished = true;
            }
        }

        ownerId += dt;
        return finished;
    }

    @Override
    public String toString()
    {
        return "Module:" + resourceName + ">" + frameIndex;
    }
}
