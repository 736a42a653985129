/*
 * Declares what a host offers game code: showing and hiding input, video and web overlays, reading
 * their result through getViewData, saving screenshots and invoking named functions.
 */
package adapter;

public interface AdaApplication
{
    String getViewData();

    void hideInputView();

    void hideVideoView();

    void hideWebView();

    boolean invokeFunction(String jniName, Object param1, Object param2);

    void saveScreenshot(String scPath, int w, int h, byte[] colors);

    void showInputView(String title, String defInput, int inputType, int inputLen);

    void showVideoView(String video, boolean exit);

    void showWebView(String url, String data);

}
