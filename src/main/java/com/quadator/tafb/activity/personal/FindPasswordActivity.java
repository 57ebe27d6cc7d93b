/*
 * Asks the server to email a password-reset link for a username. The button handler requires a
 * non-empty field and calls findPasswd, which posts the username and turns the JSON reply into a
 * toast; the top-left image simply closes the screen.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.BaseHelper;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends Activity {
	@ViewInject(R.id.et_email)
	EditText et_email;
	
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button bt_right;
	@ViewInject(R.id.main_top_left)
	ImageView bt_back;
	@ViewInject(R.id.bt_find_next)
	Button bt_next;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		ViewUtils.inject(this);
		tv_title.setText("找回密码");
		tv_title.setGravity(Gravity.CENTER);
		// Removing the right button's background leaves it visually blank in the shared title bar.
		bt_right.setBackgroundDrawable(null);
	}
	
	@OnClick({R.id.main_top_left,R.id.bt_find_next})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_find_next:
			// The text is not trimmed, so input of only spaces counts as non-empty and is sent.
			String username = et_email.getText().toString();
			if(!username.equals("")&&!username.isEmpty()){
				findPasswd(username);
			}else{
				BaseHelper.shortToast(getApplicationContext(), "用户名不能为空");
			}
			break;
		case R.id.main_top_left:
			finish();
			break;
		}
	}
	/**
	 * 参数	username=用户名<br>
	 * 说明	向用户发送邮件找回密码
	 */
	private void findPasswd(String username){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		final HttpUtils mHttpUtils = new HttpUtils();
		mHttpUtils.send(HttpRequest.HttpMethod.POST, QuadatorConstant.findPasswd, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("fail--->"+msg);
				BaseHelper.shortToast(getApplicationContext(), "连接服务器异常");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject mObject;
				try {
					mObject = new JSONObject(responseInfo.result);
					// Both levels must say "successful" for the mail to count as sent. A
					// successful result with any other data value is reported as an unknown user,
					// and any other result as a send failure.
					if(mObject.getString("result").equals("successful")){
						if(mObject.getString("data").equals("successful")){
							BaseHelper.shortToast(getApplicationContext(), "重置密码链接已发送到您的邮箱, 请查收");
						}else{
							BaseHelper.shortToast(getApplicationContext(), "无此用户，请与管理员联系");
						}
					}else{
						BaseHelper.shortToast(getApplicationContext(), "发送失败");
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
}
