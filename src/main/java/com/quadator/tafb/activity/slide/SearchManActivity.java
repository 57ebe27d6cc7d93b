/*
 * Searches users by nickname and shows the matches in a pull-to-refresh list, twenty per page. A
 * tap on the top-right button, a pull-down refresh and a pull-up load all lead to httpSearch,
 * which posts str_nick and currPage; its callback either replaces list_friends (first page) or
 * appends to it (later page) and hands that list to ListAdapter. currPage is shared state: it is
 * advanced before a load-more request and stepped back when that request fails or returns nothing.
 * Tapping a row opens FriendActivity with that user's uid and username, and the bottom bar buttons
 * switch to other sections and finish this screen.
 */
package com.quadator.tafb.activity.slide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.slider.GetSearchFriends;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseHelper;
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

import org.json.JSONObject;

/** 查询好友Activity */
public class SearchManActivity extends Activity implements XListView.IXListViewListener {
	@ViewInject(R.id.searchman_listView) XListView listView;
	@ViewInject(R.id.searchman_edt_nick) EditText edt_nick;
	@ViewInject(R.id.mycusView) CustomView cusview;
	
	@ViewInject(R.id.main_top_middle) TextView tv_title;
	@ViewInject(R.id.main_top_left) ImageView btn_back;
	@ViewInject(R.id.main_top_right) Button btn_more;
	
	private ListAdapter adapter;
	/**
	 * The same list instance is handed to ListAdapter, so clearing or appending here changes what
	 * the adapter reads on its next notifyDataSetChanged.
	 */
	private List<SearchFriend> list_friends;
	private GetSearchFriends getFriends;
	private Context mContext;
	private BitmapUtils bitmap;
	private QuadatorApplication app;
	ProgressDialog dialog;
	/**
	 * Captured only on a search click; refresh and load-more reuse it instead of rereading the
	 * edit box, so editing the field without tapping search does not change later pages.
	 */
	private String str_nick;
	
	/**
	 * One Intent reused for every row tap; each tap overwrites the uid and username extras and the
	 * target class before starting.
	 */
	private Intent i = new Intent();
	private RequestParams params = new RequestParams();
	private HttpUtils http = new HttpUtils();
	
	/**
	 * Passed to httpSearch as its way argument, where it selects replacing versus appending in the
	 * response handler.
	 */
	final int LOADERFIRST = 1;//刷新
	final int LODERMORE = 2;//加载更多
	/**
	 * Page numbers start at 1 and are sent as the currPage parameter.
	 */
	private int currPage = 1;//第几页
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_searchman);
		ViewUtils.inject(this);
		this.mContext = this;
		// Created once here and then shown and dismissed around every request.
		dialog = BaseHelper.showDialog(mContext, "请稍后...");
		app = (QuadatorApplication) this.getApplication();
		app.activitys.add(this);
		bitmap = app.bitmap;
        tv_title.setText("添加好友");
        btn_more.setGravity(Gravity.CENTER);
		btn_more.setBackgroundResource(R.drawable.serch);
		// Both pull gestures are enabled and reported to this activity through onRefresh and
		// onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(5);
		// The list stays hidden until a search returns at least one user.
		listView.setVisibility(View.GONE);
		adapter  = new ListAdapter(this);
		listView.setAdapter(adapter);
		
		initBottomClickListener();
	}
	
	/** 点击底部的listener*/
	private void initBottomClickListener(){
		//点击热门
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {removeCustomView(HotMainActivity.class);}
		});
		//点击新闻
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {removeCustomView(NewsMainActivity.class);}
		});
		//点击商圈
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {removeCustomView(CitySearchActivity.class);}
		});
		//点击圈子
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {removeCustomView(Group2Activity.class);}
		});
		//点击发现
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {removeCustomView(FindActivity.class);}
		});
	}
	
	/** 点击跳转Activity*/
	private void removeCustomView(Class cla) {startActivity(new Intent(SearchManActivity.this,cla));SearchManActivity.this.finish();}
	
	@OnClick({ R.id.main_top_left,R.id.main_top_right})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_top_left:this.finish();break;//点击回退键
			case R.id.main_top_right:
				str_nick = edt_nick.getText().toString();
				// An empty field shows a prompt instead of sending a request; text made only of
				// spaces still counts as a nickname.
				if(!"".equals(str_nick)){
					// A new nickname always starts from the first page.
					currPage = 1;
					httpSearch(LOADERFIRST);
				}else{
					Toast.makeText(mContext, "请输入要查找的好友昵称", Toast.LENGTH_SHORT).show();
				}
			break;//点击搜索
		}
	}
	
	@Override
	public void onRefresh() {//刷新
		// Repeats the last nickname search from page 1, replacing the shown list.
		currPage = 1;
		httpSearch(LOADERFIRST);
	}

	@Override
	public void onLoadMore() {//加载更多
		// The page is advanced before the request and rolled back by the callback if that page
		// fails or comes back empty; e.g. on page 3 a pull-up requests page 4, and an empty answer
		// sets currPage back to 3.
		currPage +=1;
		httpSearch(LODERMORE);
	}
	
	/** 查询好友*/
	private void httpSearch(final int way){
		try{
			dialog.show();
			// A fresh RequestParams on each call so body parameters from an earlier request are
			// not sent again.
			params = new RequestParams();
			params.addBodyParameter("username", str_nick);//昵称
			params.addBodyParameter("currPage", currPage+"");//第几页
			params.addBodyParameter("pageSize", "20");//每页显示多少条
			
			http.send(HttpRequest.HttpMethod.POST,QuadatorConstant.getUserByUsername,params,new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception,String msg) {
							dialog.dismiss();
							// Both list animations are stopped whichever gesture started the
							// request.
							if(listView != null){listView.stopRefresh();listView.stopLoadMore();}
							Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
							switch(way){
								// Only a failed load-more rolls back the page it advanced; the
								// floor of 1 keeps the counter on a valid page.
								case LODERMORE:currPage -=1;if(currPage<=0){currPage =1;} break;
							}
						}
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							dialog.dismiss();
							 if(listView != null){listView.stopRefresh();listView.stopLoadMore();}
							try{
								JSONObject json = new JSONObject(response.result);
								// The server marks errors with result set to "failed"; a missing
								// result key makes getString throw, which ends in the catch below.
								String str_result = json.getString("result");
								if("failed".equals(str_result)){
									Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
									switch(way){
										case LODERMORE:currPage -=1;if(currPage<=0){currPage =1;} break;
									}
								}else{
									switch(way){
									case LOADERFIRST://刷新
										getFriends = GsonUtil.GsonToObject(response.result, GetSearchFriends.class);
										// The adapter may still hold the old list, so it is
										// cleared before list_friends is pointed at the new page's
										// data.
										if(list_friends != null){list_friends.clear();}
										list_friends = getFriends.getData();
										break;
									case LODERMORE://加载更多
										GetSearchFriends getMore = GsonUtil.GsonToObject(response.result, GetSearchFriends.class);
										// An empty extra page means there is nothing further, so
										// the counter steps back and the list is kept as it is.
										if(getMore.getData().size() == 0){
											currPage -=1;if(currPage<=0){currPage =1;}
										}else{
											list_friends.addAll(getMore.getData());
										}
										break;
									}
									// An empty result hides the list and shows a notice; otherwise
									// the adapter is given list_friends and redrawn.
									if(list_friends == null || list_friends.size() == 0){
										listView.setVisibility(View.GONE);
										Toast.makeText(mContext, "暂无", Toast.LENGTH_SHORT).show();
									}else{
										listView.setVisibility(View.VISIBLE);
										adapter.setFriends(list_friends);
										adapter.notifyDataSetChanged();
									}
								}
							}catch(Exception e){
								// Any JSON or mapping error in the response ends here with a short
								// toast.
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							}
						}
			});
		}catch(Exception e){e.printStackTrace();}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to the stats service for usage tracking.
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	/**
	 * Reads rows by position straight from the list given through setFriends; getItem and
	 * getItemId return placeholder values.
	 */
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<SearchFriend> list_friend;
		public ListAdapter(Context context){mInflater = LayoutInflater.from(context);}
		public void setFriends(List<SearchFriend> list_friends){this.list_friend =list_friends;}
		@Override
		public int getCount() {return list_friend != null ? list_friend.size() : 0;}
		@Override
		public Object getItem(int position) {return null;}
		@Override
		public long getItemId(int position) {return 0;}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				ViewHolder holder;
				// Rows are recycled: a row is inflated and its views injected into a new
				// ViewHolder only when no old view is passed in; otherwise the holder is read back
				// from the tag.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.friends_list_item, null);
					holder = new ViewHolder();
					ViewUtils.inject(holder, convertView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Avatar URL is QuadatorConstant.photo plus the big size and the friend's uid.
				bitmap.display(holder.photo, QuadatorConstant.photo+"?size=big&uid="+list_friend.get(position).getUid());
				holder.name.setText(list_friend.get(position).getUsername());
				
				//绑定单击事件
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						i.putExtra("uid", list_friend.get(position).getUid());
						i.putExtra("username", list_friend.get(position).getUsername());
						i.setClass(mContext, FriendActivity.class);
						startActivity(i);
					}
				});
			}catch (Exception e) {e.printStackTrace();}
			return convertView;
		}
	}
	
	/**
	 * Views of one list row, filled by ViewUtils.inject from the friends_list_item layout.
	 */
	class ViewHolder{
		@ViewInject(R.id.friends_item_photo) ImageView photo;//好友列表界面头像
		@ViewInject(R.id.friends_item_nickname) TextView name;//好友列表界面昵称
	}
}
