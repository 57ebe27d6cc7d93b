/*
 * Reaches EditTabPageActivity through BBSActivity's "more" indicator and reads or changes its two
 * GridViews: the saved tabs (gv_exist) and the other tabs (gv_add). Tapping a cell in the other
 * grid appends it to the saved grid. Long-pressing a saved cell and then tapping its delete button
 * appends it to the other grid. After main_top_right is pressed, tapping a saved cell reopens
 * BBSActivity on that tab. For a logged-in user main_top_right also sends the saved order to the
 * server, which the test checks in the store's mfids.
 */
package com.quadator.tafb.activity.bbs;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.texts;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Choosing the forum's tabs (EditTabPageActivity) from BBSActivity's "more" button, as a guest and logged in. */
@RunWith(RobolectricTestRunner.class)
public class EditTabPageActivityTest {

	/**
	 * Each test starts with a running server and bbslocation reset to 0, so the forum opens on its
	 * first tab.
	 */
	@Before
	public void setUp() {
		TafbServer.start();
		QuadatorConstant.bbslocation = 0;
	}

	/**
	 * Waiting for the last tab's name means the indicator has loaded before "more" is pressed. The
	 * forum must finish as it hands over, and Forum.next then builds the editor from the Intent it
	 * started.
	 */
	static EditTabPageActivity edit(String lastTab) throws InterruptedException {
		BBSActivity forum = BBSActivityTest.launch();
		waitForTexts(forum.getWindow().getDecorView(), lastTab);
		forum.findViewById(R.id.bbs_indicator_more).performClick();
		assertTrue(forum.isFinishing());
		return Forum.next(forum, EditTabPageActivity.class);
	}

	static GridView saved(EditTabPageActivity edit) {
		return (GridView) edit.findViewById(R.id.moreindicator_gv_exist);
	}

	static GridView others(EditTabPageActivity edit) {
		return (GridView) edit.findViewById(R.id.moreindicator_gv_add);
	}

	/** The names a grid shows, in order. */
	static List<String> names(GridView grid) throws InterruptedException {
		// until is given a condition that is already true, so the grid's children are read only
		// after until returns, together with whatever work it lets run first.
		until(() -> true);
		List<String> names = new ArrayList<String>();
		// Reads only the details text of each cell, so delete buttons or other labels in a cell
		// are not counted; a cell with several texts adds all of them.
		for (int i = 0; i < grid.getChildCount(); i++)
			names.addAll(texts(grid.getChildAt(i).findViewById(R.id.gridview_item_details)));
		return names;
	}

	static View cell(GridView grid, String name) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(name))
				return grid.getChildAt(i);
		// Failing with the grid's full text makes a wrong name show what the grid held at that
		// moment.
		throw new AssertionError(name + " not in " + texts(grid));
	}

	/** Long-presses a saved tab, then taps its remove button. */
	static void remove(GridView saved, String name) throws InterruptedException {
		cell(saved, name).findViewById(R.id.gridview_item_details).performLongClick();
		until(() -> true);
		// The cell is looked up again rather than reused, so the delete tap reaches the cell as
		// the grid shows it after the long press.
		cell(saved, name).findViewById(R.id.gridview_item_delete).performClick();
		until(() -> true);
	}

	@Test
	public void guestMovesTabsAndOpensOne() throws Exception {
		EditTabPageActivity edit = edit("汽车");
		// A guest sees six saved tabs and two others, in this fixed order.
		assertEquals(List.of("本地生活", "美食", "旅游", "摄影", "情感", "汽车"), names(saved(edit)));
		assertEquals(List.of("房产", "二手"), names(others(edit)));

		// Adding 二手 appends it to the end of the saved grid, and removing 本地生活 appends it to the
		// end of the other grid, as the next two assertions show.
		cell(others(edit), "二手").findViewById(R.id.gridview_item_details).performClick();
		remove(saved(edit), "本地生活");
		assertEquals(List.of("美食", "旅游", "摄影", "情感", "汽车", "二手"), names(saved(edit)));
		assertEquals(List.of("房产", "本地生活"), names(others(edit)));

		edit.findViewById(R.id.main_top_right).performClick();
		cell(saved(edit), "二手").findViewById(R.id.gridview_item_details).performClick();
		BBSActivity forum = Forum.next(edit, BBSActivity.class);
		waitForTexts(forum.getWindow().getDecorView(), "二手", "二手版欢迎你");
		// After the moves the saved order is 美食, 旅游, 摄影, 情感, 汽车, 二手, so 二手 is at index 5 of the
		// pager.
		assertEquals(5, ((ViewPager) forum.findViewById(R.id.bbs_pager)).getCurrentItem());
		// Every saved tab name must also appear in the reopened forum's indicator.
		assertTrue(texts(forum.getWindow().getDecorView()).containsAll(names(saved(edit))));
	}

	@Test
	public void loggedInUserSavesTabsOnTheServer() throws Exception {
		Forum.login(1011, 1001, "sunqi");
		EditTabPageActivity edit = edit("汽车");
		// For a logged-in user the other grid fills after a server answer, so the test waits for
		// its two cells.
		assertTrue(until(() -> others(edit).getChildCount() == 2));
		assertEquals(List.of("房产", "二手"), names(others(edit)));
		assertEquals(List.of("本地生活", "美食", "旅游", "摄影", "情感", "汽车"), names(saved(edit)));

		cell(others(edit), "房产").findViewById(R.id.gridview_item_details).performClick();
		remove(saved(edit), "美食");
		edit.findViewById(R.id.main_top_right).performClick();
		// The store is read only after the success toast, so the saved list has reached the
		// server.
		assertTrue(until(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast())));
		JsonArray mfids = TafbServer.store().find("users", "dzuserid", 1011).getAsJsonArray("mfids");
		assertEquals("[10001,10003,10004,10005,10006,10007]", mfids.toString());

		cell(saved(edit), "房产").findViewById(R.id.gridview_item_details).performClick();
		BBSActivity forum = Forum.next(edit, BBSActivity.class);
		waitForTexts(forum.getWindow().getDecorView(), "房产", "房产版欢迎你");
		// The saved order is now 本地生活, 旅游, 摄影, 情感, 汽车, 房产, which puts 房产 at index 5.
		assertEquals(5, ((ViewPager) forum.findViewById(R.id.bbs_pager)).getCurrentItem());
	}

	@Test
	public void theLastTabCannotBeRemoved() throws Exception {
		Forum.login(1012, 1002, "zhouba");
		EditTabPageActivity edit = edit("美食");
		// This user starts with only two saved tabs, and they load asynchronously.
		assertTrue(until(() -> saved(edit).getChildCount() == 2));
		assertEquals(List.of("二手", "美食"), names(saved(edit)));
		remove(saved(edit), "二手");
		// Removing the only remaining tab is refused, so 美食 stays saved and only 二手 moves to the
		// end of the other grid.
		remove(saved(edit), "美食");
		assertEquals(List.of("美食"), names(saved(edit)));
		assertEquals(List.of("本地生活", "旅游", "摄影", "情感", "汽车", "房产", "二手"), names(others(edit)));
	}
}
