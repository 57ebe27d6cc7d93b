/*
 * Tests FindActivity, the square screen, against the local TafbServer, using helpers imported from
 * the news and broad test classes. The tests check that the three square entries start
 * FindPageActivity with their title and url, and that an entry's icon is served. They also check
 * that side-menu and personal-panel entries start the expected screens for a guest and for user
 * 890, and that logging out zeroes the stored user id. Finally, they check that badges appear once
 * after a pause and resume, and that the activity holds one broadcast receiver only while resumed
 * and leaves the application's activity list when destroyed.
 */
package com.quadator.tafb.activity.square;

import static com.quadator.tafb.activity.news.NewsBrowseTest.opens;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsDetailsTest.login;
import static com.quadator.tafb.activity.news.NewsDetailsTest.start;
import static com.quadator.tafb.activity.news.NewsDetailsTest.withText;
import static com.quadator.tafb.activity.news.NewsDetailsTest.settle;
import static com.quadator.tafb.activity.news.NewsBrowseTest.receivers;
import static com.quadator.tafb.activity.news.NewsDetailsTest.badges;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastTest;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.LeftSliderLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The square: its link entries, its side menu and personal panel (bound by number). */
@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	@Test
	public void squareEntriesOpenTheirPages() throws Exception {
		final FindActivity find = start(FindActivity.class, new Intent());
		final ListView entries = find.findViewById(R.id.square_listView);
		// The wait's result is not checked, so the count is asserted again on the next line.
		until(() -> entries.getAdapter().getCount() == 3);
		assertEquals(3, entries.getAdapter().getCount());
		// The child at index 1 is expected to show "公交查询"; it is then clicked with position and id
		// 1.
		View row = entries.getChildAt(1);
		assertTrue(withText(row, "公交查询") != null);
		entries.performItemClick(row, 1, 1);
		Intent page = shadowOf(find).getNextStartedActivity();
		assertEquals(FindPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("公交查询", page.getStringExtra("title"));
		assertEquals("https://www.example.com/bus", page.getStringExtra("url"));
		FindPageActivity shown = start(FindPageActivity.class, page);
		assertEquals("公交查询", shown.<TextView>findViewById(R.id.main_top_middle).getText().toString());
		// the entry's icon is served
		String img = TafbServer.store().find("plaza", "title", "公交查询").get("img").getAsString();
		HttpURLConnection icon = (HttpURLConnection) new URL(QuadatorConstant.img + img).openConnection();
		assertEquals(200, icon.getResponseCode());
	}

	@Test
	public void sideMenuAndPersonalPanelEntriesOpenTheirScreens() throws Exception {
		FindActivity guest = start(FindActivity.class, new Intent());
		// Each assertion names the simple class of the screen that a click on that view is
		// expected to start. For a guest, personal_haoyou_new leads to LoginActivity and the toast
		// "请先登录".
		assertEquals("CaptureActivity", opens(guest, R.id.menu_news));
		assertEquals("SetActivity", opens(guest, R.id.personal_set_tv));
		assertEquals("CaptureActivity", opens(guest, R.id.personal_code_tv));
		assertEquals("RegisterActivity", opens(guest, R.id.personal_btn_register));
		assertEquals("LoginActivity", opens(guest, R.id.personal_btn_login));
		assertEquals("LoginActivity", opens(guest, R.id.personal_haoyou_new));
		assertEquals("请先登录", toast());
		// For a guest, the shop entry is expected to start nothing.
		assertEquals(null, opens(guest, R.id.menu_shop));
		assertEquals("SearchActivity", opens(guest, R.id.menu_search));
		// By this point the guest's square must be finishing.
		assertTrue(guest.isFinishing());

		// This is the one-argument login, unlike SlideTests' two-argument one. Once the panel's
		// data arrives, user 890 is expected to show as remen9 with "积分:20".
		login(890);
		final FindActivity user = start(FindActivity.class, new Intent());
		until(() -> "积分:20".equals(user.<TextView>findViewById(R.id.personal_tv_integral).getText().toString()));
		assertEquals("remen9", user.<TextView>findViewById(R.id.personal_tv_name).getText().toString());
		assertEquals("MyCollectActivity", opens(user, R.id.personal_collect_new));
		assertEquals("AllMessageActivity", opens(user, R.id.personal_xiaoxi_new));
		assertEquals("FriendsActivity", opens(user, R.id.personal_haoyou_new));
		assertEquals("BroadCastActivity", opens(user, R.id.personal_pengyouquan_new));
		assertEquals("OtherPlatformActivity", opens(user, R.id.personal_set_new));
		assertEquals("EditPersonalMessageActivity", opens(user, R.id.personal_btn_change));
		LeftSliderLayout slider = user.findViewById(R.id.find_SH);
		// Only the change in scrollX after the top-right click is checked, not its direction or
		// size.
		int closed = slider.getScrollX();
		user.findViewById(R.id.main_top_right1).performClick();
		assertTrue(slider.getScrollX() != closed);
		ShadowToast.reset();
		assertEquals("PersonalCenterActivity", opens(user, R.id.menu_user));
		assertTrue(user.isFinishing());
	}

	@Test
	public void logoutBeforeAnyMessageCountAndBadgesMadeOncePerLabel() throws Exception {
		BroadCastTest.login(1199, 1199, "nobody"); // the server knows no such user: no message count comes
		FindActivity nobody = start(FindActivity.class, new Intent());
		settle();
		// Confirming logout must leave dzuserid at 0 rather than removing the key, because the
		// default -1 would show if the key were gone.
		nobody.findViewById(R.id.personal_btn_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, nobody.getSharedPreferences("usermsg", 0).getInt("dzuserid", -1));

		login(890);
		// Built with no intent, then paused and resumed once, so a badge added again on resume
		// would show up as a count of 2.
		ActivityController<FindActivity> c = Robolectric.buildActivity(FindActivity.class).setup();
		settle();
		c.pause().resume();
		settle();
		assertEquals(1, badges(c.get().findViewById(R.id.main_top_layout1)));
		assertEquals(1, badges(c.get().findViewById(R.id.personal_xiaoxi_tv)));
	}

	@Test
	public void oneReceiverWhileShownAndNoneInTheActivityListOnceDestroyed() throws Exception {
		ActivityController<FindActivity> c = Robolectric.buildActivity(FindActivity.class).setup();
		// Two extra pause and resume cycles come before the count, so a receiver registered on
		// each resume but never unregistered would give 3.
		c.pause().resume().pause().resume();
		assertEquals(1, receivers(FindActivity.MyBroadcastReceiver.class));
		c.pause();
		// After pause, no receiver may remain registered.
		assertEquals(0, receivers(FindActivity.MyBroadcastReceiver.class));
		c.resume().pause().stop().destroy();
		// activitys is the application's list; the destroyed activity must no longer be in it.
		assertFalse(((QuadatorApplication) c.get().getApplication()).activitys.contains(c.get()));
	}
}
