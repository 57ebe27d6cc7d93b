package com.quadator.tafb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that PullDownView creates and hands out through getListView(). The pulling itself is
 * done by PullDownView, so this is a plain ListView.
 */
public class ScrollOverListView extends ListView {

	public ScrollOverListView(Context context) {
		super(context);
	}

	public ScrollOverListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
