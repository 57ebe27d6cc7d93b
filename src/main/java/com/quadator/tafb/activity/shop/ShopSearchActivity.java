/*
 * Runs a goods search screen. The search button reads the trimmed text, rejects an empty query
 * with a toast, and posts the query as "gname" to the goods endpoint. A reply whose "type" is
 * "result" has its data.goodsList parsed by Gson into GoodData objects. Those objects are stored
 * in goodList and shown through a fresh GoodAdapter, and tapping a row opens GoodsDetailsActivity
 * with that good's id. The pull-to-refresh listeners are registered but do nothing, and Baidu
 * StatService is paired with onPause and onResume.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.shop.GoodData;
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
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * @Description 搜索结果界面
 */
public class ShopSearchActivity extends Activity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener
{
	//顶部
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.shop_search_edit)
	EditText shop_search_edit;     //搜素文本框
    @ViewInject(R.id.shop_btn_search)
	Button shop_btn_search;        //搜索按钮

	
	@ViewInject(R.id.shop_serach_listview)
	ListView  shop_serach_listview;        //搜索结果Listview
	@ViewInject(R.id.shop_serach_pull_view)
	PullToRefreshView  shop_serach_pull_view;
	/**
	 * Last parsed search result; row clicks look up the good id here by position, so it has to
	 * stay the same list the adapter shows.
	 */
	private List<GoodData> goodList;
	BitmapUtils bitmapUtils;  
	private GoodAdapter goodAdapter;
	
	/**
	 * Last trimmed query; starts empty, and an empty query is stopped in onClick before any
	 * request.
	 */
	private String gname="";
	
	QuadatorApplication app; 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_search);
		// Fills every @ViewInject field and binds the @OnClick method, so it must come after
		// setContentView and before any injected view is used.
		ViewUtils.inject(this);
		
		app = (QuadatorApplication) getApplication();         
		// Registers this screen in the application's shared activity list.
		app.activitys.add(this);       
		// Uses the application's BitmapUtils instance rather than building one per screen.
		bitmapUtils=app.bitmap; 
		
		shop_serach_pull_view.setOnFooterRefreshListener(this); 
		shop_serach_pull_view.setOnHeaderRefreshListener(this); 
		
		initUI();
	}

	private void initUI()
	{
		tv_title.setText(getString(R.string.shop_search_textview001));
		btn_more.setVisibility(View.GONE);
	}
	
	@OnClick({R.id.shop_btn_search,R.id.main_top_left})
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.shop_btn_search:
				// Trimming makes input such as "   " count as empty, which shows the toast and
				// sends nothing.
				gname = shop_search_edit.getText().toString().trim();
				if(gname.equals("")){
					Toast.makeText(ShopSearchActivity.this, getString(R.string.shop_search_textview003),Toast.LENGTH_LONG).show();
					return;
				}
				getAllGooods(gname);
				break;
			case R.id.main_top_left:
				finish();
				break;
			default:
				break;
		}
	}
	//头部刷新 
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		
		
	}
	//底部刷新
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		
	}
	
	private void getAllGooods(String gname){
		// A previous search's rows are dropped at once: null data makes getCount return 0 while
		// the new request is pending.
		if(goodAdapter != null){
			goodAdapter.setData(null);
			shop_serach_listview.setAdapter(goodAdapter);	
		}
		RequestParams params = new RequestParams();
		// The query goes in the query string even though the request is a POST.
		params.addQueryStringParameter("gname", gname);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllGooods, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String type = jsonObj.getString("type");
					// Any other reply type leaves the list as cleared above.
					if(type.equals("result")){
						String dataJson = jsonObj.getString("data");
						JSONObject dataJsonObj = new JSONObject(dataJson);
						
						String goodList_json = dataJsonObj.getString("goodsList");									
						// The anonymous TypeToken subclass keeps the generic type, so Gson builds
						// GoodData objects instead of plain maps.
						Type listType = new TypeToken<LinkedList<GoodData>>(){}.getType();
						Gson gson = new Gson();
						goodList = gson.fromJson(goodList_json, listType);
						
						goodAdapter = new GoodAdapter();
						goodAdapter.setData(goodList);
						shop_serach_listview.setAdapter(goodAdapter);
						shop_serach_listview.setOnItemClickListener(ShopSearchActivity.this);
					}
				} catch (Exception e) {
					Toast.makeText(ShopSearchActivity.this, getString(R.string.shop_search_textview004),Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	//条目点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	// Only the search result list opens the details screen; other sources fall through.
	switch (parent.getId()) 
		{	
		case R.id.shop_serach_listview:    //搜索结果的listview
			Intent intent =new Intent(ShopSearchActivity.this,GoodsDetailsActivity.class);
			intent.putExtra("good_id", goodList.get(position).getGoods_id());
			startActivity(intent);	
			break;	
		default:
			break;
			}
	}
	
	public class GoodAdapter extends BaseAdapter
	{
		List<GoodData> goodsList;
		private void setData(List<GoodData> goodsList) {
			this.goodsList = goodsList;
		}
		public int getCount() {
			// Null data counts as zero rows, which is what the clearing step in getAllGooods
			// relies on.
			return goodsList==null?0:goodsList.size();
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
			
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if(convertView==null)
			{
				convertView = View.inflate(ShopSearchActivity.this, R.layout.shop_listview_item, null);
				
				holder = new GoodHolder();
				holder.good_img=(ImageView) convertView.findViewById(R.id.good_img);
				holder.good_name=(TextView) convertView.findViewById(R.id.good_name);
				holder.good_jieshao=(TextView) convertView.findViewById(R.id.good_jieshao);
				holder.good_tuijian=(Button) convertView.findViewById(R.id.good_tuijian);
				convertView.setTag(holder);
			}
			else
			{
				holder = (GoodHolder)convertView.getTag();
			}
			bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.shop_top_bg));
			bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.shop_top_bg));
			// The image URL is the shopGetPic prefix followed by the good's first image name.
			bitmapUtils.display(holder.good_img,QuadatorConstant.shopGetPic+goodsList.get(position).getImg_image1());
					
			holder.good_name.setText(goodsList.get(position).getGoods_name());
			
			// A flag of "0" hides the recommend button and any other value shows it. Both branches
			// set visibility because a recycled row keeps the last row's state.
			if(goodsList.get(position).getGoods_ifrecommend().equals("0")){
				holder.good_tuijian.setVisibility(View.GONE);
			}else{
				holder.good_tuijian.setVisibility(View.VISIBLE);
			}
		    holder.good_jieshao.setText(goodsList.get(position).getGoods_introduct());
            
			// Each bind sets a new listener that captures this position, so a recycled view opens
			// the good it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ShopSearchActivity.this,GoodsDetailsActivity.class);
					intent.putExtra("good_id", goodList.get(position).getGoods_id());
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	public final class GoodHolder 
	{
		
		
		ImageView good_img;
		public TextView good_name;
		public TextView good_jieshao;
		Button good_tuijian;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with StatService.onResume so Baidu statistics can time the page visit.
		StatService.onPause(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
}
