/*
 * Shows which of three ShareSDK platforms (tencentWeibo, sinaWeibo, qqQZone) currently hold a
 * valid authorization, and lets the user bind or unbind each one by tapping its checkbox. onCreate
 * must initialize the SDK before initData fetches the Platform objects, attaches the shared
 * paListener and mirrors each isValid() into a checkbox. A tap either removes the stored account
 * or starts authorize(). The SDK reports back through paListener, which posts 0 (success) or 1
 * (error) to handler so that every checkbox is resynced from isValid().
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

public class OtherPlatformActivity extends Activity {

	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.plat_checkBox_tencent)
	CheckBox cb_tencent;
	@ViewInject(R.id.plat_checkBox_sina)
	CheckBox cb_sina;
	@ViewInject(R.id.plat_checkBox_qzone)
	CheckBox cb_qzone;
	/**
	 * Fetched in initData and then used by onClick, handler and paListener, all of which assume
	 * initData has already run.
	 */
	private Platform tencentWeibo,sinaWeibo,qqQZone;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otherplat);
		ViewUtils.inject(this);
		mContext = this;
		// Must come before initData, because ShareSDK.getPlatform is called there.
		ShareSDK.initSDK(this);
		initData();
	}

	private void initData() {
		btn_more.setVisibility(View.INVISIBLE);
		tv_title.setText("绑定");

		tencentWeibo = ShareSDK.getPlatform(this, TencentWeibo.NAME);
		sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		qqQZone = ShareSDK.getPlatform(this, QZone.NAME);
		
		// One listener serves all three platforms, so its callbacks cannot tell which one finished
		// and always refresh every checkbox.
		tencentWeibo.setPlatformActionListener(paListener);
		sinaWeibo.setPlatformActionListener(paListener);
		qqQZone.setPlatformActionListener(paListener);
		// The initial checkbox state comes from the SDK's stored authorization, not from any saved
		// UI state.
		if(tencentWeibo.isValid()){
			cb_tencent.setChecked(true);
		}
		else{
			cb_tencent.setChecked(false);
		}
		if(qqQZone.isValid()){
			cb_qzone.setChecked(true);
		}
		else{
			cb_qzone.setChecked(false);
		}
		if(sinaWeibo.isValid()){
			cb_sina.setChecked(true);
		}
		else{
			cb_sina.setChecked(false);
		}
	}

	/**
	 * Android flips a CheckBox as soon as it is tapped, so the visible state is provisional until
	 * a paListener callback resyncs it from isValid().
	 */
	@OnClick({ R.id.plat_checkBox_tencent, R.id.plat_checkBox_sina, R.id.main_top_left, R.id.main_top_right, R.id.plat_checkBox_qzone })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.plat_checkBox_tencent:
			// Valid means currently authorized, so tapping a bound platform unbinds it; otherwise
			// the authorization flow starts and its result arrives in paListener.
			if(tencentWeibo.isValid()){
				tencentWeibo.removeAccount();
			}
			else{
				tencentWeibo.authorize();
			}
			break;
		case R.id.plat_checkBox_sina:
			if(sinaWeibo.isValid()){
				sinaWeibo.removeAccount();
			}
			else{
				sinaWeibo.authorize();
			}
			break;
		case R.id.plat_checkBox_qzone:
			if(qqQZone.isValid()){
				qqQZone.removeAccount();
			}
			else{
				qqQZone.authorize();
			}
			break;
		case R.id.main_top_left:
			finish();
			break;
		}
	}
	/**
	 * Codes 0 and 1 come from paListener.onComplete and onError. Both branches resync all three
	 * checkboxes and differ only in the toast shown.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
				if(tencentWeibo.isValid()){
					cb_tencent.setChecked(true);
				}
				else{
					cb_tencent.setChecked(false);
				}
				if(qqQZone.isValid()){
					cb_qzone.setChecked(true);
				}
				else{
					cb_qzone.setChecked(false);
				}
				if(sinaWeibo.isValid()){
					cb_sina.setChecked(true);
				}
				else{
					cb_sina.setChecked(false);
				}
				break;
			case 1:
				Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
				if(tencentWeibo.isValid()){
					cb_tencent.setChecked(true);
				}
				else{
					cb_tencent.setChecked(false);
				}
				if(qqQZone.isValid()){
					cb_qzone.setChecked(true);
				}
				else{
					cb_qzone.setChecked(false);
				}
				if(sinaWeibo.isValid()){
					cb_sina.setChecked(true);
				}
				else{
					cb_sina.setChecked(false);
				}
				break;
			}
		}
	};
	/**
	 * Success and error are forwarded through handler as message codes 0 and 1. Cancel refreshes
	 * the checkboxes directly without a toast, which undoes the provisional toggle from the tap.
	 */
	PlatformActionListener paListener = new PlatformActionListener() {     
	    public void onError(Platform platform, int action, Throwable t) {
	    	OtherPlatformActivity.this.handler.sendEmptyMessage(1);
	    }

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			OtherPlatformActivity.this.handler.sendEmptyMessage(0);
		}
		@Override
		public void onCancel(Platform platform, int action) {
			if(tencentWeibo.isValid()){
				cb_tencent.setChecked(true);
			}
			else{
				cb_tencent.setChecked(false);
			}
			if(qqQZone.isValid()){
				cb_qzone.setChecked(true);
			}
			else{
				cb_qzone.setChecked(false);
			}
			if(sinaWeibo.isValid()){
				cb_sina.setChecked(true);
			}
			else{
				cb_sina.setChecked(false);
			}
		}   

	};  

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
