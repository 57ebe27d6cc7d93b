/*
 * Static helpers shared by the forum tests. login writes the usermsg preferences that a login
 * leaves. section finds a tab's ListView inside BBSActivity's pager, and rows and row count and
 * locate what that list shows. pull drags a list down as a refresh gesture, and next builds the
 * activity that another one last started. These helpers read views as they are at that moment, so
 * callers poll them with until before asserting.
 */
package com.quadator.tafb.activity.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.quadator.tafb.activity.R;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.texts;

import org.robolectric.RuntimeEnvironment;

/** What the forum tests share: a login as LoginActivity leaves it, a section's list, pulling a list. */
class Forum {
	/** The "usermsg" preferences that a login leaves. */
	static void login(int dzuserid, int ctuserid, String username) {
		// commit writes the file synchronously, so an activity built right after this already
		// reads the user. isAutoLogin is set as well, unlike BroadCastTest.login.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", Context.MODE_PRIVATE).edit()
				.putBoolean("isAutoLogin", true).putInt("dzuserid", dzuserid).putInt("ctuserid", ctuserid)
				.putString("username", username).commit();
	}

	/** The list of BBSActivity's section at tab position (the pager keeps the shown tab and its neighbours). */
	static ListView section(FragmentActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bbs_pager);
		// instantiateItem returns the fragment the adapter keeps for that position. Its view is
		// null until the fragment is created, and section then returns null so that callers can
		// poll.
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, position);
		return f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.news_listView);
	}

	/** Rows of a list's own adapter (without the pull header and the more footer). */
	static int rows(ListView list) {
		// -1 means there is no list or adapter yet, which keeps it apart from an empty adapter's
		// 0. The cast relies on ListView having wrapped the adapter for its header and footer.
		return list == null || list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** A finger pulling the list down from its top, as a refresh. */
	static void pull(View list) {
		// Every event shares the down time t. The finger goes down at y=20, moves in ten steps of
		// 60 pixels 10 ms apart, and lifts at y=620 after 120 ms, a 600-pixel downward drag.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 20 + 60 * i, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 620, 0));
	}

	/** The shown row of the list that holds the text, or null. */
	static View row(ListView list, String text) {
		// Only children that are laid out are searched, so a row scrolled out of view yields null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		return null;
	}

	/** The activity that the given one started last, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the Intent it returns, so each start can be taken only
		// once. A null or different class gives an AssertionError naming what was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
		// setup drives the new activity through create, start and resume and makes it visible.
		return org.robolectric.Robolectric.buildActivity(expected, intent).setup().get();
	}
}
