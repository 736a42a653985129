/*
 * Receives the platform's reports as arrays whose first element names the action.
 */
package platform;

/**
 * What the platform reports back to: each report is an action name followed by its arguments.
 */
public interface Actionable {
	void putAction(Object[] param);
}
