/*
 * Shows one topic's comments as a paged list, fetched by POST 20 at a time. Pull-down reloads from
 * page one and pull-up appends the next page. onCreate and onResume both start a full load (way
 * 0), and the footer listener raises currPage before asking for way 1. The callbacks step currPage
 * back when an append fails or comes back empty. The fetched list goes to the inner adapter, which
 * shows username, content and creation time. Tapping the title image opens NewsCommentActivity in
 * mode 1 for the same topic.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.news.CommentContent;
import com.quadator.tafb.po.news.GetCommentsList;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullToRefreshView;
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

import org.json.JSONObject;

/**
 * Listens for both the header and the footer refresh gestures of its PullToRefreshView, so both
 * gestures lead into httpComments.
 */
public class CommentsActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_middle_img)
	ImageView main_top_middle_img;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_more;

	/**
	 * pullView wraps listView, and every finished request calls both onHeaderRefreshComplete and
	 * onFooterRefreshComplete on it.
	 */
	@ViewInject(R.id.comments_listview)
	PullToRefreshView pullView;
	@ViewInject(R.id.comments_list)
	ListView listView;

	private QuadatorApplication app;
	private BitmapUtils bitmap;
	private String ip;

	/** 网络请求相关变量 **/

	private JSONObject jsonObj;
	/**
	 * Holds only the "result" field of the reply, and anything other than "successful" is treated
	 * as a failure.
	 */
	private String result;// 网络返回值
	private ProgressDialog dialog;
	private ListAdapter adapter;

	/**
	 * The 1-based page number sent to the server. A full reload resets it to 1, and
	 * onFooterRefresh raises it before the request is made.
	 */
	private int currPage = 1;
	/**
	 * Read from the "topicid" extra, 0 if absent; it is sent with every request and passed on when
	 * opening the comment screen.
	 */
	private int topicid = 0;

	private PopupWindow ppwMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		ViewUtils.inject(this);

		try {
			topicid = getIntent().getIntExtra("topicid", 0);
			initData();
			// initData must run before the request, because the callbacks use the adapter, the
			// dialog and the listeners it sets up.
			httpComments(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		main_top_middle_img.setImageResource(R.drawable.top_pinglunlist);
		main_top_middle_img.setPadding(150, 0, 0, 0);

		app = (QuadatorApplication) getApplication();

		// Registers in the application's shared activity list; onDestroy removes it again.
		app.activitys.add(this);

		bitmap = app.bitmap;

		ip = app.ip;

		adapter = new ListAdapter(this);

		listView.setAdapter(adapter);

		pullView.setOnHeaderRefreshListener(this);
		pullView.setOnFooterRefreshListener(this);

		// The dialog is shown once here, and the callbacks cancel it on every outcome.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在获取数据");
		dialog.show();

	}

	@OnClick({ R.id.main_top_left, R.id.main_top_middle_img })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;

		case R.id.main_top_middle_img:
			Intent intent = new Intent();
			intent.putExtra("topicid", topicid);
			intent.putExtra("way", 1);
			intent.setClass(this, NewsCommentActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Null until the first full load. Way 0 replaces the reference and way 1 appends into it.
	 */
	private List<CommentContent> commentsList;

	/**
	 * way 0 replaces the list with page currPage and way 1 appends that page. The page size is
	 * fixed at 20.
	 */
	private void httpComments(final int way) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("topicid", topicid + "");
		params.addBodyParameter("currPage", currPage + "");
		params.addBodyParameter("pageSize", "20");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getByTopicid, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {

						dialog.cancel();
						pullView.onHeaderRefreshComplete();
						pullView.onFooterRefreshComplete();

						Toast.makeText(CommentsActivity.this, "访问失败", Toast.LENGTH_SHORT).show();

						// Only appends roll back, because onFooterRefresh already raised currPage.
						// If page 3 fails, currPage goes back to 2 and the next pull asks for 3
						// again.
						switch (way) {
						case 1:
							currPage--;
							break;

						default:
							break;
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							dialog.cancel();

							jsonObj = new JSONObject(responseInfo.result);
							result = jsonObj.getString("result");
							if (!"successful".equals(result)) {
								Toast.makeText(CommentsActivity.this, "获取数据失败",
										Toast.LENGTH_SHORT).show();
								pullView.onHeaderRefreshComplete();
								pullView.onFooterRefreshComplete();
								if (way == 1)
									currPage--;
							} else {
								switch (way) {
								case 0:
									GetCommentsList getComments = GsonUtil
											.GsonToObject(responseInfo.result,
													GetCommentsList.class);
									// The old list is emptied before the reference is swapped;
									// setList below hands the new list to the adapter.
									if (commentsList != null)
										commentsList.clear();
									commentsList = getComments.getData();
									break;
								case 1:
									GetCommentsList getMore = GsonUtil
											.GsonToObject(responseInfo.result,
													GetCommentsList.class);
									commentsList.addAll(getMore.getData());
									// An empty page means no more rows. currPage steps back, so
									// with page 4 empty it returns to 3 and the next pull asks for
									// 4 again instead of skipping ahead.
									if (getMore.getData().size() == 0) {
										currPage--;
									}
									break;
								}
								adapter.setList(commentsList);
								adapter.notifyDataSetChanged();

								pullView.onHeaderRefreshComplete();
								pullView.onFooterRefreshComplete();
							}

						} catch (Exception e) {
							dialog.cancel();
						}

					}
				});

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
		// Every return to this screen reloads from page one, so a comment just posted in
		// NewsCommentActivity shows up.
		currPage = 1;
		httpComments(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton drops every entry for this activity, not only the first.
		app.activitys.removeAll(Collections.singleton(this));
	}

	/**
	 * getItem and getItemId return placeholders, so getView reads the list by position directly.
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		List<CommentContent> list;

		public void setList(List<CommentContent> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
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

			// New rows are inflated once and keep their views in a ViewHolder tag; recycled rows
			// reuse it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_comment, null);
				holder = new ViewHolder();
				holder.username = (TextView) convertView
						.findViewById(R.id.comments_tv_username);
				holder.content = (TextView) convertView
						.findViewById(R.id.comments_tv_content);
				holder.head_img = (ImageView) convertView
						.findViewById(R.id.comments_img_head);
				holder.time = (TextView) convertView
						.findViewById(R.id.comments_tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The avatar is always hidden, and no image is loaded into it.
			holder.head_img.setVisibility(View.GONE);

			holder.content.setText(list.get(position).getContent());
			holder.username.setText(list.get(position).getUsername());
			holder.time.setText(list.get(position).getCreated());
			return convertView;
		}
	}

	class ViewHolder {
		TextView username, content, time;
		ImageView head_img;
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		currPage = 1;
		httpComments(0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Raised before the request; the callbacks undo this if the page fails or is empty.
		currPage++;
		httpComments(1);
	}

}
