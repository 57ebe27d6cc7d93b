package com.quadator.tafb.activity;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsDetailsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsDetailsSpecialActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.view.CustomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bottom tab bar, Back twice, the scan result screen and a push notification's click. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	@After
	public void noCount() {
		CustomView.count = 0;
	}

	static final int[] TABS = { R.id.main_bottom_01, R.id.main_bottom_02, R.id.main_bottom_04, R.id.main_bottom_05, R.id.main_bottom_06 };

	/** Taps each tab of a new screen: the screen each opens (null: none, and the screen stays). */
	static void tabs(Class<? extends Activity> screen, Intent intent, Class<?>... opened) {
		for (int t = 0; t < TABS.length; t++) {
			Activity a = start(screen, intent);
			a.findViewById(TABS[t]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (opened[t] == null) {
				assertNull(screen.getSimpleName() + " tab " + t, next);
				assertFalse(a.isFinishing());
			} else {
				assertEquals(screen.getSimpleName() + " tab " + t, opened[t].getName(), next.getComponent().getClassName());
				assertTrue(a.isFinishing());
			}
		}
	}

	@Test
	public void eachTabOpensItsScreenAndTheCurrentOneCloses() throws Exception {
		Class<?> news = NewsMainActivity.class, shop = com.quadator.tafb.activity.shop.CitySearchActivity.class,
				group = com.quadator.tafb.activity.group.Group2Activity.class, find = FindActivity.class, hot = HotMainActivity.class;
		tabs(NewsMainActivity.class, new Intent(), null, shop, group, find, hot);
		tabs(HotMainActivity.class, new Intent(), news, shop, group, find, null);
		tabs(FindActivity.class, new Intent(), news, shop, group, null, hot);
		tabs(NewsDetailsSpecialActivity.class, new Intent().putExtra("contentid", 104).putExtra("thumb", "orange.png"), news, shop, group, find, hot);
		// the scan result screen binds three tabs by number
		tabs(CodeActivity.class, new Intent().putExtra("message", "x"), news,
				com.quadator.tafb.activity.shop.ShopActivity.class, null, null, news);
	}

	@Test
	public void theBadgeCountIsKeptAndBackTwiceLeavesTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HotMainActivity hot = start(HotMainActivity.class, new Intent());
		FindActivity find = start(FindActivity.class, new Intent());
		app.sendBroadcast(new Intent("com.quadator.taishan.newmessage").putExtra("badgeview1", 4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, CustomView.count);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		find.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", toast());
		assertFalse(find.isFinishing() || hot.isFinishing());
		find.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(find.isFinishing() && hot.isFinishing());

		hot = start(HotMainActivity.class, new Intent());
		hot.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		hot.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(hot.isFinishing());
	}

	@Test
	public void scanResultShowsTheTextAndGoesBack() {
		CodeActivity code = start(CodeActivity.class, new Intent().putExtra("message", "http://example.com/tafb?id=9"));
		assertEquals("http://example.com/tafb?id=9", code.<EditText>findViewById(R.id.code_text).getText().toString());
		code.findViewById(R.id.main_top_left).performClick();
		assertTrue(code.isFinishing());
	}

	@Test
	public void aPushNotificationsClickOpensTheNewsHomeWithItsTitleAndContent() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK").setPackage(app.getPackageName())
				.putExtra("notification_title", "停水通知").putExtra("notification_content", "明日城区停水"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("停水通知", home.getStringExtra("notification_title"));
		assertEquals("明日城区停水", home.getStringExtra("notification_content"));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
