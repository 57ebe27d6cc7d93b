/*
 * Displays one message, taken from QuadatorApplication.getMessage(), in a WebView under a top bar
 * whose only active control is the back button. onCreate configures the WebView first, and initUI
 * then decides whether to load the message's gurl as a URL or its content as inline HTML.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.group.TopViewPagerData;
import com.quadator.tafb.po.personal.Message;
import com.quadator.tafb.utils.MyWebChromeClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.LinkedList;

public class PersonalWebViewActivity extends Activity {

	@ViewInject(R.id.main_top_left)
	ImageView main_top_left;
	@ViewInject(R.id.main_top_middle)
	TextView main_top_middle;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;
	@ViewInject(R.id.webview)
	WebView mWebview;

	private LinkedList<TopViewPagerData> ImgList = null;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advwebview);
		ViewUtils.inject(this);
		// Settings and the chrome client are applied here, before initUI starts any load.
		initWebView();
		initUI();
	}

	private void initUI() {
		main_top_right.setVisibility(View.GONE);
		main_top_middle.setText("");
		Message message = QuadatorApplication.getMessage();
		// When gurl is empty nothing is loaded and the page stays blank.
		if (!(TextUtils.isEmpty(message.getGurl()))) {
			// "-" means the content is inline HTML rather than a URL
			if (message.getGurl().equals("-"))
				loadMessage(message.getContent());
			else
				loadURL(message.getGurl());
		}
	}

	@SuppressWarnings("deprecation")
	private void initWebView() {
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setHorizontalScrollBarEnabled(false);// 水平不显示小标尺
		mWebview.getSettings().setSupportZoom(true); // 支持缩放
		mWebview.getSettings().setBuiltInZoomControls(true); // 设置出现缩放工具
		mWebview.setInitialScale(90);// 初始缩放比例90%
		mWebview.setWebChromeClient(new MyWebChromeClient(this));

		mWebview.setHorizontalScrollbarOverlay(true);
	}

	private void loadURL(String path) {
		mWebview.loadUrl(path);
		// Returning true after view.loadUrl keeps link navigation inside this WebView instead of
		// handing the link to another app.
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	private void loadMessage(String content) {
		// The prepended head makes the layout width follow the device and caps images and embedded
		// objects at the view width, so inline content fits without horizontal scrolling.
		String viewportHead = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> <style type=\"text/css\">img, object { max-width: 100%;}</style></head>";
		// Content is passed as text/html in utf-8, with the head simply concatenated in front of
		// the message body.
		mWebview.loadDataWithBaseURL(null, viewportHead + content, "text/html", "utf-8",
				null);
	}

	@OnClick({ R.id.main_top_left })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		default:
			break;
		}
	}

}
