/*
 * Lists the signed-in user's collected items from the getCollectRecord endpoint and lets a long
 * press delete one. If no dzuserid is stored, onCreateView sends the user to login; otherwise it
 * sets up the list and calls getCollect, and pull-to-refresh calls getCollect again. A long press
 * leads to the dialog_delete confirmation and then to deleteCollect, whose reply is parsed the
 * same way and replaces the list. Network callbacks check isAdded before touching views. Tapping
 * an item opens thread details or group details depending on the item's type.
 */
package com.quadator.tafb.activity.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.bbs.BBSDetailsActivity;
import com.quadator.tafb.activity.group.GroupDeatailActivity;
import com.quadator.tafb.po.bbs.BBSListItem;
import com.quadator.tafb.po.bbs.GetBBSList;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.xlistview.XListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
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
 * 我的收藏-帖子
 * */
public class MyBBSFragment extends Fragment implements XListView.IXListViewListener {

	@ViewInject(R.id.news_listView)
	XListView listView;
	private Adapter adapter;
	private SharedPreferences sp;
	/**
	 * User id from the "usermsg" preferences, read once in onCreateView; 0 means not signed in.
	 */
	private int dzuserid;

	private QuadatorApplication app;
	/**
	 * Progress dialog shown while a delete request runs.
	 */
	private ProgressDialog dialog;
	/**
	 * Replaced wholesale by each successful fetch or delete; never appended to.
	 */
	private List<BBSListItem> list_bbs;
	private String uid;
	private String name;
	private DbUtils db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView = inflater.inflate(R.layout.news_fragment_item, container,
				false);
		ViewUtils.inject(this, contextView);

		// 初始化控件
		app = (QuadatorApplication) getActivity().getApplication();
		db = app.db;
		dialog = BaseHelper.showDialog(getActivity(), "请稍后...");
		sp = getActivity().getSharedPreferences(
				"usermsg", Context.MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);

		// With no user, no adapter or refresh listener is set and no request is sent.
		if (dzuserid == 0) {
			Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
			BaseHelper.goLogin(getActivity());
		} else {
			// Only pull-to-refresh is enabled; the collection is fetched in one request with no
			// page parameter.
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(true);
			listView.setXListViewListener(this);
			listView.setDivider(null);
			adapter = new Adapter(getActivity());
			listView.setAdapter(adapter);

			// 传输到后台
			getCollect();
		}

		return contextView;
	}

	private void getCollect() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", dzuserid + "");
		// The same type value 1 is also sent with deleteCollect.
		params.addBodyParameter("type", 1 + "");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCollectRecord, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Callbacks can arrive after the fragment has been removed; this guard
						// skips all UI work in that case.
						if (isAdded()) {
							listView.stopRefresh();

							Toast.makeText(getActivity(), "网络错误",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (isAdded()) {
							listView.stopRefresh();
							JSONObject jobj;
							try {
								jobj = new JSONObject(responseInfo.result);

								String result = jobj
										.getString("result");
								// Any result other than "failed" is read as a GetBBSList, and its
								// data becomes the whole list.
								if ("failed".equals(result)) {
									Toast.makeText(getActivity(), "获取失败",
											Toast.LENGTH_SHORT).show();
								} else {
									GetBBSList getList = GsonUtil
											.GsonToObject(responseInfo.result,
													GetBBSList.class);
									list_bbs = getList.getData();
									adapter.setList(list_bbs);
									adapter.notifyDataSetChanged();
								}

							} catch (JSONException e) {

								Toast.makeText(getActivity(), "获取失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});
	}

	/**
	 * Asks for confirmation before deleting the item with this collectid.
	 */
	protected void dialog_delete(final int collectid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("删除收藏");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Here dialog is the listener's DialogInterface parameter, which hides the
				// progress-dialog field of the same name.
				dialog.dismiss();
				deleteCollect(collectid);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onRefresh() {
		getCollect();
	}

	/**
	 * Left empty; getCollect has no paging.
	 */
	@Override
	public void onLoadMore() {
		
	}

	/**
	 * Shows the progress dialog. Both callbacks dismiss it, but only while the fragment is still
	 * added.
	 */
	protected void deleteCollect(int collectid) {
		// Shown before the request so it covers the whole round trip.
		dialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", dzuserid + "");
		params.addBodyParameter("collectid", collectid + "");
		params.addBodyParameter("type", 1 + "");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.deleteCollect, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						if (isAdded()) {
							Toast.makeText(getActivity(), "删除失败",
									Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (isAdded()) {
							dialog.dismiss();
							JSONObject jobj;
							try {
								jobj = new JSONObject(responseInfo.result);

								String result = jobj
										.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(getActivity(), "删除失败",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getActivity(), "删除成功",
											Toast.LENGTH_SHORT).show();
									// The delete reply is read in the same GetBBSList shape as
									// getCollectRecord, and its data replaces the displayed list,
									// so no separate fetch follows a delete.
									GetBBSList getList = GsonUtil
											.GsonToObject(responseInfo.result,
													GetBBSList.class);
									list_bbs = getList.getData();
									adapter.setList(list_bbs);
									adapter.notifyDataSetChanged();
								}

							} catch (JSONException e) {

								Toast.makeText(getActivity(), "删除失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});
	}
	
	
	
	private class Adapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<BBSListItem> bbslist;

		public Adapter(FragmentActivity fragmentActivity) {
			mInflater = LayoutInflater.from(fragmentActivity);
		}

		public void setList(List<BBSListItem> bbslist) {
			this.bbslist = bbslist;
		}

		@Override
		public int getCount() {
			// Counts from the same list it reads rows from, so setList alone decides what is
			// shown.
			return bbslist != null ? bbslist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bbs_list_item, null);
				holder = new ViewHolder();
				holder.subject = (TextView) convertView
						.findViewById(R.id.bbs_list_subject);
				holder.author = (TextView) convertView
						.findViewById(R.id.bbs_list_author);
				holder.time = (TextView) convertView
						.findViewById(R.id.bbs_list_time);
				holder.number = (TextView) convertView
						.findViewById(R.id.bbs_list_number);
				holder.img_reply = (ImageView) convertView
						.findViewById(R.id.bbs_img_reply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Captured as final so both listeners act on the item bound here; they are replaced on
			// every bind.
			final BBSListItem bbsListItem = bbslist.get(position);
			holder.subject.setText(bbsListItem.getSubject());
			holder.author.setText(bbsListItem.getAuthor());
			holder.time.setText(bbsListItem.getDateline());
			// Always the no-reply background; the number view is not filled in for collected
			// items.
			holder.img_reply
						.setBackgroundResource(R.drawable.bbs_text_reply2);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Type 1 opens thread details with collectid as mtid, plus title, author and
					// time. Any other type opens group details, with mtid passed as a String
					// instead.
					if (bbsListItem.getType() == 1) {
						intent.putExtra("mtid", bbsListItem.getCollectid());
						intent.putExtra("title", bbsListItem.getSubject());
						intent.putExtra("author",bbsListItem.getAuthor());
						intent.putExtra("time",bbsListItem.getDateline());
						intent.putExtra("name", "帖子");
						intent.setClass(getActivity(), BBSDetailsActivity.class);
					 }else {
							 intent.putExtra("mtid",bbsListItem.getCollectid()+"" );
							 intent.putExtra("name", "圈子");
							intent.setClass(getActivity(), GroupDeatailActivity.class);
					}
					startActivity(intent);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					dialog_delete(bbsListItem.getCollectid());
					// Returning true consumes the long press so the tap listener does not also
					// fire.
					return true;
				}
			});

			return convertView;
		}

	}
	
	class ViewHolder {
		TextView subject;// 标题
		TextView author;// 作者
		TextView time;// 时间
		TextView number;// 评论数
		ImageView img_reply;// 回复的图片
	}

	class SliderHolder {
		ViewGroup group;
		ViewPager viewpager;
	}
}
