// Stand-in for ShareSDK's ShareSDK entry class: written from this app's calls; hands out the local Platform stand-ins.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	// Nothing to set up or release: the platforms keep their state in SharedPreferences.
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context.getApplicationContext(), name);
	}
}
