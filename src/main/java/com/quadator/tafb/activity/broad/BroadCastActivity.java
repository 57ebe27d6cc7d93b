/*
 * Shows a paged feed of posts for the logged-in user, with pull-to-refresh and pull-to-load-more,
 * and lets the user open, comment on or forward a post. The user id is read from the "usermsg"
 * preferences; a value of 0 sends the user to login instead of loading, and onResume reloads once
 * an id appears. initBroad posts the page number to the server and either replaces or extends the
 * shared list, then hands it to ListAdapter. The adapter puts a fixed header row first and one
 * post per later row; its click handlers start other screens, call getInfo to fetch an author's
 * profile, or call broadHttp to forward a post.
 */
package com.quadator.tafb.activity.broad;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.activity.news.NewsCommentActivity;
import com.quadator.tafb.po.broad.BroadItem;
import com.quadator.tafb.po.broad.GetBroadCast;
import com.quadator.tafb.po.slider.GetFriendInof;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.xlistview.XListView;
import com.quadator.tafb.view.xlistview.XListView.IXListViewListener;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the XListView listener in initData, so pull gestures arrive as onRefresh and
 * onLoadMore.
 */
public class BroadCastActivity extends BaseActivity implements
		IXListViewListener {
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(value = R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(value = R.id.main_top_right)
	Button btn_more;
	
	@ViewInject(R.id.broad_listview)
	XListView listView;
	
	/**
	 * Replaced with a fresh instance before every request in initBroad and broadHttp, so
	 * parameters from one request never carry into the next.
	 */
	RequestParams params=new RequestParams();
	HttpUtils http = new HttpUtils();
	private QuadatorApplication app;
	private GetBroadCast getBroad;
	private List<BroadItem> list_broad;
	private ListAdapter adapter;
	private BitmapUtils bitmap;
	private SharedPreferences sp;
	/**
	 * One-based page index; onLoadMore moves it forward before sending, and a failed or empty load
	 * moves it back, never below 1.
	 */
	private int currPage=1;
	/**
	 * A value of 0 is taken as not logged in, and blocks loading and posting.
	 */
	private int uid;
	/**
	 * Shared by the profile lookup in getInfo and the forward request in broadHttp; both dismiss
	 * it when their request ends.
	 */
	ProgressDialog dialog;
	private Context mContext;
	/**
	 * Tells initBroad whether to replace the list (LOADFIRST) or append to it and roll back the
	 * page on failure (LOADMORE).
	 */
	final int LOADFIRST=0;
	final int LOADMORE=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broad);
		ViewUtils.inject(BroadCastActivity.this);
		mContext=this;
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		
		// Must run before the uid check below, because it is what reads uid from preferences.
		initData();
		dialog=BaseHelper.showDialog(mContext, "请稍后...");
		adapter = new ListAdapter(BroadCastActivity.this);
		listView.setAdapter(adapter);
		// With no stored user the first page is not requested here; onResume requests it later,
		// once login has stored an id.
		if (uid==0) {
			BaseHelper.goLogin(mContext);
		}else {
			initBroad(LOADFIRST);
		}
	}

	private void initData() {
		bitmap = app.bitmap;
		sp=getSharedPreferences("usermsg", MODE_PRIVATE);
		// The default of 0 marks a missing login.
		uid=sp.getInt("dzuserid", 0);
		
		tv_title.setText("朋友圈");
		
		// Both pull gestures are enabled, so onRefresh and onLoadMore can fire at any time,
		// including while an earlier request is still in flight.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(5);
	}

	/**
	 * The right-hand top button opens the post editor only when a user id is present; otherwise it
	 * shows a toast and goes to login.
	 */
	@OnClick(value = { R.id.main_top_left, R.id.main_top_right})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		case R.id.main_top_right:
			if (uid==0) {
				Toast.makeText(mContext, "未登录", Toast.LENGTH_SHORT).show();
				BaseHelper.goLogin(mContext);
			}else {
				startActivity(new Intent(mContext, EditBroadActivity.class));
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Loads a page of posts.
	 * @param way LOADFIRST replaces the list, LOADMORE appends the next page
	 */
	private void initBroad(final int way) {
		// Requests 10 posts per page. On failure, or on a "failed" result, a LOADMORE call undoes
		// the page increment from onLoadMore; a LOADFIRST call leaves currPage as set.
		try {
			params = new RequestParams();
			params.addBodyParameter("currPage", currPage+"");
			params.addBodyParameter("pageSize", "10");
			http.send(HttpMethod.POST, QuadatorConstant.allPreview, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					// Both pull indicators are stopped whatever the mode, since the listener
					// cannot tell which gesture started the request.
					listView.stopRefresh();
					listView.stopLoadMore();
					Toast.makeText(mContext, "连接失败",  Toast.LENGTH_SHORT).show();
					// Example: on page 3 a pull-up sets currPage to 4; if that request fails it
					// falls back to 3, and from page 1 a failure gives 0, which is clamped to 1.
					switch (way) {
					case LOADMORE:
						currPage--;
						if (currPage<=0) {
							currPage=1;
						}
						break;
					default:
						break;
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					listView.stopRefresh();
					listView.stopLoadMore();
					try {
						JSONObject object=new JSONObject(responseInfo.result);
						String result=object.getString("result");
						// Any result other than "failed" is parsed as a GetBroadCast page.
						if ("failed".equals(result)) {
							Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
							switch (way) {
							case LOADMORE:
								currPage--;
								if (currPage<=0) {
									currPage=1;
								}
								break;
							default:
								break;
							}
						}else {
							switch (way) {
							case LOADFIRST://首次读取
								getBroad = GsonUtil.GsonToObject(responseInfo.result, GetBroadCast.class);
								// Clears the old list before the reference is replaced by the new
								// page's data.
								if (way==LOADFIRST&&list_broad!=null) {
									list_broad.clear();
								}
								list_broad =getBroad.getData();
								break;
							case LOADMORE://加载更多
								GetBroadCast getMore=GsonUtil.GsonToObject(responseInfo.result, GetBroadCast.class);
								// An empty page means the end was passed, so the page index is
								// stepped back and the next pull-up asks for the same page again.
								if (getMore.getData().size()==0) {
									currPage--;
									if (currPage<=0) {
										currPage=1;
									}
								}else {
									if (list_broad!=null) {
										// Appending only happens once a first page has created the
										// list; before that, extra pages are dropped.
										list_broad.addAll(getMore.getData());
									}	
								}
								break;
							default:
								break;
							}
							
							// The adapter holds the same list object, so items appended in place
							// show up after notifyDataSetChanged.
							adapter.setBroads(list_broad);
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, "失败",  Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Refresh always restarts from page 1 and replaces the whole list.
		currPage=1;
		initBroad(LOADFIRST);
	}
	@Override
	public void onLoadMore() {
		currPage++;
		initBroad(LOADMORE);
	}

	
	/**
	 * Row 0 is a header with the user's own photo; row n (n ≥ 1) shows post n-1. The view fields
	 * are filled in getView and used straight away in that same call.
	 */
	private class ListAdapter extends BaseAdapter {
		
		WebView subject_webView;
		ImageView title_photo,btn_mine;
		TextView subject_author;
		TextView subject_number;
		
		Button 	btn_transpond,btn_comment;
		FrameLayout layout;
		
		private LayoutInflater mInflater;
		/**
		 * Holds the activity's list by reference, set through setBroads.
		 */
		private List<BroadItem> list_broad;
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public void setBroads(List<BroadItem> list_broad) {
			this.list_broad=list_broad;
		}
		
		@Override
		public int getCount() {
			// One extra row for the header: 10 posts give 11 rows, and a null list gives none, so
			// no header appears before the first load.
			return list_broad == null ? 0 : list_broad.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Works in two passes: the first inflates a new layout for the row type and finds its
			// views, the second binds data and click handlers to them.
			int type=getItemViewType(position);
			
			switch (type) {
			case 0:
				// A new view is inflated on every call instead of reusing convertView.
				convertView=  mInflater.inflate(R.layout.broad_list_mine, null);
				btn_mine=(ImageView)convertView.findViewById(R.id.broad_btn_mine);
				layout=(FrameLayout)convertView.findViewById(R.id.broad_item_mine);
				break;
			case 1:
				convertView =  mInflater.inflate(R.layout.broad_list_item, null);
				title_photo=(ImageView)convertView.findViewById(R.id.broad_title_photo);
				subject_author=(TextView)convertView.findViewById(R.id.broad_subject_author);
				subject_number=(TextView)convertView.findViewById(R.id.broad_subject_number);
				subject_webView=(WebView)convertView.findViewById(R.id.broad_subject_webView);
				btn_transpond=(Button)convertView.findViewById(R.id.broad_item_transpond);
				btn_comment=(Button)convertView.findViewById(R.id.broad_item_comment);
				break;
			default:
				break;
			}
			
			switch (type) {
			case 0:
				// The header is one third of the screen height; on a 1920-pixel display it is 640
				// pixels tall, filling the width and anchored right and bottom.
				int height=getWindowManager().getDefaultDisplay().getHeight()/3;
				LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
				
				lp.gravity=Gravity.RIGHT | Gravity.BOTTOM;
				layout.setLayoutParams(lp);
				// Loads the current user's large photo by uid into the header.
				bitmap.display(btn_mine, QuadatorConstant.photo+"?size=big&uid="+uid,BaseBitmapLoadCallBack.handleCallBack());
				btn_mine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(BroadCastActivity.this, MyBroadCastActivity.class));
					}
				});
				break;
			case 1:
				subject_webView.setHorizontalScrollBarEnabled(false);
				subject_webView.setVerticalScrollBarEnabled(false);
				// Shifted by one because of the header row: row 3 shows list_broad.get(2).
				final BroadItem broadItem = list_broad.get(position-1);
				title_photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.show();
						int authorid=broadItem.getMain().getAuthorid();
						String username=broadItem.getMain().getAuthor();
						getInfo(authorid,username);
					}
				});
				bitmap.display(title_photo, QuadatorConstant.photo+"?size=big&uid="+broadItem.getMain().getAuthorid(),BaseBitmapLoadCallBack.handleCallBack());
				// Builds a head block with a viewport, a style that caps images at the view width
				// and draws them as 80-pixel floats, and the subject as a heading; the post body
				// is appended after it.
				String ht = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
						+ " <style type=\"text/css\">img, object { max-width: 100%;}img{width:80px; height:80px; float:left;border:0px;} body{color:#6B6B6B; font-size:14px;}p{text-indent:2em;}</style>"
						+"<h3>" + broadItem.getMain().getSubject() + "</h3></head>";
				// A null base URL and the "utf-8" encoding are passed with the HTML string.
				subject_webView.loadDataWithBaseURL(null,
						ht + broadItem.getMain().getMessage(), "text/html",
						"utf-8", null);
				subject_author.setText(list_broad.get(position-1).getMain().getAuthor());
				subject_number.setText(list_broad.get(position-1).getMain().getDateline());
				System.out.println("-------------"+broadItem.getMain().getTid());
				// Tapping the row opens the detail screen with the post's tid, message and author
				// as extras.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(BroadCastActivity.this, BroadCastDetailActivity.class);
						intent.putExtra("tid", broadItem.getMain().getTid());
						intent.putExtra("message", broadItem.getMain().getMessage());
						intent.putExtra("author", broadItem.getMain().getAuthor());
						startActivity(intent);
					}
				});
				
				btn_comment.setVisibility(View.VISIBLE);
				btn_comment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i=new Intent(BroadCastActivity.this, NewsCommentActivity.class);
						// Way 4 and the post's tid are passed to the comment screen as extras.
						i.putExtra("way", 4);
						i.putExtra("topicid", broadItem.getMain().getTid());
						startActivity(i);
					}
				});
				
				btn_transpond.setVisibility(View.VISIBLE);
				btn_transpond.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the forward dialog with this post's body and author.
						showDialog_Layout(mContext, broadItem.getMain().getMessage(),broadItem.getMain().getAuthor());
					}
				});
				break;
			default:
				break;
			}

			return convertView;
		}
		@Override
		public int getItemViewType(int position) {
			// Only position 0 gets type 0; getViewTypeCount returns 2 to match.
			return position==0?0:1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
	
	/**
	 * 获取Username等信息
	 */
	private void getInfo(final int uid,final String username) {
		// Posts the author's uid; on success it stores the returned profile on the application and
		// opens FriendActivity with the friend flag, username and uid. The progress dialog was
		// shown by the photo click and is closed on every outcome, though it stays open if parsing
		// throws before dismiss.
		RequestParams params=new RequestParams();
		params.addBodyParameter("uid", uid+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, QuadatorConstant.getUserByUserid,params,new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mContext, "连接超时", Toast.LENGTH_SHORT).show(); 
				dialog.dismiss();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				try {
					JSONObject object=new JSONObject(responseInfo.result);
					String result=object.getString("result");
					if ("successful".equals(result)) {
						GetFriendInof getFriend=GsonUtil.GsonToObject(responseInfo.result, GetFriendInof.class);
						app.setSearchFriend(getFriend.getData());
						Intent i=new Intent();
						i.setClass(BroadCastActivity.this, FriendActivity.class);
						
						// A status of 1 sets the "isFrent" extra to true; any other value sets it
						// to false.
						int status=getFriend.getData().getStatus();
						if (status==1) {//朋友
							i.putExtra("isFrent", true);
						}else {
							i.putExtra("isFrent", false);
						}
						i.putExtra("username", username);
						i.putExtra("uid", uid);
						startActivity(i);
					}else {
						Toast.makeText(mContext, "失败",  Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, R.string.error_transform,  Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Shows a dialog with a text box; confirming posts the typed text with the original post
	 * attached, and cancelling just closes it.
	 */
	private void showDialog_Layout(Context context, final String content,final String author) {
		LayoutInflater factory = LayoutInflater.from(BroadCastActivity.this);
		final View textEntryView = factory.inflate(
				R.layout.broad_transpond_dialog, null);
		final EditText edtInput = (EditText) textEntryView.findViewById(R.id.edtInput);
		Builder builder = new AlertDialog.Builder(context);
		// Not cancellable, so it can only be left through one of the two buttons.
		builder.setCancelable(false);
		builder.setTitle("转发");
		builder.setView(textEntryView);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Example: typing "nice" for a post by A with body B gives "nice<br/>转自:A<br/>B".
				String message=edtInput.getText()+"<br/>转自:"+author+"<br/>"+content;
				broadHttp(message);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss(); // 取消弹窗
			}
		});
		builder.show();
	}
	

	/**
	 * Publishes the message as a new post by the current user and reports the outcome in a toast;
	 * it does not reload the feed.
	 */
	private void broadHttp(String message) {
		try {
			params = new RequestParams();
			params.addBodyParameter("uid", uid+"");
			// The subject is sent empty; the forwarded text goes only in the message.
			params.addBodyParameter("subject", "");
			params.addBodyParameter("message", message);
			// Sends the address stored on the application object as useip.
			params.addBodyParameter("useip", app.ip);
			http.send(HttpMethod.POST, QuadatorConstant.publishPreview,
					params, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error,
								String msg) {
							// Dismisses the shared progress dialog on every outcome, whether or
							// not it was showing.
							dialog.dismiss();
							Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dialog.dismiss();
							try {
								JSONObject  object=new JSONObject(responseInfo.result);
								if ("failed".equals(object.getString("result"))) {
									Toast.makeText(mContext, "转发失败",  Toast.LENGTH_SHORT).show();
								}else {
									Toast.makeText(mContext, "转发成功",  Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "失败",  Toast.LENGTH_SHORT).show();
							}
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to StatService so the screen's visits are counted.
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Re-reads the stored id only while uid is still 0, so returning from login loads page 1
		// once; later resumes with a known user never reload.
		if (uid==0 && (uid=sp.getInt("dzuserid", 0))!=0) {
			currPage=1;
			initBroad(LOADFIRST);
		}
	}
}
