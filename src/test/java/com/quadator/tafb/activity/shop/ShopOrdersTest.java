/*
 * Tests the logged-in user's shop lists against the server store. My coupons
 * (ShoppingCartActivity) pages in fives, opens goods and deletes one after a long press and
 * confirmation. Orders are placed through OrderActivity, either as an order or as an addition to
 * the cart, and MyOrderActivity lists them with pay or review buttons. Collected goods
 * (MyShopCollectActivity) page, refresh, open and cancel. Without a login these screens send the
 * user to login, and after a return they load the user's rows. coupons, confirm and order are the
 * shared helpers.
 */
package com.quadator.tafb.activity.shop;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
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

/** My coupons, placing and listing orders, collected goods. */
@RunWith(RobolectricTestRunner.class)
public class ShopOrdersTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	static int coupons(int dzuserid) {
		// This counts the user's goodscollects rows, which is the total the coupon list draws
		// from.
		return TafbServer.store().where("goodscollects", "user_id", dzuserid).size();
	}

	/** Presses 确定 in the dialog that the last long press opened. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs the work posted by the button, such as the delete request, before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myCouponsListPageOnOpenAndDeleteOne() throws Exception {
		Shop.login(21);
		final ShoppingCartActivity a = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.shopping_cart_listview);
		final int all = coupons(21);
		// The first page holds 5 coupons, or all of them if the user has fewer.
		assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == Math.min(all, 5)));
		assertEquals("我的优惠券", ((TextView) a.findViewById(R.id.main_top_middle)).getText().toString());
		a.onFooterRefresh(null);
		// The footer refresh adds a second page, so up to 10 coupons are shown.
		assertTrue(until(() -> list.getAdapter().getCount() == Math.min(all, 10)));
		assertEquals(Shop.column(list, 0, R.id.good_name).get(0), "快捷酒店大床房");

		Shop.row(list, 0).performClick();
		// A row click opens the details of its goods, here 13010 for the first coupon.
		assertEquals("13010", shadowOf(a).getNextStartedActivity().getStringExtra("good_id"));

		// The long press uses the on-screen child, not a newly built row, and it must not start an
		// activity as a click would.
		Shop.longPress(list.getChildAt(1));
		assertNull(shadowOf(a).getNextStartedActivity());
		confirm();
		assertTrue(until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
		// The second coupon, for goods 13008, is gone from the store after confirming.
		assertNull(Shop.coupon("13008", 21));
		// After the delete the list reloads its first page, which now draws from one coupon fewer.
		assertTrue(until(() -> list.getAdapter().getCount() == Math.min(all - 1, 5)));
	}

	@Test
	public void couponsAndOrdersNeedALoginThenShowOnReturn() throws Exception {
		ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
		ShoppingCartActivity a = cart.get();
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ActivityController<MyOrderActivity> orders = Robolectric.buildActivity(MyOrderActivity.class).setup();
		MyOrderActivity m = orders.get();
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// The order button shows a toast without a login. The order screen itself still builds.
		OrderActivity o = order("order", "13004", 18.0);
		o.findViewById(R.id.order_btn_order).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());

		Shop.login(21);
		// The return reloads each screen, and they now read the login written above.
		cart.pause().resume();
		orders.pause().resume();
		final ListView coupons = (ListView) a.findViewById(R.id.shopping_cart_listview);
		final ListView mine = (ListView) m.findViewById(R.id.shopping_cart_listview);
		assertTrue(until(() -> coupons.getAdapter() != null && coupons.getAdapter().getCount() == Math.min(coupons(21), 5)));
		// User 21 has 2 orders.
		assertTrue(until(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2));
		assertEquals("我的优惠券", ((TextView) a.findViewById(R.id.main_top_middle)).getText().toString());
		assertEquals("我的订单", ((TextView) m.findViewById(R.id.main_top_middle)).getText().toString());
	}

	static OrderActivity order(String way, String goodsId, double price) {
		Bundle b = new Bundle();
		// "way" picks the action: "order" places an order and "collect" adds the goods to the
		// cart, as the two uses below show.
		b.putString("way", way);
		b.putString("name", "麻辣锅底");
		b.putString("note", "有效期至2015年12月31日");
		b.putString("goods_id", goodsId);
		b.putDouble("price", price);
		return Robolectric.buildActivity(OrderActivity.class, new Intent(Shop.app(), OrderActivity.class).putExtras(b)).setup().get();
	}

	@Test
	public void placeAnOrderThenListItAndPayOrReview() throws Exception {
		Shop.login(22);
		OrderActivity o = order("order", "13004", 18.0);
		o.findViewById(R.id.order_btn_plus).performClick();
		o.findViewById(R.id.order_btn_plus).performClick();
		// Two plus taps raise the count from 1 to 3, so the total is 3 × 18.0 = 54.0.
		assertEquals("54.0元", ((TextView) o.findViewById(R.id.order_tv_total)).getText().toString());
		o.findViewById(R.id.order_btn_order).performClick();
		assertTrue(until(() -> "下单成功".equals(ShadowToast.getTextOfLatestToast())));
		List<JsonObject> mine = TafbServer.store().where("orders", "user_id", 22);
		// The newest order row for user 22 stores the count of 3.
		assertEquals(3, mine.get(mine.size() - 1).get("order_count").getAsInt());

		OrderActivity cart = order("collect", "13009", 38.0);
		cart.findViewById(R.id.main_top_right).performClick();
		assertTrue(until(() -> "已添加到购物车".equals(ShadowToast.getTextOfLatestToast())));
		// Adding to the cart writes a goodscollects row with collect_count 1, and no order row.
		assertEquals(1, Shop.coupon("13009", 22).get("collect_count").getAsInt());

		MyOrderActivity m = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		final ListView list = (ListView) m.findViewById(R.id.shopping_cart_listview);
		// The list must hold every order row of user 22. The cart addition above added none.
		assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == mine.size()));
		View row = Shop.row(list, 0);
		assertEquals("麻辣锅底", ((TextView) row.findViewById(R.id.good_name)).getText().toString());
		// This order hides its review button, and its pay button opens PayActivity.
		assertEquals(View.GONE, row.findViewById(R.id.myorder_btn_pingjia).getVisibility());
		row.findViewById(R.id.myorder_btn_fukuan).performClick();
		Intent pay = shadowOf(m).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		PayActivity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		Shop.shows(p.getWindow().getDecorView(), "支付");

		Shop.login(21);
		// User 21's second order shows a review button. Its intent carries user 21 and goods 13001
		// into the review that is saved.
		m = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		final ListView zs = (ListView) m.findViewById(R.id.shopping_cart_listview);
		assertTrue(until(() -> zs.getAdapter() != null && zs.getAdapter().getCount() == 2));
		Shop.row(zs, 1).findViewById(R.id.myorder_btn_pingjia).performClick();
		Intent review = shadowOf(m).getNextStartedActivity();
		final AppraiseActivity w = ShopCommentsActivityTest.write(review, "下单后来评价");
		assertTrue(until(() -> w.isFinishing()));
		JsonObject saved = TafbServer.store().find("appraises", "appraise_content", "下单后来评价");
		assertEquals(21, saved.get("user_id").getAsInt());
		assertEquals("13001", saved.get("goods_id").getAsString());
	}

	@Test
	public void collectedGoodsShowPageOnRefreshAndALongPressCancelsOne() throws Exception {
		Shop.login(23);
		// Three more collects give user 23 more rows than a first page of 5 can show.
		for (String goods : new String[] { "13008", "13009", "13010" }) {
			JsonObject c = new JsonObject();
			c.addProperty("goods_id", goods);
			c.addProperty("user_id", 23);
			c.addProperty("collect_count", 1);
			c.addProperty("collect_datetime", "2015-03-20 12:00:00");
			TafbServer.store().insert("goodscollects", "collect_id", c);
		}
		final MyShopCollectActivity a = Robolectric.buildActivity(MyShopCollectActivity.class).setup().get();
		final ListView list = ((com.quadator.tafb.view.PullDownView) a.findViewById(R.id.pull_down_view)).getListView();
		final int all = coupons(23);
		// The first page is 5, the footer loads the rest, and a further footer only shows a toast
		// while the count stays at the total.
		assertTrue(until(() -> Shop.adapter(list).getCount() == 5));
		List<String> names = Shop.column(list, 0, R.id.good_name);
		Shop.footer(list).performClick();
		assertTrue(until(() -> Shop.adapter(list).getCount() == all));
		Shop.footer(list).performClick();
		assertTrue(until(() -> "没有更多了！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(all, Shop.adapter(list).getCount());
		a.onRefresh();
		assertTrue(until(() -> Shop.adapter(list).getCount() == 5));
		// A refresh returns to the same first 5, in the same order.
		assertEquals(names, Shop.column(list, 0, R.id.good_name));
		// The goods id is looked up by the first row's name, so the click and the cancel can be
		// checked against it.
		JsonObject first = TafbServer.store().find("goods", "goods_name", names.get(0));

		Shop.row(list, 0).performClick();
		assertEquals(first.get("goods_id").getAsString(), shadowOf(a).getNextStartedActivity().getStringExtra("good_id"));

		// The long press on the first on-screen child starts no activity and opens the cancel
		// confirmation.
		Shop.longPress(list.getChildAt(0));
		assertNull(shadowOf(a).getNextStartedActivity());
		confirm();
		assertTrue(until(() -> "取消成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(Shop.coupon(first.get("goods_id").getAsString(), 23));
		// Right after the toast, the list shows the remaining names with the first one removed.
		assertEquals(names.subList(1, names.size()), Shop.column(list, 0, R.id.good_name));
	}
}
