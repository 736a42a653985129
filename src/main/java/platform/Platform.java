/*
 * doAction maps each action name to an SDK message or an immediate answer; the callback built by
 * answer runs when MessageManager replies, records state and result, and reports through
 * putAction. getState and getResult let a caller poll instead of waiting for the report.
 */
package platform;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;

/**
 * The bridge from an activity to the SDK, which it reaches through MessageManager. An answered
 * action reports {name, status, text} through putAction and keeps it as the result; the state is 1
 * while an answer is awaited, 2 after status 200 and 3 after any other status (-20: no answer).
 * A successful Initialize reports "InitializeConfig" instead, Logout "RestartGame", Exit
 * "ExitGame". Lifecycle actions are only logged, except Destroy, which closes the connection.
 */
public class Platform {
	private Activity activity;
	private Actionable actionable;
	private MessageManager messageManager;
	/**
	 * volatile, so a poll from another thread sees the callback's latest value.
	 */
	private volatile int state;
	/**
	 * Starts empty, so getResult never returns null before the first answer.
	 */
	private Object[] result = new Object[0];

	public Platform(Activity activity, Actionable actionable) {
		this.activity = activity;
		this.actionable = actionable;
		messageManager = MessageManager.getInstance(activity);
	}

	public void doAction(String name, Object[] args) {
		Log.i(MessageManager.TAG, "doAction " + name + " " + Arrays.toString(args));
		if (name.equals("Initialize")) {
			GlobalConfig.init();
			// Set before the request is made, so an answer that arrives during the call is not
			// overwritten back to 1.
			state = 1;
			messageManager.initializeSocket(activity, new Object[] { GlobalConfig.serverHost, GlobalConfig.serverPort,
					CAConstants.URL_Realname_gameId, GlobalConfig.agent, GlobalConfig.channel,
					GlobalConfig.getReleaseVersion(DeviceInfo.getPackageVersionName(activity)),
					GlobalConfig.getModel(Build.MODEL) }, answer(name));
		} else if (name.equals("Login")) {
			state = 1;
			messageManager.waitMessage(2010, new Object[] { NPCSdkManager.getInstance().getDeviceid(activity) }, answer(name));
		} else if (name.equals("Pay")) {
			state = 1;
			messageManager.waitMessage(3000, args, answer(name));
		} else if (name.equals("Logout")) {
			// Logout is answered at once with status 200 and no SDK message, so state becomes 2
			// and a {Logout, 200} report comes before RestartGame.
			answer(name).operate(0, 200, null);
			actionable.putAction(new Object[] { "RestartGame" });
		} else if (name.equals("Exit")) {
			actionable.putAction(new Object[] { "ExitGame" });
		} else if (name.equals("Destroy")) {
			messageManager.stop();
		} else if (!Arrays.asList("Pause", "Resume", "Start", "Stop", "Intent", "Result").contains(name)) {
			// Contacts and any other name have no SDK message here.
			answer(name).operate(0, 404, null);
		}
	}

	private MessageCallback answer(final String name) {
		return (msgType, status, obj) -> {
			state = status == 200 ? 2 : 3;
			// Example: status 404 with no object gives {name, "404"} and state 3; an object adds
			// its string form as a third element.
			result = obj == null ? new Object[] { name, "" + status } : new Object[] { name, "" + status, "" + obj };
			if (name.equals("Initialize") && status == 200) {
				try {
					// Bad JSON is only printed; InitializeConfig is still reported with whatever
					// GlobalConfig holds.
					GlobalConfig.resetAppConfig(new JSONObject("" + obj));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Each setting goes out as a name, a type and a text value.
				actionable.putAction(new Object[] { "InitializeConfig", "Agent", "Number", GlobalConfig.agent,
						"Channel", "Number", GlobalConfig.channel,
						"AppWillCheckExit", "Boolean", "" + GlobalConfig.needExitConfirm });
			} else {
				actionable.putAction(result);
			}
		};
	}

	public int getState() {
		return state;
	}

	public Object[] getResult() {
		return result;
	}
}
