/*
 * Drives the profile-editing screen under Robolectric against the local TafbServer, then checks
 * what the server's Store and the "usermsg" preferences hold. Each test reaches the screen through
 * open, which writes a login, builds the personal panel and presses its edit button. The helper
 * save fills the four text fields and presses save. Server replies arrive asynchronously, so
 * outcomes are awaited with until on the latest toast before stored rows are read. The avatar test
 * registers the Gallery provider so that the picked URI resolves to a real PNG file, and md5
 * yields the hex digest that stored passwords are compared against.
 */
package com.quadator.tafb.activity.personal;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.personal.Personal.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing the profile and changing the avatar, from the personal panel's 修改资料. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EditPersonalMessageActivityTest {
	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards; the avatar test
	 * copies its picked image into it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The gallery: one picked image, its file path in column 1 as MediaStore gives it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself. Whatever this holds when
		 * the app queries is the path every query returns.
		 */
		public static String path;

		/** Serves the server's red.png from a gallery under this authority; returns the pick's result. */
		public static Intent pick(String authority) {
			// Resets the path to the checked-in image, overwriting any value an earlier test left
			// behind.
			path = new File("stubs/server/images/red.png").getAbsolutePath();
			Robolectric.setupContentProvider(Gallery.class, authority);
			// The result carries only a data URI, as a gallery pick does. query ignores the path
			// segment, so any id yields the same row.
			return new Intent().setData(Uri.parse("content://" + authority + "/images/1"));
		}

		@Override
		public boolean onCreate() {
			// All state is static, so there is nothing to set up; returning true reports a
			// successful creation.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Only the path column: the app must look it up by name, not by position.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Exactly one row is returned whatever the URI, projection, selection or sort order.
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			// The gallery is read-only: insert returns no URI, and delete and update below report
			// zero rows changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void startServer() {
		// Runs before every test, so each test has a server. The tests use separate seeded users
		// (705, 706, 707), so no test reads another's changes.
		TafbServer.start();
	}

	static EditPersonalMessageActivity open(int dzuserid) {
		// The preferences must be written before the panel is built, so the panel and the edit
		// screen come up as this user.
		loginAs(dzuserid);
		PersonalCenterActivity panel = AccountTest.panel();
		panel.findViewById(R.id.personal_btn_change).performClick();
		// Returns the edit screen that the panel's click started, which the tests then drive
		// directly.
		return AccountTest.next(panel, EditPersonalMessageActivity.class);
	}

	static void save(Activity a, String name, String phone, String pwd, String newpwd) {
		AccountTest.type(a, R.id.edit_edt_username, name);
		AccountTest.type(a, R.id.edit_edt_phone, phone);
		AccountTest.type(a, R.id.edit_edt_pwd, pwd);
		AccountTest.type(a, R.id.edit_edt_newpwd, newpwd);
		// All four fields are set first and only then is save pressed, so the screen validates
		// this call's four values together.
		a.findViewById(R.id.edit_btn_save).performClick();
	}

	@Test
	public void savesNamePhoneGenderAndPassword() throws Exception {
		EditPersonalMessageActivity edit = open(705);
		// The screen opens with user 705's stored real name already filled in.
		assertEquals("小芳", ((android.widget.EditText) edit.findViewById(R.id.edit_edt_username)).getText().toString());
		// Choosing the woman button must end up as gender 2 in both the store and the preferences,
		// as the asserts below check.
		edit.findViewById(R.id.edit_radio_woman).performClick();
		save(edit, "芳芳", "13911112222", "123456", "654321");
		// The save goes to the server, so the test polls for the result toast instead of reading
		// it once.
		assertTrue(until(() -> toastIs("修改成功")));
		assertEquals("芳芳", Store.str(user(705), "realname"));
		assertEquals("13911112222", Store.str(user(705), "phone"));
		assertEquals(2, Store.num(user(705), "gender"));
		// The stored password becomes the MD5 hex of the new password, not of the old one that was
		// typed alongside it.
		assertEquals(md5("654321"), Store.str(user(705), "password"));
		// The screen also updates the local preferences, so other screens see the new gender and
		// phone without a fresh login.
		assertEquals(2, prefs().getInt("gender", 0));
		assertEquals("13911112222", prefs().getString("phone", null));
	}

	@Test
	public void refusesAMissingPasswordABadPhoneAShortNameAndAWrongOldPassword() throws Exception {
		EditPersonalMessageActivity edit = open(706);
		// The first three refusals are read immediately with toast(), without until, so they must
		// be raised on the screen before any request. An old password with an empty new one
		// triggers the password message.
		save(edit, "小强", "13900000706", "123456", "");
		assertEquals("请输入密码", toast());
		// A five-digit phone fails the phone check. A one-character name fails the name check on
		// the next call, even with a valid phone.
		save(edit, "小强", "12345", "", "");
		assertEquals("请输入正确的手机号!", toast());
		save(edit, "强", "13900000706", "", "");
		assertEquals("请输入姓名!", toast());
		// A wrong old password passes the local checks and is refused only by the server, so this
		// result is awaited.
		save(edit, "小强", "13900000706", "wrong-old", "abcdef");
		assertTrue(until(() -> toastIs("修改失败")));
		// After the refusal the stored hash is still that of the seeded password.
		assertEquals(md5("123456"), Store.str(user(706), "password"));
	}

	@Test
	public void aPickedGalleryImageBecomesTheAvatar() throws Exception {
		File picked = tmp.newFile("picked.png");
		// The upload reads a copy in the temporary folder rather than the checked-in file.
		// REPLACE_EXISTING is needed because newFile has already created an empty file at that
		// path.
		Files.copy(new File("stubs/server/images/red.png").toPath(), picked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Gallery.path = picked.getAbsolutePath();
		// The "gallery7" authority has to match the URI returned at receiveResult, or the app's
		// query would find no provider.
		Robolectric.setupContentProvider(Gallery.class, "gallery7");
		EditPersonalMessageActivity edit = open(707);
		// The photo button first shows a chooser titled 选取图片. Its positive button chooses the
		// gallery, and press also runs the looper so the pick is started.
		edit.findViewById(R.id.edit_btn_photo).performClick();
		assertEquals("选取图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The pick is started for a result, so receiveResult below delivers the gallery URI back
		// to the screen's result handler.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery7/images/1")));
		assertTrue(until(() -> toastIs("上传头像成功")));
		// The server records the stored upload by writing an avatar value that starts with
		// "upload".
		assertTrue(Store.str(user(707), "avatar").startsWith("upload"));
		// Fetching the big photo for uid 707 from the photo endpoint returns bytes, which proves
		// the file itself reached the server and not only the record.
		try (InputStream in = new URL(QuadatorConstant.photo + "?size=big&uid=707").openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	static String md5(String s) throws Exception {
		byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// Signum 1 makes BigInteger read the digest as positive. %032x restores leading zeros that
		// BigInteger drops: a digest starting with byte 0x0f prints "0f…", always 32 hex
		// characters.
		return String.format("%032x", new java.math.BigInteger(1, d));
	}
}
