/*
 * Shows the logged-in user's orders. It reads the user id from the "usermsg" preferences, posts it
 * to the order endpoint and turns the reply's data.orderList into OrderData rows for OrderAdapter.
 * The request is started by initUI, which onCreate runs when an id is stored, or which onResume
 * runs when an id first appears after the screen opened without one. Each row offers either a pay
 * action leading to PayActivity or a review action leading to AppraiseActivity. The activity adds
 * itself to the application's activitys list and uses the application's shared BitmapUtils for row
 * images.
 */
package com.quadator.tafb.activity.shop;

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
import com.quadator.tafb.po.shop.OrderData;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.QuadatorConstant;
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

public class MyOrderActivity extends BaseActivity {

	/**
	 * Image loader taken from the application in onCreate; getView relies on it being set before
	 * any row is drawn.
	 */
	BitmapUtils bitmapUtils;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	@ViewInject(R.id.main_top_right)
	Button btn_more;

	@ViewInject(R.id.shopping_cart_listview)
	ListView shopping_cart_listview;

	private SharedPreferences sp;
	/**
	 * A value of 0 means no stored login; onResume compares against 0 to decide whether to load.
	 */
	private int user_id;
	private OrderAdapter orderAdapter;
	/**
	 * Replaced as a whole on each successful load, and the adapter is given this same list
	 * reference.
	 */
	private List<OrderData> orderList;
	QuadatorApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_myorder);
		// Fills the @ViewInject fields and binds the @OnClick method; it must follow
		// setContentView so that the views exist.
		ViewUtils.inject(this);
		
		app = (QuadatorApplication) getApplication();  
		// Registers this screen in the application's activitys list.
		app.activitys.add(this); 
		
		bitmapUtils = app.bitmap;
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		// A missing key yields 0, which is treated as logged out.
		user_id = sp.getInt("dzuserid", 0);

		// When not logged in, initUI is skipped here, so no request is sent until onResume finds
		// a login.
		if (user_id == 0) {
			
			BaseHelper.shortToast(MyOrderActivity.this, "未登录");
			BaseHelper.goLogin(MyOrderActivity.this);
			
		}else {

			initUI();
		}
		
	}

	/**
	 * Sets the title, hides the top-right button and starts the order request; it runs at most
	 * once from onCreate or once from onResume after a login.
	 */
	private void initUI() {
		
		tv_title.setText(getString(R.string.activity_myorder_textview001));
		btn_more.setVisibility(View.GONE);
		// The int id is sent as its decimal text, e.g. 42 becomes "42".
		getInfor(user_id + "");

	}

	/**
	 * Posts user_id as a query parameter. A reply whose type is "result" builds a fresh adapter
	 * from data.orderList and sets it on the list. A reply of any other type changes nothing and
	 * shows no message. A malformed reply or missing key shows one long toast, and a failed
	 * request shows another.
	 */
	private void getInfor(String user_id) {
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("user_id", user_id);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.getUserAllOrderByUserId, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {

						Toast.makeText(MyOrderActivity.this,
								getString(R.string.activity_myorder_textview002), Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						try {
							// getString returns the value's text, so data may arrive as a nested
							// object or as a JSON string; both are parsed again here.
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							if (jsonObj.getString("type").equals("result")) {

								JSONObject data_json = new JSONObject(
										jsonObj.getString("data"));

								String orderList_json = data_json
										.getString("orderList");
								// The anonymous TypeToken subclass keeps the generic type, so Gson
								// builds a LinkedList of OrderData rather than untyped maps.
								Type listType = new TypeToken<LinkedList<OrderData>>() {
								}.getType();
								Gson gson = new Gson();
								orderList = gson.fromJson(orderList_json,
										listType);

								// A new adapter is built on every load, so a repeated load
								// replaces the rows instead of adding to them.
								orderAdapter = new OrderAdapter();
								orderAdapter.setData(orderList);
								shopping_cart_listview.setAdapter(orderAdapter);

							}
						} catch (Exception e) {

							Toast.makeText(MyOrderActivity.this,
									getString(R.string.activity_myorder_textview004), Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
						}

					}
				});
	}

	/**
	 * The top-left image closes this screen.
	 */
	@OnClick({ R.id.main_top_left })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_top_left:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Renders orderList rows; getCount treats a null list as zero rows.
	 */
	public class OrderAdapter extends BaseAdapter {
		List<OrderData> orderList;

		private void setData(List<OrderData> orderList) {
			this.orderList = orderList;
		}

		@Override
		public int getCount() {
			return orderList == null ? 0 : orderList.size();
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
		 * Reuses convertView through its GoodHolder tag to avoid repeated findViewById. Every
		 * field and visibility is set again for the current position because a reused row still
		 * shows the previous order.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GoodHolder holder;
			if (convertView == null) {
				convertView = View.inflate(MyOrderActivity.this,
						R.layout.myorder_listview_item, null);
				holder = new GoodHolder();
				holder.good_img = (ImageView) convertView.findViewById(R.id.good_img);
				holder.good_name = (TextView) convertView.findViewById(R.id.good_name);
				
				holder.good_tuijian = (Button) convertView.findViewById(R.id.good_tuijian);
				holder.tv_newprice = (TextView) convertView.findViewById(R.id.tv_newprice);
				holder.tv_oldprice = (TextView) convertView.findViewById(R.id.tv_oldprice);
				holder.myorder_btn_pingjia = (Button) convertView.findViewById(R.id.myorder_btn_pingjia);
				holder.myorder_btn_fukuan = (Button) convertView.findViewById(R.id.myorder_btn_fukuan);
				
				convertView.setTag(holder);
				
			} else {
				holder = (GoodHolder) convertView.getTag();
			}
			
			bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.shop_top_bg));
			bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.shop_top_bg));
			// The image address is shopGetPic followed by the order's img_image1 value.
			bitmapUtils.display(holder.good_img,QuadatorConstant.shopGetPic+orderList.get(position).getImg_image1());
			holder.tv_newprice.setText(orderList.get(position).getGoods_newprice());
			holder.tv_oldprice.setText(orderList.get(position).getGoods_oldprice());
			
			holder.good_name.setText(orderList.get(position).getGoods_name());
			
			// goods_ifrecommend must be non-null here; "0" hides good_tuijian and any other value
			// shows it.
			if (orderList.get(position).getGoods_ifrecommend().equals("0")) {
				holder.good_tuijian.setVisibility(View.GONE);
			}else {
				holder.good_tuijian.setVisibility(View.VISIBLE);
			}
			// Unpaid orders ("0") show the pay button, others the review button
			if (orderList.get(position).getOrder_state().equals("0")) {
				
				holder.myorder_btn_fukuan.setVisibility(View.VISIBLE);
				holder.myorder_btn_pingjia.setVisibility(View.GONE);
				
			}else {
				
				holder.myorder_btn_fukuan.setVisibility(View.GONE);
				holder.myorder_btn_pingjia.setVisibility(View.VISIBLE);				
				
			}
			
			// The listeners are set again on every bind so that the captured position matches the
			// row currently shown.
			holder.myorder_btn_pingjia.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent_pingjia = new Intent(MyOrderActivity.this, AppraiseActivity.class);
					intent_pingjia.putExtra("goodsid", orderList.get(position).getGoods_id());
					// user_id is passed as a string extra, e.g. "42", while goodsid is passed
					// exactly as getGoods_id returns it.
					intent_pingjia.putExtra("userid", user_id + "");
					
					startActivity(intent_pingjia);
				}
			});
			
			holder.myorder_btn_fukuan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Starts PayActivity with no extras, so no order data goes with it.
					Intent intent_pay = new Intent(MyOrderActivity.this, PayActivity.class);
					startActivity(intent_pay);
					
				}
			});
			
			return convertView;
		}

	}

	/**
	 * Holds a row's child views; it is stored as the row view's tag and read back on reuse.
	 */
	public final class GoodHolder {
		public TextView good_name, tv_newprice,tv_oldprice;

		ImageView good_img;
		Button good_tuijian,myorder_btn_pingjia,myorder_btn_fukuan;

	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume in onResume.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		StatService.onResume(this);

		// The user id is read again on return, for example after logging in. A user who was logged
		// out when the screen opened gets the title and the order list now.
		boolean wasLoggedOut = user_id == 0;
		user_id = sp.getInt("dzuserid", 0);
		// Only the change from logged out to logged in loads; returning while already logged in
		// keeps the current list and sends no request.
		if (wasLoggedOut && user_id != 0) {
			initUI();
		}

	}

}
