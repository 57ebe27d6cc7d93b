/*
 * Tests the review list of one goods and the writing of reviews. ShopCommentsActivity pages the
 * goods' reviews from the server in fives until the store's total is shown, reloads the first page
 * on refresh and on return, and shows a new review first. Writing happens in AppraiseActivity,
 * which needs a login, some text and a goods id the server knows. It finishes only when the review
 * is saved. write is shared with the order tests for reviewing from the orders list.
 */
package com.quadator.tafb.activity.shop;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.server.TafbServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopCommentsActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	static int reviews(String goodsId) {
		// This is the number of review rows the store holds for the goods, which is the total the
		// list must reach.
		return TafbServer.store().where("appraises", "goods_id", goodsId).size();
	}

	/** Writes a review in AppraiseActivity started with the intent; returns the activity. */
	static AppraiseActivity write(Intent i, String text) {
		AppraiseActivity w = Robolectric.buildActivity(AppraiseActivity.class, i).setup().get();
		((EditText) w.findViewById(R.id.edt_text)).setText(text);
		// The method returns without waiting, so callers wait for the screen to finish or for a
		// toast.
		w.findViewById(R.id.btn_commit).performClick();
		return w;
	}

	@Test
	public void readingToTheEndThenWritingAReviewShowsItFirst() throws Exception {
		Shop.login(23);
		Intent i = new Intent(Shop.app(), ShopCommentsActivity.class).putExtra("goodsid", "13001");
		ActivityController<ShopCommentsActivity> c = Robolectric.buildActivity(ShopCommentsActivity.class, i).setup();
		final ShopCommentsActivity a = c.get();
		final ListView list = (ListView) a.findViewById(R.id.comments_list);
		// The first page holds 5 reviews.
		assertTrue(until(() -> list.getAdapter().getCount() == 5));
		final int all = reviews("13001");
		// Every pass must add rows. A page that adds nothing fails the wait instead of looping
		// forever.
		while (list.getAdapter().getCount() < all) {
			final int had = list.getAdapter().getCount();
			a.onFooterRefresh(null);
			assertTrue(until(() -> list.getAdapter().getCount() > had));
		}
		a.onFooterRefresh(null);
		assertEquals("没有更多", ShadowToast.getTextOfLatestToast());
		a.onHeaderRefresh(null);
		// Right after the call the list still holds everything, and it drops to the first 5 once
		// the reload arrives.
		assertEquals(all, list.getAdapter().getCount());
		assertTrue(until(() -> list.getAdapter().getCount() == 5));

		a.findViewById(R.id.main_top_right).performClick();
		Intent w = shadowOf(a).getNextStartedActivity();
		// The user id is passed as a String, here dzuserid 23.
		assertEquals("23", w.getStringExtra("userid"));
		final AppraiseActivity appraise = write(w, "汤底鲜美");
		// A saved review closes the writing screen.
		assertTrue(until(() -> appraise.isFinishing()));
		assertEquals("评价成功！", ShadowToast.getTextOfLatestToast());

		// The return reloads the first page, with the new review at the top.
		c.pause().resume();
		assertTrue(until(() -> list.getAdapter().getCount() == 5
				&& "汤底鲜美".equals(Shop.column(list, 0, R.id.comments_tv_content).get(0))));
		assertEquals("wangwu", Shop.column(list, 0, R.id.comments_tv_username).get(0));
	}

	@Test
	public void writingNeedsALoginAndTextAndAGoodsTheServerKnows() throws Exception {
		ShopCommentsActivity a = Robolectric.buildActivity(ShopCommentsActivity.class,
				new Intent(Shop.app(), ShopCommentsActivity.class).putExtra("goodsid", "13002")).setup().get();
		a.findViewById(R.id.main_top_right).performClick();
		assertEquals("您尚未登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The extras are the ones the comments screen passes: goodsid and userid.
		Intent i = new Intent(Shop.app(), AppraiseActivity.class).putExtra("goodsid", "13002").putExtra("userid", "22");
		// Text of only spaces counts as empty.
		write(i, "   ");
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		// putExtra replaces goodsid on the same intent. The server refuses goods "0", so a toast
		// reports the failure and the screen stays open.
		final AppraiseActivity w = write(i.putExtra("goodsid", "0"), "不错");
		assertTrue(until(() -> "评价失败！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(!w.isFinishing());
	}
}
