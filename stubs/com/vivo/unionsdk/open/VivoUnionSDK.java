// Stand-in for vivo's union SDK (vendor AAR, not available): initSdk only logs its arguments.
package com.vivo.unionsdk.open;

import android.content.Context;
import android.util.Log;

public class VivoUnionSDK {
	public static void initSdk(Context context, String appId, boolean debug) {
		Log.i("VivoUnionSDK", "initSdk " + appId + " debug=" + debug);
	}
}
