/*
 * Keeps one socket to the SDK server: InitializeSocket runs the reader loop on its own thread,
 * sends go through a single-thread executor, and every reply or close is posted to the main thread
 * for MessageManager. The same instance is reused across restarts, with connected tracking whether
 * the current socket is up.
 */
package platform.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The client side of the SDK server connection, to the host and port given as args[0] and args[1].
 * A request goes out as [int type][int size][JSON array of args], a reply comes in as
 * [int type][int status][int size][UTF-8 text]. Replies reach MessageManager on the main thread;
 * type 3 (the greeting) carries its text as Object[] { uuid }.
 */
public class GameSocket implements Runnable {
	private static GameSocket instance;
	/**
	 * volatile, so changes made on the reader or sender thread are seen by other threads.
	 */
	volatile boolean connected;
	private MessageManager messageManager;
	private Activity activity;
	private Object[] args;
	private Socket socket;
	private DataOutputStream out;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One thread keeps writes in order and whole: a second send waits until the first has been
	 * flushed.
	 */
	private ExecutorService sender = Executors.newSingleThreadExecutor();

	public static GameSocket getInstance() {
		if (instance == null) {
			instance = new GameSocket();
		}
		return instance;
	}

	public void setMessageManager(MessageManager messageManager) {
		this.messageManager = messageManager;
	}

	/**
	 * Only records the arguments and starts the reader; connected turns true only once that thread
	 * has opened the socket.
	 */
	public void InitializeSocket(Activity activity, Object[] args) {
		this.activity = activity;
		this.args = args;
		new Thread(this, "GameSocket").start();
	}

	/**
	 * Reuses the args from the last InitializeSocket; before any, a restart only stops.
	 */
	public void restartSocket() {
		stop();
		if (args != null) {
			InitializeSocket(activity, args);
		}
	}

	public void stop() {
		connected = false;
		try {
			// Closing makes the reader's blocking readInt throw, which ends its loop and posts
			// socketClosed.
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	public boolean netEnable() {
		if (activity == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public void run() {
		Socket s = null;
		try {
			// args[1] may be a number or text; it is parsed from its string form.
			s = new Socket((String) args[0], Integer.parseInt("" + args[1]));
			socket = s;
			out = new DataOutputStream(s.getOutputStream());
			connected = true;
			DataInputStream in = new DataInputStream(s.getInputStream());
			for (;;) {
				final int type = in.readInt();
				final int status = in.readInt();
				// The size field sizes the whole payload and readFully waits for all of it, so a
				// reply is never delivered in pieces.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				String text = new String(data, "UTF-8");
				// Example: a type-3 reply with text abc is delivered as Object[] { "abc" }; any
				// other type as the String itself.
				final Object obj = type == 3 ? new Object[] { text } : text;
				handler.post(() -> messageManager.receiveMessage(type, status, obj));
			}
		} catch (IOException e) {
			Log.i(MessageManager.TAG, "socket closed: " + e);
		}
		// A socket that stop() already replaced leaves the newer connection's flag alone.
		if (s != null && socket == s) connected = false;
		// socketClosed is posted after any I/O failure, including a failed connect.
		handler.post(() -> messageManager.socketClosed());
	}

	private void send(final int type, Object[] args) {
		// Example: args {"a", 1} go out as the text ["a",1]; null args as [].
		final String text = (args == null ? new JSONArray() : new JSONArray(Arrays.asList(args))).toString();
		// The stream is captured now, so a queued write goes to the socket that was current when
		// send was called.
		final DataOutputStream dos = out;
		sender.execute(() -> {
			try {
				byte[] data = text.getBytes("UTF-8");
				dos.writeInt(type);
				dos.writeInt(data.length);
				dos.write(data);
				dos.flush();
			} catch (IOException e) {
				// A failed write closes the socket, which also ends the reader loop.
				stop();
			}
		});
	}

	public void sendInitCmd(Object[] args) { send(1100, args); }
	public void sendSeverList(Object[] args) { send(2000, args); }
	public void sendSeverPageList(Object[] args) { send(2001, args); }
	public void sendGuestLoginCmd(Object[] args) { send(2010, args); }
	public void sendThirdLoginCmd(Object[] args) { send(2011, args); }
	public void sendCodeLoginCmd(Object[] args) { send(2012, args); }
	public void sendLoginRegCmd(Object[] args, int type) { send(type, args); }
	public void sendLoginPassportCmd(Object[] args) { send(2015, args); }
	public void sendLoginEmailCmd(Object[] args) { send(2016, args); }
	public void sendPhoneBindCmd(Object[] args) { send(2020, args); }
	public void sendPhoneModPwd(Object[] args) { send(2021, args); }
	public void sendRealNameAuth(Object[] args) { send(2022, args); }
	public void sendEmailBind(Object[] args) { send(2023, args); }
	public void sendEmailModPwd(Object[] args) { send(2024, args); }
	public void sendPreOrderCmd(Object[] args) { send(3000, args); }
	public void sendThirdOrderCmd(Object[] args) { send(3001, args); }
	public void sendVerifyOrderCmd(Object[] args) { send(3002, args); }
	public void sendReqCodeCmd(Object[] args) { send(4000, args); }
	public void sendVerifyCodeCmd(Object[] args) { send(4001, args); }
	public void sendReqEmailCode(Object[] args) { send(5000, args); }
	public void sendVerifyEmailCodeCmd(Object[] args) { send(5001, args); }

	/**
	 * A server list is a JSON array; each entry comes back in its string form, and text that is
	 * not an array gives an empty list.
	 */
	public Object[] getServerList(String data) {
		try {
			JSONArray list = new JSONArray(data);
			Object[] ret = new Object[list.length()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = list.getString(i);
			}
			return ret;
		} catch (JSONException e) {
			// A parse error anywhere discards entries already read and returns an empty list.
			return new Object[0];
		}
	}

	public Object[] getServerPageLsit(String data) {
		return getServerList(data);
	}
}
