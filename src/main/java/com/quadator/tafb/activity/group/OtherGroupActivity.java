/*
 * Loads the groups the server lists as "other" for the stored user and lets the user join one from
 * a row button. initUI reads the uid from the "usermsg" preferences and passes it to getGroupData.
 * On a "successful" reply, getGroupData binds the parsed list to ListAdapter. Each row's button
 * sends that same uid and the row's fid to joinGroup, and the reply decides which toast appears.
 * The activity's groups field and the adapter's groups field point at the same list object.
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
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
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.po.group.GetJoinGroup;
import com.quadator.tafb.po.group.GroupData;
import com.quadator.tafb.utils.GsonUtil;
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

import java.util.List;

import org.json.JSONObject;

/**
 * 加入其他群组
 * */
public class OtherGroupActivity extends Activity {
	
	/**
	 * Built anew after each successful fetch; null until the first reply arrives.
	 */
	private ListAdapter adapter;
	private SharedPreferences sp;
	private List<GroupData> groups;
	/**
	 * Read once in initUI. It is 0 when no "dzuserid" value is saved, and "0" is then sent as is.
	 * Every row button also sends this value.
	 */
	private int uid;
	
	@ViewInject(R.id.group_listview)ListView group_listview;
	@ViewInject(R.id.main_top_left)ImageView main_top_left;//顶部返回
	@ViewInject(R.id.main_top_middle)TextView main_top_middle;//顶部标题
	@ViewInject(R.id.main_top_right)Button main_top_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_othergroup);
		// Injection must run after setContentView so the annotated fields can find their views;
		// initUI uses them straight away.
		ViewUtils.inject(OtherGroupActivity.this);
		
		initUI();
		
	}
	
	private void initUI(){
		
		main_top_middle.setText(R.string.othergroup_textview001);
		main_top_right.setVisibility(View.GONE);
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0);
		getGroupData(uid);
	}
	
	/**
	 * The two bottom-bar targets start a new screen and finish this one, so pressing back from
	 * there does not return here.
	 */
	@OnClick({R.id.main_top_left,R.id.main_bottom_01,R.id.main_bottom_02})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left://返回
			finish();
			break;
		case R.id.main_bottom_01:
			startActivity(new Intent(OtherGroupActivity.this,NewsMainActivity.class));
			finish();
			break;
		case R.id.main_bottom_02:
			startActivity(new Intent(OtherGroupActivity.this,CitySearchActivity.class));
			finish();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * The uid goes as a query-string parameter. The request is asynchronous, so the list stays
	 * empty until onSuccess runs on the callback.
	 */
	private void getGroupData(int uid){
		
		RequestParams params =new RequestParams();
		params.addQueryStringParameter("uid", uid+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,QuadatorConstant.getGroupByUid, params,new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException exception, String msg) {
				Toast.makeText(OtherGroupActivity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The reply is read twice: first as raw JSON to check "result", then, only
					// when that equals "successful", with Gson into GetJoinGroup.
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String result = jsonObj.getString("result");
					if (result.equals("successful")) {
						GetJoinGroup joindata = GsonUtil.GsonToObject(responseInfo.result, GetJoinGroup.class);
						groups = joindata.getData().getOther();
						adapter = new ListAdapter(groups, OtherGroupActivity.this);
						group_listview.setAdapter(adapter);
						// An empty list still gets an adapter, so the view shows no rows and the
						// toast explains why.
						if (groups.size() == 0) {
							Toast.makeText(OtherGroupActivity.this, "尚未加入任何群组！", Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(OtherGroupActivity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show(); 
					}
				} catch (Exception e) {
					Toast.makeText(OtherGroupActivity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show(); 
					
				}
				
			}
			
		});
		
	}

	/**
	 * The reply is checked in two steps: "result" must be "successful", then the "data" string
	 * picks the toast. A data value other than the two known strings shows nothing.
	 */
	private void joinGroup(int uid,String fid){
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid", uid+"");
		params.addQueryStringParameter("fid", fid);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.joinGroup, params, new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException exception, String msg) {
				Toast.makeText(OtherGroupActivity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show(); 
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String result = jsonObj.getString("result");
					if (result.equals("successful")) {
						String data = jsonObj.getString("data");
						if (data.equals("join failed")) {
							Toast.makeText(OtherGroupActivity.this, getString(R.string.othergroup_textview001), Toast.LENGTH_LONG).show();
						}else if (data.equals("join successful")) {
							Toast.makeText(OtherGroupActivity.this, getString(R.string.othergroup_textview002), Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(OtherGroupActivity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show(); 
					}
				} catch (Exception e) {
					Toast.makeText(OtherGroupActivity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show(); 
				}
				
			}
			
		});
		
	}
	
	//************************************listview适配器***************************
	private class ListAdapter extends BaseAdapter{

		/**
		 * This is the same list object the activity holds; the adapter does not copy it.
		 */
		private List<GroupData> groups;
		private LayoutInflater mInflater;
		
		public ListAdapter(List<GroupData> groups,Context context){
			this.groups = groups;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The null guard makes the view show zero rows instead of throwing.
			return groups==null?0:groups.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read from groups directly by position, so getItem and getItemId return fixed
			// values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder =null;
				// Each row view is inflated once and then recycled. The ViewHolder kept in the
				// view's tag caches the two child views, so a reused row skips findViewById.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.activity_othergroup_list_item, null);
					holder = new ViewHolder();
					holder.btn_add = (Button) convertView.findViewById(R.id.othergroup_list_item_btn);
					holder.name = (TextView) convertView.findViewById(R.id.othergroup_list_item_name);
					convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.name.setText(groups.get(position).getName());
				// A new listener is set on every bind, so a recycled button joins the group at its
				// current position, not the one it first showed.
				holder.btn_add.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The fid is looked up when the button is clicked, from the shared list.
						String fid = groups.get(position).getFid();
						joinGroup(uid, fid);
						
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}
	/**
	 * Per-row cache of the join button and the name view, stored as the row view's tag.
	 */
	class ViewHolder{
		Button btn_add;
		TextView name;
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
	}

}
