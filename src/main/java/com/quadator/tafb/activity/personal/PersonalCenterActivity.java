/*
 * Drives the personal-center screen. It reads the logged-in user id from the "usermsg"
 * preferences, switches between the login and logged-in header layouts, and fetches credits,
 * sign-in state, a notification count and up to three ads with xUtils HTTP POSTs. Each onResume
 * first registers a receiver for the "com.quadator.taishan.newmessage" broadcast, then starts
 * requestMessage, whose callback computes a count and broadcasts it. The receiver stores that
 * count in the static count field and refreshes the grid adapter, which draws it as a badge on the
 * fourth tile. onPause unregisters the receiver. The activity also adds itself to the
 * application's activitys list, which a quick double back-press walks to finish every listed
 * activity.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.shop.ShopActivity;
import com.quadator.tafb.activity.shop.ShoppingCartActivity;
import com.quadator.tafb.activity.slide.FriendsActivity;
import com.quadator.tafb.activity.slide.SearchActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.personal.Message;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.LeftSliderLayout;
import com.quadator.tafb.view.LeftSliderLayout.OnLeftSliderLayoutStateListener;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zxingtafb.activity.CaptureActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PersonalCenterActivity extends Activity implements
		OnLeftSliderLayoutStateListener {

	/**
	 * Loaded from the "dzuserid" preference in initData, where 0 means logged out and blocks the
	 * grid tiles. It is also the uid posted to the credits, sign-state and sign endpoints.
	 */
	private int uid;// 标识是否登陆
	/**
	 * Refreshed by reSet on each resume. The change-profile button and the incomplete-profile
	 * branch of sign open the edit screen only when it is nonzero.
	 */
	private int dzuserid;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Mirrors the slider state reported through OnLeftSliderLayoutStateChanged, so the top-left
	 * button knows whether to close or open the slider.
	 */
	private boolean isOpen = false;
	@ViewInject(R.id.personal_SH)
	LeftSliderLayout slidingLayout;
	@ViewInject(R.id.menu_search)
	LinearLayout layout_search;
	@ViewInject(R.id.menu_news)
	LinearLayout layout_news;
	@ViewInject(R.id.menu_broadcast)
	LinearLayout layout_broadcast;
	@ViewInject(R.id.menu_friends)
	LinearLayout layout_friends;
	@ViewInject(R.id.menu_set)
	LinearLayout layout_set;
	@ViewInject(R.id.menu_user)
	LinearLayout layout_user;
	@ViewInject(R.id.menu_code)
	LinearLayout layout_code;
	private QuadatorApplication app;
	private Context mContext;
	@ViewInject(R.id.personal_layout_login)
	RelativeLayout layout_login;
	@ViewInject(R.id.personal_layout_logined)
	RelativeLayout layout_logined;
	@ViewInject(R.id.personal_btn_register)
	Button btn_register;
	@ViewInject(R.id.personal_btn_login)
	Button btn_login;
	@ViewInject(R.id.personal_btn_exit)
	Button btn_exit;
	@ViewInject(R.id.personal_btn_change)
	Button btn_change;
	@ViewInject(R.id.personal_tv_name)
	TextView tv_username;
	@ViewInject(R.id.personal_image_photo)
	ImageView img_photo;
	@ViewInject(R.id.personal_tv_integral)
	TextView tv_integral;
	@ViewInject(R.id.personal_tv_sign)
	TextView tv_sign;
	private GridViewAdapter adapter;

	@ViewInject(R.id.personal_gridview)
	GridView person_gridview;
	/**
	 * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;
	/**
	 * Reused by every grid click; only its target class changes between starts.
	 */
	Intent i = new Intent();
	@ViewInject(R.id.personal_center_ad)
	LinearLayout personal_center_ad;
	@ViewInject(R.id.personal_center_ad1)
	LinearLayout personal_center_ad1;
	@ViewInject(R.id.personal_center_tv_ad1)
	TextView personal_center_tv_ad1;
	@ViewInject(R.id.personal_center_ad2)
	LinearLayout personal_center_ad2;
	@ViewInject(R.id.personal_center_tv_ad2)
	TextView personal_center_tv_ad2;
	@ViewInject(R.id.personal_center_ad3)
	LinearLayout personal_center_ad3;
	@ViewInject(R.id.personal_center_tv_ad3)
	TextView personal_center_tv_ad3;
	/**
	 * Parsed ads from getAllAd, replaced on every response that yields a list.
	 */
	private LinkedList<Message> adList;
	@ViewInject(R.id.menu_shop)
	LinearLayout menu_shop;

	@ViewInject(R.id.mycusView)
	CustomView cusview;
	/**
	 * Notification count shared by requestMessage, the broadcast receiver and the static adapter,
	 * which reads it when drawing the badge.
	 */
	private static int count = 0;
	BadgeView badgeview;
	/**
	 * Set in registerMessageReceiver and cleared in onPause after unregistering, so the null check
	 * there prevents a second unregister.
	 */
	private MyBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		// Field injection must follow setContentView, because initData and the listeners below use
		// the injected views.
		ViewUtils.inject(this);
		// ShareSDK is initialized per activity here and stopped in onDestroy.
		ShareSDK.initSDK(this);
		app = (QuadatorApplication) getApplication();
		// Registers this screen in the application-wide list that onKeyDown finishes on exit;
		// onDestroy removes it again.
		app.activitys.add(this);
		mContext = this;
		initData();
		cusview.setBackGroundDrawable(3);
		initBottomClickListener();
		person_gridview.setFocusable(false);

		person_gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Every tile is gated by the field uid as last loaded in initData. A logged-out
				// user gets a toast and BaseHelper.goLogin instead of navigation.
				if (uid == 0) {
					Toast.makeText(PersonalCenterActivity.this,
							getString(R.string.groupactivity_textview001),
							Toast.LENGTH_LONG).show();
					BaseHelper.goLogin(mContext);
				} else
					switch (position) {
					case 0:// 我的收藏
						i.setClass(mContext, MyCollectActivity.class);
						startActivity(i);
						break;
					case 1:// 绑定账号
						i.setClass(mContext, OtherPlatformActivity.class);
						startActivity(i);
						break;
					case 2:// 消息

						i.setClass(mContext, AllMessageActivity.class);
						startActivity(i);

						break;
					case 3:// 好友
						i.setClass(mContext, FriendsActivity.class);
						startActivity(i);
						break;
					case 4:// 朋友圈
						// This tile re-reads "dzuserid" into a local variable that shadows the
						// field, so it checks the stored value at click time.
						sp = getSharedPreferences("usermsg",
								Context.MODE_PRIVATE);
						int uid = sp.getInt("dzuserid", 0);
						if (uid == 0) {
							BaseHelper.goLogin(mContext);
						} else {
							i.setClass(mContext, BroadCastActivity.class);
							startActivity(i);
						}
						break;
					case 5:// 优惠
						i.setClass(mContext, ShoppingCartActivity.class);
						startActivity(i);
						break;
					case 6:
						i.setClass(mContext, MyBBSActivity.class);
						startActivity(i);
						break;

					default:
						break;
					}
			}

		});
	}

	private void initData() {
		// Opens the "usermsg" preferences and their editor. The network callbacks and the logout
		// and exit paths later write through this editor.
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		editor = sp.edit();
		uid = sp.getInt("dzuserid", 0);// 标识位不为0时登陆，为0时未登陆
		slidingLayout.setOnLeftSliderLayoutListener(this);
		slidingLayout.enableSlide(true);

		// ifsign is asynchronous, so the label below reflects the "state" stored by an earlier
		// check. The new result shows only when initData runs again, unless sign updates the label
		// first.
		ifsign();
		// The label text carries the sign state: onClick compares it with the signed-in text to
		// choose between opening TimeLineActivity and calling sign.
		if (sp.getInt("state", 0) == 1) {
			tv_sign.setText("签到页面");
		} else {
			tv_sign.setText("点击签到");
		}
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("item_image", drawables[i]);
			map.put("item_name", items[i]);
			data.add(map);
		}
		count = CustomView.count;
		// A new adapter is created on every call, and initData runs in both onCreate and onResume,
		// so the grid is rebuilt and reads the current count on each resume.
		adapter = new GridViewAdapter(this);
		person_gridview.setAdapter(adapter);
	}

	// 获取个人积分
	private void initIntegral() {
		// Posts the uid to the credits endpoint. Any result other than "failed" shows the "data"
		// field in the credits label; a "failed" result leaves the label unchanged.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, QuadatorConstant.getCredits, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						BaseHelper.shortToast(mContext, "网络错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							String result = jsonObject.getString("result");
							if (!"failed".equals(result)) {
								String data = jsonObject.getString("data");
								tv_integral.setText("积分:" + data);
							}
						} catch (Exception e) {
							// Malformed JSON or a missing key is only logged, and the label keeps
							// its previous text.
							e.printStackTrace();
						}
					}
				});
	}

	// 判断是否签到
	private void ifsign() {
		// Stores the server's sign state in the "state" preference. A "data" of "0" stores 0, any
		// other value stores 1, and a "failed" result stores nothing.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, QuadatorConstant.ifsign, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						BaseHelper.shortToast(mContext, "网络错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							String result = jsonObject.getString("result");
							if (!"failed".equals(result)) {
								String data = jsonObject.getString("data");
								if ("0".equals(data)) {
									editor.putInt("state", 0).commit();
								} else {
									editor.putInt("state", 1).commit();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// The receiver is registered before requestMessage so that the broadcast its callback
		// sends finds a listener.
		registerMessageReceiver(this);
		requestMessage();
		// initData re-reads uid from preferences, so a login or logout done on another screen
		// takes effect here before reSet redraws the header.
		initData();

		reSet();
		getAllAd();
		initIntegral();
		initBottomClickListener();
	}

	

	private void requestMessage() {
		// The thread only reads preferences and starts the request; the result arrives later in
		// the RequestCallBack below.
		new Thread() {
			@SuppressWarnings("deprecation")
			public void run() {

				try {

					sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
					// Concatenating with "" turns a logged-out user into "0", never an empty
					// string, so the "0" test is the one that skips the request.
					String uid = sp.getInt("dzuserid", 0) + "";

					if (uid.equals("") || uid.equals("0")) {

					} else {
						RequestParams params = new RequestParams();
						HttpUtils http = new HttpUtils();
						params.addBodyParameter("uid", uid + "");
						// Asks for the first page of up to 100 notifications.
						params.addBodyParameter("currPage", 1 + "");
						params.addBodyParameter("pageSize", 100 + "");

						http.send(HttpMethod.POST,
								QuadatorConstant.getNotification, params,
								new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException error,
											String msg) {

									}

									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										try {
											JSONObject jsonObject = new JSONObject(
													responseInfo.result);
											String result = jsonObject
													.getString("result");
											// Only "successful" is counted. Any other result
											// broadcasts 0 to clear the badge, while a transport
											// failure broadcasts nothing and leaves the old count.
											if ("successful".equals(result)) {
												GetRequestInfo getMessage = GsonUtil
														.GsonToObject(
																responseInfo.result,
																GetRequestInfo.class);

												List<RequestInfo> infos = getMessage
														.getData();

												if (infos != null) {
													// 设置动态消息条数
													count = 0;
													// An entry counts when it has a type, or, without a
													// type, when its msgsize is nonzero. For example,
													// entries (type set), (no type, msgsize 2) and (no
													// type, msgsize 0) give a count of 2.
													for (RequestInfo requestInfo : getMessage
															.getData()) {
														if (requestInfo.getType() != null) {
															count++;
														} else {
															if (requestInfo
																	.getMsgsize() != 0) {
																count++;
															}
														}

													}
													// 通知更新UI,传递count
													Intent intent = new Intent();
													intent.setAction("com.quadator.taishan.newmessage");
													intent.putExtra(
															"badgeview1", count);
													sendBroadcast(intent);
												}
											} else {
												Intent intent = new Intent();
												intent.setAction("com.quadator.taishan.newmessage");
												intent.putExtra("badgeview1", 0);
												sendBroadcast(intent);
											}
										} catch (Exception e) {

										}
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 登陆或退出之后重置画面
	private void reSet() {
		BitmapUtils bitmap = app.bitmap;
		// Re-reads the id from preferences rather than using uid, so it also reflects
		// logoffDialog, which zeroes the stored id before calling here.
		dzuserid = sp.getInt("dzuserid", 0);
		String username = sp.getString("username", "");
		if (dzuserid != 0) {
			tv_integral.setVisibility(View.VISIBLE);
			tv_sign.setVisibility(View.VISIBLE);
			initIntegral();// 获取个人积分
			layout_login.setVisibility(View.GONE);
			layout_logined.setVisibility(View.VISIBLE);
			// The avatar URL appends the size and user id to QuadatorConstant.photo; for id 42 the
			// query becomes "?size=big&uid=42".
			bitmap.display(img_photo, QuadatorConstant.photo+"?size=big&uid="+dzuserid, BaseBitmapLoadCallBack.handleCallBack());
			tv_username.setText(username);
			tv_username.setVisibility(View.VISIBLE);
		} else {
			// Logged out: the credits and sign labels become invisible but keep their space, the
			// name is removed from the layout, and the default logo replaces the photo.
			tv_integral.setVisibility(View.INVISIBLE);
			tv_sign.setVisibility(View.INVISIBLE);
			tv_username.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
			layout_logined.setVisibility(View.GONE);
			tv_username.setText(username);
			img_photo.setImageResource(R.drawable.logo);
		}
	}

	@OnClick({ R.id.menu_set, R.id.menu_news, R.id.menu_search,
			R.id.menu_friends, R.id.menu_code, R.id.menu_user,
			R.id.personal_btn_register, R.id.personal_btn_login,
			R.id.personal_btn_exit, R.id.personal_btn_change,
			R.id.main_top_left, R.id.personal_tv_sign, R.id.menu_shop,
			R.id.menu_broadcast })
	public void onClick(View v) {
		// This local Intent shadows the field i, so these menu starts share no state with the grid
		// clicks.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.menu_search:
			startActivity(new Intent(mContext, SearchActivity.class));
			break;
		case R.id.menu_news:
			i.setClass(mContext, NewsMainActivity.class);// 资讯
			startActivity(i);
			// The news entry is the only one here that finishes this screen after starting its
			// target.
			finish();
			break;
		case R.id.menu_shop:
			startActivity(new Intent(mContext, ShopActivity.class));
			break;
		case R.id.menu_broadcast:
			startActivity(new Intent(mContext, BroadCastActivity.class));
			break;
		case R.id.menu_friends:
			startActivity(new Intent(mContext, FriendsActivity.class));
			break;
		case R.id.menu_code:
			startActivity(new Intent(mContext, CaptureActivity.class));
			break;
		case R.id.menu_set:
			startActivity(new Intent(mContext, SetActivity.class));
			break;
		case R.id.menu_user:
			startActivity(new Intent(mContext, PersonalCenterActivity.class));
			break;
		case R.id.personal_btn_register: // 注册
			i.setClass(mContext, RegisterActivity.class);
			startActivity(i);
			break;
		case R.id.personal_btn_login: // 登陆
			i.setClass(mContext, LoginActivity.class);
			startActivity(i);
			break;
		case R.id.personal_btn_exit:// 注销
			// The dialog does not block, so the zero-count broadcast below is sent as soon as the
			// button is pressed, whether or not the logout is then confirmed.
			logoffDialog();
			Intent intent = new Intent();
			intent.setAction("com.quadator.taishan.newmessage");
			intent.putExtra("badgeview1", 0);
			sendBroadcast(intent);
			break;
		case R.id.personal_btn_change:// 修改个人信息
			if (dzuserid != 0) {
				startActivity(new Intent(mContext,
						EditPersonalMessageActivity.class));
			}
			break;
		case R.id.personal_tv_sign:
			String signText = ((TextView) v).getText().toString();
			// Compares against the label text set by initData, sign and logoffDialog. The
			// signed-in text opens the timeline; any other text attempts a sign-in.
			if (signText.equals("签到页面")) {
				startActivity(new Intent(this, TimeLineActivity.class));
			} else {
				sign();
			}
			break;
		case R.id.main_top_left:
			if (isOpen) {
				slidingLayout.close();
			} else {
				slidingLayout.open();
			}
			break;
		default:
			break;
		}
	}

	private void sign() {
		// Signing requires both "phone" and "realname" in preferences. If either is missing, the
		// user is told to complete the profile and, when logged in, is sent to the edit screen.
		String phone = sp.getString("phone", null);
		String realname = sp.getString("realname", null);
		if (phone != null && realname != null) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			HttpUtils http = new HttpUtils();
			http.send(HttpMethod.POST, QuadatorConstant.sign, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							BaseHelper.shortToast(mContext, "网络错误");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								String result = jsonObject.getString("result");
								if (!"failed".equals(result)) {

									// Any non-"failed" result marks the user as signed in locally
									// before "data" is examined.
									editor.putInt("state", 1).commit();
									String data = jsonObject.getString("data");
									// A "data" of "0" opens the timeline. Any other value updates
									// the label, shows the success toast and reloads the credits.
									if ("0".equals(data)) {
										startActivity(new Intent(
												PersonalCenterActivity.this,
												TimeLineActivity.class));
									} else {
										tv_sign.setText("签到页面");
										BaseHelper.shortToast(mContext, "签到成功");
										initIntegral();// 获取个人积分
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			BaseHelper.shortToast(mContext, "请将个人信息填写完整");
			if (dzuserid != 0) {
				startActivity(new Intent(mContext,
						EditPersonalMessageActivity.class));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton drops every occurrence of this activity, in case it was added
		// more than once.
		app.activitys.removeAll(Collections.singleton(this));
		ShareSDK.stopSDK(this);
	}

	private void getAllAd() {
		HttpUtils http = new HttpUtils();
		// Posts with no parameters. A "failed" result hides the whole ad block.
		http.send(HttpMethod.POST, QuadatorConstant.getAllAd, null,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							String result = jsonObject.getString("result");
							if ("failed".equals(result)) {
								personal_center_ad.setVisibility(View.GONE);
							} else {
								String data = jsonObject.getString("data");
								// The "data" field is itself a JSON string holding an object whose
								// "message" field is the JSON array of Message records.
								JSONObject json2 = new JSONObject(data);
								String message = json2.getString("message");
								Type listType;// 泛型的实际类型
								listType = new TypeToken<LinkedList<Message>>() {
								}.getType();
								Gson gson = new Gson();
								// An empty message string or an empty parsed list hides the ad
								// block; otherwise the block is shown and up to three slots are
								// filled.
								if (message.length() > 0) {
									personal_center_ad.setVisibility(View.VISIBLE);
									adList = gson.fromJson(message, listType);
									if (adList.size() > 0) {
										// All three slots share this Intent. The chosen Message
										// goes through QuadatorApplication.setMessage right before
										// the start, not as an extra.
										final Intent intent = new Intent();
										intent.setClass(
												PersonalCenterActivity.this,
												PersonalWebViewActivity.class);
										// Each slot is filled only when the list is long enough.
										// With two ads, the first two slots get titles and
										// listeners, and the third keeps whatever it was given
										// earlier.
										if (adList.size() > 0) {
											// Each listener captures its own final Message, so a
											// later response that replaces adList does not change
											// what an existing listener opens.
											final Message ad = adList
													.get(0);
											personal_center_tv_ad1
													.setText(ad
															.getGtitle());
											personal_center_tv_ad1
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															QuadatorApplication
																	.setMessage(ad);
															startActivity(intent);
														}
													});
										}
										if (adList.size() > 1) {
											final Message ad = adList
													.get(1);
											personal_center_tv_ad2
													.setText(ad
															.getGtitle());
											personal_center_tv_ad2
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															QuadatorApplication
																	.setMessage(ad);
															startActivity(intent);
														}
													});
										}
										if (adList.size() > 2) {
											final Message ad = adList
													.get(2);
											personal_center_tv_ad3
													.setText(ad
															.getGtitle());
											personal_center_tv_ad3
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															QuadatorApplication
																	.setMessage(ad);
															startActivity(intent);
														}
													});
										}
									} else {
										personal_center_ad.setVisibility(View.GONE);
									}
								} else {
									personal_center_ad.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 注销对话框
	private void logoffDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("确定注销吗？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the same identity keys as the back-press exit, plus "state", so the sign
				// label resets to unsigned.
				editor.putInt("ctuserid", 0);
				editor.putInt("dzuserid", 0);
				editor.putInt("gender", 0);
				editor.putString("username", "");
				editor.putInt("state", 0);
				editor.commit();
				tv_sign.setText("点击签到");
				// uid is zeroed as well, because the grid click handler checks the field, not the
				// preferences.
				uid = 0;
				reSet();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	// 接受广播
	private void registerMessageReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quadator.taishan.newmessage");
		// A new receiver is registered on every onResume and unregistered in onPause.
		receiver = new MyBroadcastReceiver();
		context.registerReceiver(receiver, filter);
	}

	// 接收广播
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 取出传递的值并更新UI
				count = intent.getIntExtra("badgeview1", 0);
				// The adapter redraws and getView reads the new static count; a missing extra
				// yields 0, which hides the badge.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Tile labels whose order is the grid position used by the click switch and by getView, which
	 * puts the badge on position 3.
	 */
	private static String[] items = { "收藏", "绑定账号", "消息", "好友", "朋友圈", "优惠" };

	/**
	 * Icons paired by index with items, so both arrays must keep the same length; getCount uses
	 * items.length.
	 */
	private static int[] drawables = { R.drawable.personal_collect,
			R.drawable.personal_set, R.drawable.img_xiaoxi,
			R.drawable.img_haoyou, R.drawable.img_yonghu,
			R.drawable.personal_myorder_bg };

	/**
	 * Static, so it reads the outer class's static items, drawables and count rather than any
	 * activity instance state.
	 */
	private static class GridViewAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public GridViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a new tile is inflated once and its views and BadgeView are cached
			// in the tag, so recycled views skip the lookups and keep their badge.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_item, null);
				holder = new ViewHolder();
				holder.item_image = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.item_name = (TextView) convertView
						.findViewById(R.id.item_name);
				// 消息
				holder.btn = convertView.findViewById(R.id.btn);
				holder.badge = new BadgeView(mContext, holder.btn);
				holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item_name.setText(items[position]);
			holder.item_image.setBackgroundResource(drawables[position]);
			// Login state is read from preferences on every draw rather than from the activity's
			// uid.
			SharedPreferences sp = mContext.getSharedPreferences("usermsg",
					Context.MODE_PRIVATE);
			int uid = sp.getInt("dzuserid", 0);
			// 设置消息的显示
			if (uid != 0) {
				if (position == 3) {
					if (count != 0) {
						// Counts above 99 are capped: 150 shows "99+", 42 shows "42", and 0 hides
						// the badge.
						if (count > 99) {
							holder.badge.setText("99+");
						} else {
							holder.badge.setText(count + "");
						}
						holder.badge.show();
					} else {
						holder.badge.hide();
					}
				}
			} else {
				if (position == 3) {
					holder.badge.hide();
				}
			}

			return convertView;
		}

		static class ViewHolder {
			BadgeView badge;
			ImageView item_image;
			TextView item_name;
			View btn;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second press within 2000 ms exits. Presses at 10000 and 11500 ms exit, while
			// presses at 10000 and 12500 ms only show the toast again and restart the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Without auto-login, the stored identity is cleared before exit so the next
				// launch starts logged out; "state" is left as it is.
				boolean isAutoLogin = sp.getBoolean("isAutoLogin", false);
				if (!isAutoLogin) {
					editor.putInt("ctuserid", 0);
					editor.putInt("dzuserid", 0);
					editor.putInt("gender", 0);
					editor.putString("username", "");
					editor.commit();
				}
				// Finishes every registered activity, including this one.
				ArrayList<Activity> activitys = app.activitys;
				for (Activity activity : activitys) {
					activity.finish();
				}
			}
			// Both branches consume the back key, so the default back handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		isOpen = bIsOpen;
	}

	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent event) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Unregisters the receiver registered by the last onResume and clears the field.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Starts the chosen screen and finishes this one, so bottom-bar switches replace this screen
	 * instead of stacking on it.
	 */
	private void removeCustomView(Class<?> className) {
		startActivity(new Intent(this, className));
		finish();
	}

	/**
	 * Wires five bottom-bar buttons of the custom view to removeCustomView. It runs from both
	 * onCreate and onResume, each time replacing the previous listeners.
	 */
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);
			}
		});
		cusview.btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(CitySearchActivity.class);
			}
		});
		cusview.btn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(Group2Activity.class);
			}
		});
		cusview.btn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(FindActivity.class);
			}
		});
	}
}
