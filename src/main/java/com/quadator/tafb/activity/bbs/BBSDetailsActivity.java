/*
 * Shows one forum thread as a list: a header row with the thread's subject, reply count and time,
 * then paged replies whose HTML bodies render in WebViews. onCreate reads the thread id, name and
 * author from the launching Intent and sends two independent POST requests. One loads the header,
 * which reaches the adapter through setSubject. The other loads the first page of replies, which
 * reaches it through setPostList. Pull-to-refresh and load-more change currPage and call initPost
 * again, and a mode flag decides whether the new page replaces or extends the reply list. Tapping
 * a reply's avatar loads that user's profile and opens the friend screen.
 */
package com.quadator.tafb.activity.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.bbs.GetPostDetails;
import com.quadator.tafb.po.bbs.PostDetails;
import com.quadator.tafb.po.slider.GetFriendInof;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.ShowPopup;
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

import java.util.List;

import org.json.JSONObject;

public class BBSDetailsActivity extends Activity implements XListView.IXListViewListener {

	@ViewInject(R.id.bbsdetails_post_list)
	XListView listview;
	/**
	 * Row 0 of this adapter is the thread header; rows 1..n are replies.
	 */
	private PostAdapter adapter;
	@ViewInject(R.id.bbsdetails_subject_text)
	TextView tv_subjecttext;
	@ViewInject(R.id.bbsdetails_subject_time)
	TextView tv_subjecttime;
	@ViewInject(R.id.bbsdetails_subject_replies)
	TextView tv_subjectreplies;
	/**
	 * Supplies the shared BitmapUtils and the activity list, and receives the profile chosen in
	 * getInfo through setSearchFriend.
	 */
	private QuadatorApplication app;

	@ViewInject(R.id.layout_main_top)
	LinearLayout layout_top;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.groupdetail_line)
	LinearLayout line;
	@ViewInject(R.id.mycusView)
	CustomView cusview;

	private Context mContext;
	private BitmapUtils bitmap;
	private String topicclass;
	private String name;
	private String author;
	/**
	 * Replies from every page loaded so far. The adapter holds this same reference, so addAll on
	 * load-more changes what it displays.
	 */
	private List<PostDetails> list_post;
	/**
	 * Thread id, 0 when the Intent lacks the extra; every request sends it as a string body
	 * parameter.
	 */
	private int mtid;
	private String sub_subject;
	private String sub_replies;
	private String sub_time;
	/**
	 * Reused for every avatar tap; each tap overwrites the same extra keys before starting the
	 * activity.
	 */
	private Intent friendIntent = new Intent();

	/**
	 * 1-based page index sent to the server. It is raised before a load-more request and lowered
	 * again on failure or an empty page, never below 1.
	 */
	private int currPage = 1;
	/**
	 * Shown when an avatar is tapped and dismissed when getInfo's request ends, whether it
	 * succeeds or fails.
	 */
	private ProgressDialog dialog;

	/**
	 * Modes for initPost: LOADERFIRST replaces the reply list, LODERMORE appends to it.
	 */
	final int LOADERFIRST = 1;
	final int LODERMORE = 2;

	/**
	 * View type ids from getItemViewType; they must stay within 0..getViewTypeCount()-1, here 0
	 * and 1.
	 */
	final int SUBJECT = 0;
	final int REPLY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbsdetails);
		// Must run after setContentView so the @ViewInject fields resolve; initBottomClickListener
		// reads cusview right after.
		ViewUtils.inject(this);

		app = (QuadatorApplication) getApplication();
		initBottomClickListener();
		bitmap = app.bitmap;
		app.activitys.add(this);
		mContext = this;
		// Created now but shown only when a reply's avatar is tapped.
		dialog = BaseHelper.showSpinnerProgress(mContext);
		// Runs before the requests because they send mtid and their callbacks call into the
		// adapter created here.
		initData();
		// Both requests are asynchronous and may arrive in either order. getCount stays 0 until
		// replies arrive, so the header shows only after the post list is set.
		initSubject();
		initPost(LOADERFIRST);
	}

	/**
	 * 给底部菜单键添加监听器
	 */
	private void initBottomClickListener() {
		// Each bottom button starts a top-level screen and finishes this one, so Back will not
		// return here.
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BBSDetailsActivity.this,
						HotMainActivity.class));
				finish();
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BBSDetailsActivity.this,
						NewsMainActivity.class));
				finish();
			}
		});

		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BBSDetailsActivity.this,
						CitySearchActivity.class));
				finish();
			}
		});

		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BBSDetailsActivity.this,
						Group2Activity.class));
				finish();
			}
		});

		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BBSDetailsActivity.this,
						FindActivity.class));
				finish();
			}
		});
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		case R.id.main_top_right:
			// The popup's y is the status bar height (top of the visible frame) plus the divider
			// line's top. For example, a 50px status bar and a line at 120 give y = 170.
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			showPopup(0, statusBarHeight+line.getTop());
			break;
		}
	}

	private void showPopup(int x, int y) {
		View layout = findViewById(R.id.layout_bbsdetails);
		ShowPopup popup = new ShowPopup(this);
		// The returned view is the popup's content; this screen hides its share button.
		View popupView = popup.showPopup(x, y, 0, 0, layout, mtid, 2, 0);
		popupView.findViewById(R.id.popup_btn_share).setVisibility(View.GONE);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Any exception while reading extras is swallowed, leaving mtid at 0 and name and author
		// null.
		try {
			Intent getintent = getIntent();
			mtid = getintent.getIntExtra("mtid", 0);
			name = getintent.getStringExtra("name");
			author = getintent.getStringExtra("author");

		} catch (Exception e) {
		}

		tv_title.setText(name);
		btn_right.setGravity(Gravity.CENTER);
		btn_right.setBackgroundResource(R.drawable.btn_right);

		adapter = new PostAdapter(this);
		listview.setAdapter(adapter);

		// Both pull directions are on, and the callbacks are this activity's onRefresh and
		// onLoadMore.
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(this);
		listview.setDivider(null);
		listview.setDividerHeight(5);
	}

	/**
	 * Loads the thread header. The response holds a result field and a data object with subject,
	 * replies and dateline, and these go to the adapter's row 0.
	 */
	private void initSubject() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mtid", mtid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getThreadByTid,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(BBSDetailsActivity.this, "访问失败", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(
									responseInfo.result);
							String result = jsonObj.getString("result");
							// Only the literal "failed" counts as a server failure. Any other
							// result goes on to parse data, and a parse error shows the generic
							// toast instead.
							if ("failed".equals(result)) {
								Toast.makeText(BBSDetailsActivity.this, "获取数据失败",
										Toast.LENGTH_SHORT).show();
							} else {
								JSONObject data = new JSONObject(
										jsonObj.getString("data"));
								sub_subject = data.getString("subject");
								sub_replies = data.getString("replies");
								sub_time = data.getString("dateline");
								adapter.setSubject(sub_subject, sub_replies,
										sub_time);
								// Redraws row 0, which is visible only once the reply list exists.
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Toast.makeText(BBSDetailsActivity.this, "失败", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	/**
	 * Requests page currPage of 20 replies. The way flag, captured by the callbacks, decides
	 * whether the result replaces or extends list_post.
	 */
	private void initPost(final int way) {
		try {
			RequestParams params = new RequestParams();
			params.addBodyParameter("mtid", mtid + "");
			params.addBodyParameter("currPage", currPage + "");
			params.addBodyParameter("pageSize", "20");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPostByTid,
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// Both stop calls run unconditionally because the same callback serves
							// refresh and load-more.
							listview.stopRefresh();
							listview.stopLoadMore();
							Toast.makeText(BBSDetailsActivity.this, "访问失败", Toast.LENGTH_SHORT)
									.show();
							// A failed load-more undoes the increment from onLoadMore. If page 3
							// fails, currPage returns to 2, and the next pull asks for page 3
							// again.
							switch (way) {
							case LODERMORE:
								currPage--;
								if (currPage <= 0) {
									currPage = 1;
								}
								break;
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							listview.stopRefresh();
							listview.stopLoadMore();
							try {
								JSONObject jsonObj = new JSONObject(
										responseInfo.result);
								String result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(BBSDetailsActivity.this,
											"获取数据失败", Toast.LENGTH_SHORT).show();
								} else {
									switch (way) {
									// Replaces list_post with the fresh first page and drops
									// earlier pages; onCreate and onRefresh use this mode.
									case LOADERFIRST:
										GetPostDetails getPostDetails = GsonUtil
												.GsonToObject(
														responseInfo.result,
														GetPostDetails.class);
										list_post = getPostDetails.getData();
										break;
									case LODERMORE:
										GetPostDetails getMore = GsonUtil
												.GsonToObject(
														responseInfo.result,
														GetPostDetails.class);
										// An empty page means no more replies, so the increment is
										// undone. The break leaves only the switch, so setPostList
										// and notify below still run with the list unchanged.
										if (getMore.getData().size() == 0) {
											currPage--;
											if (currPage <= 0) {
												currPage = 1;
											}
											break;
										}
										list_post.addAll(getMore.getData());
									}
									adapter.setPostList(list_post);
									adapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								Toast.makeText(BBSDetailsActivity.this, "失败", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 so the replacing request starts from the first page.
		currPage = 1;
		initPost(LOADERFIRST);
	}

	@Override
	public void onLoadMore() {
		// Increments before the request; initPost rolls this back if the page fails or comes back
		// empty.
		currPage++;
		initPost(LODERMORE);
	}

	/**
	 * Loads a user's profile by uid. Only on "successful" does it store the profile in the
	 * application and start FriendActivity with isFrent (true when status is 1), username and uid.
	 */
	private void getInfo(final int uid, final String username) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getUserByUserid,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(mContext, "连接超时", Toast.LENGTH_SHORT).show();
						// Dismisses on both paths so the spinner shown by the avatar tap never
						// stays up.
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						try {
							String result = new JSONObject(responseInfo.result)
									.getString("result");
							if ("successful".equals(result)) {
								GetFriendInof getFriend = GsonUtil
										.GsonToObject(responseInfo.result,
												GetFriendInof.class);
								app.setSearchFriend(getFriend.getData());
								friendIntent.setClass(mContext, FriendActivity.class);
								int status = getFriend.getData().getStatus();
								if (status == 1) {
									friendIntent.putExtra("isFrent", true);
								} else {
									friendIntent.putExtra("isFrent", false);
								}

								friendIntent.putExtra("username", username);
								friendIntent.putExtra("uid", uid);
								startActivity(friendIntent);
							} else {
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Keeps its own subject fields and list reference, which shadow the activity's fields of the
	 * same names; its methods read only these copies.
	 */
	private class PostAdapter extends BaseAdapter {

		private List<PostDetails> list_post;
		private LayoutInflater mInflater;
		private String sub_subject;
		private String sub_replies;
		private String sub_time;

		public PostAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setPostList(List<PostDetails> list_post) {
			this.list_post = list_post;
		}

		public void setSubject(String sub_subject, String sub_replies,
				String sub_time) {
			this.sub_replies = sub_replies;
			this.sub_subject = sub_subject;
			this.sub_time = sub_time;
		}

		@Override
		public int getCount() {
			if (list_post != null) {
				// Adds one for the header row. With 20 replies there are 21 rows, and reply i sits
				// at position i+1.
				return list_post.size() + 1;
			}
			// With no replies loaded, even the header row is hidden.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a reply object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return SUBJECT;
			}
			return REPLY;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolder holder = null;
				SubjectHolder subjectHolder = null;
				int type = getItemViewType(position);
				// The convertView argument is replaced: every call inflates a fresh layout for its
				// type, and the holder stored with setTag is never read back.
				switch (type) {
				case REPLY:
					convertView = mInflater.inflate(R.layout.post_list_item,
							null);
					holder = new ViewHolder();
					holder.photo = (ImageView) convertView
							.findViewById(R.id.post_item_photo);
					holder.writer = (TextView) convertView
							.findViewById(R.id.post_item_iswriter);
					holder.author = (TextView) convertView
							.findViewById(R.id.post_item_author);
					holder.number = (TextView) convertView
							.findViewById(R.id.post_item_number);
					holder.time = (TextView) convertView
							.findViewById(R.id.post_item_time);
					holder.message = (WebView) convertView
							.findViewById(R.id.post_item_message);
					holder.message.getSettings().setLayoutAlgorithm(
							WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					convertView.setTag(holder);
					break;
				case SUBJECT:
					convertView = mInflater.inflate(
							R.layout.include_bbs_subject, null);
					subjectHolder = new SubjectHolder();
					subjectHolder.subject = (TextView) convertView
							.findViewById(R.id.bbsdetails_subject_text);
					subjectHolder.time = (TextView) convertView
							.findViewById(R.id.bbsdetails_subject_time);
					subjectHolder.replies = (TextView) convertView
							.findViewById(R.id.bbsdetails_subject_replies);
					convertView.setTag(subjectHolder);
					break;
				}
				switch (type) {
				case REPLY:
					// position - 1 maps a row to its list index, since row 0 is the header.
					String postAuthor = list_post.get(position - 1).getAuthor();
					// Shows the writer label on replies whose author equals the thread author
					// passed in the Intent.
					if (author.equals(postAuthor)) {
						holder.writer.setVisibility(View.VISIBLE);
					} else {
						holder.writer.setVisibility(View.GONE);
					}
					// The avatar URL is the photo base plus size=small and the reply's authorid.
					bitmap.display(
							holder.photo,
							QuadatorConstant.photo + "?size=small&uid="
									+ list_post.get(position - 1).getAuthorid());
					holder.author.setText(postAuthor);
					holder.time.setText(list_post.get(position - 1).getDateline());
					// The floor number equals the row position, so the first reply shows as 1楼.
					holder.number.setText(position + "楼");
					holder.message.setHorizontalScrollBarEnabled(false);
					holder.message.setVerticalScrollBarEnabled(false);
					// Prepended to each message: the viewport matches device width, images get a
					// fixed 240px width, and embedded objects are capped at the container width.
					String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
							+ " <style type=\"text/css\">img{width:240px; text-align:left;} object { max-width: 100%;}</style></head>";
					holder.message.loadDataWithBaseURL(null, head
							+ list_post.get(position - 1).getMessage(),
							"text/html", "utf-8", null);
					holder.message.setMinimumHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					// Captures the row position and reads authorid and author from list_post when
					// the tap happens.
					holder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.show();
							int authorid = list_post.get(position - 1)
									.getAuthorid();
							String username = list_post.get(position - 1)
									.getAuthor();
							getInfo(authorid, username);
						}
					});
					break;
				case SUBJECT:
					if (!"".equals(sub_subject)) {
						subjectHolder.subject.setText(sub_subject);
						subjectHolder.replies.setText(sub_replies);
						subjectHolder.time.setText(sub_time);

					}
					break;
				}
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Views of one reply row, filled once per getView call.
	 */
	class ViewHolder {
		ImageView photo;
		TextView writer;
		TextView author;
		TextView number;
		TextView time;
		WebView message;
	}

	class SubjectHolder {
		TextView subject;
		TextView time;
		TextView replies;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatService's onPause and onResume are called in pairs from the matching lifecycle
		// methods for page statistics.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
