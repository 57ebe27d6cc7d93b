// Stand-in for ShareSDK's Platform: no remote sign-in; authorize() marks the account bound (kept in SharedPreferences) and reports back.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;

	private final String name;
	private final SharedPreferences db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.db = context.getSharedPreferences("sharesdk_platforms", Context.MODE_PRIVATE);
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public boolean isValid() {
		return db.getBoolean(name, false);
	}

	public void removeAccount() {
		db.edit().putBoolean(name, false).commit();
	}

	public void authorize() {
		db.edit().putBoolean(name, true).commit();
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", name);
		res.put("nickname", name);
		// Only onComplete is ever called, and only after authorize returns; ShareSDK can also
		// report onError or onCancel.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_AUTHORIZING, res);
				}
			}
		});
	}
}
