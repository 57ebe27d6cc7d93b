/*
 * Robolectric tests that drive the group screens against a local TafbServer and check both the UI
 * and the server Store. Each test logs in as a seeded user and opens activities through
 * Robolectric. It then clicks views and checks the intent each click starts with next, or waits
 * with until for toasts, rows or Store changes. Some tests point a static QuadatorConstant URL at
 * NO_SERVER to force a network failure. They restore it in a finally block, because the constants
 * are static and later requests in the same process read them. The static helpers are
 * package-visible for reuse by other test classes.
 */
package com.quadator.tafb.activity.group;

import static com.quadator.tafb.activity.news.NewsDetailsTest.settle;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.broad.BroadCastTest.loadMore;
import static com.quadator.tafb.activity.broad.BroadCastTest.login;
import static com.quadator.tafb.activity.broad.BroadCastTest.row;
import static com.quadator.tafb.activity.broad.BroadCastTest.rows;
import static com.quadator.tafb.activity.broad.BroadCastTest.shows;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.texts;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsCommentActivity;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivity;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivityTest.Gallery;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.MyBBSActivity;
import com.quadator.tafb.activity.slide.ChatActivity;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Groups: the tab, a joined group, threads, posting, inviting, leaving, managing, creating, joining, profiles. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/**
	 * Runs before every test, so each test can rely on the users, groups, threads and members that
	 * TafbServer.start provides in its Store.
	 */
	@Before
	public void startServer() {
		TafbServer.start();
	}

	/**
	 * Builds an explicit intent for the class on the Robolectric application context; callers
	 * chain putExtra onto it for the extras the screen reads.
	 */
	static Intent start(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views exist and
	 * the requests sent from onCreate and onResume are already under way when it returns.
	 */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Pops the next intent from the activity's started-activity queue, so each call uses up one
	 * intent. A second call for the same click sees whatever was started after it. The component
	 * check makes a wrong target fail at once.
	 */
	static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * The caller must first open the menu (main_top_right) so that the latest popup window is the
	 * one whose buttons are wanted.
	 */
	static View popupButton(int id) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p.getContentView().findViewById(id);
	}

	/**
	 * The extras JoinedGroup2Activity reads. fid travels as a String, and isAuthor switches the
	 * menu's collect button between managing the group (owner) and leaving it.
	 */
	static Intent joined(String fid, String title, boolean isAuthor) {
		return start(JoinedGroup2Activity.class).putExtra("fid", fid).putExtra("title", title).putExtra("isAuthor", isAuthor);
	}

	static boolean member(int fid, int uid) {
		// True when at least one groupmembers row has both this fid and this uid; used after a
		// join, leave or removal to check the server side.
		return !TafbServer.store().filter("groupmembers", m -> Store.num(m, "fid") == fid && Store.num(m, "uid") == uid).isEmpty();
	}

	/** An address where nothing listens, so a request to it fails as with no network. */
	static final String NO_SERVER = "http://127.0.0.1:1/";

	/** Picks red.png through the screen's 选择图片 chooser and waits for its upload. */
	static void pickFromGallery(Activity a, String authority) throws Exception {
		// The negative button of the chooser is the system album. Idling the main looper lets the
		// screen queue its activity-for-result. Answering the intent the screen itself started
		// keeps the request code matching.
		a.findViewById(R.id.creatgroup_tv_choseimg).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 系统相册
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Gallery.pick(authority));
		// Fails unless the upload toast appears; callers reset ShadowToast beforehand when an
		// earlier identical toast could satisfy the wait.
		assertTrue(until(() -> "图片上传成功".equals(toast())));
	}

	/** The page's fragment that ControlActivity's pager shows at this position. */
	static Fragment page(FragmentActivity a, int position) {
		// The tag has the form FragmentPagerAdapter gives its pages, "android:switcher:<pager
		// id>:<position>"; null comes back until the pager has built that page.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.friends_pager + ":" + position);
	}

	/** The fragment leaves its screen, as when the user goes back, before its reply is handled. */
	static void leave(FragmentActivity a, Fragment f) {
		a.getSupportFragmentManager().beginTransaction().remove(f).commit();
		// Running the pending removal at once detaches the fragment now, before the looper
		// delivers the reply the fragment is waiting for.
		a.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void groupTabListsMyGroupsItsAdvertsAndOpensAGroup() throws Exception {
		// Seeded user 1251/1201 founded 登山小组, so its row should carry isAuthor true.
		login(1251, 1201, "groupowner");
		final Group2Activity g = open(Group2Activity.class, start(Group2Activity.class));
		waitForTexts(g.listview, "登山小组", "管理小组");
		// Exactly two rows means the tab lists only the groups this user is in, even though other
		// groups exist.
		assertEquals(2, g.listview.getAdapter().getCount()); // not the public groups to join
		until(() -> g.viewpager.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, g.viewpager.getVisibility());

		// The first slider page is an advert; it opens CustomAdvActivity, which must render the
		// advert's HTML content.
		g.viewpager.getChildAt(0).performClick();
		Intent adv = next(g, CustomAdvActivity.class);
		CustomAdvActivity c = open(CustomAdvActivity.class, adv);
		assertTrue(shows(c, "<p>圈子活动报名中</p>"));

		g.listview.performItemClick(g.listview.getChildAt(0), 0, 0);
		Intent i = next(g, JoinedGroup2Activity.class);
		assertEquals("12001", i.getStringExtra("fid"));
		assertEquals("登山小组", i.getStringExtra("title"));
		assertTrue(i.getBooleanExtra("isAuthor", false));
		g.findViewById(R.id.group2_tv_create).performClick();
		next(g, CreatGroupActivity.class);
		g.findViewById(R.id.group2_tv_other).performClick();
		next(g, OtherGroupActivity.class);

		// The same group, opened by a plain member, must be passed isAuthor false.
		login(1252, 1202, "groupmember");
		final Group2Activity m = open(Group2Activity.class, start(Group2Activity.class));
		waitForTexts(m.listview, "登山小组", "摄影圈");
		m.listview.performItemClick(m.listview.getChildAt(0), 0, 0);
		assertFalse(next(m, JoinedGroup2Activity.class).getBooleanExtra("isAuthor", true));
	}

	@Test
	public void aJoinedGroupsThreadsPageAndRefreshAndItsMembersOpenProfiles() throws Exception {
		login(1251, 1201, "groupowner");
		ActivityController<JoinedGroup2Activity> c = Robolectric.buildActivity(JoinedGroup2Activity.class,
				joined("12001", "登山小组", true)).setup();
		final JoinedGroup2Activity j = c.get();
		final ListView threads = (ListView) j.findViewById(R.id.joined_group_left_listview);
		// The first page of threads is 20 rows.
		until(() -> rows(threads) == 20);
		waitForTexts(threads, "登山记录第21期");
		settle(); // onCreate and onResume each ask for page 1: let both replies arrive before more is asked for
		loadMore(threads);
		// The second page adds at most 20 more. With 25 threads in 12001 the list would hold 25
		// rows; with 60 it would stop at 40.
		final int all = TafbServer.store().where("pcthreads", "fid", 12001).size();
		assertEquals(Math.min(all, 40), rows(threads));

		// Row 1 is the newest thread by newestThread's ordering, and its tid travels as the mtid
		// extra.
		row(threads, 1).performClick();
		Intent detail = next(j, GroupDeatailActivity.class);
		assertEquals(Store.str(newestThread(12001), "tid"), detail.getStringExtra("mtid"));
		c.pause().resume(); // back from the thread: no page is listed twice
		// Resuming reloads page 1 in place of the 40 rows, so the list is back to 20 rather than
		// 60.
		until(() -> rows(threads) == 20);
		assertEquals(20, rows(threads));

		// The right tab lists the members; all of them fit on one page, which is why loading more
		// reports nothing left.
		j.findViewById(R.id.joined_linear_right).performClick();
		final ListView members = (ListView) j.findViewById(R.id.joined_group_right_listview);
		waitForTexts(members, "groupowner", "groupmember");
		assertEquals(TafbServer.store().where("groupmembers", "fid", 12001).size(), rows(members));
		loadMore(members);
		assertEquals("没有更多了!", toast());
		// The user's own row opens their own profile editor. Another member's row opens
		// FriendActivity with that uid and isFrent set.
		for (int k = 1; k <= rows(members); k++) {
			View r = row(members, k);
			String name = ((TextView) r.findViewById(R.id.name)).getText().toString();
			r.performClick();
			if (name.equals("groupowner"))
				next(j, EditPersonalMessageActivity.class);
			else if (name.equals("groupmember")) {
				Intent f = next(j, FriendActivity.class);
				assertEquals(1202, f.getIntExtra("uid", 0));
				assertTrue(f.getBooleanExtra("isFrent", false));
			}
		}
	}

	/**
	 * Picks the latest dateline by string comparison, which orders correctly for the "yyyy-MM-dd
	 * HH:mm:ss" form. For example, 09:00:00 beats 08:00:00 on the same day. Equal datelines are
	 * broken by the larger tid, and the result is null when the group has no threads.
	 */
	static JsonObject newestThread(int fid) {
		JsonObject best = null;
		for (JsonObject t : TafbServer.store().where("pcthreads", "fid", fid))
			if (best == null || Store.str(t, "dateline").compareTo(Store.str(best, "dateline")) > 0
					|| Store.str(t, "dateline").equals(Store.str(best, "dateline")) && Store.num(t, "tid") > Store.num(best, "tid"))
				best = t;
		return best;
	}

	static GroupDeatailActivity thread(String tid) {
		// Opens a thread's detail screen with the two extras it reads, the thread id as mtid and a
		// display name.
		return open(GroupDeatailActivity.class, start(GroupDeatailActivity.class).putExtra("mtid", tid).putExtra("name", "圈子"));
	}

	/** A new thread in 读书会 with 25 posts, so its replies fill a second page; returns its tid. */
	static String longThread() {
		// Store.insert fills in the tid on t, which is why the posts and the return value can read
		// it afterwards.
		JsonObject t = new JsonObject();
		t.addProperty("fid", 12003);
		t.addProperty("authorid", 1201);
		t.addProperty("author", "groupowner");
		t.addProperty("subject", "读书笔记");
		t.addProperty("message", "<p>读书笔记</p>");
		t.addProperty("dateline", "2015-05-01 08:00:00");
		t.addProperty("replies", 24);
		TafbServer.store().insert("pcthreads", "tid", t);
		// Only position 1 is flagged first, leaving 24 replies to match the thread's replies
		// count. Page 1 shows 21 rows and page 2 adds the remaining 5, 26 in all.
		for (int k = 1; k <= 25; k++) {
			JsonObject p = new JsonObject();
			p.addProperty("tid", Store.num(t, "tid"));
			p.addProperty("first", k == 1 ? 1 : 0);
			p.addProperty("position", k);
			p.addProperty("authorid", 1201);
			p.addProperty("author", "groupowner");
			p.addProperty("subject", "");
			p.addProperty("message", "<p>第" + k + "条</p>");
			p.addProperty("dateline", "2015-05-01 09:00:00");
			TafbServer.store().insert("pcposts", "pid", p);
		}
		return Store.str(t, "tid");
	}

	@Test
	public void aLongThreadsSecondPageLoadsAfterAReturnAndAfterAFailedFirstPage() throws Exception {
		login(1251, 1201, "groupowner");
		String tid = longThread();
		ActivityController<GroupDeatailActivity> c = Robolectric.buildActivity(GroupDeatailActivity.class,
				start(GroupDeatailActivity.class).putExtra("mtid", tid).putExtra("name", "圈子")).setup();
		final GroupDeatailActivity d = c.get();
		until(() -> rows(d.listview) == 21); // the subject row and 20 replies
		settle();
		loadMore(d.listview);
		assertEquals(26, rows(d.listview));
		c.pause().resume(); // back from a profile: the list starts again from page 1
		until(() -> rows(d.listview) == 21);
		settle();
		loadMore(d.listview);
		assertEquals(26, rows(d.listview));

		final GroupDeatailActivity e;
		String url = QuadatorConstant.getPcPostByTid;
		// Only the post URL is broken, so the first page request from onCreate fails. It is
		// restored in finally before loadMore, so page 2 does reach the server.
		QuadatorConstant.getPcPostByTid = NO_SERVER + "getPcPostByTid";
		try {
			e = thread(tid);
			settle();
		} finally {
			QuadatorConstant.getPcPostByTid = url;
		}
		loadMore(e.listview); // page 2 arrives while page 1 never did
		// A page 2 reply that arrives without page 1 must not be listed on its own.
		assertEquals(0, rows(e.listview));
		// A refresh asks for page 1 again; after it arrives, paging continues normally to 26 rows.
		e.onRefresh();
		until(() -> rows(e.listview) == 21);
		loadMore(e.listview);
		assertEquals(26, rows(e.listview));
	}

	@Test
	public void aThreadShowsItsRepliesAndAvatarsOpenProfiles() throws Exception {
		login(1251, 1201, "groupowner");
		final GroupDeatailActivity d = thread("12021");
		// Waits for the subject, a reply author and a floor label before rows are read by
		// position.
		waitForTexts(d.listview, "登山记录第21期", "groupmember", "3楼");
		assertTrue(shows(d, "<p>下次我也去</p>"));
		d.onRefresh(); // the subject row shows once the posts are read again
		waitForTexts(d.listview, "登山记录第21期");
		// Rows 2 to 4 are replies. Tapping the user's own avatar opens the profile editor. Another
		// author's profile starts only after an asynchronous step, hence the wait, and carries the
		// username plus the uid the Store holds for that user as dzuserid.
		for (int k = 2; k <= 4; k++) {
			View r = row(d.listview, k);
			String who = ((TextView) r.findViewById(R.id.groupdetail_list_item_username)).getText().toString();
			r.findViewById(R.id.groupdetail_list_item_img).performClick();
			if (who.equals("groupowner"))
				next(d, EditPersonalMessageActivity.class);
			else {
				until(() -> shadowOf(d).peekNextStartedActivity() != null);
				Intent f = next(d, FriendActivity.class);
				assertEquals(who, f.getStringExtra("username"));
				assertEquals(Store.num(TafbServer.store().find("users", "username", who), "dzuserid"), f.getIntExtra("uid", 0));
			}
		}
	}

	@Test
	public void commentOnAndCollectAGroupThread() throws Exception {
		login(1252, 1202, "groupmember");
		GroupDeatailActivity d = thread("12020");
		d.findViewById(R.id.main_top_right).performClick();
		popupButton(R.id.popup_btn_comment).performClick();
		Intent comment = next(d, NewsCommentActivity.class);
		// way 3 and the thread id as topicid tell NewsCommentActivity it is replying to a group
		// thread.
		assertEquals(3, comment.getIntExtra("way", 0));
		assertEquals(12020, comment.getIntExtra("topicid", 0));
		final NewsCommentActivity c = open(NewsCommentActivity.class, comment);
		((EditText) c.findViewById(R.id.chat_edt)).setText("同去同去");
		c.findViewById(R.id.chat_btn_send).performClick();
		// The comment screen finishes only when the server accepts the reply; a fresh detail
		// screen then has to list the new text.
		until(c::isFinishing);
		assertEquals("回复成功", toast());
		final GroupDeatailActivity again = thread("12020");
		until(() -> shows(again, "同去同去"));
		assertTrue(shows(again, "同去同去"));

		again.findViewById(R.id.main_top_right).performClick();
		popupButton(R.id.popup_btn_collect).performClick();
		until(() -> "收藏成功".equals(toast()));
		// Exactly one collect row of type "2" for this user and thread, so collecting stores the
		// thread once.
		assertEquals(1, TafbServer.store().filter("collects",
				r -> Store.num(r, "uid") == 1202 && Store.num(r, "collectid") == 12020 && "2".equals(Store.str(r, "type"))).size());
	}

	@Test
	public void postANewThreadWithAPhotoFromTheGroupMenu() throws Exception {
		login(1252, 1202, "groupmember");
		JoinedGroup2Activity j = open(JoinedGroup2Activity.class, joined("12005", "管理小组", false));
		j.findViewById(R.id.main_top_right).performClick();
		// For a non-owner the collect button is labelled 退出, and the comment button opens the
		// new-post screen for this fid.
		assertEquals("退出", ((TextView) popupButton(R.id.popup_btn_collect)).getText().toString());
		popupButton(R.id.popup_btn_comment).performClick();
		Intent post = next(j, CreateNewPostActivity.class);
		assertEquals("12005", post.getStringExtra("fid"));

		// The login switches to the owner before the post screen opens, and userid is supplied
		// explicitly.
		login(1251, 1201, "groupowner");
		final CreateNewPostActivity p = open(CreateNewPostActivity.class, post.putExtra("userid", "1201"));
		p.findViewById(R.id.main_top_right).performClick();
		// Posting with empty fields is refused locally with a toast.
		assertEquals("请输入内容!", toast());
		p.findViewById(R.id.create_new_post_linear_picture).performClick();
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Gallery.pick("gallery45"));
		assertTrue(until(() -> "图片上传成功".equals(toast())));
		ShadowToast.reset();
		// A camera result carries its photo as a Bitmap under "data", as ACTION_IMAGE_CAPTURE
		// returns a thumbnail; the toast reset lets the wait see the second upload's toast.
		p.findViewById(R.id.create_new_post_linear_camera).performClick();
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		until(() -> "图片上传成功".equals(toast()));
		assertEquals(View.VISIBLE, p.tv_upimage.getVisibility());
		ShadowToast.reset();
		p.tv_upimage.performClick(); // 上传图片 uploads the photo again
		until(() -> "图片上传成功".equals(toast()));
		assertEquals("图片上传成功", toast());

		p.createnewpost_title.setText("新的一期");
		p.createnewpost_content.setText("周日见");
		p.findViewById(R.id.main_top_right).performClick();
		until(p::isFinishing);
		assertEquals("发帖成功", toast());
		JsonObject t = newestThread(12005);
		assertEquals("新的一期", Store.str(t, "subject"));
		// The stored message is the typed content followed by an img tag pointing at an uploaded
		// jpg under bbsUrl.
		assertTrue(Store.str(t, "message").matches("周日见<img src=\"" + QuadatorConstant.bbsUrl + "upload\\d+\\.jpg\" />"));

		final CreateNewPostActivity refused = open(CreateNewPostActivity.class, start(CreateNewPostActivity.class)
				.putExtra("fid", "12002").putExtra("userid", "1201")); // not a member of 12002
		refused.createnewpost_title.setText("标题");
		refused.createnewpost_content.setText("内容");
		refused.findViewById(R.id.main_top_right).performClick();
		until(() -> "发帖失败".equals(toast()));
		// A refused post shows a failure toast and keeps the screen open, so the user's text is
		// not lost.
		assertFalse(refused.isFinishing());
	}

	@Test
	public void inviteFriendsIntoAGroup() throws Exception {
		login(1251, 1201, "groupowner");
		JoinedGroup2Activity j = open(JoinedGroup2Activity.class, joined("12001", "登山小组", true));
		j.findViewById(R.id.main_top_right).performClick();
		popupButton(R.id.popup_btn_share).performClick();
		final InviteFriendsActivity inv = open(InviteFriendsActivity.class, next(j, InviteFriendsActivity.class));
		waitForTexts(inv.listview, "groupmember", "groupfriend");
		// Sending with nobody ticked is refused with a toast.
		inv.finish(inv.listview);
		assertEquals("请选择好友！", toast());
		for (int k = 0; k < inv.listview.getChildCount(); k++) {
			View r = inv.listview.getChildAt(k);
			if (((TextView) r.findViewById(R.id.friends_item_name)).getText().toString().equals("groupfriend"))
				r.performClick();
		}
		inv.edittext.setText("group"); // the filtered list's rows show who is ticked
		waitForTexts(inv.listview, "已选");
		for (int k = 0; k < inv.listview.getChildCount(); k++) {
			View r = inv.listview.getChildAt(k);
			// In the filtered list only groupfriend's row shows 已选, so the ticks survive
			// filtering.
			assertEquals(((TextView) r.findViewById(R.id.friends_item_name)).getText().toString().equals("groupfriend"),
					texts(r).contains("已选"));
		}
		inv.finish(inv.listview);
		until(inv::isFinishing);
		assertEquals("发送成功", toast());
		// One group_join notification reaches groupfriend (uid 1204) for this group.
		assertEquals(1, TafbServer.store().filter("notifications", n -> Store.num(n, "touid") == 1204
				&& "group_join".equals(Store.str(n, "type")) && Store.num(n, "fid") == 12001).size());
	}

	@Test
	public void findOtherGroupsJoinOneThenLeaveIt() throws Exception {
		login(1253, 1203, "groupguest");
		final OtherGroupActivity o = open(OtherGroupActivity.class, start(OtherGroupActivity.class));
		waitForTexts(o.getWindow().getDecorView(), "登山小组", "跑步团");
		assertFalse(texts(o.getWindow().getDecorView()).contains("摄影圈")); // private
		assertFalse(texts(o.getWindow().getDecorView()).contains("管理小组")); // already in
		for (int k = 0; k < o.group_listview.getChildCount(); k++) {
			View r = o.group_listview.getChildAt(k);
			if (((TextView) r.findViewById(R.id.othergroup_list_item_name)).getText().toString().equals("跑步团")) {
				// Joining adds the membership; a second tap on the same row fails because the user
				// is now already a member.
				r.findViewById(R.id.othergroup_list_item_btn).performClick();
				until(() -> "加入成功".equals(toast()));
				assertTrue(member(12004, 1203));
				r.findViewById(R.id.othergroup_list_item_btn).performClick();
				until(() -> "加入失败".equals(toast()));
				assertEquals("加入失败", toast());
			}
		}

		// Opened as a non-owner, the collect button leaves the group, removes the membership and
		// finishes the screen.
		final JoinedGroup2Activity j = open(JoinedGroup2Activity.class, joined("12004", "跑步团", false));
		j.findViewById(R.id.main_top_right).performClick();
		popupButton(R.id.popup_btn_collect).performClick();
		until(j::isFinishing);
		assertEquals("已退出群组", toast());
		assertFalse(member(12004, 1203));
	}

	@Test
	public void theOwnerEditsTheGroupAndRemovesAMember() throws Exception {
		login(1251, 1201, "groupowner");
		Group2Activity g = open(Group2Activity.class, start(Group2Activity.class));
		waitForTexts(g.listview, "管理小组");
		// The row is found by its text because the order of the user's groups is not fixed.
		for (int k = 0; k < g.listview.getChildCount(); k++)
			if (((TextView) g.listview.getChildAt(k)).getText().toString().equals("管理小组"))
				g.listview.performItemClick(g.listview.getChildAt(k), k, 0);
		JoinedGroup2Activity j = open(JoinedGroup2Activity.class, next(g, JoinedGroup2Activity.class));
		j.findViewById(R.id.main_top_right).performClick();
		popupButton(R.id.popup_btn_collect).performClick();
		final ControlActivity c = open(ControlActivity.class, next(j, ControlActivity.class));
		// Idling lets the pager build its pages and the edit page fill in the group's current
		// name.
		shadowOf(Looper.getMainLooper()).idle();
		EditText name = (EditText) c.findViewById(R.id.creatgroup_tv_name);
		assertEquals("管理小组", name.getText().toString());
		name.setText("");
		c.findViewById(R.id.main_top_right).performClick();
		assertEquals("名字或简介不能为空", toast());
		name.setText("管理小组二");
		// The private radio is stored as visible 2.
		c.findViewById(R.id.creatgroup_radio_private).performClick();
		c.findViewById(R.id.main_top_right).performClick();
		until(() -> "修改成功".equals(toast()));
		JsonObject group = TafbServer.store().find("groups", "fid", 12005);
		assertEquals("管理小组二", Store.str(group, "name"));
		assertEquals(2, Store.num(group, "visible"));
		// Cleared so that pickFromGallery's wait sees a new upload toast rather than an older one.
		ShadowToast.reset();
		pickFromGallery(c, "gallery66");

		c.viewpager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView members = (ListView) c.findViewById(R.id.member_listview);
		waitForTexts(members, "groupguest");
		String url = QuadatorConstant.membersGroup;
		// A refresh that fails must show the network error toast and keep the rows already listed.
		QuadatorConstant.membersGroup = NO_SERVER + "membersGroup";
		try {
			((ControlMemberFragment) page(c, 1)).onRefresh();
			until(() -> "网络错误".equals(toast()));
			assertEquals(1, rows(members)); // a failed refresh keeps groupguest shown
		} finally {
			QuadatorConstant.membersGroup = url;
		}
		for (int k = 1; k <= rows(members); k++) {
			View r = row(members, k);
			if (texts(r).contains("groupguest"))
				r.performLongClick();
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "删除成功".equals(toast()));
		assertFalse(member(12005, 1203));

		// The failed reply now reaches a fragment already removed from the screen; settling
		// without an exception is the check.
		QuadatorConstant.membersGroup = NO_SERVER + "membersGroup";
		try {
			ControlMemberFragment f = (ControlMemberFragment) page(c, 1);
			f.onRefresh();
			leave(c, f); // before the failed reply is handled
			settle();
		} finally {
			QuadatorConstant.membersGroup = url;
		}
		c.viewpager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The save reply also arrives after its page has left; the server must still record the
		// new name.
		name.setText("管理小组三");
		c.findViewById(R.id.main_top_right).performClick();
		leave(c, page(c, 0));
		until(() -> "管理小组三".equals(Store.str(TafbServer.store().find("groups", "fid", 12005), "name")));
		settle();
	}

	@Test
	public void savingTheGroupLoggedOutOpensLogin() throws Exception {
		// uid 0 stands for being logged out.
		login(0, 0, "");
		ControlActivity c = open(ControlActivity.class, start(ControlActivity.class).putExtra("fid", "12005"));
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(c).getNextStartedActivity() != null)
			; // each page asked for login when it opened
		// Saving while logged out shows 未登录 and opens LoginActivity.
		c.findViewById(R.id.main_top_right).performClick();
		assertEquals("未登录", toast());
		next(c, LoginActivity.class);
	}

	@Test
	public void createAGroupThenItIsAmongMyGroups() throws Exception {
		login(1254, 1204, "groupfriend");
		String url = QuadatorConstant.getAllUpGroup;
		// Swapped before the screen opens, so the category request sent from onCreate fails.
		QuadatorConstant.getAllUpGroup = NO_SERVER + "getAllUpGroup";
		final CreatGroupActivity c = open(CreatGroupActivity.class, start(CreatGroupActivity.class));
		try {
			until(() -> "网络连接失败".equals(toast())); // the categories could not be read
			assertEquals("网络连接失败", toast());
			// Only the category URL is broken, so the image upload still succeeds.
			pickFromGallery(c, "gallery9");
			c.findViewById(R.id.main_top_right).performClick();
			assertEquals("名字或简介不能为空", toast());
			c.tv_name.setText("夜跑团");
			c.tv_intro.setText("每晚八点");
			c.radio_private.performClick();
			ShadowToast.reset();
			c.findViewById(R.id.main_top_right).performClick(); // no category: the list is asked for again
			until(() -> "网络连接失败".equals(toast()));
			assertEquals("网络连接失败", toast());
			// Nothing was created while the categories were missing.
			assertNull(TafbServer.store().find("groups", "name", "夜跑团"));
		} finally {
			QuadatorConstant.getAllUpGroup = url;
		}
		// With the URL restored, the first save only fetches the two categories and keeps the
		// screen open; the second save creates the group.
		c.findViewById(R.id.main_top_right).performClick();
		until(() -> c.spinner.getAdapter() != null && c.spinner.getAdapter().getCount() == 2);
		assertFalse(c.isFinishing());
		c.findViewById(R.id.main_top_right).performClick();
		until(c::isFinishing);
		assertEquals("创建成功, 等待审核", toast());
		JsonObject group = TafbServer.store().find("groups", "name", "夜跑团");
		assertEquals(1204, Store.num(group, "founderuid"));
		assertEquals(2, Store.num(group, "visible"));
		assertEquals(12101, Store.num(group, "fup")); // the first category, selected when the list came

		// The new group is listed on the user's group tab, although it awaits review.
		Group2Activity g = open(Group2Activity.class, start(Group2Activity.class));
		waitForTexts(g.listview, "夜跑团");
		assertTrue(texts(g.listview).contains("夜跑团"));
	}

	@Test
	public void aProfileOpensChatSendsAFriendRequestAndOpensTheUsersThreads() throws Exception {
		login(1251, 1201, "groupowner");
		final FriendActivity f = open(FriendActivity.class, start(FriendActivity.class).putExtra("uid", 1202).putExtra("username", "groupmember"));
		waitForTexts(f.getWindow().getDecorView(), "用户名:groupmember", "自我介绍:周末徒步");
		// On a friend's profile the right button opens chat with the friend's id as fdid, and the
		// left button opens their threads with the id as a String.
		f.findViewById(R.id.btn_right).performClick();
		Intent chat = next(f, ChatActivity.class);
		assertEquals(1202, chat.getIntExtra("fdid", 0));
		f.findViewById(R.id.btn_left).performClick();
		assertEquals("1202", next(f, MyBBSActivity.class).getStringExtra("frent_id"));

		// groupguest is not a friend of the owner, so the right button asks for a note and sends a
		// friend request. The request is stored as a notification to uid 1201 carrying that note.
		login(1253, 1203, "groupguest");
		final FriendActivity s = open(FriendActivity.class, start(FriendActivity.class).putExtra("uid", 1201).putExtra("username", "groupowner"));
		waitForTexts(s.getWindow().getDecorView(), "用户名:groupowner");
		s.findViewById(R.id.btn_right).performClick();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) note.findViewById(R.id.et_content)).setText("一起登山吧");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(s::isFinishing);
		assertEquals("发送成功!", toast());
		assertEquals(1, TafbServer.store().filter("notifications", n -> Store.num(n, "touid") == 1201
				&& "一起登山吧".equals(Store.str(n, "note"))).size());
	}
}
