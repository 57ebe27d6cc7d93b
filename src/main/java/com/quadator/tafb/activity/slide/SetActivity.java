/*
 * Settings screen whose rows open other screens, toggle push, clear caches and start a version
 * check, all dispatched through onClick. The push toggle keeps the isCanPush preference, the push
 * service state and the button image in step, treating an unset flag as true. Clearing the cache
 * removes a folder on external storage, the WebView cache folder and databases, and the shared
 * bitmap disk cache, under a progress dialog. The feedback row opens its screen only when a
 * nonzero dzuserid is stored in the usermsg preferences, otherwise it sends the user to login.
 */
package com.quadator.tafb.activity.slide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CacheManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.OtherPlatformActivity;
import com.quadator.tafb.activity.personal.SuggestActivity;
import com.quadator.tafb.po.slider.GetVersionMessage;
import com.quadator.tafb.po.slider.VersionMessage;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.view.LeftSliderLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;

public class SetActivity extends Activity {
	@ViewInject(R.id.main_top_middle) TextView tv_title;
	@ViewInject(R.id.main_top_left) ImageView btn_back;
	@ViewInject(R.id.main_top_right) Button btn_more;
	@ViewInject(R.id.set_text_otherplatform) RelativeLayout tv_otherPlat;
	@ViewInject(R.id.set_text_checkversions) RelativeLayout tv_checkVersions;
	@ViewInject(R.id.set_text_suggest) RelativeLayout tv_suggest;
	
	@ViewInject(R.id.personal_SH) LeftSliderLayout slidingLayout;
	
	@ViewInject(R.id.set_text_notify) RelativeLayout set_text_notify;
	@ViewInject(R.id.set_btn_push) Button btn_push;
	@ViewInject(R.id.set_text_cleancache) RelativeLayout set_text_cleancache;
	
	@ViewInject(R.id.dialog_btn_ok) Button btn_ok;
	@ViewInject(R.id.dialog_btn_cancel) Button btn_cancel;
	
	private QuadatorApplication app;
	private SharedPreferences sp;
	private AlertDialog alertDialog;
	private GetVersionMessage getMessage;
	private VersionMessage message;
	private int localVersion;
	private ProgressDialog dialog;
	
	private Context mContext;
	/**
	 * One Intent reused by every navigating click; each click sets its target class before
	 * starting.
	 */
	Intent i = new Intent();
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_set);
		ViewUtils.inject(this);
		this.mContext = this;
		initData();
		
	}

	/** 初始化数据*/
	private void initData() {
		app = (QuadatorApplication) this.getApplication();
		app.activitys.add(this);
		btn_more.setVisibility(View.INVISIBLE);
		tv_title.setText("设置");
		localVersion = app.localVersion;
		// The "config" preferences hold the isCanPush flag.
		sp = this.getSharedPreferences("config", MODE_PRIVATE);
		// Defaults to true, so a user who never toggled push sees it as on.
		btn_push.setBackgroundResource(sp.getBoolean("isCanPush", true) ? R.drawable.btn_on : R.drawable.btn_off);
	}

	@OnClick({ R.id.set_text_otherplatform, R.id.set_text_cleancache,
		R.id.set_text_notify,R.id.set_btn_push,
		R.id.set_text_checkversions,R.id.set_text_suggest,
		R.id.main_top_left})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.set_text_otherplatform://点击其他平台
				i.setClass(mContext, OtherPlatformActivity.class);
				startActivity(i);break;
	
			case R.id.set_text_cleancache://点击清空缓存
				// A new dialog on each click; clearCache runs right after on the same thread and
				// cancels it at its end.
				dialog = new ProgressDialog(this);
				dialog.setMessage("正在清空缓存...");
				dialog.show();
				clearCache();break;
				
			case R.id.set_text_notify://点击推送
			case R.id.set_btn_push:
				// The stored flag decides the direction: on means stop the push service and store
				// false, off means start it again with the api_key meta-data value and store true.
				if(sp.getBoolean("isCanPush", true)){
					PushManager.stopWork(this);
					btn_push.setBackgroundResource(R.drawable.btn_off);
					sp.edit().putBoolean("isCanPush", false).commit();
				}else{
					PushManager.startWork(getApplicationContext(),
					   0, BaseActivity.getMetaValue(this, "api_key"));
					btn_push.setBackgroundResource(R.drawable.btn_on);
					sp.edit().putBoolean("isCanPush", true).commit();
				}
				break;
			case R.id.set_text_checkversions:checkVersions();break;//点击版本检测
			case R.id.set_text_suggest:
				// Login is judged by a nonzero dzuserid; 0 is also the default for a missing key,
				// so an id never stored counts as logged out.
				SharedPreferences preference = this.getSharedPreferences("usermsg",MODE_PRIVATE);
				if(preference.getInt("dzuserid", 0) != 0){
					i.setClass(mContext, SuggestActivity.class);
					startActivity(i);
				}else if(preference.getInt("dzuserid", 0) == 0){
					Toast.makeText(this, "您尚未登录！", Toast.LENGTH_LONG).show();
					i.setClass(mContext, LoginActivity.class);
					startActivity(i);
				}
				break;
			case R.id.main_top_left:this.finish();break;//点击回退键
		
		}
	}
	
	/**
	 * Deletes a tree depth-first: children are always removed with deleteThisPath true, then the
	 * path itself if asked, a directory only when it ended up empty. With deleteThisPath false
	 * only the contents go and the top folder stays.
	 */
	public void deleteFolderFile(String filePath, boolean deleteThisPath)throws IOException {
		File file = new File(filePath);// 处理目录
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteFolderFile(files[i].getAbsolutePath(), true);
			}
		}
		if (deleteThisPath) {
			if (!file.isDirectory()) {// 如果是文件，删除
				file.delete();
			} else {// 目录
				// A directory is removed only if all its children were deleted; any leftover child
				// keeps it.
				if (file.listFiles().length == 0) {// 目录下没有文件或者目录，删除
					file.delete();
				}
			}
		}
	}

	
	@SuppressWarnings("deprecation")
	private void clearCache() {
		// 清空本地缓存目录
		String path = Environment.getExternalStorageDirectory() + "/0538/";
		File dir = new File(path);
		// Skipped when the folder is absent; deletion errors are only logged so the remaining
		// steps still run.
		if(dir.exists()){
			try {
				deleteFolderFile(path,true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// 清空WebView Cache
			File cacheDir = CacheManager.getCacheFileBaseDir();
			// Only the top-level entries of the WebView cache folder are deleted before the folder
			// itself; File.delete removes files and empty folders only, returning false otherwise.
			if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
				for (File item : cacheDir.listFiles()) {
					item.delete();
				}
				cacheDir.delete();
			}
			// Clears the disk cache of the bitmap loader shared through the application, the one
			// SearchManActivity uses for avatars.
			app.bitmap.clearDiskCache();
			// 清空WebView数据库
			this.deleteDatabase("WebView.db");
			this.deleteDatabase("WebViewCache.db");
		} catch (Exception e) {
			dialog.cancel();
			e.printStackTrace();
		}
		// Reached after both try blocks whether or not a step threw, so the dialog closes and the
		// success toast appears in either case.
		dialog.cancel();
		Toast.makeText(getApplicationContext(), "清除成功！", Toast.LENGTH_LONG).show();
	}
	
	//点击版本检测
	public void checkVersions(){
		// Delegates the check to BaseActivity.checkVersions with this screen as its context.
		BaseActivity.checkVersions(SetActivity.this, 10);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to the stats service, the same pair SearchManActivity
		// sends.
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
}
