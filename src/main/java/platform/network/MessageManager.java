/*
 * Runs a single queue that pairs requests sent through GameSocket with the replies that come back,
 * matching them by numeric message type. waitMessage sends a command and, when it is given a
 * callback, queues an entry with a deadline. receiveMessage hands each reply to every queued entry
 * of that type. A Handler loop expires overdue entries every 100 ms, and socketClosed fails the
 * pending ones, both with status -20. Global entries (negative timeout) are never removed: type 3
 * answers by sending command 1100 with the arguments stored by initializeSocket, and type 2 saves
 * the server's SDK config.
 */
package platform.network;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.HardwareState;
import com.zenravio.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import platform.common.Base64;
import platform.common.SharedPreferencesUtil;

public class MessageManager {
	/**
	 * Shared by the timer, senders and receiver; every access goes through lock.
	 */
	private List<SocketMessage> msgQueue = new LinkedList<SocketMessage>();
	private Object lock = new Object();
	/**
	 * Created without a Looper, so it posts to the Looper of the thread that constructs the
	 * singleton, and checkQueueTask runs there.
	 */
	Handler handler = new Handler();
	private String packageName;
	private String versionName;
	// 每100毫秒清理一次超时的非全局消息
	Runnable checkQueueTask = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				try {
					// Overdue entries are collected first and removed afterwards, so the list is
					// not changed while it is being iterated. Example: an entry queued at t=1000
					// with a 10000 ms timeout gets sysTimeout 11000 and is failed on the first
					// check at or after 11000.
					long curr = System.currentTimeMillis();
					List<SocketMessage> tobeRemoved = new ArrayList<SocketMessage>();
					for (SocketMessage item : msgQueue) {
						if (!item.isGlobalMessage()) {
							if (curr >= item.sysTimeout) {
								tobeRemoved.add(item);
							}
						}
					}

					for (int i = 0; i < tobeRemoved.size(); i++) {
						SocketMessage item = tobeRemoved.get(i);

						Log.i("SdkInvoker", "删除超时消息:" + item.getMsgType());
						msgQueue.remove(item);

						// Status -20 is the failure code this class uses for timeout, closed
						// socket and no network.
						item.getMessageCallback().operate(item.getMsgType(),
								-20, null);
					}
				} catch (Exception e) {
					Log.i("skSendMessage","error===>"+e);
					e.printStackTrace();
				}

				// Rescheduled even after an exception, so the loop started in the constructor
				// keeps running.
				handler.postDelayed(checkQueueTask, 100);
			}
		}
	};
	Activity activity;

	public static final String TAG = "SdkInvoker";

	// 初始化消息,收到后发送激活数据
	private SocketMessage initMessage = new SocketMessage(
			3, null, new MessageCallback() {
				@Override
				public void operate(int msgType, int status, Object obj) {
					// Expects obj to be an Object[] whose first element is the uuid.
					// initializeSocketArgs must already hold strings at indices 2 to 6, so
					// initializeSocket has to run before a type 3 reply arrives.
					Object[] objs = (Object[]) obj;
					String uuid = (String) objs[0];
					String gameId = (String) initializeSocketArgs[2];
					String agent = (String) initializeSocketArgs[3];
					String channel = (String) initializeSocketArgs[4];
					Object[] initArgs = new Object[] { gameId, agent, channel, uuid,
							getActiveData(gameId, agent, channel),
							(String) initializeSocketArgs[5],
							(String) initializeSocketArgs[6]};

					// Sent with the default 10 s timeout. Its reply, or a -20 failure, goes to the
					// callback passed to initializeSocket.
					waitMessage(1100, initArgs,
							initMessageCallback);
				}
			}, -1);
	/**
	 * sdk配置消息，收到含android项的配置后保存
	 */
	private SocketMessage sdkConfigMessage = new SocketMessage(
			2, null,
			new MessageCallback() {

				@Override
				public void operate(int msgType, int status, Object obj) {
					// An empty reply is dropped whatever its status.
					if (obj == null
							|| "".equalsIgnoreCase("" + obj)) {
						LogUtil.info(TAG, "sdkConfigMessage is null");
						return;
					}
					
					if (status == 200 ) {
						String config = "" + obj;
						try {
							//如果返回的sdk配置中有android数据项,才处理并保存
							 JSONObject jsonObj = new JSONObject(config);
							 if(jsonObj.has("android")){
								 LogUtil.info(TAG,"sdkconfigMessage serverconfig");
								 // Stores the unchanged JSON text, Base64-encoded under
								 // Config_Record/Config_Key; getBytes uses the platform default
								 // charset.
								 byte[] data = config.getBytes();
								 String sdkconfig = Base64.encode(data);
								 LogUtil.info(TAG,"appconf encode:"+sdkconfig);
								 SharedPreferencesUtil.save(activity, GlobalConfig.Config_Record,
										 GlobalConfig.Config_Key, sdkconfig);	
							 }
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("skSendMessage","error2===>"+e);
						}
					}
				}
			}, -1);
	private MessageCallback initMessageCallback;
	GameSocket gameSocket;

	/**
	 * Only the first call creates the instance and keeps its Activity; later calls ignore the
	 * argument.
	 */
	public static MessageManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new MessageManager();
			instance.activity = activity;
		}

		return instance;
	}

	/**
	 * Returns null until getInstance(Activity) has run.
	 */
	public static MessageManager getInstance() {
		return instance;
	}

	/**
	 * Both global handlers are queued before the expiry loop begins.
	 */
	private MessageManager() {
		gameSocket = GameSocket.getInstance();
		gameSocket.setMessageManager(this);
		addGlobalMessage(initMessage);
		addGlobalMessage(sdkConfigMessage);
		handler.postDelayed(checkQueueTask, 100);
	}

	private static MessageManager instance;
	private Object[] initializeSocketArgs;

	/**
	 * Stores the args for initMessage, then stops the socket and starts it again with the same
	 * args.
	 */
	public void initializeSocket(Activity activity, Object[] args,
			MessageCallback callback) {
		packageName = DeviceInfo.getPackageName(activity);
		versionName = DeviceInfo.getPackageVersionName(activity);
		this.initMessageCallback = callback;
		this.initializeSocketArgs = args;
		GameSocket.getInstance().stop();
		GameSocket.getInstance().InitializeSocket(activity, args);
	}

	public void waitMessage(int type, Object[] args, MessageCallback callback) {
		waitMessage(type, args, callback, 10 * 1000);
	}

	public void waitMessage(int type, Object[] args, MessageCallback callback,
			int timeout) {
		// Negative values are rejected too, so entries created here always expire and are never
		// global.
		if (timeout < 3000) {
			throw new RuntimeException(
					"消息超时时长不能小于3秒");
		}

		// Without network or connection, nothing is sent or queued; the callback gets type -1
		// rather than the requested type.
		if (!gameSocket.netEnable()) {
			if (callback != null) callback.operate(-1, -20, null);
			return;
		}

		if (!gameSocket.connected) {
			if (callback != null) callback.operate(-1, -20, null);
			return;
		}
		Log.i("skSendMessage",""+type);
		boolean sendResult = true;
		// Maps each command type to its GameSocket send method; 2013 and 2014 share one sender,
		// which receives the type.
		switch (type) {
		case 1100:
			gameSocket.sendInitCmd(args);
			break;
		case 2000:
			gameSocket.sendSeverList(args);
			break;
		case 2001:
			gameSocket.sendSeverPageList(args);
			break;
		case 2010:
			gameSocket.sendGuestLoginCmd(args);
			break;
		case 2011:
			gameSocket.sendThirdLoginCmd(args);
			break;
		case 2012:
			gameSocket.sendCodeLoginCmd(args);
			break;
		case 2013:
			gameSocket.sendLoginRegCmd(args, 2013);
			break;
		case 2014:
			gameSocket.sendLoginRegCmd(args,
					2014);
			break;
		case 2020:
			gameSocket.sendPhoneBindCmd(args);
			break;
		case 2021:
			gameSocket.sendPhoneModPwd(args);
			break;
		case 2022:
			gameSocket.sendRealNameAuth(args);
			break;
		case 4000:
			gameSocket.sendReqCodeCmd(args);
			break;
		case 5000:
			gameSocket.sendReqEmailCode(args);
			break;
		case 4001:
			gameSocket.sendVerifyCodeCmd(args);
			break;
		case 2023:
			gameSocket.sendEmailBind(args);
			break;
		case 5001:
			gameSocket.sendVerifyEmailCodeCmd(args);
			break;
		case 2024:
			gameSocket.sendEmailModPwd(args);
			break;
		case 2015:
			gameSocket.sendLoginPassportCmd(args);
			break;
		case 2016:
			gameSocket.sendLoginEmailCmd(args);
			break;
		case 3000:
			gameSocket.sendPreOrderCmd(args);
			break;
		case 3001:
			gameSocket.sendThirdOrderCmd(args);
			break;
		case 3002:
			gameSocket.sendVerifyOrderCmd(args);
			break;
		default:
			// An unknown type sends nothing, and its callback is never called.
			sendResult = false;
			Log.i(TAG, "unrecognized msg:" + type);
			break;
		}

		if (!sendResult) {
			return;
		}

		// With no callback the command is sent without being tracked.
		if (callback != null) {
			// 加入队列
			Log.i(TAG, "add msg Queue:" + type + " "+Arrays.toString(args));
			synchronized (lock) {
				msgQueue.add(new SocketMessage(type, args, callback, timeout));
				for (int i = 0; i < msgQueue.size(); i++) {
					Log.i(TAG, "加入消息后 队列:" + msgQueue.get(i).toString());
				}
			}
		}
	}

	/**
	 * Has no duplicate check: two entries of the same type both receive every reply.
	 */
	public void addGlobalMessage(SocketMessage newMsg) {
		synchronized (lock) {
			msgQueue.add(newMsg);
		}
	}

	/**
	 * Each pending entry gets -20 and is removed; the global handlers stay for the next
	 * connection.
	 */
	public void socketClosed() {
		synchronized (lock) {
			List<SocketMessage> tobeRemoved = new ArrayList<SocketMessage>();
			for (SocketMessage item : msgQueue) {
				if (!item.isGlobalMessage()) {
					tobeRemoved.add(item);
					item.getMessageCallback().operate(item.getMsgType(),
							-20, null);
				}
			}
			for (int i = 0; i < tobeRemoved.size(); i++) {
				Log.i(TAG, "socket close remove:" + tobeRemoved.get(i));
				msgQueue.remove(tobeRemoved.get(i));
			}
		}
	}

	public void sendMessage(int type, Object[] objs) {

	}

	public void restatSocket() {
		long time = System.currentTimeMillis();
		// Example: after a restart at t=10000, a call at 12500 is ignored and a call at 13000 goes
		// ahead.
		if (time - restartTime < 3000) {
			return;
		} else {
			this.restartTime = time;
		}
		GameSocket.getInstance().restartSocket();
	}

	/**
	 * Starting at 0 lets the first restart through.
	 */
	private long restartTime = 0;

	public void stop() {
		GameSocket.getInstance().stop();
	}

	public Object[] getServerList(String data) {
		return GameSocket.getInstance().getServerList(data);

	}

	public Object[] getServerPageLsit(String data) {
		return GameSocket.getInstance().getServerPageLsit(data);
	}

	// 接收到消息回来调用
	public void receiveMessage(int msgType, int status, Object obj) {
		Log.i("skSendMessage","receiveMessage"+msgType);
		synchronized (lock) {
			Log.i(TAG, "receiveMessage============1");
			// 根据type 找到对应对队列消息
			List<SocketMessage> msgs = new ArrayList<SocketMessage>();
			// One reply answers every queued entry of its type, so two waiting 2000 requests both
			// receive the first 2000 reply. Callbacks run under lock on the receiving thread.
			for (int i = 0; i < msgQueue.size(); i++) {
				SocketMessage entry = msgQueue.get(i);
				Log.i(TAG, "receiveMessage6============" + entry);
				if (entry.getMsgType() == msgType) {
					msgs.add(entry);
				}
			}
			Log.i(TAG, "receiveMessage2============" + msgs.size());

			for (int i = 0; i < msgs.size(); i++) {
				SocketMessage entry = msgs.get(i);
				Log.i(TAG, "receiveMessage3============");
				Log.i(TAG, "receiveMessage4============" + entry);
				if (!entry.isGlobalMessage()) {
					Log.i(TAG, "receiveMessage5============");
					boolean removed = msgQueue
							.remove(entry);
					Log.i(TAG, "删除:" + entry + " " + removed);
					for (int k = 0; k < msgQueue.size(); k++) {
						Log.i(TAG, "队列消息:" + msgQueue.get(k).toString());
					}
				}

				// Global entries also get here, but stay in the queue.
				entry.getMessageCallback().operate(msgType, status, obj);
			}
		}
	}

	/**
	 * Describes one queue entry: its message type, the arguments it was sent with, its callback
	 * and either a deadline or the global flag.
	 */
	class SocketMessage {
		private int msgType;
		private Object[] args;
		private MessageCallback messageCallback;
		private boolean globalMessage = false;
		private int timeout = 0;
		/**
		 * Absolute deadline in epoch milliseconds; it stays 0 for global entries, which the expiry
		 * check skips.
		 */
		private long sysTimeout = 0;

		public int getMsgType() {
			return msgType;
		}

		public void setMsgType(int msgType) {
			this.msgType = msgType;
		}

		public boolean isGlobalMessage() {
			return globalMessage;
		}

		public void setGlobalMessage(boolean globalMessage) {
			this.globalMessage = globalMessage;
		}

		public MessageCallback getMessageCallback() {
			return messageCallback;
		}

		public void setMessageCallback(MessageCallback messageCallback) {
			this.messageCallback = messageCallback;
		}

		// 负数超时表示全局消息,不会超时移除
		public void setTimeout(int timeout) {
			if (timeout < 0) {
				globalMessage = true;
				return;
			}
			this.timeout = timeout;
			// The deadline is fixed at construction, so it counts from when the entry is queued.
			sysTimeout = System.currentTimeMillis() + timeout;
		}

		public long getSysTimeout() {
			return sysTimeout;
		}

		public SocketMessage(int msgType, Object[] args,
				MessageCallback messageCallback, int timeout) {
			super();
			this.msgType = msgType;
			this.args = args;
			this.messageCallback = messageCallback;
			setTimeout(timeout);
		}

		public Object[] getArgs() {
			return args;
		}

		@Override
		public String toString() {
			return "message obj: type:" + this.msgType;
		}
	}

	/**
	 * Builds the JSON text that travels as the fifth element of the 1100 arguments; "game" comes
	 * from the CAConstants value.
	 */
	private String getActiveData(String gameID, String agent, String channel) {
		String imei = DeviceInfo.getImei(activity);
		String mac = DeviceInfo.getMac(activity);
		String game_id = CAConstants.URL_Realname_gameId;
		// Seconds since the epoch, as a string.
		String time = System.currentTimeMillis() / 1000L + "";// 时间
		String phone_type = DeviceInfo.getPhoneType(activity);// 型号
		String phone_net = HardwareState.getNetwrokState(activity);// 网络类型

		String phone_resolution = DeviceInfo.getPhoneResolution(activity);
		String phone_os = "android";
		String dev = NPCSdkManager.getInstance().getDeviceid(activity);
		
		
		Log.i(TAG, Build.BRAND);
		Log.i(TAG,DeviceInfo.isRoot()+"");
		Log.i(TAG,DeviceInfo.getBrowserUserAgent(activity));
		
		
		String deviceName = DeviceInfo.getDecieName();
		// Sent as "1" for a rooted device and "0" otherwise.
		int breakType = DeviceInfo.isRoot()?1:0;//手机是否root
		String userAgent = DeviceInfo.getBrowserUserAgent(activity);
		JSONObject object = new JSONObject();
		try {
			object.put("game", game_id);
			object.put("agent", agent);
			object.put("channel", channel);
			object.put("imei", imei);
			object.put("mac", mac);
			object.put("phone_net", phone_net);
			object.put("phone_resolution", phone_resolution);
			object.put("dev", dev);
			object.put("phone_os", phone_os);
			object.put("dt", time);
			object.put("phone_type", phone_type);

			// device_name 设备名称, breaken_type 是否root
			object.put("device_name", deviceName);
			object.put("breaken_type", breakType + "");
			object.put("user_agent", userAgent);
			
			
			// Both names are set in initializeSocket; appending "" turns an unset name into the
			// text "null".
			object.put("packge_name", packageName + "");
			object.put("app_version", versionName);
			
		} catch (JSONException e) {
			// On failure the fields put so far are still returned.
			e.printStackTrace();
		}
		return object.toString();
	}
}
