package com.quadator.tafb.activity.bbs;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.bbs.Forum.rows;
import static com.quadator.tafb.activity.bbs.Forum.section;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.texts;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static com.quadator.tafb.activity.broad.BroadCastTest.loadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsDetailsTest;
import com.quadator.tafb.activity.news.NewsMainActivityTest;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The forum's sections as tabs (BBSActivity, BBSItemFragment), from the forum's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class BBSActivityTest {

	@Before
	public void setUp() {
		TafbServer.start();
		QuadatorConstant.bbslocation = 0;
	}

	/** BBSActivity as the launcher starts it from its own entry. */
	static BBSActivity launch() {
		return NewsMainActivityTest.launch(BBSActivity.class);
	}

	static ViewPager slider(ListView list) {
		return (ViewPager) list.findViewById(R.id.news_slider_viewpager);
	}

	@Test
	public void guestSeesSixSectionsWithTopThreadsAndPagesOfThreads() throws Exception {
		BBSActivity activity = launch();
		View root = activity.getWindow().getDecorView();
		waitForTexts(root, "本地生活", "汽车", "山脚早市开张了", "zhangsan", "2015-03-28 09:00:00");
		List<String> shown = texts(root);
		assertTrue(shown.containsAll(List.of("本地生活", "美食", "旅游", "摄影", "情感", "汽车")));
		assertFalse(shown.contains("房产"));

		ListView list = section(activity, 0);
		assertEquals(1 + 20, rows(list));
		// The top threads come in a reply of their own.
		assertTrue(until(() -> slider(list).getVisibility() == View.VISIBLE && slider(list).getAdapter().getCount() == 2));

		loadMore(list);
		assertEquals(1 + 22, rows(list));
		loadMore(list);
		assertEquals(1 + 22, rows(list));

		Forum.pull(list);
		assertTrue(until(() -> rows(list) == 1 + 20 && slider(list).getAdapter().getCount() == 2));
		assertEquals(View.VISIBLE, slider(list).getVisibility());
	}

	@Test
	public void loggedInUserSeesTheSectionsChosenOnTheServer() throws Exception {
		Forum.login(1012, 1002, "zhouba");
		BBSActivity activity = launch();
		View root = activity.getWindow().getDecorView();
		waitForTexts(root, "二手", "美食", "二手版欢迎你");
		assertFalse(texts(root).contains("本地生活"));
		assertEquals(1 + 1, rows(section(activity, 0)));
	}

	@Test
	public void aFailedReplyKeepsTheRowsStopsTheSpinnerAndKeepsThePage() throws Exception {
		BBSActivity activity = launch();
		waitForTexts(activity.getWindow().getDecorView(), "山脚早市开张了");
		ListView list = section(activity, 0);
		assertEquals(1 + 20, rows(list));
		String threads = QuadatorConstant.getThreadByFid;
		// getThreadByTid without an mtid answers {"result":"failed"}
		QuadatorConstant.getThreadByFid = QuadatorConstant.getThreadByTid;
		try {
			Forum.pull(list);
			assertTrue(until(() -> "获取数据失败".equals(toast())));
			assertEquals(1 + 20, rows(list));
			assertTrue(until(() -> !texts(list).contains("正在刷新...")));
			loadMore(list);
		} finally {
			QuadatorConstant.getThreadByFid = threads;
		}
		// the failed page 2 is asked for again
		loadMore(list);
		assertEquals(1 + 22, rows(list));
	}

	@Test
	public void aTopThreadsReplyAfterTheSectionIsGoneIsDropped() throws Exception {
		BBSActivity activity = launch();
		waitForTexts(activity.getWindow().getDecorView(), "山脚早市开张了");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bbs_pager);
		Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
		String top = QuadatorConstant.getTopThread;
		QuadatorConstant.getTopThread = QuadatorConstant.getThreadByTid;
		try {
			Forum.pull(section(activity, 0));
		} finally {
			QuadatorConstant.getTopThread = top;
		}
		// three tabs on, the pager removes the first section before its reply comes
		pager.setCurrentItem(3, false);
		assertFalse(first.isAdded());
		NewsDetailsTest.settle();
		assertEquals(3, pager.getCurrentItem());
	}
}
