// Stand-in for the zenravio SDK's LogUtil (vendor code, not in this repo): plain Android logging.
package com.zenravio.sdk.utils;

import android.util.Log;

public class LogUtil {
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
