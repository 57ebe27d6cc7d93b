/*
 * Runs a discovery screen that combines a menu list, a list of square items fetched from the
 * server, a personal-centre panel inside a left slide-out layout, and a bottom tab bar. onCreate
 * injects the views, builds the adapters, fetches the first page of square items and wires the
 * item clicks. Each onResume then refreshes the login-dependent state from the "usermsg"
 * preferences, checks sign-in status, and loads credits, advertisements and the notification
 * count. The unread count travels through the static count field and the
 * "com.quadator.taishan.newmessage" broadcast: network callbacks compute and broadcast it,
 * MyBroadcastReceiver stores it and updates the badges, and GridViewAdapter reads it for one grid
 * cell. Many actions require a nonzero dzuserid and otherwise send the user to login.
 */
package com.quadator.tafb.activity.square;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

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
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.shop.ShopActivity;
import com.quadator.tafb.activity.shop.ShoppingCartActivity;
import com.quadator.tafb.activity.slide.FriendsActivity;
import com.quadator.tafb.activity.slide.SearchActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.po.personal.Message;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;
import com.quadator.tafb.po.square.SquareItem;
import com.quadator.tafb.po.square.SquareJsonItem;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.LeftSliderLayout;
import com.quadator.tafb.view.LeftSliderLayout.OnLeftSliderLayoutStateListener;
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
import java.util.Map;

import org.json.JSONObject;

public class FindActivity extends Activity implements OnLeftSliderLayoutStateListener{
	/**
	 * Labels for the personal grid cells. GridViewAdapter takes its size from this array and
	 * indexes drawables by the same position, so the two arrays must stay aligned. While this
	 * array is empty, the grid shows no cells.
	 */
	private static String[] items = {};
	/**
	 * Icons for the grid cells, indexed in parallel with items. It must have at least as many
	 * entries as items, or getView would throw for the later positions.
	 */
	private static int[] drawables = { R.drawable.personal_collect,
			R.drawable.personal_set, R.drawable.img_xiaoxi,
			R.drawable.img_haoyou, R.drawable.img_yonghu,
			R.drawable.personal_myorder_bg,};
	/**
	 * Adapter for listView in mode 1. It shows the server square items that requestData delivers.
	 */
	private MyAdapter sqAdapter;
	/**
	 * Unread notification count. It is static so the static GridViewAdapter can read it. It is
	 * overwritten by the notification callbacks, by MyBroadcastReceiver and by CustomView.count in
	 * initData, so it holds whichever value was written last.
	 */
	private static int count = 0;
	private Context mContext;
	@ViewInject(R.id.find_SH)
	LeftSliderLayout slidingLayout;
	private QuadatorApplication app;
	/**
	 * Advertisements parsed in getAllAd. At most the first three are shown.
	 */
	private LinkedList<Message> adList;
	@ViewInject(R.id.personal_center_ad)
	LinearLayout personal_center_ad;
	@ViewInject(R.id.personal_center_tv_ad1)
	TextView personal_center_tv_ad1;
	@ViewInject(R.id.personal_center_tv_ad2)
	TextView personal_center_tv_ad2;
	@ViewInject(R.id.personal_center_tv_ad3)
	TextView personal_center_tv_ad3;
	@ViewInject(R.id.personal_center_ad1)
	LinearLayout personal_center_ad1;
	@ViewInject(R.id.personal_center_ad2)
	LinearLayout personal_center_ad2;
	@ViewInject(R.id.personal_center_ad3)
	LinearLayout personal_center_ad3;
	@ViewInject(R.id.mycusView)
	CustomView cusview;

	/**
	 * Handle to the "usermsg" preferences. It holds the login ids, the username, the sign-in state
	 * and the profile fields used by sign.
	 */
	private SharedPreferences sp;
	private Editor editor;
	@ViewInject(R.id.personal_layout_login)
	RelativeLayout layout_login;
	@ViewInject(R.id.personal_layout_logined)
	RelativeLayout layout_logined;
	@ViewInject(R.id.personal_btn_register)
	Button btn_register;
	@ViewInject(R.id.personal_btn_login)
	Button btn_login;
	@ViewInject(R.id.personal_gridview)
	GridView person_gridview;
	@ViewInject(R.id.personal_btn_exit)
	Button btn_exit;
	@ViewInject(R.id.personal_btn_change)
	Button btn_change;
	@ViewInject(R.id.personal_tv_name)
	TextView tv_username;
	@ViewInject(R.id.personal_tv_sign)
	TextView tv_sign;
	@ViewInject(R.id.personal_tv_integral)
	TextView tv_integral;
	@ViewInject(R.id.personal_collect_new)
	LinearLayout personal_collect_new;
	@ViewInject(R.id.personal_xiaoxi_new)
	LinearLayout personal_xiaoxi_new;
	@ViewInject(R.id.personal_haoyou_new)
	LinearLayout personal_haoyou_new;
	@ViewInject(R.id.personal_pengyouquan_new)
	LinearLayout personal_pengyouquan_new;
	@ViewInject(R.id.personal_set_new)
	LinearLayout personal_set_new;
	@ViewInject(R.id.personal_image_photo)
	ImageView img_photo;
	@ViewInject(R.id.personal_xiaoxi_tv)
	TextView personal_xiaoxi_tv;
	/**
	 * badgeview6 sits on main_top_layout1 and badgeview5 on the message label. Both are created
	 * lazily in getCount's success callback, so they stay null until one notification request
	 * succeeds while a user is logged in.
	 */
	BadgeView badgeview;
	public BadgeView badgeview6;
	public BadgeView badgeview5;
	/**
	 * Cached login id, taken from dzuserid in initData. Zero means not logged in, and it gates the
	 * grid and panel actions as well as the uid sent to the credit, sign-in check and sign
	 * requests.
	 */
	private int uid;
	/**
	 * Login id refreshed by reSet. It decides which panel layout is visible and whether profile
	 * editing may open.
	 */
	private int dzuserid;
	@ViewInject(R.id.square_listView)
	ListView listView;
	private ProgressDialog dialog;
	/**
	 * Square items from the last successful request. listView clicks index into it by position, so
	 * it must be the same list that sqAdapter displays.
	 */
	private List<SquareItem> list_square;
	@ViewInject(R.id.square_listview)
	ListView square_listview;
	@ViewInject(R.id.menu_user)
	LinearLayout layout_user;
	@ViewInject(R.id.menu_set)
	LinearLayout layout_set;
	@ViewInject(R.id.menu_friends)
	LinearLayout layout_friends;
	@ViewInject(R.id.menu_news)
	LinearLayout layout_news;
	@ViewInject(R.id.menu_broadcast)
	LinearLayout layout_broadcast;
	@ViewInject(R.id.menu_shop)
	LinearLayout menu_shop;
	@ViewInject(R.id.menu_search)
	LinearLayout layout_search;
	@ViewInject(R.id.menu_code)
	LinearLayout layout_code;
	/**
	 * The order of these steps matters. Views are injected before init touches them, and init
	 * creates the dialog and sqAdapter that requestData and its callback use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		ViewUtils.inject(this);
		mContext = this;
		init();
		requestData();
		square_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions 0 to 2 of the menu list start an activity. Any other position
				// does nothing.
				switch(position){
				case 0:
					// Reads the stored user id again rather than the cached uid field, so the
					// check reflects a login or logout saved by another screen.
					sp = FindActivity.this.getSharedPreferences("usermsg", Context.MODE_PRIVATE);
					int uid = sp.getInt("dzuserid", 0);
					if (uid == 0) {// 未登录，先登录
						BaseHelper.goLogin(mContext);
					} else {// 已登录
						i.setClass(mContext, BroadCastActivity.class);
						startActivity(i);
					}
					break;
				case 1:
					i.setClass(mContext, ShopActivity.class);
					startActivity(i);
					break;
				case 2:
					i.setClass(mContext, CaptureActivity.class);
					startActivity(i);
					break;
				default:
					break;
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the tapped item's link and title so FindPageActivity can display that
				// item.
				i.setClass(mContext, FindPageActivity.class);
				i.putExtra("url", list_square.get(position).getLink());
				i.putExtra("title", list_square.get(position).getTitle());
				startActivity(i);
			}
		});
		ShareSDK.initSDK(this);
		// The application keeps a list of open activities. The double-back exit in onKeyDown
		// finishes every activity in that list.
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		// initData runs here and again in every onResume, so the grid adapter and the sign-in
		// label are rebuilt each time the screen returns.
		initData();
		person_gridview.setFocusable(false);
		person_gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				// Uses the cached uid from initData. A logged-out user sees a toast and is sent to
				// login before any grid position is handled.
				if (uid == 0) {
					Toast.makeText(mContext,
							getString(R.string.groupactivity_textview001),
							Toast.LENGTH_LONG).show();
					BaseHelper.goLogin(mContext);
				} else {
					switch (position) {
					case 0:// 我的收藏
						i.setClass(mContext, MyCollectActivity.class);
						startActivity(i);										
						break;
					case 1:
						i.setClass(mContext, OtherPlatformActivity.class);
						startActivity(i);
						break;
					case 2:// 所有消息
						i.setClass(mContext, AllMessageActivity.class);
						startActivity(i);
						break;
					case 3:// 我的好友
						i.setClass(mContext, FriendsActivity.class);
						startActivity(i);
						break;
					case 4:// 朋友圈
						// Re-checks the stored id for the friends-circle entry, even though the
						// cached uid already passed the check above.
						sp = FindActivity.this.getSharedPreferences("usermsg",
								Context.MODE_PRIVATE);
						int uid = sp.getInt("dzuserid", 0);
						if (uid == 0) {// 未登录，先登录
							BaseHelper.goLogin(mContext);
						} else {// 已登录
							i.setClass(mContext, BroadCastActivity.class);
							startActivity(i);
						}
						break;
					case 5: // 购物车
						i.setClass(mContext, ShoppingCartActivity.class);
						startActivity(i);
						break;
					case 6:
						i.setClass(mContext, MyBBSActivity.class);
						startActivity(i);
					default:
						break;
					}
				}
			}
		});
		// Requests the notification count right away, so the badges can appear before the first
		// onResume refresh has finished.
		getCount();
	}
	// 底部点击事件
	private void removeCustomView(Class clazz) {
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
		finish();
	}

	/**
	 * Called from both init and onResume; each call replaces the earlier listeners. btn5 gets an
	 * empty listener, so tapping it keeps the user on this screen, and btn3 is not wired here.
	 */
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);
			}
		});
		cusview.btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(CitySearchActivity.class);
			}
		});
		cusview.btn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {// 团购首页
				removeCustomView(Group2Activity.class);
			}
		});

		cusview.btn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {// 我的首页

			}
		});
	}

	/**
	 * Sets up the slide-out listener, preferences, header visibility, bottom bar and both
	 * adapters. It must run after ViewUtils.inject, because every view field it uses is injected.
	 */
	private void init() {
		slidingLayout.setOnLeftSliderLayoutListener(this);
		slidingLayout.enableSlide(true);
		// Only creates the progress dialog. requestData shows it and both request callbacks cancel
		// it.
		dialog = BaseHelper.showDialog(mContext, "加载中...");
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		main_top_layout.setVisibility(View.GONE);
		main_top_right.setVisibility(View.GONE);
		main_top_middle_img.setImageResource(R.drawable.top_server);
		bt_right.setImageResource(R.drawable.logo);
		initBottomClickListener();
		cusview.setBackGroundDrawable(5);
		// Builds one map row per entry for square_listview, pairing item_name with item_drawable
		// by index. item_drawable must be at least as long as item_name.
		for (int i = 0; i < item_name.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", item_name[i]);
			item.put("img", item_drawable[i]);
			mSquareItem.add(item);
		}
		// Mode 0 reads these name/img maps. Mode 1 (sqAdapter) reads SquareItem objects. One
		// adapter class serves both lists.
		adapter = new MyAdapter(0);
		adapter.setList(mSquareItem);
		square_listview.setAdapter(adapter);
		sqAdapter = new MyAdapter(1);
		listView.setAdapter(sqAdapter);
	}
	@ViewInject(R.id.main_top_layout)
	LinearLayout main_top_layout;
	@ViewInject(R.id.main_top_left)
	ImageView bt_back;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_middle_img)
	ImageView main_top_middle_img;
	@ViewInject(R.id.main_top_right1)
	ImageView bt_right;
	@ViewInject(R.id.main_top_layout1)
	LinearLayout main_top_layout1;
	/**
	 * Shared Intent reused by the list and grid click handlers. Each use calls setClass before
	 * starting an activity, and extras put by one click stay on the Intent for later uses.
	 */
	private Intent i = new Intent();
	/**
	 * Mirrors the slide-out state reported by LeftSliderLayout, so the header button can toggle
	 * between close and open.
	 */
	private boolean isOpen =false;
	/**
	 * Click handler for the header, menu and panel views listed in the annotation. The local
	 * Intent i hides the shared field, so these clicks never carry extras left over from list
	 * clicks.
	 */
	@OnClick({ R.id.main_top_right1, R.id.menu_search, R.id.menu_news, R.id.menu_shop,
			R.id.menu_code, R.id.menu_user, R.id.personal_btn_register, R.id.personal_btn_login,
			R.id.personal_btn_exit, R.id.personal_btn_change, R.id.personal_tv_sign, R.id.personal_collect_new,
			R.id.personal_xiaoxi_new, R.id.personal_haoyou_new, R.id.personal_pengyouquan_new, R.id.personal_set_new,
			R.id.personal_set_tv, R.id.personal_code_tv })
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.menu_user:
			i.setClass(mContext, PersonalCenterActivity.class);
			startActivity(i);
			finish();
			break;
		// The news menu entry opens the QR scanner, the same target as personal_code_tv.
		case R.id.menu_news://扫一扫
			i.setClass(mContext, CaptureActivity.class);
			startActivity(i);
			break;
		case R.id.personal_set_tv://设置
			i.setClass(mContext, SetActivity.class);
			startActivity(i);
			break;
		case R.id.personal_code_tv://扫一扫
			i.setClass(mContext, CaptureActivity.class);
			startActivity(i);
			break;
		case R.id.menu_search:
			i.setClass(mContext, SearchActivity.class);
			startActivity(i);
			finish();
			break;

		case R.id.personal_btn_register:// 注册
			i.setClass(mContext, RegisterActivity.class);
			startActivity(i);
			break;
		case R.id.personal_btn_login:// 登录
			i.setClass(mContext, LoginActivity.class);
			startActivity(i);
			break;
		// The zero-count broadcast is sent as soon as the dialog appears, whether or not the user
		// later confirms the logout.
		case R.id.personal_btn_exit:// 注销
			logoffDialog();
			Intent intent = new Intent();
			intent.setAction("com.quadator.taishan.newmessage");
			intent.putExtra("badgeview1", 0);
			sendBroadcast(intent);
			break;
		case R.id.personal_btn_change:// 修改用户资料
			if (dzuserid != 0) {
				startActivity(new Intent(mContext,EditPersonalMessageActivity.class));
			}
			break;
		case R.id.personal_tv_sign:// 签到页面或签到
			// The label's current text picks the action. The sign-in-page text opens the timeline;
			// any other text attempts a sign-in.
			String state = ((TextView) v).getText().toString();

			if (state.equals("签到页面")) {
				startActivity(new Intent(mContext, TimeLineActivity.class));
			} else {// 点击签到
				sign();
			}
			break;
		case R.id.personal_collect_new:// 我的收藏
			// The panel shortcuts below repeat the grid's rule: a zero uid shows a toast and goes
			// to login instead of opening the target.
			if (uid == 0) {
				Toast.makeText(mContext,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(mContext);
			} else {
				startActivity(new Intent(mContext, MyCollectActivity.class));
			}								

			break;
		case R.id.personal_xiaoxi_new:// 所有消息
			if (uid == 0) {
				Toast.makeText(mContext,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(mContext);
			} else {
				startActivity(new Intent(mContext, AllMessageActivity.class));
			}
			break;
		case R.id.personal_haoyou_new:// 我的好友

			if (uid == 0) {
				Toast.makeText(mContext,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(mContext);
			} else {
				startActivity(new Intent(mContext, FriendsActivity.class));
			}
			break;
		case R.id.personal_pengyouquan_new:// 朋友圈
			if (uid == 0) {
				Toast.makeText(mContext,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(mContext);
			} else {
				sp = FindActivity.this.getSharedPreferences("usermsg",
						Context.MODE_PRIVATE);
				int uid = sp.getInt("dzuserid", 0);
				if (uid == 0) {// 未登录，先登录
					BaseHelper.goLogin(mContext);
				} else {// 已登录
					startActivity(new Intent(mContext, BroadCastActivity.class));
				}
			}
			break;
		case R.id.personal_set_new:// 设置
			if (uid == 0) {
				Toast.makeText(mContext,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(mContext);
			} else {
				startActivity(new Intent(mContext, OtherPlatformActivity.class));
			}

			break;
		// The header avatar button toggles the slide-out panel, using the state last reported to
		// OnLeftSliderLayoutStateChanged.
		case R.id.main_top_right1:
			if(isOpen){
				slidingLayout.close();
			}else{
				slidingLayout.open();
			}
			break;
		default:
			break;
		}
	}

	// 连续按两次退出
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: the first press at t=10,000 ms gives a gap over 2000, so the hint shows and
			// exitTime becomes 10,000. A second press at 11,500 ms gives a gap of 1,500, so the
			// app exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Without auto-login, the stored ids and username are cleared on exit, so the next
				// launch starts logged out.
				boolean isAutoLogin = sp.getBoolean("isAutoLogin", false);
				if (!isAutoLogin) {
					editor.putInt("ctuserid", 0);
					editor.putInt("dzuserid", 0);
					editor.putString("username", "");
					editor.commit();
				}
				// Finishes every tracked activity rather than only this one, which closes the
				// whole app.
				ArrayList<Activity> activitys = app.activitys;
				for (Activity activity : activitys) {
					activity.finish();
				}
			}
			// Returning true consumes the back key, so the default handling never finishes just
			// this activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//侧滑的状态
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		// Stores the panel state so the header button knows whether to close or open.
		isOpen = bIsOpen;
		
	}
	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) {
		
		return true;
	}

	/**
	 * Fetches page 1 with up to 20 square items. On "successful" the list is handed to sqAdapter.
	 * On "failed" only errcodes p1001 and p1009 produce a toast. The dialog is cancelled in both
	 * callbacks.
	 */
	private void requestData() {
		dialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("currPage", "1");
		params.addBodyParameter("pageSize", "20");
		HttpUtils mUtils = new HttpUtils();
		mUtils.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPlaza,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						BaseHelper.shortToast(mContext, "服务器异常");
						dialog.cancel();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// 填充list并setAdapter
						SquareJsonItem jsonItem = GsonUtil
								.GsonToObject(response.result,SquareJsonItem.class);
						String res = jsonItem.getResult();
						if (res.equals("successful")) {
							list_square = jsonItem.getData();
							sqAdapter.setSqList(list_square);
							sqAdapter.notifyDataSetChanged();
						} else if (res.equals("failed")) {// 失败
							String errorcode = jsonItem.getErrcode();
							if (errorcode.equals("p1001")) {
								BaseHelper.shortToast(mContext, "参数不完整");
							} else if (errorcode.equals("p1009")) {
								BaseHelper.shortToast(mContext, "其他错误");
							}
						}
						dialog.cancel();
					}
				});
	}
	@Override
	protected void onPause() {
		// Unregisters and clears the receiver, pairing with the registration in onResume, so each
		// resume registers exactly one fresh receiver.
		super.onPause();
		// 统计时长
		StatService.onPause(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	@Override
	protected void onResume() {
		// The receiver is registered before requestMessage and getCount can broadcast, so their
		// count reaches this screen.
		super.onResume();
		StatService.onResume(this);
		registerMessageReceiver(this);
		requestMessage();
		initData();
		reSet();
		getAllAd();
		initIntegral();
		initBottomClickListener();
	}
	/**
	 * Reloads the user id and rebuilds the grid adapter. ifsign is asynchronous, so the sign-in
	 * label set here reflects the previously stored state; the updated value appears on the next
	 * call.
	 */
	private void initData() {
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		uid = sp.getInt("dzuserid", 0);
		slidingLayout.setOnLeftSliderLayoutListener(this);
		slidingLayout.enableSlide(true);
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
		// Copies the bottom bar's count into the shared count before the grid adapter reads it.
		count = CustomView.count;
		gridAdapter = new GridViewAdapter(this);
		person_gridview.setAdapter(gridAdapter);
	}

	/**
	 * Posts the cached uid and, unless the result is "failed", shows the returned data after the
	 * credits prefix. Parse errors are only printed.
	 */
	private void initIntegral() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		final HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCredits,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						BaseHelper.shortToast(mContext, "网络错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject jsonObject = new JSONObject(
									response.result);
							String result = jsonObject.getString("result");
							if (!"failed".equals(result)) {
								String data = jsonObject.getString("data");
								tv_integral.setText("积分:" + data);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Stores the server's sign-in status: data "0" saves state 0, anything else saves 1. A
	 * "failed" result leaves the stored state unchanged.
	 */
	private void ifsign() {// 判断是否签到
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		final HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.ifsign, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						BaseHelper.shortToast(mContext, "网络错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject jsonObject = new JSONObject(
									response.result);
							String result = jsonObject.getString("result");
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
				});
	}

	/**
	 * Starts a thread that reads the stored id and sends an asynchronous notification request. The
	 * callbacks count entries and broadcast the total to the receiver.
	 */
	private void requestMessage() {
		new Thread() {
			@Override
			public void run() {
				try {
					sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
					String uid = sp.getInt("dzuserid", 0) + "";
					// The id string is built from an int, so "0" is the only case that matches
					// here. Zero means no user, and then nothing is sent.
					if (uid.equals("") || uid.equals("0")) {

					} else {
						RequestParams params = new RequestParams();
						HttpUtils http = new HttpUtils();
						params.addBodyParameter("uid", uid);
						params.addBodyParameter("currPage", "1");
						params.addBodyParameter("pageSize", "100");
						http.send(HttpRequest.HttpMethod.POST,
								QuadatorConstant.getNotification, params,
								new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException error,
											String msg) {
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> response) {
										try {
											JSONObject jsonObject = new JSONObject(
													response.result);
											String result = jsonObject
													.getString("result");
											if ("successful".equals(result)) {
												GetRequestInfo getMessage = GsonUtil
														.GsonToObject(
																response.result,
																GetRequestInfo.class);
												List<RequestInfo> infos = getMessage
														.getData();
												if (infos != null) {
													// An entry counts if it has a type, or if it has no
													// type but a nonzero msgsize. Example: (type set,
													// size 0), (no type, size 3), (no type, size 0)
													// gives a count of 2.
													count = 0;
													for (RequestInfo info : getMessage
															.getData()) {
														if (info.getType() != null) {
															count++;
														} else {
															if (info.getMsgsize() != 0) {
																count++;
															}
														}
													}
													Intent intent = new Intent();
													intent.setAction(
															"com.quadator.taishan.newmessage");
													intent.putExtra(
															"badgeview1", count);
													sendBroadcast(intent);
												}
											} else {
												Intent intent = new Intent();
												intent.setAction(
														"com.quadator.taishan.newmessage");
												intent.putExtra("badgeview1", 0);
												sendBroadcast(intent);
											}
										} catch (Exception e) {
										}
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Switches the panel between its logged-in and logged-out layouts based on the stored
	 * dzuserid. When logged in, it also reloads credits, both avatar images and the notification
	 * count.
	 */
	private void reSet() {
		BitmapUtils bitmap = app.bitmap;
		dzuserid = sp.getInt("dzuserid", 0);
		String username = sp.getString("username", "");
		if (dzuserid != 0) {
			tv_integral.setVisibility(View.VISIBLE);
			tv_sign.setVisibility(View.VISIBLE);
			initIntegral();
			layout_login.setVisibility(View.GONE);
			layout_logined.setVisibility(View.VISIBLE);
			// The avatar URL is the photo endpoint plus the user id. The same image fills both the
			// header button and the panel photo.
			bitmap.display(bt_right, QuadatorConstant.photo + "?size=big&uid=" + dzuserid,
					BaseBitmapLoadCallBack.<View> handleCallBack());
			bitmap.display(
					img_photo,
					QuadatorConstant.photo + "?size=big&uid=" + dzuserid,
					BaseBitmapLoadCallBack.<View> handleCallBack());
			tv_username.setText(username);
			tv_username.setVisibility(View.VISIBLE);
			getCount();
		} else {
			tv_integral.setVisibility(View.INVISIBLE);
			tv_sign.setVisibility(View.INVISIBLE);
			tv_username.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			layout_logined.setVisibility(View.GONE);
			tv_username.setText(username);
			bt_right.setImageResource(R.drawable.logo);
			img_photo.setImageResource(R.drawable.logo);
		}
	}

	// 签到
	private void sign() {
		String phone = sp.getString("phone", null);
		String realname = sp.getString("realname", null);
		if (phone != null && realname != null) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.sign, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							BaseHelper.shortToast(mContext, "网络错误");
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								JSONObject jsonObject = new JSONObject(
										response.result);
								String result = jsonObject.getString("result");
								if (!"failed".equals(result)) {
									// Any non-"failed" result stores state 1. Data "0" opens the
									// timeline; other data updates the label, shows a success
									// toast and reloads credits.
									editor.putInt("state", 1).commit();
									String data = jsonObject.getString("data");
									if ("0".equals(data)) {
										startActivity(new Intent(mContext,
												TimeLineActivity.class));
									} else {
										tv_sign.setText("签到页面");
										BaseHelper.shortToast(mContext, "签到成功");
										initIntegral();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			BaseHelper.shortToast(mContext, "请将个人信息填写完整");
			// 跳转到填写个人信息页面
			if (dzuserid != 0) {
				startActivity(new Intent(mContext,
						EditPersonalMessageActivity.class));
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every occurrence of this activity, because onCreate and init each add it to the
		// list once.
		app.activitys.removeAll(Collections.singleton(this));
		ShareSDK.stopSDK(this);
	}

	/**
	 * Loads advertisements and fills up to three text links. A "failed" result, an empty message
	 * or an empty list hides the whole ad block.
	 */
	private void getAllAd() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllAd, null,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject jsonObject = new JSONObject(
									response.result);
							String result = jsonObject.getString("result");
							if ("failed".equals(result)) {
								personal_center_ad.setVisibility(View.GONE);
							} else {
								String data = jsonObject.getString("data");
								JSONObject jsonObject2 = new JSONObject(data);
								String message = jsonObject2
										.getString("message");
								Type listType = new TypeToken<LinkedList<Message>>() {
								}.getType();
								Gson gson = new Gson();
								if (message.length() > 0) {
									personal_center_ad
											.setVisibility(View.VISIBLE);
									// The message field is itself a JSON array string. It is
									// parsed into Message objects through the TypeToken type.
									adList = gson.fromJson(message, listType);
									if (adList.size() > 0) {
										// One Intent serves all three links. Each click first
										// stores its own ad through
										// QuadatorApplication.setMessage, then starts
										// PersonalWebViewActivity.
										final Intent intent = new Intent();
										intent.setClass(mContext,
												PersonalWebViewActivity.class);
										if (adList.size() > 0) {
											final Message ad = adList
													.get(0);
											personal_center_tv_ad1
													.setText(ad
															.getGtitle());
											personal_center_tv_ad1
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															QuadatorApplication
																	.setMessage(ad);
															mContext.startActivity(intent);
														}
													});
										}
										if (adList.size() > 1) {
											final Message ad = adList
													.get(1);
											personal_center_tv_ad2
													.setText(ad
															.getGtitle());
											personal_center_tv_ad2
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															QuadatorApplication
																	.setMessage(ad);
															mContext.startActivity(intent);
														}
													});
										}
										if (adList.size() > 2) {
											final Message ad = adList
													.get(2);
											personal_center_tv_ad3
													.setText(ad
															.getGtitle());
											personal_center_tv_ad3
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															QuadatorApplication
																	.setMessage(ad);
															mContext.startActivity(intent);
														}
													});
										}
									} else {
										personal_center_ad
												.setVisibility(View.GONE);
									}
								} else {
									personal_center_ad.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * On confirm, clears the stored login and sign-in fields, resets uid, refreshes the panel
	 * through reSet, and hides the badges. Cancel does nothing.
	 */
	private void logoffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("确定注销吗？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("ctuserid", 0);
				editor.putInt("dzuserid", 0);
				editor.putInt("gender", 0);
				editor.putString("username", "");
				editor.putInt("state", 0);
				editor.commit();
				tv_sign.setText("点击签到");
				uid = 0;
				reSet();
				if (badgeview6 != null) {
					badgeview6.hide();
				}
				if (badgeview5 != null) {
					badgeview5.hide();
				}
				// Only badgeview5 is cleared, so the next successful getCount creates a new one.
				// badgeview6 is kept and reused.
				badgeview5 = null;
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Listens for the count broadcast. The receiver is kept in a field so onPause can unregister
	 * it.
	 */
	private void registerMessageReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quadator.taishan.newmessage");
		receiver = new MyBroadcastReceiver();
		context.registerReceiver(receiver, filter);
	}

	// 获取个人中心红点数字
	public void getCount() {
		String uid = sp.getInt("dzuserid", 0) + "";
		if (uid.equals("") || uid.equals("0")) {

		} else {
			RequestParams params = new RequestParams();
			HttpUtils http = new HttpUtils();
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("currPage", "1");
			params.addBodyParameter("pageSize", "100");
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.getNotification, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								JSONObject jsonObject = new JSONObject(
										response.result);
								String result = jsonObject.getString("result");
								if ("successful".equals(result)) {
									GetRequestInfo getMessage = GsonUtil
											.GsonToObject(response.result,
													GetRequestInfo.class);
									List<RequestInfo> infos = getMessage
											.getData();
									if (infos != null) {
										count = 0;
										for (RequestInfo info : getMessage
												.getData()) {
											if (info.getType() != null) {
												count++;
											} else {
												if (info.getMsgsize() != 0) {
													count++;
												}
											}
										}
										Intent intent = new Intent();
										intent.setAction("com.quadator.taishan.newmessage");
										intent.putExtra("badgeview1", count);
										sendBroadcast(intent);
										if (badgeview6 == null) {
											badgeview6 = new BadgeView(mContext,main_top_layout1);
											badgeview6.setBadgeMargin(10, 10);
										}
										if (badgeview5 == null) {
											badgeview5 = new BadgeView(mContext,
													personal_xiaoxi_tv);
											badgeview5.setBadgeMargin(2, 0);
										}
										int uid = sp.getInt("dzuserid", 0);
										// Re-reads the stored id when the response arrives, so a
										// logout that happened during the request hides the
										// badges.
										if (uid != 0) {
											if (count != 0) {
												if (count >99) {
													badgeview6.setText("99+");
													badgeview5.setText("99+");
												} else {
													badgeview6.setText("" + count);
													badgeview5.setText("" + count);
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
					});
		}
	}

	/**
	 * One adapter for two lists. way 0 shows name/img maps from mSquareItem, and any other value
	 * shows SquareItem rows from list_square. getCount returns 0 while the chosen list is null.
	 */
	class MyAdapter extends BaseAdapter {
		private List<SquareItem> list_square;
		private ArrayList<Map<String, Object>> mSquareItem;
		private int way;

		public MyAdapter(int i) {
			way = i;
		}

		@Override
		public int getCount() {
			if (way == 0) {
				return mSquareItem != null ? mSquareItem.size() : 0;
			} else {
				return list_square != null ? list_square.size() : 0;
			}
		}

		public void setSqList(List<SquareItem> list_square) {
			this.list_square = list_square;
		}

		public void setList(ArrayList<Map<String, Object>> mSquareItem) {
			this.mSquareItem = mSquareItem;
		}

		@Override
		public Object getItem(int position) {
			// Must match the mode used by getCount, or positions would index the wrong list.
			return way == 0 ? mSquareItem.get(position) : list_square
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row and its ViewHolder, which is stored as the view's tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.find_listitem, null);
				holder.item_image = (ImageView) convertView
						.findViewById(R.id.find_listitem_img);
				holder.item_name = (TextView) convertView
						.findViewById(R.id.find_listitem_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every row image gets a fixed 60 by 60 size with 10 above and below, overriding the
			// layout's own sizing.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(0, 10, 0, 10);
			layout.height = 60;
			layout.width = 60;
			holder.item_image.setLayoutParams(layout);

			if (way == 0) {
				holder.item_image.setBackgroundResource((Integer) mSquareItem
						.get(position).get("img"));
				holder.item_name.setText(mSquareItem.get(position).get("name")
						.toString());
			} else {
				holder.item_name.setText(list_square.get(position).getTitle());
				// Server rows load their image from the item's img value through the application's
				// BitmapUtils.
				app.bitmap.display(holder.item_image, list_square
						.get(position).getImg());
			}
			return convertView;
		}
	}

	class ViewHolder {
		private ImageView item_image;
		private TextView item_name;
	}

	/**
	 * Applies the broadcast count to the shared field and to both badges. If getCount has not yet
	 * created the badges, the resulting exception is caught and printed.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				count = intent.getIntExtra("badgeview1", 0);
				// Refreshes square_listview only. The grid adapter, which also reads count, is not
				// refreshed here.
				adapter.notifyDataSetChanged();
				if (count != 0) {
					if (count > 99) {
						badgeview6.setText("99+");
						badgeview5.setText("99+");
					} else {
						badgeview6.setText("" + count);
						badgeview5.setText("" + count);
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
	private MyAdapter adapter;
	private MyBroadcastReceiver receiver;
	/**
	 * Rows for square_listview, filled once in init from item_name and item_drawable.
	 */
	private ArrayList<Map<String, Object>> mSquareItem = new ArrayList<Map<String, Object>>();
	private String[] item_name = {};
	private int[] item_drawable = { };
	private GridViewAdapter gridAdapter;// 设置GridView适配器

	/**
	 * Static adapter, so it uses only the static items, drawables and count, plus its own Context.
	 * It re-reads the login id from preferences on every getView.
	 */
	private static class GridViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		/* 构造函数 */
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_item, null);
				holder = new ViewHolder();
				holder.item_image = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.item_name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.btn = convertView.findViewById(R.id.btn);
				// The badge is created once per inflated cell and reused while that view is
				// recycled.
				holder.badge = new BadgeView(mContext, holder.btn);
				holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				// 为view设置标签
				convertView.setTag(holder);
			} else {
				// 取出holder
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置名称和图片
			holder.item_name.setText(items[position]);
			holder.item_image.setBackgroundResource(drawables[position]);
			SharedPreferences sp = mContext.getSharedPreferences("usermsg",
					Context.MODE_PRIVATE);
			int uid = sp.getInt("dzuserid", 0);
			if (uid != 0) {
				// Only the cell at position 3 shows the unread count, capped as "99+" above 99.
				// When logged out, that cell's badge is always hidden.
				if (position == 3) {
					if (count != 0) {
						if (count > 99) {
							holder.badge.setText("99+");
						} else {
							holder.badge.setText("" + count);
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
}
