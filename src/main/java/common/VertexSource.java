/*
 * A Renderable that supplies a primary and a fallback GL object id.
 */
package common;

import adapter.AdaGL;

public interface VertexSource extends Renderable {
   int getVboId(AdaGL gl);

   int getFallbackVboId(AdaGL gl);
}
