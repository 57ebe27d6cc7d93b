/*
 * Lists the logged-in user's collected goods, page by page, under a coupon title. The user id
 * comes from the "usermsg" preferences; when it is 0, a toast shows and the login screen opens.
 * Every onResume asks for page 1, a header pull resets to page 1, and a footer pull moves
 * currentPage forward. getInfor posts the user id and page, drops entries without a goods id, and
 * either replaces the list or appends the page. Tapping a row opens its details. A long press asks
 * for confirmation, posts the collect id to the delete endpoint, and reloads page 1 when that
 * succeeds.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.shop.CollectData;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullToRefreshView;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/** 
 *
 * @Description 我的优惠券
 */
public class ShoppingCartActivity extends Activity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener
{
	/**
	 * Preferences file read in onCreate and again on every onResume.
	 */
	private SharedPreferences sp;
	/**
	 * Stored as an int but sent to the server as a string; 0 means no login.
	 */
	private int user_id;
	
	//顶部
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	
	@ViewInject(R.id.shopping_cart_pull_view)
	PullToRefreshView shopping_cart_pull_view; 
	
	@ViewInject(R.id.shopping_cart_listview)
	ListView  shopping_cart_listview;                //收藏列表
	/**
	 * Filtered, merged list last handed to a new adapter.
	 */
	private List<CollectData> orderList;
	BitmapUtils bitmapUtils;  
	private OrderAdapter orderAdapter;
	
	/**
	 * Page last requested. The footer raises it before the request, and a reply for another page
	 * steps it back.
	 */
	private int currentPage=1;// 当前页
	
	private QuadatorApplication app;
	private int iposition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shoppingcart);
		ViewUtils.inject(this);
		
		shopping_cart_pull_view.setOnFooterRefreshListener(this); 
		shopping_cart_pull_view.setOnHeaderRefreshListener(this); 
		
		bitmapUtils=((QuadatorApplication)getApplication()).bitmap;
		// This is the application's shared instance, so these failure and loading placeholders
		// stay set on it after this screen.
		bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.default_error));
		bitmapUtils.configDefaultLoadingImage(getResources().getDrawable(R.drawable.jiazaimoren));
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		// 0 is both the default and the "not logged in" value. Only initUI is skipped in that
		// case; onResume reads the user id again and still calls getInfor.
		user_id = sp.getInt("dzuserid", 0);
		// Only the toast and the login jump happen here; the request itself is left to onResume.
		if(user_id==0){
			BaseHelper.shortToast(ShoppingCartActivity.this, "未登录");
			BaseHelper.goLogin(ShoppingCartActivity.this);
		}else{
			initUI();
		}

		app = (QuadatorApplication) getApplication();         
	}
	private void initUI() {
		tv_title.setText("我的优惠券");
		btn_more.setVisibility(View.GONE);
	}
	
	/**
	 * The page asked for becomes the currentPage field, which is sent.
	 */
	private void getInfor(String user_id,int page){
		currentPage = page;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("user_id", user_id);
		params.addQueryStringParameter("currentPage", currentPage+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.selectGoodsByUserId, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// Both indicators are stopped because either a header or a footer pull may have
				// started this request.
				shopping_cart_pull_view.onHeaderRefreshComplete();
				shopping_cart_pull_view.onFooterRefreshComplete();
				Toast.makeText(ShoppingCartActivity.this, getString(R.string.shopping_cart_textview002),Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String type = jsonObj.getString("type");
					if(type.equals("result")){
						String dataJson = jsonObj.getString("data");
						JSONObject jsonObjData = new JSONObject(dataJson);
						String currentPagestr = jsonObjData.getString("currentPage");
						// A reply is accepted if it echoes the requested page, or always while on
						// page 1. Page 1 replaces the whole list; a later page is appended to it.
						if(Integer.parseInt(currentPagestr) == currentPage || currentPage==1){
							
							String orderList_json = jsonObjData.getString("orderList");
				    		Type listType = new TypeToken<LinkedList<CollectData>>(){}.getType();  
				    		Gson gson = new Gson();
							orderList = gson.fromJson(orderList_json, listType);
							// Entries whose goods id is null are dropped, so every row the adapter
							// shows has an id to open.
							ArrayList<CollectData> tempList = new ArrayList<CollectData>();
							for(CollectData collect : orderList){
								if(collect.getGoods_id() != null){
									tempList.add(collect);
								}
							}
							// Puts the rows already shown ahead of the new page. For example, 10
							// shown rows plus an 8-row page 2 gives 18 rows, with the old ones
							// first.
							if(currentPage>1) tempList.addAll(0, orderAdapter.orderList);
							orderList = tempList;
							// A new adapter is built for every accepted reply, rather than
							// updating the old one.
							orderAdapter = new OrderAdapter();
							orderAdapter.setData(orderList);
							shopping_cart_listview.setAdapter(orderAdapter);
							
							if (currentPage>1) {
								Toast.makeText(ShoppingCartActivity.this, getString(R.string.shopping_cart_textview003),Toast.LENGTH_LONG).show();
							}
							shopping_cart_pull_view.onHeaderRefreshComplete();
							shopping_cart_pull_view.onFooterRefreshComplete();
						}else{
							// For example, a footer pull raised the page to 3 and the reply says
							// 2: the page drops back to 2, so the next footer pull asks for 3
							// again.
							currentPage--;
							if(currentPage<1)
								currentPage=1;
							shopping_cart_pull_view.onHeaderRefreshComplete();
							shopping_cart_pull_view.onFooterRefreshComplete();
							// The load-failed toast shows only if the page is still above 1 after
							// stepping back.
							if (currentPage>1) {
								Toast.makeText(ShoppingCartActivity.this, getString(R.string.shopping_cart_textview002),Toast.LENGTH_LONG).show();
							}
						}
					}
				} catch (Exception e) {
					// Parse errors, including a missing key from getString, also stop both
					// indicators so the pull view does not stay stuck.
					shopping_cart_pull_view.onHeaderRefreshComplete();
					shopping_cart_pull_view.onFooterRefreshComplete();
					Toast.makeText(ShoppingCartActivity.this, getString(R.string.shopping_cart_textview004),Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	@OnClick({R.id.main_top_left})
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.main_top_left: 
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header pull always restarts from page 1, which replaces the whole list.
		currentPage=1;
		getInfor(user_id+"", 1);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Advances first, so getInfor sends the next page and stores it back into currentPage.
		currentPage +=1;
		getInfor(user_id+"", currentPage);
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
		// Reloads page 1 on every resume, so the list refreshes after returning from details or
		// login; the user id is read again, and a user who was logged out at create gets the title.
		boolean wasLoggedOut = user_id == 0;
		// Picks up a login made on another screen since the last resume.
		user_id = sp.getInt("dzuserid", 0);
		if (wasLoggedOut && user_id != 0) {
			initUI();
		}
		// Sent even when the id is still 0.
		getInfor(user_id+"", 1);
	}
		
	public class OrderAdapter extends BaseAdapter
	{
		List<CollectData> orderList;
		private void setData(List<CollectData> orderList) {
			this.orderList = orderList;
		}
		public int getCount() {
			// No data yet means zero rows.
			return orderList==null?0:orderList.size();
		}

		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final GoodHolder holder;
			// New rows inflate and cache their views; recycled rows take the holder from their
			// tag.
			if(convertView==null)
			{
				convertView = View.inflate(ShoppingCartActivity.this, R.layout.shoppingcart_listview_item, null);
				holder = new GoodHolder();
				holder.good_img=(ImageView) convertView.findViewById(R.id.good_img);
				holder.good_name=(TextView) convertView.findViewById(R.id.good_name);
				holder.good_tuijian=(Button) convertView.findViewById(R.id.good_tuijian);
				holder.tv_newprice=(TextView) convertView.findViewById(R.id.tv_newprice);
				holder.tv_oldprice=(TextView) convertView.findViewById(R.id.tv_oldprice);
				convertView.setTag(holder);
			}
			else{
				holder=(GoodHolder) convertView.getTag();
			}
			bitmapUtils.display(holder.good_img,QuadatorConstant.shopGetPic+orderList.get(position).getImg_image1());
			holder.tv_newprice.setText(orderList.get(position).getGoods_newprice());
			holder.tv_oldprice.setText(orderList.get(position).getGoods_oldprice());
			holder.good_name.setText(orderList.get(position).getGoods_name());
			// A flag of "0" hides the recommend button; visibility is set both ways because
			// recycled rows keep old state.
			if(orderList.get(position).getGoods_ifrecommend().equals("0")){
				holder.good_tuijian.setVisibility(View.GONE);
			}else{
				holder.good_tuijian.setVisibility(View.VISIBLE);
			}
			convertView.setOnClickListener(new View.OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ShoppingCartActivity.this,GoodsDetailsActivity.class);
					// orderList here is the adapter's own field, which hides the activity field of
					// the same name.
					intent.putExtra("good_id", orderList.get(position).getGoods_id());
					startActivity(intent);
				}
			});	
			
			// 长按弹出取消收藏确认框
			convertView.setOnLongClickListener(new View.OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) {
					// Builds a confirmation dialog; returning true consumes the long press so the
					// click listener does not also fire.
					AlertDialog.Builder dialog=new AlertDialog.Builder(ShoppingCartActivity.this);
					dialog.setTitle("提示");
					dialog.setMessage("是否取消该收藏？");
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							iposition = which;
							// The collect id is taken from the row bound at this position when the
							// dialog was opened.
							deleteCollect(orderList.get(position).getCollect_id());
						}
					});
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					dialog.create().show();
					return true;
				}
			});
			return convertView;
		}
	}
	/**
	 * Posts collect_id as a body parameter; a "result" reply reloads page 1, and any other reply,
	 * a network failure or a parse error shows a failure toast.
	 */
	private void deleteCollect(String collect_id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("collect_id",collect_id);
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.deleteCollectGoods, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(ShoppingCartActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String result = jsonObj.getString("type");
					if("result".equals(result)){
						Toast.makeText(ShoppingCartActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						// Page 1 replaces the whole list, so the deleted entry disappears along
						// with any later pages that were loaded.
						getInfor(user_id+"", 1);
					}else{
						Toast.makeText(ShoppingCartActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ShoppingCartActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * Caches the child views of one row, including both price fields.
	 */
	public final class GoodHolder
	{
		ImageView good_img;
		public TextView tv_newprice;
		public TextView tv_oldprice;
		public TextView good_name;
		Button good_tuijian;
	}
}
