package drawable;

import common.StateKey;

import engine.ParticleEffect;
import engine.RenderQueue;

public class Particle extends Sprite {

    private boolean visible2 = true;
    private int particleId;

    public Particle(String resource) {
        // The id is the resource name minus its last three characters, parsed as an integer. A
        // non-numeric remainder throws NumberFormatException.
        particleId = Integer.parseInt(resource.substring(0, resource.length() - 3));
        resourceName = resource;
    }

    public ParticleEffect getParticleData() {
        // Effect state is keyed by this sprite's instance id plus the particle id.
        StateKey state = StateKey.acquire();
        state.reset();
        state.push(instanceId);
        state.push(particleId);
        return ParticleEffect.obtain(state);
    }

    @Override
    public void draw(float x, float y, float damage) {
        boolean depthPushed = x != 0 || y != 0 || damage != 0;
        if (depthPushed) {
            RenderQueue.pushMatrix();
            RenderQueue.translateView(x, y, damage);
        }

        RenderQueue.drawObject(getParticleData(), frameTime, visible2);
        if (depthPushed) {
            RenderQueue.popMatrix();
        }
    }

    public void hide() {
        visible2 = false;
    }

    @Override
    public void setFrameTime(int frame) {
        this.frameTime = frame;
        // Setting the time shows a hidden particle again.
        visible2 = true;
    }

    @Override
    public boolean isFinished() {
        // A particle never reports finished; each call only advances frameTime.
        finished = false;
        frameTime += getDeltaTime();
        return finished;
    }

    public String toString() {
        return "Particle:" + particleId;
    }
}
