/*
 * Hosts the group management screen: a ViewPager with a basic settings tab (BasicSetFragment) and
 * a member management tab (ControlMemberFragment), shown under a TabPageIndicator. onCreate binds
 * the views, adds this activity to the application's activity list, wires the bottom menu buttons
 * to other screens, and reads the group id from the launch intent. The top-right button is
 * relabelled "保存" and hidden whenever a tab other than the first is selected; BasicSetFragment
 * installs its own submit handler on it. The Baidu StatService is told about each pause and
 * resume.
 */
package com.quadator.tafb.activity.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.view.CustomView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.viewpagerindicator.TabPageIndicator;

public class ControlActivity extends FragmentActivity {

	@ViewInject(R.id.friends_pager)
	ViewPager viewpager;
	@ViewInject(R.id.friends_indicator)
	TabPageIndicator indicator;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
    @ViewInject(R.id.mycusView)
    CustomView cusview; 	 //自定义菜单	
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	
	/**
	 * The array length sets the page count, and its order matches the positions handled in
	 * getItem.
	 */
	private static final String[] TITLE = new String[] { "基本设置", "成员管理" };
	/**
	 * Taken from the "fid" intent extra and left null if that extra is missing. Only the member
	 * tab receives it.
	 */
	private String fid;
	private SharedPreferences sp;
	/**
	 * Defaults to 0 when no user is stored, and is passed to the member tab as a decimal string.
	 */
	private int uid;
	private QuadatorApplication app;
	private Context mContext;
	private Intent i=new Intent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollect);
		ViewUtils.inject(this);
		mContext = this;
		
		//添加本activity
		app = (QuadatorApplication)getApplication();
		app.activitys.add(this);
		
		initBottomClickListener();
		initData();
	}

    /**
     * 使用本方法：若要移除当前菜单，点击后跳到新的Activity.
     */
    private void removeCustomView(Class activityClass){
    	startActivity(new Intent(mContext, activityClass));
        finish();
    }

    /**
     * 设置底部5个按钮的点击效果
     */
    private void initBottomClickListener() {
        // Only btn6, btn1, btn2, btn4 and btn5 get listeners here. btn4 opens Group2Activity.
        cusview.btn6.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				removeCustomView(HotMainActivity.class);
			}
		});
        
        cusview.btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeCustomView(NewsMainActivity.class);
			}
		});
			
        cusview.btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeCustomView(CitySearchActivity.class);
			}
		});

			
        cusview.btn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeCustomView(Group2Activity.class);
			}
		});
			
		cusview.btn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeCustomView(FindActivity.class);
			}
		});
    }
    
	private void initData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				fid = bundle.getString("fid");
			}
		}
		tv_title.setText("管理");
		btn_more.setText("保存");
		// 去掉背景
		btn_more.setBackgroundDrawable(null);
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0);
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(
				getSupportFragmentManager());
		viewpager.setAdapter(adapter);
		indicator.setViewPager(viewpager);
		// The listener goes on the indicator, not the pager, because setViewPager makes the
		// indicator the pager's listener, and the indicator forwards page events to this one.
		indicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// 在基本设置显示提交按钮
				if (position == 0) {
					btn_more.setVisibility(View.VISIBLE);
				} else {
					btn_more.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@OnClick({R.id.main_top_left,R.id.main_top_middle,R.id.main_top_right})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		// This case does nothing. BasicSetFragment later sets its own listener on the same button,
		// which replaces this one.
		case R.id.main_top_right:
			break;
		}
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new BasicSetFragment();
				break;
			case 1:
				fragment = new ControlMemberFragment();
				Bundle args = new Bundle();
				args.putString("fid", fid);
				args.putString("uid",uid+"");
				fragment.setArguments(args);
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any position inside the array; for example, position 3 gives
			// TITLE[1].
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}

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
	}

	// 设置回调接口
	public interface OnTitleClickListener {
		void onTitleClick();
	}
	
	OnTitleClickListener mListener;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here closes the screen before the event is passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
