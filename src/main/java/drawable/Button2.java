/*
 * Implements a pointer or touch button drawn with an optional Animation, moving through states 0
 * idle, 1 pressed, 2 held, 3 released and 4 selected. drawAt records the model-view matrix and
 * clip rectangle. pollTouch later hit-tests the primary pointer against the stored bounds and
 * changes state, and each state picks an animation frame through frameMap. The static active field
 * holds at most one pressed button at a time, and updateTouchState ends that press once the
 * primary press reads 0. The static vectors, ray and matrix are scratch space shared by every
 * button's hit tests.
 */
package drawable;

import common.Drawable;

import core.Matrix;
import core.Vector3;

import engine.EngineException;
import engine.PointerState;
import engine.RenderQueue;
import engine.Settings;
import engine.SpriteSheet;

import math.CollisionShape;
import math.Ray;

public final class Button2
{
    private static int defaultAnimationFrame;
    private static Button2 active;
    private static Vector3 topLeft = new Vector3();
    private static Vector3 bottomLeft = new Vector3();
    private static Vector3 bottomRight = new Vector3();
    private static Vector3 topRight = new Vector3();
    private static Ray pointerRay = new Ray();
    private static Vector3 point = new Vector3();
    private static Matrix inverseMatrix = new Matrix();
    private static boolean pendingRelease;
    private static boolean touchEnabled;
    private static String defaultAnimationName;
    private int[] frameMap;
    /**
     * Local rectangle as x, y, width and height; hit tests and the touch overlay read it in that
     * order.
     */
    private int[] bounds = new int[4];
    /**
     * Screen rectangle copied from the billboard rect while the layer is depth sorted; a zero
     * width or height turns off the clip check.
     */
    private float[] clipRect = new float[4];
    private Matrix transform = new Matrix();
    private Animation animation;
    private int state = 0;
    private int currentFrame;
    private boolean firstFrame = true;
    private boolean selected;
    private boolean drawn;
    private boolean flipped;
    private boolean clipped;

    public Button2(String resource, int frameType) {
        animation = new Animation(resource, -1);
        animation.setFrameIndex(0);
        Drawable frame = animation.getFrameData(0, 0);
        // Values 1 to 4 of frame 0 hold the button area, so fewer than five values means there is
        // none.
        if (frame.size() < 5) {
            throw new EngineException("Area is undefined " + resource);
        }
        for (int i = 1; i < 5; ++i) {
            bounds[i - 1] = frame.get(i);
        }
        buildFrameMap(frameType);
    }

    public Button2(int width, int height, int frameType) {
        // The origin comes from aligning the width and height by frameType.
        bounds[0] = (int) SpriteSheet.getEdgeOffset(frameType, width);
        bounds[1] = (int) SpriteSheet.getEdgeOffsetY(frameType, height);
        bounds[2] = width;
        bounds[3] = height;
        // With a default animation set, its frame also serves as the frame type; otherwise type 4
        // is used with no animation.
        if (defaultAnimationName != null) {
            animation = new Animation(defaultAnimationName, -1);
            animation.setFrameIndex(0);
            buildFrameMap(defaultAnimationFrame);
        }
        else {
            buildFrameMap(4);
        }
    }

    public static void updateTouchState() {
        touchEnabled = Settings.getBoolean("Touch");
        // A release flagged by the last call is followed here, one call later, by a pointer reset.
        if (pendingRelease) {
            PointerState.reset();
            pendingRelease = false;
        }

        // When the primary press reads 0, setState(0) turns a pressed or held active button into
        // state 3 and sets pendingRelease.
        if (PointerState.getPrimaryPress() == 0 && active != null) {
            active.setState(0);
            active = null;
            PointerState.reset();
        }
    }

    private void buildFrameMap(int frameType) {
        // The five entries give the animation frame for states 0 to 4; any other frame type leaves
        // frameMap unset.
        switch (frameType) {
            case 1: {
                frameMap = new int[]{0, 0, 0, 0, 1};
                break;
            }
            case 2: {
                frameMap = new int[]{0, 1, 0, 0, 2};
                break;
            }
            case 3:
            case 4: {
                frameMap = new int[]{0, 1, 0, 2, 3};
                break;
            }
        }
    }

    public static void setDefaultAnimation(String anim, int frame) {
        defaultAnimationName = anim;
        defaultAnimationFrame = frame;
    }

    private boolean hitTestOutline(boolean expand, float x, float y) {
        // The ray passes through the pointer using this button's stored transform, so the test
        // runs in the button's own plane.
        pointerRay.unprojectRay(RenderQueue.getProjectionMatrix(), transform, RenderQueue.getViewport(), x, y);
        int offsetX = expand ? 24 : 0;
        int offsetY = expand ? 24 : 0;
        // Corners use negated y, and expand widens each side by 24: bounds 10, 20, 100, 50 give a
        // top left of (-14, 4) and a bottom right of (134, -94).
        topLeft.set(bounds[0] - offsetX, -bounds[1] + offsetY, 0);
        bottomLeft.set(bounds[0] - offsetX, -(bounds[1] + bounds[3]) - offsetY, 0);
        bottomRight.set(bounds[0] + bounds[2] + offsetX, -(bounds[1] + bounds[3]) - offsetY, 0);
        topRight.set(bounds[0] + bounds[2] + offsetX, -bounds[1] + offsetY, 0);
        // When drawn flipped, only the two lower corners are mirrored in y.
        if (flipped) {
            bottomLeft.y = -bottomLeft.y;
            bottomRight.y = -bottomRight.y;
        }

        if (pointerRay.intersectTriangle(topLeft, bottomLeft, bottomRight, null)) {
            return true;
        }

        return pointerRay.intersectTriangle(topLeft, bottomRight, topRight, null);
    }

    public static Button2 getActive() {
        return active;
    }

    private void setState(int state) {
        // Dropping to 0 from pressed or held reports a release as state 3, and the next
        // updateTouchState resets the pointer.
        if (state == 0 && (this.state == 1 || this.state == 2)) {
            applyFrame(3);
            this.state = 3;
            pendingRelease = true;
        }
        else
        {
            applyFrame(state);
            this.state = state;
        }
    }

    private boolean hitTestBounds(boolean expand, float x, float y) {
        // The clip rectangle is checked only by the strict test and only when it has a positive
        // size; its edges count as inside.
        if (!expand && clipRect[2] > 0 && clipRect[3] > 0) {
            if (x < clipRect[0] || x > clipRect[0] + clipRect[2]) {
                return false;
            }
            if (y < clipRect[1] || y > clipRect[1] + clipRect[3]) {
                return false;
            }
        }

        float localX;
        float localY;
        // Any of these off-diagonal terms needs the full inverse; otherwise only scale and
        // translation are undone.
        if (transform.m01 != 0 || transform.m10 != 0 || transform.m12 != 0 || transform.m21 != 0) {
            inverseMatrix.fromMatrix(transform);
            inverseMatrix.invert();
            inverseMatrix.transform(point.set(x, y, 0));
            localX = point.x;
            localY = point.y;
        }
        else
        {
            // With m00 = 2 and m03 = 100, x = 140 maps to 140/2 - 100/2 = 20.
            localX = x / transform.m00 - transform.m03 / transform.m00;
            localY = y / transform.m11 - transform.m13 / transform.m11;
        }

        int offsetX = expand ? 24 : 0;
        int offsetY = expand ? 24 : 0;
        // Both axis tests are strict, so a point exactly on an edge misses.
        if (!(localX > bounds[0] - offsetX && localX < bounds[0] + bounds[2] + offsetX)) {
            return false;
        }
        return localY > bounds[1] - offsetY && localY < bounds[1] + bounds[3] + offsetY;
    }

    public static void clearActive() {
        if (active != null) {
            active.release();
        }
        active = null;
    }

    private void applyFrame(int state) {
        // Returning early when the frame is unchanged stops repeated calls with the same state
        // from restarting the animation.
        if (currentFrame == frameMap[state]) {
            return;
        }

        currentFrame = frameMap[state];
        if (animation == null) {
            return;
        }

        animation.setFrameIndex(frameMap[state]);
        // After the first change, returning to idle jumps to the frame's last time unit instead of
        // replaying it; the very first call plays from the start.
        if (state == 0) {
            if (!firstFrame) {
                animation.setFrameTime(animation.frameCount - 1);
            }
        }
        firstFrame = false;
    }

    private boolean hitTest(boolean expand) {
        float x = PointerState.getPrimaryX();
        float y = PointerState.getPrimaryY();
        // clipped comes from the last drawAt: depth-sorted layers use the screen rectangle test,
        // others the ray test.
        if (!clipped) {
            return hitTestOutline(expand, x, y);
        }

        return hitTestBounds(expand, x, y);
    }

    private int consumeState() {
        int result = state;
        // A release is returned once, because state 3 falls back to 0 after it is read.
        if (result == 3) {
            state = (this.state == 3) ? 0 : this.state;
        }
        return result;
    }

    public void drawAt(float x, float y) {
        drawAt(x, y, false);
    }
    
    public void drawAt(float x, float y, boolean flipped) {
        // A release still pending at draw time is dropped, so pollTouch must run between draws to
        // see it.
        if (state == 3) {
            state = 0;
        }

        boolean mustOffset = x != 0 || y != 0;
        clipped = RenderQueue.isLayerDepthSorted();
        this.flipped = flipped;
        if (mustOffset) {
            RenderQueue.pushMatrix();
            RenderQueue.translateView(x, y, 0);
        }

        // Hit tests use this matrix, taken after the offset, so they depend on drawAt having run;
        // drawn lets pollTouch go on.
        transform.fromMatrix(RenderQueue.getModelViewMatrix());
        drawn = true;
        if (clipped) {
            float[] billboarded = RenderQueue.getBillboardRect();
            for (int i = 0; i < billboarded.length; ++i) {
                clipRect[i] = billboarded[i];
            }
        }

        if (touchEnabled) {
            Vector3 scale = RenderQueue.getCombinedMatrix().getScale();
            // The overlay tint grades the scaled size: width 100 at scale 1 gives (100 - 40) / 8 =
            // 7, capped at 3 for white; width 50 gives 1 for green, and under 48 gives 0 for red.
            int width = Math.max((int) (bounds[2] * scale.x - 40) / 8, 0);
            int height = Math.max((int) (bounds[3] * scale.y - 40) / 8, 0);
            int detail = Math.min(3, width);
            detail = Math.min(detail, height);
            switch (detail) {
                case 0: {
                    RenderQueue.pushColorMulRgb(255, 0, 0, 0.5f);
                    break;
                }
                case 1: {
                    RenderQueue.pushColorMulRgb(0, 255, 0, 0.5f);
                    break;
                }
                case 2: {
                    RenderQueue.pushColorMulRgb(0, 0, 255, 0.5f);
                    break;
                }
                case 3: {
                    RenderQueue.pushColorMulRgb(255, 255, 255, 0.5f);
                    break;
                }
            }

            RenderQueue.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], true);
            RenderQueue.popColorMul();
        }

        if (animation != null) {
            animation.drawFrame(animation.frameIndex, animation.frameTime, 0, 0);
        }

        if (mustOffset) {
            RenderQueue.popMatrix();
        }
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        animation.setFrameIndex(0);
        animation.setFrameTime(0);
    }

    public void setSelected(boolean selected) {
        if (this.selected == selected) {
            return;
        }

        this.selected = selected;
        // Deselecting a pressed or held button goes through setState, so it reports a release as
        // state 3.
        setState(selected ? 4 : 0);
        if (active == this) {
            active = null;
        }
    }

    public int pollTouch(boolean interactive) {
        // isFinished advances the animation clock, so every poll also moves the animation on; an
        // idle button whose animation has ended is set back to frame 0.
        if (animation == null || animation.isFinished() || animation.frameCount == 1) {
            if (state == 0) {
                applyFrame(0);
            }
        }

        if (!drawn) {
            return 0;
        }

        // While a button is active, this one is selected, or input is off, only the active button
        // keeps tracking its press; every other button just reports its state.
        if (selected || active != null || !interactive) {
            if (active != this) {
                return consumeState();
            }

            if (!interactive || state == 3) {
                return consumeState();
            }

            // state is assigned before setState, so these paths only change the frame: dragging
            // outside the widened area returns to 0 without a release, and staying inside moves to
            // 2.
            if (PointerState.getPrimaryPress() == 2) {
                if (state != 1 && state != 2) {
                    if (hitTest(true)) {
                        state = 1;
                        setState(1);
                    }
                }
                else if (!hitTest(true)) {
                    state = 0;
                    setState(0);
                }
                else
                {
                    state = 2;
                }
            }

            return consumeState();
        }

        // A new press must hit the strict area, and the button then becomes the single active one.
        if (PointerState.getPrimaryPress() == 1 && hitTest(false)) {
            setState(1);
            active = this;
            CollisionShape.recycleProbes();
        }

        return consumeState();
    }

    public void release() {
        applyFrame(0);
        state = 0;
        if (active == this) {
            active = null;
        }
    }

    public Animation getAnimation() {
        return animation;
    }
}
