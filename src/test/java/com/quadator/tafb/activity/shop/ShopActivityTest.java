/*
 * Tests the goods screens reached from the home screen. The category screen, ShopActivity, is
 * started with the extras that a home category button sends. It lists goods and narrows, reorders
 * and pages them through popups for sub-category, sort and distance. A name search goes through
 * SearchActivity to SearchResultActivity, which pages results near the location fix and opens one.
 * The in-screen search of ShopSearchActivity refuses an empty query. category, list, names, pick
 * and popup let the tests drive these lists and popups, and pick always uses the latest popup
 * shown.
 */
package com.quadator.tafb.activity.shop;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.server.TafbServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

	@Before
	public void startServer() {
		TafbServer.start();
	}

	/** As the home's category button starts it (CitySearchActivity.meishi and the others). */
	static ShopActivity category(String id, String title) throws Exception {
		// These extras match the ones the home screen's category button sends: id, title, and
		// longitude,latitude.
		Intent i = new Intent(Shop.app(), ShopActivity.class).putExtra("id", id).putExtra("title", title)
				.putExtra("userlocation", Shop.LNG + "," + Shop.LAT);
		final ShopActivity a = Robolectric.buildActivity(ShopActivity.class, i).setup().get();
		// The adapter stays null until the server's first page arrives.
		assertTrue(until(() -> Shop.adapter(list(a)) != null));
		return a;
	}

	static ListView list(ShopActivity a) {
		return (ListView) a.findViewById(R.id.shop_list);
	}

	static List<String> names(ShopActivity a) {
		// Reading starts at 0 because this list has no header row.
		return Shop.column(list(a), 0, R.id.good_name);
	}

	/** Picks a row of a list in the popup that the last tap opened. */
	static void pick(int listId, int position) {
		ListView l = (ListView) popup().getContentView().findViewById(listId);
		// The item click uses a newly built row with its position as the id, as a tap on that row
		// would.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void subCategoryPickShowsItsGoodsAndPagesOnWithinIt() throws Exception {
		final ShopActivity a = category("10063167390d49038b82b3d55ff8278a", "美食");
		assertEquals(List.of("鸳鸯锅双人餐", "牛肉火锅套餐", "羊肉火锅四人餐", "麻辣锅底", "菌汤火锅"), names(a));

		a.findViewById(R.id.shop_rl_fenlei).performClick();
		// The sub-category popup opens, and its lists are read from it below.
		assertTrue(until(() -> popup() != null && popup().isShowing()));
		pick(R.id.dialog_left, 1);
		// Picking row 1 on the left loads the right-hand list. The pick on the right must wait for
		// that list to exist.
		assertTrue(until(() -> ((ListView) popup().getContentView().findViewById(R.id.dialog_right)).getAdapter() != null));
		// The pick replaces the adapter object, so a change of identity marks that the list has
		// reloaded.
		final Object before = Shop.adapter(list(a));
		pick(R.id.dialog_right, 0);
		assertTrue(until(() -> Shop.adapter(list(a)) != before));

		// The footer refresh adds the sub-category's second page, which here holds a single sixth
		// goods.
		a.onFooterRefresh(null);
		assertTrue(until(() -> names(a).size() > 5));
		assertEquals(List.of("鸳鸯锅双人餐", "牛肉火锅套餐", "羊肉火锅四人餐", "麻辣锅底", "菌汤火锅", "火锅自助午餐"), names(a));
		a.onFooterRefresh(null);
		assertEquals("没有更多了！", ShadowToast.getTextOfLatestToast());

		// The header refresh reloads the first page of 5.
		a.onHeaderRefresh(null);
		assertTrue(until(() -> names(a).size() == 5));

		a.findViewById(R.id.shop_rl_paixu).performClick();
		pick(R.id.shop_paixu_listview, 2);
		assertTrue(until(() -> names(a).get(0).equals("麻辣锅底")));
		// Goods from other categories stay out after sorting, so the sort keeps the sub-category
		// filter.
		assertTrue(names(a).toString(), !names(a).contains("煎饼卷大葱"));
	}

	@Test
	public void sortAndDistancePopupsReorderAndNarrowTheList() throws Exception {
		final ShopActivity a = category("ea5cef1aa148418fabaf4951171d1b98", "酒店");
		assertEquals(List.of("快捷酒店大床房", "钟点房三小时"), names(a));
		a.findViewById(R.id.shop_rl_paixu).performClick();
		// Option 2 puts the second hotel goods first, which reverses this two-item list.
		pick(R.id.shop_paixu_listview, 2);
		assertTrue(until(() -> names(a).get(0).equals("钟点房三小时")));
		assertEquals(List.of("钟点房三小时", "快捷酒店大床房"), names(a));

		a.findViewById(R.id.shop_rl_juli).performClick();
		// The distance popup reuses the same list id. Its option 1 narrows the list to the one
		// goods 0.20 away.
		pick(R.id.shop_paixu_listview, 1);
		assertTrue(until(() -> names(a).size() == 1));
		assertEquals("0.20", Shop.column(list(a), 0, R.id.tv_shop_juli).get(0));
	}

	@Test
	public void searchByNameListsMatchesNearbyPagedAndOpensOne() throws Exception {
		// This is the shop package's SearchActivity, not the slide menu's.
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		Shop.withText(s.getWindow().getDecorView(), "搜索").performClick();
		assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.et)).setText(" 锅 ");
		Shop.withText(s.getWindow().getDecorView(), "搜索").performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("锅", i.getStringExtra("msg"));

		// The fix must be set before the results screen is built, so it can search near that
		// point.
		Shop.fix();
		SearchResultActivity r = Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
		final ListView list = (ListView) ((com.quadator.tafb.view.PullDownView) r.findViewById(R.id.search_result_list)).getListView();
		// 5 matches form the first page, and the footer then adds the sixth, whose id is 13006.
		assertTrue(until(() -> Shop.adapter(list).getCount() == 5));
		Shop.footer(list).performClick();
		assertTrue(until(() -> Shop.adapter(list).getCount() == 6));
		assertEquals("火锅自助午餐", Shop.column(list, 5, R.id.tv_name).get(0));
		Shop.row(list, 5).performClick();
		assertEquals("13006", shadowOf(r).getNextStartedActivity().getStringExtra("good_id"));
	}

	@Test
	public void inScreenSearchListsMatchesAndRefusesAnEmptyQuery() throws Exception {
		final ShopSearchActivity s = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
		// An empty query shows a toast and starts no search.
		s.findViewById(R.id.shop_btn_search).performClick();
		assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.shop_search_edit)).setText("豆腐");
		s.findViewById(R.id.shop_btn_search).performClick();
		final ListView list = (ListView) s.findViewById(R.id.shop_serach_listview);
		// The adapter stays null until the results arrive, and this query matches one goods.
		assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertEquals(List.of("泰山豆腐宴"), Shop.column(list, 0, R.id.good_name));
		list.performItemClick(Shop.row(list, 0), 0, 0);
		assertEquals("13008", shadowOf(s).getNextStartedActivity().getStringExtra("good_id"));
	}
}
