/*
 * Runs the daily sign-in flow against the test server, which is started before every test. A user
 * with complete details taps the sign-in label on the personal center panel, and the test checks
 * the credit total, the toast, the local "state" preference and the server's sign rows. A second
 * tap on the same label opens the sign-in history, which grows from a first page of 10 entries to
 * all 13 when more are requested. A user without phone and name is sent to the edit screen
 * instead, and no sign row is written.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.view.PullDownView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily sign-in on the personal panel and the sign-in history it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	@Test
	public void signingInAddsCreditsAndTheHistoryPagesThroughEverySignIn() throws Exception {
		// User 706 starts at 60 credits with the label still offering a sign-in, so the later 65
		// shows that one sign-in added 5.
		loginAs(706);
		PersonalCenterActivity panel = AccountTest.panel();
		View root = panel.getWindow().getDecorView();
		NewsMainActivityTest.waitForTexts(root, "积分:60", "点击签到");
		panel.findViewById(R.id.personal_tv_sign).performClick();
		NewsMainActivityTest.waitForTexts(root, "积分:65", "签到页面");
		assertEquals("签到成功", toast());
		assertTrue(NewsMainActivityTest.texts(root).contains("积分:65"));
		// A "state" of 1 marks today's sign-in as done, and the default of 0 makes a missing key
		// fail.
		assertEquals(1, prefs().getInt("state", 0));
		// 13 is also the total that the history must reach once it has paged to the end.
		assertEquals(13, TafbServer.store().count("signs", "uid", 706));

		// The label is tapped again after signing in, and now it opens the history screen instead
		// of signing in a second time.
		panel.findViewById(R.id.personal_tv_sign).performClick();
		TimeLineActivity history = AccountTest.next(panel, TimeLineActivity.class);
		ListView list = ((PullDownView) history.findViewById(R.id.timeline_list)).getListView();
		// Each count carries one extra row that the pull-down list adds beyond the sign entries,
		// so more than 1 means at least one entry has arrived.
		assertTrue(until(() -> list.getAdapter().getCount() > 1));
		View hroot = history.getWindow().getDecorView();
		// Today's sign-in appears with its date in ISO form, for example 2024-05-01.
		assertTrue(NewsMainActivityTest.texts(hroot).contains(LocalDate.now().toString()));
		// The first page holds 10 entries plus the extra row.
		assertEquals(10 + 1, list.getAdapter().getCount());
		history.onMore(); // the pull-up at the list's end

		// After the pull-up the remaining 3 entries are added, which gives all 13 entries plus the
		// extra row.
		assertTrue(until(() -> list.getAdapter().getCount() == 13 + 1));
	}

	@Test
	public void signingInWithoutPhoneAndNameOpensTheEditScreen() throws Exception {
		// User 708 lacks a phone and a name, so the tap is refused before any credit is given.
		loginAs(708);
		PersonalCenterActivity panel = AccountTest.panel();
		panel.findViewById(R.id.personal_tv_sign).performClick();
		assertEquals("请将个人信息填写完整", toast());
		AccountTest.next(panel, EditPersonalMessageActivity.class);
		// No sign row exists for this user, so the refused sign-in never wrote one.
		assertEquals(0, TafbServer.store().count("signs", "uid", 708));
	}
}
