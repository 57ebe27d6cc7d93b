/*
 * Lets the user write a text review with a star rating for an item and posts it to the server. The
 * item and user ids come from the launching intent's goodsid and userid extras, read once in
 * initUI. The commit button rejects blank text; otherwise submitAppraise sends all four fields by
 * POST. The screen closes only on a reply whose type is result.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.QuadatorConstant;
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

public class AppraiseActivity extends Activity {

	@ViewInject(R.id.main_top_left)
	ImageView btn_left;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.btn_commit)
	Button btn_commit;
	@ViewInject(R.id.edt_text)
	EditText edt_text;
	@ViewInject(R.id.shop_appraise_ratingbar)
	RatingBar shop_appraise_ratingbar;
	/**
	 * Null if the launching intent has no goodsid extra.
	 */
	private String goodsid;
	private String userid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_appraise);
		ViewUtils.inject(this);
		initUI();
	}

	private void initUI() {
		btn_right.setVisibility(View.GONE);
		tv_title.setText("评价");
		Intent intent = getIntent();
		goodsid = intent.getStringExtra("goodsid");
		userid = intent.getStringExtra("userid");
	}

	@OnClick({ R.id.main_top_left, R.id.btn_commit })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		case R.id.btn_commit:
			String msg = edt_text.getText().toString().trim();
			// Whitespace-only input is trimmed to empty here, so it is rejected without a request.
			if (msg.equals("")) {
				Toast.makeText(this, "内容不能为空！", Toast.LENGTH_LONG).show();
			} else {
				submitAppraise(msg);
			}
			break;
		default:
			break;
		}
	}

	private void submitAppraise(String msg) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("goodsid", goodsid);
		params.addBodyParameter("userid", userid);
		params.addBodyParameter("content", msg);
		// The rating is truncated to a whole number, e.g. 3.5 stars is sent as 3.
		params.addBodyParameter("star",
				(int) shop_appraise_ratingbar.getRating() + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.insertAppraise, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(AppraiseActivity.this, "评价失败！",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Only a type of result counts as success. Any other type, or a reply
							// that is not JSON or lacks type, shows the failure message and keeps
							// the screen open.
							if (jsonObject.getString("type").equals("result")) {
								Toast.makeText(AppraiseActivity.this, "评价成功！",
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(AppraiseActivity.this, "评价失败！",
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(AppraiseActivity.this, "评价失败！",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatService is paused and resumed alongside the activity's own lifecycle.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

}
