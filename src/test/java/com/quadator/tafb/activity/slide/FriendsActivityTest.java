package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.login;
import static com.quadator.tafb.activity.slide.SlideTests.pull;
import static com.quadator.tafb.activity.slide.SlideTests.row;
import static com.quadator.tafb.activity.slide.SlideTests.rows;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
		TafbServer.start();
	}

	private FriendsActivity open() {
		return Robolectric.buildActivity(FriendsActivity.class, new Intent()).setup().get();
	}

	@Test
	public void friendsComeFromTheServerIntoTheLocalDbAndAPullBringsANewOne() throws Exception {
		login(1400, "xiaoming");
		FriendsActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.friends_listview);
		assertTrue(waitUntil(() -> row(list, "xiaohong") != null && row(list, "xiaogang") != null));
		QuadatorApplication app = (QuadatorApplication) activity.getApplication();
		assertEquals(2, app.db.findAll(Friend.class).size());

		JsonObject f = new JsonObject();
		f.addProperty("uid", 1400);
		f.addProperty("fuid", 1407);
		f.addProperty("fusername", "xiaozhou");
		TafbServer.store().insert("friends", "id", f);
		pull(list);
		assertTrue(waitUntil(() -> row(list, "xiaozhou") != null));
		assertEquals(3, rows(list));
		assertEquals(3, app.db.findAll(Friend.class).size());

		// The nickname filter reads the local DB: a match narrows the list, no match leaves it.
		((EditText) activity.findViewById(R.id.friends_edt_nickname)).setText("hong");
		activity.findViewById(R.id.friends_btn_search).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, rows(list));
		((EditText) activity.findViewById(R.id.friends_edt_nickname)).setText("nobody");
		activity.findViewById(R.id.friends_btn_search).performClick();
		assertEquals(1, rows(list));

		row(list, "xiaohong").performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("xiaohong", chat.getStringExtra("fdname"));
		assertEquals(1401, chat.getIntExtra("fdid", 0));

		activity.findViewById(R.id.main_top_right).performClick();
		assertEquals(SearchManActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLongPressDeletesTheFriendOnTheServerAfterConfirming() throws Exception {
		login(1404, "xiaoli");
		FriendsActivity activity = open();
		final ListView list = (ListView) activity.findViewById(R.id.friends_listview);
		assertTrue(waitUntil(() -> row(list, "xiaozhao") != null && row(list, "xiaosun") != null));

		row(list, "xiaozhao").performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, TafbServer.store().filter("friends", r -> r.get("uid").getAsInt() == 1404).size());

		row(list, "xiaozhao").performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> row(list, "xiaozhao") == null && rows(list) == 1));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(TafbServer.store().filter("friends", r -> r.get("uid").getAsInt() == 1405).isEmpty());
		assertEquals(1, TafbServer.store().filter("friends", r -> r.get("uid").getAsInt() == 1404).size());
	}

	@Test
	public void withoutLoginItSaysSoAndOpensTheLogin() {
		login(0, null);
		FriendsActivity activity = open();
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
