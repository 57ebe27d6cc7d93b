/*
 * Builds and shows PopupWindow menus anchored to a caller's view, storing each new window in ppw
 * so its click handlers can dismiss it before acting. User ids are read once from the "usermsg"
 * preferences at construction and later choose login checks and request parameters. The group menu
 * starts post, invite or manage screens or posts an exit request. The content menu starts
 * comments, posts a collect request or opens a OnekeyShare panel built from url and title, which
 * must be set first. Network calls go through xUtils HttpUtils, and results are reported by
 * toasts.
 */
package com.quadator.tafb.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.ControlActivity;
import com.quadator.tafb.activity.group.CreateNewPostActivity;
import com.quadator.tafb.activity.group.InviteFriendsActivity;
import com.quadator.tafb.activity.news.NewsCommentActivity;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.QuadatorConstant;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONObject;

public class ShowPopup {
	/**
	 * Replaced by every show method, so the handlers' dismiss calls act on the most recently
	 * created popup.
	 */
	PopupWindow ppw;
	private QuadatorApplication app;
	/**
	 * Loaded in the constructor. setCtuserid can overwrite ctuserid later, which changes the login
	 * check and the uid sent for way 1 collects.
	 */
	private int ctuserid,dzuserid;
	private SharedPreferences sp;
	/**
	 * Chooses what the group menu's middle button does: manage the group when true, exit it when
	 * false.
	 */
	public boolean isAuthor = false;
	public boolean isEdit = true;
	Context mcontext;
	private String gender;
	/**
	 * Static, so the search choice (0 or 1, set in showSearchWay) is shared by all instances. It
	 * is unrelated to the way parameter of showPopup, which hides it inside that method.
	 */
	public static int way = 0;
	
	public boolean isAuthor() {
		return isAuthor;
	}

	public void setAuthor(boolean isAuthor) {
		this.isAuthor = isAuthor;
	}

	public int getCtuserid() {
		return ctuserid;
	}

	public void setCtuserid(int ctuserid) {
		this.ctuserid = ctuserid;
	}

	public ShowPopup(Context context){
		mcontext = context;
		sp = mcontext.getSharedPreferences("usermsg",
				Context.MODE_PRIVATE);
		ctuserid = sp.getInt("ctuserid", 0);
		dzuserid = sp.getInt("dzuserid", 0);
	}
	
	/**
	 * Used by onekeyshare for the link, the text and the clipboard copy. If unset, it joins into
	 * the share text as "null".
	 */
	String url;
	public void setUrl(String url){
		this.url = url;
	}
	
	
    String title;
	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * Reuses the shared menu layout and relabels its buttons: comment becomes post, share becomes
	 * invite, and collect becomes manage or exit. The dzuserid parameter hides the int field and
	 * is passed on as the "userid" extra. height is the vertical offset from the top-right corner.
	 */
	public void showGroupPopup(int height, View v,final String fid,final String dzuserid) {
		ShareSDK.initSDK(mcontext);
		View view = LayoutInflater.from(mcontext).inflate(
				R.layout.layout_popup_menu, null);
		Button btn_comment = (Button) view.findViewById(R.id.popup_btn_comment);
		btn_comment.setBackgroundColor(Color.parseColor("#666666"));		
		btn_comment.setText("发帖");
		btn_comment.setTextSize(20f);
		
		Button btn_collect = (Button) view.findViewById(R.id.popup_btn_collect);
		if(isAuthor){
			btn_collect.setBackgroundResource(R.drawable.news_btn_set_selecter);	
		}else {
			btn_collect.setBackgroundColor(Color.parseColor("#666666"));				
			btn_collect.setText("退出");
			btn_collect.setTextSize(20f);
		}
		
		Button btn_share = (Button) view.findViewById(R.id.popup_btn_share);
		btn_share.setBackgroundColor(Color.parseColor("#666666"));				
		btn_share.setText("添加");
		btn_share.setTextSize(20f);
		
		ppw = new PopupWindow(mcontext);
		// A background drawable lets the focusable popup receive back-key and outside-touch
		// dismissal on older platform versions.
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(LayoutParams.WRAP_CONTENT);
		ppw.setHeight(LayoutParams.WRAP_CONTENT);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);

		ppw.setContentView(view);

		ppw.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0
				, height);

		btn_share.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ppw.dismiss();
				Intent intent = new Intent();
				intent.setClass(mcontext, InviteFriendsActivity.class);
				intent.putExtra("fid", fid);
				intent.putExtra("userid", dzuserid);	
				mcontext.startActivity(intent);				
			}
		});
		
		btn_comment.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ppw.dismiss();
				Intent intent = new Intent();
				intent.setClass(mcontext, CreateNewPostActivity.class);
				intent.putExtra("fid", fid);
				intent.putExtra("userid", dzuserid);
				mcontext.startActivity(intent);				
			}
		});
		
		btn_collect.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ppw.dismiss();
				if(isAuthor()){
					Intent intent = new Intent();
					intent.setClass(mcontext, ControlActivity.class);
					intent.putExtra("fid", fid);
					mcontext.startActivity(intent);								
				}else {	
					// Exit goes through the server and does not close the popup's host directly.
					// The host is finished only after a successful reply.
					exitGroup(fid,dzuserid);
				}							
			}
		});
		
	}
	
	/**
	 * Posts uid and fid. Only a JSON reply whose "data" field is exactly "exit successful" counts
	 * as success. In that case mcontext is cast to Activity and finished, so the popup must have
	 * been created with an Activity. A missing field or unparsable body falls into the catch and
	 * shows the failure toast.
	 */
	private void exitGroup(String fid, String dzuserid) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", dzuserid);
		params.addBodyParameter("fid", fid);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.POST, QuadatorConstant.exitGroup, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mcontext, "网络错误", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject objData = new JSONObject(
									responseInfo.result);
							String data = objData.getString("data");
							if ("exit successful".equals(data)) {
								BaseHelper.shortToast(mcontext, "已退出群组");
								
								((Activity) mcontext).finish();
							} else {
								BaseHelper.shortToast(mcontext, "操作失败");
							}
						} catch (Exception e) {
							Toast.makeText(mcontext, "操作失败", Toast.LENGTH_SHORT).show();
						}					
					}
				});
	}
	
	/**
	 * Returns the inflated content view. topicid, way and contentid are captured by the handlers.
	 * way is forwarded to NewsCommentActivity and decides which id collectHttp sends.
	 */
	public View showPopup(int startx, final int height, int with, int rect, View v,final int topicid,final int way,
			final int contentid) {
		ShareSDK.initSDK(mcontext);
		app=(QuadatorApplication)mcontext.getApplicationContext();
		View view = LayoutInflater.from(mcontext).inflate(
				R.layout.layout_popup_menu, null);
		Button btn_comment = (Button) view.findViewById(R.id.popup_btn_comment);
		Button btn_collect = (Button) view.findViewById(R.id.popup_btn_collect);
		Button btn_share = (Button) view.findViewById(R.id.popup_btn_share);

		ppw = new PopupWindow(mcontext);
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(LayoutParams.WRAP_CONTENT);
		ppw.setHeight(LayoutParams.WRAP_CONTENT);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);

		ppw.setContentView(view);

		ppw.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0 , height);
		
		btn_comment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ppw.dismiss();
				if (isEdit) {
					Intent intent = new Intent();
					intent.putExtra("way", way);
					intent.putExtra("topicid", topicid);
					intent.setClass(mcontext, NewsCommentActivity.class);
					mcontext.startActivity(intent);
				}else {
					Toast.makeText(mcontext, "暂时不能评论", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		btn_collect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ppw.dismiss();
				// A ctuserid of 0 means no saved login, so the user is sent to LoginActivity
				// instead of collecting.
				if(ctuserid!=0){
					collectHttp(way, topicid, contentid);
				}else{
					Toast.makeText(mcontext,"请登陆!", Toast.LENGTH_LONG).show();
					mcontext.startActivity(new Intent(mcontext,LoginActivity.class));
				}				
				
			}
		});
		
		btn_share.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ppw.dismiss();
				onekeyshare();
			}
		});
		return view;

	}
	
	/**
	 * Chooses the body from way. For example, way 2 with topicid 15 sends uid=dzuserid,
	 * collectid=15, type=1. Way 1 sends ctuserid, contentid and type 0. Way 3 sends dzuserid,
	 * topicid and type 2. Any other way posts with no body parameters.
	 */
	public void collectHttp(int way,int topicid,int contentid){
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		if(way==1){
			params.addBodyParameter("uid", String.valueOf(ctuserid));
			params.addBodyParameter("collectid", String.valueOf(contentid));
			params.addBodyParameter("type", "0");
		}else if(way==2){
			params.addBodyParameter("uid", String.valueOf(dzuserid));
			params.addBodyParameter("collectid", String.valueOf(topicid));
			params.addBodyParameter("type", "1");
		}else if(way==3){
			params.addBodyParameter("uid", String.valueOf(dzuserid));
			params.addBodyParameter("collectid", String.valueOf(topicid));
			params.addBodyParameter("type", "2");
		}
		httpUtils.send(HttpMethod.POST, QuadatorConstant.collectRecord,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mcontext, "网络错误", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject objData = new JSONObject(responseInfo.result);
							String data = objData.getString("result");							
							// Any "result" value other than "failed" is treated as success. A
							// reply without that key throws and is reported as a failure.
							if ("failed".equals(data)) {
								BaseHelper.shortToast(mcontext, "收藏失败");
							} else {
								Toast.makeText(mcontext, "收藏成功", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(mcontext, "收藏失败", Toast.LENGTH_SHORT).show();
						}						
					}
				});
	}
	
	/**
	 * Configures a silent share of title and url with the app name as site. An extra custom entry
	 * copies url to the clipboard and then closes the share panel.
	 */
	public void onekeyshare() {
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.logo,mcontext.getString(R.string.app_name));
		oks.setAddress("12345678901");
		oks.setTitle(mcontext.getString(cn.sharesdk.onekeyshare.R.string.share));
		oks.setTitleUrl(url);
		oks.setText(title + " " + url
				+ " 本消息来自“泰安发布”");
		oks.setUrl(url);
		oks.setComment(mcontext.getString(cn.sharesdk.onekeyshare.R.string.share));
		oks.setSite(mcontext.getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.setVenueName("Southeast in China");
		oks.setVenueDescription("This is a beautiful place!");
		oks.setSilent(true);
		Bitmap enableLogo = BitmapFactory.decodeResource(
				mcontext.getResources(), cn.sharesdk.onekeyshare.R.drawable.logo_empty);
		String label = "复制链接";
		// Extra share entry that copies the link to the clipboard
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast is shown before the copy is attempted, and exceptions from the
				// clipboard are swallowed, so it appears even if copying fails.
				Toast.makeText(mcontext, "复制成功", Toast.LENGTH_SHORT)
						.show();
				try {
					ClipboardManager c = (ClipboardManager) mcontext
							.getSystemService(Context.CLIPBOARD_SERVICE);

					ClipData clip = ClipData.newPlainText(null, url);
					c.setPrimaryClip(clip);
				} catch (Exception e) {
				}
				oks.finish();
			}
		};
		oks.setCustomerLogo(enableLogo, label, listener);
		oks.show(mcontext);
	}
	
	/**
	 * Places the selector at (x, y) from the top-left of the window holding ppw_view. Each choice
	 * stores the static way (0 for news, 1 for community) and relabels the caller's button to
	 * match.
	 */
	public void showSearchWay(View ppw_view,int x,int y,final Button btn) {
		View view = LayoutInflater.from(mcontext).inflate(
				R.layout.ppw_search, null);
		Button btn_news = (Button) view.findViewById(R.id.ppw_search_news);
		Button btn_bbs = (Button) view.findViewById(R.id.ppw_search_bbs);
		
		ppw = new PopupWindow(mcontext);
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(LayoutParams.WRAP_CONTENT);
		ppw.setHeight(LayoutParams.WRAP_CONTENT);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);

		ppw.setContentView(view);

		ppw.showAtLocation(ppw_view, Gravity.LEFT | Gravity.TOP, x, y);
		btn_news.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				way = 0;
				ppw.dismiss();
				btn.setText("搜索新闻");				
			}
		});
		
		btn_bbs.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				way = 1;
				ppw.dismiss();
				btn.setText("搜索社区");				
			}
		});
		
	}
	
	public void showinfo(View layout_chat,SearchFriend searchFriend) {
		View view = LayoutInflater.from(mcontext).inflate(
				R.layout.ppw_mansinfo, null);
		TextView tv_info = (TextView) view.findViewById(R.id.chat_tv_message);
		ppw = new PopupWindow(mcontext);
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(LayoutParams.WRAP_CONTENT);
		ppw.setHeight(LayoutParams.WRAP_CONTENT);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);

		ppw.setContentView(view);

		ppw.showAtLocation(layout_chat, Gravity.CENTER, 0, 0);

		// Only "1" maps to the first label. Every other value, including null, gets the second.
		if ("1".equals(searchFriend.getGender())) {
			gender = "女";
		} else {
			gender = "男";
		}
		tv_info.setText("用户名:" + searchFriend.getUsername() + "\n性别:"
				+ gender + "\n生肖:" + searchFriend.getZodiac() + "\n星座:"
				+ searchFriend.getConstellation() + "\n居住城市:"
				+ searchFriend.getResidecity() + "\n邮箱:"
				+ searchFriend.getEmail() + "\n职业:"
				+ searchFriend.getOccupation() + "\n交友类型:"
				+ searchFriend.getLookingfor() + "\nQQ:" + searchFriend.getQq()
				+ "\n自我介绍:" + searchFriend.getBio() + "\n");

	}
}
