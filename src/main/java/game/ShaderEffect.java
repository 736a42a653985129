/*
 * Runs a scene script and handles three script calls itself. Two of them fill colour and parameter
 * vectors, which are pushed to render batch slots 2, 3 and 4. The third tests two 2D line segments
 * for an intersection. The three float arrays keep the last values sent, and flushPending sends
 * all of them again before the base flush; every other call goes to the base interpreter.
 */
package game;

import common.ScriptValue;
import common.SceneStack;

import core.ObjVector;

import engine.EngineBase;
import engine.RenderQueue;
import engine.ScriptInterpreter;
import engine.ScriptVm;

public class ShaderEffect extends ScriptInterpreter {

    /**
     * Four values each for batch slots 2, 3 and 4. Any component a call never writes keeps its
     * previous value, which starts at zero.
     */
    private float uniform2Values[] = new float[4];
    private float uniform3Values[] = new float[4];
    private float uniform4Values[] = new float[4];


    public ShaderEffect(EngineBase scene, SceneStack stack, String file) {
        super(scene, stack);
        startPlayback(file, 16, 32, 256);
    }

    // Script calls are matched on the hash of the function name only
    @Override
    public ScriptValue dispatch(ScriptVm vm, String cmdName, ScriptValue args[]) {
        switch(cmdName.hashCode()) {
        case 0x52fd21b2:
            // Multiplying by about 1/255 maps 0–255 onto 0–1, so 255 gives 1.0 and 128 gives about
            // 0.502.
            uniform4Values[0] = (args[2].toFloat() * 0.003921569f);
            uniform4Values[1] = (args[3].toFloat() * 0.003921569f);
            uniform4Values[2] = (args[4].toFloat() * 0.003921569f);
            uniform3Values[0] = args[1].toFloat();
            // The second component is args[1] minus args[0], so 10 and 4 give 6.
            uniform3Values[1] = (args[1].toFloat() - args[0].toFloat());
            RenderQueue.updateBatchRect(3, uniform3Values[0], uniform3Values[1], uniform3Values[2], uniform3Values[3]);
            RenderQueue.updateBatchRect(4, uniform4Values[0], uniform4Values[1], uniform4Values[2], uniform4Values[3]);
            return null;
        case 0xd5f03d35:
            uniform2Values[0] = (args[0].toFloat() * 0.003921569f);
            uniform2Values[1] = (args[1].toFloat() * 0.003921569f);
            uniform2Values[2] = (args[2].toFloat() * 0.003921569f);
            // The fourth value uses a 0.0001 scale instead, so 5000 becomes 0.5.
            uniform2Values[3] = (args[3].toFloat() * 0.0001f);
            RenderQueue.updateBatchRect(2, uniform2Values[0], uniform2Values[1], uniform2Values[2],uniform2Values[3]);
            return null;
        case 0x8cb6a513:
            // Args 0 and 1 are the segments as four-element arrays, and the hit point goes into
            // the array args[2] refers to; the boolean comes back in the interpreter's shared
            // result.
            result.setBoolean(intersectSegments(args[0].getArray(), args[1].getArray(), args[2].dereference().getArray()));

            return result;
        }

        return super.dispatch(vm, cmdName, args);
    }

    /**
     * Solves a1 + t(a2 − a1) = b1 + u(b2 − b1) by Cramer's rule, where denom is the cross product
     * of the two directions. For (0,0)–(2,2) and (0,2)–(2,0), denom is 8, t and u are both 0.5 and
     * the hit is (1,1). Endpoints count, because t and u may equal 0 or 1.
     */
    public boolean intersectSegments(ObjVector first, ObjVector second, ObjVector out) {
        float ax1 = ((ScriptValue) first.get(0)).toFloat();
        float ay1 = ((ScriptValue) first.get(1)).toFloat();
        float ax2 = ((ScriptValue) first.get(2)).toFloat();
        float ay2 = ((ScriptValue) first.get(3)).toFloat();
        float bx1 = ((ScriptValue) second.get(0)).toFloat();
        float by1 = ((ScriptValue) second.get(1)).toFloat();
        float bx2 = ((ScriptValue) second.get(2)).toFloat();
        float by2 = ((ScriptValue) second.get(3)).toFloat();

        float dxA = ax2 - ax1;
        float dxB = bx1 - bx2;
        float dyB = by1 - by2;
        float dyA = ay2 - ay1;
        float denom = (dxA * dyB) - (dxB * dyA);

        // Parallel or collinear segments, and segments of zero length, give a zero denominator and
        // report no hit.
        if(denom == 0) {
            return false;
        }

        float invDenom = 1f / denom;
        float offsetX = bx1 - ax1;
        float offsetY = by1 - ay1;

        float t = ((dyB * offsetX) - (dxB * offsetY)) * invDenom;

        if((t < 0) || (t > 1)) {
            return false;
        }

        float u =((offsetY * dxA) - (offsetX * dyA)) * invDenom;

        if((u < 0) || (u > 1)) {
            return false;
        }

        float hitX = ax1 + (dxA * t);
        // X comes from segment A and Y from segment B; both describe the same point.
        float hitY = by1 + ((by2 - by1) * u);

        // out is padded to two entries and any extra entries are left alone. When there is no hit,
        // out is never touched.
        while(out.size() < 2) {
            out.append(new ScriptValue());
        }

        ((ScriptValue) out.get(0)).setDecimal(hitX);
        ((ScriptValue) out.get(1)).setDecimal(hitY);

        return true;
    }

    @Override
    public void flushPending() {
        // Re-sends all three slots so the base flush sees them.
        RenderQueue.updateBatchRect(2, uniform2Values[0], uniform2Values[1], uniform2Values[2], uniform2Values[3]);
        RenderQueue.updateBatchRect(3, uniform3Values[0], uniform3Values[1], uniform3Values[2], uniform3Values[3]);
        RenderQueue.updateBatchRect(4, uniform4Values[0], uniform4Values[1], uniform4Values[2], uniform4Values[3]);
        super.flushPending();
    }


}
