/*
 * Shows the posts of one broadcast thread, identified by the tid extra, in a pull-to-refresh
 * XListView. Posts are fetched by POST in pages of 10. The currPage field is moved forward before
 * a load-more request and moved back when that request fails or returns nothing. Each page is
 * either swapped in as the whole list or appended to it, then handed to the inner ListAdapter,
 * which renders every post in a WebView. The top bar forwards the thread through a text dialog
 * that posts a new message, opens the comment screen, or closes the activity.
 */
package com.quadator.tafb.activity.broad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsCommentActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.broad.BroadDetails;
import com.quadator.tafb.po.broad.GetBroadDetails;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.xlistview.XListView;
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

/**
 * Refresh and load-more gestures come back through the IXListViewListener callbacks onRefresh and
 * onLoadMore, which is why the activity registers itself in initData.
 */
public class BroadCastDetailActivity extends BaseActivity implements XListView.IXListViewListener{
	private Context mContext;
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.broaddetails_listview)
	XListView listView;
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	/**
	 * Holds the last first-page response, and list_broad holds the posts currently shown. The
	 * adapter is given this same list object, so appending to it here also changes what the
	 * adapter shows.
	 */
	private GetBroadDetails getBroad;
	private List<BroadDetails> list_broad;
	/**
	 * Filled from the launching Intent's extras. Without a bundle, tid stays 0 and message and
	 * author stay null.
	 */
	private int tid;
	private String message;
	private String author;
	private ListAdapter adapter;
	/**
	 * Both initBroad and broadHttp replace this object before each request, so body fields from an
	 * earlier request never carry over.
	 */
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();
	/**
	 * One-based page index sent to the server. Every rollback path clamps it so it never goes
	 * below 1.
	 */
	private int currPage = 1;
	private Intent i = new Intent();
	/**
	 * Modes passed to initBroad. LOADFIRST replaces the list and LOADMORE appends to it.
	 */
	final int LOADFIRST = 0;
	final int LOADMORE = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broaddetails);
		// Must run before initData, because it fills the @ViewInject fields and binds the @OnClick
		// method. Before it runs, listView and tv_title are null.
		ViewUtils.inject(this);
		mContext = this;
		app = (QuadatorApplication) getApplication();
		// Registers this screen in the application-wide activity list kept by QuadatorApplication.
		app.activitys.add(this);
		initData();
		initBroad(LOADFIRST);
	}

	private void initData() {
		bitmap = app.bitmap;
		tv_title.setText("广播详情");
		btn_more.setVisibility(View.INVISIBLE);
		if(getIntent()!=null){
			Bundle bundle = getIntent().getExtras();
			if(bundle!=null){
				tid = bundle.getInt("tid");
				message = bundle.getString("message");
				author = bundle.getString("author");
			}
		}
		
        // Turns on both pull gestures. Their callbacks arrive at onRefresh and onLoadMore below.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setDivider(null);
        listView.setDividerHeight(5);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
	}
	/**
	 * Starts the target screen and then finishes this one, so Back does not return here.
	 */
	private void removeCustomView(Class target) {
		startActivity(new Intent(mContext,target));
		finish();
	}
	private void initBottomClickListener(){
		cusview.btn6.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					removeCustomView(HotMainActivity.class);
				}
			});
			cusview.btn1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					removeCustomView(NewsMainActivity.class);
				}
			});
			cusview.btn2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					removeCustomView(CitySearchActivity.class);
				}
			});
			cusview.btn4.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					removeCustomView(Group2Activity.class);
				}
			});
			cusview.btn5.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					removeCustomView(FindActivity.class);
				}
			});
	}
	/**
	 * ViewUtils.inject routes clicks on the back icon and on the forward and comment views of the
	 * activity layout to this method.
	 */
	@OnClick({R.id.main_top_left,R.id.broad_item_transpond,R.id.broad_item_comment})
	public void onClick(View v){
		switch (v.getId()) {
		//转发
		case R.id.broad_item_transpond:
			showDialog_Layout(this,message,author);
			break;
		//评论
		case R.id.broad_item_comment:
			// The comment screen gets way 4 and the thread id as topicid.
			Intent i = new Intent(this,NewsCommentActivity.class);
			i.putExtra("way", 4);
			i.putExtra("topicid", tid);
			startActivity(i);
			break;
		case R.id.main_top_left:
			finish();
			break;
		}
	}
	/**
	 * Builds the forward dialog around an EditText for the user's own remark. Nothing is sent
	 * until the positive button is pressed.
	 */
	private void showDialog_Layout(Context context,String content,String author) {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.broad_transpond_dialog, null);
		final EditText edtInput = (EditText) textEntryView.findViewById(R.id.edtInput);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// With cancel disabled, Back and taps outside the dialog do nothing, so only the two
		// buttons close it.
		builder.setCancelable(false);
		builder.setTitle("转发");
		builder.setView(textEntryView);
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The new message is the remark, the author and the original text joined with HTML
				// line breaks. For example, remark "hi", author "A" and content "X" give
				// "hi<br/>转自:A<br/>X".
				broadHttp(edtInput.getText()+"<br/>转自:"+author+"<br/>"+content);
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	private void broadHttp(String content) {
		try {
			// The user id comes from the "usermsg" preferences under "dzuserid". If it is absent,
			// the default 0 is sent as the string "0".
			SharedPreferences sp = getSharedPreferences("usermsg", MODE_PRIVATE);
			params = new RequestParams();
			params.addBodyParameter("uid", sp.getInt("dzuserid", 0)+"");
			params.addBodyParameter("subject", "");
			params.addBodyParameter("message", content);
			params.addBodyParameter("useip", app.ip);
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.publishPreview, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					dialog.dismiss();
					Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						try {
							// Only a result value of exactly "failed" counts as failure; any other
							// value shows success. A body without a "result" key throws
							// JSONException and shows the generic failure toast.
							if ("failed".equals(new JSONObject(responseInfo.result).getString("result"))) {
								Toast.makeText(mContext, "转发失败", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(mContext, "转发成功", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} catch (Exception e) {
				dialog.dismiss();
				e.printStackTrace();
		}
	}
	/**
	 * Sends the request for the page currently in currPage, and way decides how the response is
	 * merged. onLoadMore has already advanced currPage, so every failure path for LOADMORE steps
	 * it back.
	 */
	private void initBroad(int way) {
		try {
			params = new RequestParams();
			params.addBodyParameter("tid",tid + "");
			params.addBodyParameter("currPage",currPage + "");
			params.addBodyParameter("pageSize","10");
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPcPostByTid, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					// Both indicators are stopped whichever gesture started the request, so the
					// list never stays stuck showing a spinner.
					listView.stopRefresh();
					listView.stopLoadMore();
					Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
					switch (way) {
					case LOADFIRST:
						break;
					case LOADMORE:
						// Rolls back the page that never loaded, so the next pull asks for it
						// again. For example, if a request for page 3 fails, currPage returns to
						// 2, and the next load-more requests 3 again.
						currPage -- ;
						if (currPage<=0) {
							currPage = 1;
						}
						break;
					}
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					listView.stopRefresh();
					listView.stopLoadMore();
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						String result = json.getString("result");
						if("failed".equals(result)){
							Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
							switch (way) {
							case LOADFIRST:
								break;
							case LOADMORE:
								currPage -- ;
								if (currPage<=0) {
									currPage = 1;
								}
								break;
							}
						}else{
							switch (way) {
							case LOADFIRST:
								getBroad = GsonUtil.GsonToObject(responseInfo.result, GetBroadDetails.class);
								// The old list is cleared before the reference is replaced. The
								// adapter still points at that list until setBroads runs a few
								// lines below.
								if (way==LOADFIRST&&list_broad!=null) {
									list_broad.clear();
								}
								list_broad = getBroad.getData();
								break;
							case LOADMORE:
								GetBroadDetails getMore = GsonUtil.GsonToObject(responseInfo.result, GetBroadDetails.class);
								// An empty page means there is nothing more to load. Stepping back
								// keeps repeated pulls from pushing currPage past the last real
								// page.
								if(getMore.getData().size()==0){
									currPage -- ;
									if (currPage<=0) {
										currPage = 1;
									}
								}else{
									// If the first load never succeeded, list_broad is null and
									// the extra page is discarded.
									if (list_broad!=null) {
										list_broad.addAll(getMore.getData());
									}
								}
								break;
							}
							// Passes in the current list reference, which after a refresh is a new
							// object, and then redraws the rows.
							adapter.setBroads(list_broad);
							adapter.notifyDataSetChanged();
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
	@Override
	public void onRefresh() {
		// A refresh always restarts from page 1 and replaces the list instead of appending.
		currPage = 1;
		initBroad(LOADFIRST);
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the request is sent. initBroad undoes this when the page
		// does not arrive.
		currPage ++;
		initBroad(LOADMORE);
	}
	
	/***
	 * 广播列表适配器
	 */
	private class ListAdapter extends BaseAdapter{
		/**
		 * A separate reference from the activity's list_broad, updated only through setBroads.
		 * getCount treats null as an empty list.
		 */
		private List<BroadDetails> list_broad;
		private LayoutInflater mInflater;
		/**
		 * These view fields are overwritten every time getView builds a row. They describe only
		 * the row most recently built.
		 */
		ImageView btn_mine;
		FrameLayout layout;
		ImageView title_photo;
		TextView subject_author;
		TextView number;
		WebView subject_webView ;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context); 
		}
		
		public void setBroads(List<BroadDetails> list_broad){
			this.list_broad = list_broad;
		}
		
		@Override
		public int getCount() {
			return list_broad!=null?list_broad.size():0;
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
		public int getItemViewType(int position){
			return 1;  
		}
		@Override
		public int getViewTypeCount(){ 
			return 1;  
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				// getItemViewType returns 1, so each call takes the broad_list_item branch and
				// inflates a fresh row.
				int type = getItemViewType(position);  
				switch (type) {
				case 0:
					convertView = mInflater.inflate(R.layout.broad_list_mine, null);
					btn_mine = (ImageView)convertView.findViewById(R.id.broad_btn_mine);
					layout = (FrameLayout)convertView.findViewById(R.id.broad_item_mine);
					break;
				case 1:
					convertView = mInflater.inflate(R.layout.broad_list_item, null);
					title_photo = (ImageView)convertView.findViewById(R.id.broad_title_photo);
					subject_author = (TextView)convertView.findViewById(R.id.broad_subject_author);
					number = (TextView)convertView.findViewById(R.id.broad_subject_number);
					subject_webView = (WebView)convertView.findViewById(R.id.broad_subject_webView);
					break;
				}
				switch (type) {
				case 1:
					subject_webView.setHorizontalScrollBarEnabled(false);//水平不显示
					subject_webView.setVerticalScrollBarEnabled(false); //垂直不显示 
					// The avatar is loaded through the application's shared BitmapUtils, using the
					// big size and the post's author id appended to QuadatorConstant.photo.
					bitmap.display(title_photo, QuadatorConstant.photo+"?size=big&uid="+list_broad.get(position).getAuthorid(),BaseBitmapLoadCallBack.handleCallBack());
					// Shows the post's position field with a floor suffix. For example, position 3
					// is shown as "3楼".
					number.setText(list_broad.get(position).getPosition()+"楼");
					// The subject is HTML-escaped before it goes into the h3 header. The style
					// block limits objects to the page width and fixes images at 240px wide.
					String ht = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> <style type=\"text/css\">object { max-width: 100%;}img{width:240px; text-align:center;} body{color:#6B6B6B; font-size:14px;}p{text-indent:2em;}</style><h3>"+TextUtils.htmlEncode(String.valueOf(list_broad.get(position).getSubject()))+"</h3></head>";
					// The message body is appended after the header as raw HTML, and the page is
					// loaded with a null base URL.
					subject_webView.loadDataWithBaseURL(null,ht+list_broad.get(position).getMessage(), "text/html", "utf-8", null);
					subject_author.setText(list_broad.get(position).getAuthor()+"发表于"+list_broad.get(position).getDateline());
					break;
				}
			return convertView;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Baidu StatService pairs this onPause call with the onResume call below to measure time
		// spent on this page.
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
