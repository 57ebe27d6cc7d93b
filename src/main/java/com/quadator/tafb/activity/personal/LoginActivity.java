/*
 * Signs the user in and stores the returned profile in the "usermsg" preferences that the other
 * personal screens read. Login runs either from the form button or, when the launching intent
 * carries extras, at once from their "username" and "password" values. httpConnect_login hashes
 * the password with MD5Encoder, posts it together with the application's ip, and on a reply whose
 * two ids are both non-zero commits the profile and closes. The register and forgot-password links
 * open those screens and finish this one.
 */
package com.quadator.tafb.activity.personal;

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
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.news.GetUser;
import com.quadator.tafb.po.news.User;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.MD5Encoder;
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

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;

	@ViewInject(R.id.login_username)
	EditText edt_username;
	@ViewInject(R.id.login_pwd)
	EditText edt_password;
	@ViewInject(R.id.login_take)
	Button btn_take;
	@ViewInject(R.id.login_regist)
	Button btn_regist;
	@ViewInject(R.id.tv_forget)
	TextView tv_forget;
	
	private Context mContext;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private QuadatorApplication app;
	private Intent launchIntent;
	private String ip;
	private ProgressDialog progressdialog;
	private Intent i = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		ViewUtils.inject(this);

		initData();
	}

	/**
	 * Starts the given activity class and then finishes this one.
	 */
	private void removeCustomView(Class<?> targetClass) {
		this.startActivity(new Intent(this, targetClass));
		this.finish();
	}

	private void initData() {
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		// Copied once at startup and sent with every login request.
		ip = app.ip;
		mContext = this;
		tv_title.setText("登录");
		btn_more.setVisibility(View.INVISIBLE);
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		launchIntent = getIntent();
		// Any extras bundle triggers an immediate login; absent keys yield null username or
		// password strings.
		if (launchIntent != null) {
			Bundle bundle = launchIntent.getExtras();
			if (bundle != null) {
				String username = bundle.getString("username");
				String password = bundle.getString("password");
				httpConnect_login(username, password);
			}
		}
	}

	@OnClick({ R.id.main_top_left, R.id.login_take,
		R.id.login_regist,R.id.tv_forget })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_regist:
			// Reuses the shared intent field; setClass replaces whatever target it held before.
			i.setClass(mContext, RegisterActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.login_take:
			String usernameString = edt_username.getText().toString();
			String passwordString = edt_password.getText().toString(); 
			// Neither field is trimmed; only completely empty input is refused here.
			if(!"".equals(usernameString) && !"".equals(passwordString))
			{
				httpConnect_login(usernameString, passwordString);
			}
			else{
				Toast.makeText(mContext, "不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.main_top_left:
			finish();
			break;
		case R.id.tv_forget:
			i.setClass(mContext, FindPasswordActivity.class);
			startActivity(i);
			finish();
			break;
		}
	}

	protected void httpConnect_login(String username, String password) {
		// ProgressDialog.show already displays the dialog; both callbacks dismiss it.
		progressdialog = ProgressDialog.show(mContext, null, "正在登录...");
		progressdialog.setCanceledOnTouchOutside(false);
		progressdialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("username",username);
		params.addBodyParameter("password", MD5Encoder.ecode(password));
		params.addBodyParameter("ip",ip);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.loginuser,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, R.string.error_connect,
								Toast.LENGTH_SHORT).show();
						progressdialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressdialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							String result = jsonObject.getString("result");
							// A literal "failed" shows the login error. Any other result is parsed
							// again with Gson as a GetUser holding the User data.
							if ("failed".equals(result)) {
								Toast.makeText(mContext,R.string.error_userlogin,Toast.LENGTH_SHORT).show();
							} else {
								GetUser response = GsonUtil
										.GsonToObject(responseInfo.result,
												GetUser.class);
								editor.putBoolean("isAutoLogin", true);

								// 储存用户信息到本地
								User data = response.getData();
								// Both ids must be non-zero; for example, ctuserid 5 with dzuserid
								// 0 shows "login failed" and nothing is committed.
								if(data.getCtuserid()!=0&&data.getDzuserid()!=0){
									editor.putInt("ctuserid", data.getCtuserid());
									editor.putInt("dzuserid", data.getDzuserid());
									editor.putString("username", data.getUsername());
									editor.putString("phone", data.getPhone());
									editor.putString("realname", data.getRealname());
									editor.putInt("gender", data.getGender());
									editor.putInt("state", data.getState());
									editor.commit();
									Toast.makeText(mContext, "登录成功",Toast.LENGTH_SHORT).show();
									// Closing returns to whichever screen launched the login.
									finish();
								}
								else{
									Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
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
		// Every entry equal to this activity is removed from the shared list.
		app.activitys.removeAll(Collections.singleton(this));
	}
}
