/*
 * Covers the saved-items screen, whose two tabs each hold a list with the id news_listView: tab 0
 * for news and tab 1 for posts. row locates a tab's list by walking the view tree and binds each
 * data row until one shows the wanted text. save and collected write and read "collects" rows in
 * the server store directly, so tests can set up saved items and check deletions without the UI.
 * Deletion goes through a long-press and a confirm dialog, and server replies are awaited with
 * until.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.bbs.BBSDetailsActivity;
import com.quadator.tafb.activity.news.NewsDetailsArticleActivity;
import com.quadator.tafb.activity.news.NewsDetailsTest;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.server.TafbServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saved news and posts (MyCollectActivity's two tabs), from the personal panel's 收藏. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	static void lists(View v, List<ListView> out) {
		// The walk is depth-first in child order, so found.get(0) and found.get(1) are the two
		// tabs in layout order.
		if (v instanceof ListView && v.getId() == R.id.news_listView) out.add((ListView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
	}

	/** The row that the tab's list binds for an item showing this text, or null. */
	static View row(MyCollectActivity a, int tab, String text) {
		List<ListView> found = new ArrayList<ListView>();
		lists(a.getWindow().getDecorView(), found);
		ListView list = found.get(tab);
		// The loop skips header and footer positions, so only real items are matched.
		for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount() - list.getFooterViewsCount(); p++) {
			// A null convertView makes the adapter bind a new row, so rows are found even when the
			// list has not laid them out on screen.
			View v = list.getAdapter().getView(p, null, list);
			if (NewsMainActivityTest.texts(v).contains(text)) return v;
		}
		return null;
	}

	static void remove(MyCollectActivity a, int tab, String text) {
		// A long-press opens the 删除收藏 dialog, and its positive button confirms the delete.
		row(a, tab, text).performLongClick();
		assertEquals("删除收藏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static String collected(int uid, int collectid, String type) {
		// Matches as text through is, so an int uid matches however the store keeps it. Returns
		// null once no matching row is left, which suits assertNull.
		return TafbServer.store().filter("collects", c -> is(c, "uid", uid) && is(c, "collectid", collectid) && is(c, "type", type)).isEmpty() ? null : "saved";
	}

	@Test
	public void listsSavedNewsAndPostsOpensAndRemovesThem() throws Exception {
		loginAs(707);
		PersonalCenterActivity panel = AccountTest.panel();
		// Grid cell 0 opens the saved-items screen.
		PersonalCenterActivityTest.clickCell(panel, 0);
		MyCollectActivity a = AccountTest.next(panel, MyCollectActivity.class);
		// Both tabs load separately, so the test waits until each shows one of its items.
		assertTrue(until(() -> row(a, 0, "城市夜景航拍") != null && row(a, 1, "周末去爬山") != null));
		assertTrue(row(a, 0, "景区春季开放时间调整") != null && row(a, 0, "春日山景") != null);

		row(a, 0, "景区春季开放时间调整").performClick();
		Intent news = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailsArticleActivity.class.getName(), news.getComponent().getClassName());
		// A news row opens the article screen with its content id; a post row below opens the
		// thread screen with "mtid".
		assertEquals(101, news.getIntExtra("contentid", 0));
		row(a, 1, "周末去爬山").performClick();
		Intent post = shadowOf(a).getNextStartedActivity();
		assertEquals(BBSDetailsActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(7030, post.getIntExtra("mtid", 0));

		remove(a, 0, "春日山景");
		assertTrue(until(() -> row(a, 0, "春日山景") == null));
		assertEquals("删除成功", toast());
		// The removed news item is checked under uid 757 and the removed post under 707, the uids
		// the saved rows carry for each type.
		assertNull(collected(757, 102, "0"));
		remove(a, 1, "帖子2");
		assertTrue(until(() -> row(a, 1, "帖子2") == null));
		assertNull(collected(707, 7001, "1"));
		// Removing one post leaves the other saved post listed.
		assertTrue(row(a, 1, "周末去爬山") != null);
	}

	/** Saves an item for the user as the server stores it. */
	static void save(int uid, int collectid, String type) {
		JsonObject c = new JsonObject();
		c.addProperty("uid", uid);
		c.addProperty("collectid", collectid);
		c.addProperty("type", type);
		// The fields mirror a saved row; type "0" is used for news and "1" for posts in these
		// tests.
		c.addProperty("dateline", "2015-03-19 10:00:00");
		TafbServer.store().insert("collects", "id", c);
	}

	@Test
	public void anArticleOpensWithItsOwnTextAfterOtherRowsAreShown() throws Exception {
		loginAs(705);
		// Two news items are saved under uid 755 while logged in as 705, so this user's news tab
		// shows both.
		save(755, 101, "0");
		save(755, 201, "0");
		MyCollectActivity a = AccountTest.start(MyCollectActivity.class, new Intent());
		assertTrue(until(() -> row(a, 0, "景区春季开放时间调整") != null));
		View first = row(a, 0, "景区春季开放时间调整");
		// A second row is bound after the first is kept. Clicking the first must still send its
		// own content id, description and thumb, so bound rows must not share item state.
		row(a, 0, "老城区道路改造完工");
		first.performClick();
		Intent news = shadowOf(a).getNextStartedActivity();
		assertEquals(101, news.getIntExtra("contentid", 0));
		assertEquals("自三月起景区每天延长开放一小时。", news.getStringExtra("description"));
		assertEquals("red.png", news.getStringExtra("thumb"));
	}

	@Test
	public void leavingBeforeADeleteIsAnsweredDoesNoHarm() throws Exception {
		loginAs(706);
		save(756, 101, "0");
		save(706, 7030, "1");
		ActivityController<MyCollectActivity> ctl = Robolectric.buildActivity(MyCollectActivity.class, new Intent()).setup();
		MyCollectActivity a = ctl.get();
		assertTrue(until(() -> row(a, 0, "景区春季开放时间调整") != null && row(a, 1, "周末去爬山") != null));
		// Holding the store's lock keeps the server from answering either delete until the screen
		// has been destroyed. The replies then arrive for a dead screen.
		synchronized (TafbServer.store()) { // the server answers once the screen is gone
			remove(a, 0, "景区春季开放时间调整");
			remove(a, 1, "周末去爬山");
			ctl.pause().stop().destroy();
		}
		// Both deletes still take effect after the screen is gone.
		assertTrue(until(() -> collected(756, 101, "0") == null && collected(706, 7030, "1") == null));
		NewsDetailsTest.settle();
	}

	@Test
	public void loggedOutTheTabsAskForALogin() throws Exception {
		// Clearing the preferences logs the user out, so the screen shows 未登录 and starts
		// LoginActivity.
		prefs().edit().clear().commit();
		MyCollectActivity a = AccountTest.start(MyCollectActivity.class, new Intent());
		assertEquals("未登录", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
