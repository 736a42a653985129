/*
 * Only the calls are declared here; the layout of the int arrays and which property names exist
 * are up to the implementing view.
 */
package adapter;

/**
 * What the engine asks of the host view: run figures, screen size, properties, URLs and exit.
 */
public interface AdaContext {
    void exitApplication();
    Object getProperty(String name);
    int[] getRunInfo();
    int[] getScreenSize();
    boolean platformRequest(String url);
}
