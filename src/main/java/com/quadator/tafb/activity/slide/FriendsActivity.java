/*
 * Shows the signed-in user's friend list. onResume reads the user id from the "usermsg"
 * preferences and, when it is nonzero, posts it to the friend-list endpoint, replaces the local
 * Friend table with the returned rows and reads them back into the adapter. Search, tap and long
 * press all work on that cached table or on the rows the adapter holds: search filters the table
 * by nickname, a tap opens a chat with that friend, and a long press confirms and posts a delete,
 * after which the list is fetched again. Pull-to-refresh reruns the same fetch, and loading more
 * is switched off.
 */
package com.quadator.tafb.activity.slide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.slider.Friend;
import com.quadator.tafb.po.slider.GetFriends;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.xlistview.XListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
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
 * 好友列表Activity
 */
public class FriendsActivity extends Activity implements XListView.IXListViewListener{
	@ViewInject(R.id.friends_edt_nickname)
	AutoCompleteTextView edt_nickname;
	@ViewInject(R.id.friends_btn_search)
	Button btn_search;
	@ViewInject(R.id.friends_listview)
	XListView listView;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	private ListAdapter adapter;
	private Context mContext;
	private String inputname;
	private BitmapUtils bitmap;
	private DbUtils db;
	private List<Friend> list_friend;
	private GetFriends getFriends;
	private int uid;
	/**
	 * Replaced with a fresh instance on each fetch in initFriends, so body parameters from an
	 * earlier request are not carried over.
	 */
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();
	/**
	 * Shared by the top-right button and every row tap; each use sets its target class before
	 * starting the activity.
	 */
	private Intent i = new Intent();
	private QuadatorApplication app;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		ViewUtils.inject(this);
		mContext = this;
		app = (QuadatorApplication) getApplication();
		// Adds this screen to the application-wide list of activities held by the application
		// object.
		app.activitys.add(this);
		initData();
	}

	private void initData() {
		tv_title.setText("好友");
		btn_more.setBackgroundDrawable(null);
		btn_more.setText("添加");
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		// 0 means no user is stored; onResume treats that as not logged in.
		uid = sp.getInt("dzuserid", 0);
		
		db = app.db;
		bitmap=app.bitmap;
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(5);
		// Clears any cached Friend rows left from earlier, so the list and search start empty
		// until the first fetch refills the table.
		try {
			db.dropTable(Friend.class);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}

	@OnClick({ R.id.friends_btn_search,R.id.main_top_left,R.id.main_top_right})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friends_btn_search:
			// The text is wrapped in % on both sides, so "an" becomes the pattern %an% and matches
			// any nickname containing it.
			inputname = edt_nickname.getText().toString();
			try {
				list_friend = db.findAll(Selector.from(Friend.class).where("fusername","like","%" + inputname + "%"));
				// With no match or a null result the adapter keeps its current rows, so an
				// unmatched search leaves the list unchanged.
				if (list_friend != null && list_friend.size() > 0) {
					for(Friend f:list_friend){
						System.out.println("----===---"+f.getFusername());
					}
					System.out.println("---"+list_friend.size());
					// adapter is created in onResume, which runs before any button can be clicked.
					adapter.setFriends(list_friend);
					adapter.notifyDataSetChanged();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

			break;
		case R.id.main_top_left:
			finish();
			break;
		case R.id.main_top_right:
			i.setClass(mContext, SearchManActivity.class);
			startActivity(i);
			break;
		}
	}

	/**
	 * 列表的适配器
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Friend> list_friend;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the given list by reference; callers must call notifyDataSetChanged afterwards for
		 * the ListView to redraw.
		 */
		public void setFriends(List<Friend> list_friend) {
			this.list_friend = list_friend;

		}

		@Override
		public int getCount() {
			return list_friend != null?list_friend.size():0;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and their views injected into a ViewHolder stored as the
			// tag. Recycled rows reuse that holder, so only the photo, name and listeners are
			// rebound per position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.friends_list_item,
						null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final int fuid = list_friend.get(position).getFuid();
			// Photo URL is the photo base plus a query, e.g. friend uid 42 gives
			// "...?size=big&uid=42".
			bitmap.display(holder.photo,QuadatorConstant.photo+"?size=big&uid="+fuid);
			holder.name.setText(list_friend.get(position).getFusername());
			// Listeners are set on every bind because a recycled view must capture its new
			// position; both read the adapter's current list at click time.
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					final int fdid = list_friend.get(position).getFuid();
					System.out.println("---------fdid"+fdid);
					i.putExtra("fdname", list_friend.get(position).getFusername());
					i.putExtra("fdid", fdid);
					i.setClass(mContext, ChatActivity.class);
					startActivity(i);
				}});
			convertView.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so the plain click listener does not
					// also fire.
					dialog_delete(list_friend.get(position).getFuid());
					return true;
				}});
			return convertView;
		}

	}

	class ViewHolder {
		@ViewInject(R.id.friends_item_photo)
		ImageView photo;
		@ViewInject(R.id.friends_item_nickname)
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
		// Read again on every resume, so a login completed on another screen while this one was
		// paused is picked up here.
		uid = sp.getInt("dzuserid", 0);
		if (uid==0) {
			BaseHelper.shortToast(mContext, "未登录");
			BaseHelper.goLogin(mContext);
		}else{
			// A new, empty adapter is set on each resume, so the list is blank until the fetch
			// below completes.
			adapter = new ListAdapter(this);
			listView.setAdapter(adapter);
			initFriends();
		}
	}

	private void initFriends() {
		try {
			params = new RequestParams();
			params.addBodyParameter("uid", uid+"");
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.getFriendByUid, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							// Ends the pull-to-refresh indicator on failure as well as on success.
							listView.stopRefresh();
							Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							listView.stopRefresh();
							try {
								String result = new JSONObject(
										responseInfo.result).getString("result");
								// The body must be JSON with a "result" string; a missing key
								// throws JSONException and shows the generic failure toast.
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
								} else {
									getFriends = GsonUtil.GsonToObject(
											responseInfo.result,
											GetFriends.class);
									// Only a non-null data array replaces the table; with null
									// data the old rows stay and are read back unchanged, while an
									// empty array clears the table.
									if (getFriends.getData() != null) {
										db.dropTable(Friend.class);
										for (Friend f : getFriends.getData()) {
											db.save(f);
										}
									}
									// The list shown comes from the table rather than straight
									// from the response, so search and the list see the same rows.
									list_friend = db.findAll(Friend.class);
									adapter.setFriends(list_friend);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The positive button dismisses the dialog and then calls deleteFriend with the id captured
	 * from the long-pressed row; the negative button only dismisses.
	 */
	protected void dialog_delete(final int fuid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("删除好友");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteFriend(fuid);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void deleteFriend(int fuid) {
		
		// Uses its own params and client instead of the shared fields, so a refresh started by
		// initFriends shares no request state with the delete.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid+"");
		params.addBodyParameter("fuid", fuid+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.deleteFriendByUid, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The list is fetched again as soon as any response arrives, before the result is
				// checked, so it refreshes even when the server reports "failed".
				initFriends();
				try {
					String result = new JSONObject(responseInfo.result).getString("result");
					if ("failed".equals(result)) {
						Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
				}
			
			}});
		
	}
	@Override
	public void onRefresh() {
		initFriends();
	}

	/**
	 * Empty because pull-to-load is disabled in initData.
	 */
	@Override
	public void onLoadMore() {
		
		
	}

}
