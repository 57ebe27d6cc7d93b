/*
 * Exercises the personal centre panel: what it shows logged in and out, where its grid cells, side
 * menu, bottom bar and ad links lead, Back handling, receiver registration, and the unread badge.
 * started reads and consumes the next intent the panel started, so each click is followed by its
 * own check in order. The badge test links three parts: the panel's own fetch, the alarm-scheduled
 * PollingService that fetches again, and the shared static CustomView.count they both update. Each
 * test begins with a running server and writes or clears the login itself.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static com.quadator.tafb.activity.news.NewsBrowseTest.receivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.activity.shop.ShoppingCartActivity;
import com.quadator.tafb.activity.slide.FriendsActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.PollingService;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.CustomView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The personal centre: header, credits, ads, grid, side menu, bottom bar, ad page, leaving with Back. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	static String started(PersonalCenterActivity panel) {
		Intent i = shadowOf(panel).getNextStartedActivity();
		// Returns null when the panel started nothing. Otherwise the intent is consumed, so the
		// next call sees the following one.
		return i == null ? null : i.getComponent().getClassName();
	}

	static void clickCell(PersonalCenterActivity panel, int position) {
		GridView grid = (GridView) panel.findViewById(R.id.personal_gridview);
		// Position and id are both the cell index. getChildAt needs the cell to have been laid
		// out.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void loggedInPanelShowsUserCreditsAdsAndGridAndLeadsToItsScreens() throws Exception {
		loginAs(700);
		PersonalCenterActivity panel = AccountTest.panel();
		View root = panel.getWindow().getDecorView();
		List<String> ads = List.of("春季门票八折", "新店开业送好礼", "周末亲子活动报名");
		// The wait covers the username, the credits line built from the user's stored credits, and
		// the last ad, so header, credits and ads have all loaded.
		NewsMainActivityTest.waitForTexts(root, "xiaoming", "积分:" + Store.num(user(700), "credits"), ads.get(2));
		List<String> shown = NewsMainActivityTest.texts(root);
		assertTrue(shown.toString(), shown.containsAll(ads));
		assertTrue(shown.toString(), shown.containsAll(List.of("收藏", "绑定账号", "消息", "点击签到")));
		// The grid binds six cells; cells 0, 2 and 5 lead to saved items, messages and the cart.
		assertEquals(6, ((GridView) panel.findViewById(R.id.personal_gridview)).getAdapter().getCount());

		clickCell(panel, 0);
		assertEquals(MyCollectActivity.class.getName(), started(panel));
		clickCell(panel, 2);
		assertEquals(AllMessageActivity.class.getName(), started(panel));
		clickCell(panel, 5);
		assertEquals(ShoppingCartActivity.class.getName(), started(panel));

		// The top-left button opens the side menu, whose entries are pressed next.
		panel.findViewById(R.id.main_top_left).performClick();
		panel.findViewById(R.id.menu_set).performClick();
		assertEquals(SetActivity.class.getName(), started(panel));
		panel.findViewById(R.id.menu_friends).performClick();
		assertEquals(FriendsActivity.class.getName(), started(panel));
		panel.findViewById(R.id.personal_btn_change).performClick();
		assertEquals(EditPersonalMessageActivity.class.getName(), started(panel));
		((CustomView) panel.findViewById(R.id.mycusView)).btn6.performClick();
		assertEquals(HotMainActivity.class.getName(), started(panel));
		assertTrue(panel.isFinishing());
	}

	@Test
	public void loggedOutGridCellAsksForALoginAndMenuNewsLeaves() throws Exception {
		prefs().edit().clear().commit();
		PersonalCenterActivity panel = AccountTest.panel();
		// With no login the credits line stays INVISIBLE, and a grid cell leads to a login prompt.
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.personal_tv_integral).getVisibility());
		clickCell(panel, 0);
		assertEquals("请先登录", toast());
		assertEquals(LoginActivity.class.getName(), started(panel));
		panel.findViewById(R.id.menu_news).performClick();
		assertEquals(NewsMainActivity.class.getName(), started(panel));
		assertTrue(panel.isFinishing());
	}

	@Test
	public void anAdOpensItsPage() throws Exception {
		prefs().edit().clear().commit();
		PersonalCenterActivity panel = AccountTest.panel();
		View root = panel.getWindow().getDecorView();
		NewsMainActivityTest.waitForTexts(root, "新店开业送好礼");
		panel.findViewById(R.id.personal_center_tv_ad2).performClick();
		PersonalWebViewActivity page = AccountTest.next(panel, PersonalWebViewActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The ad page is loaded as data with a base URL, and its HTML carries the second ad's body
		// text.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("开业当天进店有礼"));
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		prefs().edit().clear().commit();
		PersonalCenterActivity panel = AccountTest.panel();
		// The first Back is consumed and only shows 再按一次退出程序. A second Back finishes the panel.
		assertTrue(panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", toast());
		assertFalse(panel.isFinishing());
		panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(panel.isFinishing());
	}

	@Test
	public void thePanelListensForTheCountOnlyWhileInFront() throws Exception {
		ActivityController<PersonalCenterActivity> ctl = Robolectric.buildActivity(PersonalCenterActivity.class, new Intent()).setup();
		// Repeated pauses and resumes leave exactly one receiver, so it is registered on resume
		// and removed on pause with nothing left behind.
		ctl.pause().resume().pause().resume();
		assertEquals(1, receivers(PersonalCenterActivity.MyBroadcastReceiver.class));
		ctl.pause();
		assertEquals(0, receivers(PersonalCenterActivity.MyBroadcastReceiver.class));
	}

	@Test
	public void closedScreensLeaveTheAppsList() throws Exception {
		loginAs(700);
		// The application keeps a list of open screens; each screen below must join it when set up
		// and leave it when destroyed.
		List<Activity> open = ((QuadatorApplication) RuntimeEnvironment.getApplication()).activitys;
		for (Class<? extends Activity> type : List.of(PersonalCenterActivity.class, LoginActivity.class, RegisterActivity.class,
				EditPersonalMessageActivity.class, MyCollectActivity.class, MyBBSActivity.class, AllMessageActivity.class, TimeLineActivity.class)) {
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(type, new Intent()).setup();
			assertTrue(type.getSimpleName(), open.contains(ctl.get()));
			ctl.pause().stop().destroy();
			assertFalse(type.getSimpleName(), open.contains(ctl.get()));
		}
	}

	/** The text of the badge that the grid binds on cell 3, or "" while it is hidden. */
	static String badge(PersonalCenterActivity panel) {
		GridView grid = (GridView) panel.findViewById(R.id.personal_gridview);
		View cell = grid.getAdapter().getView(3, null, grid);
		// The BadgeView is the second child of the cell button's parent. Hidden means no unread
		// count, which is reported as "".
		BadgeView b = (BadgeView) ((ViewGroup) cell.findViewById(R.id.btn).getParent()).getChildAt(1);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
	}

	@Test
	public void theUnreadCountReachesTheBadgesFromThePanelAndThePollingService() throws Exception {
		loginAs(704);
		PersonalCenterActivity panel = AccountTest.panel();
		// User 704 starts with two unread notices, shown once the panel's own fetch returns.
		assertTrue(until(() -> "2".equals(badge(panel))));

		systemNotice(704, "又一条通知");
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The panel schedules an alarm whose intent starts PollingService; taking that saved
		// intent proves the alarm targets the service.
		Intent poll = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PollingService.class.getName(), poll.getComponent().getClassName());
		// Running the service by hand makes it fetch again, and it finds the notice added above.
		Robolectric.buildService(PollingService.class, poll).create().startCommand(0, 1);
		assertTrue(until(() -> "3".equals(badge(panel))));
		// The count lives in the static CustomView.count, which the service and the panel both
		// update.
		assertEquals(3, CustomView.count);

		panel.findViewById(R.id.personal_btn_exit).performClick();
		// Logging out through the confirm dialog zeroes the shared count and hides the badge.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, CustomView.count);
		assertEquals("", badge(panel));
	}
}
