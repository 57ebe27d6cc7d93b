/*
 * Sends feedback text and a contact email to QuadatorConstant.mobileFeedback, and wires a bottom
 * CustomView bar whose buttons jump to other main screens. onClick validates the input, then
 * submit reads the stored user id, shows the waiting dialog created in initUI and posts the
 * request. Only a reply whose result is "successful" counts as success and closes the screen. An
 * HTTP failure, any other result or an unparsable body shows the same failure message and leaves
 * the typed text in place for another try.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class SuggestActivity extends Activity {

	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;

	@ViewInject(R.id.suggest_content)
	EditText suggest_content;
	@ViewInject(R.id.suggest_email)
	EditText suggest_email;
	@ViewInject(R.id.suggest_updata)
	Button suggest_updata;
	ProgressDialog dialog;
	@ViewInject(R.id.mycusView)
	CustomView cusview;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);

		mContext = this;
		// Injection must happen before initUI and initBottomClickListener, because both
		// dereference injected views.
		ViewUtils.inject(this);
		initUI();

		initBottomClickListener();
	}

	/**
	 * Each wired button starts its target screen and finishes this one, so going back from the new
	 * screen does not return here.
	 */
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, HotMainActivity.class));
				finish();
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, NewsMainActivity.class));
				finish();
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CitySearchActivity.class));
				finish();
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, Group2Activity.class));
				finish();
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, FindActivity.class));
				finish();
			}
		});
	}

	private void initUI() {

		// Created here but shown only when submit begins; every callback path dismisses it.
		dialog = BaseHelper.showDialog(mContext, "请稍后...");
		btn_more.setVisibility(View.GONE);
		tv_title.setText(R.string.suggest_textview001);

	}

	@OnClick({ R.id.main_top_left, R.id.suggest_updata })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		case R.id.suggest_updata:
			// 获取内容
			String email_text = suggest_email.getText().toString();
			String content_text = suggest_content.getText().toString();
			// Checks stop at the first failure: content must be non-empty, then email must be
			// non-empty, then the email must pass BaseActivity.isEmail. Only then is submit
			// called.
			if (content_text.equals("")) {
				Toast.makeText(this, R.string.suggest_textview006,
						Toast.LENGTH_SHORT).show();
			} else {
				if (email_text.equals("")) {
					Toast.makeText(this, R.string.suggest_textview007,
							Toast.LENGTH_SHORT).show();
				} else {
					if (!email_text.equals("")) {
						if (!(BaseActivity.isEmail(email_text))) {
							Toast.makeText(this, R.string.suggest_textview008,
									Toast.LENGTH_SHORT).show();
						} else {
							submit(email_text, content_text);
						}
					}
				}
			}
			break;
		}
	}

	private void submit(String email_text, String content_text) {

		// dzuserid falls back to 0 when no user id has been stored, so the request then carries
		// uid "0".
		SharedPreferences usermsg = getSharedPreferences("usermsg", MODE_PRIVATE);

		dialog.show();
		RequestParams params = new RequestParams();
		// All three parameters go in the query string even though the request method is POST.
		params.addQueryStringParameter("uid", usermsg.getInt("dzuserid", 0) + "");
		params.addQueryStringParameter("message", content_text);
		params.addQueryStringParameter("email", email_text);
		HttpUtils http = new HttpUtils();
		// The send is asynchronous, so submit returns at once and the outcome is handled only in
		// the callbacks below.
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.mobileFeedback,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						Toast.makeText(SuggestActivity.this,
								R.string.suggest_textview009, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// The exact string "successful" is required; any other value takes the
							// failure branch, and a missing field throws and reaches the catch.
							if (jsonObject.getString("result").equals("successful")) {
								Toast.makeText(SuggestActivity.this,
										R.string.suggest_textview010,
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(SuggestActivity.this,
										R.string.suggest_textview009,
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							// Any exception from parsing the body or reading result ends here with
							// the same failure toast as a rejected reply.
							dialog.dismiss();
							Toast.makeText(SuggestActivity.this,
									R.string.suggest_textview009,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // StatService pause and resume calls bracket each visible period of this screen for usage
	    // statistics.
	    StatService.onPause(this);
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    StatService.onResume(this);
	}
}
