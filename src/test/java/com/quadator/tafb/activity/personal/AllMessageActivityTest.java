/*
 * Tests of the messages screen reached through the personal panel, against the local TafbServer
 * and its stored notifications. open logs in, clicks the panel's third cell and builds the started
 * screen through a controller kept in ctl. row finds a notice's list row by binding adapter
 * positions, answer presses the row's button and then a dialog button, and gone waits until a row
 * disappears. Server-side effects are then read back from the store: friends rows, group members
 * and deleted notifications.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.slide.ChatActivity;
import com.quadator.tafb.server.TafbServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The messages screen, opened from the personal panel's 消息: every kind of notice and its answer. */
@RunWith(RobolectricTestRunner.class)
public class AllMessageActivityTest {
	private ActivityController<AllMessageActivity> ctl;

	@Before
	public void startServer() {
		TafbServer.start();
	}

	@After
	public void stopPolling() {
		// ctl is null when a test never called open.
		if (ctl != null) ctl.pause().stop().destroy();
	}

	AllMessageActivity open(int dzuserid) {
		loginAs(dzuserid);
		PersonalCenterActivity panel = AccountTest.panel();
		// Cell index 2 must make the panel start AllMessageActivity.
		PersonalCenterActivityTest.clickCell(panel, 2);
		Intent i = shadowOf(panel).getNextStartedActivity();
		assertEquals(AllMessageActivity.class.getName(), i.getComponent().getClassName());
		ctl = Robolectric.buildActivity(AllMessageActivity.class, i).setup();
		return ctl.get();
	}

	static ListView list(AllMessageActivity a) {
		return (ListView) a.findViewById(R.id.allmessage_listView);
	}

	/** The row that the list binds for the notice with this note (or nickname), or null. */
	static View row(AllMessageActivity a, String text) {
		return row(a, text, null);
	}

	/** The same, bound into the given row as the list does when it recycles one (null: a new row). */
	static View row(AllMessageActivity a, String text, View recycled) {
		ListView list = list(a);
		// Only positions between the header and footer rows are data rows. Each is bound into a
		// fresh view and matched on its note or its nickname, so a notice can be found by either
		// text.
		for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount() - list.getFooterViewsCount(); p++) {
			View v = list.getAdapter().getView(p, null, list);
			if (text.equals(((TextView) v.findViewById(R.id.message_item_note)).getText().toString())
					|| text.equals(((TextView) v.findViewById(R.id.message_item_nickname)).getText().toString()))
				return recycled == null ? v : list.getAdapter().getView(p, recycled, list);
		}
		// Also null while the list is still loading, which the until loops in gone and the tests
		// rely on.
		return null;
	}

	static void answer(AllMessageActivity a, String note, String title, int button) {
		// Each row's agree button opens a dialog whose title names the kind of notice. The title
		// check confirms that the right kind was bound.
		row(a, note).findViewById(R.id.message_item_agree).performClick();
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(button);
	}

	static boolean gone(AllMessageActivity a, String note) throws InterruptedException {
		return until(() -> row(a, note) == null);
	}

	static boolean member(String fid, int uid) {
		// fid is compared as a string and uid as a number.
		return !TafbServer.store().filter("groupmembers", m -> is(m, "fid", fid) && is(m, "uid", uid)).isEmpty();
	}

	@Test
	public void listsEveryKindAndAnswersFriendRequestInviteAndJoinRequest() throws Exception {
		AllMessageActivity a = open(701);
		assertTrue(until(() -> row(a, "请求加你为好友") != null));
		assertEquals("xiaoli", ((TextView) row(a, "请求加你为好友").findViewById(R.id.message_item_nickname)).getText().toString());
		assertNotNull(row(a, "新聊天消息"));
		assertEquals("圈子通知", ((TextView) row(a, "邀请你加入登山圈").findViewById(R.id.message_item_nickname)).getText().toString());
		assertEquals("系统消息", ((TextView) row(a, "系统维护通知").findViewById(R.id.message_item_nickname)).getText().toString());

		answer(a, "请求加你为好友", "处理好友请求", DialogInterface.BUTTON_POSITIVE);
		assertTrue(gone(a, "请求加你为好友"));
		// Accepting a friend request stores the friendship in both directions.
		assertTrue(is(TafbServer.store().find("friends", "uid", 703), "fuid", 701));
		assertTrue(is(TafbServer.store().find("friends", "uid", 701), "fuid", 703));

		answer(a, "邀请你加入登山圈", "处理圈子邀请", DialogInterface.BUTTON_POSITIVE);
		assertTrue(gone(a, "邀请你加入登山圈"));
		assertTrue(member("7000", 701));

		// Approving a join request adds the applicant, 704, as a member, not the logged-in 701.
		answer(a, "申请加入摄影圈", "处理圈子审核", DialogInterface.BUTTON_POSITIVE);
		assertTrue(gone(a, "申请加入摄影圈"));
		assertTrue(member("7001", 704));
	}

	@Test
	public void deletesNoticesAndOpensAChat() throws Exception {
		AllMessageActivity a = open(701);
		assertTrue(until(() -> row(a, "系统维护通知") != null));
		answer(a, "系统维护通知", "删除系统消息", DialogInterface.BUTTON_POSITIVE);
		assertTrue(gone(a, "系统维护通知"));
		answer(a, "圈子已解散，感谢参与", "圈子已解散！删除", DialogInterface.BUTTON_POSITIVE);
		assertTrue(gone(a, "圈子已解散，感谢参与"));
		// The deleted notice must be removed from the store, not only hidden from the list.
		assertNull(TafbServer.store().find("notifications", "id", 7006));

		row(a, "新聊天消息").performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen learns which user to talk to through the fdname and fdid extras.
		assertEquals("xiaogang", chat.getStringExtra("fdname"));
		assertEquals(702, chat.getIntExtra("fdid", 0));
	}

	@Test
	public void aRecycledChatRowOpensNoChatAndARefreshSendsEachFieldOnce() throws Exception {
		AllMessageActivity a = open(704);
		assertTrue(until(() -> row(a, "欢迎加入") != null));
		// The welcome notice is bound into the view last built for the chat row. Clicking it must
		// start nothing, so no chat click handling may survive the rebinding.
		row(a, "欢迎加入", row(a, "新聊天消息")).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		// onRefresh is called directly and the private params field is read through reflection.
		// The body must list uid, currPage and pageSize once each, so repeated refreshes do not
		// add the fields again.
		a.onRefresh();
		Field params = AllMessageActivity.class.getDeclaredField("params");
		params.setAccessible(true);
		assertEquals("uid=704&currPage=1&pageSize=100", ((RequestParams) params.get(a)).bodyToString());
	}

	@Test
	public void refusingAFriendRequestRemovesItAndTheCheckShowsANewNotice() throws Exception {
		AllMessageActivity a = open(709);
		assertTrue(until(() -> row(a, "请求加你为好友") != null));
		answer(a, "请求加你为好友", "处理好友请求", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(gone(a, "请求加你为好友"));
		assertNull(TafbServer.store().find("friends", "uid", 709));

		// The notice is added on the server while the screen is already open, and it must appear
		// without reopening the screen.
		systemNotice(709, "新的系统通知");
		assertTrue(until(() -> row(a, "新的系统通知") != null));
	}
}
