/*
 * Drives the news launcher, one news tab hosted alone, the column editor, and the side menu and
 * personal panel under Robolectric, against the TafbServer that each test starts. Each test starts
 * a screen, waits for the server's replies with until, waitForTexts or settle, clicks views, and
 * reads the Intent each click starts through next. The tree helpers here (all, listWith, rows,
 * page, picturesRow) and the gestures drag and shift are static, and NewsDetailsTest reuses drag
 * and shift. In turn, login, withText, next, settle and start come from NewsDetailsTest, and
 * toast, until, texts and waitForTexts come from NewsMainActivityTest.
 */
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
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadator.tafb.activity.QuadatorApplication;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's news tabs, their pages and slider, the column editor, the side menu and personal panel. */
@RunWith(RobolectricTestRunner.class)
public class NewsBrowseTest {

	/**
	 * Runs before every test so that each test's requests have a server to answer them. The
	 * records the tests count on, such as news 102 and user 790, are read from TafbServer.store().
	 */
	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** The chosen tab is kept in a static field: leave the first tab chosen for later tests. */
	@After
	public void firstTab() {
		QuadatorConstant.newslocation = 0;
	}

	/**
	 * setup drives the activity through create, start and resume, but the tabs come later from a
	 * server reply. Waiting for the first tab's title means the column list has arrived. Callers
	 * that need a tab's rows wait for those texts themselves.
	 */
	static NewsMainActivity launcher() throws Exception {
		NewsMainActivity main = start(NewsMainActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForTexts(main.getWindow().getDecorView(), "头条");
		return main;
	}

	/**
	 * Walks the tree depth first, root included, and adds every view of the type to out in child
	 * order. It returns out so callers can chain get(0). Unlike withText, it does not skip hidden
	 * views.
	 */
	static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/** The news list that shows this text. */
	static XListView listWith(Activity a, String text) {
		// Several tab lists can be in the tree at once, so the text picks the list of the right
		// tab: the first one in tree order whose visible views show it. Returns null when no list
		// shows the text.
		for (XListView l : all(a.getWindow().getDecorView(), XListView.class, new ArrayList<XListView>()))
			if (withText(l, text) != null) return l;
		return null;
	}

	static int rows(ListView l) {
		// The adapter's count includes the list's header and footer views, so these are taken off.
		// For example, a count of 13 with one header and one footer gives 11.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/**
	 * The h2400dp qualifier makes the screen tall enough that the rows being looked for are laid
	 * out as children of the list.
	 */
	@Test
	@Config(qualifiers = "h2400dp")
	public void guestBrowsesTabsOpensRowsAndSliderAndPages() throws Exception {
		NewsMainActivity main = launcher();
		waitForTexts(main.getWindow().getDecorView(), "头条", "体育", "春日山景");
		final XListView first = listWith(main, "春日山景");
		until(() -> picturesRow(first) != null); // the title may show in the slider before the rows
		// The picture set row opens the picture screen and carries both the news id and its topic
		// id.
		picturesRow(first).performClick();
		Intent open = next(main);
		assertEquals(NewsDetailsPictureActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(102, open.getIntExtra("contentid", 0));
		assertEquals(502, open.getIntExtra("topicid", 0));

		AutoScrollViewPager slider = all(first, AutoScrollViewPager.class, new ArrayList<AutoScrollViewPager>()).get(0);
		// The page, not the TextView inside it, takes the click, so the search climbs from the
		// text to the slider's direct child.
		View page = withText(slider, "景区春季开放时间调整");
		while (page.getParent() != slider) page = (View) page.getParent();
		page.performClick();
		open = next(main);
		assertEquals(NewsDetailsArticleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, open.getIntExtra("contentid", 0));

		// Moving the pager to item 4 brings in that tab's list, which then asks the server for its
		// first page.
		main.<ViewPager>findViewById(R.id.news_pager).setCurrentItem(4);
		waitForTexts(main.getWindow().getDecorView(), "体育快讯11");
		final XListView sport = listWith(main, "体育快讯11");
		// Going by the other test's note that rows follow the slider, the 1 is the slider's row
		// and the 10 is a first page of news.
		assertEquals(1 + 10, rows(sport));
		final TextView more = (TextView) withText(sport, "加载更多");
		// One click on load more adds the one remaining news row. The second click is answered
		// with nothing new, so after settle the count is still 1 + 11.
		more.performClick();
		until(() -> rows(sport) == 1 + 11);
		assertEquals(1 + 11, rows(sport));
		more.performClick();
		settle();
		assertEquals(1 + 11, rows(sport));
		// The pull refresh reloads only the first page, so the count falls back from 1 + 11 to 1 +
		// 10.
		drag(sport);
		shift(sport); // the list lays out again before the refresh's reply: it still has its rows
		until(() -> rows(sport) == 1 + 10);
		assertEquals(1 + 10, rows(sport));
	}

	/** A news row of the unlisted category 2101, created on the given day of February. */
	static void news(int contentid, String name, String title, String thumb, boolean slider, int day) {
		// thumb null leaves the property out, while "" stores an empty one, so both a missing and
		// an empty picture can be set up. topicid is contentid + 1000, so 210101 gets 211101. All
		// callers pass days 11 to 16, so the day field is always two digits and a higher day is a
		// newer row.
		JsonObject n = new JsonObject();
		n.addProperty("contentid", contentid);
		n.addProperty("topicid", contentid + 1000);
		n.addProperty("catid", 2101);
		n.addProperty("name", name);
		n.addProperty("title", title);
		n.addProperty("description", title);
		if (thumb != null) n.addProperty("thumb", thumb);
		n.addProperty("created", "2015-02-" + day + " 08:00:00");
		if (slider) n.addProperty("slider", true);
		// The record is keyed on contentid, the same key that opened() and find() look up.
		TafbServer.store().insert("news", "contentid", n);
	}

	/**
	 * The rows are of category 2101, which the launcher's tabs do not list. For that reason the
	 * tab's fragment is hosted in a bare FragmentActivity instead of the launcher.
	 */
	@Test
	@Config(qualifiers = "h2400dp")
	public void videosWithAndWithoutThumbsOtherKindsAndASpecialInTheSlider() throws Exception {
		news(210101, "视频", "无图视频", "", false, 11);
		news(210102, "视频", "缺图视频", null, false, 12);
		news(210103, "视频", "有图视频", "red.png", false, 13);
		news(210104, "快讯", "坊间快讯", "blue.png", false, 14);
		news(210105, "专题", "夏季专题", "orange.png", true, 15);
		news(210106, "快讯", "快讯头图", "green.png", true, 16);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NewsItemFragment tab = new NewsItemFragment();
		Bundle arg = new Bundle();
		// The fragment reads its category from the "arg" argument.
		arg.putInt("arg", 2101);
		tab.setArguments(arg);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		// Runs the commit at once, so the fragment's view is in the window before the wait begins.
		host.getSupportFragmentManager().executePendingTransactions();
		View root = host.getWindow().getDecorView();
		// a kind the list does not know shows as a plain row
		waitForTexts(root, "无图视频", "缺图视频", "有图视频", "坊间快讯", "夏季专题");
		assertTrue(texts(root).contains("坊间快讯"));

		// a video row that showed no picture shows the next one's (rows newest first, after the slider)
		XListView list = listWith(host, "有图视频");
		// Unwrapping the HeaderViewListAdapter lets the test index the adapter's own positions,
		// with no header offset. Going by the days, position 0 is the slider, then the rows come
		// newest first. Position 6 is the day-11 video with an empty thumb, and position 4 is the
		// day-13 video with red.png.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View row = rows.getView(6, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.news_videolist_img).getVisibility());
		// The row built for position 6 is passed back as convertView. This checks that a recycled
		// row that had hidden its picture shows it again for a video that has one.
		row = rows.getView(4, row, list);
		assertEquals("有图视频", row.<TextView>findViewById(R.id.news_videolist_title).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.news_videolist_img).getVisibility());

		// a special in the slider opens the special topic; a kind the slider does not know opens nothing
		AutoScrollViewPager slider = all(list, AutoScrollViewPager.class, new ArrayList<AutoScrollViewPager>()).get(0);
		// The special (专题) page starts the special screen with its own contentid, 210105.
		page(slider, "夏季专题").performClick();
		Intent open = next(host);
		assertEquals(NewsDetailsSpecialActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(210105, open.getIntExtra("contentid", 0));
		// A 快讯 page in the slider starts nothing, so next returns null.
		page(slider, "快讯头图").performClick();
		assertEquals(null, next(host));
	}

	/** The slider's page that shows the text. */
	static View page(AutoScrollViewPager slider, String text) {
		// The text must be shown inside the slider. Otherwise withText returns null and the climb
		// fails at its first step.
		View page = withText(slider, text);
		while (page.getParent() != slider) page = (View) page.getParent();
		return page;
	}

	/** The list moves by a pixel, as when a view beside it changes, and lays out its rows without being measured again. */
	static void shift(View v) {
		// Moves the list one pixel down, keeping its height. The list lays itself out again at the
		// new position without a measure pass, which is the moment the refresh tests check that
		// the rows are kept.
		v.layout(v.getLeft(), v.getTop() + 1, v.getRight(), v.getBottom() + 1);
	}

	/** The list row, outside the slider, that shows 春日山景. */
	static View picturesRow(XListView list) {
		// Children holding the slider are skipped, because the slider can show the same title. The
		// method returns null until the rows are laid out, which is why the caller polls it with
		// until.
		for (int i = 0; i < list.getChildCount(); i++)
			if (all(list.getChildAt(i), AutoScrollViewPager.class, new ArrayList<AutoScrollViewPager>()).isEmpty()
					&& withText(list.getChildAt(i), "春日山景") != null)
				return list.getChildAt(i);
		return null;
	}

	/** A finger pulling the list down from its top. */
	public static void drag(View v) {
		// Every event shares the same downTime t, so they form one gesture. The finger goes down
		// at y 10, makes ten moves of 60 px each (10 ms apart) to y 610, and lifts at y 610 at t +
		// 120: a pull of 600 px from the list's top.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	/**
	 * The guest's choice of columns is kept on the device. After a column is deleted, a new
	 * launcher start shows one page fewer. Choosing a column in the editor starts the launcher at
	 * that column's position.
	 */
	@Test
	public void guestColumnsAreEditedAndKeptAcrossLauncherStarts() throws Exception {
		NewsMainActivity main = launcher();
		main.findViewById(R.id.news_indicator_more).performClick();
		NewsMoreTabPageActivity more = start(NewsMoreTabPageActivity.class, next(main));
		GridView exist = more.findViewById(R.id.moreindicator_gv_exist);
		// The grid's items arrive through work posted to the main looper, so the looper is idled
		// before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, exist.getAdapter().getCount());
		// A long click puts the grid into edit mode, where each item shows a delete button.
		withText(exist, "体育").performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((View) withText(exist, "体育").getParent()).findViewById(R.id.gridview_item_delete).performClick();
		// Deleting moves 体育 from the columns shown into the columns that can be added, so the
		// first grid falls from 5 to 4.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, exist.getAdapter().getCount());
		assertNotNull(withText(more.findViewById(R.id.moreindicator_gv_add), "体育"));
		// main_top_right saves the columns and goes back to the launcher.
		more.findViewById(R.id.main_top_right).performClick();
		assertEquals(NewsMainActivity.class.getName(), next(more).getComponent().getClassName());

		main = launcher();
		assertEquals(4, main.<ViewPager>findViewById(R.id.news_pager).getAdapter().getCount());
		assertFalse(texts(main.getWindow().getDecorView()).contains("体育"));

		main.findViewById(R.id.news_indicator_more).performClick();
		more = start(NewsMoreTabPageActivity.class, next(main));
		shadowOf(Looper.getMainLooper()).idle();
		// A plain click on a column picks it, and the launcher Intent carries its position, 2, in
		// "location".
		withText(more.findViewById(R.id.moreindicator_gv_exist), "社会").performClick();
		Intent column = next(more);
		assertEquals(2, column.getIntExtra("location", 0));
		main = start(NewsMainActivity.class, column);
		waitForTexts(main.getWindow().getDecorView(), "志愿者服务站开放");
		assertEquals(2, main.<ViewPager>findViewById(R.id.news_pager).getCurrentItem());
	}

	/**
	 * A logged-in user's columns come from the server. The user starts with 2 columns, and adding
	 * 体育 saves [1,2,5] to the user's record and gives 3 tabs.
	 */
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
		// The save waits for the server's reply, and the editor finishes only after it.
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

	@Test
	public void aUserResumingTheLauncherKeepsOneReceiverAndOneBadgeAndItLeavesTheAppListAtDestroy() throws Exception {
		login(790);
		ActivityController<NewsMainActivity> launcher = Robolectric.buildActivity(NewsMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		final NewsMainActivity user = launcher.get();
		// The badge shows only after the new-message count comes back from the server.
		until(() -> user.badgeview6 != null && user.badgeview6.isShown());
		// Each pause unregisters the receiver and each resume registers it again. Two cycles must
		// leave one receiver and one badge beside each view, not one per resume.
		launcher.pause().resume();
		launcher.pause().resume();
		settle();
		assertEquals(1, receivers(NewsMainActivity.MyBroadcastReceiver.class));
		assertEquals(1, NewsDetailsTest.badges(user.findViewById(R.id.main_top_left)));
		assertEquals(1, NewsDetailsTest.badges(user.findViewById(R.id.personal_xiaoxi_tv)));
		assertEquals("1", user.badgeview6.getText().toString());
		// Pausing alone already leaves no receiver of this class registered.
		launcher.pause();
		assertEquals(0, receivers(NewsMainActivity.MyBroadcastReceiver.class));
		launcher.stop().destroy();
		// Destroying the activity removes it from the application's activitys list.
		assertFalse(((QuadatorApplication) user.getApplication()).activitys.contains(user));
	}

	/** The registered receivers of the new-message count that are of this class (the bottom bar has its own). */
	public static long receivers(Class<?> type) {
		// Other receivers, such as the bottom bar's, answer the same action. The ones matched for
		// this Intent are therefore filtered by class before counting.
		Intent count = new Intent("com.quadator.taishan.newmessage");
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(count).stream().filter(type::isInstance).count();
	}

	/** Clicks the view; returns the simple name of the screen it starts, or null. */
	public static String opens(Activity a, int id) {
		// The short class name can be relative (".X") or full, so everything up to the last dot is
		// stripped. For example, ".personal.LoginActivity" gives LoginActivity. next consumes the
		// started Intent, so each click is read once.
		a.findViewById(id).performClick();
		Intent i = next(a);
		return i == null ? null : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void sideMenuAndPersonalPanelEntriesOpenTheirScreens() throws Exception {
		// A guest gets search, shop, broadcast, settings and scanner entries. Friends and messages
		// send the guest to log in, each with its own toast.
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
		// For a logged-in user, friends opens the scanner instead of login.
		assertEquals("CaptureActivity", opens(user, R.id.menu_friends));
		assertEquals("MyCollectActivity", opens(user, R.id.personal_collect_new));
		assertEquals("AllMessageActivity", opens(user, R.id.personal_xiaoxi_new));
		assertEquals("FriendsActivity", opens(user, R.id.personal_haoyou_new));
		assertEquals("BroadCastActivity", opens(user, R.id.personal_pengyouquan_new));
		assertEquals("OtherPlatformActivity", opens(user, R.id.personal_set_new));
		assertEquals("EditPersonalMessageActivity", opens(user, R.id.personal_btn_change));
		assertEquals("PersonalWebViewActivity", opens(user, R.id.personal_center_tv_ad1));
		// The news entry starts nothing, since the launcher already shows the news.
		assertEquals(null, opens(user, R.id.menu_news));

		// Signing in adds points (8 to 13) and relabels the button. After that, the same button
		// opens the time line.
		user.findViewById(R.id.personal_tv_sign).performClick();
		waitForTexts(root, "积分:13");
		assertEquals("签到页面", user.<TextView>findViewById(R.id.personal_tv_sign).getText().toString());
		assertEquals("TimeLineActivity", opens(user, R.id.personal_tv_sign));

		user.findViewById(R.id.personal_btn_exit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the exit dialog clears the login. The -1 default makes the check fail if
		// dzuserid is removed rather than set to 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, user.getSharedPreferences("usermsg", 0).getInt("dzuserid", -1));
		assertEquals(View.VISIBLE, user.findViewById(R.id.personal_layout_login).getVisibility());

		// The first back only warns with a toast. A second back right after it finishes the
		// launcher.
		user.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(user.isFinishing());
		user.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(user.isFinishing());
	}
}
