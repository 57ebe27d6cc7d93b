/*
 * Shows product search results for the term in the "msg" intent extra, sent along with the user's
 * position. Startup asks for a location fix. The first fix is stored as longitude and latitude
 * strings, location updates are stopped, and a handler message starts the page-1 request.
 * getNearData posts the term, position and page, then replaces or extends the shared goods list
 * from the JSON reply. currentPage and totalPage, both taken from the server, decide whether
 * pulling up loads another page, and the adapter binds each product row and opens its detail
 * screen on tap.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.shop.GoodData;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullDownView;
import com.quadator.tafb.view.ScrollOverListView;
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

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SearchResultActivity extends Activity implements
		AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AMapLocationListener,
		Runnable {
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.search_result_list)
	PullDownView mPullDownView;
	@ViewInject(R.id.main_top_left)
	ImageView btn_left;
	
	private BitmapUtils bitmapUtils;
	private LocationManagerProxy aMapLocManager = null;
	private AMapLocation aMapLocation;
	private Handler handler = new Handler();
	private ScrollOverListView mListView;
	private ListViewAdapter adapter;
	/**
	 * Longitude and latitude as decimal strings from the first location fix. Both stay empty until
	 * then, so a request sent earlier carries a userlocation of just ",".
	 */
	private String jingdu = "";
	private String weidu = "";
	// 当前页码
	private int currentPage = 1;
	/**
	 * Page count from the last successful reply. It starts at 1, so a pull-up before any reply
	 * finds no next page.
	 */
	private int totalPage = 1;
	// 进度对话框
	private ProgressDialog progressDialog;
	private String msg;
	/**
	 * Current result rows. After a page-1 reply the adapter holds this same list object, so rows
	 * appended here for later pages reach the adapter without another setData.
	 */
	private List<GoodData> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shop_search_result);
		ViewUtils.inject(this);
		initUI();
		initMap();
	}
	
	private void initMap(){
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Asks the "lbs" provider for updates at most every 2000 ms or every 10 m of movement.
		// Fixes arrive in onLocationChanged(AMapLocation).
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10,this);
		handler.postDelayed(this, 12000);
	}
	
	private void initUI(){
		// Search term, sent as gname with every request.
		msg = getIntent().getStringExtra("msg");
		tv_title.setText("搜索结果");
		btn_right.setVisibility(View.GONE);
		mListView = (ScrollOverListView) mPullDownView.getListView();

		// 设置点击事件
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(18);
		mPullDownView.setOnPullDownListener(this);// 下拉刷新和加载更多的监听
		adapter = new ListViewAdapter();
		mListView.setAdapter(adapter);// 适配器
		// 加再更多的自动上拉MoreView是否可用监听
		mPullDownView.enableAutoFetchMore(true, 1);
		// 显示脚布局
		mPullDownView.setShowFooter();
		// 显示头布局
		mPullDownView.setShowHeader();
		bitmapUtils = ((QuadatorApplication) getApplication()).bitmap;
		bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(
				R.drawable.jiazaimoren));
		bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(
				R.drawable.default_error));
		progressDialog = new ProgressDialog(SearchResultActivity.this);
		progressDialog.setMessage("正在获取数据...");
		// The dialog stays up until the first request answers, and that request is only sent after
		// a location fix.
		progressDialog.show();
	}

	@OnClick(R.id.main_top_left)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		}
	}

	@Override
	public void onRefresh() {
		requestDataOnRefresh();
	}

	@Override
	public void onMore() {
		// Example: with currentPage 3 and totalPage 3, page 4 is past the end, so the footer is
		// reset and a toast is shown instead of sending a request.
		if (currentPage + 1 > totalPage) {
			mPullDownView.notifyDidMore();
			Toast.makeText(SearchResultActivity.this, "没有更多了！",
					Toast.LENGTH_LONG).show();
		} else {
			// 请求下一页
			requestDataOnMore();
		}
	}

	private void requestDataOnMore() {

		// Tag 1 asks for currentPage + 1. currentPage itself only moves when the reply arrives, so
		// a failed load leaves it unchanged and the next pull-up retries the same page.
		getNearData(1);
	}

	/**
	 * 刷新操作的请求后台操作数据
	 */
	private void requestDataOnRefresh() {
		// getNearData(0) always sends page 1. Resetting here means that after a failed refresh, a
		// pull-up asks for page 2 rather than continuing from the old position.
		currentPage = 1;
		getNearData(0);
	}

	/**
	 * Tag 0 loads page 1 and replaces the list; tag 1 loads the page after currentPage and appends
	 * it.
	 */
	private void getNearData(final int tag) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("sort", "0");
		// Longitude first, then latitude, joined by a comma.
		params.addQueryStringParameter("userlocation", jingdu + "," + weidu);
		params.addQueryStringParameter("gname", msg);
		if (tag == 0) {
			params.addQueryStringParameter("currentPage", "1");
		} else {
			params.addQueryStringParameter("currentPage", (currentPage + 1)
					+ "");
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllGooods,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure the page counters and the list stay as they were; only the
						// dialog and the pull-view indicators are reset.
						progressDialog.dismiss();
						// 收起脚布局
						mPullDownView.notifyDidMore();
						// 恢复脚布局，更多
						mPullDownView.RefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						progressDialog.dismiss();
						try {
							// 收起脚布局
							mPullDownView.notifyDidMore();
							// 恢复脚布局，更多
							mPullDownView.RefreshComplete();
							JSONObject jsonObj = new JSONObject(response.result);
							// Any other "type" value leaves the list as it is and shows no
							// message.
							if (jsonObj.getString("type").equals("result")) {
								JSONObject data_json = new JSONObject(jsonObj
										.getString("data"));
								// 得到currentPage和totalPage
								currentPage = Integer.parseInt(data_json
										.getString("currentPage"));
								// The server's page numbers replace the local ones. A non-numeric
								// value throws into the catch below.
								totalPage = Integer.parseInt(data_json
										.getString("totalPage"));
								// 得到商品的List集合
								String goodList_json = data_json
										.getString("goodsList");
								// The anonymous TypeToken subclass keeps the generic element type,
								// so Gson builds GoodData objects for the list.
								Type listType = new TypeToken<LinkedList<GoodData>>() {
								}.getType();
								Gson gson = new Gson();
								List<GoodData> newgoodlist = gson.fromJson(
										goodList_json, listType);
								// 加载更多时服务器返回空的List则不更新数据
								if (!(tag == 1 && newgoodlist.size() == 0)) {
									// The server's currentPage, not tag, picks append or replace:
									// a reply for page 2 appends to datas, and a reply for page 1
									// replaces it.
									if (currentPage > 1) {
										datas.addAll(newgoodlist);
										adapter.notifyDataSetChanged();
									} else if (currentPage == 1) {
										// From here on the activity and the adapter share this
										// list object.
										datas = newgoodlist;
										if (datas.size() == 0) {
											Toast.makeText(
													SearchResultActivity.this,
													"无数据", Toast.LENGTH_LONG)
													.show();
											// With no results the footer is hidden, so loading
											// more is not offered.
											mPullDownView.setHideFooter();
										}
										adapter.setData(datas);
										adapter.notifyDataSetChanged();
									}
								}
							}
						} catch (Exception e) {
							// 收起脚布局
							mPullDownView.notifyDidMore();
							// 恢复脚布局，更多
							mPullDownView.RefreshComplete();
							// A parse failure resets the indicators and cancels the dialog, and
							// the rows shown stay as they were.
							progressDialog.cancel();
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);

		// Also ends a location request that is still pending. If the first fix already stopped it,
		// this call does nothing.
		stopLocation();// 停止定位
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
	}

	/**
	 * Taps open the detail screen through the listener set on each row in getView, so this
	 * callback does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
	 */
	public final class ListViewHolder {
		// 推荐标签
		Button good_tuijian;
		// 商品图
		ImageView img;
		// 如3.50
		TextView tv_money;
		// 商品地址
		TextView tv_address;
		// 商品原价
		TextView tv_oldmoney;
		// 收藏
		TextView tv_shoucang;
		// 距离
		TextView tv_juli;
		// 名称
		TextView tv_name;
	}

	/**
	 * 适配器
	 */
	public class ListViewAdapter extends BaseAdapter {
		/**
		 * Set only by setData on a page-1 reply. It is null until then, and getCount reports 0.
		 */
		List<GoodData> datas;

		private void setData(List<GoodData> datas) {
			this.datas = datas;
		}

		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the GoodData at that position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ListViewHolder holder = null;
			// A null convertView means a new row, so it is inflated and its views cached.
			// Otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				convertView = View.inflate(SearchResultActivity.this, R.layout.layout_city_search_listview_item,
						null);
				holder = new ListViewHolder();
				holder.good_tuijian = (Button) convertView
						.findViewById(R.id.good_tuijian);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tv_money = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.tv_address = (TextView) convertView
						.findViewById(R.id.tv_address);
				holder.tv_oldmoney = (TextView) convertView
						.findViewById(R.id.tv_oldmoney);
				holder.tv_shoucang = (TextView) convertView
						.findViewById(R.id.tv_shoucang);
				holder.tv_juli = (TextView) convertView
						.findViewById(R.id.tv_juli);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			try {
				// The image URL is the shopGetPic prefix followed by the item's img_image1 value.
				bitmapUtils.display(holder.img, QuadatorConstant.shopGetPic + datas.get(position).getImg_image1());
				holder.tv_money.setText(datas.get(position).getGoods_newprice());
				holder.tv_address.setText(datas.get(position)
						.getGoods_introduct());
				holder.tv_oldmoney.setText(datas.get(position)
						.getGoods_oldprice());
				holder.tv_shoucang.setText(datas.get(position).getCollnum());
				// Distance arrives as text and is shown to two decimals, e.g. "1.2345" becomes
				// "1.23". Non-numeric text throws and stops binding the row's remaining fields.
				holder.tv_juli.setText(String.format("%.2f", Double
						.parseDouble(datas.get(position).getDistance())));
				holder.tv_name.setText(datas.get(position).getGoods_name());
				// 标签的显示隐藏
				if (datas.get(position).getGoods_ifrecommend().equals("0")) {
					holder.good_tuijian.setVisibility(View.GONE);
				} else {
					holder.good_tuijian.setVisibility(View.VISIBLE);
				}
				// 给item设置监听
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {// 当商品被点击时
						// The listener is replaced on every bind, so it captures the position this
						// row currently shows.
						Intent intent = new Intent(SearchResultActivity.this,
								GoodsDetailsActivity.class);
						intent.putExtra("good_id", datas.get(position)
								.getGoods_id());
						startActivity(intent);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * 停止定位
	 */
	private void stopLocation(){
		// The null check plus the reset below make a repeat call do nothing. Both the first fix
		// and onPause call this method.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	/**
	 * Platform Location callbacks are not used here; the AMapLocation overload below receives the
	 * fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * Acts on the first fix: it stores the coordinates, stops further updates and sends message 0,
	 * so the page-1 load runs through locationHandler. A null location is ignored and updates
	 * continue.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				locBundle.getString("desc");
			}
			if (!(geoLng + "").equals("") && !(geoLat + "").equals("")) {
				jingdu = geoLng + "";
				weidu = geoLat + "";
				stopLocation();// 停止定位
				// 消息队列发送获得新数据
				locationHandler.sendEmptyMessage(0);
			}
		}
	}
	/**
	 * Created when the activity is constructed, so handleMessage runs on the main thread. Message
	 * 0 starts a page-1 refresh; other codes are ignored.
	 */
	private Handler locationHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				requestDataOnRefresh();
				break;
			}
		};
	};
	@Override
	public void run() {
	}
}
