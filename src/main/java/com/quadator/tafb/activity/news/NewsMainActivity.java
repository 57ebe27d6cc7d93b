/*
 * Runs the main news screen: a swipeable pager of news category tabs, a left slider menu holding
 * the personal panel, and a bottom bar that swaps to the other top-level screens. Category lists
 * come from the server and are stored in local tables through xUtils DbUtils. The signed-in list
 * is used when the "usermsg" preference ctuserid is non-zero, the default list otherwise. Each
 * category callback hands its list to TabPageIndicatorAdapter and then calls initData to restore
 * the selected tab. The panel reads dzuserid, username and state from the same preferences on
 * every resume, and the notification count moves from getCount/requestMessage to the badges
 * through the "com.quadator.taishan.newmessage" broadcast.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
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

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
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
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.news.CategoryAll;
import com.quadator.tafb.po.news.CategoryLoginOther;
import com.quadator.tafb.po.news.CategoryLoginSave;
import com.quadator.tafb.po.news.CategoryUser;
import com.quadator.tafb.po.personal.Message;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.LeftSliderLayout;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.viewpagerindicator.TabPageIndicator;
import com.zxingtafb.activity.CaptureActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself with LeftSliderLayout, so the slider reports open/close changes
 * and asks OnLeftSliderLayoutInterceptTouch whether it should take each touch gesture.
 */
public class NewsMainActivity extends FragmentActivity implements
		LeftSliderLayout.OnLeftSliderLayoutStateListener {
	@ViewInject(R.id.news_indicator)
	TabPageIndicator indicator;
	@ViewInject(R.id.news_pager)
	ViewPager pager;
	@ViewInject(R.id.news_SH)
	LeftSliderLayout slidingLayout;
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;// 进入菜单按钮
	@ViewInject(R.id.main_top_right)
	Button main_top_right;// 进入搜索按钮
	@ViewInject(R.id.main_top_right1)
	ImageView btn_more;// 进入更多栏目按钮
	// 菜单的控件
	@ViewInject(R.id.menu_news)
	LinearLayout layout_news;
	@ViewInject(R.id.menu_shop)
	LinearLayout layout_shop;
	@ViewInject(R.id.menu_broadcast)
	LinearLayout layout_broadcast;
	@ViewInject(R.id.menu_friends)
	LinearLayout layout_friends;
	@ViewInject(R.id.menu_user)
	LinearLayout layout_user;
	// 搜索按钮
	@ViewInject(R.id.menu_search)
	LinearLayout layout_search;
	@ViewInject(R.id.menu_set)
	LinearLayout layout_set;
	@ViewInject(R.id.menu_code)
	LinearLayout layout_code;
	/**
	 * interceptTouch is returned from OnLeftSliderLayoutInterceptTouch. isOpen mirrors whether the slider
	 * is open.
	 */
	private boolean interceptTouch, isOpen;
	private QuadatorApplication app;
	/**
	 * X coordinates, truncated to int pixels, of the last ACTION_DOWN and the latest ACTION_MOVE.
	 * OnLeftSliderLayoutInterceptTouch uses them to tell the swipe direction.
	 */
	private int startx, endx;
	private TabPageIndicatorAdapter adapter;

	/**
	 * sp and editor always point at the "usermsg" preferences. initSliderMenu, the click handlers
	 * and the requestMessage thread reassign sp, but each time to the same file.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	// 用户登录获取导航
	private List<CategoryLoginSave> indicatorLoginlist;
	/**
	 * Result of the last default category load, read from the CategoryUser table. It takes
	 * precedence in the adapter whenever it is non-null.
	 */
	private List<CategoryUser> indicatorlist;
	private JSONObject jsonObj;
	// 获取结果
	private String result;
	// 记录按后退键时间
	private long exitTime = 0;
	// 获取数据失败提示信息
	private String msg_fail = "获取数据失败";
	// 活动之间传值
	private Intent intent = new Intent();
	// 判断是否用户登录
	private int ctuserid;
	/**
	 * Copied from the "dzuserid" preference by reSet and registerMessageReceiver. It gates the
	 * edit-profile button and the redirect in sign.
	 */
	private int dzuserid;
	private DbUtils dbUtils;
	/**
	 * Index of the selected tab. The intercept logic only lets a rightward swipe open the slider
	 * while this is 0.
	 */
	private int nowlocation;
	private Context mContext;
	@ViewInject(R.id.personal_tv_name)
	TextView tv_username;
	@ViewInject(R.id.personal_tv_integral)
	TextView tv_integral;
	@ViewInject(R.id.personal_tv_sign)
	TextView tv_sign;
	@ViewInject(R.id.personal_btn_login)
	Button btn_login;
	@ViewInject(R.id.personal_btn_register)
	Button btn_register;
	@ViewInject(R.id.personal_layout_login)
	RelativeLayout layout_login;
	@ViewInject(R.id.personal_layout_logined)
	RelativeLayout layout_logined;
	@ViewInject(R.id.personal_btn_exit)
	Button btn_exit;
	@ViewInject(R.id.personal_btn_change)
	Button btn_change;
	@ViewInject(R.id.personal_image_photo)
	ImageView img_photo;
	/**
	 * fragmentTransaction is kept in a field so that destroyItem can add detach operations to it.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	//底部菜单布局
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	
	//个人设置gridview部分
	private LinkedList<Message> adList;
	/**
	 * drawables is indexed by the same position as items, so it needs at least items.length
	 * entries or initSliderMenu and getView throw.
	 */
	private static String[] items = {};
	private static int[] drawables = { R.drawable.personal_collect,  R.drawable.personal_set,
			R.drawable.img_xiaoxi, R.drawable.img_haoyou,R.drawable.img_yonghu,R.drawable.personal_myorder_bg};
	@ViewInject(R.id.personal_gridview)
	GridView person_gridview;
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
	private GridViewAdapter gridAdapter;
	BadgeView badgeview;
	/**
	 * Static, so the static GridViewAdapter can read it. getCount, requestMessage and
	 * MyBroadcastReceiver overwrite it, logoffDialog zeroes it, and initSliderMenu copies
	 * CustomView.count into it.
	 */
	private static int count = 0;
	/**
	 * badgeview5 and badgeview6 stay null until getCount gets its first successful reply. They
	 * then hang on personal_xiaoxi_tv and btn_menu.
	 */
	public BadgeView badgeview5;
	@ViewInject(R.id.personal_xiaoxi_tv)
	TextView personal_xiaoxi_tv;
	public BadgeView badgeview6;
	private MyBroadcastReceiver receiver;
	@ViewInject(R.id.main_top_middle_img)
	ImageView main_top_middle_img;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_layout)
	LinearLayout main_top_layout;
	//小箭头
	@ViewInject(R.id.news_indicator_more)
	Button btn_moreindicator;
	
	/**
	 * The dzuserid snapshot from initSliderMenu. initIntegral, ifsign and sign post it as "uid",
	 * and a zero value sends panel clicks to the login screen.
	 */
	private int uid;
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		ViewUtils.inject(this);
		ShareSDK.initSDK(this);
		mContext = this;
		app = (QuadatorApplication) getApplication();
		// app.activitys is the list onKeyDown walks to finish every screen. onDestroy removes all
		// occurrences of this activity with removeAll(singleton), which also covers the second add
		// further down.
		app.activitys.add(this);
		initBottomClickListener();
		cusview.setBackGroundDrawable(1);
	
		dbUtils = app.db;
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		editor = sp.edit();
		ctuserid = sp.getInt("ctuserid", 0);
		// 搜索按钮
		main_top_right.setBackgroundResource(R.drawable.btn_search2);
		main_top_layout.setVisibility(View.GONE);
		main_top_middle_img.setImageResource(R.drawable.top_news);
		slidingLayout.setOnLeftSliderLayoutListener(this);
		slidingLayout.enableSlide(true);

		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		// The adapter starts with neither list, so getCount returns 0 and the indicator shows no
		// tabs until a category callback supplies one.
		adapter = new TabPageIndicatorAdapter(fragmentManager);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.invalidate();
		// 判断用户是否登录，进行数据加载
		if (ctuserid != 0) {// 已经登录
			initUserData();
		} else {// 用户没有登录
			initDefaultData();
		}
		ShareSDK.initSDK(this);
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		// 获取sharedpreference 和 editor
		initSliderMenu();
		person_gridview.setFocusable(false);

		// The grid has a cell per entry of items, and position picks the destination screen. With
		// uid 0 every cell shows the login prompt and opens the login screen.
		person_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// uid is the dzuserid read in initSliderMenu, not ctuserid. Case 4 re-reads dzuserid
				// into a local variable of the same name.
				if (uid == 0) {
					Toast.makeText(mContext,
							getString(R.string.groupactivity_textview001),
							Toast.LENGTH_LONG).show();
					BaseHelper.goLogin(mContext);
				} else {
					switch (position) {
					case 0:
						// 我的收藏
						intent.setClass(mContext, MyCollectActivity.class);
						startActivity(intent);
						break;
					case 1:
						// 第三方设置
						intent.setClass(mContext, OtherPlatformActivity.class);
						startActivity(intent);
						break;
					case 2:
						// 消息
						intent.setClass(mContext, AllMessageActivity.class);
						startActivity(intent);
						break;
					case 3:
						// 好友
						intent.setClass(mContext, FriendsActivity.class);
						startActivity(intent);
						break;
					case 4:
						// 朋友圈
						sp = getSharedPreferences("usermsg",
								MODE_PRIVATE);
						int uid = sp.getInt("dzuserid", 0);
						if (uid == 0) {
							BaseHelper.goLogin(mContext);
						} else {
							intent.setClass(mContext, BroadCastActivity.class);
							startActivity(intent);
						}
						break;
					case 5:
						// 购物车
						intent.setClass(mContext, ShoppingCartActivity.class);
						startActivity(intent);
						break;
					case 6:
						// 我的活动
						intent.setClass(mContext, MyBBSActivity.class);
						startActivity(intent);
						break;
					
					}
				}
			}
		});
		// Starts the notification count as soon as the screen is built. onResume repeats it
		// through reSet while the user is signed in.
		getCount();
	}
	//页面移除方法
	private void removeCustomView(Class activityClassName){
		Intent intent = new Intent(NewsMainActivity.this, activityClassName);
		startActivity(intent);
		finish();
	}
	//底部导航
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(CitySearchActivity.class);
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(Group2Activity.class);
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(FindActivity.class);
			}
		});
	}

	/**
	 * Restores the selected tab and sets interceptTouch. A non-zero "location" extra or
	 * QuadatorConstant.newslocation moves the pager, and interceptTouch is true only when the pager is on tab
	 * 0. The newslocation check at the end runs in every case, so when newslocation is non-zero it
	 * decides the page and interceptTouch last.
	 */
	private void initData(){
		// 点击更多界面返回，返回本栏目
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// getInt returns 0 when the extras lack "location", which leads to the else
				// branch. For example, location=3 with newslocation 0 moves the pager to tab 3,
				// but interceptTouch ends up true because the newslocation checks below run
				// afterwards.
				nowlocation = intent.getExtras().getInt("location");
				if (nowlocation != 0) {
					pager.setCurrentItem(nowlocation);
					interceptTouch = false;
				} else {
					interceptTouch = true;
				}
			} else {
				if (QuadatorConstant.newslocation != 0) {
					interceptTouch = false;
					pager.setCurrentItem(QuadatorConstant.newslocation);
				}
			} 
			if (QuadatorConstant.newslocation == 0) {
				interceptTouch = true;
			}
		} 
		// initData runs only from the category callbacks, after the adapter has its list, so
		// setCurrentItem targets a page that exists.
		if (QuadatorConstant.newslocation != 0) {
			interceptTouch = false;
			pager.setCurrentItem(QuadatorConstant.newslocation);
		} else if (QuadatorConstant.newslocation == 0) {
			interceptTouch = true;
		}
		// The listener is set on the indicator, which forwards page changes from the pager it is
		// bound to. It keeps nowlocation and QuadatorConstant.newslocation equal to the selected
		// tab, so the tab survives a return from other screens.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					interceptTouch = true;
				} else {
					interceptTouch = false;
				}
				nowlocation = position;
				QuadatorConstant.newslocation = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});
	}
	/**
	 * xUtils wires these ids to this method during ViewUtils.inject. An id listed here must exist
	 * in the layout for its case to be reachable.
	 */
	@OnClick({ R.id.menu_search, R.id.menu_news, R.id.menu_shop, R.id.menu_broadcast, R.id.news_indicator_more,
			R.id.main_top_left, R.id.main_top_right, R.id.menu_friends, R.id.menu_code, R.id.menu_set,
			R.id.menu_user, R.id.personal_btn_register, R.id.personal_btn_login, R.id.personal_btn_exit, R.id.personal_btn_change,
			R.id.personal_tv_sign, R.id.personal_collect_new, R.id.personal_xiaoxi_new, R.id.personal_haoyou_new, R.id.personal_pengyouquan_new,
			R.id.personal_set_new, R.id.personal_set_tv, R.id.personal_code_tv })
	public void onClick(View v) {
		switch (v.getId()) {
		// This activity finishes here. When the user comes back from the more-tabs screen, a new
		// instance restores the tab through the "location" extra or QuadatorConstant.newslocation.
		case R.id.news_indicator_more:
			// 更多界面
			startActivity(new Intent(NewsMainActivity.this,
					NewsMoreTabPageActivity.class));
			finish();
			break;
		case R.id.menu_search:
			// 搜索界面
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case R.id.menu_news:
			// 新闻界面
			slidingLayout.close();
			break;
		case R.id.menu_shop:
			// 商铺界面
			startActivity(new Intent(this, ShopActivity.class));
			break;
		case R.id.menu_broadcast:
			// 朋友圈
			startActivity(new Intent(this, BroadCastActivity.class));
			break;

		case R.id.menu_friends:
			// 好友邀请
			if (ctuserid != 0) {
				startActivity(new Intent(this, CaptureActivity.class));
			} else {
				Toast.makeText(this, "请先登录！", Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;

		case R.id.menu_user:
			startActivity(new Intent(this, PersonalCenterActivity.class));
			break;
		case R.id.main_top_left:
			// isOpen follows OnLeftSliderLayoutStateChanged, so this button toggles the slider.
			if(isOpen){
				slidingLayout.close();
			}else{
				slidingLayout.open();
			}
			break;
		case R.id.main_top_right:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		//个人设置点击事件
		case R.id.personal_btn_register:
			intent.setClass(mContext, RegisterActivity.class);
			startActivity(intent);
			break;
		// 登陆点击事件
		case R.id.personal_btn_login:
			intent.setClass(mContext, LoginActivity.class);
			startActivity(intent);
			break;
		// 退出点击事件
		case R.id.personal_btn_exit:
			logoffDialog();
			// This local Intent shadows the shared intent field, so the field keeps its last
			// class.
			Intent intent=new Intent();	
			intent.setAction("com.quadator.taishan.newmessage");	
		
			intent.putExtra("badgeview1", 0);
		
			sendBroadcast(intent);						
			break;
		case R.id.personal_btn_change:
			if (dzuserid != 0) {
				startActivity(new Intent(mContext,
						EditPersonalMessageActivity.class));
			}
			break;
		case R.id.personal_tv_sign:
			TextView tv = (TextView) v;
			// The label text doubles as the signed-in state, set from "state" in initSliderMenu and
			// after a sign. Changing either string breaks this check.
			if (tv.getText().toString().equals("签到页面")) {
				startActivity(new Intent(mContext, TimeLineActivity.class));
			} else {
				sign();
			}
			break;
		case R.id.personal_collect_new:
			if (uid == 0) {
				Toast.makeText(this,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, MyCollectActivity.class));
			}
			break;
		case R.id.personal_xiaoxi_new:
			if (uid == 0) {
				Toast.makeText(this,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, AllMessageActivity.class));
			}
			break;
		case R.id.personal_haoyou_new:
			if (uid == 0) {
				Toast.makeText(this,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				startActivity(new Intent(this, FriendsActivity.class));
			}
			break;
		// The tap passes on uid, then the "dzuserid" preference is read again before the
		// friend-circle screen opens.
		case R.id.personal_pengyouquan_new:
			if (uid == 0) {
				Toast.makeText(this,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			} else {
				sp = getSharedPreferences("usermsg",
						MODE_PRIVATE);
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
				Toast.makeText(this,
						getString(R.string.groupactivity_textview001),
						Toast.LENGTH_LONG).show();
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

		default:
			break;
		}
	}

	/**
	 * 用户登录时加载数据
	 */
	private void initUserData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userid", ctuserid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCategory,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// 请求失败侯，删除CategoryLoginSave、CategoryLoginOther数据表中的内容
						try {
							dbUtils.dropTable(CategoryLoginSave.class);
							dbUtils.dropTable(CategoryLoginOther.class);
							initDefaultData();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {// 处理请求回来数据结果，
							dbUtils.dropTable(CategoryLoginSave.class);
							dbUtils.dropTable(CategoryLoginOther.class);
							jsonObj = new JSONObject(responseInfo.result);
							result = jsonObj.getString("result");
							if (!"failed".equals(result)) {
								JSONObject dataObject = jsonObj
										.getJSONObject("data");
								JSONArray save = dataObject.getJSONArray("save");
								JSONArray other = dataObject
										.getJSONArray("other");

								// Each "other" entry becomes a CategoryLoginOther row and each
								// "save" entry a CategoryLoginSave row, keeping only catid and
								// catname.
								for (int i = 0; i < other.length(); i++) {
									JSONObject object = (JSONObject) other
											.get(i);
									CategoryLoginOther categoryOther = new CategoryLoginOther();
									categoryOther.setCatid(object.getInt("catid"));
									categoryOther.setCatname(object
											.getString("catname"));
									dbUtils.save(categoryOther);
								}

								for (int i = 0; i < save.length(); i++) {
									JSONObject object = (JSONObject) save
											.get(i);
									CategoryLoginSave categorySave = new CategoryLoginSave();
									categorySave.setCatid(object.getInt("catid"));
									categorySave.setCatname(object
											.getString("catname"));
									dbUtils.save(categorySave);
								}
								// The user is kept with at least one tab. For example, save=[] and
								// other=[{5,A},{7,B}] moves the row DbUtils.findFirst returns into
								// CategoryLoginSave and deletes it from CategoryLoginOther,
								// leaving one tab and one remaining other category.
								if (save.length() == 0 && other.length() > 0) {
									CategoryLoginOther categoryLoginOther = dbUtils
											.findFirst(CategoryLoginOther.class);
									CategoryLoginSave categoryLoginSave = new CategoryLoginSave();
									categoryLoginSave.setCatid(categoryLoginOther
											.getCatid());
									categoryLoginSave
											.setCatname(categoryLoginOther
													.getCatname());
									dbUtils.save(categoryLoginSave);
									dbUtils.delete(categoryLoginOther);
								}

							} else {
								Toast.makeText(NewsMainActivity.this, msg_fail,
										Toast.LENGTH_SHORT).show();
							}
							// Tabs always come from the table, not from the JSON, so a "failed"
							// result still refreshes the adapter from whatever the table holds.
							indicatorLoginlist = dbUtils.findAll(Selector
									.from(CategoryLoginSave.class));
							adapter.setLoginIndicator(indicatorLoginlist);
							adapter.notifyDataSetChanged();
							indicator.notifyDataSetChanged();
							initData();
						} catch (Exception e) {
							Toast.makeText(NewsMainActivity.this, msg_fail,
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	/**
	 * 没有登录时加载的数据
	 */
	private void initDefaultData() {

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllCategory,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NewsMainActivity.this, msg_fail,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// CategoryAll is rebuilt from every reply, while CategoryUser
							// persists, which keeps the user's chosen tabs across loads.
							dbUtils.dropTable(CategoryAll.class);
							// 解析json数据
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							String result = jsonObj.getString("result");
							if (!"failed".equals(result)) {
								JSONArray jsonObjs = jsonObj
										.getJSONArray("data");
								for (int i = 0; i < jsonObjs.length(); i++) {
									JSONObject object = (JSONObject) jsonObjs
											.get(i);
									CategoryAll categoryAll = new CategoryAll();
									categoryAll
											.setCatid(object.getInt("catid"));
									categoryAll.setCatname(object
											.getString("catname"));
									dbUtils.save(categoryAll);
								}
								List<CategoryAll> listCategoryAll = dbUtils
										.findAll(CategoryAll.class);
								List<CategoryUser> listCategoryUser = dbUtils
										.findAll(CategoryUser.class);
								// On the first load every server category is moved into
								// CategoryUser. On later loads the two tables are matched by
								// catname, not catid. For example, server [A,B,C] with user tabs
								// [A,D] deletes D from CategoryUser and A from CategoryAll,
								// leaving tabs [A] and choices [B,C].
								if (listCategoryUser == null
										|| listCategoryUser.size() == 0) {
									for (int i = 0; i < listCategoryAll.size(); i++) {
										CategoryUser categoryUser = new CategoryUser();
										categoryUser.setCatid(listCategoryAll
												.get(i).getCatid());
										categoryUser.setCatname(listCategoryAll
												.get(i).getCatname());
										dbUtils.save(categoryUser);
										dbUtils.delete(listCategoryAll.get(i));
									}
								} else {
									for (CategoryUser cu : listCategoryUser) {
										CategoryAll cat = dbUtils
												.findFirst(Selector.from(
														CategoryAll.class)
														.where("catname", "=",
																cu.getCatname()));
										if (cat == null) {
											dbUtils.delete(cu);
										} else {
											dbUtils.delete(cat);
										}
									}
								}
							} else {
								Toast.makeText(NewsMainActivity.this, msg_fail,
										Toast.LENGTH_SHORT).show();
							}
							indicatorlist = dbUtils.findAll(Selector
									.from(CategoryUser.class));
							adapter.setIndicator(indicatorlist);
							adapter.notifyDataSetChanged();
							indicator.notifyDataSetChanged();
							initData();
						} catch (Exception e) {
							Toast.makeText(NewsMainActivity.this, msg_fail,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Serves one NewsItemFragment per category. indicatorlist wins over indicatorLoginlist
	 * whenever both are set, and both setters call notifyDataSetChanged themselves.
	 */
	class TabPageIndicatorAdapter extends FragmentStatePagerAdapter {
		private List<CategoryUser> indicatorlist;
		private List<CategoryLoginSave> indicatorLoginlist;

		public void setLoginIndicator(
				List<CategoryLoginSave> indicatorLoginlist) {
			this.indicatorLoginlist = indicatorLoginlist;
			notifyDataSetChanged();
		}

		public void setIndicator(List<CategoryUser> indicatorlist) {
			this.indicatorlist = indicatorlist;
			notifyDataSetChanged();
		}

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * A new fragment is built for each page request, and the category id travels in the "arg"
		 * argument. When neither list is set the arguments stay empty.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new NewsItemFragment();
			Bundle args = new Bundle();
			if (indicatorlist != null) {
				args.putInt("arg", indicatorlist.get(position).getCatid());
			} else if (indicatorLoginlist != null) {
				args.putInt("arg", indicatorLoginlist.get(position).getCatid());
			}
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			return super.instantiateItem(container, position);
		}

		/**
		 * After the base class removes the page, the fragment is also queued for detach in the
		 * activity's transaction field. A new transaction is begun if the field is null.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
			if (fragmentTransaction == null) {
				fragmentTransaction = fragmentManager.beginTransaction();
			}
			fragmentTransaction.detach((Fragment) object);
		}

		/**
		 * The modulo keeps the index in range, for example position 5 with 4 categories returns
		 * the title at index 1.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			if (indicatorlist != null) {
				return indicatorlist.get(position
						% indicatorlist.size()).getCatname();
			} else if (indicatorLoginlist != null) {
				return indicatorLoginlist.get(position
						% indicatorLoginlist.size()).getCatname();
			} else {
				return null;
			}

		}

		/**
		 * The tab count follows the same precedence as getItem. It is 0 before any list arrives.
		 */
		@Override
		public int getCount() {
			if (indicatorlist != null) {
				return indicatorlist.size();
			} else if (indicatorLoginlist != null) {
				return indicatorLoginlist.size();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Keeps isOpen in step with the slider, which both the menu button toggle and the intercept
	 * check rely on.
	 */
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		isOpen = bIsOpen;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.removeAll(Collections.singleton(this));
		ShareSDK.stopSDK(this);
	}

	/**
	 * ACTION_DOWN records the start x. On ACTION_MOVE, a leftward drag of more than 20 px with the
	 * slider closed returns false, so the pager scrolls. A rightward drag of more than 20 px on
	 * tab 0 returns true, so the slider opens. From start 100, a move to 130 on tab 0 gives 30 and
	 * true, and a move to 70 while closed gives -30 and false. Smaller moves and other actions
	 * keep the previous value.
	 */
	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startx = (int) ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			endx = (int) ev.getX();
			if (!isOpen && endx - startx < -20) {
				interceptTouch=false;
				break;
			}
			if (nowlocation == 0 && endx - startx > 20) {
				interceptTouch = true;
			}
			break;
		}
		return interceptTouch;
	}
	/**
	 * Back is consumed in both branches. A second press within 2000 ms of the toast, for example
	 * 1500 ms later, clears the stored ids and username unless "isAutoLogin" is true, then
	 * finishes every activity in app.activitys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				boolean isAutoLogin = sp.getBoolean("isAutoLogin", false);
				if (!isAutoLogin) {
					editor.putInt("ctuserid", 0);
					editor.putInt("dzuserid", 0);
					editor.putString("username", "");
					editor.commit();
				}
				ArrayList<Activity> activitys = app.activitys;
				for (Activity activity : activitys) {
					activity.finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume() {
		// Login and logout happen in other activities, so the login state is re-read on every
		// resume. initSliderMenu must run before initIntegral, because initIntegral posts the uid field
		// that initSliderMenu sets.
		super.onResume();
        ctuserid=sp.getInt("ctuserid", 0);
		 StatService.onResume(this);
		 registerMessageReceiver(this);
		 requestMessage();
	        initSliderMenu();
	        reSet();
	        getAllAd();
	        initIntegral();
	        initBottomClickListener();
	}

	/**
	 * Pairs with registerMessageReceiver in onResume. receiver is null when the user was signed
	 * out at resume, hence the null check, and resetting it stops a second unregister.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * ifsign is asynchronous, so the label below reflects the "state" stored by an earlier check
	 * or sign. The fresh value shows on the next call. A new GridViewAdapter is built on each
	 * call, and it reads the count copied here.
	 */
	private void initSliderMenu() {
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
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
			HashMap<String, Object> lHashMap = new HashMap<String, Object>();
			lHashMap.put("item_image", drawables[i]);
			lHashMap.put("item_name", items[i]);
			data.add(lHashMap);
		}
		count = CustomView.count;
		gridAdapter = new GridViewAdapter(this);
		person_gridview.setAdapter(gridAdapter);
	}

	/**
	 * Posts uid and shows the returned data as the credits text. A "failed" result leaves the text
	 * as it was, and a network failure shows a toast.
	 */
	private void initIntegral() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCredits,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						BaseHelper.shortToast(mContext, "网络错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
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
    /*
     * 检查用户是否已经签到
     */
	private void ifsign() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.ifsign, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						BaseHelper.shortToast(mContext, "网络错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							String result = jsonObject.getString("result");
							if (!"failed".equals(result)) {
								String data = jsonObject.getString("data");
								// 返回0，没签过；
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
	 * The thread only reads the preferences and starts the request. The count follows the same
	 * rule as getCount: a RequestInfo with a non-null type counts 1, and one with a null type
	 * counts 1 when msgsize is non-zero. For example, [type x], [null, msgsize 0], [null, msgsize
	 * 4] gives 2, which is broadcast as "badgeview1".
	 */
	private void requestMessage() {
				new Thread() {
					public void run() {
		try{
		sp =getSharedPreferences("usermsg", Activity.MODE_PRIVATE);
		String uid = sp.getInt("dzuserid", 0) + "";
		// dzuserid is converted to a string, so a signed-out user shows up as "0" and no request
		// is made.
		if(!uid.equals("")&&!uid.equals("0")){
			RequestParams params = new RequestParams();
			final HttpUtils http=new HttpUtils();
			params.addBodyParameter("uid", uid + "");
			params.addBodyParameter("currPage", "1");
			params.addBodyParameter("pageSize", "100");
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params, new RequestCallBack<String>() {
						@Override
							public void onFailure(HttpException arg0, String arg1) {}
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try{	String result = new JSONObject(responseInfo.result).getString("result");
							if("successful".equals(result)){
								GetRequestInfo getMessage = 
								GsonUtil.GsonToObject(responseInfo.result,GetRequestInfo.class);
								List<RequestInfo> infos = getMessage.getData();
								if (infos != null) {
									count=0;
									for (RequestInfo info : getMessage.getData()) {
										if(info.getType()!=null){
											count++;		
										}else{
											if(info.getMsgsize()!=0){
												count++;	
											}		
										 }
									}			
									Intent intent=new Intent();	
									intent.setAction("com.quadator.taishan.newmessage");	
								
									intent.putExtra("badgeview1", count);
								
									sendBroadcast(intent);		
								}				
							}else{
								Intent intent=new Intent();	
								intent.setAction("com.quadator.taishan.newmessage");		
								intent.putExtra("badgeview1", 0);								
								sendBroadcast(intent);								}}catch (Exception e) {}
							}					});}} catch (Exception e) {
								e.printStackTrace();}
					}
				}.start();
			}
	/**
	 * Switches the personal panel between the logged-in and logged-out views by dzuserid. For
	 * example, dzuserid=42 loads the avatar from QuadatorConstant.photo + "?size=big&uid=42".
	 */
	private void reSet() {
		BitmapUtils bitmap = app.bitmap;
		dzuserid = sp.getInt("dzuserid", 0);
		String username = sp.getString("username", "");
		if (dzuserid != 0) {
			tv_integral.setVisibility(View.VISIBLE);
			tv_sign.setVisibility(View.VISIBLE);
			initIntegral();// 获取积分
			layout_login.setVisibility(View.GONE);
			layout_logined.setVisibility(View.VISIBLE);
			bitmap.display(img_photo, QuadatorConstant.photo + "?size=big&uid="
					+ dzuserid, BaseBitmapLoadCallBack.handleCallBack());
			tv_username.setText(username);
			tv_username.setVisibility(View.VISIBLE);
			// Only signed-in users start a count request here, which also creates the badges on
			// the first successful reply.
			getCount();
		} else {
			tv_integral.setVisibility(View.INVISIBLE);
			tv_sign.setVisibility(View.INVISIBLE);
			tv_username.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			layout_logined.setVisibility(View.GONE);
			tv_username.setText(username);
			img_photo.setImageResource(R.drawable.logo);
			
		}
	}
	/*
	 * 签到功能实现
	 */
	private void sign() {
		// 判断个人信息是否填写完整,完整继续
		String phone = sp.getString("phone", null);
		String realname = sp.getString("realname", null);
		if (phone != null && realname != null) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.sign, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							BaseHelper.shortToast(mContext, "网络错误");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								String result = jsonObject.getString("result");
								// Any result other than "failed" stores state 1. data "0" opens
								// the timeline, and any other value switches the label, shows a
								// toast and reloads the credits.
								if (!"failed".equals(result)) {
									editor.putInt("state", 1).commit();
									String data = jsonObject.getString("data");
									if ("0".equals(data)) {
										startActivity(new Intent(mContext,
												TimeLineActivity.class));
									} else {
										tv_sign.setText("签到页面");
										BaseHelper
												.shortToast(mContext, "签到成功");
										initIntegral();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
		}else{
			BaseHelper.shortToast(mContext, "请将个人信息填写完整");
			if (dzuserid != 0) {
				startActivity(new Intent(mContext,
						EditPersonalMessageActivity.class));
			}
		}		
	}
	/**
	 * Posts with no parameters. "data" is itself a JSON string whose "message" field holds a JSON
	 * array of Message, which Gson reads into a LinkedList. A "failed" result, an empty message or
	 * an empty list hides the ad block.
	 */
	private void getAllAd() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.getAllAd, 
				null,
				new RequestCallBack<String>() {
					
					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject=new JSONObject(responseInfo.result);
							String result=jsonObject.getString("result");
							if("failed".equals(result)){
								personal_center_ad.setVisibility(View.GONE);
							}
							else{
								String data=jsonObject.getString("data");
								JSONObject dataobject=new JSONObject(data);
								String message=dataobject.getString("message");
								Type listType = new TypeToken<LinkedList<Message>>() {
								}.getType();
								Gson gson = new Gson();
								if(message.length()>0){
									personal_center_ad.setVisibility(View.VISIBLE);
									adList = gson.fromJson(message, listType);
									if(adList.size()>0){
									// The Intent carries no extras. The clicked Message is handed
									// over through QuadatorApplication.setMessage just before the
									// start.
									final Intent intent=new Intent();
									intent.setClass(mContext, PersonalWebViewActivity.class);
									if(adList.size()>0){
										
										// Up to three ads fill the three text views in order. With
										// two ads, for example, only the first two are set and the
										// third keeps its earlier text and listener. Every
										// listener shares the one Intent and hands its own Message
										// over before starting.
										final Message ad=adList.get(0);
										personal_center_tv_ad1.setText(ad.getGtitle());
										personal_center_tv_ad1.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												QuadatorApplication.setMessage(ad);
												mContext.startActivity(intent);
											}
										});
									}
									if(adList.size()>1){
										final Message ad=adList.get(1);
										personal_center_tv_ad2.setText(ad.getGtitle());
										personal_center_tv_ad2.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												QuadatorApplication.setMessage(ad);
												mContext.startActivity(intent);
											}
										});
									}
									if(adList.size()>2){
										final Message ad=adList.get(2);
										personal_center_tv_ad3.setText(ad.getGtitle());
										personal_center_tv_ad3.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												QuadatorApplication.setMessage(ad);
												mContext.startActivity(intent);
											}
										});
									}
										
									}else{
										personal_center_ad.setVisibility(View.GONE);
									}
								}else{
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
	 * Only the positive button signs out. The negative button has a null listener, so it just
	 * dismisses the dialog.
	 */
	private void logoffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("确定注销吗？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Zeroing the ids, gender, username and state in the preferences and
						// setting uid to 0 makes panel clicks go to login. reSet then shows the
						// logged-out layout.
						editor.putInt("ctuserid", 0);
						editor.putInt("dzuserid", 0);
						editor.putInt("gender", 0);
						editor.putString("username", "");
						editor.putInt("state", 0);
						editor.commit();
						tv_sign.setText("点击签到");
						uid=0;
                     		count=0;
                     		// 徽章只在消息数请求成功后才创建
                     		if (badgeview6 != null) {
                     			badgeview6.hide(true);
                     		}
                     		if (badgeview5 != null) {
                     			badgeview5.hide();
                     		}
						reSet();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * The receiver is registered only when dzuserid is non-zero. The field keeps it so onPause can
	 * unregister it.
	 */
	private void registerMessageReceiver(Context context) {
		dzuserid = sp.getInt("dzuserid", 0);
		if (dzuserid != 0) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.quadator.taishan.newmessage");
			receiver = new MyBroadcastReceiver();
			context.registerReceiver(receiver, filter);
		}
	}
	/**
	 * Shows the broadcast count on both badges, capped at two digits: 150 becomes "99+" and 7
	 * shows as "7". Zero hides them. Exceptions are caught and printed.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
			// Stores the count in the static field before refreshing, so later GridViewAdapter
			// cells read the same value.
			count = intent.getIntExtra("badgeview1", 0);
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
    /**
     * Same count as requestMessage, run on the calling thread. It broadcasts the count and then
     * sets the badges on btn_menu and personal_xiaoxi_tv, attaching them on the first reply.
     */
    public void getCount() {
		String uid = sp.getInt("dzuserid", 0)+"";
		if(!uid.equals("")&&!uid.equals("0")){
		RequestParams params = new RequestParams();
		HttpUtils http=new HttpUtils();
		params.addBodyParameter("uid", uid + "");
		params.addBodyParameter("currPage", "1");
		params.addBodyParameter("pageSize", "100");
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params, new RequestCallBack<String>() {
					@Override
						public void onFailure(HttpException arg0, String arg1) {}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Only a "successful" result updates anything. Parse errors and network
						// failures are swallowed silently.
						try{	String result = new JSONObject(responseInfo.result).getString("result");
						if("successful".equals(result)){
							GetRequestInfo getMessage = 
							GsonUtil.GsonToObject(responseInfo.result,GetRequestInfo.class);
							List<RequestInfo> infos = getMessage.getData();
							if (infos != null) {
								count=0;
								for (RequestInfo info : getMessage.getData()) {
									if(info.getType()!=null){
										count++;		
									}else{
										if(info.getMsgsize()!=0){
											count++;	
										}		
									 }
								}			
								Intent intent=new Intent();	
								intent.setAction("com.quadator.taishan.newmessage");	
								intent.putExtra("badgeview1", count);				
								sendBroadcast(intent);
								
								// The badges exist only after the first successful response here, and
								// the logoff dialog relies on that.
								if (badgeview6 == null) {
									badgeview6 = new BadgeView(mContext, btn_menu);
									badgeview6.setBadgeMargin(10, 10);
								}
								if (badgeview5 == null) {
									badgeview5 = new BadgeView(mContext, personal_xiaoxi_tv);
									badgeview5.setBadgeMargin(2, 0);
								}
								// dzuserid is read again when the reply arrives, so a sign-out
								// between request and reply hides the badges instead of showing
								// the count.
								int uid = sp.getInt("dzuserid", 0);
								if(uid != 0){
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
								}else{
									badgeview6.hide();
									badgeview5.hide();
								}
							}				
						}}catch (Exception e) {}
					}});
		}}
	/**
	 * A static nested adapter, so it reads only the static items, drawables and count, plus the
	 * preferences through its own Context. getItem and getItemId both return the position.
	 */
	private static class GridViewAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public GridViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		/**
		 * The cell count is items.length, so an empty items array shows an empty grid.
		 */
		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each new cell inflates grid_item once and keeps its views and a BadgeView on "btn" in a
		 * ViewHolder tag. Recycled cells reuse the holder. Only position 3 shows the count badge,
		 * capped at "99+", and only while dzuserid is non-zero.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_item, null);
				holder = new ViewHolder();
				holder.item_image = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
				holder.btn = convertView.findViewById(R.id.btn);
				holder.badge = new BadgeView(mContext, holder.btn);
				holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item_name.setText(items[position]);
			holder.item_image.setBackgroundResource(drawables[position]);
			SharedPreferences sp = mContext.getSharedPreferences("usermsg",
					MODE_PRIVATE);
			int uid = sp.getInt("dzuserid", 0);
			if(uid != 0){
			if (position == 3) {
				if (count != 0) {
					// 设置徽章所显示的内容：
					if (count > 99) {
						holder.badge.setText("99+");
					} else {
						holder.badge.setText(count + "");
					}
					holder.badge.show();

				} else {
					holder.badge.hide();
				}
			}}else{
				if (position == 3) {
					holder.badge.hide();
				}
			}
			return convertView;

		}

		/**
		 * Holds one cell's views so recycled cells skip findViewById, and keeps the BadgeView tied
		 * to that cell's btn.
		 */
		static class ViewHolder {
			ImageView item_image;
			TextView item_name;
			View btn;
			BadgeView badge;
		}
	}
}
