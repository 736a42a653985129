// Stand-in for the zenravio SDK's DeviceInfo (vendor code, not in this repo): what the device
// reports, read through plain Android APIs; an unreadable value is "".
package com.zenravio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Reads app and device details through Android APIs and system properties; the version, IMEI and
 * MAC lookups turn any exception into an empty string.
 */
public class DeviceInfo {
	public static String getPackageName(Activity activity) {
		return activity.getPackageName();
	}

	public static String getPackageVersionName(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getImei(Activity activity) {
		try {
			return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMac(Activity activity) {
		try {
			return ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPhoneType(Activity activity) {
		return Build.MODEL;
	}

	/** Width x height in pixels, e.g. "1080x1920". */
	public static String getPhoneResolution(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getBrowserUserAgent(Activity activity) {
		return System.getProperty("http.agent", "");
	}

	public static String getDecieName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static boolean isRoot() {
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}
}
