/*
 * Opens the goods details screen the way a goods row does, by passing "good_id" in the intent. It
 * checks the goods, its business and rating texts, the image pager, and that a return keeps the
 * same number of pager pages. Getting the coupon first sends a logged-out user to login, and after
 * login it saves a goodscollects row that a reopened screen then shows. The comments button passes
 * the goods id on even when loading the details failed. details gives the lifecycle controller to
 * tests that pause and resume, and open gives only the activity.
 */
package com.quadator.tafb.activity.shop;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.server.TafbServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailsActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** As a goods list row opens it. */
	static GoodsDetailsActivity open(String goodsId) {
		return details(goodsId).get();
	}

	static ActivityController<GoodsDetailsActivity> details(String goodsId) {
		Intent i = new Intent(Shop.app(), GoodsDetailsActivity.class).putExtra("good_id", goodsId);
		return Robolectric.buildActivity(GoodsDetailsActivity.class, i).setup();
	}

	@Test
	public void detailsShowTheGoodsItsBusinessRatingAndImagesAgainOnReturn() throws Exception {
		ActivityController<GoodsDetailsActivity> c = details("13002");
		GoodsDetailsActivity a = c.get();
		View root = a.getWindow().getDecorView();
		// shows waits for the title and business name and then returns every text on screen. That
		// list, printed as the failure message, shows what was missing.
		List<String> shown = Shop.shows(root, "牛肉火锅套餐", "老城火锅");
		assertTrue(shown.toString(), shown.containsAll(List.of("98.0", "150.0元", "东岳大街1号", "0538-8200001",
				"老城火锅：牛肉火锅套餐", "有效期至2015年12月31日", "需提前一天预约", "收藏", "已有0人评论")));
		final ViewPager pager = (ViewPager) a.findViewById(R.id.good_viewpager);
		// This goods has 4 images.
		assertEquals(4, pager.getAdapter().getCount());
		// The page count is taken before the return, so a resume that adds the pages again would
		// be caught.
		int pages = pager.getChildCount();
		c.pause().resume();
		// The resume reload shows a loading dialog, and the reload has finished once the dialog
		// hides.
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(until(() -> !loading.isShowing()));
		assertEquals(pages, pager.getChildCount());
		a.findViewById(R.id.gooddetails_comment).performClick();
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(ShopCommentsActivity.class.getName(), comments.getComponent().getClassName());
		// The comments screen takes the id under "goodsid", not the "good_id" key that the details
		// screen uses.
		assertEquals("13002", comments.getStringExtra("goodsid"));
	}

	@Test
	public void gettingTheCouponNeedsALoginThenSavesItAndTheButtonSaysSo() throws Exception {
		GoodsDetailsActivity a = open("13003");
		Shop.shows(a.getWindow().getDecorView(), "羊肉火锅四人餐");
		a.findViewById(R.id.gooddetails_btn_buy).performClick();
		// With no login, the button shows a toast and starts the login screen instead of saving
		// anything.
		assertEquals("您尚未登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The same screen, without being rebuilt, must see this login on its next tap.
		Shop.login(22);
		final TextView buy = (TextView) a.findViewById(R.id.gooddetails_btn_buy);
		buy.performClick();
		assertTrue(until(() -> buy.getText().toString().equals("已获取优惠券")));
		// The coupon is a goodscollects row for goods 13003 and user 22.
		assertNotNull(Shop.coupon("13003", 22));

		GoodsDetailsActivity again = open("13003");
		// A reopened details screen for the same goods shows it as already collected.
		Shop.shows(again.getWindow().getDecorView(), "已收藏");
	}

	@Test
	public void theCommentsOpenAlsoWhenTheDetailsFailedToLoad() throws Exception {
		// The server has no goods with id "0", so loading fails and shows a toast.
		GoodsDetailsActivity a = open("0");
		assertTrue(until(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast())));
		a.findViewById(R.id.gooddetails_comment).performClick();
		// The id from the intent still reaches the comments screen after the failed load.
		assertEquals("0", shadowOf(a).getNextStartedActivity().getStringExtra("goodsid"));
	}
}
