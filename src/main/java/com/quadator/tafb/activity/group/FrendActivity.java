/*
 * Shows one user's profile and lets the viewer send that user a friend request. initData reads the
 * "uid", "username" and "isFrent" extras, shows a progress dialog and calls httpSearch. httpSearch
 * posts the username to the user search service and keeps the returned entry whose uid matches;
 * that entry fills the avatar and the text block and is stored in searchFriend. The top-right
 * button sends the typed note through httpRequest, which needs searchFriend and a logged-in user.
 * The bottom CustomView buttons open other sections and replace this screen.
 */
package com.quadator.tafb.activity.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.personal.MyBBSActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.slider.GetSearchFriends;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FrendActivity extends BaseActivity {
	@ViewInject(R.id.main_top_left)ImageView btn_back;
	@ViewInject(R.id.main_top_middle)TextView tv_title;
	@ViewInject(R.id.mycusView)CustomView cusview;
	@ViewInject(R.id.main_top_right)Button btn_more;
	@ViewInject(R.id.mansinfo_photo) ImageView photo;
	@ViewInject(R.id.mansinfo_edt_note) EditText edt_note;
	@ViewInject(R.id.mansinfo_tv_message) TextView tv_message;
	@ViewInject(R.id.frent_tiezi) Button frent_tiezi;
	private ProgressDialog dialog;
	private String uid;
	/**
	 * Reused each time the posts screen is opened; only its class and its "frent_id" extra are
	 * set.
	 */
	private Intent bbsIntent = new Intent();
	private SearchFriend searchFriend;
	private int dzuserid;
	private Context mContext;
	private BitmapUtils bitmap;
	private QuadatorApplication app;
	private SharedPreferences sp;
	private String str_note;
	/**
	 * Shared by both requests: httpSearch adds its fields to this first instance, and httpRequest
	 * replaces it with a fresh one so the search fields are not sent with the friend request.
	 */
	private RequestParams params = new RequestParams();
	private HttpUtils http = new HttpUtils();
	private String username="";
	/**
	 * When true, the more button and the note field are hidden and the posts button is shown; when
	 * false, the reverse. Defaults to false when the extra is absent.
	 */
	private Boolean isFrent = false;
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.layout_frent);
			ViewUtils.inject(this);
			initData();
			initBottomClickListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * cusview点击事件的公共处理方法
	 * 
	 * @param activityClass
	 */
	private void removeCustomView(Class activityClass) {
		// Finishing after the start means a bottom-bar switch replaces this screen in the back
		// stack instead of stacking on top of it.
		startActivity(new Intent(mContext, activityClass));
		finish();
	}
	/**
	 * 添加cusview点击监听
	 */
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeCustomView(CitySearchActivity.class);
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeCustomView(Group2Activity.class);
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeCustomView(FindActivity.class);
			}
		});
	}
	private void initData() {
		// The dialog is shown before the search starts, and each httpSearch callback path cancels
		// it: failure, a "failed" result, a parsed list, or bad JSON.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载中...");
		dialog.show();
		mContext = this;
		app = (QuadatorApplication) getApplication();
		// Adds this screen to the activity list held by QuadatorApplication.
		app.activitys.add(this);
		bitmap = app.bitmap;
		sp = this.getSharedPreferences("usermsg", MODE_PRIVATE);
		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");
		isFrent = intent.getBooleanExtra("isFrent", false);
		username = intent.getStringExtra("username");
		if(isFrent){
			btn_more.setVisibility(View.GONE);
			edt_note.setVisibility(View.GONE);
			frent_tiezi.setVisibility(View.VISIBLE);
		}else{
			btn_more.setVisibility(View.VISIBLE);
			edt_note.setVisibility(View.VISIBLE);
			frent_tiezi.setVisibility(View.GONE);
		}
		tv_title.setText("好友信息");
		btn_more.setGravity(Gravity.CENTER);
		btn_more.setBackgroundResource(R.drawable.main_table_more);
		// Runs last so that mContext, bitmap and the views are ready when the callbacks fire.
		httpSearch();
	}
	@OnClick({R.id.main_top_left, R.id.main_top_right,R.id.frent_tiezi })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frent_tiezi:
			bbsIntent.setClass(mContext, MyBBSActivity.class);
			bbsIntent.putExtra("frent_id", uid);
			startActivity(bbsIntent);
			break;
		case R.id.main_top_left:
			this.finish();
			break;
		case R.id.main_top_right:
			str_note = edt_note.getText().toString();
			// A dzuserid of 0 in the "usermsg" preferences, including a missing key, counts as not
			// logged in. A null searchFriend, either before the search returns or after no match,
			// also sends the user to login.
			dzuserid = sp.getInt("dzuserid", 0);
			if ((searchFriend == null )||dzuserid == 0) {
				Toast.makeText(mContext, "请登录", Toast.LENGTH_SHORT).show();
				BaseHelper.goLogin(mContext);
			} else {
				httpRequest();
			}
			break;
		default:
			break;
		}
	}
	private void httpRequest() { //发送验证信息
		try {
			// Sends the page's uid, the matched user's name and the typed note. If "result" is
			// "failed", a fixed failure toast appears; any other result shows the reply's "data"
			// string as a toast. A missing field or bad JSON shows a short failure toast.
			params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			params.addBodyParameter("username", searchFriend.getUsername());
			params.addBodyParameter("note", str_note);
			http.send(HttpRequest.HttpMethod.POST,QuadatorConstant.applyFriend,params,new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error,String msg) {
							Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObj = new JSONObject(responseInfo.result);
								String result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
								} else {
									String data = jsonObj.getString("data");
									Toast.makeText(mContext, data, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void httpSearch() { // 按用户名查询，再按uid匹配好友信息
		try {
			// Asks for page 1 with 20 results per page, so a matching uid outside the first 20
			// users with that name is not found and the profile stays empty.
			params.addBodyParameter("username", username);
			params.addBodyParameter("currPage", "1");
			params.addBodyParameter("pageSize", "20");
			http.send(HttpRequest.HttpMethod.POST,QuadatorConstant.getUserByUsername,params,new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							dialog.cancel();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObj = new JSONObject(responseInfo.result);
								String result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
									dialog.cancel();
								} else {
									// The whole response is parsed a second time, with Gson into
									// GetSearchFriends, to get the typed list.
									GetSearchFriends getSearchFriends = GsonUtil.GsonToObject(responseInfo.result,GetSearchFriends.class);
									List<SearchFriend> frents = getSearchFriends
											.getData();
									// Every entry is checked without stopping; if several share
									// the uid, the last one fills the view. The uid extra is
									// parsed again on each pass and must be a decimal integer.
									for (SearchFriend sf : frents) {
										if (sf.getUid() == Integer
												.parseInt(uid)) {
											searchFriend = sf;
											if(searchFriend != null){
												// Large avatar by uid. For example, uid 42 gives
												// QuadatorConstant.photo + "?size=big&uid=42".
												bitmap.display(
														photo,
														QuadatorConstant.photo
																+ "?size=big&uid="
																+ searchFriend.getUid());
												// Each field is shown on its own labeled line in a
												// fixed order; a null field appears as the text
												// "null".
												tv_message.setText("用户名:"
														+ searchFriend
																.getUsername()
														+ "\n性别:"
														+ searchFriend
																.getGender()
														+ "\n生肖:"
														+ searchFriend
																.getZodiac()
														+ "\n星座:"
														+ searchFriend
																.getConstellation()
														+ "\n居住城市:"
														+ searchFriend
																.getResidecity()
														+ "\n邮箱:"
														+ searchFriend
																.getEmail()
														+ "\n职业:"
														+ searchFriend
																.getOccupation()
														+ "\n交友类型:"
														+ searchFriend
																.getLookingfor()
														+ "\nQQ:"
														+ searchFriend.getQq()
														+ "\n自我介绍:"
														+ searchFriend.getBio()
														+ "\n");
											}
										}
									}
									// Reached even when no entry matched, which leaves
									// searchFriend null and the text empty.
									dialog.cancel();
								}
							} catch (JSONException e) {
									dialog.cancel();
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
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
