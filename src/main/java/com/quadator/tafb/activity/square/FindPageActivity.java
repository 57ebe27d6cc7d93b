/*
 * Shows one web page in a WebView, taking the toolbar title and the address from the launching
 * intent's title and url extras. initWebView runs before loadUrl so that JavaScript, zoom and the
 * in-view link handling apply from the first page.
 */
package com.quadator.tafb.activity.square;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.MyWebChromeClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 广场链接页: 显示 FindActivity 传来的 url, 标题为 title
 */
public class FindPageActivity extends Activity {

	@ViewInject(R.id.main_top_left)
	ImageView main_top_left;
	@ViewInject(R.id.main_top_middle)
	TextView main_top_middle;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;
	@ViewInject(R.id.webview)
	WebView mWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advwebview);
		ViewUtils.inject(this);
		main_top_right.setVisibility(View.GONE);
		main_top_middle.setText(getIntent().getStringExtra("title"));
		initWebView();
		// A null or empty url leaves the WebView blank, while the title is still set.
		String url = getIntent().getStringExtra("url");
		if (url != null && url.length() > 0) {
			mWebview.loadUrl(url);
		}
	}

	@SuppressWarnings("deprecation")
	private void initWebView() {
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setHorizontalScrollBarEnabled(false);// 水平不显示小标尺
		webSettings.setSupportZoom(true); // 支持缩放
		webSettings.setBuiltInZoomControls(true); // 设置出现缩放工具
		mWebview.setInitialScale(90);// 初始缩放比例90%
		mWebview.setWebChromeClient(new MyWebChromeClient(this));
		// Loading the link in the same view and returning true keeps navigation inside this
		// WebView instead of passing it to another app.
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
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

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume below; keep both calls or neither.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
