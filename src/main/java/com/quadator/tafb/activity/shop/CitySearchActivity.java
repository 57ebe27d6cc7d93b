package com.quadator.tafb.activity.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.personal.AllMessageActivity;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivity;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.MyBBSActivity;
import com.quadator.tafb.activity.personal.MyCollectActivity;
import com.quadator.tafb.activity.personal.OtherPlatformActivity;
import com.quadator.tafb.activity.personal.PersonalCenterActivity;
import com.quadator.tafb.activity.personal.PersonalWebViewActivity;
import com.quadator.tafb.activity.personal.RegisterActivity;
import com.quadator.tafb.activity.personal.TimeLineActivity;
import com.quadator.tafb.activity.slide.FriendsActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.shop.GoodData;
import com.quadator.tafb.po.shop.TopImgData;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.LeftSliderLayout;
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
import com.zxingtafb.activity.CaptureActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class CitySearchActivity extends Activity
		implements AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AMapLocationListener, Runnable,
		LeftSliderLayout.OnLeftSliderLayoutStateListener {

	@ViewInject(R.id.city_SH)
	LeftSliderLayout slidingLayout;
	@ViewInject(R.id.city_search_list)
	PullDownView mPullDownView;
	private ScrollOverListView mListView;
	private AMapLocation aMapLocation;
	private LocationManagerProxy aMapLocManager = null;
	private Handler handler = new Handler();
	private QuadatorApplication app;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_city_search);
		// Injection must happen before any @ViewInject field is used; everything below depends on
		// those fields.
		ViewUtils.inject(this);
		BaseActivity.checkVersions(this, 0);
		slidingLayout.setOnLeftSliderLayoutListener(CitySearchActivity.this);
		slidingLayout.enableSlide(true);
		// sp must be set before initSliderMenu and getCount, which both read the stored user id from
		// it.
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		initBottomClickListener();
		cusview.setBackGroundDrawable(2);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在获取数据...");
		progressDialog.show();
		// initListView must run before initMap, because a location fix calls getNearData, which
		// uses mPullDownView and the adapter. The progress dialog shown above stays until the
		// first getNearData reply or failure cancels it.
		initListView();
		initMap(); // 初始化定位
		initData(); // 初始化数据
		ShareSDK.initSDK(this);
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		initSliderMenu();
		person_gridview.setFocusable(false);
		person_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every grid cell requires login. Positions 0 to 6 map to the screens below, and
				// case 4 re-reads the stored id before opening.
				if (uid == 0) {
					Toast.makeText(CitySearchActivity.this, getString(R.string.groupactivity_textview001),
							Toast.LENGTH_LONG).show();
					BaseHelper.goLogin(CitySearchActivity.this);
				} else {
					switch (position) {
					case 0:
						startActivity(new Intent(CitySearchActivity.this, MyCollectActivity.class));
						break;
					case 1:
						startActivity(new Intent(CitySearchActivity.this, OtherPlatformActivity.class));
						break;
					case 2:
						startActivity(new Intent(CitySearchActivity.this, AllMessageActivity.class));
						break;
					case 3:
						startActivity(new Intent(CitySearchActivity.this, FriendsActivity.class));
						break;
					case 4:
						sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
						int uid = sp.getInt("dzuserid", 0);
						if (uid == 0) {
							BaseHelper.goLogin(CitySearchActivity.this);
						} else {
							startActivity(new Intent(CitySearchActivity.this, BroadCastActivity.class));
						}
						break;
					case 5:
						startActivity(new Intent(CitySearchActivity.this, ShoppingCartActivity.class));
						break;
					case 6:
						startActivity(new Intent(CitySearchActivity.this, MyBBSActivity.class));
						break;
					}
				}
			}
		});
		getCount();
	}

	public void fujinzhekou() {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", "03be8f4dcf4f43ffba4b4b6b7e1ce3cd");
		intent.putExtra("title", "附近折扣");
		// The type id, sort and sale values match those getNearData sends for this list.
		intent.putExtra("sort", 0);
		intent.putExtra("sale", 1);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);
	}

	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(Group2Activity.class);
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(FindActivity.class);
			}
		});
	}

	private void removeCustomView(Class<?> cla) {

		// The chosen tab's screen is opened and this one is finished, so switching tabs does not
		// stack copies.
		startActivity(new Intent(this, cla));
		finish();
	}

	private void initMap() {
		aMapLocManager = LocationManagerProxy.getInstance(CitySearchActivity.this);
		// Updates come through the "lbs" provider with a 2000 ms interval and a 10 m distance.
		// onLocationChanged stops them after the first fix.
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		handler.postDelayed(this, 12000);
	}

	private ArrayList<View> topviews;
	private List<TopImgData> imgList;
	private BitmapUtils bitmapUtils;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private int startx, endx;
	private boolean interceptTouch, isOpen;
	private int nowlocation;
	@ViewInject(R.id.lienar_bottom)
	LinearLayout linear_bottom;

	private void getTopImg(final ViewPager top_viewpager) {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllShowGooods, null, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					if (jsonObj.getString("type").equals("result")) {
						JSONObject data_json = new JSONObject(jsonObj.getString("data"));
						String goodsList_json = data_json.getString("goodsList");
						Type listType = new TypeToken<LinkedList<TopImgData>>() {
						}.getType();
						Gson gson = new Gson();
						imgList = gson.fromJson(goodsList_json, listType);
						// An empty list hides the pager. A failed request or a reply whose type is
						// not "result" leaves the pager unchanged.
						if (imgList.size() <= 0) {
							top_viewpager.setVisibility(View.GONE);
						} else {
							top_viewpager.setVisibility(View.VISIBLE);
							initTopViewPager(top_viewpager);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initTopViewPager(ViewPager top_viewpager) {
		try {
			LayoutInflater mLi = LayoutInflater.from(this);
			// 实例化数组
			topviews = new ArrayList<View>();
			// viewpager显示的内容
			int i;
			for (i = 0; i < imgList.size(); i++) {
				topviews.add(mLi.inflate(R.layout.top_item1, null));
			}
			if (imgList.size() > 0) {
				// Page i shows imgList item i, and a tap on page i opens that item's goods, so the
				// two lists must stay aligned.
				for (i = 0; i < imgList.size(); i++) {
					bitmapUtils.display(topviews.get(i),
							QuadatorConstant.shopGetPic + imgList.get(i).getImg_image2());
				}
			}
			// 实例化PagerAdapter
			PagerAdapter mPagerAdapter = new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View view, Object object) {

					// instantiateItem returns the page view itself, so an identity check is enough
					// here.
					return view == object;
				}

				@Override
				public int getCount() {
					return topviews.size();// 获得size
				}

				@Override
				public void destroyItem(View container, int position, Object object) {
					((ViewPager) container).removeView(topviews.get(position));
				}

				@Override
				public Object instantiateItem(View container, final int position) {
					((ViewPager) container).addView(topviews.get(position));
					topviews.get(position).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CitySearchActivity.this, GoodsDetailsActivity.class);
							intent.putExtra("good_id", imgList.get(position).getGoods_id());
							startActivity(intent);
						}
					});
					return topviews.get(position);
				}

			};

			top_viewpager.setAdapter(mPagerAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right, R.id.main_bottom_06, R.id.main_bottom_01, R.id.main_bottom_02,
			R.id.main_bottom_04, R.id.main_bottom_05, R.id.menu_friends, R.id.menu_search, R.id.menu_news, R.id.menu_shop,
			R.id.menu_broadcast, R.id.menu_code, R.id.personal_btn_change, R.id.personal_tv_sign, R.id.menu_set,
			R.id.menu_user, R.id.personal_btn_register, R.id.personal_btn_login, R.id.personal_btn_exit,
			R.id.personal_collect_new, R.id.personal_xiaoxi_new, R.id.personal_haoyou_new, R.id.personal_pengyouquan_new,
			R.id.personal_set_new, R.id.personal_set_tv, R.id.personal_code_tv })

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_search:
			startActivity(new Intent(this, com.quadator.tafb.activity.slide.SearchActivity.class));
			break;
		case R.id.menu_news:
			startActivity(new Intent(this, NewsMainActivity.class));
			break;
		case R.id.menu_shop:
			startActivity(new Intent(this, ShopActivity.class));
			break;
		case R.id.menu_broadcast:
			startActivity(new Intent(this, BroadCastActivity.class));
			break;
		case R.id.menu_code:
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.menu_user:
			startActivity(new Intent(this, PersonalCenterActivity.class));
			break;
		case R.id.personal_btn_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.personal_btn_login:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.personal_btn_exit:
			logoffDialog();
			/* 修改为未登录状态下的消息数量 */
			Intent intent = new Intent();
			// logoffDialog returns while its dialog is still open, so this zero count is broadcast
			// whether or not the logout is confirmed.
			intent.setAction("com.quadator.taishan.newmessage");
			intent.putExtra("badgeview1", 0);
			sendBroadcast(intent);
			break;
		case R.id.personal_btn_change:
			if (dzuserid != 0) {
				startActivity(new Intent(this, EditPersonalMessageActivity.class));
			}
			break;
		case R.id.personal_tv_sign:
			// The label reads "签到页面" when the stored state is 1 (see initSliderMenu). Tapping it then
			// opens the timeline instead of signing again.
			if (((TextView) v).getText().toString().equals("签到页面")) {
				startActivity(new Intent(this, TimeLineActivity.class));
			} else {
				sign();
			}
			break;
		case R.id.personal_collect_new:
			if (uid == 0) {
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, MyCollectActivity.class));
			}
			break;
		case R.id.personal_xiaoxi_new:
			if (uid == 0) {
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, AllMessageActivity.class));
			}
			break;
		case R.id.personal_haoyou_new:
			if (uid == 0) {
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, FriendsActivity.class));
			}
			break;
		case R.id.personal_pengyouquan_new:
			if (uid == 0) {
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
				int uid = sp.getInt("dzuserid", 0);
				if (uid == 0) {
					BaseHelper.goLogin(this);
				} else {
					startActivity(new Intent(this, BroadCastActivity.class));
				}
			}
			break;
		case R.id.personal_set_new:
			if (uid == 0) {
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, OtherPlatformActivity.class));
			}
			break;
		case R.id.personal_set_tv:
			startActivity(new Intent(this, SetActivity.class));
			break;
		case R.id.personal_code_tv:
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.main_top_left:
			// isOpen mirrors the open state reported through OnLeftSliderLayoutStateChanged.
			if (isOpen) {
				slidingLayout.close();
			} else {
				slidingLayout.open();
			}
			break;
		case R.id.main_top_right:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		}
	}

	private void initData() {
		main_top_middle_img.setImageResource(R.drawable.top_sale);
		main_top_layout.setVisibility(View.GONE);
		main_top_right.setBackgroundResource(R.drawable.btn_search2);
		// bitmapUtils is only read in getView, which first runs when the list lays out after
		// onCreate returns. Setting it here, after setAdapter, is therefore still in time.
		bitmapUtils = app.bitmap;
		bitmapUtils.configDefaultLoadingImage(getResources().getDrawable(R.drawable.jiazaimoren));
		bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.default_error));
	}

	@ViewInject(R.id.main_top_layout)
	LinearLayout main_top_layout;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;
	@ViewInject(R.id.main_top_middle_img)
	ImageView main_top_middle_img;

	private void initListView() {
		mListView = (ScrollOverListView) mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(6);
		mPullDownView.setOnPullDownListener(this);
		adapter = new ListViewAdapter();
		mListView.setAdapter(adapter);
		mListView.setSelection(0);
		mPullDownView.enableAutoFetchMore(false, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	private int currentPage = 1;
	private int totalPage = 1;
	/**
	 * Longitude and latitude are kept as text and sent as "userlocation" in the form
	 * "longitude,latitude", for example "117.10,36.20". Before the first fix both are empty, so
	 * the value is just ",".
	 */
	private String jingdu = "", weidu = "";

	@Override
	public void onRefresh() {
		requestDataOnRefresh();

	}

	@Override
	public void onMore() {
		// Paging stops at the server's totalPage. With currentPage 3 and totalPage 3, no request
		// is sent; the footer is reset and a toast is shown.
		if (currentPage + 1 > totalPage) {
			mPullDownView.notifyDidMore();
			Toast.makeText(this, "没有更多", Toast.LENGTH_LONG).show();
		} else {
			requestDataOnMore();
		}
	}

	private void requestDataOnMore() {
		getNearData(1);

	}

	private void requestDataOnRefresh() {
		currentPage = 1;
		getNearData(0);

	}

	private String[] titles = { "美食", "酒店", "移动", "旅游", "搜房", "搜车", "搜医", "更多" };

	/**
	 * ids[i] and titles[i] belong together. meishi through gengduo use indexes 0 to 7, so both
	 * arrays must keep the same order and length.
	 */
	private String[] ids = { "10063167390d49038b82b3d55ff8278a", "ea5cef1aa148418fabaf4951171d1b98",
			"b5ae6bd3158542d5b418ff1d8c7fc4f3", "bf1377c693f442bb8e27b023a5b40110", "513e6d4498884ccc9db464644783c046",
			"7e202738432c48df9e19994444c4507c", "6a0d5f1022394a65a450e7e1a15b20c7", "03be8f4dcf4f43ffba4b4b6b7e1ce3cd" };

	public void meishi(View view) {

		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[0]);
		intent.putExtra("title", titles[0]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void jiudian(View view) {

		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[1]);
		intent.putExtra("title", titles[1]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void yule(View view) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[2]);
		intent.putExtra("title", titles[2]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void lvyou(View view) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[3]);
		intent.putExtra("title", titles[3]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void soufang(View v) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[4]);
		intent.putExtra("title", titles[4]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void souche(View v) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[5]);
		intent.putExtra("title", titles[5]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void souyi(View view) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[6]);
		intent.putExtra("title", titles[6]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	public void gengduo(View view) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("id", ids[7]);
		intent.putExtra("title", titles[7]);
		intent.putExtra("userlocation", jingdu + "," + weidu);
		startActivity(intent);

	}

	/**
	 * 关闭定位
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		stopLocation();
	}

	/**
	 * Clearing the field makes a second call do nothing, so both the first fix and onPause may
	 * call this.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(CitySearchActivity.this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	public void onLocationChanged(Location arg0) {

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

	private Handler locationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				getNearData(0);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String cityCode = "";
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				cityCode = locBundle.getString("citycode");
				desc = locBundle.getString("desc");

			}
			// On the first fix, longitude and latitude are stored and updates are stopped, so one
			// fix is used. Message 0 then loads page 1 with that position on the main thread.
			if (!(geoLng + "").equals("") && !(geoLat + "").equals("")) {
				jingdu = geoLng + "";
				weidu = geoLat + "";
				stopLocation();
				locationHandler.sendEmptyMessage(0);

			}
		}

	}

	private long exitTime = 0;

	private int dzuserid;
	/**
	 * Both fields hold the stored "dzuserid". uid is set by initSliderMenu and on logout; dzuserid is
	 * set by reSet.
	 */
	private int uid;

	@Override
	public void run() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Back must be pressed twice within 2000 ms to leave. A press at time t shows the
			// toast; a second press before t+2000 exits, and a later one restarts the wait.
			if ((System.currentTimeMillis() - exitTime) > 2000) {

				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();

				exitTime = System.currentTimeMillis();
			} else {
				// Without auto-login, the stored ids and name are cleared on exit, so the next
				// start is logged out.
				boolean isAutoLogin = sp.getBoolean("isAutoLogin", false);
				if (!isAutoLogin) {
					editor = sp.edit();
					editor.putInt("ctuserid", 0);
					editor.putInt("dzuserid", 0);
					editor.putString("username", "");
					editor.commit();
				}
				// Every activity registered in app.activitys is finished, not only this one.
				for (Activity activity : app.activitys) {
					activity.finish();
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 数据源
	private static String[] items = new String[] {};
	private static int[] drawables = new int[] { R.drawable.personal_collect, R.drawable.personal_set,
			R.drawable.img_xiaoxi, R.drawable.img_haoyou, R.drawable.img_yonghu, R.drawable.personal_myorder_bg };

	@ViewInject(R.id.personal_gridview)
	GridView person_gridview;

	private GridViewAdapter gridAdapter;

	/**
	 * count is static so the static GridViewAdapter can read it. The receiver, getCount,
	 * requestMessage and initSliderMenu all overwrite it.
	 */
	private static int count = 0;
	private LinkedList<com.quadator.tafb.po.personal.Message> adList;

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		registerMessageReceiver(this);
		requestMessage();
		initSliderMenu();
		reSet();
		getAllAd();
		initIntegral();
		initBottomClickListener();
	}

	private void getNearData(final int tag) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("sort", 0 + "");
		params.addQueryStringParameter("sale", 1 + "");
		params.addQueryStringParameter("type", "03be8f4dcf4f43ffba4b4b6b7e1ce3cd");
		params.addQueryStringParameter("userlocation", jingdu + "," + weidu);
		// Tag 0 always asks for page 1, on the first fix and on pull-to-refresh. Tag 1 asks for
		// the page after currentPage. The currentPage in the server's reply then overwrites the
		// field.
		if (tag == 0) {
			params.addQueryStringParameter("currentPage", "1");
		} else {
			params.addQueryStringParameter("currentPage", currentPage + 1 + "");
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllGooods, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				progressDialog.cancel();
				mPullDownView.notifyDidMore();
				mPullDownView.RefreshComplete();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The pull view and the progress dialog are released before parsing, so a
					// malformed reply cannot leave them spinning. The catch releases them again.
					mPullDownView.notifyDidMore();
					mPullDownView.RefreshComplete();
					progressDialog.cancel();
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					if (jsonObj.getString("type").equals("result")) {
						JSONObject data_json = new JSONObject(jsonObj.getString("data"));
						currentPage = Integer.parseInt(data_json.getString("currentPage"));
						totalPage = Integer.parseInt(data_json.getString("totalPage"));
						String goodList_json = data_json.getString("goodsList");
						Type listType = new TypeToken<LinkedList<GoodData>>() {
						}.getType();
						Gson gson = new Gson();
						List<GoodData> newgoodlist = gson.fromJson(goodList_json, listType);
						// An empty page fetched by onMore changes nothing, so the rows already
						// shown stay as they are.
						if (tag == 1 && newgoodlist.size() == 0) {

						} else {
							// A reply for page 1 replaces the list and hands it to the adapter. A
							// later page is appended to the list the adapter already shares. With
							// currentPage 2 and totalPage 3, onMore asks for page 3, and the reply
							// sets currentPage to 3.
							if (currentPage > 1) {
								datas.addAll(newgoodlist);
								adapter.notifyDataSetChanged();
							} else if (currentPage == 1) {
								datas = newgoodlist;
								adapter.setData(datas);
								adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					mPullDownView.notifyDidMore();
					mPullDownView.RefreshComplete();
					progressDialog.cancel();
					e.printStackTrace();
				}
			}
		});
	}

	private List<GoodData> datas;
	private ProgressDialog progressDialog;
	private ListViewAdapter adapter;

	public final class ListViewHolder {
		ImageView img;
		TextView tv_money;
		TextView tv_address;
		TextView tv_oldmoney;
		TextView tv_shoucang;
		TextView tv_juli;
		TextView tv_name;
		TextView tv_tuijian;
	}

	public final class ListViewTopHolder {
		ViewPager viewPager;
		Button fuJinZheKou;
		ImageView city_search_ad_img;
	}

	public class ListViewAdapter extends BaseAdapter {
		List<GoodData> datas;
		private final int TOP = 0;
		private final int CONTENT = 1;

		/**
		 * The adapter keeps the very list object held in the activity's datas field. A later page
		 * is added with datas.addAll, and that change shows up here with no further setData call.
		 */
		private void setData(List<GoodData> data) {
			this.datas = data;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 0 gets the header type. Because getViewTypeCount returns 2, the list
			// recycles each type apart, so the tag of a convertView always matches the holder
			// class it is cast to.
			return position == 0 ? TOP : CONTENT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// Row 0 is always the header, so the count is one more than the number of goods. It is
			// 1 while no page has arrived. For example, 10 goods give 11 rows.
			return (datas == null ? 1 : datas.size() + 1);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == TOP) {
				ListViewTopHolder topHolder = null;
				if (convertView == null) {
					convertView = View.inflate(CitySearchActivity.this, R.layout.city_search_top_viewpager, null);
					topHolder = new ListViewTopHolder();
					topHolder.fuJinZheKou = (Button) convertView.findViewById(R.id.fujinzhekou);
					topHolder.city_search_ad_img = (ImageView) convertView.findViewById(R.id.city_search_ad_img);
					convertView.setTag(topHolder);
				} else {
					topHolder = (ListViewTopHolder) convertView.getTag();
				}

				// The banner image and the button listener are set again on every bind of row 0.
				bitmapUtils.display(topHolder.city_search_ad_img, QuadatorConstant.url + "/image/guanggao/20150317.jpg");
				topHolder.fuJinZheKou.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fujinzhekou();
					}
				});
			} else {

				ListViewHolder holder = null;
				if (convertView == null) {
					convertView = View.inflate(CitySearchActivity.this, R.layout.layout_city_search_listview_item,
							null);
					holder = new ListViewHolder();
					holder.img = (ImageView) convertView.findViewById(R.id.img);
					holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
					holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
					holder.tv_oldmoney = (TextView) convertView.findViewById(R.id.tv_oldmoney);
					holder.tv_shoucang = (TextView) convertView.findViewById(R.id.tv_shoucang);
					holder.tv_juli = (TextView) convertView.findViewById(R.id.tv_juli);
					holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
					holder.tv_tuijian = (TextView) convertView.findViewById(R.id.good_tuijian);
					convertView.setTag(holder);
				} else {
					holder = (ListViewHolder) convertView.getTag();
				}
				try {
					// Data rows are shifted by one because of the header, so row 3 shows
					// datas.get(2). Any exception in this block is caught, and the recycled view
					// then keeps whatever its remaining fields held before.
					final GoodData goodData = datas.get(position - 1);
					bitmapUtils.display(holder.img,
							QuadatorConstant.shopGetPic + goodData.getImg_image1());
					holder.tv_money.setText(goodData.getGoods_newprice());
					holder.tv_address.setText(goodData.getGoods_introduct());
					holder.tv_oldmoney.setText(goodData.getGoods_oldprice());
					/* 设置划线 */
					holder.tv_oldmoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					holder.tv_shoucang.setText(goodData.getCollnum());
					// The distance is reformatted to two decimals, so "1.23456" becomes "1.23". A
					// value that does not parse throws into the catch below.
					holder.tv_juli.setText(String.format("%.2f", Double.parseDouble(goodData.getDistance())));
					holder.tv_name.setText(goodData.getGoods_name());
					// Any value other than "0" shows the recommend tag; a null value throws into
					// the catch.
					if (goodData.getGoods_ifrecommend().equals("0")) {
						holder.tv_tuijian.setVisibility(View.GONE);
					} else {
						holder.tv_tuijian.setVisibility(View.VISIBLE);
					}
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CitySearchActivity.this, GoodsDetailsActivity.class);
							intent.putExtra("good_id", goodData.getGoods_id());
							startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Only the first page lets the slider take the touch.
			if (position == 0) {
				interceptTouch = true;
			} else {
				interceptTouch = false;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		isOpen = bIsOpen;
	}

	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startx = (int) ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			endx = (int) ev.getX();
			// A drag of more than 20 px to the left while the slider is closed stops interception.
			// A drag of more than 20 px to the right with nowlocation 0 starts it. Smaller moves
			// keep the previous interceptTouch, which also carries over from one gesture to the next.
			if (!isOpen && (endx - startx) < -20) {
				interceptTouch = false;
			} else if (nowlocation == 0 && (endx - startx) > 20) {
				interceptTouch = true;
			}
			break;
		}
		return interceptTouch;
	}

	private static class GridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public GridViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_item, null);
				holder = new ViewHolder();
				holder.item_image = (ImageView) convertView.findViewById(R.id.item_image);
				holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
				holder.btn = convertView.findViewById(R.id.btn);
				holder.badge = new BadgeView(mContext, holder.btn);
				holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item_name.setText(items[position]);
			// drawables is indexed by the same position as items, so it needs at least as many
			// entries as items.
			holder.item_image.setBackgroundResource(drawables[position]);
			// Login is re-read from preferences on every bind, so the badge follows a logout
			// without the adapter being rebuilt.
			int uid = mContext.getSharedPreferences("usermsg", Context.MODE_PRIVATE).getInt("dzuserid", 0);
			if (uid != 0) {
				// Only cell 3 carries a badge. Counts above 99 show "99+": 7 shows "7" and 150
				// shows "99+". A count of 0, or a logged-out user, hides the badge.
				if (position == 3) {
					if (count != 0) {
						if (count > 99) {
							holder.badge.setText("99+");
						} else {
							holder.badge.setText(count + "");
						}
						holder.badge.show();
					} else {
						holder.badge.hide();
					}
				}
			} else {
				if (position == 3) {
					holder.badge.hide();
				}
			}
			return convertView;
		}

		static class ViewHolder {
			ImageView item_image;
			TextView item_name;
			View btn;
			BadgeView badge;
		}
	}

	private void initSliderMenu() {
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		uid = sp.getInt("dzuserid", 0);
		slidingLayout.setOnLeftSliderLayoutListener(CitySearchActivity.this);
		slidingLayout.enableSlide(true);
		// ifsign answers asynchronously. The label below uses the "state" value stored earlier;
		// the reply only updates the preference for the next call of this method.
		ifsign();
		if (sp.getInt("state", 0) == 1) {
			tv_sign.setText("签到页面");
		} else {
			tv_sign.setText("点击签到");
		}
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("item_image", drawables[i]);
			map.put("item_name", items[i]);
			data.add(map);
		}
		// The static count is seeded from CustomView.count, so the grid badge has a value before
		// any message request finishes.
		count = CustomView.count;
		gridAdapter = new GridViewAdapter(this);
		person_gridview.setAdapter(gridAdapter);
	}

	private void initIntegral() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCredits, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					String result = jsonObject.getString("result");
					// A "failed" result leaves the points label as it was.
					if (!"failed".equals(result)) {
						String data = jsonObject.getString("data");
						tv_integral.setText("积分:" + data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				BaseHelper.shortToast(CitySearchActivity.this, "网络错误");
			}
		});
	}

	private void ifsign() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.ifsign, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					String result = jsonObject.getString("result");
					// Only a non-"failed" reply touches "state": a data value of "0" stores 0, and
					// anything else stores 1.
					if (!"failed".equals(result)) {
						String data = jsonObject.getString("data");
						if ("0".equals(data)) {
							editor.putInt("state", 0).commit();
						} else {
							editor.putInt("state", 1).commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				BaseHelper.shortToast(CitySearchActivity.this, "网络错误");
			}
		});
	}

	private void requestMessage() {
		// This thread only reads preferences and queues the request. The callbacks then update the
		// shared static count.
		new Thread() {
			public void run() {
				try {
					sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
					String uid = sp.getInt("dzuserid", 0) + "";
					// A uid of "0" means no one is logged in; in that case no request and no
					// broadcast are sent.
					if (!uid.equals("") && !uid.equals("0")) {
						RequestParams params = new RequestParams();
						HttpUtils http = new HttpUtils();
						params.addBodyParameter("uid", uid);
						params.addBodyParameter("currPage", "1");
						params.addBodyParameter("pageSize", "100");
						http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params,
								new RequestCallBack<String>() {
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										try {
											JSONObject object = new JSONObject(responseInfo.result);
											String result = object.getString("result");
											if ("successful".equals(result)) {
												GetRequestInfo getMessage = GsonUtil
														.GsonToObject(responseInfo.result, GetRequestInfo.class);
												List<RequestInfo> infos = getMessage.getData();
												if (infos != null) {
													count = 0;
													for (RequestInfo requestInfo : getMessage.getData()) {
														if (requestInfo.getType() != null) {
															count = count + 1;
														} else {
															if (requestInfo.getMsgsize() != 0) {
																count = count + 1;
															}
														}
													}
													/* 更新消息数量 */
													Intent intent = new Intent();
													intent.setAction("com.quadator.taishan.newmessage");
													intent.putExtra("badgeview1", count);
													sendBroadcast(intent);
												}
											} else {
												/* 更新消息数量 */
												Intent intent = new Intent();
												// Any result other than "successful" resets every
												// listener's count to 0.
												intent.setAction("com.quadator.taishan.newmessage");
												intent.putExtra("badgeview1", 0);
												sendBroadcast(intent);
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onFailure(HttpException arg0, String arg1) {
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void reSet() {

		BitmapUtils bitmap = app.bitmap;
		dzuserid = sp.getInt("dzuserid", 0);
		String username = sp.getString("username", "");
		// dzuserid 0 means logged out. When logged in, the avatar is loaded with the user id in
		// the query, for example "?size=big&uid=42".
		if (dzuserid != 0) {
			tv_integral.setVisibility(View.VISIBLE);
			tv_sign.setVisibility(View.VISIBLE);
			initIntegral();
			layout_login.setVisibility(View.GONE);
			layout_logined.setVisibility(View.VISIBLE);
			bitmap.display(btn_menu, QuadatorConstant.photo + "?size=big&uid=" + dzuserid,
					BaseBitmapLoadCallBack.handleCallBack());
			bitmap.display(img_photo, QuadatorConstant.photo + "?size=big&uid=" + dzuserid,
					BaseBitmapLoadCallBack.handleCallBack());
			tv_username.setText(username);
			tv_username.setVisibility(View.VISIBLE);
			getCount();
		} else {// 未登录状态
			tv_integral.setVisibility(View.INVISIBLE);
			tv_sign.setVisibility(View.INVISIBLE);
			tv_username.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			layout_logined.setVisibility(View.GONE);
			tv_username.setText(username);
			btn_menu.setImageResource(R.drawable.logo);
			img_photo.setImageResource(R.drawable.logo);

		}
	}

	private void sign() {
		String phone = sp.getString("phone", null);
		String realname = sp.getString("realname", null);
		// Signing needs both phone and realname stored. Otherwise a toast is shown, and the
		// profile editor opens only for a logged-in user.
		if (phone != null && realname != null) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.sign, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						String result = jsonObject.getString("result");
						if (!"failed".equals(result)) {
							editor.putInt("state", 1).commit();
							String data = jsonObject.getString("data");
							// For any non-"failed" result, state is set to 1. A data value of "0"
							// then opens the timeline; any other value marks the label as signed
							// and reloads the points.
							if ("0".equals(data)) {
								startActivity(new Intent(CitySearchActivity.this, TimeLineActivity.class));
							} else {
								tv_sign.setText("签到页面");
								BaseHelper.shortToast(CitySearchActivity.this, "签到成功");
								initIntegral();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					BaseHelper.shortToast(CitySearchActivity.this, "网络错误");
				}
			});
		} else {
			BaseHelper.shortToast(this, "请将个人信息填写完整");
			if (dzuserid != 0) {
				startActivity(new Intent(this, EditPersonalMessageActivity.class));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.removeAll(Collections.singleton(this));
		// 释放ShareSDK
		ShareSDK.stopSDK(this);
	}

	private void getAllAd() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllAd, null, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					String result = jsonObject.getString("result");
					if ("failed".equals(result)) {
						personal_center_ad.setVisibility(View.GONE);
					} else {
						String data = jsonObject.getString("data");
						JSONObject object = new JSONObject(data);
						String message = object.getString("message");
						Type listType = new TypeToken<LinkedList<com.quadator.tafb.po.personal.Message>>() {
						}.getType();
						Gson gson = new Gson();
						// An empty message string or an empty list hides the ad block. At most the
						// first three entries are shown; any further entries are ignored.
						if (message.length() > 0) {
							personal_center_ad.setVisibility(View.VISIBLE);
							adList = gson.fromJson(message, listType);
							if (adList.size() > 0) {
								// One intent serves all three labels. The chosen message is handed
								// over through QuadatorApplication.setMessage, not as an extra.
								final Intent intent = new Intent();
								intent.setClass(CitySearchActivity.this, PersonalWebViewActivity.class);
								if (adList.size() > 0) {
									final com.quadator.tafb.po.personal.Message ad = adList.get(0);
									personal_center_tv_ad1.setText(ad.getGtitle());
									personal_center_tv_ad1.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											QuadatorApplication.setMessage(ad);
											startActivity(intent);
										}
									});
								}
								if (adList.size() > 1) {
									final com.quadator.tafb.po.personal.Message ad = adList.get(1);
									personal_center_tv_ad2.setText(ad.getGtitle());
									personal_center_tv_ad2.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											QuadatorApplication.setMessage(ad);
											startActivity(intent);
										}
									});
								}
								if (adList.size() > 2) {
									final com.quadator.tafb.po.personal.Message ad = adList.get(2);
									personal_center_tv_ad3.setText(ad.getGtitle());
									personal_center_tv_ad3.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											QuadatorApplication.setMessage(ad);
											startActivity(intent);
										}
									});
								}
							} else {
								personal_center_ad.setVisibility(View.GONE);
							}
						} else {
							personal_center_ad.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}

	/**
	 * 提示注销登陆
	 */
	private void logoffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定注销吗？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("ctuserid", 0);
				editor.putInt("dzuserid", 0);
				editor.putInt("gender", 0);
				editor.putString("username", "");
				editor.putInt("state", 0);
				editor.commit();
				tv_sign.setText("点击签到");
				// uid is cleared in memory as well. reSet below reads the cleared preference and
				// switches to the logged-out layout.
				uid = 0;
				reSet();
				// 消息数量请求未成功时角标尚未创建
				if (badgeview6 != null) {
					badgeview6.hide();
				}
				if (badgeview5 != null) {
					badgeview5.hide();
				}
				// With badgeview5 null, getCount creates the badges again after the next
				// successful request.
				badgeview5 = null;
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	// 注册广播
	private void registerMessageReceiver(Context context) {
		// This listens on the same action that getCount, requestMessage and the logout button
		// broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quadator.taishan.newmessage");
		receiver = new MyBroadcastReceiver();
		context.registerReceiver(receiver, filter);
	}

	private MyBroadcastReceiver receiver;

	/**
	 * 广播接收者
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 得到广播中得到的数据，并显示出来
				count = intent.getIntExtra("badgeview1", 0);
				// count is stored first. If getCount has not yet succeeded, the badge fields are
				// null, and the catch ends the handler at the first badge call.
				adapter.notifyDataSetChanged();
				if (count != 0) {
					if (count > 99) {
						badgeview6.setText("99+");
						badgeview5.setText("99+");
					} else {
						badgeview6.setText(count + "");
						badgeview5.setText(count + "");
					}
					badgeview6.show();
					badgeview5.show();
				} else {
					badgeview6.hide();
					badgeview5.hide();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	BadgeView badgeview;
	public BadgeView badgeview5;
	public BadgeView badgeview6;

	public void getCount() {
		String uid = sp.getInt("dzuserid", 0) + "";
		if (!uid.equals("") && !uid.equals("0")) {
			RequestParams params = new RequestParams();
			HttpUtils http = new HttpUtils();
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("currPage", "1");
			params.addBodyParameter("pageSize", "100");
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject object = new JSONObject(responseInfo.result);
						String result = object.getString("result");
						if ("successful".equals(result)) {
							GetRequestInfo getMessage = GsonUtil.GsonToObject(responseInfo.result,
									GetRequestInfo.class);
							List<RequestInfo> infos = getMessage.getData();
							if (infos != null) {
								count = 0;
								// An entry counts if it has a type, or, when it has no type, if
								// its msgsize is non-zero. For example, one typed entry, one
								// untyped entry with msgsize 0 and one untyped entry with msgsize
								// 5 give 2. Only the first 100 entries are requested.
								for (RequestInfo requestInfo : getMessage.getData()) {
									if (requestInfo.getType() != null) {
										count = count + 1;
									} else {
										if (requestInfo.getMsgsize() != 0) {
											count = count + 1;
										}
									}
								}
								/* 更新消息数量 */
								Intent intent = new Intent();
								intent.setAction("com.quadator.taishan.newmessage");
								intent.putExtra("badgeview1", count);
								// The broadcast is delivered later on the main thread. By the time
								// MyBroadcastReceiver runs, the badges created just below already
								// exist.
								sendBroadcast(intent);

								// The first successful reply creates the badges on the menu button
								// and on the message label; later replies reuse them. badgeview5
								// and badgeview6 stay null until this has happened once.
								if (badgeview6 == null) {
									badgeview6 = new BadgeView(CitySearchActivity.this, btn_menu);
									badgeview6.setBadgeMargin(10, 10);
								}
								if (badgeview5 == null) {
									badgeview5 = new BadgeView(CitySearchActivity.this, personal_xiaoxi_tv);
									badgeview5.setBadgeMargin(2, 0);
								}
								int uid = sp.getInt("dzuserid", 0);
								if (uid != 0) {
									if (count != 0) {
										if (count > 99) {
											badgeview6.setText("99+");
											badgeview5.setText("99+");
										} else {
											badgeview6.setText(count + "");
											badgeview5.setText(count + "");
										}
										badgeview6.show();
										badgeview5.show();
									} else {
										badgeview6.hide();
										badgeview5.hide();
									}
								} else {
									badgeview6.hide();
									badgeview5.hide();
								}
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
				}
			});
		}
	}

	@ViewInject(R.id.personal_xiaoxi_tv)
	TextView personal_xiaoxi_tv;
	@ViewInject(R.id.personal_xiaoxi_new)
	LinearLayout personal_xiaoxi_new;
	@ViewInject(R.id.personal_center_ad)
	LinearLayout personal_center_ad;
	@ViewInject(R.id.personal_center_ad1)
	LinearLayout personal_center_ad1;
	@ViewInject(R.id.personal_center_ad2)
	LinearLayout personal_center_ad2;
	@ViewInject(R.id.personal_center_ad3)
	LinearLayout personal_center_ad3;
	@ViewInject(R.id.personal_center_tv_ad1)
	TextView personal_center_tv_ad1;
	@ViewInject(R.id.personal_center_tv_ad2)
	TextView personal_center_tv_ad2;
	@ViewInject(R.id.personal_center_tv_ad3)
	TextView personal_center_tv_ad3;
	@ViewInject(R.id.personal_btn_register)
	Button btn_register;
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	@ViewInject(R.id.menu_set)
	LinearLayout layout_set;
	@ViewInject(R.id.menu_broadcast)
	LinearLayout layout_broadcast;
	@ViewInject(R.id.menu_news)
	LinearLayout layout_news;
	@ViewInject(R.id.menu_code)
	LinearLayout layout_code;
	@ViewInject(R.id.menu_search)
	LinearLayout layout_search;
	@ViewInject(R.id.menu_user)
	LinearLayout layout_user;
	@ViewInject(R.id.menu_shop)
	LinearLayout menu_shop;
	@ViewInject(R.id.menu_friends)
	LinearLayout layout_friends;
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	@ViewInject(R.id.main_top_right1)
	ImageView btn_more;
	@ViewInject(R.id.personal_layout_logined)
	RelativeLayout layout_logined;
	@ViewInject(R.id.personal_layout_login)
	RelativeLayout layout_login;
	@ViewInject(R.id.personal_set_new)
	LinearLayout personal_set_new;
	@ViewInject(R.id.personal_collect_new)
	LinearLayout personal_collect_new;
	@ViewInject(R.id.personal_haoyou_new)
	LinearLayout personal_haoyou_new;
	@ViewInject(R.id.personal_pengyouquan_new)
	LinearLayout personal_pengyouquan_new;
	@ViewInject(R.id.personal_btn_login)
	Button btn_login;
	@ViewInject(R.id.personal_tv_name)
	TextView tv_username;
	@ViewInject(R.id.personal_tv_sign)
	TextView tv_sign;
	@ViewInject(R.id.personal_btn_change)
	Button btn_change;
	@ViewInject(R.id.personal_btn_exit)
	Button btn_exit;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.personal_tv_integral)
	TextView tv_integral;
	@ViewInject(R.id.personal_image_photo)
	ImageView img_photo;
}
