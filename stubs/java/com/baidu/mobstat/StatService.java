// Stand-in for Baidu statistics' StatService: the served mtj-sdk jar fails the JVM's bytecode verifier under Robolectric; here nothing is collected or sent.
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

public class StatService {

	public static void setAppKey(String appKey) {
	}

	public static void setOn(Context context, int exceptionLog) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int timeInterval, boolean onlyWifi) {
	}

	public static void setDebugOn(boolean debugOn) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
