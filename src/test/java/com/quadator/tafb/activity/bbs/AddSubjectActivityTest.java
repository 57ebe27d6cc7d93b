package com.quadator.tafb.activity.bbs;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.bbs.Forum.row;
import static com.quadator.tafb.activity.bbs.Forum.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivityTest.Gallery;
import com.quadator.tafb.server.Store;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Posting a new thread (AddSubjectActivity) from the forum's "发帖" button. */
@RunWith(RobolectricTestRunner.class)
public class AddSubjectActivityTest {

	@Before
	public void setUp() {
		TafbServer.start();
		QuadatorConstant.bbslocation = 0;
	}

	static AddSubjectActivity write(BBSActivity forum) throws InterruptedException {
		forum.findViewById(R.id.main_top_right).performClick();
		AddSubjectActivity add = Forum.next(forum, AddSubjectActivity.class);
		Spinner sections = (Spinner) add.findViewById(R.id.addsubject_spinner);
		assertTrue(until(() -> sections.getAdapter() != null && sections.getAdapter().getCount() == 8));
		return add;
	}

	static void submit(AddSubjectActivity add, String title, String content) {
		((EditText) add.findViewById(R.id.addsubject_edt_title)).setText(title);
		((EditText) add.findViewById(R.id.addsubject_edt_content)).append(content);
		add.findViewById(R.id.main_top_right).performClick();
	}

	@Test
	public void newThreadWithAFaceAndAPhotoAppearsInItsSection() throws Exception {
		Forum.login(1010, 1000, "zhaoliu");
		BBSActivity forum = BBSActivityTest.launch();
		AddSubjectActivity add = write(forum);
		((Spinner) add.findViewById(R.id.addsubject_spinner)).setSelection(2); // 旅游
		EditText content = (EditText) add.findViewById(R.id.addsubject_edt_content);
		content.requestFocus();
		add.findViewById(R.id.create_new_post_linear_face).performClick();
		GridView faces = (GridView) add.findViewById(R.id.addsubject_gridview_face);
		assertTrue(until(() -> faces.getChildCount() > 0));
		faces.getChildAt(1).findViewById(R.id.tipoff_item_img).performClick();
		add.findViewById(R.id.create_new_post_linear_picture).performClick();
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, Gallery.pick("gallery2"));
		assertEquals(View.VISIBLE, add.findViewById(R.id.addsubject_tv_upimage).getVisibility());
		add.findViewById(R.id.create_new_post_linear_camera).performClick();
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, photo);
		TextView upload = (TextView) add.findViewById(R.id.addsubject_tv_upimage);
		upload.performClick();
		assertTrue(until(() -> "上传成功".equals(upload.getText().toString())));
		submit(add, "山顶看日出", "凌晨四点出发");
		assertTrue(until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(add.isFinishing());

		JsonObject thread = TafbServer.store().find("mthreads", "subject", "山顶看日出");
		assertEquals(10003, Store.num(thread, "mfid"));
		assertEquals("zhaoliu", Store.str(thread, "author"));
		assertTrue(Store.str(thread, "message").startsWith("<img src='" + QuadatorConstant.faceurl + "face_002"));
		assertTrue(Store.str(thread, "message").endsWith("凌晨四点出发"));
		assertTrue(Store.str(thread, "img").startsWith(QuadatorConstant.bbsUrl + "upload"));

		((ViewPager) forum.findViewById(R.id.bbs_pager)).setCurrentItem(2);
		assertTrue(until(() -> section(forum, 2) != null && row(section(forum, 2), "山顶看日出") != null));
		View row = row(section(forum, 2), "山顶看日出");
		assertEquals(View.VISIBLE, row.findViewById(R.id.bbs_list_img).getVisibility());
	}

	@Test
	public void emptyFieldsAndAServerRefusalKeepTheScreen() throws Exception {
		Forum.login(1099, 1098, "nobody"); // a login the server does not know
		AddSubjectActivity add = write(BBSActivityTest.launch());
		int threads = TafbServer.store().all("mthreads").size();
		submit(add, "", "有内容");
		assertEquals("主题或内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addsubject_edt_content)).setText("");
		submit(add, "有标题", "");
		assertEquals("主题或内容不能为空", ShadowToast.getTextOfLatestToast());

		submit(add, "有标题", "有内容");
		assertTrue(until(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(add.isFinishing());
		assertEquals(threads, TafbServer.store().all("mthreads").size());
	}
}
