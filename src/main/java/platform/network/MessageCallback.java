/*
 * Called with a reply's type, status and content, which may be null.
 */
package platform.network;

public interface MessageCallback {
	void operate(int msgType, int status, Object obj);
}
