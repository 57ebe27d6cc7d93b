/*
 * Shows the payment screen with a fixed title and a hidden right header button, and wires the
 * bottom CustomView buttons to other sections of the app. Each wired bottom button starts its
 * target activity and then finishes this one, so pressing back from the target does not return to
 * the payment screen. The instance is also added to the application's activitys list when it is
 * created. In onClick only the left header button has an effect; the right and pay cases break
 * without any action.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.view.CustomView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

//支付
public class PayActivity extends Activity {
	@ViewInject(R.id.main_top_left)
	ImageView btn_left;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.pay_btn_pay)
	Button btn_pay;
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	private Context mContext;
	QuadatorApplication app;
	Intent i = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		ViewUtils.inject(this);
		mContext = this;
		app = (QuadatorApplication) getApplication();
		// Added to the application-wide activitys list; this class never removes it from that
		// list.
		app.activitys.add(this);
		initData();
		initBottomClickListener();
	}

	/**
	 * 给底部view添加点击事件
	 */
	private void initBottomClickListener() {
		// btn6, btn1, btn2, btn4 and btn5 each map to one destination activity through
		// removeCustomView.
		cusview.btn6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				removeCustomView(HotMainActivity.class);

			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				removeCustomView(NewsMainActivity.class);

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
	 * The raw Class parameter lets any activity type be passed; calling finish() after
	 * startActivity drops this screen from the back stack.
	 */
	private void removeCustomView(Class activity) {
		startActivity(new Intent(PayActivity.this, activity));
		finish();
	}

	private void initData() {
		btn_right.setVisibility(View.INVISIBLE);
		tv_title.setText("支付");
	}

	@OnClick({R.id.main_top_left, R.id.main_top_right, R.id.pay_btn_pay})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_top_left:
				finish();
				break;
			case R.id.main_top_right:
				break;
			case R.id.pay_btn_pay:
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
	}
}
