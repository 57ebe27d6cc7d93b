/*
 * Shows one user's profile, loaded from the server, and lets the viewer open that user's posts,
 * start a chat, or send a friend request with a note. onCreate loads the layout and injects the
 * views, then initData reads the logged-in id from the "usermsg" preferences and the target uid
 * from the intent, and calls httpSearch. The search callback fills the views and sets searchFriend
 * and isFrent, which onClick depends on. Until that lookup succeeds, the right button can only
 * prompt a logged-out user to log in; httpRequest sends the note that the dialog stored in
 * str_note.
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.MyBBSActivity;
import com.quadator.tafb.activity.slide.ChatActivity;
import com.quadator.tafb.po.slider.GetFriendInof;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.lidroid.xutils.BitmapUtils;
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
 * @Description:好友信息查看页面
 */
public class FriendActivity extends Activity{
	// /////操作类////
	private QuadatorApplication app;
	/**
	 * Taken from the application object and used only to load the avatar into touxiang.
	 */
	private BitmapUtils bitmap;
	// /////UI控件//////
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.btn_left)
	Button btn_left;
	@ViewInject(R.id.btn_right)
	TextView btn_right;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.username)
	TextView tv_username;
	@ViewInject(R.id.sex)
	TextView tv_sex;
	@ViewInject(R.id.shengxiao)
	TextView tv_shengxiao;
	@ViewInject(R.id.xingzuo)
	TextView tv_xingzuo;
	@ViewInject(R.id.address)
	TextView tv_address;
	@ViewInject(R.id.mail)
	TextView tv_mail;
	@ViewInject(R.id.zhiye)
	TextView tv_zhiye;
	@ViewInject(R.id.jiaoyouleixing)
	TextView tv_jiaoyouleixing;
	@ViewInject(R.id.qq)
	TextView tv_qq;
	@ViewInject(R.id.ziwojieshao)
	TextView tv_ziwojieshao;
	@ViewInject(R.id.touxiang)
	ImageView touxiang;
	
	// /////系统/////
	private SharedPreferences sp;
	/**
	 * Id of the logged-in user, or 0 when the preference is missing; onClick treats 0 as not
	 * logged in.
	 */
	private int dzuserid;
	// ////其他数据类////
	private String uid;
	/**
	 * One intent is reused on every tap of btn_left, so its extras are overwritten each time.
	 */
	private Intent bbsIntent = new Intent();
	/**
	 * Filled once by httpSearch; httpRequest replaces it with a new instance so the search's uid
	 * and id fields are not posted again.
	 */
	private RequestParams params = new RequestParams();
	private HttpUtils http = new HttpUtils();
	private String username = "";
	private Context mContext;
	/**
	 * Stays false until a successful lookup reports status 1; it decides whether btn_right opens a
	 * chat or sends a request.
	 */
	private Boolean isFrent = false;
	private ProgressDialog dialog;
	/**
	 * Null until the lookup response parses into a record; every action on btn_right checks it
	 * first.
	 */
	private SearchFriend searchFriend;
	/**
	 * Set by the dialog's OK handler just before httpRequest reads it.
	 */
	private String str_note;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.layout_frient);
			ViewUtils.inject(this);
			initData();
		} catch (Exception e) {
			dialog.dismiss();
			Toast.makeText(this, "连接错误",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	// //////初始化页面///////
	private void initData() {
		//初始化进度条
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载中...");
		dialog.show();
		btn_more.setVisibility(View.GONE);
		// /////初始化APP/////
		mContext = this;
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		bitmap = app.bitmap;
		// /////用户信息//////
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);
		// /////获取传递过来的数据/////
		Intent intent = getIntent();
		// A missing extra becomes "0"; an extra of 25 becomes "25", which is compared as a string
		// with dzuserid.
		uid = String.valueOf(intent.getIntExtra("uid", 0));
		username = intent.getStringExtra("username");
		// On the viewer's own profile (for example uid "25" and dzuserid 25) the posts and action
		// buttons are hidden.
		if(uid.equals(String.valueOf(dzuserid))){
			tv_title.setText("个人信息");
			btn_left.setVisibility(View.GONE);
			btn_right.setVisibility(View.GONE);
		}else{
			tv_title.setText("好友信息");
		}
		// 获取好友信息
		httpSearch();
	}

	// /////按钮监听器///////
	@OnClick({ R.id.main_top_left, R.id.btn_right, R.id.btn_left,
			R.id.username, R.id.mail, R.id.shengxiao, R.id.xingzuo,
			R.id.jiaoyouleixing, R.id.ziwojieshao })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			bbsIntent.setClass(mContext, MyBBSActivity.class);
			// The target id is passed as a string under the key "frent_id", not as an int.
			bbsIntent.putExtra("frent_id", uid);
			startActivity(bbsIntent);
			break;
		case R.id.btn_right:
			// 发送邀请
			if (isFrent) {
				// 开始聊天
				if(searchFriend!=null){
					String fdname=searchFriend.getUsername();
					int fdid=searchFriend.getUid();
					// No chat screen is opened with yourself, even if the lookup returned your own
					// id.
					if(dzuserid!=fdid){
						Bundle bundle =new Bundle();
						bundle.putString("fdname", fdname);
						bundle.putInt("fdid", fdid);
						Intent intent=new Intent(FriendActivity.this,ChatActivity.class);
						intent.putExtras(bundle);

						startActivity(intent);
					}
				}
			} else {
				// 发送好友邀请
				if (searchFriend != null && dzuserid != 0) {
					final View textEntryView = LayoutInflater.from(this)
							.inflate(R.layout.layout_edittext, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.group_frient_textview003));
					builder.setView(textEntryView);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									EditText content = (EditText) textEntryView
											.findViewById(R.id.et_content);
									// The note is read only when OK is pressed, so cancelling
									// sends nothing.
									str_note = content.getText().toString();
									httpRequest();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
					builder.create().show();
				} else {
					// If the viewer is logged in but the profile has not loaded, the tap does
					// nothing.
					if(dzuserid==0){
						Toast.makeText(mContext, "请登录", Toast.LENGTH_SHORT).show();
						BaseHelper.goLogin(mContext);
					}
						
				}
			}
			break;
		case R.id.main_top_left:
			finish();
			break;

		default:
			break;
		}
	}

//好友验证请求
	private void httpRequest() {
		try {
			params = new RequestParams();
			// The sender is the logged-in id, and the target is named by the username from the
			// loaded profile, not by uid.
			params.addBodyParameter("uid", String.valueOf(dzuserid));
			params.addBodyParameter("username", searchFriend.getUsername());
			params.addBodyParameter("note", str_note);
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.applyFriend, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								String result = json.getString("result");
								// Only the literal "failed" counts as a refusal; if the "result"
								// key is missing, getString throws and the catch shows "失败".
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败",
											Toast.LENGTH_SHORT).show();
								} else {
									// On success the screen closes, so the request cannot be sent
									// twice from the same view.
									Toast.makeText(mContext, "发送成功!",
											Toast.LENGTH_SHORT).show();
									// 处理界面
									finish();
								}
							} catch (Exception e) {
								Toast.makeText(mContext, "失败",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(mContext, "连接失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
//搜索用户好友
	private void httpSearch() {
		try {
			// "uid" is the profile being viewed and "id" is the viewer, so the server can return
			// the friendship status between the two.
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("id", String.valueOf(dzuserid));
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.getUserByUserid, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The progress dialog is cancelled on every callback path, including
							// failure and parse errors.
							dialog.cancel();
							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								String result = json.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败",
											Toast.LENGTH_SHORT).show();
								} else {
									// The same response text is parsed a second time, this time
									// with Gson, into a wrapper whose data holds the profile.
									GetFriendInof  getFriend =GsonUtil.GsonToObject(responseInfo.result, GetFriendInof.class );
									searchFriend = getFriend.getData();
									if (searchFriend != null) {
										// For example, uid 25 requests QuadatorConstant.photo +
										// "?size=big&uid=25".
										bitmap.display(touxiang, QuadatorConstant.photo+"?size=big&uid="+searchFriend.getUid());
										tv_username.setText("用户名:"+searchFriend.getUsername());
										// Gender "0" or "1" is shown as male and any other value
										// as female; a null gender throws and ends in the catch
										// below.
										if(searchFriend.getGender().equals("0") || searchFriend.getGender().equals("1")){
											tv_sex.setText("性别:男");
										}else{
											tv_sex.setText("性别:女");
										}
										tv_shengxiao.setText("生肖:"+searchFriend.getZodiac());
										tv_xingzuo.setText("星座:"+searchFriend.getConstellation());
										tv_address.setText("居住城市:"+searchFriend.getResidecity());
										tv_mail.setText("邮箱:"+searchFriend.getEmail());
										tv_zhiye.setText("职业:"+searchFriend.getOccupation());
										tv_jiaoyouleixing.setText("交友类型:"+searchFriend.getLookingfor());
										tv_qq.setText("QQ:"+searchFriend.getQq());

										tv_ziwojieshao.setText("自我介绍:"+searchFriend.getBio());
										int status = searchFriend.getStatus();
										// INVISIBLE hides your own action button but keeps its
										// space in the layout.
										if(dzuserid==searchFriend.getUid()){
											btn_right.setVisibility(View.INVISIBLE);
										}else{
											btn_right.setVisibility(View.VISIBLE);
										}
										// Status 1 sets isFrent, so the next tap opens a chat; any
										// other status turns the tap into a friend request.
										if (status == 1) {
											btn_right.setText(getString(R.string.group_frient_textview001));
											isFrent = true;
										} else {
											isFrent = false;
											btn_right.setText(getString(R.string.group_frient_textview002));
										}
									}
									dialog.cancel();
								}

							} catch (Exception e) {
								dialog.cancel();
								Toast.makeText(mContext, "失败",
										Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure only dismisses the progress dialog and leaves the
							// default labels on screen.
							dialog.cancel();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume below so that Baidu Mobile Stats can time visits to
		// this page.
		StatService.onPause(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Must mirror onPause; a missing resume call would leave page visits unrecorded.
		StatService.onResume(this);
	}
}
