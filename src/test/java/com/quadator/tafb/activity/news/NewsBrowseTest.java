package com.quadator.tafb.activity.news;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsDetailsTest.login;
import static com.quadator.tafb.activity.news.NewsDetailsTest.next;
import static com.quadator.tafb.activity.news.NewsDetailsTest.settle;
import static com.quadator.tafb.activity.news.NewsDetailsTest.start;
import static com.quadator.tafb.activity.news.NewsDetailsTest.withText;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.texts;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.AutoScrollViewPager;
import com.quadator.tafb.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's news tabs, their pages and slider, the column editor, the side menu and personal panel. */
@RunWith(RobolectricTestRunner.class)
public class NewsBrowseTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** The chosen tab is kept in a static field: leave the first tab chosen for later tests. */
	@After
	public void firstTab() {
		QuadatorConstant.newslocation = 0;
	}

	static NewsMainActivity launcher() throws Exception {
		NewsMainActivity main = start(NewsMainActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForTexts(main.getWindow().getDecorView(), "头条");
		return main;
	}

	static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/** The news list that shows this text. */
	static XListView listWith(Activity a, String text) {
		for (XListView l : all(a.getWindow().getDecorView(), XListView.class, new ArrayList<XListView>()))
			if (withText(l, text) != null) return l;
		return null;
	}

	static int rows(ListView l) {
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@Test
	@Config(qualifiers = "h2400dp")
	public void guestBrowsesTabsOpensRowsAndSliderAndPages() throws Exception {
		NewsMainActivity main = launcher();
		waitForTexts(main.getWindow().getDecorView(), "头条", "体育", "春日山景");
		final XListView first = listWith(main, "春日山景");
		until(() -> picturesRow(first) != null); // the title may show in the slider before the rows
		picturesRow(first).performClick();
		Intent open = next(main);
		assertEquals(NewsDetailsPictureActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(102, open.getIntExtra("contentid", 0));
		assertEquals(502, open.getIntExtra("topicid", 0));

		AutoScrollViewPager slider = all(first, AutoScrollViewPager.class, new ArrayList<AutoScrollViewPager>()).get(0);
		View page = withText(slider, "景区春季开放时间调整");
		while (page.getParent() != slider) page = (View) page.getParent();
		page.performClick();
		open = next(main);
		assertEquals(NewsDetailsArticleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, open.getIntExtra("contentid", 0));

		main.<ViewPager>findViewById(R.id.news_pager).setCurrentItem(4);
		waitForTexts(main.getWindow().getDecorView(), "体育快讯11");
		final XListView sport = listWith(main, "体育快讯11");
		assertEquals(1 + 10, rows(sport));
		final TextView more = (TextView) withText(sport, "加载更多");
		more.performClick();
		until(() -> rows(sport) == 1 + 11);
		assertEquals(1 + 11, rows(sport));
		more.performClick();
		settle();
		assertEquals(1 + 11, rows(sport));
		drag(sport);
		until(() -> rows(sport) == 1 + 10);
		assertEquals(1 + 10, rows(sport));
	}

	/** The list row, outside the slider, that shows 春日山景. */
	static View picturesRow(XListView list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (all(list.getChildAt(i), AutoScrollViewPager.class, new ArrayList<AutoScrollViewPager>()).isEmpty()
					&& withText(list.getChildAt(i), "春日山景") != null)
				return list.getChildAt(i);
		return null;
	}

	/** A finger pulling the list down from its top. */
	static void drag(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void guestColumnsAreEditedAndKeptAcrossLauncherStarts() throws Exception {
		NewsMainActivity main = launcher();
		main.findViewById(R.id.news_indicator_more).performClick();
		NewsMoreTabPageActivity more = start(NewsMoreTabPageActivity.class, next(main));
		GridView exist = more.findViewById(R.id.moreindicator_gv_exist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, exist.getAdapter().getCount());
		withText(exist, "体育").performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((View) withText(exist, "体育").getParent()).findViewById(R.id.gridview_item_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, exist.getAdapter().getCount());
		assertNotNull(withText(more.findViewById(R.id.moreindicator_gv_add), "体育"));
		more.findViewById(R.id.main_top_right).performClick();
		assertEquals(NewsMainActivity.class.getName(), next(more).getComponent().getClassName());

		main = launcher();
		assertEquals(4, main.<ViewPager>findViewById(R.id.news_pager).getAdapter().getCount());
		assertFalse(texts(main.getWindow().getDecorView()).contains("体育"));

		main.findViewById(R.id.news_indicator_more).performClick();
		more = start(NewsMoreTabPageActivity.class, next(main));
		shadowOf(Looper.getMainLooper()).idle();
		withText(more.findViewById(R.id.moreindicator_gv_exist), "社会").performClick();
		Intent column = next(more);
		assertEquals(2, column.getIntExtra("location", 0));
		main = start(NewsMainActivity.class, column);
		waitForTexts(main.getWindow().getDecorView(), "志愿者服务站开放");
		assertEquals(2, main.<ViewPager>findViewById(R.id.news_pager).getCurrentItem());
	}

	@Test
	public void userColumnsAreSavedOnTheServerOrRefused() throws Exception {
		login(790);
		NewsMainActivity main = launcher();
		waitForTexts(main.getWindow().getDecorView(), "本地");
		assertEquals(2, main.<ViewPager>findViewById(R.id.news_pager).getAdapter().getCount());
		main.findViewById(R.id.news_indicator_more).performClick();
		NewsMoreTabPageActivity more = start(NewsMoreTabPageActivity.class, next(main));
		shadowOf(Looper.getMainLooper()).idle();
		withText(more.findViewById(R.id.moreindicator_gv_add), "体育").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		more.findViewById(R.id.main_top_right).performClick();
		final NewsMoreTabPageActivity saving = more;
		until(saving::isFinishing);
		assertEquals("定制成功", toast());
		JsonArray catids = TafbServer.store().find("users", "ctuserid", 790).getAsJsonArray("catids");
		assertEquals("[1,2,5]", catids.toString());
		main = launcher();
		waitForTexts(main.getWindow().getDecorView(), "体育");
		assertEquals(3, main.<ViewPager>findViewById(R.id.news_pager).getAdapter().getCount());

		// a user the server does not know: no columns from it, and a save is refused
		main.getSharedPreferences("usermsg", 0).edit().putInt("ctuserid", 8999).commit();
		more = start(NewsMoreTabPageActivity.class, new Intent());
		more.findViewById(R.id.main_top_right).performClick();
		until(() -> "定制失败".equals(toast()));
		assertEquals("定制失败", toast());
	}

	/** Clicks the view; returns the simple name of the screen it starts, or null. */
	public static String opens(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent i = next(a);
		return i == null ? null : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void sideMenuAndPersonalPanelEntriesOpenTheirScreens() throws Exception {
		NewsMainActivity guest = launcher();
		assertEquals("SearchActivity", opens(guest, R.id.menu_search));
		assertEquals("ShopActivity", opens(guest, R.id.menu_shop));
		assertEquals("BroadCastActivity", opens(guest, R.id.menu_broadcast));
		assertEquals("PersonalCenterActivity", opens(guest, R.id.menu_user));
		assertEquals("SearchActivity", opens(guest, R.id.main_top_right));
		assertEquals("RegisterActivity", opens(guest, R.id.personal_btn_register));
		assertEquals("LoginActivity", opens(guest, R.id.personal_btn_login));
		assertEquals("SetActivity", opens(guest, R.id.personal_set_tv));
		assertEquals("CaptureActivity", opens(guest, R.id.personal_code_tv));
		assertEquals("LoginActivity", opens(guest, R.id.menu_friends));
		assertEquals("请先登录！", toast());
		assertEquals("LoginActivity", opens(guest, R.id.personal_xiaoxi_new));
		assertEquals("请先登录", toast());

		login(790);
		final NewsMainActivity user = launcher();
		final View root = user.getWindow().getDecorView();
		waitForTexts(root, "xinwen8", "积分:8", "春季门票八折");
		until(() -> user.badgeview6 != null && user.badgeview6.isShown());
		assertEquals("1", user.badgeview6.getText().toString());
		assertEquals("CaptureActivity", opens(user, R.id.menu_friends));
		assertEquals("MyCollectActivity", opens(user, R.id.personal_collect_new));
		assertEquals("AllMessageActivity", opens(user, R.id.personal_xiaoxi_new));
		assertEquals("FriendsActivity", opens(user, R.id.personal_haoyou_new));
		assertEquals("BroadCastActivity", opens(user, R.id.personal_pengyouquan_new));
		assertEquals("OtherPlatformActivity", opens(user, R.id.personal_set_new));
		assertEquals("EditPersonalMessageActivity", opens(user, R.id.personal_btn_change));
		assertEquals("PersonalWebViewActivity", opens(user, R.id.personal_center_tv_ad1));
		assertEquals(null, opens(user, R.id.menu_news));

		user.findViewById(R.id.personal_tv_sign).performClick();
		waitForTexts(root, "积分:13");
		assertEquals("签到页面", user.<TextView>findViewById(R.id.personal_tv_sign).getText().toString());
		assertEquals("TimeLineActivity", opens(user, R.id.personal_tv_sign));

		user.findViewById(R.id.personal_btn_exit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, user.getSharedPreferences("usermsg", 0).getInt("dzuserid", -1));
		assertEquals(View.VISIBLE, user.findViewById(R.id.personal_layout_login).getVisibility());

		user.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(user.isFinishing());
		user.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(user.isFinishing());
	}
}
