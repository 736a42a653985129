/*
 * Drives the demo MainActivity under Robolectric against the local SdkServer. It first checks the
 * application class and the SDK's startup log, then points GlobalConfig at the server's free port.
 * It clicks each of the five demo buttons in turn and waits for the matching answer in the
 * SdkInvoker log, idling the main looper by hand so that answers are delivered.
 */
package platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.sdktemplate.MainActivity;
import com.example.sdktemplate.MyApplication;
import com.zenravio.sdk.server.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import platform.network.GlobalConfig;
import platform.network.MessageManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	/** Runs the main looper until MainActivity.putAction has logged the answer. */
	private void awaitAnswer(String answer) throws InterruptedException {
		// Each pass idles the main looper so posted callbacks run, then scans every SdkInvoker log
		// so far for one starting with answer; 500 passes of 10 ms give about 5 s.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkInvoker")) {
				if (item.msg.startsWith(answer)) return;
			}
			Thread.sleep(10);
		}
		fail("no answer " + answer);
	}

	@Test
	public void eachDemoButtonIsAnsweredThroughThePlatform() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		// Application startup called initSdk before the test body ran, so its log is the first
		// under that tag.
		assertTrue(ShadowLog.getLogsForTag("VivoUnionSDK").get(0).msg.startsWith("initSdk"));
		SdkServer server = new SdkServer();
		// The server's port is known only at run time, so it is set before the activity is built.
		GlobalConfig.serverPort = server.getPort();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The content view's first child is the button column, with one button for each answer
		// below.
		ViewGroup vbox = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(5, vbox.getChildCount());
		String[] answers = { "[InitializeConfig, Agent, Number, 500, Channel, Number, 2, AppWillCheckExit, Boolean, false]",
				"[Login, 200, {\"uid\":\"guest\"}]", "[RestartGame]", "[Pay, 402, unpaid]", "[Contacts, 404]" };
		for (int i = 0; i < 5; i++) {
			((Button) vbox.getChildAt(i)).performClick();
			awaitAnswer(answers[i]);
		}
		controller.destroy();
		// with the socket closed nothing is sent, and a message without a callback awaits no answer
		MessageManager.getInstance().waitMessage(2010, new Object[] { "guest" }, null);
		// Closing the server socket ends SdkServer's accept loop.
		server.close();
	}
}
