/*
 * Drives the home screen, CitySearchActivity, once a network location fix is set. The screen lists
 * nearby discounted goods from the server, pages and refreshes them, and opens their details. Its
 * header row of category buttons starts ShopActivity with that fix. The side menu and personal
 * panel start their screens, and the user's own entries need a login first. The package-level
 * helpers home, list and next are used by the other tests here. Each test gets the server from
 * startServer and the location fix and login preferences from Shop.
 */
package com.quadator.tafb.activity.shop;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsBrowseTest.receivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastActivity;
import com.quadator.tafb.activity.news.NewsDetailsTest;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.personal.AllMessageActivity;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivity;
import com.quadator.tafb.activity.slide.FriendsActivity;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.MyCollectActivity;
import com.quadator.tafb.activity.personal.OtherPlatformActivity;
import com.quadator.tafb.activity.personal.PersonalCenterActivity;
import com.quadator.tafb.activity.personal.RegisterActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.server.TafbServer;
import com.zxingtafb.activity.CaptureActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CitySearchActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** As a bottom tab starts it, after a location fix. */
	static CitySearchActivity home() throws Exception {
		// The fix is set before the activity is built, so the last known location is already there
		// when the screen starts.
		Shop.fix();
		final CitySearchActivity a = Robolectric.buildActivity(CitySearchActivity.class, new Intent(Shop.app(), CitySearchActivity.class)).setup().get();
		// 6 is the category header row plus a first page of 5 goods.
		assertTrue(until(() -> Shop.adapter(list(a)).getCount() == 6));
		return a;
	}

	static ListView list(CitySearchActivity a) {
		// The id names the PullDownView, and the rows live in the ListView it wraps.
		return (ListView) ((com.quadator.tafb.view.PullDownView) a.findViewById(R.id.city_search_list)).getListView();
	}

	static String next(android.app.Activity a) {
		// Robolectric removes each started intent as it is read, so every call returns the next
		// start. If nothing was started, the call returns null and this line throws.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void nearbyDiscountsLoadOnTheFixNewestFirstThenPageRefreshAndOpen() throws Exception {
		final CitySearchActivity a = home();
		final ListView list = list(a);
		// Reading from position 1 skips the header row. The goods arrive newest first.
		assertEquals(List.of("钟点房三小时", "赤鳞鱼汤", "泰山豆腐宴", "煎饼卷大葱", "火锅自助午餐"), Shop.column(list, 1, R.id.tv_name));
		// The distance of the nearest goods is shown with two decimals.
		assertEquals("0.20", Shop.column(list, 1, R.id.tv_juli).get(0));

		// The footer click loads a second page of 5, so the count becomes 11: the header plus 10
		// goods.
		Shop.footer(list).performClick();
		assertTrue(until(() -> Shop.adapter(list).getCount() == 11));
		assertEquals("鸳鸯锅双人餐", Shop.column(list, 10, R.id.tv_name).get(0));
		Shop.footer(list).performClick();
		// A third page finds nothing and only shows a toast.
		assertEquals("没有更多", ShadowToast.getTextOfLatestToast());

		a.onRefresh();
		// The refresh drops the list back to the header and the first page.
		assertTrue(until(() -> Shop.adapter(list).getCount() == 6));

		// Row 2 is the second goods row, because row 0 is the header, and its id 13009 is passed
		// on as "good_id".
		Shop.row(list, 2).performClick();
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("13009", details.getStringExtra("good_id"));
	}

	@Test
	public void categoryButtonsAndNearbyDiscountsOpenTheCategoryWithTheFix() throws Exception {
		CitySearchActivity a = home();
		// Row 0 is the header that holds the category buttons.
		View header = Shop.row(list(a), 0);
		Shop.withText(header, "美食").performClick();
		Intent food = shadowOf(a).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), food.getComponent().getClassName());
		assertEquals("10063167390d49038b82b3d55ff8278a", food.getStringExtra("id"));
		assertEquals("美食", food.getStringExtra("title"));
		// The location goes as "longitude,latitude", with longitude first.
		assertEquals(Shop.LNG + "," + Shop.LAT, food.getStringExtra("userlocation"));

		header.findViewById(R.id.fujinzhekou).performClick();
		Intent near = shadowOf(a).getNextStartedActivity();
		assertEquals("附近折扣", near.getStringExtra("title"));
		// The -1 defaults make a missing extra fail instead of passing as 0.
		assertEquals(0, near.getIntExtra("sort", -1));
		assertEquals(1, near.getIntExtra("sale", -1));
	}

	@Test
	public void sideMenuAndPersonalPanelOpenTheirScreensAndLoginGuardsTheUsersOwn() throws Exception {
		CitySearchActivity a = home();
		a.findViewById(R.id.main_top_left).performClick();
		// The top-left button slides the city_SH container, so a scroll offset other than zero
		// shows the menu is open.
		assertTrue(a.findViewById(R.id.city_SH).getScrollX() != 0);
		// ids and screens are paired by index, so the two arrays must keep the same length and
		// order.
		int[] ids = { R.id.menu_search, R.id.menu_news, R.id.menu_shop, R.id.menu_broadcast, R.id.menu_code, R.id.menu_user,
				R.id.personal_btn_register, R.id.personal_btn_login, R.id.personal_set_tv, R.id.personal_code_tv, R.id.main_top_right };
		Class<?>[] screens = { com.quadator.tafb.activity.slide.SearchActivity.class, NewsMainActivity.class, ShopActivity.class,
				BroadCastActivity.class, CaptureActivity.class, PersonalCenterActivity.class, RegisterActivity.class, LoginActivity.class,
				SetActivity.class, CaptureActivity.class, SearchActivity.class };
		for (int i = 0; i < ids.length; i++) {
			// Every click must start exactly one screen, because next reads and removes that start
			// before the following click.
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), next(a));
		}
		// With no one logged in, the collect entry shows a toast and goes to the login screen
		// instead of the user's collection.
		a.findViewById(R.id.personal_collect_new).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), next(a));

		Shop.login(21);
		// The login only writes preferences, so a new home screen is built to read them at its
		// start.
		a = home();
		// The panel now shows the seeded user's name and 120 credits.
		Shop.shows(a.findViewById(R.id.city_SH), "zhangsan", "积分:120");
		int[] own = { R.id.personal_collect_new, R.id.personal_xiaoxi_new, R.id.personal_haoyou_new, R.id.personal_pengyouquan_new,
				R.id.personal_set_new, R.id.personal_btn_change };
		Class<?>[] ownScreens = { MyCollectActivity.class, AllMessageActivity.class, FriendsActivity.class, BroadCastActivity.class,
				OtherPlatformActivity.class, EditPersonalMessageActivity.class };
		for (int i = 0; i < own.length; i++) {
			a.findViewById(own[i]).performClick();
			assertEquals(ownScreens[i].getName(), next(a));
		}
		a.findViewById(R.id.personal_btn_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the confirmation before the checks read
		// its results.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After logout, dzuserid is 0. The -1 default tells a cleared value apart from a missing
		// key.
		assertEquals(0, a.getSharedPreferences("usermsg", Context.MODE_PRIVATE).getInt("dzuserid", -1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.personal_btn_login).getVisibility());
	}

	@Test
	public void eachReturnKeepsOneMessageReceiverAndOneBadgeOnTheMessageLabel() throws Exception {
		// The user is logged in so that the screen builds the message badge.
		Shop.login(21);
		Shop.fix();
		ActivityController<CitySearchActivity> c = Robolectric.buildActivity(CitySearchActivity.class,
				new Intent(Shop.app(), CitySearchActivity.class)).setup();
		// Pause and resume act like a return to the screen. The receiver and badge are added again
		// on resume, so the counts below catch duplicates.
		c.pause().resume();
		final CitySearchActivity a = c.get();
		assertTrue(until(() -> a.badgeview5 != null));
		NewsDetailsTest.settle();
		// One receiver after two resumes means the pause removed the first one.
		assertEquals(1, receivers(CitySearchActivity.MyBroadcastReceiver.class));
		// 2 children means the message label plus one badge. A badge added again on the return
		// would make it 3.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.personal_xiaoxi_tv).getParent()).getChildCount());
		c.pause();
		// Pausing leaves no receiver registered.
		assertEquals(0, receivers(CitySearchActivity.MyBroadcastReceiver.class));
	}
}
