/*
 * Robolectric tests cover the friends list screen, its fragment and the friend-request fragment
 * against the in-process TafbServer. Friends load from the server into the list and into the app's
 * local database, and the nickname search filters that local copy. The fragments are hosted in a
 * bare FragmentActivity with only a "uid" argument, then removed while replies may still be in
 * flight. Those tests check that a reply arriving after the screen is gone shows no toast and does
 * not disturb the list.
 */
package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.login;
import static com.quadator.tafb.activity.slide.SlideTests.params;
import static com.quadator.tafb.activity.slide.SlideTests.settle;
import static com.quadator.tafb.activity.slide.SlideTests.pull;
import static com.quadator.tafb.activity.slide.SlideTests.row;
import static com.quadator.tafb.activity.slide.SlideTests.rows;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.slider.Friend;
import com.quadator.tafb.server.TafbServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My friends (FriendsActivity, started from the side menu with no extras). */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
	@Before
	public void startServer() {
		// Every test reads from or writes to the server's store, so it is started before each one.
		TafbServer.start();
	}

	private FriendsActivity open() {
		// The side menu starts this screen with no extras, so an empty intent matches that path;
		// the user comes from login() alone.
		return Robolectric.buildActivity(FriendsActivity.class, new Intent()).setup().get();
	}

	@Test
	public void friendsComeFromTheServerIntoTheLocalDbAndAPullBringsANewOne() throws Exception {
		login(1400, "liaoming");
		FriendsActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.friends_listview);
		assertTrue(waitUntil(() -> row(list, "liaohong") != null && row(list, "liaogang") != null));
		QuadatorApplication app = (QuadatorApplication) activity.getApplication();
		// Both loaded friends are also written to the local database, which the nickname search
		// reads later.
		assertEquals(2, app.db.findAll(Friend.class).size());

		JsonObject f = new JsonObject();
		f.addProperty("uid", 1400);
		f.addProperty("fuid", 1407);
		f.addProperty("fusername", "liaozhou");
		TafbServer.store().insert("friends", "id", f);
		// A friend added on the server appears only after a pull. The database then holds 3 rows,
		// not 5, so a reload adds the new friend without duplicating the two already stored.
		pull(list);
		assertTrue(waitUntil(() -> row(list, "liaozhou") != null));
		assertEquals(3, rows(list));
		assertEquals(3, app.db.findAll(Friend.class).size());
		// The friends request sends only the logged-in uid.
		assertEquals("uid=1400", params(activity));

		// The nickname filter reads the local DB: a match narrows the list, no match leaves it.
		((EditText) activity.findViewById(R.id.friends_edt_nickname)).setText("hong");
		activity.findViewById(R.id.friends_btn_search).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Searching for a part of one name narrows the list to a single row.
		assertEquals(1, rows(list));
		((EditText) activity.findViewById(R.id.friends_edt_nickname)).setText("nobody");
		activity.findViewById(R.id.friends_btn_search).performClick();
		// A search with no match leaves the narrowed list as it was (1 row) instead of emptying
		// it.
		assertEquals(1, rows(list));

		// Tapping a friend opens the chat with that friend's name and id as "fdname" and "fdid".
		row(list, "liaohong").performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("liaohong", chat.getStringExtra("fdname"));
		assertEquals(1401, chat.getIntExtra("fdid", 0));

		activity.findViewById(R.id.main_top_right).performClick();
		assertEquals(SearchManActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLongPressDeletesTheFriendOnTheServerAfterConfirming() throws Exception {
		login(1404, "liaoli");
		FriendsActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.friends_listview);
		assertTrue(waitUntil(() -> row(list, "liaozhao") != null && row(list, "liaosun") != null));

		row(list, "liaozhao").performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels, so both of the user's friend rows stay on the server.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, TafbServer.store().filter("friends", r -> r.get("uid").getAsInt() == 1404).size());

		row(list, "liaozhao").performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, the server's reply removes the row, leaving one friend and a success
		// toast.
		assertTrue(waitUntil(() -> row(list, "liaozhao") == null && rows(list) == 1));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The delete also removes every friend row owned by uid 1405, not just the logged-in
		// user's own row.
		assertTrue(TafbServer.store().filter("friends", r -> r.get("uid").getAsInt() == 1405).isEmpty());
		assertEquals(1, TafbServer.store().filter("friends", r -> r.get("uid").getAsInt() == 1404).size());
	}

	@Test
	public void withoutLoginItSaysSoAndOpensTheLogin() {
		// A uid of 0 with no name counts as logged out: the screen toasts and starts the login
		// screen.
		login(0, null);
		FriendsActivity activity = open();
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The fragment with its "uid" argument, added to a plain screen as a host adds it. */
	private static <F extends Fragment> F add(F fragment, int uid) {
		// The fragment reads its user from the "uid" argument, so it must be set before the
		// fragment is added.
		Bundle args = new Bundle();
		args.putInt("uid", uid);
		fragment.setArguments(args);
		FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, fragment).commit();
		// Running the pending transaction right away creates the fragment's view, so callers can
		// call getView() on the returned fragment straight after.
		fm.executePendingTransactions();
		return fragment;
	}

	/** The user leaves: the host removes the fragment. */
	private static void remove(Fragment fragment) {
		FragmentManager fm = fragment.getFragmentManager();
		fm.beginTransaction().remove(fragment).commit();
		// The removal is run at once, so any network reply still in flight arrives after the
		// fragment has left its host.
		fm.executePendingTransactions();
	}

	/** A friend request from one user to another, as FriendActivity's 加好友 leaves it. */
	private static JsonObject request(int from, String author, int to, String dateline) {
		JsonObject n = new JsonObject();
		n.addProperty("touid", to);
		// The category, type and author fields make the row a friend request that the request list
		// shows for the "touid" user.
		n.addProperty("category", 2);
		n.addProperty("type", "friend");
		n.addProperty("uid", from);
		n.addProperty("authorid", from);
		n.addProperty("author", author);
		n.addProperty("note", "你好");
		n.addProperty("dateline", dateline);
		// The row the store's insert returns is what the test later looks for, to see that
		// agreeing removed it.
		return TafbServer.store().insert("notifications", "id", n);
	}

	@Test
	public void theFriendsFragmentPullsOneUidAndLetsARemovedScreenGo() throws Exception {
		FriendsFragment fragment = add(new FriendsFragment(), 1400);
		final ListView list = (ListView) fragment.getView().findViewById(R.id.friends_listview);
		assertTrue(waitUntil(() -> row(list, "liaohong") != null && row(list, "liaogang") != null));
		pull(list);
		// The fragment's pull asks for its argument's uid only.
		assertEquals("uid=1400", params(fragment));
		remove(fragment);
		// Settling after removal lets late replies land; the test fails if handling one of them
		// throws.
		settle();
	}

	@Test
	public void aRequestAgreedWhileTheListIsPulledTakesOnlyItsOwnRow() throws Exception {
		request(1421, "zhaoke12", 1420, "2015-03-18 10:00:00");
		request(1422, "zhaoke13", 1420, "2015-03-18 10:01:00");
		RequestFragment fragment = add(new RequestFragment(), 1420);
		final ListView list = (ListView) fragment.getView().findViewById(R.id.request_listview);
		assertTrue(waitUntil(() -> rows(list) == 2 && row(list, "zhaoke13") != null));
		// The agree tap and the pull both run before either reply, so their replies can arrive in
		// either order.
		row(list, "zhaoke13").findViewById(R.id.request_btn_agree).performClick();
		pull(list);
		// Until the pull's reply the adapter keeps the rows that the list shows.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		assertTrue(waitUntil(() -> rows(list) == 1 && row(list, "zhaoke12") != null));
		settle();
		// After every reply has landed, only the agreed row is gone; the other request still
		// shows.
		assertEquals(1, rows(list));
		assertNull(row(list, "zhaoke13"));
		assertEquals("uid=1420", params(fragment));
	}

	@Test
	public void requestsSendNothingWithoutAUserAndRepliesAfterLeavingAreLetGo() throws Exception {
		// With uid 0 the pull sends no request at all, so the recorded params stay empty.
		RequestFragment none = add(new RequestFragment(), 0);
		pull(none.getView().findViewById(R.id.request_listview));
		settle();
		assertEquals("", params(none));

		final JsonObject asked = request(1422, "zhaoke13", 1420, "2015-03-18 10:02:00");
		RequestFragment fragment = add(new RequestFragment(), 1420);
		final ListView list = (ListView) fragment.getView().findViewById(R.id.request_listview);
		assertTrue(waitUntil(() -> row(list, "zhaoke13") != null));
		Button agree = (Button) row(list, "zhaoke13").findViewById(R.id.request_btn_agree);
		agree.performClick();
		// A double tap then an immediate removal must still delete the request on the server, and
		// the reply that comes after leaving shows no error toast.
		agree.performClick();
		remove(fragment);
		assertTrue(waitUntil(() -> !TafbServer.store().all("notifications").contains(asked)));
		settle();
		assertFalse(ShadowToast.showedToast("获取数据失败"));

		// A user that the server does not know: its refusal comes after the screen is gone.
		remove(add(new RequestFragment(), 1499));
		settle();
		assertFalse(ShadowToast.showedToast("加载失败"));
	}
}
