/*
 * Plays an animation from a composite resource that is looked up by resourceName on each use.
 * setFrameIndex loads the frame's tick length and looping flag and marks the frame as pending.
 * isFinished advances time by the shared delta on each tick. render uses the pending flag for one
 * post-process pass when caching is on, fires step effects, then draws with a per-instance state
 * key.
 */
package drawable;

import common.Drawable;
import common.StateKey;

import math.CollisionShape;

/**
 * Sprite variant that renders through a {@link engine.Composite}
 * (assembled sprite) instead of a single {@link engine.SpriteSheet}.
 */
public class Composite extends Sprite {

    private boolean pending;
    private boolean useCache;

    // Lifecycle

    /**
     * @param name    composite identifier
     * @param frame   starting animation frame
     * @param useCache when true, post-process the composite once after each frame change
     */
    public Composite(String name, int frame, boolean useCache) {
        resourceName = name;
        this.useCache = useCache;

        // A negative frame is stored as is and skips setFrameIndex, so frameCount, looping and
        // pending keep their defaults.
        if (frame < 0) {
            frameIndex = frame;
        } else {
            setFrameIndex(frame);
        }
    }

    // Resource access

    @Override
    public Drawable getFrameData(int frame, int scale)
    {
        return getTemplate().getOverlayFrame(frame, scale);
    }

    public engine.Composite getTemplate() {
        return engine.Composite.acquire(resourceName);
    }

    // Rendering

    @Override
    public void draw(float x, float y, float z)
    {
        // Culling is switched off around an invisible draw and switched back on afterwards.
        if (!visible) {
            engine.RenderQueue.setCullEnabled(false);
        }

        render(frameIndex, frameTime,x, y, z);

        if (!visible) {
            engine.RenderQueue.setCullEnabled(true);
        }
    }

    @Override
    public void setFrameIndex(int index)
    {
        super.setFrameIndex(index);
        pending = true;

        engine.Composite c = engine.Composite.acquire(resourceName);
        // Each frame counts as 100 ticks: a non-looping animation of 4 frames gives 400, and a
        // looping one gives 300 after the step below.
        frameCount = 100 * c.getFrameCount(index);
        looping = c.isLooping(index);

        if (looping && (frameCount > 100)) {
            frameCount -=100;
        }

        frameTime = 0;
    }


    public void render(int index, int time, float x, float y, float z)
    {
        engine.Composite composite = getTemplate();

        if (useCache) {
            // The post-process runs once per frame change, because clearing pending stops later
            // renders from repeating it.
            if (pending) {
                engine.RenderQueue.applyPostProcess(composite, index, links);
                pending = false;
            }
        }

        int step = computeStep(time);

        if (step >= 0) {
            composite.playEffects(index, step);
        }

        // Collision capture wraps the draw only when a transform is set.
        if (transform != null) {
            CollisionShape.beginCapture(transform,displayData, composite);
        }

        StateKey key = StateKey.acquire();
        key.reset();
        key.push(instanceId);

        composite.draw(index, time, x, y, z, key, ownerId, speed, links, data, tag);

        if (transform != null) {
            CollisionShape.endCapture();
        }
    }

    @Override
    protected Drawable loadFrameData(int frame, int scale)
    {
        return getTemplate().getFrame(frame, scale);
    }

    @Override
    public boolean isFinished()
    {
        finished = false;

        int dt = Sprite.getDeltaTime();
        frameTime += dt;
        ownerId += dt;

        // Looping animations never report finished, however far frameTime runs.
        if ((frameTime >= frameCount) && !looping) {
            finished = true;
        }

        return finished;
    }

    @Override
    public String toString()
    {
        return "Composite:" + resourceName + ">" + frameIndex;
    }
}
