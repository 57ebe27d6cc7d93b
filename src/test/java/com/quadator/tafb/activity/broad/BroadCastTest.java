/*
 * Tests the friend-circle screens against TafbServer's store: the BroadCastActivity feed,
 * BroadCastDetailActivity replies, commenting through NewsCommentActivity way 4, the forward
 * dialog, EditBroadActivity publishing, and MyBroadCastActivity. Messages are rendered as HTML in
 * WebViews, so shows searches the data loaded into them rather than TextViews. rows strips the
 * header and footer, newest computes from the store which broadcast should lead the feed, and
 * loadMore taps the footer and waits. Many assertions also read an activity's params body to see
 * which page, size or fields were sent.
 */
package com.quadator.tafb.activity.broad;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivityTest.Gallery;
import com.quadator.tafb.activity.news.NewsCommentActivity;
import com.quadator.tafb.activity.news.NewsDetailsTest;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The friend circle: feed, a broadcast's replies, comment, forward, publish, my broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BroadCastTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** The "usermsg" preferences that LoginActivity leaves; dzuserid 0 = a guest. */
	public static void login(int ctuserid, int dzuserid, String username) {
		// Unlike Forum.login, ctuserid comes first here and isAutoLogin is not set; the second
		// argument, dzuserid, is the uid that requests send and the authorid that new broadcasts
		// get.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", Context.MODE_PRIVATE).edit()
				.putInt("ctuserid", ctuserid).putInt("dzuserid", dzuserid).putString("username", username).commit();
	}

	/** The HTML that the WebViews under v show. */
	public static List<String> pages(View v) {
		List<String> out = new ArrayList<String>();
		// Only data passed to loadDataWithBaseURL counts; a WebView loaded another way, or not
		// loaded yet, adds nothing.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			out.add(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
		// Walks the tree depth-first in child order, so pages come back in on-screen tree order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(pages(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	public static boolean shows(Activity a, String html) {
		// A plain substring match over every page, so a fragment of a message is enough.
		for (String page : pages(a.getWindow().getDecorView()))
			if (page.contains(html))
				return true;
		return false;
	}

	/** Rows the list's own adapter holds (without the pull header and footer). */
	public static int rows(ListView list) {
		// Assumes the list has both the pull header and the footer; unlike Forum.rows it does not
		// unwrap the adapter.
		return list.getAdapter().getCount() - 2;
	}

	/** The broadcast that should lead the feed: newest dateline, then highest tid. */
	static JsonObject newest() {
		JsonObject best = null;
		for (JsonObject t : TafbServer.store().where("pcthreads", "fid", 0)) {
			// The first candidate gets c = 1 and is always taken. Datelines are compared as
			// strings, which orders "yyyy-MM-dd HH:mm:ss" values by time; for example "2015-03-11
			// 10:00:00" beats "2015-01-01 08:00:00". Returns null when no fid 0 thread exists.
			int c = best == null ? 1 : Store.str(t, "dateline").compareTo(Store.str(best, "dateline"));
			// When datelines are equal, the higher tid wins.
			if (c > 0 || c == 0 && Store.num(t, "tid") > Store.num(best, "tid"))
				best = t;
		}
		return best;
	}

	/** The row view that the list shows for an adapter position (the pull header is position 0). */
	public static View row(ListView list, int position) {
		// getChildAt indexes laid-out children only, so the first visible position is subtracted;
		// a position that is off screen gives null or another row.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The view with this id that lies outside the list (rows may carry the same ids). */
	static View outside(View v, View list, int id) {
		// Stopping at the list itself keeps its rows, which reuse the same ids, out of the search;
		// otherwise the first match depth-first is returned.
		if (v == list)
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = outside(((ViewGroup) v).getChildAt(i), list, id);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the list's "加载更多" footer and waits until the page has been handled. */
	public static void loadMore(ListView list) throws InterruptedException {
		HeaderViewListAdapter h = (HeaderViewListAdapter) list.getAdapter();
		// For a footer position HeaderViewListAdapter returns the footer view itself, so its first
		// child is the label the user taps.
		final TextView footer = (TextView) ((ViewGroup) h.getView(h.getCount() - 1, null, list)).getChildAt(0);
		footer.performClick();
		// Waits for the label to read 加载更多 again once the page has been handled; if the label
		// never changed, the wait ends at once.
		until(() -> "加载更多".equals(footer.getText().toString()));
	}

	static BroadCastActivity feed() throws InterruptedException {
		final BroadCastActivity a = Robolectric.buildActivity(BroadCastActivity.class).setup().get();
		// A first page of ten (pageSize=10 in the request body) shows as 11 rows.
		until(() -> rows(a.listView) == 11);
		return a;
	}

	@Test
	public void feedShowsTenRowsNewestFirstThenTheNextPageThenRefreshes() throws Exception {
		login(11, 21, "zhangsan");
		final BroadCastActivity a = feed();
		assertEquals("朋友圈", a.tv_title.getText().toString());
		assertEquals(11, rows(a.listView));
		until(() -> shows(a, Store.str(newest(), "message")));
		assertTrue(shows(a, Store.str(newest(), "message")));
		final int all = TafbServer.store().where("pcthreads", "fid", 0).size();
		loadMore(a.listView);
		// Two pages of ten, capped at the number of feed threads: with 15 in the store, 1 + 15 =
		// 16 rows.
		assertEquals(1 + Math.min(all, 20), rows(a.listView));
		a.onRefresh();
		assertEquals(1 + Math.min(all, 20), rows(a.listView)); // the rows stay until page 1 comes
		// The refresh asks for page 1 again, even though page 2 was the last one loaded.
		assertEquals("currPage=1&pageSize=10", a.params.bodyToString());
		until(() -> rows(a.listView) == 11);
		assertEquals(11, rows(a.listView));
	}

	@Test
	public void aGuestIsSentToLoginAndSeesTheFeedOnceLoggedIn() throws Exception {
		// dzuserid 0 makes this a guest, so the feed starts LoginActivity instead of loading.
		login(0, 0, null);
		ActivityController<BroadCastActivity> c = Robolectric.buildActivity(BroadCastActivity.class).setup();
		final BroadCastActivity a = c.get();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onRefresh(); // a pull before logging in must not throw
		// A guest's paging request must not crash.
		loadMore(a.listView);
		login(11, 21, "zhangsan");
		// Replaying pause and resume lets the activity read the new login, and it must then load
		// page 1, not the page that was pulled as a guest.
		c.pause().resume();
		until(() -> rows(a.listView) == 11 && shows(a, Store.str(newest(), "message")));
		assertEquals(11, rows(a.listView));
		assertTrue(shows(a, Store.str(newest(), "message"))); // page 1, not the page pulled as a guest

		login(0, 0, null);
		// The same guest-then-login path is repeated for MyBroadCastActivity.
		ActivityController<MyBroadCastActivity> m = Robolectric.buildActivity(MyBroadCastActivity.class).setup();
		final MyBroadCastActivity mine = m.get();
		mine.onRefresh();
		login(1151, 1101, "broaduser1");
		m.pause().resume();
		until(() -> shows(mine, "我的第一条广播"));
		assertTrue(shows(mine, "我的第一条广播"));
	}

	@Test
	public void aRowOpensTheBroadcastsRepliesAndPaging() throws Exception {
		login(11, 21, "zhangsan");
		final BroadCastActivity a = feed();
		NewsMainActivityTest.waitForTexts(a.listView, Store.str(newest(), "author"));
		// Adapter position 2 holds the newest broadcast, as the tid extra then asserts.
		row(a.listView, 2).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(BroadCastDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Store.num(newest(), "tid"), open.getIntExtra("tid", 0));

		// Thread 11011 is expected to have exactly two replies, shown as 1楼 and 2楼.
		Intent seeded = new Intent(a, BroadCastDetailActivity.class).putExtra("tid", 11011)
				.putExtra("message", "<p>春天来了</p>").putExtra("author", "lisi");
		final BroadCastDetailActivity d = Robolectric.buildActivity(BroadCastDetailActivity.class, seeded).setup().get();
		NewsMainActivityTest.waitForTexts(d.getWindow().getDecorView(), "广播详情", "1楼", "2楼");
		assertTrue(shows(d, "<p>真好看</p>"));
		assertTrue(NewsMainActivityTest.texts(d.getWindow().getDecorView()).contains("lisi发表于2015-03-11 10:00:00"));
		loadMore(d.listView); // an empty next page keeps the rows
		// The count is computed inline as rows does: the adapter size minus header and footer.
		assertEquals(2, d.listView.getAdapter().getCount() - 2);
		d.onRefresh();
		assertEquals(2, rows(d.listView)); // the rows stay until page 1 comes
		// Unlike the feed's body, the detail request starts with the thread's tid.
		assertEquals("tid=11011&currPage=1&pageSize=10", d.params.bodyToString());
		NewsDetailsTest.settle();
		assertEquals(2, rows(d.listView));
	}

	@Test
	public void aCommentShowsAmongTheReplies() throws Exception {
		login(1152, 1102, "broaduser2");
		Intent seeded = new Intent(RuntimeEnvironment.getApplication(), BroadCastDetailActivity.class)
				.putExtra("tid", 11001).putExtra("message", "<p>今天爬山看日出</p>").putExtra("author", "zhangsan");
		BroadCastDetailActivity d = Robolectric.buildActivity(BroadCastDetailActivity.class, seeded).setup().get();
		// The detail screen's own comment button shares its id with the rows' buttons, so the
		// search skips the list to find the screen's button.
		outside(d.getWindow().getDecorView(), d.listView, R.id.broad_item_comment).performClick();
		Intent comment = shadowOf(d).getNextStartedActivity();
		assertEquals(NewsCommentActivity.class.getName(), comment.getComponent().getClassName());
		// Way 4 is the extra that the detail screen passes to NewsCommentActivity.
		assertEquals(4, comment.getIntExtra("way", 0));

		final NewsCommentActivity c = Robolectric.buildActivity(NewsCommentActivity.class, comment).setup().get();
		((EditText) c.findViewById(R.id.chat_edt)).setText("日出真美");
		c.findViewById(R.id.chat_btn_send).performClick();
		until(c::isFinishing);
		assertEquals("评论成功", toast());

		// A fresh activity from the same Intent reloads from the server, so the comment must now
		// appear as 2楼.
		final BroadCastDetailActivity again = Robolectric.buildActivity(BroadCastDetailActivity.class, seeded).setup().get();
		until(() -> shows(again, "日出真美"));
		assertTrue(shows(again, "日出真美"));
		NewsMainActivityTest.waitForTexts(again.getWindow().getDecorView(), "2楼");
	}

	@Test
	public void forwardFromTheFeedAndFromTheDetailScreen() throws Exception {
		login(1152, 1102, "broaduser2");
		BroadCastActivity a = feed();
		String author = Store.str(newest(), "author"), message = Store.str(newest(), "message");
		NewsMainActivityTest.waitForTexts(a.listView, author);
		row(a.listView, 2).findViewById(R.id.broad_item_transpond).performClick();
		forward("转一下");
		// A forward stores the typed text, "<br/>转自:" and the author, another "<br/>", then the
		// original message, as a new feed thread.
		assertTrue(Store.str(newest(), "message").equals("转一下<br/>转自:" + author + "<br/>" + message));
		// The new thread's authorid is the dzuserid from login, 1102.
		assertEquals(1102, Store.num(newest(), "authorid"));

		Intent seeded = new Intent(a, BroadCastDetailActivity.class).putExtra("tid", 11002)
				.putExtra("message", "<p>早市的包子真香</p>").putExtra("author", "lisi");
		BroadCastDetailActivity d = Robolectric.buildActivity(BroadCastDetailActivity.class, seeded).setup().get();
		outside(d.getWindow().getDecorView(), d.listView, R.id.broad_item_transpond).performClick();
		forward("好吃");
		assertEquals("好吃<br/>转自:lisi<br/><p>早市的包子真香</p>", Store.str(newest(), "message"));
	}

	@Test
	public void aRefusedForwardIsReportedAsFailed() throws Exception {
		login(1199, 1199, "nobody"); // a user the server does not know
		BroadCastActivity a = feed();
		NewsMainActivityTest.waitForTexts(a.listView, Store.str(newest(), "author"));
		row(a.listView, 2).findViewById(R.id.broad_item_transpond).performClick();
		refusedForward();
		// The refused request still carries uid 1199 and an empty subject ahead of the message.
		assertTrue(a.params.bodyToString().startsWith("uid=1199&subject=&message="));

		Intent seeded = new Intent(a, BroadCastDetailActivity.class).putExtra("tid", 11002)
				.putExtra("message", "<p>早市的包子真香</p>").putExtra("author", "lisi");
		BroadCastDetailActivity d = Robolectric.buildActivity(BroadCastDetailActivity.class, seeded).setup().get();
		NewsMainActivityTest.waitForTexts(d.getWindow().getDecorView(), "1楼");
		outside(d.getWindow().getDecorView(), d.listView, R.id.broad_item_transpond).performClick();
		refusedForward();
		assertTrue(d.params.bodyToString().startsWith("uid=1199&subject=&message="));
	}

	static void refusedForward() throws InterruptedException {
		// Clearing toasts first makes toast() != null wait for this forward's answer, not an
		// earlier toast.
		ShadowToast.reset();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtInput)).setText("转一下");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> toast() != null);
		assertEquals("转发失败", toast());
	}

	@Test
	public void aFailedFirstPageThenTheNextPageDoesNotCrash() throws Exception {
		login(11, 21, "zhangsan");
		Intent later = new Intent(RuntimeEnvironment.getApplication(), BroadCastDetailActivity.class).putExtra("tid", 11990)
				.putExtra("message", "<p>晚到的广播</p>").putExtra("author", "zhangsan");
		final BroadCastDetailActivity d = Robolectric.buildActivity(BroadCastDetailActivity.class, later).setup().get();
		// The first page fails because the thread is not in the store yet.
		until(() -> "获取数据失败".equals(toast())); // the broadcast is not there yet
		broadcast(11990, 21, "zhangsan");
		// Together with the opening post from broadcast, replies 2 to 11 make 11 posts, one more
		// than a page of ten.
		for (int position = 2; position <= 11; position++)
			TafbServer.store().insert("pcposts", "pid", reply(11990, position));
		loadMore(d.listView);
		d.onRefresh();
		// After the refresh page 1 holds ten posts, the pageSize the detail request uses.
		until(() -> rows(d.listView) == 10);
		assertEquals(10, rows(d.listView));

		login(1190, 1190, "broaduser0"); // not known to the server yet
		final MyBroadCastActivity m = Robolectric.buildActivity(MyBroadCastActivity.class).setup().get();
		until(() -> "获取数据失败".equals(toast()));
		// The refused request must roll the page number back, so the later loadMore asks for page
		// 2 and not page 3.
		loadMore(m.listView); // refused as well: the page goes back
		JsonObject user = new JsonObject();
		user.addProperty("dzuserid", 1190);
		user.addProperty("username", "broaduser0");
		// Only after this insert does the server know user 1190.
		TafbServer.store().insert("users", "dzuserid", user);
		for (int i = 0; i < 21; i++)
			broadcast(11991 + i, 1190, "broaduser0");
		loadMore(m.listView);
		// The request names page 2 with pageSize 20, proving the refused page was given back.
		assertEquals("uid=1190&currPage=2&pageSize=20", m.params.bodyToString());
		m.onRefresh();
		// With 21 broadcasts and pageSize 20, page 1 shows 21 rows, the same 1 + count shape that
		// myBroadcasts expects.
		until(() -> rows(m.listView) == 21);
		assertEquals(21, rows(m.listView));
	}

	/** An old broadcast with its opening post. */
	static void broadcast(int tid, int authorid, String author) {
		// fid 0 places the thread in the feed that newest searches; the dateline is fixed, so ties
		// with other threads on that date fall to the tid.
		JsonObject t = new JsonObject();
		t.addProperty("tid", tid);
		t.addProperty("fid", 0);
		t.addProperty("authorid", authorid);
		t.addProperty("author", author);
		t.addProperty("subject", "");
		t.addProperty("message", "<p>旧广播" + tid + "</p>");
		t.addProperty("dateline", "2015-01-01 08:00:00");
		t.addProperty("replies", 0);
		TafbServer.store().insert("pcthreads", "tid", t);
		JsonObject first = reply(tid, 1);
		// The opening post is a reply at position 1 with first set to 1, written under the
		// broadcast's own author.
		first.addProperty("first", 1);
		first.addProperty("authorid", authorid);
		first.addProperty("author", author);
		TafbServer.store().insert("pcposts", "pid", first);
	}

	static JsonObject reply(int tid, int position) {
		// Every reply is by lisi (authorid 22) with first 0, and its message names its position so
		// each row can be told apart.
		JsonObject p = new JsonObject();
		p.addProperty("tid", tid);
		p.addProperty("first", 0);
		p.addProperty("position", position);
		p.addProperty("authorid", 22);
		p.addProperty("author", "lisi");
		p.addProperty("subject", "");
		p.addProperty("message", "<p>回复" + position + "</p>");
		p.addProperty("dateline", "2015-01-01 09:00:00");
		return p;
	}

	static void forward(String text) throws InterruptedException {
		// Counting threads first makes the wait also require a new stored thread, not only the
		// toast.
		final int before = TafbServer.store().all("pcthreads").size();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtInput)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "转发成功".equals(toast()) && TafbServer.store().all("pcthreads").size() > before);
		assertEquals("转发成功", toast());
	}

	@Test
	public void publishWithTextAndAPhotoThenItLeadsTheFeed() throws Exception {
		login(1151, 1101, "broaduser1");
		final EditBroadActivity e = Robolectric.buildActivity(EditBroadActivity.class).setup().get();
		e.findViewById(R.id.editbroad_layout_camera).performClick();
		// The camera Intent is answered with an 8×8 bitmap in "data", and receiveResult delivers
		// it to the activity's result handler.
		Intent camera = shadowOf(e).getNextStartedActivityForResult().intent;
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(e).receiveResult(camera, Activity.RESULT_OK, shot);
		until(() -> "上传成功".equals(toast()));
		// Each successful upload adds one cell to the photo grid.
		assertEquals(1, e.gridView.getAdapter().getCount());
		ShadowToast.reset();
		e.findViewById(R.id.editbroad_layout_picture).performClick();
		shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Gallery.pick("gallery23"));
		until(() -> "上传成功".equals(toast()));
		assertEquals(2, e.gridView.getAdapter().getCount());

		((EditText) e.findViewById(R.id.editbroad_edt_content)).setText("山顶的云");
		e.findViewById(R.id.main_top_right).performClick();
		assertTrue(e.dialog.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(e::isFinishing);
		assertEquals("发表成功！", toast());
		String message = Store.str(newest(), "message");
		// Expects both uploaded images as img tags, then "<br/>", then the text; \d+ accepts any
		// upload number.
		assertTrue(message, message.matches("(<img src='" + QuadatorConstant.bbsUrl + "upload\\d+\\.jpg' />){2}<br/>山顶的云"));

		final BroadCastActivity a = feed();
		until(() -> shows(a, "山顶的云"));
		assertTrue(shows(a, "山顶的云"));
	}

	@Test
	public void publishRulesEmptyTextCancelAndARefusal() throws Exception {
		login(1151, 1101, "broaduser1");
		EditBroadActivity e = Robolectric.buildActivity(EditBroadActivity.class).setup().get();
		e.findViewById(R.id.main_top_right).performClick();
		// Publishing with empty content shows a toast instead of sending.
		assertEquals("内容不能为空", toast());
		((EditText) e.findViewById(R.id.editbroad_edt_content)).setText("再想想");
		e.findViewById(R.id.main_top_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the cancel button's dismissal run before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(e.dialog.isShowing());

		login(1199, 1199, "nobody"); // a user the server does not know
		final EditBroadActivity refused = Robolectric.buildActivity(EditBroadActivity.class).setup().get();
		((EditText) refused.findViewById(R.id.editbroad_edt_content)).setText("无人");
		refused.findViewById(R.id.main_top_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "发表失败！".equals(toast()));
		assertEquals("发表失败！", toast());
		assertFalse(refused.isFinishing());
		ShadowToast.reset();
		// The retry is sent after a refusal with the same content.
		refused.findViewById(R.id.main_top_right).performClick(); // once more: the same four fields, once each
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "发表失败！".equals(toast()));
		// Four &-separated fields show that the retry did not add its fields a second time.
		assertEquals(4, refused.params.bodyToString().split("&").length);
	}

	@Test
	public void myBroadcastsListsOnlyMineAndItsBackButtonCloses() throws Exception {
		login(1151, 1101, "broaduser1");
		final MyBroadCastActivity m = Robolectric.buildActivity(MyBroadCastActivity.class).setup().get();
		until(() -> shows(m, "我的第一条广播"));
		assertEquals("我的广播", m.tv_title.getText().toString());
		int mine = TafbServer.store().filter("pcthreads", t -> Store.num(t, "fid") == 0 && Store.num(t, "authorid") == 1101).size();
		// The list holds one row more than the user's own feed threads in the store.
		assertEquals(1 + mine, rows(m.listView));
		m.onRefresh();
		assertEquals(1 + mine, rows(m.listView)); // the rows stay until page 1 comes
		// My broadcasts send the uid and use pageSize 20, unlike the feed's 10.
		assertEquals("uid=1101&currPage=1&pageSize=20", m.params.bodyToString());
		NewsDetailsTest.settle();
		assertEquals(1 + mine, rows(m.listView));
		assertEquals(2131558875, R.id.main_top_left);
		m.findViewById(R.id.main_top_left).performClick();
		// The top-left button must close the screen.
		assertTrue(m.isFinishing());
		assertNotNull(m);
	}
}
