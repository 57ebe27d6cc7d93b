/*
 * Tests three custom views outside any screen: XListView, PullToRefreshView and LeftSliderLayout.
 * Each test puts a view into a bare Activity and sizes it to 480x800 with show. It then feeds
 * synthetic drags or clicks and records the listener calls in calls, so their order and count can
 * be asserted.
 */
package com.quadator.tafb.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quadator.tafb.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private Activity activity;
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Measuring and laying out by hand gives the view its 480x800 bounds at once, so child
	 * positions and touch coordinates are valid right after the call.
	 */
	private void show(View v) {
		activity.setContentView(v, new ViewGroup.LayoutParams(480, 800));
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** A finger drag from (x1, y1) to (x2, y2), released there. */
	private static void drag(View v, float x1, float y1, float x2, float y2) {
		// The same stream as SlideTests.swipe, interpolated on both axes: ten moves 10 ms apart,
		// then the release at t + 120.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void xListViewPullRefreshesAndFooterLoadsMoreOncePerStop() {
		XListView list = new XListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() { calls.add("refresh"); }
			public void onLoadMore() { calls.add("more"); }
		});
		show(list);
		// A drag from y 50 to 600 must trigger exactly one refresh.
		drag(list, 100, 50, 100, 600);
		assertEquals(List.of("refresh"), calls);

		// The footer is taken as the last attached child, and its first child receives the clicks.
		View footer = list.getChildAt(list.getChildCount() - 1);
		View footerText = ((ViewGroup) footer).getChildAt(0);
		footerText.performClick();
		// A second click while loading must not call onLoadMore again; only after stopLoadMore
		// does the next click call it.
		footerText.performClick();
		assertEquals(List.of("refresh", "more"), calls);
		list.stopLoadMore();
		footerText.performClick();
		assertEquals(List.of("refresh", "more", "more"), calls);
	}

	@Test
	public void pullToRefreshViewPullsReachHeaderAndFooterListeners() {
		PullToRefreshView pull = new PullToRefreshView(activity);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a" }));
		pull.addView(list);
		// Called by hand because the view is not inflated from XML; the list is added before this
		// call.
		pull.onFinishInflate();
		pull.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			public void onHeaderRefresh(PullToRefreshView view) { calls.add("header"); }
		});
		pull.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			public void onFooterRefresh(PullToRefreshView view) { calls.add("footer"); }
		});
		show(pull);
		drag(pull, 100, 100, 100, 700);
		// Completing the header refresh lets the view accept the next pull; it is laid out again
		// before the upward drag that should reach the footer listener.
		pull.onHeaderRefreshComplete();
		show(pull);
		drag(pull, 100, 700, 100, 100);
		assertEquals(List.of("header", "footer"), calls);
	}

	@Test
	public void leftSliderOpensClosesAndReportsItsState() {
		LeftSliderLayout slider = new LeftSliderLayout(activity);
		// The first child is 300 px wide, and open() is expected to scroll to -300, its negative
		// width.
		slider.addView(new FrameLayout(activity), new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
		slider.addView(new FrameLayout(activity));
		final List<Boolean> states = new ArrayList<Boolean>();
		slider.setOnLeftSliderLayoutListener(new LeftSliderLayout.OnLeftSliderLayoutStateListener() {
			public void OnLeftSliderLayoutStateChanged(boolean open) { states.add(open); }
			// Returning true lets the slider take every touch.
			public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) { return true; }
		});
		show(slider);
		slider.open();
		assertEquals(-300, slider.getScrollX());
		slider.close();
		// After close, a drag to the right from x 10 to 400 must open the slider again.
		drag(slider, 10, 400, 400, 400);
		assertEquals(-300, slider.getScrollX());
		// With sliding turned off, the same drag must leave the slider closed at 0.
		slider.enableSlide(false);
		slider.close();
		drag(slider, 10, 400, 400, 400);
		assertEquals(0, slider.getScrollX());
		// open, close, the drag that opens it and the last close are each reported once, in that
		// order.
		assertEquals(List.of(true, false, true, false), states);
	}
}
