/*
 * Holds the helpers the personal tests share: confirming dialogs, reading toasts and preferences,
 * looking up seeded users and notices in the server store, and writing a login straight into
 * preferences. A test calls loginAs before building any screen, so the screens read the stored
 * account instead of going through the login screen. Store values are compared as text, so numbers
 * and strings from JSON rows match alike.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;

import org.robolectric.RuntimeEnvironment;

/** What the personal tests share: dialog buttons, the store's users, a login as LoginActivity stores it. */
class Personal {

	/** Presses a button of the latest dialog and lets its handler run. */
	static void press(int which) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		// Running the main looper until idle carries out work that the click handler posted, so
		// its effects are visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean toastIs(String text) {
		// The given text comes first, so a null latest toast gives false instead of an exception.
		return text.equals(toast());
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", Context.MODE_PRIVATE);
	}

	/** The row's field equals the value, compared as text. */
	static boolean is(JsonObject row, String field, Object value) {
		// A null row gives false. String.valueOf turns 700 into "700", so numeric and text fields
		// compare the same.
		return row != null && String.valueOf(value).equals(Store.str(row, field));
	}

	static JsonObject user(int dzuserid) {
		// Users are found by their dzuserid field, the id that loginAs stores.
		return TafbServer.store().find("users", "dzuserid", dzuserid);
	}

	/** A new system notice for the user, as the server stores one. */
	static void systemNotice(int touid, String note) {
		JsonObject n = new JsonObject();
		n.addProperty("touid", touid);
		n.addProperty("category", 1);
		n.addProperty("type", "system");
		n.addProperty("note", note);
		n.addProperty("dateline", "2015-03-19 08:00");
		// Stored under the "id" key in "notifications", so the panel's next unread count includes
		// it.
		TafbServer.store().insert("notifications", "id", n);
	}

	/** The "usermsg" preferences that LoginActivity leaves for this seeded user. */
	static void loginAs(int dzuserid) {
		JsonObject u = user(dzuserid);
		// commit writes synchronously, so a screen built right after sees the login. ctuserid,
		// username, phone, real name and gender come from the user's stored row; isAutoLogin and
		// state are fixed.
		prefs().edit().putBoolean("isAutoLogin", true).putInt("ctuserid", Store.num(u, "ctuserid"))
				.putInt("dzuserid", dzuserid).putString("username", Store.str(u, "username"))
				.putString("phone", Store.str(u, "phone")).putString("realname", Store.str(u, "realname"))
				.putInt("gender", Store.num(u, "gender")).putInt("state", 0).commit();
	}
}
