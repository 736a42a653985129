/*
 * Accepts any native handle and stores nothing; getGL always yields null, so no GL object can be
 * reached through this context.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** Test stand-in for the host's EGL context (see EGLImpl): it has no GL of its own. */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    public GL getGL() {
        return null;
    }
}
