/*
 * Covers the two personal screens reached from settings: binding social accounts and sending
 * feedback. Binding is opened from the panel's grid, and the feedback screen from SetActivity's
 * suggestion entry. Results that need the server are awaited with until on the toast, while input
 * checks are read at once. A freshly started binding screen and the feedback stored on the server
 * confirm that the results were kept.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.server.TafbServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Binding a social account and sending feedback, the two personal screens that settings open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	@Test
	public void bindingAndUnbindingAnAccount() throws Exception {
		loginAs(700);
		PersonalCenterActivity panel = AccountTest.panel();
		// Grid cell 1 opens the account-binding screen.
		PersonalCenterActivityTest.clickCell(panel, 1);
		OtherPlatformActivity plat = AccountTest.next(panel, OtherPlatformActivity.class);
		CheckBox sina = (CheckBox) plat.findViewById(R.id.plat_checkBox_sina);
		assertFalse(sina.isChecked());
		sina.performClick();
		// Checking the box sends a bind request; 操作成功 confirms it, and the box stays checked.
		assertTrue(until(() -> toastIs("操作成功")));
		assertTrue(sina.isChecked());
		// A new screen shows the box checked, so the binding was stored and not only shown.
		assertTrue(AccountTest.start(OtherPlatformActivity.class, new Intent()).<CheckBox>findViewById(R.id.plat_checkBox_sina).isChecked());
		sina.performClick();
		// Unchecking is asserted without waiting, and a new screen also shows it unbound.
		assertFalse(sina.isChecked());
		assertFalse(AccountTest.start(OtherPlatformActivity.class, new Intent()).<CheckBox>findViewById(R.id.plat_checkBox_sina).isChecked());

		CheckBox qzone = (CheckBox) plat.findViewById(R.id.plat_checkBox_qzone);
		// Clearing earlier toasts keeps the earlier 操作成功 from satisfying this wait.
		ShadowToast.reset();
		qzone.performClick();
		assertTrue(until(() -> toastIs("操作成功")));
		assertTrue(qzone.isChecked());
	}

	@Test
	public void feedbackIsSentAndRefusedWithoutContentOrAGoodEmail() throws Exception {
		loginAs(700);
		SetActivity set = AccountTest.start(SetActivity.class, new Intent());
		set.findViewById(R.id.set_text_suggest).performClick();
		SuggestActivity s = AccountTest.next(set, SuggestActivity.class);
		// Checks run in order: empty content, then missing email, then email format. Each is read
		// at once, so none needs the server.
		s.findViewById(R.id.suggest_updata).performClick();
		assertEquals("请输入反馈内容", toast());
		AccountTest.type(s, R.id.suggest_content, "希望增加夜间模式");
		s.findViewById(R.id.suggest_updata).performClick();
		assertEquals("请输入邮箱", toast());
		AccountTest.type(s, R.id.suggest_email, "not-mail");
		s.findViewById(R.id.suggest_updata).performClick();
		assertEquals("邮箱格式不正确", toast());
		AccountTest.type(s, R.id.suggest_email, "xiaoming@example.com");
		s.findViewById(R.id.suggest_updata).performClick();
		assertTrue(until(() -> toastIs("提交成功，感谢您的反馈")));
		// A successful send finishes the feedback screen.
		assertTrue(s.isFinishing());
		JsonObject sent = TafbServer.store().find("feedbacks", "message", "希望增加夜间模式");
		// The stored feedback carries the logged-in user's uid and the email typed last.
		assertTrue(is(sent, "uid", 700));
		assertTrue(is(sent, "email", "xiaoming@example.com"));
	}
}
