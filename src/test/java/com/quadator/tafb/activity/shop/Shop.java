/*
 * Static helpers that the shop tests share. login writes the "usermsg" preferences from the
 * server's users row, and fix sets a last known network location at LNG, LAT. adapter, row, column
 * and footer read list rows by building them from the list's adapter. withText and longPress find
 * views and press on them as a user would. coupon looks up goodscollects rows in the server store.
 * The class keeps no state: everything goes through the application context, Robolectric shadows
 * and TafbServer.store().
 */
package com.quadator.tafb.activity.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.server.TafbServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the shop tests share: a login as LoginActivity leaves it, a location fix, list rows. */
final class Shop {
	/** The point near which the seeded goods lie (seed-shop.json). */
	static final double LNG = 117.088, LAT = 36.195;

	/**
	 * Only static members, so no instances are made.
	 */
	private Shop() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The "usermsg" preferences that a login of the seeded user leaves. */
	static void login(int dzuserid) {
		// ctuserid and username come from the seeded users row, so the preferences match what the
		// server holds for that dzuserid.
		JsonObject u = TafbServer.store().find("users", "dzuserid", dzuserid);
		// commit writes synchronously, so an activity built right after this call already reads
		// the login.
		app().getSharedPreferences("usermsg", Context.MODE_PRIVATE).edit().putInt("ctuserid", u.get("ctuserid").getAsInt())
				.putInt("dzuserid", dzuserid).putString("username", u.get("username").getAsString()).putBoolean("isAutoLogin", true).commit();
	}

	/** The device's last known network fix, which the location stand-in hands on. */
	static void fix() {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLongitude(LNG);
		l.setLatitude(LAT);
		// The fix carries the current time.
		l.setTime(System.currentTimeMillis());
		// Robolectric's LocationManager shadow returns this location from getLastKnownLocation for
		// the network provider.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/** Waits until the view shows every text. */
	static List<String> shows(View root, String... texts) throws InterruptedException {
		NewsMainActivityTest.waitForTexts(root, texts);
		return NewsMainActivityTest.texts(root);
	}

	/** The list's own adapter, without the pull view's footer. */
	static android.widget.ListAdapter adapter(ListView list) {
		android.widget.ListAdapter a = list.getAdapter();
		// A ListView with headers or footers wraps its adapter in a HeaderViewListAdapter.
		// Unwrapping it makes counts and positions cover only the screen's own rows. An unwrapped
		// or null adapter is returned as it is.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The row that the list shows at the position (as the adapter builds it for the user). */
	static View row(ListView list, int position) {
		// A new row view is built with no view to recycle instead of reading the child laid out on
		// screen. This works for positions that are not laid out, and the click listeners the
		// adapter sets in getView come with the row.
		return adapter(list).getView(position, null, list);
	}

	/** The text of view id in the row at each position from the first one. */
	static List<String> column(ListView list, int first, int id) {
		List<String> out = new ArrayList<String>();
		// The adapter is read again on every pass. A null adapter, or a first position at or past
		// the count, gives an empty list.
		for (int i = first; adapter(list) != null && i < adapter(list).getCount(); i++)
			out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		return out;
	}

	/** The user's coupon row for the goods in the server's store, or null. */
	static JsonObject coupon(String goodsId, int dzuserid) {
		// The first of the goods' collect rows whose user_id matches is returned.
		for (JsonObject c : TafbServer.store().where("goodscollects", "goods_id", goodsId))
			if (c.get("user_id").getAsInt() == dzuserid) return c;
		return null;
	}

	/** The first view under root (shown or not) whose text is the given one, or null. */
	static View withText(View root, String text) {
		// The search is depth-first, checking each view before its children and the children in
		// order, so the earliest match in layout order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = withText(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** Holds a finger on the view past the long-press time and lifts it, as a user long-presses. */
	static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up share the same down time t, so they form a single gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The main looper is advanced 100 ms past the long-press timeout, so the long-press check
		// posted at touch-down runs before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// This runs the work that the long press posted, such as showing a confirmation dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pull view's "加载更多" footer at the end of the list. */
	static View footer(ListView list) {
		android.widget.ListAdapter a = list.getAdapter();
		// The last position of the raw, still-wrapped adapter is the pull view's footer. The
		// result is null if that row has no view with the label.
		return withText(a.getView(a.getCount() - 1, null, list), "加载更多");
	}
}
