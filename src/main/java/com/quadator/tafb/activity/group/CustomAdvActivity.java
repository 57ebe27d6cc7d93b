/*
 * Shows one advertisement entry from the application's shared image list, chosen by the "position"
 * intent extra. onCreate injects the views, takes the shared BitmapUtils and the list, then calls
 * initUI to fill the screen. initUI puts the entry's image into the ImageView through BitmapUtils
 * and loads its HTML content into the WebView. The back arrow closes the screen, and onPause and
 * onResume report the page to Baidu's StatService.
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.group.TopViewPagerData;
import com.quadator.tafb.utils.QuadatorConstant;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.LinkedList;

public class CustomAdvActivity extends Activity{
	@ViewInject(R.id.main_top_left)ImageView main_top_left;
	@ViewInject(R.id.main_top_middle)TextView main_top_middle;
	@ViewInject(R.id.main_top_right)Button main_top_right;
	@ViewInject(R.id.activity_custom_adv_img)ImageView activity_custom_adv_img;
	@ViewInject(R.id.activity_custom_adv_webview)WebView activity_custom_adv_webview;
	private String img,content;
	private QuadatorApplication app;
	private LinkedList<TopViewPagerData> imgList = null;//存放图片数据
	private BitmapUtils bitmapUtils = null;
	private int position =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_adv);
		ViewUtils.inject(this);
		app = (QuadatorApplication)getApplication();
		bitmapUtils = app.bitmap;
		// Index into imgList, 0 when the extra is absent. An index outside the list throws inside
		// initUI's try block, so only the title is shown.
		position = getIntent().getIntExtra("position", 0);
		imgList = QuadatorApplication.getImgList();
		initUI();
	}
	private void initUI() {
		main_top_right.setVisibility(View.GONE);
		main_top_middle.setText("广告也精彩");
		// With no list nothing is loaded; the header still shows its title and the right button
		// stays hidden.
		if(imgList !=null){
			try {
				img = imgList.get(position).getGimage();
				content = imgList.get(position).getGcontent();
				// The image is skipped when the field is empty or "-"; otherwise its URL is
				// QuadatorConstant.getPic followed by the field. A null image or null content
				// throws into the catch, and in either case the WebView stays blank.
				if(!img.equals("")&&!img.equals("-")&&img.length() > 0){
					//有图就显示图片
					bitmapUtils.display(activity_custom_adv_img, QuadatorConstant.getPic+img);
				}
				//小图片缩放功能，在img或object或WebView容器中加入设置
				String realText = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> <style type=\"text/css\">img, object { max-width: 100%;}</style></head>";
				//显示数据
				activity_custom_adv_webview.loadDataWithBaseURL(null,realText+content.trim(), "text/html", "utf-8", null); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@OnClick({R.id.main_top_left})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.main_top_left://返回
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 单独添加代码，个别进行页面统计
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the StatService call in onResume so the time spent on this page is measured.
		StatService.onPause(this);
	}
	/**
	 * 单独添加代码，个别进行页面统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
