package com.quadator.tafb.activity.personal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the personal tests share: waiting for a reply, the latest toast, a login as LoginActivity stores it. */
class Personal {
	/** Idles the main looper until the condition holds, or 10 s pass; returns the condition. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Presses a button of the latest dialog and lets its handler run. */
	static void press(int which) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static boolean toastIs(String text) {
		return text.equals(toast());
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", Context.MODE_PRIVATE);
	}

	static JsonObject user(int dzuserid) {
		return TafbServer.store().find("users", "dzuserid", dzuserid);
	}

	/** The "usermsg" preferences that LoginActivity leaves for this seeded user. */
	static void loginAs(int dzuserid) {
		JsonObject u = user(dzuserid);
		prefs().edit().putBoolean("isAutoLogin", true).putInt("ctuserid", Store.num(u, "ctuserid"))
				.putInt("dzuserid", dzuserid).putString("username", Store.str(u, "username"))
				.putString("phone", Store.str(u, "phone")).putString("realname", Store.str(u, "realname"))
				.putInt("gender", Store.num(u, "gender")).putInt("state", 0).commit();
	}
}
