/*
 * Shows one product passed in through intent extras, lets the user pick a quantity, then posts the
 * product id, stored user id and count to either the cart endpoint or the order endpoint. The
 * intent's "way" extra decides in initData which URL, titles and success message are used, so
 * initData has to run before any submit. The quantity is held both in the number field and in the
 * edit box: the plus and minus buttons rewrite the box, and the box's text watcher reparses it,
 * keeps it at 1 or more and refreshes the total. Submitting is refused until a user id is found in
 * the usermsg preferences.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.QuadatorConstant;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

//下单/加入购物车
public class OrderActivity extends Activity {
	@ViewInject(R.id.main_top_left)
	ImageView btn_left;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.order_btn_plus)
	Button btn_plus;
	@ViewInject(R.id.order_btn_reduce)
	Button btn_reduce;
	@ViewInject(R.id.order_btn_order)
	Button btn_order;
	@ViewInject(R.id.order_tv_gooddescription)
	TextView tv_description;
	@ViewInject(R.id.order_tv_goodname)
	TextView tv_goodname;
	@ViewInject(R.id.order_tv_goodprice)
	TextView tv_price;
	@ViewInject(R.id.order_tv_total)
	TextView tv_total;
	@ViewInject(R.id.order_edt_number)
	EditText edt_number;
	private Context mContext;

	Intent i = new Intent();
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();
	private SharedPreferences sp;
	private String url;
	private String goods_id; //商品id
	private int uid;//用户id
	/**
	 * Starts at 1, so the first total shown equals the unit price; the watcher and the minus
	 * button keep it from going below 1.
	 */
	private int number = 1; //商品购买数量
	//接收发送参数
	private String way, note, name; //方式  描述 商品名
	private double price; //商品单价
	private String successText;

	private QuadatorApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		ViewUtils.inject(this);
		mContext = this;
		// If the intent has no extras, the views keep their layout text and price stays 0.
		initData();
		app = (QuadatorApplication) getApplication();
	}

	private void initData() {
		Intent data = getIntent();
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				way = bundle.getString("way");
				name = bundle.getString("name");
				note = bundle.getString("note");
				price = bundle.getDouble("price");
				goods_id = bundle.getString("goods_id");
				tv_description.setText(note);
				btn_reduce.setClickable(false);
				tv_goodname.setText(name);
				edt_number.setText(number + "");//设置编辑框中的数字
				tv_price.setText(price + "元");
				tv_total.setText(number * price + "元");
			}
		}
		// Only "collect" and "order" set url and successText; any other value, including a missing
		// extra, leaves both null.
		if ("collect".equals(way)) {
			tv_title.setText(R.string.shop_collect_title);
			btn_order.setText(R.string.shop_collect_title);
			url = QuadatorConstant.insertCollectGoods;
			successText = "已添加到购物车";
		} else if ("order".equals(way)) {
			tv_title.setText(R.string.shop_order_title);
			btn_order.setText("提交订单");
			url = QuadatorConstant.insertOrder;
			successText = "下单成功";
		}
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		// 0 is the default when no user id has been saved, and onClick treats 0 as not logged in.
		uid = sp.getInt("dzuserid", 0);
		btn_right.setText(" 提交 ");
		btn_right.setBackgroundResource(R.drawable.item_bg);

		//edittext监听输入框数字变化，并以一定格式显示，同时改变总价
		edt_number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String numberText = edt_number.getText().toString();
				if (!"".equals(numberText)) {
					number = Integer.parseInt(numberText);
					if (number >= 1) {
						btn_reduce.setClickable(true);
					} else {
						btn_reduce.setClickable(false);
						number = 1;
						edt_number.setText(number + "");
					}
				} else {
					btn_reduce.setClickable(false);
					number = 1;
					edt_number.setText(number + "");
				}
				// The total is number times unit price with the double appended as is, e.g. 3 ×
				// 12.5 gives "37.5元".
				tv_total.setText(number * price + "元");
			}
		});
	}

	@OnClick({R.id.order_btn_plus, R.id.order_btn_reduce, R.id.order_btn_order, R.id.main_top_right, R.id.main_top_left})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_top_left:
				finish();
				break;
			// The header submit button and the order button share this path.
			case R.id.main_top_right:
			case R.id.order_btn_order:
				if (uid == 0) {
					Toast.makeText(mContext, "请登录", Toast.LENGTH_SHORT).show();
				} else {
					orderRequest();
				}

				break;
			case R.id.order_btn_reduce:
				// Minus floors at 1, but the box is rewritten either way, which reruns the watcher
				// and the total.
				if (number > 1) {
					number--;
				}
				edt_number.setText(number + "");
				break;
			case R.id.order_btn_plus:
				// No upper limit is applied to the quantity here.
				number = number + 1;
				edt_number.setText(number + "");
				break;
		}
	}

	/**
	 * Sends goods_id, user_id and count as POST body fields to the URL chosen in initData; the
	 * callback only shows a toast and leaves the screen open.
	 */
	private void orderRequest() {
		// 每次请求使用新的参数，避免重复提交时参数叠加
		params = new RequestParams();
		params.addBodyParameter("goods_id", goods_id);
		params.addBodyParameter("user_id", uid + "");
		params.addBodyParameter("count", number + "");
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(mContext, R.string.error_connect, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					String type = json.getString("type");
					// The reply counts as success only when its "type" field equals "result"; any
					// other value shows the load error, while unparsable JSON or a missing field
					// lands in the catch.
					if ("result".equals(type)) {
						Toast.makeText(mContext, successText, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports page pause and resume to the statistics SDK; the two calls are kept paired
		// across onPause and onResume.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
