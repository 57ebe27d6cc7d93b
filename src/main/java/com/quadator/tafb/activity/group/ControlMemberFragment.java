/*
 * Shows the members of one group, named by the "fid" argument, in a paged pull-to-refresh list,
 * and lets the user remove a member by long press and confirmation. onCreateView reads the
 * logged-in user from the "usermsg" preferences. With no stored id it sends the user to login;
 * otherwise initData wires the list and adapter and fetches page one. getMember posts a page
 * request whose callback either replaces or appends to memberlist. currPage is shared by
 * onRefresh, onLoadMore and both callbacks.
 */
package com.quadator.tafb.activity.group;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.group.GetGroupMember;
import com.quadator.tafb.po.group.GroupMember;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.xlistview.XListView;
import com.quadator.tafb.view.xlistview.XListView.IXListViewListener;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlMemberFragment extends Fragment implements
		IXListViewListener {
	@ViewInject(R.id.member_img_author)
	ImageView img_photo;
	@ViewInject(R.id.member_tv_author)
	TextView tv_author;
	@ViewInject(R.id.member_listview)
	XListView listView;
	private ListAdapter adapter;
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	private SharedPreferences sp;
	/**
	 * Stays 0, the preferences default, when no user is stored; that value skips initData
	 * entirely.
	 */
	private int dzuserid = 0;
	private String author;
	private String fid;
	/**
	 * One-based page number sent to the server. onLoadMore raises it before the request, and each
	 * rollback path lowers it but never below 1.
	 */
	private int currPage = 1;
	/**
	 * Null until the first successful reload; after that the adapter holds this same list object,
	 * so changes through either reference show on the next notify.
	 */
	private List<GroupMember> memberlist;
	/**
	 * Created in initData, so getMember must not run before initData.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView = inflater.inflate(
				R.layout.fragment_controlmember, container, false);
		ViewUtils.inject(this, contextView);
		Bundle bd = getArguments();
		// The fragment must be created with an arguments bundle, or getString is called on null
		// and throws.
		fid = bd.getString("fid");
		app = (QuadatorApplication) getActivity().getApplication();
		bitmap = app.bitmap;

		sp = getActivity().getSharedPreferences("usermsg",
				Context.MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);
		author = sp.getString("username", "");
		tv_author.setText(author);
		bitmap.display(img_photo, QuadatorConstant.getMemberPic + dzuserid);

		if (dzuserid == 0) {
			Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
			BaseHelper.goLogin(getActivity());
		} else {
			initData();
		}

		return contextView;
	}

	private void initData() {
		dialog = BaseHelper.showDialog(getActivity(), "请稍后...");
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		// Mode 0 with currPage still 1 loads and replaces the first page.
		getMember(0);
	}

	/**
	 * way 0 replaces the list with the returned page and way 1 appends it. For example, a
	 * load-more from page 1 sends currPage 2; if it fails, currPage drops back to 1 so the next
	 * pull asks for page 2 again.
	 */
	private void getMember(final int way) {
		dialog.show();
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		params.addBodyParameter("uid", dzuserid + "");
		params.addBodyParameter("fid", fid);
		params.addBodyParameter("currPage", currPage + "");
		params.addBodyParameter("pageSize", "20");
		http.send(HttpMethod.POST, QuadatorConstant.membersGroup, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Skip view and dialog updates once the fragment has left its activity.
						if (!isAdded()) {
							return;
						}
						// Both indicators are stopped because either gesture may have started this
						// request.
						listView.stopLoadMore();
						listView.stopRefresh();
						BaseHelper.shortToast(getActivity(), "网络错误");
						dialog.dismiss();
						// Only a load-more is rolled back; a refresh has already set currPage to
						// 1.
						switch (way) {
						case 1:
							currPage--;
							if (currPage <= 0) {
								currPage = 1;
							}
							break;
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (!isAdded()) {
							return;
						}
						listView.stopLoadMore();
						listView.stopRefresh();
						dialog.dismiss();
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// getString throws when "result" is absent; the catch below then shows
							// the conversion error toast.
							String result = json.getString("result");
							if ("failed".equals(result)) {
								Toast.makeText(getActivity(), "服务器异常",
										Toast.LENGTH_SHORT).show();
								// A refused load-more is stepped back as onFailure does.
								if (way == 1) {
									currPage--;
									if (currPage <= 0) {
										currPage = 1;
									}
								}
							} else {
								switch (way) {
								case 0:
									GetGroupMember getList = GsonUtil
											.GsonToObject(responseInfo.result,
													GetGroupMember.class);
									// A reload empties the old list only once the new page has
									// arrived. The list is still null before the first successful
									// load.
									if (memberlist != null) {
										memberlist.clear();
									}
									// Replaces the reference; setList below hands the new list to
									// the adapter.
									memberlist = getList.getData();
									break;
								case 1:
									GetGroupMember getMore = GsonUtil
											.GsonToObject(responseInfo.result,
													GetGroupMember.class);
									memberlist.addAll(getMore.getData());
									// An empty page means no more members, so the page steps back.
									// For example, currPage 3 returning 0 items sets it to 2, and
									// the next pull asks for page 3 again.
									if (getMore.getData().size() == 0) {
										currPage--;
										if (currPage <= 0) {
											currPage = 1;
										}
									}
									break;
								}
								// Leave the logged-in user out of the member list
								for (GroupMember member : memberlist) {
									if (author.equals(member.getUsername())) {
										memberlist.remove(member);
										break;
									}
								}
								adapter.setList(memberlist);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							dialog.dismiss();
							Toast.makeText(getActivity(),
									R.string.error_transform, Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	}

	@Override
	public void onRefresh() {
		// Resets paging so the replacing load starts from the first page.
		currPage = 1;
		getMember(0);
	}

	@Override
	public void onLoadMore() {
		// Raised before the request so the parameters carry the next page number.
		currPage++;
		getMember(1);
	}

	class ViewHolder {
		@ViewInject(R.id.img)
		ImageView photo;
		@ViewInject(R.id.name)
		TextView name;
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater
				.from(getActivity());
		/**
		 * Shadows the fragment's field and is filled only through setList; until then getCount
		 * reports 0.
		 */
		private List<GroupMember> memberlist;

		public void setList(List<GroupMember> list) {
			this.memberlist = list;
		}

		@Override
		public int getCount() {
			return memberlist != null ? memberlist.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its holder in the tag, so injection runs once per
			// inflated view.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.activity_joined_group_right_list_item, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GroupMember member = memberlist.get(position);

			bitmap.display(holder.photo, QuadatorConstant.photo
					+ "?size=big&uid=" + member.getUid());
			holder.name.setText(member.getUsername());

			// The listener is set again on each bind, so it captures the row's current position.
			convertView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					builder.setMessage("您确定要删除此好友吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Indeterminate and cancelable, so the user can dismiss it
									// before the server answers.
									final ProgressDialog progressDialog = ProgressDialog
											.show(getActivity(), null, "正在删除",
													true, true);
									HttpUtils httpUtils = new HttpUtils();
									Bundle bundle = getArguments();
									String fid = bundle.getString("fid");
									// The owner and group ids for this request come from the
									// fragment arguments.
									String uid = bundle.getString("uid");
									RequestParams params = new RequestParams();
									params.addBodyParameter("uid",
											uid + "");
									params.addBodyParameter("fid", fid + "");
									// The member to remove is looked up by position when the user
									// confirms.
									params.addBodyParameter(
											"guid",
											memberlist.get(position).getUid()
													+ "");
									httpUtils
											.send(HttpMethod.POST,
													QuadatorConstant.deleteGroupMemberString,
													params,
													new RequestCallBack<String>() {

														@Override
														public void onFailure(
																HttpException error,
																String msg) {
															Toast.makeText(
																	getActivity(),
																	"删除失败", 200)
																	.show();
															progressDialog
																	.dismiss();
														}

														@Override
														public void onSuccess(
																ResponseInfo<String> responseInfo) {
															progressDialog
																	.dismiss();
															JSONObject json;
															try {
																json = new JSONObject(
																		responseInfo.result);
																// opt gives null when the key is missing, so the
																// comparison fails and nothing is removed.
																String result = (String) json
																		.opt("result");
																if ("successful"
																		.equals(result)) {
																	// Removes by index from the list shared with the
																	// fragment, and the notify drops the row.
																	memberlist
																			.remove(position);
																	adapter.notifyDataSetChanged();
																	Toast.makeText(
																			getActivity(),
																			"删除成功",
																			200)
																			.show();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													});
								}
							});
					builder.setNegativeButton("取消", null);
					builder.create().show();
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			return convertView;
		}
	}
}
