/*
 * Drives BBSDetailsActivity under Robolectric against the local TafbServer, reaching it in three
 * ways: tapping a dated thread row in BBSActivity's first section, tapping the first slider entry,
 * or building it directly from an Intent. Each path first waits with until and waitForTexts for
 * the server's answer. The tests then check the post rows, the author marker on the 1楼 row, paging
 * through loadMore, and the FriendActivity Intent that the poster's photo starts. setUp must run
 * first so that every test has a running server and starts from bbslocation 0.
 */
package com.quadator.tafb.activity.bbs;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.bbs.Forum.row;
import static com.quadator.tafb.activity.bbs.Forum.rows;
import static com.quadator.tafb.activity.bbs.Forum.section;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static com.quadator.tafb.activity.broad.BroadCastTest.loadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reading a thread (BBSDetailsActivity) as the forum's rows and slider open it. */
@RunWith(RobolectricTestRunner.class)
public class BBSDetailsActivityTest {

	/**
	 * Runs before every test; bbslocation is static, so resetting it keeps one test's tab position
	 * from carrying into the next.
	 */
	@Before
	public void setUp() {
		TafbServer.start();
		QuadatorConstant.bbslocation = 0;
	}

	/**
	 * Both tests in this file read the thread's posts through this same list id.
	 */
	static ListView posts(BBSDetailsActivity details) {
		return (ListView) details.findViewById(R.id.bbsdetails_post_list);
	}

	@Test
	public void threadRowOpensTheThreadWithPagesOfPostsAndAPostersProfile() throws Exception {
		BBSActivity forum = BBSActivityTest.launch();
		// The section's fragment and its rows arrive asynchronously, so the test polls for both;
		// section returns null until the fragment has a view, which the first half of the
		// condition guards.
		assertTrue(until(() -> section(forum, 0) != null && row(section(forum, 0), "2015-03-28 09:00:00") != null));
		ListView threads = section(forum, 0);
		row(threads, "2015-03-28 09:00:00").performClick();

		// Fails unless the forum's last started Intent names BBSDetailsActivity, then builds and
		// shows that activity from the same extras.
		BBSDetailsActivity details = Forum.next(forum, BBSDetailsActivity.class);
		waitForTexts(details.getWindow().getDecorView(), "本地生活", "山脚早市开张了", "22", "1楼", "zhangsan");
		ListView list = posts(details);
		// rows counts only the wrapped adapter, so the pull header and footer are excluded: 21
		// rows before paging, and 24 after loadMore, which means the second page added 3.
		assertEquals(1 + 20, rows(list));
		View first = row(list, "1楼");
		// The iswriter marker must be visible on the 1楼 row, the first post of the thread.
		assertEquals(View.VISIBLE, first.findViewById(R.id.post_item_iswriter).getVisibility());
		loadMore(list);
		assertEquals(1 + 23, rows(list));

		first.findViewById(R.id.post_item_photo).performClick();
		// The profile may be started from a callback, so the test polls with
		// peekNextStartedActivity, which leaves the Intent in place; getNextStartedActivity then
		// takes it.
		assertTrue(until(() -> shadowOf(details).peekNextStartedActivity() != null));
		Intent profile = shadowOf(details).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), profile.getComponent().getClassName());
		// The uid and username extras come from the 1楼 poster, zhangsan.
		assertEquals(21, profile.getIntExtra("uid", 0));
		assertEquals("zhangsan", profile.getStringExtra("username"));
	}

	@Test
	public void topThreadFromTheSliderShowsItsPostsAndMarksItsAuthor() throws Exception {
		BBSActivity forum = BBSActivityTest.launch();
		assertTrue(until(() -> section(forum, 0) != null && BBSActivityTest.slider(section(forum, 0)) != null));
		ListView threads = section(forum, 0);
		// The slider exists before its entries do, so the test waits for at least one child before
		// tapping.
		assertTrue(until(() -> BBSActivityTest.slider(threads).getChildCount() > 0));
		BBSActivityTest.slider(threads).getChildAt(0).performClick();

		BBSDetailsActivity details = Forum.next(forum, BBSDetailsActivity.class);
		waitForTexts(details.getWindow().getDecorView(), "山脚早市开张了", "1楼", "zhangsan");
		View first = row(posts(details), "1楼");
		assertEquals(View.VISIBLE, first.findViewById(R.id.post_item_iswriter).getVisibility());
		// The details screen must stay open after loading a thread opened from the slider.
		assertFalse(details.isFinishing());
	}

	@Test
	public void aThreadTheServerDoesNotKnowShowsNoPosts() throws Exception {
		// Carries the same extras that a row passes, but with an mtid the server's store has no
		// thread for.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSDetailsActivity.class).putExtra("mtid", 10999)
				.putExtra("title", "gone").putExtra("author", "lisi").putExtra("time", "").putExtra("name", "美食");
		BBSDetailsActivity details = Robolectric.buildActivity(BBSDetailsActivity.class, intent).setup().get();
		// Two toasts are awaited. showedToast searches every toast shown, not only the latest, so
		// their order does not matter.
		assertTrue(until(() -> ShadowToast.shownToastCount() == 2));
		assertTrue(ShadowToast.showedToast("获取数据失败"));
		// 0 rather than -1 shows that the list has an adapter but received no posts.
		assertEquals(0, rows(posts(details)));
	}
}
