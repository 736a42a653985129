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

    private int savedPos; // saved frame index to blend from
    private int accumulated; // saved frame time to blend from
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
    public Drawable getFrameData(int index,int index2)
    {
        return getTemplate().getFrame(index, index2);
    }

    public engine.SceneModule getTemplate() {
        return engine.SceneModule.load(resourceName);
    }

    /** draws, blending from the saved frame while a switch is active */
    @Override
    public void draw(float x, float y, float s)
    {
        if (!visible) {
            engine.RenderQueue.setCullEnabled(false);
        }

        render(savedPos, accumulated, frameIndex, frameTime, getProgress(), x, y, s);

        if (!visible) {
            engine.RenderQueue.setCullEnabled(true);
        }
    }

    @Override
    public void setFrameIndex(int index)
    {
        super.setFrameIndex(index);

        Skeleton s = getTemplate().getSprite();

        // A module without a skeleton has no frames to count, so frameCount stays 0.
        if (s != null) {
            frameCount = 100 * s.getFrameCount(index);
            looping = s.isLooping(index);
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
     * Switches to frame index3 and blends from frame index1 at time
     * 100 * index2 while the given delay runs down.
     */
    public void setTiming(int index1, int index2, int index3, float ms)
    {
        if (frameIndex != index3) {
            // This clears remainingDelay, so it must come before the new delay is set.
            setFrameIndex(index3);
        }

        savedPos = index1;
        accumulated = 100 * index2;
        remainingDelay = ms;
        duration = 1.0F;
    }

    /** renders the module, blending from the saved frame when s is positive */
    public void render(int savedPos, int accumulated, int index, int frameTime,
            float s, float x, float y, float z)
    {
        engine.SceneModule m = getTemplate();

        if (transform != null) {
            CollisionShape.beginCapture(transform,displayData, m.getPalette());
        }

        Skeleton s1 = m.getSprite();

        // Without a skeleton the module renders directly, with no step effects or blending.
        if (s1 == null) {
            m.render(x, y, z, ownerId, links);

            if (transform != null) {
                CollisionShape.endCapture();
            }
            return;
        }

        int i1 = computeStep(frameTime);

        if (i1 >= 0) {
            s1.playFrame(index, i1);
        }

        StateKey key = StateKey.acquire();
        key.reset();
        key.push(instanceId);

        // A positive progress means a switch is active, so the saved frame is blended in.
        if (s > 0) {
            m.renderEffect(savedPos, accumulated, index, frameTime, s, x, y, z, key,
                    ownerId, links, data, tag);
        } else {
            m.renderSprite(index, frameTime, x, y, z, key, ownerId, links, data, tag);
        }

        if (transform != null) {
            CollisionShape.endCapture();
        }

    }

    /** switches to a frame, blending from the current one over 100 * index2 */
    public void switchTo(int index, int index2)
    {
        // the current frame and time become the frame to blend from

        duration = 100 * index2;
        // The switch keeps its delay, unlike setFrameIndex, which clears it. switchTo(i, 3) gives
        // duration 300, so progress falls from 1 to 0. An index2 of 0 switches with no blend.
        savedPos = frameIndex;
        accumulated = frameTime;
        remainingDelay = duration;
        frameIndex = index;

        Skeleton s = getTemplate().getSprite();

        if (s != null) {
            frameCount = 100 * s.getFrameCount(index);
            looping = s.isLooping(index);
        }

        if (looping && (frameCount > 100)) {
            frameCount -= 100;
        }

        frameTime = 0;
    }

    @Override
    protected Drawable loadFrameData(int index, int index2)
    {
        return getTemplate().getSecondaryFrame(index, index2);
    }

    /** advances animation and switch timers, returns loop completion */
    @Override
    public boolean isFinished()
    {
        finished = false;
        int dt = Sprite.getDeltaTime();

        // while a switch is active only the saved frame advances

        if (remainingDelay > 0) {
            accumulated += dt;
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
