/*
 * Declares one drawing hook that receives the graphics context.
 */
package common;

import adapter.AdaGL;

public interface Renderable
{
    public void render(AdaGL context);
}
