/*
 * Tests of the tip-off screen sending text and photos to the local TafbServer, using navigation
 * helpers from NewsDetailsTest and the gallery content provider from
 * EditPersonalMessageActivityTest. sendTipOff walks the whole path for any screen supplied to it:
 * refused as a guest, checked for an empty form, one camera photo and one gallery photo each
 * uploaded, a confirmation dialog, and finally the stored tipoffs row is checked and returned. The
 * other tests cover a photo deleted while its upload is still pending and a submission refused for
 * a user id the server has no row for.
 */
package com.quadator.tafb.activity.news;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.launch;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsDetailsTest.login;
import static com.quadator.tafb.activity.news.NewsDetailsTest.next;
import static com.quadator.tafb.activity.news.NewsDetailsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivityTest;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A tip-off with text and photos, as the news tip-off screen sends it from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class TipOffTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** Sends a tip-off titled subject with a camera photo and a gallery photo from the screen that open starts; returns the stored row. */
	public static JsonObject sendTipOff(Supplier<Activity> open, int ctuserid, String subject) throws Exception {
		// Before login the screen must start LoginActivity and finish itself. That is why open is
		// called twice: once as a guest and once after login.
		Activity guest = open.get();
		assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());
		assertTrue(guest.isFinishing());

		login(ctuserid);
		final Activity tip = open.get();
		tip.findViewById(R.id.main_top_right).performClick();
		// Pressing send with both fields empty is answered at once by a toast, with no dialog
		// shown.
		assertEquals("主题或内容不能为空", toast());

		tip.findViewById(R.id.tipoff_btn_camera).performClick();
		Intent camera = next(tip);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera result carries an 8x8 bitmap in the "data" extra. The upload completes
		// asynchronously, so until waits for its success toast.
		shadowOf(tip).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		until(() -> "上传成功".equals(toast()));
		// The reset keeps the next wait from being satisfied by the camera upload's toast, which
		// would otherwise still be the latest.
		ShadowToast.reset();
		// The gallery provider reads the file at this static path. Registering the provider under
		// the authority gallery17 lets the content URI below resolve to that file.
		EditPersonalMessageActivityTest.Gallery.path = new File("stubs/server/images/red.png").getAbsolutePath();
		Robolectric.setupContentProvider(EditPersonalMessageActivityTest.Gallery.class, "gallery17");
		tip.findViewById(R.id.tipoff_btn_picture).performClick();
		Intent pick = next(tip);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(tip).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery17/images/1")));
		until(() -> "上传成功".equals(toast()));
		// The grid holds one item per uploaded photo, so two here.
		assertEquals(2, tip.<GridView>findViewById(R.id.tipoff_gridView).getAdapter().getCount());

		((EditText) tip.findViewById(R.id.tipoff_edt_subject)).setText(subject);
		((EditText) tip.findViewById(R.id.tipoff_edt_content)).setText("路口积水严重");
		tip.findViewById(R.id.main_top_right).performClick();
		// Sending a filled form asks for confirmation first, and only the positive button submits
		// it.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("爆料", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen finishes only after the server accepts the tip-off, and the success toast is
		// checked after that.
		until(tip::isFinishing);
		assertEquals("提交成功", toast());
		JsonObject row = TafbServer.store().find("tipoffs", "title", subject);
		assertEquals(ctuserid, row.get("userid").getAsInt());
		assertEquals("路口积水严重", row.get("content").getAsString());
		// The img field must hold exactly two img tags, one per photo. Each tag points under
		// QuadatorConstant.bbsUrl at "upload" followed by digits and ".jpg".
		assertTrue(row.get("img").getAsString().matches("(<img src='" + QuadatorConstant.bbsUrl + "upload\\d+\\.jpg' />){2}"));
		return row;
	}

	@Test
	public void newsTipOffFromItsLauncherEntrySendsTextAndPhotos() throws Exception {
		// Runs the full flow from the launcher entry, then launches the screen once more to check
		// its window title.
		sendTipOff(() -> launch(TipOffActivity.class), 790, "新闻爆料八");
		assertEquals("我要爆料", launch(TipOffActivity.class).getTitle().toString());
	}

	@Test
	public void aPhotoDeletedBeforeItsUploadEndsIsNotSent() throws Exception {
		login(790);
		final TipOffActivity tip = start(TipOffActivity.class, new Intent());
		tip.findViewById(R.id.tipoff_btn_camera).performClick();
		GridView grid = tip.findViewById(R.id.tipoff_gridView);
		synchronized (TafbServer.store()) { // the server answers the upload only once the photo is deleted
			shadowOf(tip).receiveResult(next(tip), Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
			// Row 0 is the photo just added. Clicking its image opens the delete dialog, whose
			// positive button removes the photo while its upload is still unanswered.
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.tipoff_item_img).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Once the lock is released the upload completes and still reports success, but the grid
		// stays empty and the row that is sent carries no photo.
		until(() -> "上传成功".equals(toast()));
		assertEquals(0, grid.getAdapter().getCount());
		((EditText) tip.findViewById(R.id.tipoff_edt_subject)).setText("删图爆料");
		((EditText) tip.findViewById(R.id.tipoff_edt_content)).setText("照片不要了");
		tip.findViewById(R.id.main_top_right).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(tip::isFinishing);
		// String.valueOf turns a missing img field into the text "null", so the contains check
		// works whether the field is absent or merely has no tags.
		assertFalse(String.valueOf(TafbServer.store().find("tipoffs", "title", "删图爆料").get("img")).contains("<img"));
	}

	@Test
	public void theServerRefusesATipOffFromAnUnknownUser() throws Exception {
		// Writes a ctuserid straight into the usermsg preferences instead of logging in, so the
		// screen submits for an id that has no user row.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", 0).edit().putInt("ctuserid", 8999).commit();
		final TipOffActivity tip = start(TipOffActivity.class, new Intent());
		((EditText) tip.findViewById(R.id.tipoff_edt_subject)).setText("无主爆料");
		((EditText) tip.findViewById(R.id.tipoff_edt_content)).setText("内容");
		tip.findViewById(R.id.main_top_right).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> "提交失败".equals(toast()));
		assertEquals("提交失败", toast());
		// On refusal the screen stays open and nothing is stored.
		assertTrue(!tip.isFinishing() && TafbServer.store().find("tipoffs", "title", "无主爆料") == null);
	}
}
