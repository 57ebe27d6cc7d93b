/*
 * Shows a text passed to this screen in an editable field under a fixed title, with the shared
 * header and bottom navigation bar. xUtils fills the annotated view fields and binds the click
 * handler when inject runs, so nothing may touch those views before that call. Each bottom button
 * reuses the single Intent field, retargets it, starts the new screen and closes this one.
 */
package com.quadator.tafb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.ShopActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class CodeActivity extends Activity {

	private Context mContext;
	Bundle bundle;
	/**
	 * One Intent is reused for every navigation; only its target class changes per click.
	 */
	private Intent i = new Intent();
	@ViewInject(R.id.code_text)
	EditText text;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		ViewUtils.inject(this);
		mContext = this;
		// INVISIBLE rather than GONE keeps the header layout's spacing while hiding the right
		// button.
		btn_more.setVisibility(View.INVISIBLE);
		tv_title.setText("扫一扫");
		bundle = getIntent().getExtras();
		if (bundle != null) {
			// If the "message" extra is missing, getString yields null and the field simply shows
			// nothing.
			text.setText(bundle.getString("message"));
		}
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right, R.id.main_bottom_06, R.id.main_bottom_01, R.id.main_bottom_02,
			2131558563 })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_bottom_01:
			// 首页
			i.setClass(mContext, NewsMainActivity.class);
			startActivity(i);
			// Finishing after the start replaces this screen instead of stacking the new one above
			// it.
			finish();
			break;
		case R.id.main_top_left:
			finish();
			break;

		case R.id.main_bottom_02:
			i.setClass(mContext, ShopActivity.class);
			startActivity(i);
			finish();
			break;
			
		case R.id.main_bottom_06:
			i.setClass(mContext, NewsMainActivity.class);
			startActivity(i);
			finish();
			break;
		
		
		}
	}
}
