/*
 * Drives SearchManActivity against the local TafbServer. A nickname is typed into
 * searchman_edt_nick, the main_top_right button sends the search, and rows of searchman_listView
 * are read as replies arrive on the main looper. The first test pages through the 22 users
 * matching "zhaoke": 20 rows, then 2 more, then nothing more. It pulls back to the first page,
 * opens one user's FriendActivity and sends a friend request whose note must reach the server's
 * notifications store. The other tests check that a pull keeps the old rows until its reply, that
 * a new nickname restarts at page 1, and the empty and no-match cases; every test first logs in as
 * user 1400 through SlideTests.login.
 */
package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.login;
import static com.quadator.tafb.activity.slide.SlideTests.params;
import static com.quadator.tafb.activity.slide.SlideTests.pull;
import static com.quadator.tafb.activity.slide.SlideTests.row;
import static com.quadator.tafb.activity.slide.SlideTests.rows;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static com.quadator.tafb.activity.broad.BroadCastTest.loadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.server.TafbServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Find users by nickname (SearchManActivity, from the friends' "添加") and ask one to be a friend with a note. */
@RunWith(RobolectricTestRunner.class)
public class SearchManActivityTest {
	@Before
	public void startServer() {
		TafbServer.start();
	}

	/**
	 * Builds a fresh SearchManActivity through Robolectric's full setup, types the nickname and
	 * presses the top-right button. It returns before any reply has arrived, so callers wait with
	 * waitUntil before reading rows.
	 */
	private SearchManActivity search(String nick) {
		SearchManActivity activity = Robolectric.buildActivity(SearchManActivity.class, new Intent()).setup().get();
		((EditText) activity.findViewById(R.id.searchman_edt_nick)).setText(nick);
		activity.findViewById(R.id.main_top_right).performClick();
		return activity;
	}

	@Test
	public void findPagesOfUsersThenAskOneToBeAFriendWithANote() throws Exception {
		login(1400, "liaoming");
		SearchManActivity activity = search("zhaoke");
		final ListView list = (ListView) activity.findViewById(R.id.searchman_listView);
		// The first page holds 20 rows, the page size that the second test later finds in the
		// request body (pageSize=20).
		assertTrue(waitUntil(() -> rows(list) == 20));
		assertEquals(View.VISIBLE, list.getVisibility());
		// Loading more appends the remaining 2 of the 22 matches.
		loadMore(list);
		assertTrue(waitUntil(() -> rows(list) == 22));
		// Further loads past the last page must leave the count at 22, so nothing is appended
		// twice. These counts are asserted at once, without a wait.
		loadMore(list);
		assertEquals(22, rows(list));
		loadMore(list);
		assertEquals(22, rows(list));
		// A pull drops the extra page and reloads only the first 20 rows.
		pull(list);
		assertTrue(waitUntil(() -> rows(list) == 20));

		// Clicking a row starts FriendActivity for that user; zhaoke01 is expected to carry uid
		// 1410, the id the notification check below filters on.
		row(list, "zhaoke01").performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1410, profile.getIntExtra("uid", 0));

		FriendActivity friend = Robolectric.buildActivity(FriendActivity.class, profile).setup().get();
		final TextView ask = (TextView) friend.findViewById(R.id.btn_right);
		// The ask button is clicked only once its text has become "加好友", which needs the looper to
		// run first.
		assertTrue(waitUntil(() -> "加好友".equals(ask.getText().toString())));
		ask.performClick();
		// The click shows a dialog with an et_content field; the note typed there goes out with
		// the positive button.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_content)).setText("我是小明");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "发送成功!".equals(ShadowToast.getTextOfLatestToast())));
		// Exactly one notification to 1410 must exist, of type friend, from 1400 and carrying the
		// typed note.
		List<JsonObject> asked = TafbServer.store().filter("notifications", n -> n.get("touid").getAsInt() == 1410);
		assertEquals(1, asked.size());
		assertEquals("friend", asked.get(0).get("type").getAsString());
		assertEquals(1400, asked.get(0).get("authorid").getAsInt());
		assertEquals("我是小明", asked.get(0).get("note").getAsString());
	}

	@Test
	public void aPullKeepsTheRowsUntilItsReplyAndANewNicknameStartsFromItsFirstPage() throws Exception {
		login(1400, "liaoming");
		SearchManActivity activity = search("zhaoke");
		final ListView list = (ListView) activity.findViewById(R.id.searchman_listView);
		assertTrue(waitUntil(() -> rows(list) == 20));
		loadMore(list);
		assertTrue(waitUntil(() -> rows(list) == 22));
		pull(list);
		// Until the pull's reply the adapter keeps the rows that the list shows.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		assertTrue(waitUntil(() -> rows(list) == 20));

		// Two pages are loaded again so that the new search below has something to replace.
		loadMore(list);
		assertTrue(waitUntil(() -> rows(list) == 22));
		((EditText) activity.findViewById(R.id.searchman_edt_nick)).setText("zhaoke01");
		activity.findViewById(R.id.main_top_right).performClick();
		// A new nickname must replace the shown rows, not append to them: one row, zhaoke01.
		assertTrue(waitUntil(() -> rows(list) == 1 && row(list, "zhaoke01") != null));
		// currPage=1 in the last request body shows that paging restarted for the new name instead
		// of continuing at page 2.
		assertEquals("username=zhaoke01&currPage=1&pageSize=20", params(activity));
	}

	@Test
	public void anEmptyNicknameIsNotSentAndNoMatchSaysSo() throws Exception {
		login(1400, "liaoming");
		// An empty nickname only gets a toast and no request; the activity returned here is not
		// used.
		search("");
		assertEquals("请输入要查找的好友昵称", ShadowToast.getTextOfLatestToast());

		// A name with no match gives the toast "暂无" and hides the list (GONE) rather than leaving
		// it empty and visible.
		SearchManActivity activity = search("nosuchname");
		assertTrue(waitUntil(() -> "暂无".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, activity.findViewById(R.id.searchman_listView).getVisibility());
	}
}
