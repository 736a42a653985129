/*
 * Starts the game activity under Robolectric before each test, then checks its native-function
 * members, device queries, overlay views and helper classes against shadowed Android services.
 * call, field and inner reach private members; view idles the main looper and searches the
 * window's view tree; fileBytes reads back what the game wrote. The audio tests feed
 * ShadowAudioRecord sources and compare the written file with AdpcmEncoder's output for the same
 * samples. Two tests hold a monitor themselves and poll blockedOn to force one interleaving of
 * threads.
 */
package game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaIO;

import android.Manifest;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.zenravio.chenyuan.Application;
import com.zenravio.chenyuan.GameStartTest;

import common.Checksum;
import common.SaveStorage;
import common.ScriptValue;

import core.ObjVector;

import emulator.Emulator;

import engine.RenderQueueTest;
import engine.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import platform.Platform;

/**
 * The game's native functions and overlay views. Functions are matched by the hash of their name,
 * so each is reached through the Java member its case calls; members the game keeps private or
 * package-private are reached by reflection. The activity is never destroyed: onDestroy ends the
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderQueueTest.ShadowGles.class)
public class NativeTest {
	private Application app;

	@Before
	public void startGame() throws Exception {
		// Granted before the activity starts, since the device-id tests read the phone's id.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The started activity is kept in app for every helper below.
		app = GameStartTest.start().get();
	}

	/**
	 * Walks from the object's class up through its superclasses and invokes the first declared
	 * method with that name and argument count. Parameter types are not compared, so between two
	 * overloads with the same count, whichever getDeclaredMethods lists first is taken.
	 * Method.invoke unboxes boxed arguments and wraps any exception thrown inside in
	 * InvocationTargetException.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Finds only fields declared on Application itself, not inherited ones.
	 */
	private Object field(String name) throws Exception {
		Field f = Application.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}

	/** An instance of one of Application's inner classes, as invokeFunction creates it. */
	private Object inner(String name) throws Exception {
		// An inner class's constructor takes the enclosing instance as its hidden first parameter,
		// hence Application.class as the parameter type and app as the argument.
		Constructor<?> c = Class.forName(Application.class.getName() + "$" + name).getDeclaredConstructor(Application.class);
		c.setAccessible(true);
		return c.newInstance(app);
	}

	/**
	 * Searches depth-first, each view before its children, so index 0 is the first match in that
	 * order.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private <T extends View> T view(Class<T> type, int index) {
		// Idling first runs what the game posted to the main thread, so views shown by a call just
		// made are in the tree.
		shadowOf(Looper.getMainLooper()).idle();
		return find(app.getWindow().getDecorView(), type, new ArrayList<T>()).get(index);
	}

	private static byte[] fileBytes(String name) throws Exception {
		try (InputStream in = AdaIO.getFileContent(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void deviceAnswersComeFromTheDevice() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("12:34:56:78:9a:bc");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 3L << 30;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(116.5);
		location.setLatitude(39.25);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "WIFI"); // the shadow leaves the type name null
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);

		// The MAC's colons come back as dashes, 3 << 30 bytes of free memory as 3072, and the
		// location as longitude and latitude joined by a comma.
		assertEquals("12-34-56-78-9a-bc", app.getMacAddress());
		assertEquals("861234567890123", app.getImei());
		assertEquals(3072, app.getAvailableMemory());
		assertEquals("116.5,39.25", app.getLocation());
		assertEquals(2, app.getNetworkType());
		// status is static, so it is reset before checking that handleError sets it to 2.
		Application.status = 0;
		call(app, "handleError", 7, "net", true, "timeout");
		assertEquals(2, Application.status);

		// A four-digit device id yields fifteen zeros, and with no active network the type is 0.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("1234");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("000000000000000", app.getImei());
		assertEquals(0, app.getNetworkType());
	}

	@Test
	public void uniqueIdIsKeptAndRenewedWhenItsCheckFails() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
		// The first call creates the id; the second must return the same one.
		String uid = app.getUniqueId();
		assertEquals(uid, app.getUniqueId());
		SaveStorage.open("uniqueid");
		SaveStorage.load();
		// The stored md5 covers the id, Build.SERIAL and the device id, concatenated in that
		// order.
		assertEquals(Checksum.md5(uid + Build.SERIAL + "861234567890123"), SaveStorage.get("md5").getString());

		// With a different device id the stored md5 no longer matches, so a new id is made and
		// then kept.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("869999999999999");
		String renewed = app.getUniqueId();
		assertNotEquals(uid, renewed);
		assertEquals(renewed, app.getUniqueId());
	}

	@Test
	public void emulatorKeepsItsUniqueId() {
		// The Emulator activity, built on its own, returns the same 36-character id on every call,
		// and its setup leaves Settings "Agent" at 500.
		Emulator emulator = Robolectric.buildActivity(Emulator.class).setup().get();
		String id = emulator.getUniqueDeviceId();
		assertEquals(36, id.length());
		assertEquals(id, emulator.getUniqueDeviceId());
		assertEquals(500, Settings.getInt("Agent"));
	}

	@Test
	public void encoderFollowsTheAdpcmRule() {
		// samples 0x0102, 50, -50, 20000 (little-endian) at gain 2: 40000 is clamped to 32767
		byte[] pcm = { 0x02, 0x01, 50, 0, (byte) 0xCE, (byte) 0xFF, 0x20, 0x4E };
		byte[] expected = { 0, 0, 0x2B, 0x11, 0x02, 0x01, 0x7F, (byte) 0xF7 };
		assertArrayEquals(expected, new AdpcmEncoder().encode(pcm, 11025, 2f));
	}

	/** Little-endian samples 0x3412, 0x3412 + 2500, ... */
	private static byte[] pcm(int size) {
		// Fills size / 2 samples, and the short cast wraps: k = 8 gives 13330 + 20000 = 33330,
		// stored as -32206. An odd size leaves the last byte zero.
		byte[] data = new byte[size];
		for (int k = 0; k < size / 2; k++) {
			short sample = (short) (0x3412 + k * 2500);
			data[2 * k] = (byte) sample;
			data[2 * k + 1] = (byte) (sample >> 8);
		}
		return data;
	}

	@Test
	public void recordingIsEncodedToTheNamedFile() throws Exception {
		// Every read gets the same pcm(size) bytes, records the size in chunk[0] and counts itself
		// in chunk[1]; full opens when the count reaches 661499 / size + 2.
		final CountDownLatch full = new CountDownLatch(1);
		final int[] chunk = new int[2];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				System.arraycopy(pcm(size), 0, data, offset, size);
				chunk[0] = size;
				// one read more than the 30 s buffer holds has been dropped
				if (++chunk[1] == 661499 / size + 2) full.countDown();
				return size;
			}
		});
		Object recorder = inner("AudioRecorder");
		// start takes the file name and a gain; stop answers true while recording and false once
		// nothing is recording.
		assertTrue((Boolean) call(recorder, "start", "voice.adp", 0.5f));
		assertTrue(full.await(10, TimeUnit.SECONDS));
		assertTrue((Boolean) call(recorder, "stop"));
		assertFalse((Boolean) call(recorder, "stop"));

		ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		// Expects 661499 / size identical chunks encoded at the same rate and gain, so any read
		// past that count must not appear in the file.
		for (int n = 661499 / chunk[0]; n > 0; n--) recorded.write(pcm(chunk[0]));
		assertArrayEquals(new AdpcmEncoder().encode(recorded.toByteArray(), 11025, 0.5f), fileBytes("voice.adp"));
		// readSample returns 0x3412, the sample every chunk starts with.
		assertEquals(0x3412, call(recorder, "readSample"));
		call(recorder, "shutdown");
	}

	@Test
	public void urlNotifierRequestsEachQueuedUrl() throws Exception {
		// A loopback server on a free port with a backlog of one receives the request; accept
		// gives up after 10 s, so a missing request fails the test instead of hanging it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			Object notifier = inner("UrlNotifier");
			// enqueue returns at once; the notifier's own thread makes the request that accept
			// picks up.
			call(notifier, "enqueue", "http://127.0.0.1:" + server.getLocalPort() + "/ping?id=7");
			try (Socket client = server.accept()) {
				String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				// Checks only the request line: method GET and the path with its query as queued.
				assertTrue(line, line.startsWith("GET /ping?id=7 "));
				// A 200 with an empty body lets the request finish before shutdown.
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
			call(notifier, "shutdown");
		}
	}

	@Test
	public void platformActionStateAndResultReachTheGame() throws Exception {
		Platform platform = (Platform) field("platform");
		ObjVector args = new ObjVector();
		args.append(new ScriptValue(5));
		// toStringArray turns the script array [5] into the array that doAction takes.
		platform.doAction("Contacts", (Object[]) call(app, "toStringArray", new ScriptValue(args)));
		assertEquals(3, platform.getState());
		// wrapArgs turns the platform's result into a script array whose first two items are the
		// action name and "404".
		ObjVector result = ((ScriptValue) call(app, "wrapArgs", (Object) platform.getResult())).getArray();
		assertEquals("Contacts", ((ScriptValue) result.get(0)).getString());
		assertEquals("404", ((ScriptValue) result.get(1)).getString());

		// The action carries key, type and value triples, here "AppWillCheckExit" as Boolean true
		// and "Channel" as Number 9; beforeUpdateFrame applies them to Settings.
		app.putAction(new Object[] { "InitializeConfig", "AppWillCheckExit", "Boolean", "true", "Channel", "Number", "9" });
		app.beforeUpdateFrame();
		assertTrue(Settings.getBoolean("AppWillCheckExit"));
		assertEquals(9, Settings.getInt("Channel"));
	}

	@Test
	public void inputViewCommitsCancelsAndLimitsLength() {
		// getViewData hands out each result once and then returns null.
		app.showInputView("ab", "name", 0, 4);
		EditText text = view(EditText.class, 0);
		text.append("\u4e2d");
		text.append("x");
		view(Button.class, 0).performClick();
		assertEquals("ab\u4e2d", app.getViewData());
		assertNull(app.getViewData());

		app.showInputView("a\nb", "", 1, 0);
		view(EditText.class, 0).setText("typed");
		// In mode 1 the second button returns the given text, not what was typed.
		view(Button.class, 1).performClick();
		assertEquals("a\nb", app.getViewData());

		app.showInputView("c", "", 2, 0);
		// Hiding the view and idling the looper leaves no result at all.
		app.hideInputView();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getViewData());
	}

	@Test
	public void webViewTurnsGscallbackIntoViewData() {
		app.showWebView("http://127.0.0.1/page.html", "300,200");
		WebView web = view(WebView.class, 0);
		assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// An ordinary URL returns false, so the page loads in the view and gives no data. A
		// gscallback URL is taken over and percent-decoded, %3D to = and %26 to &.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next.html"));
		assertNull(app.getViewData());
		assertTrue(client.shouldOverrideUrlLoading(web, "gscallback:pay%3Dok%26id%3D3"));
		assertEquals("gscallback:pay=ok&id=3", app.getViewData());
		assertNull(app.getViewData());
		// Back closes the page, is not reported as handled, and leaves an empty string as the
		// result.
		assertFalse(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("", app.getViewData());
		// a new page after the closed one: the closed one is not hidden again
		app.showWebView("http://127.0.0.1/second.html", "300,200");
		assertEquals("http://127.0.0.1/second.html", shadowOf(view(WebView.class, 0)).getLastLoadedUrl());
		assertNull(app.getViewData());
	}

	@Test
	public void videoViewPlaysTheFileAndReportsItsEnd() {
		AdaIO.setFileContent("intro.mp4", new byte[] { 1, 2, 3 }, false);
		app.showVideoView("intro.mp4", true);
		ShadowVideoView video = shadowOf(view(VideoView.class, 0));
		// The video path is the name resolved against AdaIO's base directory.
		assertEquals(AdaIO.getBaseDirectory() + "intro.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertNull(app.getViewData());
		// Only completion produces a result, an empty string.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("", app.getViewData());
		// a second video after the first ended plays on until it ends itself
		app.showVideoView("intro.mp4", true);
		assertEquals(ShadowVideoView.START, shadowOf(view(VideoView.class, 0)).getCurrentVideoState());
		assertNull(app.getViewData());
	}

	@Test
	public void gravityListenerStopsWhilePausedAndComesBackOnResume() {
		// listener is a private field of the game's context view.
		SensorEventListener listener = ReflectionHelpers.getField(GameStartTest.contextView(app), "listener");
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		assertTrue(sensors.hasListener(listener));
		// Pausing unregisters the listener from the sensor manager; resuming registers the same
		// object again.
		app.onPause();
		assertFalse(sensors.hasListener(listener));
		app.onResume();
		assertTrue(sensors.hasListener(listener));
	}

	@Test
	public void screenshotIsSavedAsPng() throws Exception {
		// RGBA rows, top row first; the fourth byte is ignored and every pixel comes out opaque
		byte[] pixels = { (byte) 255, 0, 0, 9, 0, (byte) 255, 0, 9, 0, 0, (byte) 255, 9, (byte) 255, (byte) 255, (byte) 255, 0 };
		((GameScene) field("gameManager")).onCaptured(2, 2, pixels);
		byte[] png = fileBytes("screenshot.png");
		// Bytes 1 to 3 of every PNG file are the ASCII letters PNG.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		// getPixel answers in ARGB: red then green in the top row, blue then white below, all with
		// alpha FF even where the input's fourth byte was 0.
		assertEquals(0xFFFF0000, shot.getPixel(0, 0));
		assertEquals(0xFF00FF00, shot.getPixel(1, 0));
		assertEquals(0xFF0000FF, shot.getPixel(0, 1));
		assertEquals(0xFFFFFFFF, shot.getPixel(1, 1));
	}

	/** Whether the thread waits to enter the lock's monitor. */
	private static boolean blockedOn(Thread thread, Object lock) {
		// getThreadInfo is null for a thread that has ended, which counts as not blocked;
		// getLockInfo names the monitor by identity hash, compared here with the lock's.
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		return info != null && info.getThreadState() == Thread.State.BLOCKED
				&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
	}

	@Test
	public void notifierShutdownWakesAWorkerAboutToWait() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			Object notifier = inner("UrlNotifier");
			Object urls = ReflectionHelpers.getField(notifier, "urls");
			Thread worker = ReflectionHelpers.getField(notifier, "worker");
			call(notifier, "enqueue", "http://127.0.0.1:" + server.getLocalPort() + "/ping");
			try (Socket client = server.accept()) {
				// While this thread holds urls, the worker, once done with the request, cannot
				// take the lock again.
				synchronized (urls) {
					new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
					// the worker has found the flag still set and waits for this lock to take the next url
					for (int i = 0; i < 1000 && !blockedOn(worker, urls); i++) Thread.sleep(10);
					// shutdown notifies now; as this thread holds the lock, its join ends at once on the interrupt
					Thread.currentThread().interrupt();
					call(notifier, "shutdown");
				}
			}
			// After this thread leaves the synchronized block, the worker gets the lock, sees the
			// shutdown and ends; join waits at most 5 s.
			worker.join(5000);
			assertFalse(worker.isAlive());
		}
	}

	@Test
	public void restartWaitsForTheReadInProgress() throws Exception {
		// inRead marks that the first recorder is inside its read, resume lets that read finish,
		// and full marks that the second recorder's buffer is full.
		final CountDownLatch inRead = new CountDownLatch(1), resume = new CountDownLatch(1), full = new CountDownLatch(1);
		final Object[] first = new Object[1];
		final int[] chunk = new int[2];
		// The provider makes one source per AudioRecord, so record tells the two recorders apart.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					if (first[0] == null) {
						// the first recorder's read is held until the second start has been called
						first[0] = record;
						inRead.countDown();
						resume.await(10, TimeUnit.SECONDS);
						// The held read returns 0x7F bytes, which must not reach second.adp.
						Arrays.fill(data, offset, offset + size, (byte) 0x7F);
						return size;
					}
				} catch (InterruptedException e) {
				}
				// After the held read, the first recorder gets 0 from every read, also when the
				// wait was interrupted. The second recorder reads silence, counted as in the first
				// recording test.
				if (record == first[0]) return 0;
				Arrays.fill(data, offset, offset + size, (byte) 0);
				chunk[0] = size;
				if (++chunk[1] == 661499 / size + 2) full.countDown();
				return size;
			}
		});
		final Object recorder = inner("AudioRecorder");
		assertTrue((Boolean) call(recorder, "start", "first.adp", 1f));
		assertTrue(inRead.await(10, TimeUnit.SECONDS));
		// start runs on another thread because it blocks while the first read is held; exceptions
		// there are dropped, and the file check below catches a start that failed.
		Thread restart = new Thread(() -> {
			try {
				call(recorder, "start", "second.adp", 1f);
			} catch (Exception e) {
			}
		});
		restart.start();
		// Polls for up to about 10 s until restart is blocked on the recorder's monitor, so the
		// held read is released only after the second start is under way.
		for (int i = 0; i < 1000 && !blockedOn(restart, recorder); i++) Thread.sleep(10);
		resume.countDown();
		assertTrue(full.await(10, TimeUnit.SECONDS));
		assertTrue((Boolean) call(recorder, "stop"));
		// the second file holds only the second recorder's silence, none of the first's last read
		assertArrayEquals(new AdpcmEncoder().encode(new byte[661499 / chunk[0] * chunk[0]], 11025, 1f), fileBytes("second.adp"));
		call(recorder, "shutdown");
	}
}
