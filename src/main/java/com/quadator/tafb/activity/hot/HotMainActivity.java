/*
 * Runs the hot-content home screen: a left slider menu holding a personal panel, a bottom tab bar,
 * a fragment list and a tab pager, with login-dependent badges, points, sign-in and ads. onCreate
 * injects views and wires listeners. onResume reloads everything from the "usermsg" preferences
 * and fires asynchronous POSTs whose callbacks update views and write back to those preferences.
 * Unread counts flow from getCount or requestMessage, through the static count field and a
 * "com.quadator.taishan.newmessage" broadcast, to MyBroadcastReceiver, which redraws two badge
 * views. Login state lives in the dzuserid and ctuserid preferences, where 0 means logged out;
 * logoffDialog and the double-back exit reset them.
 */
package com.quadator.tafb.activity.hot;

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
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.news.NewsMoreTabPageActivity;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the slider listener so the slider layout reports its open state and asks whether to
 * intercept touches; it is registered in onCreate and again in initSliderMenu.
 */
public class HotMainActivity extends FragmentActivity implements LeftSliderLayout.OnLeftSliderLayoutStateListener{
	@ViewInject(R.id.main_top_right1)
	ImageView btn_more;
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;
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
	@ViewInject(R.id.menu_set)
	LinearLayout layout_set;
	@ViewInject(R.id.menu_search)
	LinearLayout layout_search;
	@ViewInject(R.id.menu_code)
	LinearLayout layout_code;
	@ViewInject(R.id.personal_image_photo)
	ImageView img_photo;
	@ViewInject(R.id.personal_tv_name)
	TextView tv_username;
	@ViewInject(R.id.personal_tv_integral)
	TextView tv_integral;
	@ViewInject(R.id.personal_layout_login)
	RelativeLayout layout_login;
	@ViewInject(R.id.personal_btn_change)
	Button btn_change;
	@ViewInject(R.id.personal_layout_logined)
	RelativeLayout layout_logined;
	private Context mContext;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	@ViewInject(R.id.news_SH)
	LeftSliderLayout slidingLayout;
	@ViewInject(R.id.news_pager)
	ViewPager pager;
	private List<CategoryUser> indicatorlist;
	private List<CategoryLoginSave> indicatorLoginlist;
	private TabPageIndicatorAdapter adapter;
	@ViewInject(R.id.main_top_layout)
	LinearLayout main_top_layout;
	@ViewInject(R.id.main_top_middle_img)
	ImageView main_top_middle_img;
	// 模拟开始的X坐标
	private int startx;
	/**
	 * X coordinate of the latest ACTION_MOVE, compared with startx in
	 * OnLeftSliderLayoutInterceptTouch.
	 */
	private int endx;
	// 标示菜单是否被打开
	private boolean interceptTouch;
	/**
	 * Kept in step with the slider by OnLeftSliderLayoutStateChanged; the top buttons read it to
	 * choose between open and close.
	 */
	private boolean isOpen;
	/**
	 * Read by the intercept check, which captures a rightward swipe only while this is 0.
	 */
	private int nowlocation;
	/**
	 * Copy of the dzuserid preference taken in initSliderMenu; 0 means logged out and gates the
	 * personal-panel entries and the grid.
	 */
	private int uid;
	public BadgeView badgeview5;
	public BadgeView badgeview6;
	/**
	 * Current registration for the new-message broadcast; set by registerMessageReceiver and
	 * cleared in onPause so it is unregistered once.
	 */
	private MyBroadcastReceiver receiver;
	@ViewInject(R.id.personal_btn_exit)
	Button btn_exit;
	@ViewInject(R.id.personal_btn_login)
	Button btn_login;
	@ViewInject(R.id.personal_btn_register)
	Button btn_register;
	/**
	 * Editor over the "usermsg" preferences; reassigned together with sp in initSliderMenu and
	 * used from network callbacks to store the sign state.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;
	private QuadatorApplication app;
	private DbUtils dbUtils;
	/**
	 * Copy of the ctuserid preference from onCreate and onResume; only the scanner entry in the
	 * slider menu checks it.
	 */
	private int ctuserid;
	/**
	 * Copy of the dzuserid preference refreshed by reSet and registerMessageReceiver; it chooses
	 * the logged-in panel and gates profile editing and the incomplete-profile redirect in sign.
	 */
	private int dzuserid;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
	 * the first press show the hint.
	 */
	private long exitTime = 0;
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
	@ViewInject(R.id.personal_xiaoxi_tv)
	TextView personal_xiaoxi_tv;
	@ViewInject(R.id.personal_gridview)
	GridView person_gridview;
	/**
	 * One Intent reused for several launches by calling setClass before each startActivity.
	 */
	private Intent i = new Intent();
	private GridViewAdapter gridAdapter;
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	@ViewInject(R.id.personal_tv_sign)
	TextView tv_sign;
	@ViewInject(R.id.main_top_layout1)
	LinearLayout main_top_layout1;
	/**
	 * Labels for the grid cells; the adapter reports items.length cells and reads drawables at the
	 * same index, so drawables needs at least as many entries.
	 */
	private static String[] items = new String[] {};
	private static int[] drawables = { R.drawable.personal_collect,
			R.drawable.personal_set,R.drawable.img_xiaoxi, R.drawable.img_haoyou,
			R.drawable.img_yonghu,R.drawable.personal_myorder_bg, };
	BadgeView badgeview;
	/**
	 * Unread count shared by all instances and read by the static GridViewAdapter; written by
	 * getCount, requestMessage and MyBroadcastReceiver.
	 */
	private static int count=0;
	/**
	 * Ads parsed in getAllAd; the first three entries fill the three ad text slots.
	 */
	private LinkedList<Message> adList;
	private String msg_fail="获取数据失败";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot);
		// ViewUtils.inject needs the layout inflated by setContentView first, since it looks up
		// every @ViewInject id and binds the @OnClick handler in that view tree.
		ViewUtils.inject(this);
		ShareSDK.initSDK(this);
		mContext = this;
		
		app = (QuadatorApplication) this.getApplication();
		// Registering here lets onKeyDown finish this activity together with the others when the
		// user exits.
		app.activitys.add(this);
		initBottomClickListener();
		cusview.setBackGroundDrawable(6);
		
		dbUtils = app.db;
		// sp and editor must be set before getCount at the end of onCreate, which reads dzuserid
		// from them.
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		ctuserid=sp.getInt("ctuserid", 0);
		main_top_layout.setVisibility(View.GONE);
		main_top_right.setVisibility(View.GONE);
		main_top_middle_img.setImageResource(R.drawable.top_hot);
		btn_more.setImageResource(R.drawable.logo);
		slidingLayout.setOnLeftSliderLayoutListener(this);
		slidingLayout.enableSlide(true);
		fragmentManager = getSupportFragmentManager();
		// The pager adapter starts with no category list, so it reports 0 pages; the visible list
		// is the HotItemFragment added to hot_list below, whose transaction stays in the
		// fragmentTransaction field that the adapter's destroyItem also uses.
		adapter = new TabPageIndicatorAdapter(fragmentManager);
		pager.setAdapter(adapter);
		fragmentTransaction = fragmentManager.beginTransaction();
		HotItemFragment fragment=new HotItemFragment();
		fragmentTransaction.add(R.id.hot_list, fragment);
		fragmentTransaction.commit();
		initSliderMenu();
		person_gridview.setFocusable(false);
		// Each grid position opens a fixed screen when uid is non-zero; with uid 0 any tap shows
		// the login prompt and goes to login instead.
		person_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(uid==0){
					Toast.makeText(mContext, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
					BaseHelper.goLogin(mContext);
				}else{
				    switch (position) {
				    case 0:
					i.setClass(mContext, MyCollectActivity.class);
					startActivity(i);
					break;
				    case 1:
					i.setClass(mContext, OtherPlatformActivity.class);
					startActivity(i);
					break;
				    case 2:
					i.setClass(mContext, AllMessageActivity.class);
					startActivity(i);
					break;
				    case 3:
					i.setClass(mContext, FriendsActivity.class);
					startActivity(i);
					break;
				    case 4:
					// Position 4 rereads dzuserid into a local that shadows the uid field, so it
					// follows the preference as stored now rather than the copy from
					// initSliderMenu.
					sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
					int uid = sp.getInt("dzuserid", 0);
					// 未登录则跳转到登录界面
					if (uid == 0) {
						BaseHelper.goLogin(mContext);
					}else{
					    i.setClass(mContext, BroadCastActivity.class);
					    startActivity(i);
					}
					break;
				    case 5:
					i.setClass(mContext, ShoppingCartActivity.class);
					startActivity(i);
					break;
				    case 6:
						i.setClass(mContext, MyBBSActivity.class);
						startActivity(i);
						break;
				    default:
					break;
				    }
				}
			}
		});
		// Fetches the unread count now; onResume refreshes it again through requestMessage and
		// reSet.
		getCount();
	}

	// 底部tab点击监听
		private void initBottomClickListener() {
			// Binds the bottom tab buttons; btn1, btn2, btn4 and btn5 go through removeCustomView,
			// and btn6's listener has an empty body, so tapping it keeps this screen as it is.
			// onResume calls this method again, replacing the same listeners.
			cusview.btn6.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					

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
					removeCustomView(CitySearchActivity.class);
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
		/**
		 * Finishing right after starting the target means tab switches replace this activity
		 * instead of stacking copies on the back stack.
		 */
		private void removeCustomView(Class clazz) {
			startActivity(new Intent(this, clazz));
			finish();
		}
	@OnClick(value = { R.id.news_indicator_more, R.id.menu_search,
			R.id.menu_news, R.id.menu_shop, R.id.menu_broadcast,
			R.id.menu_friends, R.id.menu_user, R.id.personal_btn_register,
			R.id.personal_btn_login, R.id.main_top_left,R.id.main_top_right1,
			R.id.personal_btn_exit, R.id.personal_btn_change,
			R.id.personal_collect_new, R.id.personal_xiaoxi_new,
			R.id.personal_haoyou_new, R.id.personal_pengyouquan_new,
			R.id.personal_set_new, R.id.personal_set_tv,R.id.personal_tv_sign,
			R.id.personal_code_tv})
	public void onClick(View v) {
		// Handles every id listed in @OnClick; the login-only entries check uid, the dzuserid
		// copy, while the scanner entry checks ctuserid.
		switch (v.getId()) {
		case R.id.menu_search:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case R.id.menu_news:
			slidingLayout.close();
			break;
		case R.id.menu_shop:
			startActivity(new Intent(this, ShopActivity.class));
			break;
		case R.id.menu_broadcast:
			startActivity(new Intent(this, BroadCastActivity.class));
			break;
		case R.id.menu_friends:
			// menu_friends opens the scanner only when ctuserid is set; otherwise it prompts and
			// opens LoginActivity directly.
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
		case R.id.personal_btn_register:
			i.setClass(mContext, RegisterActivity.class);
			startActivity(i);
			break;
		case R.id.personal_btn_login:
			i.setClass(mContext, LoginActivity.class);
			startActivity(i);
			break;
		case R.id.personal_btn_exit:
			// logoffDialog returns as soon as the dialog is shown, so the zero-count broadcast
			// below goes out before, and regardless of, the user's choice.
			logoffDialog();
			Intent intent = new Intent();
			intent.setAction("com.quadator.taishan.newmessage");
			intent.putExtra("badgeview1", 0);
			sendBroadcast(intent);
			break;
		case R.id.personal_btn_change:
			// Profile editing is skipped with no message when dzuserid is 0.
			if (dzuserid != 0) {
				startActivity(new Intent(mContext, EditPersonalMessageActivity.class));
			}
			break;
		case R.id.personal_tv_sign:
			// The label text doubles as the signed-in state. "签到页面" is set when the "state"
			// preference is 1. Changing this wording also requires changing initSliderMenu, sign and
			// logoffDialog.
			if(((TextView)v).getText().toString().equals("签到页面")){
				startActivity(new Intent(mContext, TimeLineActivity.class));
			}else{
				sign();
			}
			break;
		case R.id.personal_collect_new:
			if(uid==0){
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			}else{
				startActivity(new Intent(this, MyCollectActivity.class));
			}
			break;
		case R.id.personal_xiaoxi_new:
			if(uid==0){
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			}else{
				startActivity(new Intent(this, AllMessageActivity.class));
			}
			break;
		case R.id.personal_haoyou_new:
			if(uid==0){
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			}else{
				startActivity(new Intent(this, FriendsActivity.class));
			}
			break;
		case R.id.personal_pengyouquan_new:
			if(uid==0){
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			}else{
				// Checks the uid field first, then rereads dzuserid from the preferences, so both
				// must be non-zero to reach BroadCastActivity.
				sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
				int uid = sp.getInt("dzuserid", 0);
				// 未登录则跳转到登录界面
				if (uid == 0) {
					BaseHelper.goLogin(this);
				}else{
				    startActivity(new Intent(this, BroadCastActivity.class));
				}
			}
			break;
		case R.id.personal_set_new:
			if(uid==0){
				Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
				BaseHelper.goLogin(this);
			}else{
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
			// isOpen mirrors the slider state through OnLeftSliderLayoutStateChanged, so this
			// toggles open and closed.
			if (isOpen) {
				slidingLayout.close();
			} else {
				slidingLayout.open();
			}
			break;
		case R.id.main_top_right1:
			// Same toggle as main_top_left, so the right-hand image also opens and closes the
			// slider.
			if (isOpen) {
				slidingLayout.close();
			} else {
				slidingLayout.open();
			}
			break;
		case R.id.news_indicator_more:
			// Finishes after starting, so going back from the more-tabs screen does not return
			// here.
			startActivity(new Intent(this,NewsMoreTabPageActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Called by the slider whenever it opens or closes; keeping isOpen current lets the top
	 * buttons and the intercept check use it.
	 */
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		isOpen = bIsOpen;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
	}
	/**
	 * Decides from horizontal movement whether the slider takes the gesture: ACTION_DOWN records
	 * startx and each ACTION_MOVE compares the new X with it. Example: start 100 and move to 130
	 * gives +30, more than 20, so with nowlocation 0 it returns true; moving to 70 with the menu
	 * closed gives -30 and returns false. Moves within 20 pixels and other actions leave
	 * interceptTouch as it was, since the flag is a field and is not reset per gesture.
	 */
	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 获取开始的X坐标
			startx = (int) ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			endx = (int) ev.getX();
			if (!isOpen && endx - startx < -20) {
				interceptTouch = false;
				break;
			}
			if (nowlocation == 0) {
				if (endx - startx > 20) {
					interceptTouch = true;
					break;
				}
			}
			break;
		}
		return interceptTouch;
	}
	/**
	 * Back needs two presses within 2000 ms to exit. Example: with exitTime 0, a press at time
	 * 10000 gives 10000, over 2000, so the hint shows and exitTime becomes 10000; a press at 11500
	 * gives 1500 and exits. Only back ACTION_DOWN events are consumed here; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			flag = true;
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Without auto login, the saved ids and name are reset so the next launch starts
				// logged out; then every activity registered in app.activitys is finished, this
				// one included.
				boolean isAutoLogin = sp.getBoolean("isAutoLogin", false);
				if (!isAutoLogin) {// 如果不需要自动登录则退出程序的时候回复未注册的状态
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
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	/**
	 * Reloads all login-dependent state each time the screen returns, since login, logoff or
	 * profile edits in other activities change the "usermsg" preferences. The receiver is
	 * registered before the count requests start, and initSliderMenu runs before initIntegral so
	 * the uid it posts is current.
	 */
	@Override
	public void onResume() {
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

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Unregisters the receiver created in onResume and clears the field, so a pause with no
		// registration, as when logged out, does not try to unregister.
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
	 * Refreshes the slider header from the preferences: uid, the sign label and the grid adapter.
	 */
	private void initSliderMenu() {
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		uid = sp.getInt("dzuserid", 0);
		slidingLayout.setOnLeftSliderLayoutListener(this); 
		slidingLayout.enableSlide(true);
		ifsign();
		// ifsign answers asynchronously, so this label reflects the "state" value stored by an
		// earlier response, sign or logoff; a changed value shows on the next call.
		if(sp.getInt("state", 0)==1){
			tv_sign.setText("签到页面");
		}else{
			tv_sign.setText("点击签到");
		}
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("item_image", drawables[i]);
			map.put("item_name", items[i]);
			data.add(map);
		}
		// A new adapter is set on each call, which makes the grid redraw its cells and reread
		// count and dzuserid in getView.
		gridAdapter = new GridViewAdapter(this);
		person_gridview.setAdapter(gridAdapter);
	}
	
	/**
	 * Posts uid to the credits endpoint and, unless result is "failed", shows the returned data
	 * after a "积分:" prefix; data "120" shows "积分:120". Missing keys or bad JSON are caught and
	 * printed, leaving the text unchanged.
	 */
	private void initIntegral() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCredits,params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error,String msg) {
				BaseHelper.shortToast(mContext, "网络错误");
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject;
				try {
					jsonObject= new JSONObject(responseInfo.result);
					String result=jsonObject.getString("result");
					if("failed".equals(result)){
						return;
					}else{
						String data=jsonObject.getString("data");
						tv_integral.setText("积分:"+data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Caches the sign state: data "0" stores 0 and anything else stores 1. initSliderMenu reads the
	 * cached value for the label.
	 */
	private void ifsign() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.ifsign,params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error,String msg) {
				BaseHelper.shortToast(mContext, "网络错误");
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject;
				try {
					jsonObject= new JSONObject(responseInfo.result);
					String result=jsonObject.getString("result");
					// A "failed" result leaves the stored state as it was.
					if("failed".equals(result)){
						return;
					}else{
						String data=jsonObject.getString("data");
						if("0".equals(data)){
							editor.putInt("state", 0).commit();
						}else{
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
	 * Static, so it reaches the activity only through the context passed in; it reads the static
	 * items, drawables and count fields directly. getItem and getItemId both return the position.
	 */
	private static class GridViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;
		public GridViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.mContext=context;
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
			// Holder pattern: views are looked up, and the badge is attached to the btn view, once
			// per inflated cell; recycled cells reuse them through the tag.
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
			holder.item_image.setBackgroundResource(drawables[position]);
			// Reads login state from the preferences on each bind, so a logoff shows up at the
			// next redraw without rebuilding the adapter.
			int uid = mContext.getSharedPreferences("usermsg", Context.MODE_PRIVATE).getInt("dzuserid", 0);
			if(uid!=0){
				// Only cell 3 shows the unread count: 0 hides it, 1 to 99 shows the number and
				// above 99 shows "99+", so 150 becomes "99+".
				if(position==3){
					if(count!=0){
						if(count>99){
							holder.badge.setText("99+");
						}else{
							holder.badge.setText(count+"");
						}
						holder.badge.show();
					}else{
						holder.badge.hide();
					}
				}
			}else{
				  if(position==3){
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
	
	/**
	 * Fetches up to 100 notifications on page 1 for the logged-in user and counts the unread ones,
	 * returning at once when dzuserid is 0. The count goes to the static field, to a broadcast for
	 * MyBroadcastReceiver, and directly to the two badges here.
	 */
	public void getCount() {
		String uid = sp.getInt("dzuserid",0)+"";
		if(uid.equals("")||uid.equals("0")){
			return;
		}
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("currPage", "1");
		params.addBodyParameter("pageSize", "100");
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification,params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error,String msg) {
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// JSON转化成Bean对象
					String result=new JSONObject(responseInfo.result).getString("result");
					// Any result other than "successful" leaves count and the badges untouched;
					// network failures and parse errors are swallowed without output.
					if ("successful".equals(result)){
					GetRequestInfo getMessage = GsonUtil
							.GsonToObject(responseInfo.result, GetRequestInfo.class);//封装成实体对象
					List<RequestInfo> infos = getMessage.getData();
					if (infos != null) {
						// An entry counts if it has a type, or if it has no type but a non-zero
						// msgsize. Example: entries (type set), (no type, msgsize 0) and (no type,
						// msgsize 5) give count 2.
						count=0;
						for (RequestInfo info : getMessage.getData()) {
							if(info.getType()!=null){
								count++;
							}else{
								if (info.getMsgsize()!=0) {
									count++;
								}
							}
						}
						Intent intent=new Intent();
						intent.setAction("com.quadator.taishan.newmessage");
						intent.putExtra("badgeview1", count);
						sendBroadcast(intent);
						// badgeview5 and badgeview6 are assigned only here and in no other place,
						// so they stay null until a successful count response arrives. The first
						// success attaches the badge views and later ones reuse them.
						if (badgeview6 == null) {
							badgeview6=new BadgeView(mContext, main_top_layout1);
							badgeview6.setBadgeMargin(10, 10);
						}
						if (badgeview5 == null) {
							badgeview5=new BadgeView(mContext, personal_xiaoxi_tv);
							badgeview5.setBadgeMargin(2, 0);
						}
						// Rereads dzuserid because the user may have logged off while the request
						// was running; a logged-off user gets hidden badges.
						int uid=sp.getInt("dzuserid",0);
						if(uid!=0){
							if(count==0){
								badgeview6.hide();
								badgeview5.hide();
							}else if(count>99){
								badgeview6.setText("99+");
								badgeview5.setText("99+");
								badgeview6.show();
								badgeview5.show();
							}else{
								badgeview6.setText(""+count);
								badgeview5.setText(""+count);
								badgeview6.show();
								badgeview5.show();
							}
						}else{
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
	
	 /**
	  * Sends the same notification request as getCount from a background thread but only
	  * broadcasts the result, leaving badge drawing to MyBroadcastReceiver. Unlike getCount, a
	  * non-successful result broadcasts 0, so the receiver clears the badges.
	  */
	 private void requestMessage() {
			new Thread() {
				@Override
				public void run() {
					try {
						sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
						String uid = sp.getInt("dzuserid",0)+"";
						// dzuserid 0 ends the thread before any request, so nothing is broadcast
						// while logged out.
						if(uid.equals("")||uid.equals("0")){
							return;
						}
						RequestParams params = new RequestParams();
						HttpUtils http = new HttpUtils();
						params.addBodyParameter("uid", uid);
						params.addBodyParameter("currPage", "1");
						params.addBodyParameter("pageSize", "100");
						http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification,params, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,String msg) {
							}
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									// JSON转化成Bean对象
									String result=new JSONObject(responseInfo.result).getString("result");
									if ("successful".equals(result)){
									GetRequestInfo getMessage = GsonUtil
											.GsonToObject(responseInfo.result, GetRequestInfo.class);//封装成实体对象
									List<RequestInfo> infos = getMessage.getData();
									if (infos != null) {
										count=0;
										for (RequestInfo info : getMessage.getData()) {
											if(info.getType()!=null){
												count++;
											}else{
												if (info.getMsgsize()!=0) {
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
									sendBroadcast(intent);
								}
								  
								} catch (Exception e) {
								}
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}.start();
		}
	/**
	 * Switches the personal panel between the logged-in and logged-out layouts, refreshing
	 * dzuserid from the preferences first.
	 */
	private void reSet() {
		BitmapUtils bitmap = app.bitmap;
		dzuserid=sp.getInt("dzuserid", 0);
		String username= sp.getString("username", "");
		if(dzuserid!=0){
			tv_integral.setVisibility(View.VISIBLE);
			tv_sign.setVisibility(View.VISIBLE);
			initIntegral();
			layout_login.setVisibility(View.GONE);
			layout_logined.setVisibility(View.VISIBLE);
			// The same avatar URL, built from QuadatorConstant.photo with size=big and the user
			// id, loads into both the panel photo and the top-right image through the
			// application's shared BitmapUtils.
			bitmap.display(img_photo, QuadatorConstant.photo+"?size=big&uid="+dzuserid, BaseBitmapLoadCallBack.handleCallBack());
			bitmap.display(btn_more, QuadatorConstant.photo+"?size=big&uid="+dzuserid, BaseBitmapLoadCallBack.handleCallBack());
			tv_username.setText(username);
			tv_username.setVisibility(View.VISIBLE);
			// Refreshes the badge counts along with the panel, so they follow a login done in
			// another activity.
			getCount();

		}else{
			tv_integral.setVisibility(View.INVISIBLE);
			tv_sign.setVisibility(View.INVISIBLE);
			tv_username.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			layout_logined.setVisibility(View.GONE);
			tv_username.setText(username);
			// Logged out, both images go back to the logo resource.
			img_photo.setImageResource(R.drawable.logo);
			btn_more.setImageResource(R.drawable.logo);
		}
	}
	/**
	 * Requires a saved phone and realname before signing in; with either missing, it asks the user
	 * to complete the profile and opens the editor if logged in. Otherwise it posts uid to the
	 * sign endpoint.
	 */
	private void sign() {
		String phone = sp.getString("phone", null);
		String realname = sp.getString("realname", null);
		if(phone==null||realname==null){
			BaseHelper.shortToast(mContext, "请将个人信息填写完整");
			if(dzuserid!=0){
				startActivity(new Intent(mContext, EditPersonalMessageActivity.class));
			}
		}else{
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", uid+"");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.sign,params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error,String msg) {
					BaseHelper.shortToast(mContext, "网络错误");
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JSONObject jsonObject;
					try {
						jsonObject= new JSONObject(responseInfo.result);
						String result=jsonObject.getString("result");
						if("failed".equals(result)){
							return;
						}else{
							// Any result other than "failed" stores state 1, so later
							// initSliderMenu calls show the signed label. Data "0" opens the
							// timeline; any other data updates the label at once, shows a toast
							// and refreshes the points.
							editor.putInt("state", 1).commit();
							String data=jsonObject.getString("data");
							if("0".equals(data)){
								startActivity(new Intent(mContext, TimeLineActivity.class));
							}else{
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
		}
	}
	/**
	 * Loads ads with a POST that has no parameters. The response's data field is itself a JSON
	 * string whose message field holds a JSON array of Message, parsed into adList through a
	 * TypeToken so Gson keeps the element type.
	 */
	private void getAllAd() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllAd,null, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error,String msg) {
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject;
				try {
					jsonObject= new JSONObject(responseInfo.result);
					String result=jsonObject.getString("result");
					// A "failed" result or an empty message hides the whole ad block; on a parse
					// error the block keeps its previous visibility.
					if("failed".equals(result)){
						personal_center_ad.setVisibility(View.GONE);
					}else{
						String data=jsonObject.getString("data");
						String message = new JSONObject(data).getString("message");
						Type listType = new TypeToken<LinkedList<Message>>() {}.getType();
						Gson gson = new Gson();
						if(message.length()>0){
							personal_center_ad.setVisibility(View.VISIBLE);
							adList = gson.fromJson(message, listType);
							if(adList.size()>0){
								// Up to three slots are filled from the first three ads, and later
								// entries are ignored; with two ads, slots 1 and 2 get titles and
								// listeners and slot 3 keeps whatever it had before.
								final Intent intent = new Intent();
								intent.setClass(mContext, PersonalWebViewActivity.class);
								if (adList.size() > 0) {
									final Message ad = adList.get(0);
									personal_center_tv_ad1.setText(ad.getGtitle());
									personal_center_tv_ad1.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The clicked message is stored in QuadatorApplication
											// before launch, because all three slots share one
											// intent that carries no extras.
											QuadatorApplication.setMessage(ad);
											mContext.startActivity(intent);
										}
									});
								}
								if (adList.size() > 1) {
									final Message ad = adList.get(1);
									personal_center_tv_ad2.setText(ad.getGtitle());
									personal_center_tv_ad2.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											QuadatorApplication.setMessage(ad);
											mContext.startActivity(intent);
										}
									});
								}
								if (adList.size() > 2) {
									final Message ad = adList.get(2);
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
	 * Asks for confirmation, and only the positive button logs off: it zeros the ids, gender, name
	 * and sign state in one commit, resets the label and uid, then reSet switches to the
	 * logged-out panel. Badges are hidden only if getCount has created them.
	 */
	private void logoffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
				uid=0;
				reSet();
				if (badgeview6 != null) {
					badgeview6.hide(true);
				}
				if (badgeview5 != null) {
					badgeview5.hide(true);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * Feeds the pager from one of two category lists; indicatorlist wins when both are set, and
	 * with neither set it reports no pages. Each setter replaces its list and notifies the pager.
	 */
	class TabPageIndicatorAdapter extends FragmentStatePagerAdapter {
		private List<CategoryUser> indicatorlist;
		private List<CategoryLoginSave> indicatorLoginlist;

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setLoginIndicator(List<CategoryLoginSave> indicator) {
			indicatorLoginlist = indicator;
			notifyDataSetChanged();
		}

		public void setIndicator(List<CategoryUser> indicator) {
			indicatorlist = indicator;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new HotItemFragment whose arguments carry the category's catid under
			// "arg"; with both lists null the bundle stays empty.
			Fragment fragment = new HotItemFragment();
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
		public Object instantiateItem(View viewpager, int position) {
			return super.instantiateItem(viewpager, position);
		}

		@Override
		public void destroyItem(View viewpager, int position, Object object) {
			// After the superclass removes the page, the fragment is also detached in the
			// activity's fragmentTransaction; a new transaction is begun only when that field is
			// null.
			super.destroyItem(viewpager, position, object);
			if (fragmentTransaction == null) {
				fragmentTransaction = fragmentManager.beginTransaction();
			}
			fragmentTransaction.detach((Fragment) object);

		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Wraps the position with modulo, so position 5 in a 3-item list reads index 2.
			return indicatorlist != null ? indicatorlist.get(position% indicatorlist.size()).getCatname()
					: indicatorLoginlist != null ? indicatorLoginlist.get(
							position % indicatorLoginlist.size())
							.getCatname() : null;
		}

		@Override
		public int getCount() {
			return indicatorlist != null ? indicatorlist.size()
					: indicatorLoginlist != null ? indicatorLoginlist.size()
							: 0;
		}

	}
	
	/**
	 * A receiver is registered only when logged in, and a new receiver is created on each call.
	 * onPause unregisters it.
	 */
	private void registerMessageReceiver(Context context) {
		dzuserid=sp.getInt("dzuserid", 0);
		if (dzuserid != 0) {
			IntentFilter filter = new IntentFilter();
			// The action matches the one sent by getCount, requestMessage and the exit button.
			filter.addAction("com.quadator.taishan.newmessage");
			receiver = new MyBroadcastReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Applies a broadcast count: stores it in the static count field, notifies the pager adapter
	 * and redraws both badges with the same 0, 1 to 99 and over-99 rules as getCount. The badge
	 * code runs inside try, so an exception there is printed and the rest of the update is
	 * skipped.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				count = intent.getIntExtra("badgeview1", 0);
				adapter.notifyDataSetChanged();
				if (count == 0) {
					badgeview6.hide();
					badgeview5.hide();
				} else if (count > 99) {
					badgeview6.setText("99+");
					badgeview5.setText("99+");
					badgeview6.show();
					badgeview5.show();
				} else {
					badgeview6.setText("" + count);
					badgeview5.setText("" + count);
					badgeview6.show();
					badgeview5.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
