/*
 * Robolectric tests of HotMainActivity against the local TafbServer. They cover the hot list with
 * its slider row, which detail screen each item kind opens, paging by 加载更多 and pull to refresh,
 * failed replies, badge counts and the tip-off screen. Failures are forced by pointing a
 * QuadatorConstant URL at getThreadByTid, which answers with a failure, and the URL is restored in
 * finally. Badges are driven by the newmessage broadcast, and the receiver count after pause and
 * resume comes from NewsBrowseTest.receivers.
 */
package com.quadator.tafb.activity.hot;

import static com.quadator.tafb.activity.broad.BroadCastTest.loadMore;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsDetailsTest.login;
import static com.quadator.tafb.activity.news.NewsDetailsTest.settle;
import static com.quadator.tafb.activity.news.NewsDetailsTest.start;
import static com.quadator.tafb.activity.news.NewsDetailsTest.withText;
import static com.quadator.tafb.activity.news.NewsBrowseTest.drag;
import static com.quadator.tafb.activity.news.NewsBrowseTest.receivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsDetailsArticleActivity;
import com.quadator.tafb.activity.news.NewsDetailsPictureActivity;
import com.quadator.tafb.activity.news.NewsDetailsSpecialActivity;
import com.quadator.tafb.activity.news.NewsDetailsVideoActivity;
import com.quadator.tafb.activity.news.TipOffTest;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.AutoScrollViewPager;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.xlistview.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hot list with its slider, paging and item kinds; the hot screen's badges; its tip-off screen. */
@RunWith(RobolectricTestRunner.class)
public class HotMainActivityTest {

	/**
	 * Runs before every test so each test sees the news, users and counts that TafbServer.start
	 * provides.
	 */
	@Before
	public void startServer() {
		TafbServer.start();
	}

	/**
	 * Depth-first search that returns v itself when it matches, otherwise the first match in child
	 * order, or null when nothing in the tree matches.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** Taps the list row (not the slider) that shows this title; returns the screen it opens. */
	static Intent open(HotMainActivity hot, XListView list, String title) {
		// Rows that contain the slider are skipped, so a title shown both in the slider and in the
		// list only taps the list row. The result is null when no row matched.
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), AutoScrollViewPager.class) == null && withText(list.getChildAt(i), title) != null)
				list.getChildAt(i).performClick();
		return shadowOf(hot).getNextStartedActivity();
	}

	static int rows(XListView l) {
		// Only adapter items count, not the header and footer views; the tests count the slider
		// row as one item plus the news items.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** Badges shown over the view (the badges of a target share the box around it). */
	static int shownBadges(View target) {
		// The target's parent must be a ViewGroup; only BadgeView siblings that are VISIBLE are
		// counted.
		ViewGroup box = (ViewGroup) target.getParent();
		int shown = 0;
		for (int k = 0; k < box.getChildCount(); k++)
			if (box.getChildAt(k) instanceof BadgeView && box.getChildAt(k).getVisibility() == View.VISIBLE) shown++;
		return shown;
	}

	@Test
	@Config(qualifiers = "h2400dp")
	public void hotListOpensEachKindFromRowsAndSliderAndPages() throws Exception {
		final HotMainActivity hot = start(HotMainActivity.class, new Intent());
		until(() -> withText(hot.findViewById(R.id.hot_list), "热门快讯7") != null);
		final XListView list = find(hot.findViewById(R.id.hot_list), XListView.class);
		// The slider row plus a first page of 10 items.
		assertEquals(1 + 10, rows(list));
		Intent i = open(hot, list, "热门：泰山日出最佳时间");
		assertEquals(NewsDetailsArticleActivity.class.getName(), i.getComponent().getClassName());
		// Articles carry topicid, videos carry a thumb extra, and specials and slider pages carry
		// contentid.
		assertEquals(9501, i.getIntExtra("topicid", 0));
		assertEquals(NewsDetailsPictureActivity.class.getName(), open(hot, list, "热门：古城夜色").getComponent().getClassName());
		i = open(hot, list, "热门：高铁新线试运行");
		assertEquals(NewsDetailsVideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("gray.png", i.getStringExtra("thumb"));
		i = open(hot, list, "热门：两会专题");
		assertEquals(NewsDetailsSpecialActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(9004, i.getIntExtra("contentid", 0));

		final AutoScrollViewPager slider = find(list, AutoScrollViewPager.class);
		until(() -> withText(slider, "热门：古城夜色") != null);
		View page = withText(slider, "热门：古城夜色");
		while (page.getParent() != slider) page = (View) page.getParent();
		page.performClick();
		i = shadowOf(hot).getNextStartedActivity();
		assertEquals(NewsDetailsPictureActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(9002, i.getIntExtra("contentid", 0));

		// Page 2 adds one item. Asking again adds nothing, and a pull to refresh resets the list
		// to the first page.
		withText(list, "加载更多").performClick();
		until(() -> rows(list) == 1 + 11);
		assertEquals(1 + 11, rows(list));
		withText(list, "加载更多").performClick();
		settle();
		assertEquals(1 + 11, rows(list));
		drag(list);
		until(() -> rows(list) == 1 + 10);
		assertEquals(1 + 10, rows(list));
	}

	@Test
	@Config(qualifiers = "h2400dp")
	public void aFailedReplyKeepsTheRowsStopsTheSpinnerAndKeepsThePage() throws Exception {
		final HotMainActivity hot = start(HotMainActivity.class, new Intent());
		until(() -> withText(hot.findViewById(R.id.hot_list), "热门快讯7") != null);
		final XListView list = find(hot.findViewById(R.id.hot_list), XListView.class);
		String content = QuadatorConstant.getContent;
		// getThreadByTid without an mtid answers {"result":"failed"}
		QuadatorConstant.getContent = QuadatorConstant.getThreadByTid;
		try {
			drag(list);
			// The error toast must appear, the rows stay, and the refresh header text must
			// disappear, which shows the spinner stopped.
			assertTrue(until(() -> hot.getString(R.string.error_load).equals(toast())));
			assertEquals(1 + 10, rows(list));
			assertTrue(until(() -> withText(list, "正在刷新...") == null));
			// This page 2 request fails too, while the URL is still broken.
			loadMore(list);
		} finally {
			QuadatorConstant.getContent = content;
		}
		// the failed page 2 is asked for again
		loadMore(list);
		assertEquals(1 + 11, rows(list));
	}

	@Test
	public void aSliderReplyAfterTheScreenIsGoneIsDropped() throws Exception {
		// A failing slider reply arrives after the screen is destroyed; settling without an
		// exception is the check.
		ActivityController<HotMainActivity> screen = Robolectric.buildActivity(HotMainActivity.class, new Intent()).setup();
		until(() -> withText(screen.get().findViewById(R.id.hot_list), "热门快讯7") != null);
		String slider = QuadatorConstant.getSlider;
		QuadatorConstant.getSlider = QuadatorConstant.getThreadByTid;
		try {
			drag(find(screen.get().findViewById(R.id.hot_list), XListView.class));
		} finally {
			QuadatorConstant.getSlider = slider;
		}
		screen.pause().stop().destroy();
		settle();
	}

	@Test
	@Config(qualifiers = "h2400dp")
	public void sliderOpensASpecialTopic() throws Exception {
		JsonObject special = TafbServer.store().find("news", "contentid", 9004);
		// The Store object is locked while flagging 9004 as a slider item and again while the flag
		// is removed in finally.
		synchronized (TafbServer.store()) {
			special.addProperty("slider", true);
		}
		try {
			final HotMainActivity hot = start(HotMainActivity.class, new Intent());
			final AutoScrollViewPager slider = find(hot.findViewById(R.id.hot_list), AutoScrollViewPager.class);
			// With the special flagged there are three slider pages; setCurrentItem without smooth
			// scroll jumps straight to the third.
			until(() -> slider.getAdapter() != null && slider.getAdapter().getCount() == 3);
			slider.setCurrentItem(2, false);
			until(() -> withText(slider, "热门：两会专题") != null);
			View page = withText(slider, "热门：两会专题");
			while (page.getParent() != slider) page = (View) page.getParent();
			page.performClick();
			Intent i = shadowOf(hot).getNextStartedActivity();
			assertEquals(NewsDetailsSpecialActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(9004, i.getIntExtra("contentid", 0));
		} finally {
			synchronized (TafbServer.store()) {
				special.remove("slider");
			}
		}
	}

	@Test
	public void logoutHidesEveryBadgeEvenBeforeACount() throws Exception {
		// The first pass logs out while the notification count request fails, before any count has
		// arrived.
		login(890);
		String notification = QuadatorConstant.getNotification;
		QuadatorConstant.getNotification = QuadatorConstant.getThreadByTid;
		try {
			HotMainActivity hot = start(HotMainActivity.class, new Intent());
			settle();
			hot.findViewById(R.id.personal_btn_exit).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
		} finally {
			QuadatorConstant.getNotification = notification;
		}

		// The second pass logs out after every count reply has arrived; no badge may stay shown
		// over either target.
		login(890);
		final HotMainActivity hot = start(HotMainActivity.class, new Intent());
		until(() -> hot.badgeview6 != null && hot.badgeview6.isShown());
		settle(); // let every count reply arrive
		hot.findViewById(R.id.personal_btn_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, shownBadges(hot.findViewById(R.id.main_top_layout1)));
		assertEquals(0, shownBadges(hot.findViewById(R.id.personal_xiaoxi_tv)));
	}

	@Test
	public void badgesFollowTheNewMessageCount() throws Exception {
		login(890);
		ActivityController<HotMainActivity> screen = Robolectric.buildActivity(HotMainActivity.class, new Intent()).setup();
		final HotMainActivity hot = screen.get();
		until(() -> hot.badgeview6 != null && hot.badgeview6.isShown());
		settle(); // let every count reply arrive
		// The seeded count is 1.
		assertEquals("1", hot.badgeview6.getText().toString());
		// A count of 120 shows as 99+ on both badges, and a count of 0 hides badgeview6.
		hot.sendBroadcast(new Intent("com.quadator.taishan.newmessage").putExtra("badgeview1", 120));
		settle();
		assertEquals("99+", hot.badgeview6.getText().toString());
		assertEquals("99+", hot.badgeview5.getText().toString());
		hot.sendBroadcast(new Intent("com.quadator.taishan.newmessage").putExtra("badgeview1", 0));
		settle();
		assertEquals(View.GONE, hot.badgeview6.getVisibility());

		screen.pause();
		// Pausing unregisters the receiver. Repeated resume and pause leave exactly one
		// registered, not one per resume.
		assertEquals(0, receivers(HotMainActivity.MyBroadcastReceiver.class));
		screen.resume().pause().resume();
		assertEquals(1, receivers(HotMainActivity.MyBroadcastReceiver.class));
	}

	@Test
	public void hotTipOffSendsTextAndPhoto() throws Exception {
		// The shared tip-off flow runs against this screen for user 890 and must return a non-null
		// result.
		assertNotNull(TipOffTest.sendTipOff(() -> start(TipOffActivity.class, new Intent()), 890, "热门爆料九"));
	}
}
