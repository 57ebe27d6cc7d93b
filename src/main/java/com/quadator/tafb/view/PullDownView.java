package com.quadator.tafb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A PullToRefreshView around a ScrollOverListView that it creates itself. Pulling down at the top
 * calls onRefresh() until RefreshComplete(). The list's footer "加载更多" calls onMore() when
 * tapped, or, with auto fetch on, when the list comes to rest near its end; notifyDidMore() ends
 * that.
 */
public class PullDownView extends PullToRefreshView implements AbsListView.OnScrollListener {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private ScrollOverListView listView;
	private TextView footer;
	private OnPullDownListener listener;
	private boolean autoFetch, fetching;
	private int autoFetchIndex;
	private final OnHeaderRefreshListener headerRefresh = new OnHeaderRefreshListener() {
		public void onHeaderRefresh(PullToRefreshView view) {
			if (listener != null) {
				listener.onRefresh();
			}
		}
	};

	public PullDownView(Context context) {
		super(context);
		init(context);
		onFinishInflate();
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		listView = new ScrollOverListView(context);
		addView(listView);
		FrameLayout box = new FrameLayout(context);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setText("加载更多");
		footer.setHeight((int) (48 * getResources().getDisplayMetrics().density));
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fetchMore();
			}
		});
		box.addView(footer);
		listView.addFooterView(box, null, false);
		listView.setOnScrollListener(this);
		setOnHeaderRefreshListener(headerRefresh);
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnPullDownListener(OnPullDownListener l) {
		listener = l;
	}

	public void enableAutoFetchMore(boolean enable, int index) {
		autoFetch = enable;
		autoFetchIndex = index;
	}

	public void setShowHeader() {
		setOnHeaderRefreshListener(headerRefresh);
	}

	public void setHideHeader() {
		setOnHeaderRefreshListener(null);
	}

	public void setShowFooter() {
		footer.setVisibility(View.VISIBLE);
	}

	public void setHideFooter() {
		footer.setVisibility(View.GONE);
	}

	public void RefreshComplete() {
		onHeaderRefreshComplete();
	}

	public void notifyDidMore() {
		fetching = false;
		footer.setText("加载更多");
	}

	private void fetchMore() {
		if (!fetching && listener != null) {
			fetching = true;
			footer.setText("正在加载...");
			listener.onMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int count = listView.getCount(), footers = listView.getFooterViewsCount();
		if (autoFetch && scrollState == SCROLL_STATE_IDLE && footer.getVisibility() == View.VISIBLE
				&& count > footers && listView.getLastVisiblePosition() >= count - footers - autoFetchIndex) {
			fetchMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
