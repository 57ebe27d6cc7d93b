/*
 * Shows a paged, pull-to-refresh list of forum threads for one user. The user is the signed-in one
 * from the "usermsg" preferences, or the id passed as the "frent_id" extra. onCreate wires the
 * bottom navigation bar and reads the preferences. onResume picks the user id, builds a fresh
 * Adapter and requests page 1. httpGetMine posts a page request, and its callback either replaces
 * threadList (refresh) or appends to it (load-more) before handing it to the adapter. onRefresh
 * and onLoadMore set currPage before calling it, and tapping a row opens BBSDetailsActivity for
 * that thread.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.bbs.BBSDetailsActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.bbs.BBSListItem;
import com.quadator.tafb.po.bbs.GetBBSList;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.xlistview.XListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MyBBSActivity extends Activity implements XListView.IXListViewListener {

	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;

	// 底部的控件
	@ViewInject(R.id.mycusView)
	CustomView cusview;

	@ViewInject(R.id.mybbs_listview)
	XListView listView;
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	private SharedPreferences sp;
	/**
	 * User id sent as "uid"; 0 means no user, and then onResume sends no request and sets no
	 * adapter.
	 */
	private int dzuserid;
	private Context mContext;
	private Intent i = new Intent();
	/**
	 * Rolled back by one, never below 1, when a load-more fails, the server answers "failed", or a
	 * page comes back empty, so the next load-more asks for the same page again.
	 */
	private int currPage = 1;// 底部刷新页数
	/**
	 * Shared by the request callback and Adapter.getCount; null until the first page arrives.
	 */
	private List<BBSListItem> threadList;
	/**
	 * Replaced by a new instance on each onResume that has a user id.
	 */
	private Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybbs);
		ViewUtils.inject(this);
		mContext = this;

		initBottomClickListener();
		initData();
	}

	/**
	 * 底部按钮，点击后跳转到对应页面并关闭当前页面
	 */
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, HotMainActivity.class));
				finish();
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, NewsMainActivity.class));
				finish();
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CitySearchActivity.class));
				finish();
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, Group2Activity.class));
				finish();
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, FindActivity.class));
				finish();
			}
		});
	}

	private void initData() {
		app = (QuadatorApplication) getApplication();
		// Registers with the application's activity list; onDestroy removes it again.
		app.activitys.add(this);
		bitmap = app.bitmap;
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);

		tv_title.setText("我参与的帖子");
		btn_more.setVisibility(View.INVISIBLE);
		// 获取登陆后的userid
		dzuserid = sp.getInt("dzuserid", 0);
	}

	@OnClick(R.id.main_top_left)
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		}
	}

	/**
	 * way == 0 刷新第一页 way == 1 加载更多
	 */
	private void httpGetMine(final int way) {
		// The caller sets currPage before calling. For way 0 the old rows are dropped only when the
		// first page arrives.
		try {

			RequestParams params = new RequestParams();
			// currPage is read here, when the request is built, so later changes to it don't
			// affect a request already sent.
			params.addBodyParameter("uid", dzuserid + "");
			params.addBodyParameter("currPage", currPage + "");
			params.addBodyParameter("pageSize", "20");

			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getThreadByUid, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							listView.stopRefresh();
							listView.stopLoadMore();
							Toast.makeText(mContext, R.string.error_connect,
									Toast.LENGTH_SHORT).show();
							// Only load-more rolls currPage back; a failed refresh leaves it at 1
							// and keeps the rows already shown.
							switch (way) {
							case 1:
								currPage--;
								if (currPage <= 0) {
									currPage = 1;
								}
								break;
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							listView.stopRefresh();
							listView.stopLoadMore();

							try {
								JSONObject jobj = new JSONObject(responseInfo.result);
								String result_status = jobj
										.getString("result");
								// Any result other than "failed" is treated as success; a reply
								// that isn't JSON or lacks "result" throws and ends in the
								// error_transform toast.
								if ("failed"
										.equals(result_status)) {
									Toast.makeText(mContext, "获取数据失败",
											Toast.LENGTH_SHORT).show();
									switch (way) {
									case 1:
										currPage--;
										if (currPage <= 0) {
											currPage = 1;
										}
										break;
									}
								} else {
									switch (way) {
									case 0:
										GetBBSList getList = GsonUtil
												.GsonToObject(responseInfo.result,
														GetBBSList.class);
										if (threadList != null) {
											threadList.clear();
										}
										// A refresh replaces the list object outright, while
										// load-more appends to it. So threadList must already exist
										// from a refresh before any paging.
										threadList = getList.getData();
										break;
									case 1:
										GetBBSList getMore = GsonUtil
												.GsonToObject(responseInfo.result,
														GetBBSList.class);
										threadList.addAll(getMore.getData());
										// An empty page marks the end: if currPage 4 returns
										// nothing it drops back to 3, so the next pull asks for
										// page 4 again.
										if (getMore.getData().size() == 0) {
											currPage--;
											if (currPage <= 0) {
												currPage = 1;
											}
										}
										break;
									}
									// The adapter counts rows from threadList but reads them from its
									// own list, so both must refer to the same list before
									// notifying.
									adapter.setList(threadList);
									adapter.notifyDataSetChanged();
								}

							} catch (Exception e) {
								// Catches JSON and Gson parse errors as well as any exception
								// thrown while updating the list above.
								Toast.makeText(mContext,
										R.string.error_transform,
										Toast.LENGTH_SHORT).show();
							}
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton drops every reference to this activity from the shared list,
		// not just the first one.
		app.activitys.removeAll(Collections.singleton(this));
		if (threadList != null) {
			// Empties the rows in place, since the adapter may still hold the same list object.
			threadList.clear();
		}
	}

	@Override
	public void onRefresh() {
		// Reset to the first page before httpGetMine reads currPage into the request.
		currPage = 1;
		httpGetMine(0);
	}

	@Override
	public void onLoadMore() {
		// Advanced before the request so the request asks for the next page; httpGetMine undoes
		// this on failure or an empty page.
		currPage++;
		httpGetMine(1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Re-read on every resume so a sign-in made elsewhere is picked up.
		dzuserid = sp.getInt("dzuserid", 0);

		try {
			// Without a "frent_id" extra, getStringExtra returns null and parseInt throws, so the
			// preference id and title stay. A numeric extra switches the page to that user's
			// threads.
			dzuserid = Integer.parseInt(getIntent().getStringExtra("frent_id"));
			tv_title.setText("Ta的帖子");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (dzuserid != 0) {
			currPage = 1;
			// The reply is handled in a callback, which uses the adapter created below.
			httpGetMine(0);

			listView.setPullLoadEnable(true);
			listView.setPullRefreshEnable(true);
			listView.setXListViewListener(this);
			// 不动的时候加载图片，动的时候不加载图片
			listView.setOnScrollListener(new PauseOnScrollListener(bitmap,
					false, true));
			listView.setDivider(null);
			adapter = new Adapter(mContext);
			// On the first resume threadList is still null, so getCount reports 0 until the reply
			// arrives; on later resumes the previous rows show in the meantime.
			adapter.setList(threadList);
			listView.setAdapter(adapter);

		}

	}

	private class Adapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<BBSListItem> bbslist;

		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setList(List<BBSListItem> bbslist) {
			this.bbslist = bbslist;
		}

		@Override
		public int getCount() {
			return threadList != null ? threadList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when no recycled view is offered, and caches its child views in
			// a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bbs_list_item, null);
				holder = new ViewHolder();
				holder.subject = (TextView) convertView
						.findViewById(R.id.bbs_list_subject);
				holder.author = (TextView) convertView
						.findViewById(R.id.bbs_list_author);
				holder.time = (TextView) convertView
						.findViewById(R.id.bbs_list_time);
				holder.number = (TextView) convertView
						.findViewById(R.id.bbs_list_number);
				holder.img_reply = (ImageView) convertView
						.findViewById(R.id.bbs_img_reply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.subject.setText(bbslist.get(position).getSubject());
			holder.author.setText(bbslist.get(position).getAuthor());
			holder.time.setText(bbslist.get(position).getDateline() + "");
			// Zero replies selects the bbs_text_reply2 background; one or more selects
			// bbs_text_reply1.
			if (bbslist.get(position).getReplies() == 0) {
				holder.img_reply
						.setBackgroundResource(R.drawable.bbs_text_reply2);
			} else {
				holder.img_reply
						.setBackgroundResource(R.drawable.bbs_text_reply1);
			}
			holder.number.setText(bbslist.get(position).getReplies() + "");
			// A new listener is set on every bind because a recycled view still carries the
			// listener of the row it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Passes the thread's mtid and author; "name" fixes the detail screen's label
					// to this page's title.
					intent.putExtra("mtid", bbslist.get(position).getMtid());
					intent.putExtra("name", "我参与的帖子");
					intent.putExtra("author", bbslist.get(position).getAuthor());
					intent.setClass(mContext, BBSDetailsActivity.class);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		TextView subject;// 标题
		TextView author;// 作者
		TextView time;// 时间
		TextView number;// 评论数
		ImageView img_reply;// 回复的图片
	}

}
