/*
 * Shows the signed-in user's message list and lets the user open, accept, reject or delete each
 * entry. The list holds chat messages, friend requests, circle notices and system notices from the
 * server. onStart loads the list through initMessage, then polls every 5 seconds and reloads when
 * the server reports new messages; onStop shuts the poll down. initMessage hands the parsed list
 * to ListAdapter, which picks a row binding per category and wires taps to dialogs. Dialog choices
 * post through dealFriendMessage or dealFriendRequest, and any reply other than "failed" reloads
 * the list. The fields params, url and infos are shared between these paths.
 */
package com.quadator.tafb.activity.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.slide.ChatActivity;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.xlistview.XListView;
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息页面
 * 包含好友请求相关的接口 searchUMessage/  agreeRequest/
 * 包含获取系统消息接口 getNotification/  setMarkNotification/ dealInvite/ dealNotification/
 */
public class AllMessageActivity extends Activity implements
		XListView.IXListViewListener {

	/**
	 * Poll executor. A new one is created on each onStart that has a stored uid, and it stays null
	 * if the user was never signed in.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Body of the notification request. The polling task sends whatever initMessage last stored
	 * here (uid, currPage 1, pageSize 100), so a load must happen before the first poll.
	 */
	private RequestParams params = new RequestParams();
	/**
	 * Client shared by initMessage and the polling task, which holds its lock while sending. The
	 * dialog actions create their own client instead.
	 */
	private HttpUtils http = new HttpUtils();
	/**
	 * Read from "dzuserid" in the "usermsg" preferences; 0 is the default when nothing is stored
	 * and is treated as not signed in.
	 */
	private int uid;
	/**
	 * Endpoint used by dealFriendRequest. Each dialog assigns it right before the call, so a new
	 * caller must set it first or the request goes to whichever endpoint was set last.
	 */
	private String url;
	/**
	 * One Intent reused for every chat launch; putExtra with the same keys replaces the previous
	 * name and id.
	 */
	private Intent intent = new Intent();
	private ListAdapter adapter;

	/**
	 * View-type codes returned by getItemViewType. ListView requires each type to lie in 0 to
	 * getViewTypeCount() - 1, which is 0 to 2 here.
	 */
	final int DELETE = 2;
	final int REQUEST = 1;
	final int FRIEND = 0;
	
	/**
	 * 消息列表
	 */
	private List<RequestInfo> infos;
	/**
	 * Last parsed notification reply; infos is taken from its data.
	 */
	private GetRequestInfo getMessage;

	@ViewInject(R.id.allmessage_listView)
	XListView listView;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;

	private Context mContext;

	private QuadatorApplication app;

	private SharedPreferences sp;

	private BitmapUtils bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allmessage);
		// Runs after setContentView so the annotated views can be found in the inflated layout; it
		// also binds the @OnClick handler.
		ViewUtils.inject(this);
		mContext = this;
		initData();
	}

	private void initData() {
		app = (QuadatorApplication) getApplication();
		// Registers this activity in the application's list; onDestroy removes it again.
		app.activitys.add(this);
		bitmap = app.bitmap;
		tv_title.setText("消息");
		btn_more.setVisibility(View.INVISIBLE);

		// Pull-to-load is off because one request fetches up to 100 items. Only pull-to-refresh,
		// handled by onRefresh, is active.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDividerHeight(2);
		listView.setFooterDividersEnabled(false);

		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0);

		// The adapter starts without a list, so getCount returns 0 until the first successful
		// load.
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onStart() {
		// A uid of 0 sends the user to login and starts no poll, which leaves the executor null
		// for onStop.
		if (uid == 0) {
			Toast.makeText(mContext, "请登录", Toast.LENGTH_SHORT)
					.show();
			BaseHelper.goLogin(mContext);
		} else {
			// Loads first so params holds the uid before the first poll fires one second later.
			initMessage();
			scheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			// 开启定时任务，每5秒轮询一次是否有新消息
			scheduledExecutorService.scheduleAtFixedRate(new GetMessageTask(),
					1, 5, TimeUnit.SECONDS);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Shutting down a scheduled executor stops its fixed-rate task from running again by
		// default. The null check covers starts that went to login.
		if (scheduledExecutorService != null)
			scheduledExecutorService.shutdown();
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	};

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton drops every reference to this activity from the list, not
		// only the first.
		app.activitys.removeAll(Collections.singleton(this));
	}

	/**
	 * 5秒执行一次，查询消息提示
	 * 
	 */
	private class GetMessageTask implements Runnable {
		@Override
		public void run() {
			// Holds the shared client's lock while the request is handed off.
			synchronized (http) {
				http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.searchUMessage,
						params, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
								Toast.makeText(mContext, "连接超时",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									System.out.println("-------在轮询"
											+ responseInfo.result);
									JSONObject json = new JSONObject(
											responseInfo.result);
									String data = json.getString("data");
									// Only the exact text "have new message" in "data" triggers a
									// full reload. A missing "data" field throws JSONException and
									// shows the error toast.
									if ("have new message".equals(data)) {
										initMessage();
									}
								} catch (JSONException e) {
									Toast.makeText(mContext,
											R.string.error_transform,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		}
	}

	private void initMessage() {
		try {
			// A fresh params object goes into the field shared with the polling task, not a local one.
			params = new RequestParams();
			// The uid is sent as text, e.g. 42 becomes "42". The single page of 100 is the whole
			// list the screen shows.
			params.addBodyParameter("uid", uid + "");
			params.addBodyParameter("currPage", "1");
			params.addBodyParameter("pageSize", "100");
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(mContext, R.string.error_connect,
									Toast.LENGTH_SHORT).show();
							listView.stopRefresh();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Called before parsing, so the refresh indicator stops on any reply,
							// even one that is not "successful" or cannot be parsed.
							listView.stopRefresh();
							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								// A reply without "result" throws here and is dropped silently by
								// the catch below.
								String result = json.getString("result");
								if ("successful".equals(result)) {
									getMessage = GsonUtil
											.GsonToObject(
													responseInfo.result,
													GetRequestInfo.class);
									// The field and the adapter now hold the same list, which
									// click handlers read by position.
									infos = getMessage.getData();
									Log.e("data", responseInfo.result);
									// The list is handed over before notifyDataSetChanged so the
									// ListView re-reads counts and rows from the new data.
									adapter.setInfos(infos);
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(mContext,
											R.string.error_load,
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	@OnClick({ R.id.main_top_left })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:// 返回
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh reloads the same first page of up to 100 items.
		initMessage();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * The three holder classes bind the same four ids of one row layout. Separate classes let
	 * getView cast a recycled view's tag by view type.
	 */
	class DeleteHolder {
		@ViewInject(R.id.message_item_photo)
		ImageView photo;
		@ViewInject(R.id.message_item_agree)
		Button agree;
		@ViewInject(R.id.message_item_nickname)
		TextView nickname;
		@ViewInject(R.id.message_item_note)
		TextView note;
	}

	class RequestHolder {
		@ViewInject(R.id.message_item_photo)
		ImageView photo;
		@ViewInject(R.id.message_item_agree)
		Button agree;
		@ViewInject(R.id.message_item_nickname)
		TextView nickname;
		@ViewInject(R.id.message_item_note)
		TextView note;
	}

	class FriendHolder {
		@ViewInject(R.id.message_item_photo)
		ImageView photo;
		@ViewInject(R.id.message_item_agree)
		Button agree;
		@ViewInject(R.id.message_item_nickname)
		TextView nickname;
		@ViewInject(R.id.message_item_note)
		TextView note;
	}

	/**
	 * The adapter keeps its own reference to the list. setInfos must be called before
	 * notifyDataSetChanged, and a null list shows no rows.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<RequestInfo> infos;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public void setInfos(List<RequestInfo> list) {
			this.infos = list;
		}

		@Override
		public int getCount() {
			return infos != null ? infos.size() : 0;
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
		public int getItemViewType(int position) {
			// Category 1 maps to FRIEND (0), 2 to REQUEST (1) and 3 to DELETE (2). Any other
			// value, e.g. 5, keeps the FRIEND default. ListView only asks for positions below
			// getCount, so infos is set here.
			int category = infos.get(position).getCategory();
			int viewType = FRIEND;
			switch (category) {
			case 1:
				viewType = FRIEND;
				break;
			case 2:
				viewType = REQUEST;
				break;
			case 3:
				viewType = DELETE;
				break;
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			int type = getItemViewType(position);
			FriendHolder friendHolder = null;
			RequestHolder requestHolder = null;
			DeleteHolder deleteHolder = null;
			
			if (convertView == null) {
				// Every type inflates the same layout; the types differ only in holder class and
				// binding.
				convertView = mInflater.inflate(R.layout.message_item_friend,
						null);
				//根据类型创建对应的holder
				switch (type) {
				case FRIEND:
					friendHolder = new FriendHolder();
					ViewUtils.inject(friendHolder, convertView);
					convertView.setTag(friendHolder);
					break;
				case REQUEST:
					requestHolder = new RequestHolder();
					ViewUtils.inject(requestHolder, convertView);
					convertView.setTag(requestHolder);
					break;
				case DELETE:
					deleteHolder = new DeleteHolder();
					ViewUtils.inject(deleteHolder, convertView);
					convertView.setTag(deleteHolder);
					break;
				}
			} else {
				//发现有缓存则获取缓存的label的标记，然后取出数据
				switch (type) {
				case FRIEND:
					friendHolder = (FriendHolder) convertView.getTag();
					break;
				case REQUEST:
					requestHolder = (RequestHolder) convertView.getTag();
					break;
				case DELETE:
					deleteHolder = (DeleteHolder) convertView.getTag();
					break;
				}
			}

			switch (type) {
			case FRIEND: {//聊天及通知消息
				final String messageType = infos.get(position).getType();
				//显示头像
				bitmap.display(friendHolder.photo, QuadatorConstant.photo
						+ "?size=big&uid=" + infos.get(position).getUid());

				friendHolder.note.setText(infos.get(position).getNote());
				// Dateline is a placeholder title. The known types below overwrite it, while an
				// unknown non-null type keeps it and its button click does nothing.
				friendHolder.nickname.setText(infos.get(position)
						.getDateline());
				// Clears a row listener that a recycled chat row may still carry.
				convertView.setOnClickListener(null);
				// A null type marks a chat message: a msgsize of 0 shows "聊天消息" and any other
				// value shows "新聊天消息". Tapping the row opens the chat with that user; other
				// rows get no row listener.
				if (messageType == null) {//文字消息
					friendHolder.nickname.setText(infos.get(position)
							.getUsername());
					friendHolder.agree.setVisibility(View.GONE);
					int size = infos.get(position).getMsgsize();

					if (size == 0) {
						friendHolder.note.setText("聊天消息");
					} else {
						friendHolder.note.setText("新聊天消息");
					}

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							intent.putExtra("fdname", infos.get(position)
									.getUsername());
							intent.putExtra("fdid", infos.get(position)
									.getUid());
							intent.setClass(mContext, ChatActivity.class);
							startActivity(intent);
						}
					});
				} else if ("friend".equals(messageType)) {
					friendHolder.nickname.setText(infos.get(position)
							.getAuthor());
					friendHolder.note.setText(infos.get(position).getNote());
				} else if ("group".equals(messageType)) {
					// The three circle types share the "圈子通知" title and differ only in the dialog
					// their button opens.
					friendHolder.nickname.setText("圈子通知");
					friendHolder.note.setText(infos.get(position).getNote());
				} else if ("group_join".equals(messageType)) {
					friendHolder.nickname.setText("圈子通知");
					friendHolder.note.setText(infos.get(position).getNote());
				} else if ("group_manage".equals(messageType)) {
					friendHolder.nickname.setText("圈子通知");
					friendHolder.note.setText(infos.get(position).getNote());
				} else if ("follower".equals(messageType)) {
					// Follower and system notices share the "系统消息" title and the same delete
					// dialog.
					friendHolder.nickname.setText("系统消息");
					friendHolder.note.setText(infos.get(position).getNote());
				} else if ("system".equals(messageType)) {
					friendHolder.nickname.setText("系统消息");
					friendHolder.note.setText(infos.get(position).getNote());
				}

				// Applied after the branches, so every FRIEND row shows the button; for chat rows
				// it opens dialog_friend.
				friendHolder.agree.setVisibility(View.VISIBLE);

				// Position is captured now but the item is read from infos at click time. If
				// the list reloads in between, the index points into the new list.
				friendHolder.agree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ("friend".equals(messageType)) {
							dialog_request(position, infos.get(position)
									.getId());
						} else if ("group".equals(messageType)) {
							dialog_group(position, infos.get(position)
									.getNote());
						} else if ("group_join".equals(messageType)) {
							dialog_group_join(position, infos.get(position)
									.getId());
						} else if ("group_manage".equals(messageType)) {
							dialog_group_manage(position, infos
									.get(position).getId());
						} else if ("follower".equals(messageType)) {
							dialog_system(position);
						} else if ("system".equals(messageType)) {
							dialog_system(position);
						} else if (messageType == null) {
							dialog_friend(position);
						}
					}
				});

				break;
			}
			case REQUEST://好友请求
				// Request rows load the avatar by author id rather than uid. The button always
				// opens the accept/reject dialog.
				bitmap.display(requestHolder.photo, QuadatorConstant.photo
						+ "?size=big&uid=" + infos.get(position).getAuthorid());

				requestHolder.note.setText(infos.get(position).getNote());
				requestHolder.nickname
						.setText(infos.get(position).getAuthor());

				requestHolder.agree.setVisibility(View.VISIBLE);
				requestHolder.agree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_request(position, infos.get(position).getId());
					}
				});
				break;
			case DELETE://信息删除
				// Delete rows use a fixed circle title and open the delete dialog titled from the
				// note.
				bitmap.display(deleteHolder.photo, QuadatorConstant.photo
						+ "?size=big&uid="
						+ infos.get(position).getAuthorid());

				deleteHolder.note.setText(infos.get(position).getNote());
				deleteHolder.nickname.setText("圈子通知");
				deleteHolder.agree.setVisibility(View.VISIBLE);
				deleteHolder.agree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_group(position, infos.get(position).getNote());
					}
				});
				break;
			}
			return convertView;
		}
	}

	/**
	 * Confirming marks the notification through setMarkNotification. The id is read from infos
	 * when the user confirms, not when the dialog opens.
	 */
	protected void dialog_system(final int position) { // 系统消息及关注通知，删除
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("删除系统消息");
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dealFriendMessage(infos.get(position).getId());
			}
		});
		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}

	// 圈子审核通知，标题取通知内容的第一句，可删除
	protected void dialog_group(final int position, String note) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		String title = "删除圈子审核消息";
		if (note != null) {
			// Splits on the full-width comma: "审核通过，欢迎加入" gives the title "审核通过！删除", and a note
			// without that comma uses the whole note.
			String[] notes = note.split("，");
			// A note made only of commas, e.g. "，，", splits to an empty array because trailing
			// empty parts are removed, so the default title stays.
			if (notes.length > 0) {

				title = notes[0] + "！删除";
			}
		}
		alertDialog.setTitle(title);
		// There is only a delete button; cancelling the dialog takes no action.
		alertDialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dealFriendMessage(infos.get(position).getId());
			}
		});
		alertDialog.create().show();
	}

	// 聊天消息：打开聊天或删除
	protected void dialog_friend(final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("处理好友消息");
		// "打开" repeats the chat row's tap action, and "删除" marks the message through
		// setMarkNotification.
		alertDialog.setPositiveButton("打开", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				intent.putExtra("fdname", infos.get(position)
						.getUsername());
				intent.putExtra("fdid", infos.get(position).getUid());
				intent.setClass(mContext, ChatActivity.class);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dealFriendMessage(infos.get(position).getId());
			}
		});
		alertDialog.create().show();
	}

	// 圈子管理员审核 同意 拒绝 dealNotification
	protected void dialog_group_manage(final int position, final int id) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("处理圈子审核");
		alertDialog.setPositiveButton("同意",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// url must be assigned before dealFriendRequest, which posts to whatever
						// the field holds.
						url = QuadatorConstant.dealNotification;
						dealFriendRequest(position, id, 1);
					}
				});
		alertDialog.setNegativeButton("拒绝",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Rejecting does not call dealNotification; it marks the notice through
						// setMarkNotification, and a non-"failed" reply reloads the list.
						dealFriendMessage(id);
					}
				});
		alertDialog.create().show();
	}

	// 圈子邀请 同意 拒绝 dealInvite
	protected void dialog_group_join(final int position, final int id) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("处理圈子邀请");
		alertDialog.setPositiveButton("同意",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Accepting posts agree=1 to the invite endpoint, and rejecting only marks
						// the notice.
						url = QuadatorConstant.dealInvite;
						dealFriendRequest(position, id, 1);
					}
				});
		alertDialog.setNegativeButton("拒绝",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dealFriendMessage(id);
					}
				});
		alertDialog.create().show();
	}

	// 好友请求同意或拒绝 agreeRequest 
	protected void dialog_request(final int position, final int id) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("处理好友请求");
		alertDialog.setPositiveButton("同意",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Both buttons use agreeRequest and differ only in agree, which is 1 for
						// accept and 0 for reject.
						url = QuadatorConstant.agreeRequest;
						dealFriendRequest(position, id, 1);
					}
				});
		alertDialog.setNegativeButton("拒绝",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						url = QuadatorConstant.agreeRequest;
						dealFriendRequest(position, id, 0);
					}
				});
		alertDialog.create().show();
	}

	/**
	 * Posts the id to setMarkNotification with its own client. Any result other than "failed"
	 * reloads the list, and a reply without "result" shows "失败".
	 */
	private void dealFriendMessage(int id) { 
		try {
			RequestParams requestParams = new RequestParams();
			requestParams.addBodyParameter("id", id + "");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.setMarkNotification, requestParams,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(mContext, "请求超时", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								String result = json.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败",
											Toast.LENGTH_SHORT).show();
								} else {
									initMessage();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * Posts id and agree to the endpoint last stored in url, using its own client.
	 */
	private void dealFriendRequest(int position, int id, int agree) { 
		try {
			RequestParams requestParams = new RequestParams();
			requestParams.addBodyParameter("id", id + "");
			requestParams.addBodyParameter("agree", agree + "");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, url, requestParams,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(mContext, "请求超时", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								String result = json.getString("result");
								// A reply of "failed" leaves the list as it is; any other result
								// reloads it through initMessage.
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "获取数据失败",
											Toast.LENGTH_SHORT).show();
								} else {
									initMessage();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
