/*
 * Collects an email, a username and a password typed twice, validates them locally and posts them
 * to QuadatorConstant.registeruser together with the application's ip. The activity adds itself to
 * the application's shared activitys list on create and removes itself on destroy. On a reply
 * whose result is not "failed" it opens LoginActivity with the username and password as extras and
 * finishes; a "failed" reply is turned into a message through ErrorCode. A ProgressDialog covers
 * the request and is dismissed in both callbacks.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.ErrorCode;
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

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.register_email)
	EditText edt_mail;
	@ViewInject(R.id.register_take)
	Button btn_take;
	@ViewInject(R.id.register_username)
	EditText edt_username;
	@ViewInject(R.id.register_firpwd)
	EditText edt_firPwd;
	@ViewInject(R.id.register_scepwd)
	EditText edt_secPwd;
	private Intent i = new Intent();
	private Context mContext;
	/**
	 * Copied from the inputs in onClick and read later by httpConnect_reg and its callback, so
	 * they hold the values from the latest submit tap.
	 */
	private String usernameText,emailText,firPwdText;
	private ProgressDialog progressdialog;
	private QuadatorApplication app;
	private String ip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ViewUtils.inject(this);
		initData();
	}
	private void initData() {
		app = (QuadatorApplication) this.getApplication();
		app.activitys.add(this);
		// Captured once here and sent as regip with every registration attempt.
		ip = app.ip;
		mContext = this;
		tv_title.setText("注册");
		btn_more.setVisibility(View.INVISIBLE);
	}
	@OnClick({ R.id.main_top_left, R.id.main_top_right, R.id.register_take })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_take:
			try {
				emailText = edt_mail.getText().toString();
				firPwdText = edt_firPwd.getText().toString();
				String secPwdText = edt_secPwd.getText().toString();
				usernameText = edt_username.getText().toString();

				// Checks run in order and stop at the first failure: all fields filled, email
				// format via BaseActivity.isEmail, password at least 6 characters, then both
				// passwords equal. For example, "abc12" is rejected for its length before the two
				// passwords are compared.
				if ("".equals(emailText) || "".equals(firPwdText)
						|| "".equals(secPwdText) || "".equals(usernameText)) {
					Toast.makeText(mContext, "不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if (!BaseActivity.isEmail(emailText)) {
						Toast.makeText(mContext, "邮箱不正确", Toast.LENGTH_SHORT).show();
					} else {
						if (firPwdText.length() < 6) {
							Toast.makeText(mContext, "密码长度不能小于6位",
									Toast.LENGTH_SHORT).show();
						} else {
							if (firPwdText.equals(secPwdText)) {
								// The dialog appears and the request is sent only when every check
								// passes. setCanceledOnTouchOutside(false) keeps a stray tap from
								// dismissing it while the request runs.
								progressdialog = ProgressDialog.show(mContext,
										null, "正在注册...");
								progressdialog.setCanceledOnTouchOutside(false);
								progressdialog.show();
								
								httpConnect_reg();
								
							} else
								Toast.makeText(mContext, "两次密码不同",
										Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.main_top_left:
			finish();
			break;
		}
	}
	protected void httpConnect_reg() {
		RequestParams params = new RequestParams();

		params.addBodyParameter("username", usernameText);
		params.addBodyParameter("password", firPwdText);
		params.addBodyParameter("email", emailText);
		params.addBodyParameter("regip", ip);

		HttpUtils http = new HttpUtils();
		// Sent as a form body. The callback runs later and relies on progressdialog and the field
		// values set by the tap.
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.registeruser,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, "注册失败", Toast.LENGTH_SHORT).show();
						progressdialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressdialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// getString throws JSONException when "result" is missing, which lands
							// in the catch below with the dialog already dismissed and no toast
							// shown.
							String result = jsonObject.getString("result");
							// Any result other than the exact string "failed" is treated as
							// success.
							if ("failed".equals(result)) {
								Toast.makeText(mContext,
										ErrorCode.getMessage(jsonObject
												.getString("errcode")), Toast.LENGTH_SHORT)
										.show();
								System.out.println("-----" + responseInfo.result);
							} else {
								Toast.makeText(mContext, "注册成功", Toast.LENGTH_SHORT).show();
								Intent i = new Intent();
								// LoginActivity receives the credentials just registered under the
								// extras "username" and "password".
								i.putExtra("username", usernameText);
								i.putExtra("password", firPwdText);
								i.setClass(mContext, LoginActivity.class);
								startActivity(i);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton drops every occurrence of this activity from the shared list,
		// even if it was added more than once.
		app.activitys.removeAll(Collections.singleton(this));
	}
}
