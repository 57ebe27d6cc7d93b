package com.quadator.tafb.activity.news;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsDetailsTest.login;
import static com.quadator.tafb.activity.news.NewsDetailsTest.next;
import static com.quadator.tafb.activity.news.NewsDetailsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tip-off with text and a photo, as the news tip-off screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class TipOffTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** Sends a tip-off titled subject with one camera photo from a tip-off screen; returns the stored row. */
	public static JsonObject sendTipOff(Class<? extends Activity> screen, int ctuserid, String subject) throws Exception {
		Activity guest = start(screen, new Intent());
		assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());
		assertTrue(guest.isFinishing());

		login(ctuserid);
		final Activity tip = start(screen, new Intent());
		tip.findViewById(R.id.main_top_right).performClick();
		assertEquals("主题或内容不能为空", toast());

		tip.findViewById(R.id.tipoff_btn_camera).performClick();
		Intent camera = next(tip);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		shadowOf(tip).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		until(() -> "上传成功".equals(toast()));
		assertEquals(1, tip.<GridView>findViewById(R.id.tipoff_gridView).getAdapter().getCount());

		((EditText) tip.findViewById(R.id.tipoff_edt_subject)).setText(subject);
		((EditText) tip.findViewById(R.id.tipoff_edt_content)).setText("路口积水严重");
		tip.findViewById(R.id.main_top_right).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("爆料", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		until(tip::isFinishing);
		assertEquals("提交成功", toast());
		JsonObject row = TafbServer.store().find("tipoffs", "title", subject);
		assertEquals(ctuserid, row.get("userid").getAsInt());
		assertEquals("路口积水严重", row.get("content").getAsString());
		assertTrue(row.get("img").getAsString().matches("<img src='" + QuadatorConstant.bbsUrl + "upload\\d+\\.jpg' />"));
		return row;
	}

	@Test
	public void newsTipOffSendsTextAndPhoto() throws Exception {
		sendTipOff(TipOffActivity.class, 790, "新闻爆料八");
	}

	@Test
	public void theServerRefusesATipOffFromAnUnknownUser() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", 0).edit().putInt("ctuserid", 8999).commit();
		final TipOffActivity tip = start(TipOffActivity.class, new Intent());
		((EditText) tip.findViewById(R.id.tipoff_edt_subject)).setText("无主爆料");
		((EditText) tip.findViewById(R.id.tipoff_edt_content)).setText("内容");
		tip.findViewById(R.id.main_top_right).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> "提交失败".equals(toast()));
		assertEquals("提交失败", toast());
		assertTrue(!tip.isFinishing() && TafbServer.store().find("tipoffs", "title", "无主爆料") == null);
	}
}
