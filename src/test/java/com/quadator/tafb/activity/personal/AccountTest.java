/*
 * Account flows driven by real screen clicks against the local TafbServer: registering, logging
 * in, the panel after login, finding the password and logging out. start builds a screen through
 * setup, next follows the Intent the previous screen started and builds its target, and type fills
 * an EditText; preferences and dialog buttons come from the Personal helpers. Server replies
 * arrive asynchronously, so those results are awaited with until on the toast text, while checks
 * made on the device are asserted right after the click.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, find the password, log out: from the personal panel's buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start and resume, so the screen is shown and its first loading has
		// begun when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen that a click in the activity started, built from the Intent it started. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next started Intent recorded by the shadow, so each call consumes one. It
		// fails if the click started nothing or started a different screen than expected.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(type.getName(), i.getComponent().getClassName());
		return start(type, i);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static PersonalCenterActivity panel() {
		return start(PersonalCenterActivity.class, new Intent());
	}

	@Test
	public void registerCreatesTheUserAndLogsInAtOnce() throws Exception {
		// Cleared preferences make the panel start logged out, so its register button is
		// reachable.
		prefs().edit().clear().commit();
		PersonalCenterActivity panel = panel();
		panel.findViewById(R.id.personal_btn_register).performClick();
		RegisterActivity reg = next(panel, RegisterActivity.class);
		type(reg, R.id.register_username, "newuser7");
		type(reg, R.id.register_email, "newuser7@example.com");
		type(reg, R.id.register_firpwd, "secret7");
		type(reg, R.id.register_scepwd, "secret7");
		reg.findViewById(R.id.register_take).performClick();
		// The user row exists only after the server answers, hence the wait before reading it.
		assertTrue(until(() -> toastIs("注册成功")));
		JsonObject user = TafbServer.store().find("users", "username", "newuser7");
		assertEquals("newuser7@example.com", Store.str(user, "email"));
		assertTrue(reg.isFinishing());

		// Registration finishes its own screen and starts LoginActivity, which logs the new user
		// in by itself without any typing.
		LoginActivity login = next(reg, LoginActivity.class);
		assertTrue(until(() -> toastIs("登录成功")));
		// The login writes into preferences the ids that the server gave the new row.
		assertEquals(Store.num(user, "dzuserid"), prefs().getInt("dzuserid", 0));
		assertEquals(Store.num(user, "ctuserid"), prefs().getInt("ctuserid", 0));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerRefusesBadFieldsAndTakenNameOrEmail() throws Exception {
		RegisterActivity reg = start(RegisterActivity.class, new Intent());
		// Each case is username, email, first password, second password and the expected toast.
		// The first four cases fail checks made on the device. The last two are refused by the
		// server because the name or email is already stored. The third case has a five-character
		// password, one short of the six required.
		String[][] cases = { { "", "a@b.com", "123456", "123456", "不能为空" },
				{ "someone7", "not-mail", "123456", "123456", "邮箱不正确" },
				{ "someone7", "a7@b.com", "12345", "12345", "密码长度不能小于6位" },
				{ "someone7", "a7@b.com", "123456", "654321", "两次密码不同" },
				{ "zhangsan", "a7@b.com", "123456", "123456", "用户名已存在" },
				{ "someone7", "lisi@example.com", "123456", "123456", "邮箱已存在" } };
		for (String[] c : cases) {
			// The reset makes each case wait for its own toast rather than match one left over
			// from the previous case. The assertion message shows both the expected and the actual
			// toast.
			ShadowToast.reset();
			type(reg, R.id.register_username, c[0]);
			type(reg, R.id.register_email, c[1]);
			type(reg, R.id.register_firpwd, c[2]);
			type(reg, R.id.register_scepwd, c[3]);
			reg.findViewById(R.id.register_take).performClick();
			assertTrue(c[4] + " / " + toast(), until(() -> toastIs(c[4])));
		}
		// None of the attempts may have created the user or moved on to another screen.
		assertEquals(null, TafbServer.store().find("users", "username", "someone7"));
		assertEquals(null, shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void loginStoresTheUserAndThePanelShowsIt() throws Exception {
		prefs().edit().clear().commit();
		// The controller is kept so the panel can be paused and resumed after the login screen
		// closes.
		ActivityController<PersonalCenterActivity> ctl = Robolectric.buildActivity(PersonalCenterActivity.class, new Intent()).setup();
		PersonalCenterActivity panel = ctl.get();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.personal_layout_login).getVisibility());
		panel.findViewById(R.id.personal_btn_login).performClick();
		LoginActivity login = next(panel, LoginActivity.class);
		type(login, R.id.login_username, "xiaoming");
		type(login, R.id.login_pwd, "123456");
		login.findViewById(R.id.login_take).performClick();
		assertTrue(until(() -> toastIs("登录成功")));
		assertTrue(login.isFinishing());
		assertEquals(700, prefs().getInt("dzuserid", 0));
		assertEquals(750, prefs().getInt("ctuserid", 0));
		assertEquals("小明", prefs().getString("realname", null));
		assertTrue(prefs().getBoolean("isAutoLogin", false));

		// Pause and resume run the panel's resume path again, which must now show the logged-in
		// user and the points read from the server.
		ctl.pause().resume();
		View root = panel.getWindow().getDecorView();
		NewsMainActivityTest.waitForTexts(root, "xiaoming", "积分:10");
		assertTrue(NewsMainActivityTest.texts(root).containsAll(java.util.List.of("xiaoming", "积分:10")));
		assertEquals(View.GONE, panel.findViewById(R.id.personal_layout_login).getVisibility());
	}

	@Test
	public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
		prefs().edit().clear().commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.login_username, "xiaoming");
		login.findViewById(R.id.login_take).performClick();
		// With the password empty the refusal is immediate, so no waiting is needed. The wrong
		// password needs the server and is awaited.
		assertEquals("不能为空", toast());
		type(login, R.id.login_pwd, "wrong-password");
		login.findViewById(R.id.login_take).performClick();
		assertTrue(until(() -> toastIs("用户名或密码错误")));
		// A refused login leaves dzuserid unset, which is read here as the default 0, and keeps
		// the screen open.
		assertEquals(0, prefs().getInt("dzuserid", 0));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void findPasswordMailsAKnownUserAndRefusesAnUnknownOne() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.tv_forget).performClick();
		FindPasswordActivity find = next(login, FindPasswordActivity.class);
		find.findViewById(R.id.bt_find_next).performClick();
		assertEquals("用户名不能为空", toast());
		type(find, R.id.et_email, "xiaoming");
		find.findViewById(R.id.bt_find_next).performClick();
		assertTrue(until(() -> toastIs("重置密码链接已发送到您的邮箱, 请查收")));
		// Exactly one mail must be recorded in the store for the known user's address.
		assertEquals(1, TafbServer.store().count("mails", "to", "xiaoming@example.com"));
		type(find, R.id.et_email, "nobody7");
		find.findViewById(R.id.bt_find_next).performClick();
		assertTrue(until(() -> toastIs("无此用户，请与管理员联系")));
	}

	@Test
	public void logoutAfterTheConfirmationShowsTheLoggedOutPanel() throws Exception {
		loginAs(700);
		PersonalCenterActivity panel = panel();
		View root = panel.getWindow().getDecorView();
		NewsMainActivityTest.waitForTexts(root, "xiaoming");
		panel.findViewById(R.id.personal_btn_exit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定注销吗？", shadowOf(dialog).getTitle().toString());
		// The negative button keeps the session, so the exit button has to be clicked again to get
		// a new dialog.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(700, prefs().getInt("dzuserid", 0));
		panel.findViewById(R.id.personal_btn_exit).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Defaults of -1 tell a stored 0 apart from a missing key. Logout writes zeros and an
		// empty username rather than removing the keys.
		assertEquals(0, prefs().getInt("dzuserid", -1));
		assertEquals(0, prefs().getInt("ctuserid", -1));
		assertEquals("", prefs().getString("username", null));
		// After logout the login block is visible again and the logged-in block is gone. The
		// points label is only invisible, so it keeps its space.
		assertEquals(View.VISIBLE, panel.findViewById(R.id.personal_layout_login).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.personal_layout_logined).getVisibility());
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.personal_tv_integral).getVisibility());
	}
}
