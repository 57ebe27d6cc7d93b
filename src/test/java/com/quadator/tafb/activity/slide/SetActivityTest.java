/*
 * Exercises SetActivity's settings against the local TafbServer. It covers the push switch and its
 * "isCanPush" flag in the "config" preferences, clearing a cache folder on external storage, and
 * the version check that both SetActivity and CitySearchActivity run. It also covers the entries
 * for other platforms and for feedback, which needs a login. Each test builds a fresh screen with
 * open(); state that must persist, such as the push flag, is checked by opening a second one. The
 * version test adds a newer record to the server's "versions" store and deletes it again in a
 * finally block.
 */
package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.login;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.OtherPlatformActivity;
import com.quadator.tafb.activity.personal.SuggestActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.server.TafbServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (SetActivity, from the side menu with no extras). */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
	@Before
	public void startServer() {
		TafbServer.start();
	}

	/**
	 * A new SetActivity taken through Robolectric's full setup, with an empty intent as the side
	 * menu sends it.
	 */
	private SetActivity open() {
		return Robolectric.buildActivity(SetActivity.class, new Intent()).setup().get();
	}

	/**
	 * Gives the resource id that the push button's background drawable was created from; comparing
	 * it with R.drawable.btn_on or btn_off tells the switch's state.
	 */
	private static int pushImage(SetActivity activity) {
		return shadowOf(activity.findViewById(R.id.set_btn_push).getBackground()).getCreatedFromResId();
	}

	@Test
	public void pushOffIsStoredAndShownWhenTheScreenOpensAgain() {
		SetActivity activity = open();
		// With nothing stored yet, the switch shows on.
		assertEquals(R.drawable.btn_on, pushImage(activity));
		activity.findViewById(R.id.set_btn_push).performClick();
		assertEquals(R.drawable.btn_off, pushImage(activity));
		// The default passed here is true, so the assertion holds only if false was actually
		// written.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isCanPush", true));

		SetActivity again = open();
		assertEquals(R.drawable.btn_off, pushImage(again));
		// The set_text_notify row toggles the same flag as the button itself. Here it turns push
		// back on, and the default false on the next check proves that true was written.
		again.findViewById(R.id.set_text_notify).performClick();
		assertEquals(R.drawable.btn_on, pushImage(again));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isCanPush", false));
	}

	@Test
	public void clearTheCache() throws Exception {
		// A file under 0538/cache on external storage; it only needs to exist, and the clear-cache
		// entry is expected to remove it.
		File cached = new File(Environment.getExternalStorageDirectory(), "0538/cache/a.png");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		SetActivity activity = open();
		activity.findViewById(R.id.set_text_cleancache).performClick();
		// The toast alone is not enough; the file must be gone as well.
		assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
	}

	@Test
	public void settingsAndTheShopCompareTheServersVersionWithTheApps() throws Exception {
		// The seed's version record is the manifest's versionCode.
		open().findViewById(R.id.set_text_checkversions).performClick();
		assertTrue(waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
		// Reset, so the next wait can only succeed on a toast from CitySearchActivity, not on the
		// one left over from SetActivity.
		ShadowToast.reset();
		// Building CitySearchActivity is enough to trigger its version check; no click is needed.
		Robolectric.buildActivity(CitySearchActivity.class, new Intent()).setup();
		assertTrue(waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));

		// The test treats versionnum 2 as newer than the app's own version, so both screens must
		// now offer the update instead of the toast.
		JsonObject newer = new JsonObject();
		newer.addProperty("versionnum", 2);
		newer.addProperty("url", "download/tafb.apk");
		newer.addProperty("addtime", "2015-04-01 00:00:00");
		TafbServer.store().insert("versions", "versionnum", newer);
		try {
			open().findViewById(R.id.set_text_checkversions).performClick();
			answerLaterToTheUpdate();
			Robolectric.buildActivity(CitySearchActivity.class, new Intent()).setup();
			answerLaterToTheUpdate();
		} finally {
			// Deleting in finally keeps the newer record from outliving this test even when an
			// assertion above fails.
			TafbServer.store().delete("versions", newer);
		}
	}

	/** Waits for the offer of a newer version and answers 以后再说, which closes it. */
	private static void answerLaterToTheUpdate() throws InterruptedException {
		// The dialog must be showing and must have the title "发现新版本", so an earlier dismissed
		// dialog or one of another kind does not count.
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "发现新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dismissal run before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offer.isShowing());
	}

	@Test
	public void otherPlatformsAndFeedbackWhichNeedsALogin() {
		SetActivity activity = open();
		// Other platforms opens with no login at all.
		activity.findViewById(R.id.set_text_otherplatform).performClick();
		assertEquals(OtherPlatformActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Without a usermsg login, feedback shows "您尚未登录！" and starts LoginActivity instead.
		activity.findViewById(R.id.set_text_suggest).performClick();
		assertEquals("您尚未登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// login only writes preferences, so the same activity sees the user on its next click
		// without being rebuilt.
		login(1400, "liaoming");
		activity.findViewById(R.id.set_text_suggest).performClick();
		assertEquals(SuggestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
