/*
 * Shows a paged list of timeline entries for the user id kept in shared preferences, fetched by
 * POST and drawn through the inner adapter. onCreate binds the views, reads the id, sets up the
 * pull-down list and asks for page 1. PullDownView then calls onRefresh to reload page 1 or onMore
 * to fetch the next page. The server's currentPage and totalPage overwrite the fields onMore uses
 * to decide whether another page exists. After a page-1 load the activity's datas list is the same
 * list the adapter holds, so later pages append into what is shown.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.personal.TimeLineData;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullDownView;
import com.quadator.tafb.view.RoundImageView;
import com.quadator.tafb.view.ScrollOverListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TimeLineActivity extends Activity implements PullDownView.OnPullDownListener {

	private ScrollOverListView mListView;
	@ViewInject(R.id.timeline_list)
	PullDownView mPullDownView;
	private ListViewAdapter adapter;
	private QuadatorApplication app;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	private SharedPreferences sp;
	/**
	 * Stays 0 if the preferences hold no dzuserid; it is then sent as is and also used in every
	 * row's photo URL.
	 */
	private int uid = 0;
	private int currentPage = 1;
	/**
	 * Starts at 1, so onMore makes no request until a response has reported a larger totalPage.
	 */
	private int totalPage = 1;
	private List<TimeLineData> datas;
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_timeline);
		app = (QuadatorApplication) getApplication();
		// Registered in the application's activity list; onDestroy removes it again.
		app.activitys.add(this);
		ViewUtils.inject(this);
		tv_title.setText("签到记录");
		btn_more.setVisibility(View.GONE);
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0);
		datas = new ArrayList<TimeLineData>();
		mImageLoader = BaseActivity.initImageLoader(TimeLineActivity.this,
				mImageLoader, "test");
		initListView();
		// Tag 0 always asks for page 1.
		requestTimelineData(0);
	}

	/**
	 * A tag of 0 means refresh (page 1), and any other value means the page after currentPage,
	 * e.g. currentPage 2 asks for 3. currentPage itself changes only when the server answers.
	 */
	private void requestTimelineData(final int tag) {
		RequestParams params = new RequestParams();
		if (tag == 0) {
			params.addQueryStringParameter("currentPage", 1 + "");
		} else {
			params.addQueryStringParameter("currentPage", (currentPage + 1)
					+ "");
		}
		params.addBodyParameter("userid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.timeline, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Both outcomes stop the header and footer progress, so the list is never
						// left waiting.
						mPullDownView.RefreshComplete();
						mPullDownView.notifyDidMore();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mPullDownView.RefreshComplete();
						mPullDownView.notifyDidMore();
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							String result = jsonObject.getString("result");
							if ("successful".equals(result)) {
								String data = jsonObject.getString("data");
								// The server's page numbers replace the local ones, so onMore's
								// next check uses what was actually returned.
								currentPage = Integer
										.parseInt(jsonObject
												.getString("currentPage"));
								totalPage = Integer.parseInt(jsonObject
										.getString("totalPage"));
								Type listType = new TypeToken<LinkedList<TimeLineData>>() {
								}.getType();
								Gson gson = new Gson();
								List<TimeLineData> newdatas = gson.fromJson(
										data, listType);
								// An empty next page leaves the list as it is, while an empty
								// page-1 result still replaces it below.
								if (tag == 1 && newdatas.size() == 0) {
								} else {
									// Pages after the first append into datas, which the adapter
									// shares after a page-1 load; a currentPage below 1 changes
									// nothing.
									if (currentPage > 1) {
										datas.addAll(newdatas);
										adapter.notifyDataSetChanged();
									} else if (currentPage == 1) {
										// Replacing the list and handing it to the adapter keeps
										// both pointing at one list for later appends.
										datas = newdatas;
										adapter.setData(datas);
										adapter.notifyDataSetChanged();
									}
								}
							}

						} catch (Exception e) {
							// Malformed JSON, a missing key or a non-numeric page ends up here,
							// and the list keeps its previous contents.
							e.printStackTrace();
						}
					}
				});
	}

	private void initListView() {
		mListView = (ScrollOverListView) mPullDownView.getListView();
		mListView.setSelector(android.R.color.transparent);
		// Makes this activity receive onRefresh and onMore.
		mPullDownView.setOnPullDownListener(this);
		adapter = new ListViewAdapter();
		mListView.setAdapter(adapter);
		mPullDownView.enableAutoFetchMore(false, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();
	}

	@OnClick({ R.id.main_top_left })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		requestTimelineData(0);
	}

	@Override
	public void onMore() {
		// Example: currentPage 3 and totalPage 3 gives 4 > 3, so only the footer is reset and no
		// request goes out.
		if (currentPage + 1 > totalPage) {
			mPullDownView.notifyDidMore();
		} else {
			requestTimelineData(1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll drops every reference to this activity, even if it was added more than once.
		app.activitys.removeAll(Collections.singleton(this));
	}

	public class ListViewAdapter extends BaseAdapter {

		/**
		 * Null until the first page-1 load, and getCount treats that as an empty list.
		 */
		List<TimeLineData> datas;

		private void setData(List<TimeLineData> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the entry; code that needs the data must read datas
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			// Rows are inflated once and their child views cached in a ListViewHolder set as the
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(TimeLineActivity.this,
						R.layout.layout_personal_listview_item, null);
				holder = new ListViewHolder();
				holder.timeline_img = (RoundImageView) convertView
						.findViewById(R.id.timeline_img);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_jifen = (TextView) convertView
						.findViewById(R.id.tv_jifen);
				holder.linear = (LinearLayout) convertView
						.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			try {
				holder.tv_time.setText(datas.get(position).getDatetime());
				holder.tv_jifen.setText("积分:"
						+ datas.get(position).getTotalScore());
				// Every row loads the same photo, keyed only by the current uid.
				mImageLoader.displayImage(QuadatorConstant.photo + "?uid=" + uid,
						holder.timeline_img);
				// the connecting line is hidden only on the last item
				if (position == datas.size() - 1) {
					holder.linear.setVisibility(View.GONE);
				} else {
					holder.linear.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// A failed row binding is logged, and the row is returned with whatever it showed
				// before.
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Holds the child views of one row between getView calls.
	 */
	public final class ListViewHolder {
		RoundImageView timeline_img;
		public TextView tv_time;
		public TextView tv_jifen;
		public LinearLayout linear;
	}
}
