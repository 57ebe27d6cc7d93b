/*
 * Shows a two-tab pager whose first tab is MyNewsFragment and second is MyBBSFragment, labelled
 * from TITLE through a TabPageIndicator. onCreate injects the views, registers the activity in the
 * application's activitys list and then builds the pager in initData. onDestroy takes the activity
 * back out of that list. The pause and resume hooks report to StatService, and onResume also
 * rereads the stored user id.
 */
package com.quadator.tafb.activity.personal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.slide.SearchManActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Collections;

public class MyCollectActivity extends FragmentActivity {
	
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;

	@ViewInject(R.id.friends_pager)
	ViewPager viewpager;
	@ViewInject(R.id.friends_indicator)
	TabPageIndicator indicator;
	private Context mContext;
	
	private QuadatorApplication app;
	private SharedPreferences sp;
	
	private int uid;
	private Intent i = new Intent();
	
	/**
	 * TITLE sets both the tab count and the tab labels, so its order must match the cases in
	 * getItem: index 0 is the news tab and index 1 is the other tab.
	 */
	private static final String[] TITLE = new String[] { "新闻", "帖子"};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollect);
		ViewUtils.inject(this);
		mContext = this;
		app = (QuadatorApplication) getApplication();
		// This registration is paired with the removal in onDestroy, so the application list only
		// holds live instances.
		app.activitys.add(this);
		
		initData();
		
	}

	private void initData() {
		tv_title.setText("我的收藏");
		btn_more.setVisibility(View.INVISIBLE);
		// Reads the "usermsg" preferences. onResume reads from sp again,
		// so it must be assigned here, since onCreate always runs before onResume.
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		// The user id defaults to 0 when the key is absent.
		uid = sp.getInt("dzuserid", 0);
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
		viewpager.setAdapter(adapter);
		indicator.setViewPager(viewpager);
		
		
	}
	@OnClick({R.id.main_top_left,R.id.main_top_right,R.id.main_personal})
	public void onClick(View v){
		// main_personal is bound in the annotation but has no case, so a tap on it falls to
		// default and does nothing.
		switch (v.getId()) {
		case R.id.main_top_left:
			MyCollectActivity.this.finish();
			break;
		case R.id.main_top_right:
			// The shared Intent field is reused on each tap, and only its target class is reset.
			i.setClass(mContext, SearchManActivity.class);
			startActivity(i);
			break;
		default:
			break;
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
		uid = sp.getInt("dzuserid", 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton set drops every occurrence of this activity, even if it was
		// added more than once.
		app.activitys.removeAll(Collections.singleton(this));
	}
	
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getCount returns 2, so only positions 0 and 1 are requested, and the null fallback
			// is never reached.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new MyNewsFragment();
				break;
			case 1:
				fragment = new MyBBSFragment();
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside TITLE. For example, a position of 3 would map to
			// TITLE[1].
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}
	
}
