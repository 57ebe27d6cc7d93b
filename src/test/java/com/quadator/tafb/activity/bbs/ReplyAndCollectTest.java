/*
 * Logs in as zhaoliu and opens BBSDetailsActivity on thread MTID, with the extras taken from the
 * server's store. It then uses the top-right popup menu to reply through NewsCommentActivity with
 * text, a face and a camera photo, or to collect the thread. The test checks the result both in
 * TafbServer's store (mposts for the reply, collects for the collection) and on screen after a
 * refresh or in MyCollectActivity.
 */
package com.quadator.tafb.activity.bbs;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.bbs.Forum.rows;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.texts;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsCommentActivity;
import com.quadator.tafb.activity.personal.MyCollectActivity;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Replying to a thread and collecting it from BBSDetailsActivity's menu (ShowPopup, NewsCommentActivity way 2). */
@RunWith(RobolectricTestRunner.class)
public class ReplyAndCollectTest {
	static final int MTID = 10023; // 老街的豆腐脑, in 美食, without replies in the seed

	@Before
	public void setUp() {
		TafbServer.start();
		// Unlike BroadCastTest.login, Forum.login takes dzuserid first, so 1010 is the uid that
		// the collect assertion expects.
		Forum.login(1010, 1000, "zhaoliu");
	}

	/** The thread as a row of its section opens it. */
	static BBSDetailsActivity open(int mtid) {
		// Maps the stored subject, author and dateline to the title, author and time extras that a
		// forum row would pass.
		JsonObject t = TafbServer.store().find("mthreads", "mtid", mtid);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSDetailsActivity.class).putExtra("mtid", mtid)
				.putExtra("title", Store.str(t, "subject")).putExtra("author", Store.str(t, "author"))
				.putExtra("time", Store.str(t, "dateline")).putExtra("name", "美食");
		return Robolectric.buildActivity(BBSDetailsActivity.class, intent).setup().get();
	}

	/** Taps the top-right menu button, then the menu's button. */
	static void menu(BBSDetailsActivity details, int button) {
		details.findViewById(R.id.main_top_right).performClick();
		// Takes the most recent popup the application has shown, so the menu must have opened
		// synchronously from the tap.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	@Test
	public void replyWithAFaceAndAPhotoShowsInTheThread() throws Exception {
		BBSDetailsActivity details = open(MTID);
		ListView list = (ListView) details.findViewById(R.id.bbsdetails_post_list);
		// The list shows two rows before the reply is sent.
		assertTrue(until(() -> rows(list) == 1 + 1));
		menu(details, R.id.popup_btn_comment);
		NewsCommentActivity comment = Forum.next(details, NewsCommentActivity.class);

		((EditText) comment.findViewById(R.id.chat_edt)).setText("我也爱吃");
		comment.findViewById(R.id.chat_btn_face).performClick();
		GridView faces = (GridView) comment.findViewById(R.id.chat_gridview);
		until(() -> faces.getChildCount() > 0);
		faces.getChildAt(0).findViewById(R.id.tipoff_item_img).performClick();
		comment.findViewById(R.id.chat_btn_image).performClick();
		// Confirming the image dialog starts an activity for a photo. The test answers it with an
		// 8×8 bitmap in the "data" extra, the shape of a camera thumbnail result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(comment).peekNextStartedActivity() != null);
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(comment).receiveResult(shadowOf(comment).getNextStartedActivity(), Activity.RESULT_OK, photo);
		// The upload must report success before the post is sent, so that the message carries the
		// image tag.
		assertTrue(until(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
		comment.findViewById(R.id.chat_btn_send).performClick();
		assertTrue(until(() -> "跟帖成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(comment.isFinishing());

		List<JsonObject> posts = TafbServer.store().where("mposts", "mtid", MTID);
		// The last stored post for MTID is the new reply; its HTML is the text, then the first
		// face's img tag, then an uploaded image.
		String message = Store.str(posts.get(posts.size() - 1), "message");
		assertTrue(message.startsWith("我也爱吃<img src='" + QuadatorConstant.faceurl + "face_001"));
		assertTrue(message.contains("<img src='" + QuadatorConstant.bbsUrl + "upload"));
		// Pulling refreshes the list, which must then show the reply as 2楼 by zhaoliu.
		Forum.pull(list);
		waitForTexts(details.getWindow().getDecorView(), "2楼", "zhaoliu");
		// The expected count follows the store: two more than the posts stored for MTID.
		assertEquals(1 + 1 + posts.size(), rows(list));
	}

	@Test
	public void collectedThreadIsSavedForTheUser() throws Exception {
		BBSDetailsActivity details = open(MTID);
		menu(details, R.id.popup_btn_collect);
		assertTrue(until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		// Exactly one matching record must exist, so a collect saved twice would also fail. Type
		// "1" is the value the store holds for this thread collection.
		assertEquals(1, TafbServer.store().filter("collects", c -> Store.num(c, "uid") == 1010
				&& Store.num(c, "collectid") == MTID && "1".equals(Store.str(c, "type"))).size());

		// Built with no extras; the screen must list the thread's subject under 帖子.
		MyCollectActivity saved = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		waitForTexts(saved.getWindow().getDecorView(), "帖子", "老街的豆腐脑");
		assertTrue(texts(saved.getWindow().getDecorView()).contains("老街的豆腐脑"));
	}
}
