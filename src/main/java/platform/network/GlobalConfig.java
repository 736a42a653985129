/*
 * Holds the SDK's process-wide settings as mutable static fields, which other classes read and
 * write directly. init() puts the switchable fields back to their starting values, and
 * resetAppConfig() overwrites some of them from a server JSON object. resetAppConfig() can then
 * raise needExitConfirm, and only init() clears it again. getModel and getReleaseVersion return an
 * override once one has been assigned.
 */
package platform.network;

import com.zenravio.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfig {
	public static final String Config_Record = "appconf";// sharepreference store
															// key
	public static final String Config_Key = "sdkconfig";
	public static boolean enableNpcLogin = false;
	public static boolean enableNpcPay = false;
	public static int loginConfig = 62;
	public static String natvieAgent = "500";
	public static String natvieChannel = "2";
	public static String agent = "500";
	public  static String channel = "2";
	public  static boolean  needExitConfirm=false;
	public static String model;
	public static String releaseVersion;
	public static final String TAG = "SdkInvoker";
	// Where GameSocket finds the SDK server: a setting, on this machine unless set otherwise.
	public static String serverHost = "127.0.0.1";
	public static int serverPort = 9000;

	/**
	 * Restores the same values the field declarations start with; the model, releaseVersion and
	 * server host and port fields are left untouched.
	 */
	public static void init() {
		enableNpcLogin = false;
		enableNpcPay = false;
		loginConfig = 62;
		natvieAgent = "500";
		natvieChannel = "2";
		agent = "500";
		channel = "2";
		needExitConfirm=false;
	}

	/**
	 * Returns the caller's fallback until model is assigned elsewhere.
	 */
	public static String getModel(String main) {
		if (model != null) {
			return model;
		}
		return main;
	}

	public static String getReleaseVersion(String ori) {
		if (releaseVersion != null) {
			return releaseVersion;
		}
		return ori;
	}

	/**
	 * Only keys present in the JSON change a field; absent keys keep their current values. A value
	 * of the wrong type throws JSONException, which is printed and skips the remaining steps.
	 */
	public static void  resetAppConfig(JSONObject jsonObj){
		if(jsonObj == null){
			LogUtil.info(TAG, "resetAppConfig error param jsonObj is Null");
			return;
		}
		LogUtil.info(TAG, "agent:"+agent+"  nativeAgent:"+natvieAgent +"  needExitConfirm:"+needExitConfirm);
		LogUtil.info(TAG, "resetAppConfig :"+jsonObj.toString());
		try{
			if(jsonObj.has("enableNpcLogin")){
				enableNpcLogin = jsonObj.getBoolean("enableNpcLogin");
			}

			if(jsonObj.has("enableNpcPay")){
				enableNpcPay = jsonObj.getBoolean("enableNpcPay");
			}

			if(jsonObj.has("loginConfig")){
				loginConfig =jsonObj.getInt("loginConfig");
			}

			// Uses the enableNpcLogin field, so a value from an earlier call counts even when this
			// JSON lacks the key. With natvieAgent="300" and agent="300" it fires; with "500" it
			// never does, since 500 is not below 500.
			if(enableNpcLogin && natvieAgent.equalsIgnoreCase(agent) && Integer.parseInt(natvieAgent)<500){
				LogUtil.info(TAG, "渠道切换为官方");
				needExitConfirm = true;// 渠道-->官方
			}
			// 官方-->渠道
			if(jsonObj.has("enableNpcLogin")&&!jsonObj.getBoolean("enableNpcLogin")
					&& Integer.parseInt(natvieAgent)<500 && !natvieAgent.equalsIgnoreCase(agent)){
				// Reached only when the JSON explicitly disables enableNpcLogin and the agent
				// differs from the native one, for example natvieAgent "300" and agent "500".
				LogUtil.info(TAG, "渠道官方切回渠道");
				needExitConfirm = true;
			}

		}catch(JSONException e){
				e.printStackTrace();
		}
	}
}
