/*
 * Base class for drawable items, holding the frame, time, looping and script data that subclasses
 * fill and advance, with no-op defaults for drawing and frame data. Static helpers read packed
 * frame tables: findKeyframe searches a sorted float key column, the collect methods copy one
 * keyed run of shorts into the shared scratchFrame, and fireEvents plays the sound tied to a
 * frame. Times are kept in hundredths of a step, and computeStep and getFrameDataScaled turn them
 * back into whole steps.
 */
package drawable;

import common.Drawable;
import common.ScriptFunction;
import common.ScriptValue;

import core.ObjVector;

import engine.MusicPlayer;
import engine.RenderQueue;
import engine.Settings;

import math.CollisionShape;

public class Sprite {

    public static ScriptValue scriptArgs;
    private static int instanceCount;
    public static Drawable emptyFrame;
    public static Drawable scratchFrame;

    static {
        // emptyFrame is the shared empty result; every collect call overwrites scratchFrame, so
        // its contents last only until the next call.
        emptyFrame = new Drawable();
        scratchFrame = new Drawable();
        scriptArgs = new ScriptValue();
        ObjVector v = new ObjVector();
        for (int i = 0; i < 9; ++i) {
            // scriptArgs starts as an array of nine empty values.
            v.append(new ScriptValue());
        }

        scriptArgs.setArray(v);
        instanceCount = 0;
    }

    public ScriptValue displayData;
    public int frameTime;
    public int frameIndex;
    public CollisionShape transform;
    public int ownerId;
    public String tag;
    public ScriptValue data;
    public String resourceName;
    public int frameCount;
    /**
     * Each new sprite takes the next number from a static counter that starts at 0.
     */
    public int instanceId = instanceCount++;
    public ObjVector links;
    public int speed = 1;
    public boolean looping;
    public boolean finished = false;
    public boolean visible = true;
    public int lastScale = -1;
    public boolean dedupEnabled = true;
    public int lastStep = -1;

    // Linear scan for short tables, binary search over the key column otherwise
    public static int findKeyframe(float[] keys, int key, int stride) {
        // Binary search is used only when the table has more than 16 rows of stride values.
        if (keys.length > stride << 4) {
            int count = keys.length / stride;
            int low = 0;
            int high = count;
            // high starts at count, so the loop also ends once both bounds meet at count.
            while (high >= low && (high != low || high >= 0 && high < count)) {
                int mid = (high - low >> 1) + low;
                int offset = mid * stride;
                int value = (int) keys[offset];
                if (key == value) {
                    return offset;
                }

                if (key > value) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }

            // Without an exact match, a key past the end gives the last row, a key below the start
            // gives row 0, and any other key gives the row with the greatest smaller key.
            if (low >= count) {
                return keys.length - stride;
            }

            return high < 0 ? 0 : high * stride;
        }

        int index = 0;
        while (index < keys.length) {
            int value = (int) keys[index];
            if (value == key) {
                return index;
            }

            if (value > key) {
                break;
            }

            index += stride;
        }

        // This returns the row just below the key, or the last row when every key is smaller: with
        // keys 0, 10, 20 and stride 2, key 15 gives 2, and a key below 0 gives -2.
        return index - stride;
    }

    // Each entry header holds the key in its upper bits and the entry length in the low five bits
    public static Drawable collectEntries(short[] entries, int key) {
        scratchFrame.clear();
        int index = 0;
        int offset = 0;
        // Keys must ascend, since the scan stops at the first larger key and returns an empty
        // frame.
        while (offset < entries.length) {
            int header = entries[offset];
            // A header of (3 << 5) | 2 = 98 means key 3 with two payload values, and lengths run
            // from 0 to 31.
            int entryKey = (header >>> 5) & 0x7ff;
            int length = header & 31;
            if (entryKey > key) {
                return scratchFrame;
            }

            if (entryKey < key) {
                offset += length;
                offset++;
            } else {
                for (index = 0; index < length; ++index) {
                    scratchFrame.add(entries[offset + index + 1]);
                }

                return scratchFrame;
            }
        }

        return scratchFrame;
    }

    public static Drawable collectEntriesStrided(short[] entries, int key, int stride) {
        scratchFrame.clear();
        int index = 0;
        int offset = 0;
        while (offset < entries.length) {
            int header = entries[offset];
            int entryKey = (header >>> 5) & 0x7ff;
            int length = header & 31;
            // Near the end of the array, the current entry is copied whatever its key.
            if (entryKey != key && offset < entries.length - stride - 1) {
                if (entryKey < key) {
                    offset = offset + (length * stride) + 1;
                    continue;
                }

                // Steps back to the entry before, or stays on the first entry.
                offset = Math.max(0, offset - (length * stride) - 1);
            }

            // The payload is length rows of stride values each.
            for (index = 0; index < length * stride; ++index) {
                scratchFrame.add(entries[offset + index + 1]);
            }

            return scratchFrame;
        }

        return scratchFrame;
    }

    public static void fireEvents(short[] events, int frame) {
        // When the OS setting is 1, events are matched one frame earlier, and frame 0 fires
        // nothing.
        if (Settings.getInt("OS") == 1) {
            if (--frame < 0) {
                return;
            }
        }

        // Sounds play only while the runtime reports that it is blocking.
        if (!RenderQueue.getRenderer().getHost().getRuntime().isBlocking()) {
            return;
        }

        int index = 0;
        // Events are pairs of a frame and a sound id, and only the first pair for the frame plays.
        while (index < events.length) {
            if (events[index] == frame) {
                MusicPlayer.playSound(events[index + 1]);
                break;
            }

            index += 2;
        }
    }

    public static int getDeltaTime() {
        return RenderQueue.getRenderer().getHost().getRuntime().limit();
    }

    public Drawable getFrameData(int index, int scale) {
        return emptyFrame;
    }

    public Drawable getFrameDataScaled(int index, int scale, boolean force) {
        // The compound assignment truncates back to int, so scale 250 becomes 2; a repeat of the
        // last scale returns emptyFrame unless force is set.
        scale *= 0.010001f;
        if (!force && lastScale == scale) {
            return emptyFrame;
        }

        lastScale = scale;
        return loadFrameData(index, scale);
    }

    public void draw(float x, float y, float z) {
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void initTransform(int frame, ScriptValue value) {
        Drawable frameData = getFrameData(frame, 0);
        // A frame with no data leaves the transform unchanged; otherwise its first seven values
        // build the collision shape.
        if (frameData.size() < 1) {
            return;
        }

        transform = new CollisionShape(frameData.get(0), frameData.get(1), frameData.get(2), frameData.get(3),
                frameData.get(4), frameData.get(5), frameData.get(6));
        displayData = new ScriptValue(value);
    }

    public void setData(ScriptValue data, String tag) {
        this.data = data;
        this.tag = tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLinks(ObjVector links) {
        this.links = links;
        if (links != null) {
            int index = 0;
            while (index < links.size()) {
                // Each link must be a ScriptValue holding a ScriptFunction, and it is tagged with
                // the ownerId current at this call.
                ScriptFunction function = (ScriptFunction) ((ScriptValue) links.get(index)).getObject();
                function.type = ownerId;
                index++;
            }
        }
    }

    public void setDedupEnabled(boolean enabled) {
        dedupEnabled = enabled;
    }

    public void setFrameTime(int frameTime) {
        this.frameTime = frameTime;
    }

    protected Drawable loadFrameData(int frame, int scale) {
        return emptyFrame;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public boolean isFinished() {
        return finished;
    }

    protected int computeStep(int time) {
        if (!dedupEnabled) {
            return -1;
        }

        // Time is cut to whole steps, so 350 gives 3; a step equal to the last one returns -1, so
        // each step is reported once.
        time *= 0.010001f;
        if (lastStep != time) {
            lastStep = time;
            return time;
        }

        return -1;
    }

    public float getFrameWidth(int frame) {
        Drawable frameData = getFrameData(frame, 0);
        if (frameData.size() < 1) {
            return 0.0f;
        }

        // Frames whose size is a multiple of seven give twice the larger of values 4 and 6 as
        // width; other frames store the width at value 3.
        return frameData.size() % 7 == 0 ? Math.max(frameData.get(4), frameData.get(6)) * 2 : frameData.get(3);
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public float getFrameHeight(int frame) {
        Drawable frameData = getFrameData(frame, 0);
        if (frameData.size() < 1) {
            return 0.0f;
        }

        // Seven-multiple frames hold half the height at value 5; other frames store it at value 4.
        return frameData.size() % 7 == 0 ? frameData.get(5) * 2 : frameData.get(4);
    }

    public int getCurrentFrame() {
        if (looping) {
            // Looping wraps time into one cycle: time 950 with length 400 gives 150.
            return frameTime % frameCount;
        }

        return frameTime;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void reset() {
        // Only the transform and display data are dropped; frame and time state stay.
        transform = null;
        displayData = null;
    }
}
