// Stand-in for the zenravio SDK's HardwareState (vendor code, not in this repo): the active
// network's type from ConnectivityManager.
package com.zenravio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HardwareState {
	/** "wifi", "mobile" for any other connected type, or "none" when offline. */
	public static String getNetwrokState(Activity activity) {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info == null || !info.isConnected() ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
