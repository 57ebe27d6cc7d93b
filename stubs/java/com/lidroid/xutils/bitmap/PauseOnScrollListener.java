// Stand-in for xUtils 2's PauseOnScrollListener: written from this app's calls; pauses Universal Image Loader while a list scrolls.
package com.lidroid.xutils.bitmap;

import android.widget.AbsListView;

import com.lidroid.xutils.BitmapUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PauseOnScrollListener implements AbsListView.OnScrollListener {

	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;

	/**
	 * bitmapUtils is ignored and the one shared ImageLoader is paused, halting loads for every
	 * BitmapUtils, unlike xUtils, which pauses only the given instance.
	 */
	public PauseOnScrollListener(BitmapUtils bitmapUtils, boolean pauseOnScroll, boolean pauseOnFling) {
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			ImageLoader.getInstance().resume();
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL ? pauseOnScroll : pauseOnFling) {
			ImageLoader.getInstance().pause();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
