/*
 * Callbacks the host drives: per-frame update and painting through AdaGL, key, pointer and gravity
 * input, visibility changes, frame-rate and repaint queries, and teardown.
 */
package adapter;

public interface Manager {
    void updateFrame();
    void paintFrame(AdaGL gl);
    void destroyEGL(AdaGL gl);
    void keyPressed(int keyCode);
    void keyReleased(int keyCode);
    void pointerDragged(int id, float x, float y);
    void pointerPressed(int id, float x, float y);
    void pointerReleased(int id, float x, float y);
    void gravityChanged(float x, float y, float z);
    boolean requirePaint();
    int getFramePerSecond();
    void showNotify();
    void hideNotify();
    void destroy();
}
