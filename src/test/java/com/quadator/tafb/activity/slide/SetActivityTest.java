package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.login;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.OtherPlatformActivity;
import com.quadator.tafb.activity.personal.SuggestActivity;
import com.quadator.tafb.server.TafbServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings (SetActivity, from the side menu with no extras). */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
	@Before
	public void startServer() {
		TafbServer.start();
	}

	private SetActivity open() {
		return Robolectric.buildActivity(SetActivity.class, new Intent()).setup().get();
	}

	private static int pushImage(SetActivity activity) {
		return shadowOf(activity.findViewById(R.id.set_btn_push).getBackground()).getCreatedFromResId();
	}

	@Test
	public void pushOffIsStoredAndShownWhenTheScreenOpensAgain() {
		SetActivity activity = open();
		assertEquals(R.drawable.btn_on, pushImage(activity));
		activity.findViewById(R.id.set_btn_push).performClick();
		assertEquals(R.drawable.btn_off, pushImage(activity));
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isCanPush", true));

		SetActivity again = open();
		assertEquals(R.drawable.btn_off, pushImage(again));
		again.findViewById(R.id.set_text_notify).performClick();
		assertEquals(R.drawable.btn_on, pushImage(again));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isCanPush", false));
	}

	@Test
	public void clearTheCacheAndCheckTheVersion() throws Exception {
		File cached = new File(Environment.getExternalStorageDirectory(), "0538/cache/a.png");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		SetActivity activity = open();
		activity.findViewById(R.id.set_text_cleancache).performClick();
		assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());

		// The server's version record is older than the version the screen checks against.
		activity.findViewById(R.id.set_text_checkversions).performClick();
		assertTrue(waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void otherPlatformsAndFeedbackWhichNeedsALogin() {
		SetActivity activity = open();
		activity.findViewById(R.id.set_text_otherplatform).performClick();
		assertEquals(OtherPlatformActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.set_text_suggest).performClick();
		assertEquals("您尚未登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		login(1400, "liaoming");
		activity.findViewById(R.id.set_text_suggest).performClick();
		assertEquals(SuggestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
