/*
 * Robolectric tests drive the search screen in both of its ways, news and forum, against the
 * in-process TafbServer. A keyword search fills one list: news results use a row layout chosen by
 * each result's kind, and forum results use thread rows. Results come in pages of 20, with
 * load-more for the next page and a pull that starts again from the first. The chosen way is a
 * static field on ShowPopup, so each test resets it before starting. Rows that a test adds to the
 * store are deleted in finally blocks, so later tests see the store as seeded.
 */
package com.quadator.tafb.activity.slide;

import static com.quadator.tafb.activity.slide.SlideTests.pull;
import static com.quadator.tafb.activity.slide.SlideTests.row;
import static com.quadator.tafb.activity.slide.SlideTests.rows;
import static com.quadator.tafb.activity.slide.SlideTests.swipe;
import static com.quadator.tafb.activity.slide.SlideTests.waitUntil;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static com.quadator.tafb.activity.broad.BroadCastTest.loadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.bbs.BBSDetailsActivity;
import com.quadator.tafb.activity.news.NewsDetailsArticleActivity;
import com.quadator.tafb.activity.news.NewsDetailsVideoActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.view.ShowPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** News and forum search (slide.SearchActivity, from the side menu's 搜索 with no extras) */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Before
	public void startServer() {
		TafbServer.start();
		ShowPopup.way = 0; // the chosen way is static: each test starts from the news way
	}

	private static void search(SearchActivity activity, String keyword) {
		((EditText) activity.findViewById(R.id.search_edt_text)).setText(keyword);
		activity.findViewById(R.id.search_btn_search).performClick();
	}

	/** Taps 前往 and picks a way (ppw_search_news or ppw_search_bbs) in the chooser that it opens. */
	private static void chooseWay(SearchActivity activity, int way) {
		activity.findViewById(R.id.search_btn_go).performClick();
		// The chooser is a PopupWindow, found through the application's shadow as the latest one
		// shown. Picking a way must also close it.
		PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(chooser.isShowing());
		chooser.getContentView().findViewById(way).performClick();
		assertFalse(chooser.isShowing());
	}

	/** Adds a news row of category 1400 with no thumb to the server's store, its topic 1000 past its id; returns the row. */
	private static JsonObject news(int contentid, String name, String title, String description, String created) {
		JsonObject news = new JsonObject();
		news.addProperty("contentid", contentid);
		news.addProperty("topicid", contentid + 1000);
		news.addProperty("catid", 1400);
		news.addProperty("name", name);
		news.addProperty("title", title);
		news.addProperty("description", description);
		news.addProperty("thumb", "");
		news.addProperty("created", created);
		TafbServer.store().insert("news", "contentid", news);
		return news;
	}

	/** The title that the row holding text shows in its own kind's layout. */
	private static String title(ListView list, String text, int titleId) {
		View row = row(list, text);
		// Returns null both when no row holds the text and when the row's layout has no view with
		// that id, so a non-null title proves which kind of layout the row uses.
		return row == null || row.findViewById(titleId) == null ? null : ((TextView) row.findViewById(titleId)).getText().toString();
	}

	@Test
	public void resultsShowInTheirKindsLayoutAfterARefreshAndOpenTheirDetail() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.search_listview);
		search(activity, "岱庙");
		// The first search gives 4 news results and hides the index view that the empty screen
		// shows.
		assertTrue(waitUntil(() -> rows(list) == 4 && row(list, "岱庙秋季开放") != null));
		assertEquals(View.GONE, activity.findViewById(R.id.search_index).getVisibility());
		assertEquals("岱庙秋季开放", title(list, "岱庙秋季开放", R.id.news_list_title));
		assertEquals("岱庙古树", title(list, "岱庙古树", R.id.news_list_pics_title));

		// A newer result arrives: at the pull, each row that the list reuses must take its new kind's layout.
		news(14005, "视频", "岱庙夜游", "夜色中的岱庙。", "2015-03-11 20:00:00");
		pull(list);
		assertTrue(waitUntil(() -> rows(list) == 5 && row(list, "岱庙夜游") != null));
		assertEquals("岱庙夜游", title(list, "岱庙夜游", R.id.news_videolist_title));
		// A row whose view was reused must switch layouts: the new video row uses the video title
		// and the article row keeps the article title.
		assertEquals("岱庙秋季开放", title(list, "岱庙秋季开放", R.id.news_list_title));

		// Scrolling down shows the rest, each in its kind's layout.
		swipe(list, 340, 20);
		assertTrue(waitUntil(() -> row(list, "岱庙庙会专题") != null));
		assertEquals("岱庙庙会专题", title(list, "岱庙庙会专题", R.id.news_videolist_title));
		row(list, "岱庙庙会集锦").performClick();
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsDetailsVideoActivity.class.getName(), video.getComponent().getClassName());
		// The video detail gets both ids, and 15003 is 14003 plus 1000, as for the rows this file
		// adds.
		assertEquals(14003, video.getIntExtra("contentid", 0));
		assertEquals(15003, video.getIntExtra("topicid", 0));

		// Scrolling back up makes the top article row visible again before it is tapped.
		swipe(list, 20, 340);
		assertTrue(waitUntil(() -> row(list, "岱庙秋季开放") != null));
		row(list, "岱庙秋季开放").performClick();
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsDetailsArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(14001, article.getIntExtra("contentid", 0));
	}

	@Test
	public void theForumWayChosenInTheChooserFindsThreadsPagesAndOpensOneThenTheNewsWayFindsNews() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.search_listview);
		// A 21st matching thread, in no section, gives the search a second page.
		JsonObject older = new JsonObject();
		older.addProperty("mfid", 0);
		older.addProperty("author", "lisi");
		older.addProperty("subject", "本地生活旧帖");
		older.addProperty("dateline", "2015-01-01 10:00:00");
		older.addProperty("replies", 0);
		TafbServer.store().insert("mthreads", "mtid", older);
		try {
			chooseWay(activity, R.id.ppw_search_bbs);
			assertEquals("搜索社区", ((Button) activity.findViewById(R.id.search_btn_go)).getText().toString());
			search(activity, "本地生活");
			assertTrue(waitUntil(() -> rows(list) == 20 && row(list, "本地生活第1帖") != null));
			loadMore(list);
			assertTrue(waitUntil(() -> rows(list) == 21));
		} finally {
			// The thread is deleted even if an assertion fails, so later tests still see a single
			// page.
			TafbServer.store().delete("mthreads", older);
		}
		row(list, "本地生活第1帖").performClick();
		Intent thread = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSDetailsActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(10003, thread.getIntExtra("mtid", 0));
		// The thread's detail screen is opened for real and must show its subject, first floor and
		// author.
		BBSDetailsActivity details = Robolectric.buildActivity(BBSDetailsActivity.class, thread).setup().get();
		waitForTexts(details.getWindow().getDecorView(), "本地生活第1帖", "1楼", "zhangsan");

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		final ListView news = (ListView) again.findViewById(R.id.search_listview);
		// The way is chosen again explicitly for the new screen, since the static way still holds
		// the forum choice from above.
		chooseWay(again, R.id.ppw_search_news);
		search(again, "岱庙");
		assertTrue(waitUntil(() -> rows(news) >= 4 && row(news, "岱庙秋季开放") != null));
	}

	@Test
	public void aResultOfAnotherKindShowsAndOpensAsAnArticle() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.search_listview);
		JsonObject news = news(14006, "直播", "玉皇顶日出直播", "日出时分的玉皇顶。", "2015-03-12 05:30:00");
		try {
			// A kind the list has no own layout for still shows one result. The checks below find
			// that it uses the article layout and opens the article detail.
			search(activity, "玉皇顶日出直播");
			assertTrue(waitUntil(() -> rows(list) == 1 && row(list, "玉皇顶日出直播") != null));
		} finally {
			TafbServer.store().delete("news", news);
		}
		assertEquals("玉皇顶日出直播", title(list, "玉皇顶日出直播", R.id.news_list_title));
		row(list, "玉皇顶日出直播").performClick();
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsDetailsArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(14006, article.getIntExtra("contentid", 0));
	}

	@Test
	public void afterNewsTheForumWayLoadsMoreAndShowsThreadsInTheirOwnRows() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.search_listview);
		search(activity, "岱庙");
		assertTrue(waitUntil(() -> rows(list) >= 4 && row(list, "岱庙秋季开放") != null));
		chooseWay(activity, R.id.ppw_search_bbs);
		// Loading more in the forum way before any forum search must not break the search that
		// follows.
		loadMore(list);
		search(activity, "本地生活");
		assertTrue(waitUntil(() -> rows(list) == 20 && row(list, "本地生活第1帖") != null));
		// The forum search replaces the news rows instead of adding to them, and its rows use the
		// thread layout.
		assertNull(row(list, "岱庙秋季开放"));
		assertEquals("本地生活第1帖", title(list, "本地生活第1帖", R.id.bbs_list_subject));
	}

	@Test
	public void pagesOfTwentyLoadMoreAndAnEmptyKeywordIsRefused() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		search(activity, "");
		// An empty keyword is refused with a toast before any request is sent.
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

		final ListView list = (ListView) activity.findViewById(R.id.search_listview);
		search(activity, "泰山石刻");
		assertTrue(waitUntil(() -> rows(list) == 20));
		loadMore(list);
		// The second page holds one result, giving 21 rows. Further load-more calls add nothing,
		// since no third page exists.
		assertTrue(waitUntil(() -> rows(list) == 21));
		loadMore(list);
		assertEquals(21, rows(list));
		loadMore(list);
		assertEquals(21, rows(list));
		pull(list);
		// A pull starts over from the first page, so the list drops back to 20 rows.
		assertTrue(waitUntil(() -> rows(list) == 20));
	}
}
