/*
 * Lists the user's collected goods in a pull-down list with paging, and lets a long press remove
 * one. getSelectGoodsByUserId posts the stored user id, plus a currentPage once page info is
 * known. Its reply either replaces collectData, when that is null, or appends the next page to it,
 * and mUIHandler then hands the list to GoodAdapter or only notifies it. Pull-to-refresh clears
 * collectData and currentPage so the next reply starts over, while onMore asks for the following
 * page. A long press records the row position, asks for confirmation and posts the collect id for
 * deletion, removing that row on success.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.shop.CollectData;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullDownView;
import com.quadator.tafb.view.ScrollOverListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MyShopCollectActivity extends Activity implements
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	private PullDownView mPullDownView;
	private ScrollOverListView mListView;

	/**
	 * Message codes for mUIHandler, chosen by the reply handling in getSelectGoodsByUserId.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	/**
	 * Page numbers are kept as the strings the server returned; "" means no page is known yet, and
	 * then no currentPage parameter is sent.
	 */
	private String currentPage = "";
	private String totalPage = "";

	/**
	 * null means nothing has loaded yet or a refresh is pending, so the next good reply replaces
	 * the list instead of appending to it.
	 */
	List<CollectData> collectData;

	private SharedPreferences sp;
	int user_id;

	BitmapUtils bitmapUtils;

	private GoodAdapter adapter;
	 /**
	  * Row index of the last long press. It is read when the dialog is confirmed and read again
	  * when the delete reply arrives.
	  */
	 private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mycollect);

		// The two config calls below change the application's shared loader instance, not a copy.
		bitmapUtils = ((QuadatorApplication) getApplication()).bitmap;

		bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(
				R.drawable.default_error));
		bitmapUtils.configDefaultLoadingImage(getResources().getDrawable(
				R.drawable.jiazaimoren));

		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		// Routes the view's onRefresh and onMore callbacks to this activity.
		mPullDownView.setOnPullDownListener(this);

		mListView = (ScrollOverListView) mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		adapter = new GoodAdapter();
		mListView.setAdapter(adapter);

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setHideFooter();
		mPullDownView.setShowFooter();
		mPullDownView.setHideHeader();
		mPullDownView.setShowHeader();

		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		user_id = sp.getInt("dzuserid", 0);

		// For the first load no page is known, so the request carries only user_id.
		getSelectGoodsByUserId(user_id + "");

	}

	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Clearing the list makes the next response take the first-load branch, which
				// replaces the list and its page info instead of appending; clearing the page asks
				// for the first page again.
				collectData = null;
				currentPage = "";

				getSelectGoodsByUserId(user_id + "");
			}
		}).start();
	}

	@Override
	public void onMore() {
		// Keeps collectData and currentPage, so the request asks for currentPage + 1 and the reply
		// is appended to the list.
		new Thread(new Runnable() {
			@Override
			public void run() {

				getSelectGoodsByUserId(user_id + "");
			}
		}).start();
	}

	/**
	 * 数据绑定ListView
	 */
	public class GoodAdapter extends BaseAdapter {

		/**
		 * The same list object as collectData once a load has been handed over; null counts as
		 * zero rows.
		 */
		List<CollectData> collectList;

		private void setData(List<CollectData> collectList) {
			this.collectList = collectList;
		}

		@Override
		public int getCount() {
			return collectList == null ? 0 : collectList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through its GoodHolder tag, then sets the image, name and
		 * good_tuijian visibility again, because a reused row still shows an earlier item.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			GoodHolder holder;
			if (convertView == null) {
				convertView = View.inflate(MyShopCollectActivity.this,
						R.layout.shop_listview_item, null);
				holder = new GoodHolder();
				holder.good_img = (ImageView) convertView
						.findViewById(R.id.good_img);
				holder.good_name = (TextView) convertView
						.findViewById(R.id.good_name);
				holder.good_jieshao = (TextView) convertView
						.findViewById(R.id.good_jieshao);
				holder.good_tuijian = (Button) convertView
						.findViewById(R.id.good_tuijian);
				convertView.setTag(holder);
			} else {
				holder = (GoodHolder) convertView.getTag();
			}

			// The image address is shopGetPic followed by the item's img_image1; the shared
			// loader's loading and failure images apply.
			bitmapUtils.display(holder.good_img, QuadatorConstant.shopGetPic
					+ collectList.get(position).getImg_image1());

			holder.good_name.setText(collectList.get(position).getGoods_name());
			// goods_ifrecommend must be non-null; "0" hides good_tuijian and any other value shows
			// it.
			if (collectList.get(position).getGoods_ifrecommend().equals("0")) {
				holder.good_tuijian.setVisibility(View.GONE);
			} else {
				holder.good_tuijian.setVisibility(View.VISIBLE);
			}

			// The row's own listener opens GoodsDetailsActivity with good_id, so row clicks are
			// handled here rather than in onItemClick.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyShopCollectActivity.this,
							GoodsDetailsActivity.class);
					intent.putExtra("good_id",
							collectList.get(position).getGoods_id());
					startActivity(intent);
				}
			});
			// The row takes the touches for its click, so it takes the long press too, which goes on
			// to the list's onItemLongClick.
			convertView.setLongClickable(true);
			
			return convertView;
		}

	}

	/**
	 * Holds a row's child views; it is stored as the row view's tag and read back on reuse.
	 */
	public final class GoodHolder {
		public TextView good_name, good_jieshao;

		ImageView good_img;
		Button good_tuijian;

	}

	/**
	 * Left empty because row clicks are handled by the listener set in getView.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	/**
	 * WHAT_DID_LOAD_DATA and WHAT_DID_REFRESH hand collectData to the adapter. WHAT_DID_MORE only
	 * notifies the adapter.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// Only the first-load code checks for null; the refresh code passes collectData as
				// it is, and the adapter counts null as zero rows.
				if (collectData != null) {
					adapter.setData(collectData);
					adapter.notifyDataSetChanged();
				}

				break;

			case WHAT_DID_REFRESH:

				adapter.setData(collectData);
				adapter.notifyDataSetChanged();

				break;
			case WHAT_DID_MORE:
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * Every reply path calls RefreshComplete and notifyDidMore, including failure, a non-"result"
	 * type and a parse error, so the pull-down view always leaves its loading state.
	 */
	private void getSelectGoodsByUserId(String user_id) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("user_id", user_id);

		// Ask for the next page only while there are pages left
		if (!totalPage.equals("") && !currentPage.equals("")) {
			// Example: currentPage "4" with totalPage "5" asks for page 5, because 5 <= 5. With
			// currentPage "5", 6 <= 5 fails, so page 5 is asked again and its reply reads as no more.
			if (Integer.parseInt(currentPage) + 1 <= Integer.parseInt(totalPage)) {
				params.addQueryStringParameter("currentPage",
						Integer.parseInt(currentPage) + 1 + "");
			} else {
				params.addQueryStringParameter("currentPage", currentPage);
			}
		}

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.selectGoodsByUserId, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						mPullDownView.RefreshComplete();// 下拉刷新
						mPullDownView.notifyDidMore();// 加载更多

						Toast.makeText(MyShopCollectActivity.this,
								getString(R.string.activity_myorder_textview002),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							if (jsonObj.getString("type").equals("result")) {

								mPullDownView.RefreshComplete();// 下拉刷新
								mPullDownView.notifyDidMore();// 加载更多

								JSONObject data_json = new JSONObject(
										jsonObj.getString("data"));
								// A null list means a first load or a refresh, so the page info
								// and rows are taken exactly as sent.
								if (collectData == null) {

									currentPage = data_json
											.getString("currentPage");
									totalPage = data_json
											.getString("totalPage");
									String orderList_json = data_json
											.getString("orderList");
									Type listType = new TypeToken<LinkedList<CollectData>>() {
									}.getType();
									Gson gson = new Gson();
									collectData = gson.fromJson(
											orderList_json, listType);

									// An empty currentPage in the reply sends WHAT_DID_LOAD_DATA,
									// and any other value sends WHAT_DID_REFRESH; both hand
									// collectData to the adapter.
									if (data_json.getString("currentPage")
											.equals("")) {
										mUIHandler
												.sendEmptyMessage(WHAT_DID_LOAD_DATA);
									} else {
										mUIHandler
												.sendEmptyMessage(WHAT_DID_REFRESH);
									}
								} else {

									// A reply page equal to the held page means no further page
									// was fetched, so nothing is appended. An empty or non-numeric
									// page makes parseInt throw, which falls to the catch below.
									if (Integer.parseInt(data_json
											.getString("currentPage")) == Integer
											.parseInt(currentPage)) {
										Toast.makeText(
												MyShopCollectActivity.this,
												"没有更多了！", Toast.LENGTH_LONG)
												.show();
									} else {

										currentPage = data_json
												.getString("currentPage");
										totalPage = data_json
												.getString("totalPage");
										String orderList_json = data_json
												.getString("orderList");
										Type listType = new TypeToken<LinkedList<CollectData>>() {
										}.getType();
										Gson gson = new Gson();
										List<CollectData> newcollectData = gson
												.fromJson(orderList_json,
														listType);

										// This appends to the same list instance that the first
										// load or refresh gave the adapter, so a notify is
										// enough to show the new rows.
										collectData.addAll(newcollectData);
										mUIHandler
												.sendEmptyMessage(WHAT_DID_MORE);
									}
								}
							} else {
								// The server answered with a type other than "result": the view
								// stops loading and an error toast is shown.
								mPullDownView.RefreshComplete();// 下拉刷新
								mPullDownView.notifyDidMore();// 加载更多

								Toast.makeText(MyShopCollectActivity.this,
										getString(R.string.error_load),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							// A parse or key error only stops the loading state and shows no
							// toast.
							mPullDownView.RefreshComplete();// 下拉刷新
							mPullDownView.notifyDidMore();// 加载更多
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		 // Stored in a field because the dialog and delete callbacks run later and use it by
		 // index.
		 position=arg2;
		 AlertDialog.Builder dialog=new AlertDialog.Builder(this);
         dialog.setTitle("提示");
         dialog.setMessage("是否取消该收藏？");
         dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {

    	@Override
    	public void onClick(DialogInterface dialog, int which) {
         // Sends the collect_id of the row at the saved position.
         deleteCollect(collectData.get(position).getCollect_id());
    	}
         });
         dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {

    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		
    	}
         });
         dialog.show();
         // Returning true consumes the long press, so no click follows it.
         return true;
         }
     /**
      * Posts collect_id as a body parameter, unlike the list request, which uses query parameters.
      * A "result" reply removes the row from collectData and refreshes the list. Any other type, a
      * parse error or a failed request only shows a short toast.
      */
     private void deleteCollect(String collect_id) {

    			HttpUtils http = new HttpUtils();
    	 
    			RequestParams params = new RequestParams();
    	 
    			params.addBodyParameter("collect_id", collect_id);
    	 
    			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.deleteCollectGoods, params,
    			 new RequestCallBack<String>() {
    		 
    	 @Override
    	 public void onFailure(HttpException exception, String msg) {
    			Toast.makeText(MyShopCollectActivity.this, "取消失败!", Toast.LENGTH_SHORT).show();

    	 }
    	 
    	@Override
    	 public void onSuccess(ResponseInfo<String> response) {
    	 try {
             JSONObject obj = new JSONObject(response.result); 
    		 String result = obj.getString("type");
    				 if("result".equals(result)){
    					Toast.makeText(MyShopCollectActivity.this, "取消成功！",Toast.LENGTH_SHORT).show();
    					// Because position is an int, this is the remove-by-index overload, which
    					// uses the position saved at the long press.
    					collectData.remove(position);
    					adapter.notifyDataSetChanged();
    					}

    				else{
    					Toast.makeText(MyShopCollectActivity.this, "取消失败！",Toast.LENGTH_SHORT).show();

    				}

    		} catch (Exception e) {
    				Toast.makeText(MyShopCollectActivity.this, "取消失败！",Toast.LENGTH_SHORT).show();

    		}
    		 
    		}	 
    		});
}

}
