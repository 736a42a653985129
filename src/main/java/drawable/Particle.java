/*
 * Draws a particle effect as a Sprite, keyed by this instance and a numeric id taken from its
 * resource name. Time only moves forward and the effect never reports finished; hide suppresses
 * drawing until the time is set again.
 */
package drawable;

import common.StateKey;

import engine.ParticleEffect;
import engine.RenderQueue;

public class Particle extends Sprite {

    private boolean shown = true;
    private int particleId;

    public Particle(String resource) {
        // The id is the name without its last three characters, so a five-character name such as
        // 17abc gives 17; non-numeric text throws NumberFormatException.
        particleId = Integer.parseInt(resource.substring(0, resource.length() - 3));
        resourceName = resource;
    }

    public ParticleEffect getParticleData() {
        StateKey state = StateKey.acquire();
        state.reset();
        state.push(instanceId);
        state.push(particleId);
        return ParticleEffect.obtain(state);
    }

    @Override
    public void draw(float x, float y, float z) {
        boolean translated = x != 0 || y != 0 || z != 0;
        if (translated) {
            RenderQueue.pushMatrix();
            RenderQueue.translateView(x, y, z);
        }

        RenderQueue.drawObject(getParticleData(), frameTime, shown);
        if (translated) {
            RenderQueue.popMatrix();
        }
    }

    public void hide() {
        shown = false;
    }

    @Override
    public void setFrameTime(int frameTime) {
        this.frameTime = frameTime;
        shown = true;
    }

    @Override
    public boolean isFinished() {
        finished = false;
        frameTime += getDeltaTime();
        return finished;
    }

    public String toString() {
        return "Particle:" + particleId;
    }
}
