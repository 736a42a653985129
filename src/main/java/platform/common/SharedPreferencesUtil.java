/*
 * Stores one string in a private preferences file, writing it synchronously through commit.
 */
package platform.common;

import android.content.Context;

public class SharedPreferencesUtil {
	public static void save(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
