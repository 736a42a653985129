// Stand-in for the zenravio SDK's NPCSdkManager (vendor code, not in this repo): the device id is
// Android's ANDROID_ID.
package com.zenravio.sdk.manage;

import android.app.Activity;
import android.provider.Settings;

public class NPCSdkManager {
	private static final NPCSdkManager instance = new NPCSdkManager();

	public static NPCSdkManager getInstance() {
		return instance;
	}

	public String getDeviceid(Activity activity) {
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
