/*
 * Robolectric tests drive the chat screen against the in-process TafbServer: each test logs a user
 * in, builds the activity with the partner's name and id extras, and checks both what the list
 * view shows and what the server's store ends up holding. Requests finish off the main thread, so
 * assertions poll with waitUntil instead of checking at once. Every test ends its controller with
 * pause, stop and destroy, so the activity's lifecycle closes inside the test that opened it.
 */
package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.login;
import static com.quadator.tafb.activity.slide.SlideTests.params;
import static com.quadator.tafb.activity.slide.SlideTests.pull;
import static com.quadator.tafb.activity.slide.SlideTests.row;
import static com.quadator.tafb.activity.slide.SlideTests.rows;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivityTest.Gallery;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat (ChatActivity, started from a friend's row with fdname and fdid). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Every test talks to the server, so it is started before each one rather than once per class.
	 */
	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** The chat as FriendsActivity starts it for a friend. */
	private ActivityController<ChatActivity> chat(String fdname, int fdid) {
		// The keys "fdname" and "fdid" must match the ones FriendsActivity puts on its intent
		// (FriendsActivityTest checks the same pair), and setup() takes the activity through
		// create, start and resume before the test touches it.
		Intent i = new Intent().putExtra("fdname", fdname).putExtra("fdid", fdid);
		return Robolectric.buildActivity(ChatActivity.class, i).setup();
	}

	/** The edit box takes the first focus, as Android gives it to an app of target SDK 19. */
	private static void focusTheBox(ChatActivity activity) {
		// Focus is set in both places. requestFocus alone does not change what Robolectric reports
		// as the activity's current focus, so anything that asks the activity for its focused view
		// gets the edit box, as it would on a device.
		activity.findViewById(R.id.chat_edt).requestFocus();
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.chat_edt));
	}

	private List<JsonObject> sent(int uid, int touid) {
		// Only messages in one direction match, so the partner's replies are never counted;
		// callers use size() to count sends.
		return TafbServer.store().filter("umessages", m -> m.get("uid").getAsInt() == uid && m.get("touid").getAsInt() == touid);
	}

	@Test
	public void historyPullForOlderPartnerProfileAndThePeriodicRefreshKeepsThePulledMessages() throws Exception {
		login(1400, "liaoming");
		ActivityController<ChatActivity> controller = chat("liaohong", 1401);
		ChatActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.chat_listview);
		assertEquals("正在和liaohong聊天", ((TextView) activity.findViewById(R.id.main_top_middle)).getText().toString());
		// The first load shows a page of 10 rows ending with the newest message; the pull below
		// adds the 3 older ones, giving 13.
		assertTrue(waitUntil(() -> rows(list) == 10 && row(list, "消息13") != null));

		// Scrolling to the top and then running the main looper lays out the oldest rows before
		// row() looks for them.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(list);
		assertTrue(waitUntil(() -> rows(list) == 13));
		// The history pull names both users and asks for page 1 with a page size of 20.
		assertEquals("uid=1400&aimid=1401&currPage=1&pageSize=20", params(activity));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(row(list, "消息01"));

		// The title bar's right button opens the partner's profile, passing the chat's name and id
		// on as "username" and "uid".
		activity.findViewById(R.id.main_top_right).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("liaohong", profile.getStringExtra("username"));
		assertEquals(1401, profile.getIntExtra("uid", 0));

		// While the profile is open the partner writes; back in the chat the periodic refresh shows it.
		controller.pause().stop();
		JsonObject m = new JsonObject();
		m.addProperty("uid", 1401);
		m.addProperty("touid", 1400);
		m.addProperty("message", "消息14");
		m.addProperty("dateline", "2015-03-18 10:14");
		TafbServer.store().insert("umessages", "id", m);
		controller.restart().resume();
		// 13 pulled rows plus the one new message gives 14, so the refresh adds to the list
		// instead of resetting it to a first page.
		assertTrue(waitUntil(() -> rows(list) == 14));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(row(list, "消息01"));
		controller.pause().stop().destroy();
	}

	@Test
	public void sendTextWithAFace() throws Exception {
		login(1400, "liaoming");
		ActivityController<ChatActivity> controller = chat("liaoqiang", 1403);
		ChatActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.chat_listview);
		EditText edit = (EditText) activity.findViewById(R.id.chat_edt);
		focusTheBox(activity);
		edit.setText("你好");
		activity.findViewById(R.id.chat_btn_face).performClick();
		GridView faces = (GridView) activity.findViewById(R.id.chat_gridview);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the first face puts its code after the text already in the box, so the box goes
		// from the two typed characters to those characters followed by [face_001].
		faces.getChildAt(0).findViewById(R.id.tipoff_item_img).performClick();
		assertEquals("你好[face_001]", edit.getText().toString());

		activity.findViewById(R.id.chat_btn_send).performClick();
		assertTrue(waitUntil(() -> row(list, "你好[face_001]") != null));
		// A successful send empties the box. The store then holds exactly one message for this
		// pair, with the face code kept as plain text.
		assertEquals("", edit.getText().toString());
		assertEquals(1, sent(1400, 1403).size());
		assertEquals("你好[face_001]", sent(1400, 1403).get(0).get("message").getAsString());
		// The partner's messages list counts the chat.
		assertEquals(1, TafbServer.store().filter("notifications",
				n -> n.get("touid").getAsInt() == 1403 && n.get("uid").getAsInt() == 1400).get(0).get("msgsize").getAsInt());
		controller.pause().stop().destroy();
	}

	@Test
	public void sendAPhotoFromTheCameraAndOneFromTheGallery() throws Exception {
		login(1400, "liaoming");
		ActivityController<ChatActivity> controller = chat("liaogang", 1402);
		ChatActivity activity = controller.get();
		focusTheBox(activity);
		activity.findViewById(R.id.chat_btn_image).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button picks the camera. The test reads the started intent only after
		// idling the looper, because the dialog's click is handled there.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

		// The camera's result carries a small 40×30 bitmap in the "data" extra. Receiving it
		// uploads the image and sends one message whose text is the image's URL.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, photo);
		assertTrue(waitUntil(() -> sent(1400, 1402).size() == 1));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		String url = sent(1400, 1402).get(0).get("message").getAsString();
		// The URL must lie under the forum base URL and be served back over HTTP as a JPEG, which
		// proves the upload reached the server.
		assertTrue(url, url.startsWith(QuadatorConstant.bbsUrl));
		HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, image.getResponseCode());
		assertEquals("image/jpeg", image.getContentType());

		activity.findViewById(R.id.chat_btn_image).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 系统相册
		shadowOf(Looper.getMainLooper()).idle();
		// The gallery result from the shared helper takes the same path, so a second message is
		// sent to the same partner.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Gallery.pick("gallery28"));
		assertTrue(waitUntil(() -> sent(1400, 1402).size() == 2));
		controller.pause().stop().destroy();
	}

	@Test
	public void anEmptyBoxSendsNothingAndAnUnknownPartnerIsRefused() throws Exception {
		login(1400, "liaoming");
		ActivityController<ChatActivity> controller = chat("nobody", 1499);
		ChatActivity activity = controller.get();
		// The partner id is one the server does not know, so loading the history fails with a
		// toast.
		assertTrue(waitUntil(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast())));
		// Sending with an empty box must not reach the server; settle lets any stray reply arrive
		// before the check for a failure toast.
		activity.findViewById(R.id.chat_btn_send).performClick();
		SlideTests.settle();
		assertFalse(ShadowToast.showedToast("发送失败"));

		((EditText) activity.findViewById(R.id.chat_edt)).setText("在吗");
		activity.findViewById(R.id.chat_btn_send).performClick();
		// The failure toast is searched for among all toasts shown, not just the latest, because a
		// periodic load can toast after it.
		assertTrue(waitUntil(() -> ShadowToast.showedToast("发送失败"))); // a poll's 加载失败 may come after it
		// The refused send leaves no message addressed to the unknown id.
		assertTrue(TafbServer.store().filter("umessages", m -> m.get("touid").getAsInt() == 1499).isEmpty());
		controller.pause().stop().destroy();
	}
}
