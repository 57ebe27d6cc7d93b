/*
 * Lists the comments on one product, fetched page by page for the id in the "goodsid" extra and
 * shown in a pull-to-refresh list. Each time the screen resumes, and on each pull-down, it reloads
 * page 1; pulling up asks for the next page. httpComments posts goods_id and currPage, and its way
 * argument chooses between replacing the list (0) and appending to it (1). currPage and totalPage
 * are updated from the reply and stepped back when an append fails or comes back empty. The
 * top-right button opens the review screen for a signed-in user and the login screen otherwise.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.news.CommentContent;
import com.quadator.tafb.po.news.GetCommentsList;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullToRefreshView;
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

public class ShopCommentsActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {

	@ViewInject(R.id.main_top_left)
	ImageView btn_back ;			//返回
	@ViewInject(R.id.main_top_middle)
	TextView tv_title ;				//标题
	@ViewInject(R.id.main_top_right)
	Button btn_more ;				//右上角按钮
	@ViewInject(R.id.comments_list)
	ListView listView ;				//内容
	@ViewInject(R.id.comments_listview)
	PullToRefreshView pullView ; 	//刷新
	private ListAdapter adapter ;
	private QuadatorApplication app ;
	private JSONObject jsonObj ;
	private ProgressDialog dialog ;
	private String goodsid ;
	private String result ;
	/**
	 * After setList the activity and the adapter hold the same list object, so clear and addAll
	 * here change what the adapter shows.
	 */
	private List<CommentContent> commentsList ;
	/**
	 * Holds the "usermsg" preferences. Its dzuserid entry, read as 0 when absent, tells whether a
	 * user is signed in.
	 */
	private SharedPreferences sp ;
	/*
	 * 初始化当前页和最大页
	 */
	private int currPage = 1 ;
	/**
	 * Starts at 0, so a pull-up before the first reply moves currPage to 2, finds it past the end
	 * and sends nothing.
	 */
	private int totalPage = 0 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		ViewUtils.inject(this);
		
		try{
			sp = getSharedPreferences("usermsg", MODE_PRIVATE);
			
			goodsid = getIntent().getStringExtra("goodsid");
			
			initData();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initData() {
		tv_title.setText("评价");
		btn_more.setBackgroundResource(R.drawable.btn_title_edit);
		
		app = (QuadatorApplication) getApplication();
		// Adds this activity to the application's shared activitys list.
		app.activitys.add(this);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		pullView.setOnHeaderRefreshListener(this);	//头布局
		pullView.setOnFooterRefreshListener(this);  //脚布局
		dialog = new ProgressDialog(this);
		// The dialog is created here but only shown in onResume.
		dialog.setMessage("正在获取数据");
		
	}

	@OnClick({R.id.main_top_left,R.id.main_top_right})
	public void onClick(View v){
		switch(v.getId()){
		case R.id.main_top_left:
			finish();
			break ;
		case R.id.main_top_right:
			Intent intent = new Intent();
			// getInt falls back to 0 when no id is stored. The id is compared as text and passed
			// on as a string extra.
			if(!(sp.getInt("dzuserid", 0) + "").equals("0")){
				intent.putExtra("goodsid", goodsid);
				intent.putExtra("userid", sp.getInt("dzuserid", 0) + "");
				intent.setClass(ShopCommentsActivity.this, AppraiseActivity.class);
			}else{
				intent.setClass(ShopCommentsActivity.this, LoginActivity.class);
				Toast.makeText(ShopCommentsActivity.this, "您尚未登录！", Toast.LENGTH_SHORT).show();
			}
			// Both branches start the intent that was set up above.
			startActivity(intent);
			break ;
			
		}
		
	}
	
	/*
	 * 访问服务器
	 */
	private void httpComments(final int way){
		RequestParams params = new RequestParams();
		
		params.addBodyParameter("goods_id", goodsid);
		// currPage has already been moved by the caller: onFooterRefresh raises it by one, and
		// reloads set it to 1.
		params.addBodyParameter("currPage", currPage+"");
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCommentsList, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				dialog.dismiss();
				pullView.onHeaderRefreshComplete();
				pullView.onFooterRefreshComplete();
				Toast.makeText(ShopCommentsActivity.this, "访问失败", Toast.LENGTH_SHORT).show();
				// Undoes the increment from onFooterRefresh so the next pull-up asks for the same
				// page again. A failed reload needs no rollback, since currPage was set to 1.
				switch(way){
				case 1://脚刷新，页数-1
					currPage -= 1 ;
					break ;
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try{
					dialog.dismiss();
					pullView.onHeaderRefreshComplete();
					pullView.onFooterRefreshComplete();
					
					jsonObj = new JSONObject(response.result);
					result = jsonObj.getString("result");
					// Any result other than "successful" keeps the current list and page numbers.
					if(!"successful".equals(result)){
						Toast.makeText(ShopCommentsActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}else{
						switch(way){
						case 0://初始化
							GetCommentsList getComments = GsonUtil.GsonToObject(response.result, GetCommentsList.class);
							// A reload empties the shared list only once page 1 has come; until then,
							// or if it fails, the adapter keeps showing the rows it has.
							if(commentsList != null){//清空列表
								commentsList.clear() ;
							}
							commentsList = getComments.getData();
							// Both counters come from the server. For example, a reply with
							// totalPage 3 and currentPage 1 allows two more pull-ups before the
							// no-more message.
							totalPage = getComments.getTotalPage();
							currPage = getComments.getCurrentPage();
							break ;
						case 1://加载更多
							GetCommentsList getMore = GsonUtil.GsonToObject(response.result, GetCommentsList.class);
							// Appends to the list the adapter already holds.
							commentsList.addAll(getMore.getData());
							// An empty page means the end was reached early. currPage is stepped
							// back so it again names the last page that had data.
							if(getMore.getData().size() == 0){//没有更多啦
								Toast.makeText(ShopCommentsActivity.this, "没有更多", Toast.LENGTH_LONG).show();
								currPage -= 1 ;
							}else{
								currPage = getMore.getCurrentPage();
							}
							break ;
						}
						// On a reload this hands the adapter the new list object; after an append
						// it passes the same list again.
						adapter.setList(commentsList);
						adapter.notifyDataSetChanged();
					}
				}catch(Exception e){
					Toast.makeText(ShopCommentsActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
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
		// Runs on first display and again each time the screen comes back to the front, from page 1.
		currPage = 1 ;
		httpComments(0);
		// Only this entry point shows the dialog; pull-down reloads rely on the pull view's own
		// header indicator.
		dialog.show();
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		currPage = 1 ;
		httpComments(0);
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Example: with totalPage 3 and currPage 3 this becomes 4, no request is sent, and
		// currPage stays 4. Later pull-ups keep exceeding totalPage until a reload resets it to 1.
		currPage += 1 ;
		if(currPage > totalPage){
			Toast.makeText(ShopCommentsActivity.this, "没有更多", Toast.LENGTH_LONG).show();
			pullView.onHeaderRefreshComplete();
			pullView.onFooterRefreshComplete();
		}else{
			httpComments(1);
		}
	}
	

	
	/**
	 * Caches a comment row's child views in the view's tag for reuse.
	 */
	class ViewHolder{
		TextView content ;
		TextView username ;
		ImageView head_img ;
		TextView time ;
	}
	
	private class ListAdapter extends BaseAdapter{

		private LayoutInflater mInflater ;
		List<CommentContent> commentsList ;
		
		public ListAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		public void setList(List<CommentContent> commentsList){
			this.commentsList = commentsList ;
		}
		@Override
		public int getCount() {
			return commentsList != null ? commentsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Neither item lookup nor item ids are used: this returns null and getItemId returns
			// 0.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_comment, null);
				holder = new ViewHolder();
				holder.username = (TextView) convertView.findViewById(R.id.comments_tv_username);
				holder.content = (TextView) convertView.findViewById(R.id.comments_tv_content);
				holder.head_img = (ImageView) convertView.findViewById(R.id.comments_img_head);
				holder.time = (TextView) convertView.findViewById(R.id.comments_tv_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Avatars are never shown. Hiding the image on every bind keeps recycled rows the
			// same.
			holder.head_img.setVisibility(View.GONE);//每个都得隐藏
			holder.content.setText(commentsList.get(position).getAppraise_content());
			holder.username.setText(commentsList.get(position).getUsername());
			holder.time.setText(commentsList.get(position).getAppraise_datetime());
			return convertView;
		}
		
	}



}
