/*
 * Checks the screen that lists one user's threads: a friend's, reached from a profile, or the
 * logged-in user's own. Threads come from the test server twenty at a time. Friend 708 has 22
 * threads, so one onLoadMore brings in the last two, while a pause and resume or an onRefresh
 * returns to the first page. rows counts only data rows, because the pull list adds header and
 * footer views to its adapter.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.bbs.BBSDetailsActivity;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.server.TafbServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A user's threads: a friend's from the profile's 他的帖子, and one's own. */
@RunWith(RobolectricTestRunner.class)
public class MyBBSActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	static int rows(MyBBSActivity a) {
		ListView list = (ListView) a.findViewById(R.id.mybbs_listview);
		// For example, an adapter with one header, twenty threads and one footer reports 22, and
		// 22 - 1 - 1 gives 20.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void aFriendsThreadsPageByTwentyAndOpen() throws Exception {
		loginAs(707);
		// The profile screen is told whose profile it shows through the "uid" and "username"
		// extras.
		Intent profile = new Intent().putExtra("uid", 708).putExtra("username", "xiaojun");
		FriendActivity friend = AccountTest.start(FriendActivity.class, profile);
		friend.findViewById(R.id.btn_left).performClick();
		MyBBSActivity a = AccountTest.next(friend, MyBBSActivity.class);
		assertTrue(until(() -> rows(a) == 20));
		// Thread 帖子22 is already on the first page, so the highest-numbered thread is among the
		// first twenty shown.
		assertTrue(NewsMainActivityTest.texts(a.getWindow().getDecorView()).contains("帖子22"));
		a.onLoadMore(); // the pull-up at the list's end
		assertTrue(until(() -> rows(a) == 22));

		ListView list = (ListView) a.findViewById(R.id.mybbs_listview);
		// Position getHeaderViewsCount() is the first data row. Clicking it must open
		// BBSDetailsActivity with that thread's id as "mtid".
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(BBSDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(7021, open.getIntExtra("mtid", 0));
	}

	@Test
	public void aPullToRefreshAndAReturnToTheScreenShowTheFirstPage() throws Exception {
		loginAs(707);
		// Opened directly, the screen takes the friend's id as text under the "frent_id" extra.
		ActivityController<MyBBSActivity> ctl = Robolectric.buildActivity(MyBBSActivity.class, new Intent().putExtra("frent_id", "708")).setup();
		MyBBSActivity a = ctl.get();
		assertTrue(until(() -> rows(a) == 20));
		a.onLoadMore();
		assertTrue(until(() -> rows(a) == 22));
		// Pausing and resuming, as when returning from a thread, reloads the list and drops the
		// second page.
		ctl.pause().resume(); // back from a thread
		assertTrue(until(() -> rows(a) == 20));

		a.onRefresh(); // the pull-down: the shown rows stay until the first page arrives
		// Right after onRefresh the count is still 20, so the old rows stay until the new first
		// page replaces them.
		assertEquals(20, rows(a));
		assertTrue(until(() -> rows(a) == 20));
	}

	@Test
	public void myOwnThreadsWithoutAFriendId() throws Exception {
		loginAs(707);
		// Without a "frent_id" extra the screen lists the logged-in user's own threads; user 707
		// has one.
		MyBBSActivity a = AccountTest.start(MyBBSActivity.class, new Intent());
		NewsMainActivityTest.waitForTexts(a.getWindow().getDecorView(), "周末去爬山");
		assertEquals(1, rows(a));
	}
}
