/*
 * Shows the same friend list as a fragment, for a host that passes the user id in the arguments
 * under "uid". onCreateView binds the views, clears the cached Friend table and, when the id is
 * nonzero, creates the adapter and posts the id to the friend-list endpoint. The response replaces
 * the table rows, which are then read back into the adapter. Search filters that table by
 * nickname, a row tap opens a chat and a long press opens a delete confirmation. Both network
 * callbacks skip all work once the fragment is no longer added.
 */
package com.quadator.tafb.activity.slide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.slider.Friend;
import com.quadator.tafb.po.slider.GetFriends;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友页
 */
public class FriendsFragment extends Fragment implements XListView.IXListViewListener {
	@ViewInject(R.id.friends_edt_nickname)
	AutoCompleteTextView edt_nickname;
	@ViewInject(R.id.friends_btn_search)
	Button btn_search;
	@ViewInject(R.id.friends_listview)
	XListView listView;
	private ListAdapter adapter;
	private String inputname;
	private BitmapUtils bitmap;
	private DbUtils db;
	private List<Friend> list_friend;
	private GetFriends getFriends;
	private int uid;
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();
	/**
	 * Reused for every row tap; the extras and target class are set again before each start.
	 */
	Intent i = new Intent();
	private QuadatorApplication app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View contextView = inflater.inflate(R.layout.include_myfriends, container,false);
		ViewUtils.inject(this, contextView);
		// bitmap and db come from the application object, so this Friend table is the same one
		// FriendsActivity drops and refills through app.db.
		app =(QuadatorApplication) getActivity().getApplication();
		bitmap=app.bitmap;
		db =app.db;
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(5);
		// Drops cached rows first, so search finds nothing until this fragment's own fetch has
		// refilled the table.
		try {
			db.dropTable(Friend.class);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		// getArguments must be non-null; a missing "uid" key yields 0.
		uid = getArguments().getInt("uid");
		initData();
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputname = edt_nickname.getText().toString();
				try {
					// The input is wrapped in %, e.g. "li" gives the pattern %li% and matches any
					// nickname containing it.
					list_friend = db.findAll(Selector.from(Friend.class).where("fusername","like","%" + inputname + "%"));
					// When nothing matches, the adapter is not touched and the previous rows stay
					// on screen.
					if (list_friend != null && list_friend.size() > 0) {
						for(Friend f:list_friend){
							System.out.println("----===---"+f.getFusername());
						}
						System.out.println("---"+list_friend.size());
						adapter.setFriends(list_friend);
						adapter.notifyDataSetChanged();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}

			}
		});
		return contextView;
	}

	private void initData() {
		// With uid 0 no adapter is created and no request is sent, so the list stays empty.
		if (uid!=0) {
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
			initFriends();
		}
	}

	private void initFriends() {
		try {
			// Fresh params for each request, so earlier body parameters are not resent.
			params = new RequestParams();
			params.addBodyParameter("uid", uid+"");
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.getFriendByUid, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							// The response can arrive after the fragment has been removed. This
							// check skips touching the list and showing toasts in that case.
							if (isAdded()) {
								listView.stopRefresh();
								Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (isAdded()) {
								listView.stopRefresh();
								try {
									String result = new JSONObject(
											responseInfo.result).getString("result");
									if ("failed".equals(result)) {
										Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
									} else {
										getFriends = GsonUtil.GsonToObject(
												responseInfo.result,
												GetFriends.class);
										// A null data array leaves the existing table rows in
										// place; an empty array clears them.
										if (getFriends.getData() != null) {
											db.dropTable(Friend.class);
											for (Friend f : getFriends.getData()) {
												db.save(f);
											}
										}
										// Rows are read back from the table, so the list and
										// search work on the same data.
										list_friend = db.findAll(Friend.class);
										adapter.setFriends(list_friend);
										adapter.notifyDataSetChanged();
									}
								} catch (JSONException e) {
									Toast.makeText(getActivity(), "失败", Toast.LENGTH_SHORT).show();
								} catch (DbException e) {
									e.printStackTrace();
								}
							}}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Confirming dismisses the dialog and passes the captured friend id to deleteFriend;
	 * cancelling only dismisses.
	 */
	protected void dialog_delete(final int fuid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
		// TODO 网络加载
		RequestParams params = new RequestParams();
		// TODO uid和fuid
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
			
			}});
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 列表项的adapter
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Friend> list_friend;

		public ListAdapter() {
			// getActivity is only usable while the fragment is attached; the adapter is built from
			// onCreateView, when it is.
			mInflater = LayoutInflater.from(getActivity());
		}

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
			// Inflates and injects a ViewHolder only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.friends_list_item,
						null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bitmap.display(holder.photo,QuadatorConstant.photo+"?size=big&uid="+list_friend.get(position).getFuid());
			holder.name.setText(list_friend.get(position).getFusername());
			// Rebound on each bind so a recycled row acts on its current position; the list is
			// read at click time.
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					final int fdid = list_friend.get(position).getFuid();
					System.out.println("---------fdid"+fdid);
					i.putExtra("fdname", list_friend.get(position).getFusername());
					i.putExtra("fdid", fdid);
					i.setClass(getActivity(), ChatActivity.class);
					startActivity(i);
				}});
			convertView.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					// Returning true stops the plain click from also firing.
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

	/**
	 * Reruns the same fetch; its callbacks stop the refresh indicator while the fragment is added.
	 */
	@Override
	public void onRefresh() {
		initFriends();
	}

	/**
	 * Left empty because pull-to-load is disabled in onCreateView.
	 */
	@Override
	public void onLoadMore() {
		
	}
}
