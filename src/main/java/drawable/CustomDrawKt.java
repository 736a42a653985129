/*
 * Draws a custom render command by casting its data to a SpriteSheet and passing the command's
 * fields to drawRotated.
 */
package drawable;

import adapter.AdaGL;

import common.ShaderParams;

public class CustomDrawKt {

    public static void drawCustom(AdaGL gl, ShaderParams params) {
        engine.SpriteSheet sheet = (engine.SpriteSheet) params.data;
        sheet.drawRotated(gl, params.x, params.y, params.func, params.ref, params.mask, params.flag);
    }

    public static void drawCustomChecked(AdaGL gl, ShaderParams params) {
        // Dispatches on the target's hash; one value is handled and any other target throws.
        switch (params.target.hashCode()) {
            case -987316338:
                drawCustom(gl, params);
                break;
            default:
                throw new engine.EngineException("Don't find customDraw: " + params.target);
        }
    }
}
