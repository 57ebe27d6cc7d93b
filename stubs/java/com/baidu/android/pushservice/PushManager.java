// Stand-in for Baidu push's PushManager: no push service; it only records whether push was started or stopped.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static boolean started;

	public static void startWork(Context context, int loginType, String apiKey) {
		// Only the flag is set, and no bind result ever reaches the app, unlike Baidu push, which
		// reports registration to the app's push receiver.
		started = true;
	}

	public static void stopWork(Context context) {
		started = false;
	}
}
