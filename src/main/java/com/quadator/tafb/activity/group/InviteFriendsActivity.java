/*
 * Fetches the current user's friend list from the server, shows each friend's avatar and name in a
 * list, and lets the user filter by name and tick friends before posting the ticked ids together
 * with the fid taken from the launching intent. onCreate reads uid and fid, then initData shows a
 * progress dialog and starts the fetch. A successful response fills datas and binds the adapter.
 * Each text change builds a new adapter over a filtered copy. Row clicks add or remove fuid
 * strings in the single selectData list, which finish(View) hands to subData for sending.
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.slider.Friend;
import com.quadator.tafb.po.slider.GetFriends;
import com.quadator.tafb.utils.GsonUtil;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InviteFriendsActivity extends Activity {
	@ViewInject(R.id.edittext)
	EditText edittext;
	@ViewInject(R.id.listview)
	ListView listview;

	private GetFriends getFriends;
	private SlideAdapter adapter;
	private List<Friend> datas;
	private List<Friend> newDatas;
	private List<String> selectData;
	private SharedPreferences sp;
	/**
	 * Read as an int from the "usermsg" preferences under "dzuserid" and kept as text; with
	 * nothing stored it becomes "0".
	 */
	private String uid = "";// 用户id
	private String fid = "";
	private ProgressDialog dialog = null;
	private BitmapUtils bitmaputils = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_invitefrends);
		ViewUtils.inject(this);
		dialog = new ProgressDialog(this);
		bitmaputils = ((QuadatorApplication) getApplication()).bitmap;
		adapter = new SlideAdapter();
		sp = getSharedPreferences("usermsg", Activity.MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0) + "";
		// Passed unchanged as the "fid" parameter of the invite request.
		fid = getIntent().getStringExtra("fid");

		datas = new ArrayList<Friend>();
		selectData = new ArrayList<String>();
		// Registered before the fetch returns, so typing early filters the still-empty datas and
		// shows an empty list.
		edittext.addTextChangedListener(new SearchTextWatcher());// 数据过滤

		initData();

	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		dialog.setMessage("正在获取数据...");
		dialog.show();
		getFriendData();

	}

	/*
	 * 获取好友
	 */
	private void getFriendData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid", uid);
		HttpUtils http = new HttpUtils();
		// Although the method is POST, uid goes as a query-string parameter; every outcome path
		// below cancels the dialog shown in initData.
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getFriendByUid, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(InviteFriendsActivity.this,
								"连接服务器失败!", Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							// A "failed" result is a failure; any other value has the whole body
							// parsed with Gson into GetFriends, and a missing "result" key throws
							// JSONException, which the catch reports with the same toast.
							String result = obj.getString("result");
							if ("failed".equals(result)) {
								Toast.makeText(InviteFriendsActivity.this,
										"连接服务器失败!", Toast.LENGTH_SHORT).show();
								dialog.cancel();
							} else {
								getFriends = GsonUtil
										.GsonToObject(responseInfo.result,
												GetFriends.class);
								datas = getFriends.getData();
								// Binds the full list; any filter text is only applied again on
								// the next text change.
								adapter.setData(datas);
								listview.setAdapter(adapter);
								dialog.cancel();
							}
						} catch (Exception e) {
							Toast.makeText(InviteFriendsActivity.this,
									"连接服务器失败!", Toast.LENGTH_SHORT).show();
							dialog.cancel();
						}
					}
				});
	}

	/**
	 * 按用户名筛选好友
	 * 
	 * @param input_info
	 * @return
	 */
	private List<Friend> getNewData(String input_info) {
		// Case-sensitive substring match in list order: "an" keeps "Dana" but not "Anna", and
		// empty input keeps every friend.
		newDatas = new ArrayList<Friend>();
		for (int i = 0; i < datas.size(); i++) {
			Friend friend = datas.get(i);
			if (friend.getFusername().contains(input_info)) {
				newDatas.add(friend);
			}
		}
		return newDatas;
	}

	/*
	 * 监听事件
	 * 
	 */
	public void back(View view) {
		finish();
	}

	public void finish(View view) {
		// Nothing is sent unless at least one friend is ticked.
		if (selectData==null||selectData.size()<1) {
			Toast.makeText(this, "请选择好友！", Toast.LENGTH_LONG).show();
		} else {
			subData();
		}
	}

	private void subData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid",
				uid);
		// Joins ids with commas and no trailing comma, e.g. ["12","7"] becomes "12,7".
		String iuids = "";
		for (int i = 0; i < selectData.size(); i++) {
			if (i==selectData.size()-1) {
				iuids = iuids + selectData.get(i);
			}else {
				iuids = iuids + selectData.get(i)+",";
			}
		}
		params.addQueryStringParameter("iuids",
				iuids);
		params.addQueryStringParameter("fid",
				fid);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.inviteJoin,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(InviteFriendsActivity.this, "发送失败",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							String result = obj.getString("result");
							// A parse exception only prints the stack trace, so the user sees no
							// toast in that case.
							if ("failed".equals(result)) {
								Toast.makeText(InviteFriendsActivity.this,
										"发送失败", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(InviteFriendsActivity.this,
										"发送成功", Toast.LENGTH_LONG).show();
								// Calls the Activity's own finish(), not the finish(View) click
								// handler above.
								finish();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Each instance holds its own list reference, which setData must set before the adapter is
	 * bound, since getCount reads it.
	 */
	private class SlideAdapter extends BaseAdapter {
		private List<Friend> datas;

		private void setData(List<Friend> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever a filter rebuilds the list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(InviteFriendsActivity.this, R.layout.friend_list_item,
						null);
				holder = new ViewHolder();
				holder.friends_item_photo = (ImageView) convertView.findViewById(R.id.friends_item_photo);
				holder.friends_item_name = (TextView) convertView.findViewById(R.id.friends_item_name);
				holder.friends_item_select = (TextView) convertView.findViewById(R.id.friends_item_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// The avatar URL is the photo base plus a uid query, e.g. fuid 42 gives
				// "?size=big&uid=42" after the base.
				bitmaputils.display(
						holder.friends_item_photo,
						QuadatorConstant.photo + "?size=big&uid="
								+ datas.get(position).getFuid());
				holder.friends_item_name.setText(datas.get(position)
						.getFusername());
				// A recycled or new row shows the tick from selectData, not from the row it was.
				holder.friends_item_select.setVisibility(selectData.contains(datas.get(position)
						.getFuid() + "") ? View.VISIBLE : View.GONE);
				// A new listener is set on every bind so that it toggles this position's friend;
				// the tick's current visibility decides whether the fuid string is added or
				// removed, keeping selectData in step with what is shown.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (holder.friends_item_select.isShown()) {
							holder.friends_item_select.setVisibility(View.GONE);
							// The argument is a String, so List.remove(Object) runs and drops the
							// first equal entry rather than removing by index.
							selectData.remove(datas.get(position)
									.getFuid()+"");
						} else {
							holder.friends_item_select.setVisibility(View.VISIBLE);
							selectData.add(datas.get(position)
									.getFuid()+"");
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Caches the three row views and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	private static class ViewHolder {
		public ImageView friends_item_photo;
		public TextView friends_item_name;
		public TextView friends_item_select;
	}

	// 对数据进行再次过滤
	class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A fresh adapter is built on every keystroke, while selectData is shared by all of
			// them, so ticks survive filtering.
			newDatas = new ArrayList<Friend>();
			if (edittext.getText() != null) {
				String input_info = edittext.getText().toString();
				newDatas = getNewData(input_info);
				adapter = new SlideAdapter();
				adapter.setData(newDatas);
				listview.setAdapter(adapter);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
