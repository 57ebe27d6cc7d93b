/*
 * Shows the signed-in user's broadcast list in a pull-to-refresh XListView, fetching pages of 20
 * items from the server. The user id is read from the "usermsg" preferences. A zero id sends the
 * user to login; otherwise onCreate loads page one, and onResume loads it once an id appears after
 * login. initBroad posts uid, currPage and pageSize, then either replaces the list (first load) or
 * appends to it (load more) before handing it to the adapter. The adapter puts a header row at
 * position 0, so data item n shows at position n+1.
 */
package com.quadator.tafb.activity.broad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.broad.BroadItem;
import com.quadator.tafb.po.broad.GetBroadCast;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.xlistview.XListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的广播
 *
 */
public class MyBroadCastActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Bound by ViewUtils.inject in onCreate; these are null until that call.
	 */
	@ViewInject(R.id.main_top_left) ImageView btn_back;
	@ViewInject(R.id.main_top_right) Button btn_more;
	@ViewInject(R.id.broad_listview) XListView listView;
	@ViewInject(R.id.main_top_middle) TextView tv_title;
	@ViewInject(R.id.mycusView) CustomView cusview;

	private QuadatorApplication app;
	private SharedPreferences sp;
	private Context mContext;
	private ListAdapter adapter;
	private List<BroadItem> list_broad;
	/**
	 * Reused by onClick, where setClass changes the target each time.
	 */
	private Intent i = new Intent();
	/**
	 * Zero stands for "not logged in"; onCreate and onResume both branch on it.
	 */
	private int uid;
	private BitmapUtils bitmap;
	private GetBroadCast getBroad;
	/**
	 * Replaced on every initBroad call.
	 */
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();

	// 广播列表请求页数
	private int currPage = 1;

	// 区分加载类型
	final int LOADFIRST = 0;
	/**
	 * Passed to initBroad as way; both callbacks switch on it to decide whether to replace or
	 * append, and whether to roll back currPage.
	 */
	final int LOADMORE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broad);
		// Must run before initBottomClickListener and initData, which use the injected views.
		ViewUtils.inject(this);
		mContext = this;
		
		initBottomClickListener();
		
		initData();
		// Created before any request so the response callbacks can always call setBroads.
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		// uid was loaded by initData just above.
		if (0 == uid) {
			BaseHelper.goLogin(mContext);
		} else {
			initBroad(LOADFIRST);
		}
	}

	/**
	 * 将自身添加到程序抽象基类中，并初始化上、下拉刷新
	 */
	private void initData() {
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		bitmap=app.bitmap;
		sp = getSharedPreferences("usermsg", Activity.MODE_PRIVATE);
		// A missing key gives 0, which is treated as logged out.
		uid = sp.getInt("dzuserid", 0);

		tv_title.setText("我的广播");
		btn_more.setVisibility(View.INVISIBLE);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Pull-down calls onRefresh and pull-up calls onLoadMore on this activity.
		listView.setXListViewListener(this);
		
		listView.setDivider(null);
		listView.setDividerHeight(5);
	}
	
	/**
	 * 底部点击监听事件
	 */
	private void initBottomClickListener(){
		// Each bottom button opens its section and finishes this activity.
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyBroadCastActivity.this, HotMainActivity.class));
				MyBroadCastActivity.this.finish();
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyBroadCastActivity.this, NewsMainActivity.class));
				MyBroadCastActivity.this.finish();
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyBroadCastActivity.this, CitySearchActivity.class));
				MyBroadCastActivity.this.finish();
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyBroadCastActivity.this, Group2Activity.class));
				MyBroadCastActivity.this.finish();
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyBroadCastActivity.this, FindActivity.class));
				MyBroadCastActivity.this.finish();
			}
		});
	}

	/**
	 * 底部点击事件
	 * 
	 * @param v
	 */
	@OnClick({ R.id.main_top_left, R.id.main_top_right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:// 返回
			finish();
			break;
		case R.id.main_bottom_01:// 首页
			i.setClass(mContext, NewsMainActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.main_bottom_02:// 随便逛逛
			i.setClass(mContext, CitySearchActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.main_bottom_04:// 小组
			i.setClass(mContext, Group2Activity.class);
			startActivity(i);
			finish();
			break;


		case R.id.main_bottom_05:// 广场
			i.setClass(mContext, FindActivity.class);
			startActivity(i);
			finish();
			break;
		}
	}

	/**
	 * 填充ListView
	 */
	private void initBroad(final int way) {
		try {
			// 向服务器发送请求
			params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			// The caller has already set currPage: 1 for refresh, or incremented for load more.
			params.addBodyParameter("currPage", currPage + "");
			params.addBodyParameter("pageSize", "20");
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.myselfPreview,
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							listView.stopRefresh();
							listView.stopLoadMore();
							Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT)
									.show();
							// Load more had already incremented currPage, so it is rolled back to
							// let the next pull ask for the same page again; e.g. a failed page 3
							// resets to 2 and the next pull retries 3. The floor at 1 keeps the
							// page valid.
							switch (way) {
							case LOADMORE:
								currPage--;
								if (currPage <= 0) {
									currPage = 1;
								}
								break;
							default:
								break;
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							listView.stopRefresh();
							listView.stopLoadMore();
							try {
								JSONObject obj = new JSONObject(
										responseInfo.result);
								// Throws JSONException if the key is missing, which is caught
								// below with a toast.
								String result = obj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败",
											Toast.LENGTH_SHORT).show();
									switch (way) {
									case LOADMORE:
										currPage--;
										if (currPage <= 0) {
											currPage = 1;
										}
										break;
									default:
										break;
									}
								} else {
									switch (way) {
									case LOADFIRST:
										// A first load replaces the old list with the data from
										// this response; the old list is cleared first.
										getBroad = GsonUtil
												.GsonToObject(
														responseInfo.result,
														GetBroadCast.class);
										if (way == LOADFIRST && null != list_broad) {
											list_broad.clear();
										}
										list_broad = getBroad.getData();
										break;
									case LOADMORE:
										GetBroadCast getMore = GsonUtil
												.GsonToObject(
														responseInfo.result,
														GetBroadCast.class);
										// An empty page means there is nothing more, so currPage
										// is rolled back to the last page that had items.
										if (getMore.getData().size() == 0) {
											currPage--;
											if (currPage <= 0) {
												currPage = 1;
											}
										} else {
											// If no first load has succeeded yet, list_broad is
											// null and these items are dropped.
											if (null != list_broad) {
												list_broad.addAll(getMore.getData());
											}
										}
										break;
									default:
										break;
									}
									// The adapter keeps this same list reference, so later appends
									// show up after notifyDataSetChanged.
									adapter.setBroads(list_broad);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ListView适配器
	 * 
	 * 
	 */
	private class ListAdapter extends BaseAdapter {

		/**
		 * Row views shared by every getView call; each call overwrites them with the views of the
		 * row it inflates.
		 */
		ImageView btn_mine;
		FrameLayout layout;
		ImageView title_photo;
		TextView subject_author;
		TextView subject_number;
		WebView subject_webView;
		private List<BroadItem> list_broad;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setBroads(List<BroadItem> list_broad) {
			this.list_broad = list_broad;
		}

		@Override
		public int getCount() {
			// One extra row for the header, e.g. 20 items give 21 rows; a null list gives 0 rows,
			// so no header shows before the first successful load.
			return list_broad != null ? list_broad.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types, header and broadcast item, so the ListView keeps them apart when
			// recycling.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			switch (type) {
			case 0:
				// A new view is inflated on every call, whether or not convertView was given.
				convertView = mInflater.inflate(R.layout.broad_list_mine, null);
				btn_mine = (ImageView) convertView
						.findViewById(R.id.broad_btn_mine);
				layout = (FrameLayout) convertView
						.findViewById(R.id.broad_item_mine);
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.broad_list_item, null);
				title_photo = (ImageView) convertView
						.findViewById(R.id.broad_title_photo);
				subject_author = (TextView) convertView
						.findViewById(R.id.broad_subject_author);
				subject_number = (TextView) convertView
						.findViewById(R.id.broad_subject_number);
				subject_webView = (WebView) convertView
						.findViewById(R.id.broad_subject_webView);
				break;
			}

			switch (type) {
			case 0:
				// The header takes a third of the screen height, anchored bottom-right in its
				// FrameLayout.
				int height = getWindowManager().getDefaultDisplay().getHeight()/3;
				FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, height);
				lp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				layout.setLayoutParams(lp);
				// Loads the current user's large avatar, with uid as a query parameter.
				bitmap.display(btn_mine,
						QuadatorConstant.photo +"?size=big"+"&uid="+ uid,BaseBitmapLoadCallBack.handleCallBack());
				btn_mine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyBroadCastActivity.this,
								MyBroadCastActivity.class));
					}
				});
				break;
			case 1:
				subject_webView.setHorizontalScrollBarEnabled(false);
				subject_webView.setVerticalScrollBarEnabled(false);
				bitmap.display(title_photo,
						QuadatorConstant.photo +"?size=big"+"&uid="+ list_broad.get(position-1).getMain().getAuthorid(),BaseBitmapLoadCallBack.handleCallBack());
				// The subject goes in as an h3 inside the head markup, with a style that shows
				// images at 80x80 floated left; the message HTML is appended after it.
				String ht = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> <style type=\"text/css\">img{width:80px; height:80px; float:left;border:0px;} object { max-width: 100%;}</style><h3>"
						+ (list_broad.get(position-1).getMain().getSubject()) + "</h3></head>";
				subject_webView.loadDataWithBaseURL(null, ht
						+ (list_broad.get(position-1).getMain().getMessage()),
						"text/html", "utf-8", null);
				subject_author.setText(list_broad.get(position-1).getMain()
						.getAuthor());
				subject_number.setText(list_broad.get(position-1).getMain()
						.getDateline());
				break;
			}
			return convertView;
		}
	}
	
	/**
	 * listView中顶部刷新
	 */
	@Override
	public void onRefresh() {
		// A refresh always restarts from the first page and replaces the list.
		currPage = 1;
		initBroad(LOADFIRST);
	}

	@Override
	public void onLoadMore() {
		// The page is incremented before the request; initBroad's callbacks undo this on failure
		// or on an empty page.
		++currPage;
		initBroad(LOADMORE);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// StatService.onPause and onResume are called as a pair on each pause and resume.
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// The assignment inside the condition reloads only when uid was 0 and the stored id is now
		// set, e.g. when coming back from login. Once uid is nonzero, later resumes do not fetch
		// again.
		if (0 == uid && 0 != (uid = sp.getInt("dzuserid", 0))) {
			currPage = 1;
			initBroad(LOADFIRST);
		}
	}

}
