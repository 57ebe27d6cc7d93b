/*
 * Shows a group thread as a list: a header row with the thread's subject, reply count and time,
 * then its replies, each drawn as HTML in a WebView with author, avatar and floor number. The
 * thread id and title come from intent extras. initSubject fills the sub_ fields and initPost
 * fills posts by POSTing to two endpoints, twenty replies per page keyed by currPage. Refresh and
 * onResume reset currPage to 1 and reload both, while load-more first advances currPage and the
 * callbacks step it back when a page fails or comes back empty. Tapping an avatar opens the user's
 * own profile editor, or a friend page after a user lookup.
 */
package com.quadator.tafb.activity.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.quadator.tafb.activity.personal.EditPersonalMessageActivity;
import com.quadator.tafb.po.bbs.GetPostDetails;
import com.quadator.tafb.po.bbs.PostDetails;
import com.quadator.tafb.po.slider.GetFriendInof;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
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

/**
 * Implements IXListViewListener so the list's pull-down and pull-up gestures call onRefresh and
 * onLoadMore.
 */
public class GroupDeatailActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * Thread id from the "mtid" extra; sent as "tid" and parsed to int for the popup.
	 */
	private String mtid;
	private String name;

	/**
	 * Its top, plus the status bar height, gives the popup's vertical position.
	 */
	@ViewInject(R.id.groupdetail_line)
	LinearLayout line;

	@ViewInject(R.id.activity_groupdetail_listview)
	XListView listview;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;

	private ListAdapter adapter;

	private BitmapUtils bitmap;
	/**
	 * Shared with the adapter by reference through setPosts, so clear and addAll here change what
	 * the adapter holds; notifyDataSetChanged is still needed to redraw.
	 */
	private List<PostDetails> posts;
	/**
	 * Written by initSubject's callback and read by the header row; they stay null until a
	 * successful response and show only when the list next redraws.
	 */
	private String sub_subject, sub_time, sub_replies;

	/**
	 * Used as view-type ids, so they must lie in 0 to getViewTypeCount() - 1, which is 0 and 1
	 * here.
	 */
	final int SUBJECT = 0;
	final int REPLY = 1;
	/**
	 * One-based page index sent to the server; every adjustment below clamps it back to at least
	 * 1.
	 */
	private int currPage = 1;
	final int LOADERFIRST = 1;
	final int LODERMORE = 2;
	private QuadatorApplication app;
	/**
	 * Set by onLoadMore to the posts the pages before the new one would hold, e.g. 40 just before
	 * page 3 is requested.
	 */
	private int allsize = 0;
	/**
	 * While false, its initial value, failed or empty load-more pages step currPage back and new
	 * pages are appended.
	 */
	private boolean isRemove = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupdeatail);
		// Must run before initData, which writes to the injected tv_title and btn_right.
		ViewUtils.inject(this);
		initData();
		initSubject();
		initPost(LOADERFIRST);
		adapter = new ListAdapter(GroupDeatailActivity.this);
		listview.setAdapter(adapter);
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(this);
		// Returning false leaves every touch to the list's own scrolling and pull handling.
		listview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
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
			Rect frame = new Rect();
			// frame.top is the space taken by the status bar, added so the popup lines up with
			// line on screen.
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			showPopup(0, line.getTop() + statusBarHeight);
			break;
		default:
			break;
		}
	}

	private void showPopup(int x, int y) {
		View layout = findViewById(R.id.layout_groupdetail);
		ShowPopup popup = new ShowPopup(this);
		// parseInt throws if mtid is null or not numeric.
		View popupView = popup.showPopup(x, y, 0, 0, layout,
				Integer.parseInt(mtid), 3, 0);
		/* 隐藏分享按钮 */
		popupView.findViewById(R.id.popup_btn_share).setVisibility(View.GONE);
	}

	private void initData() {
		app = (QuadatorApplication) getApplication();
		bitmap = app.bitmap;
		Intent intent = getIntent();
		// Without extras mtid and name stay null, so the title is blank and the requests carry no
		// real id.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				mtid = bundle.getString("mtid");
				name = bundle.getString("name");
			}
		}

		tv_title.setText(name);
		btn_right.setGravity(Gravity.CENTER);
		btn_right.setBackgroundResource(R.drawable.btn_right);

	}

	private void initPost(final int way) {
		RequestParams params = new RequestParams();
		// mtid + "" turns a missing id into the text null instead of failing.
		params.addBodyParameter("tid", (mtid + ""));
		params.addBodyParameter("currPage", currPage + "");
		params.addBodyParameter("pageSize", "20");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPcPostByTid, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Both are stopped whichever gesture started the request, so no spinner is
						// left running.
						listview.stopRefresh();
						listview.stopLoadMore();
						switch (way) {

						// Only load-more undoes onLoadMore's page advance; from page 2, advanced
						// to 3, a failure returns to 2 so the next pull asks for page 3 again.
						case LODERMORE:
							if (currPage <= 0) {
								currPage = 1;
							}

							if (!isRemove) {
								currPage--;
								if (currPage <= 0) {
									currPage = 1;
								}
							}
							break;

						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						listview.stopRefresh();
						listview.stopLoadMore();
						String result;
						GetPostDetails getMore = null;
						try {

							JSONObject jsonObj = new JSONObject(
									responseInfo.result);
							result = jsonObj.getString("result");
							if ("failed".equals(result)) {

								if (way == LODERMORE) {
									if (currPage <= 0) {
										currPage = 1;
									}

									if (!isRemove) {
										currPage--;
										if (currPage <= 0) {
											currPage = 1;
										}
									}
								}

								Toast.makeText(GroupDeatailActivity.this,
										"获取数据失败", Toast.LENGTH_SHORT).show();
							} else {
								switch (way) {
								case LOADERFIRST:
								
									// A first load replaces posts with the list parsed from the
									// response; if that data is missing posts becomes null and the
									// adapter shows no rows.
									GetPostDetails getPostDetails = GsonUtil
											.GsonToObject(responseInfo.result,
													GetPostDetails.class);
									posts = getPostDetails.getData();
								
									break;
								case LODERMORE:
									getMore = GsonUtil
											.GsonToObject(responseInfo.result,
													GetPostDetails.class);

									// An empty page means no further replies, so currPage steps
									// back and the same page is asked for next time.
									if (getMore.getData() == null
											|| getMore.getData().size() == 0) {
										if (currPage <= 0) {
											currPage = 1;
										}

										if (!isRemove) {
											currPage--;
											if (currPage <= 0) {
												currPage = 1;
											}
										}
									} else {
										// Load-more on page 1 replaces the contents in place,
										// keeping the list object the adapter holds.
										if (currPage == 1) {
											posts.clear();
											posts.addAll(getMore.getData());
										} else {
											if (currPage <= 0) {
												currPage = 1;
											}
											if (!isRemove) {
												posts.addAll(getMore.getData());
											} else {
												int currentSize = posts.size()
														- (currPage - 1)
														* 20 - 1;
												int newSize = getMore.getData()
														.size();

												if (newSize != currentSize) {
													for (int i = allsize
															- currentSize; i <= (allsize
															- currentSize
															+ currentSize - 1 - 1); i++) {
														posts.remove(i);
													}
													posts.addAll(getMore
															.getData());
												}

											}

										}
									}
									break;

								default:
									break;
								}

								// 设置适配器

								if (way == LOADERFIRST) {
									// setPosts is needed here because a first load makes posts a
									// new list object.
									adapter.setPosts(posts);
									adapter.notifyDataSetChanged();
								} else {
									// Here way is LODERMORE, so getMore was assigned in the switch
									// above. An empty or missing page leaves the adapter untouched.
									if (getMore.getData() != null && getMore.getData().size() > 0) {
										adapter.setPosts(posts);
										adapter.notifyDataSetChanged();
									}

								}

							}

						} catch (Exception e) {

							// Parse errors and a null posts list during a merge both end here;
							// only load-more adjusts the page.
							if (way == LODERMORE) {
								if (currPage <= 0) {
									currPage = 1;
								}

								int allsize = 0;

								if (currPage >= 1) {
									// This local allsize hides the field. With currPage 3 it is
									// 60, and the page is stepped back unless more than 40
									// posts are held, that is unless page 3 went in, and also
									// when no page was ever loaded.
									allsize = currPage * 20;
								}

								if (posts == null || posts.size() <= allsize - 20) {
									currPage--;
									if (currPage <= 0) {
										currPage = 1;
									}
								}

							}
						}
					}
				});

	}

	/**
	 * Fetches the thread's subject, replies and dateline into the sub_ fields; failures show a
	 * toast and parse errors are dropped silently.
	 */
	private void initSubject() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("tid", mtid);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getThreadByTid_group,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(GroupDeatailActivity.this, "访问失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String result = null;

							JSONObject jsonObj = new JSONObject(responseInfo.result);
							result = jsonObj.getString("result");

							if ("failed".equals(result)) {
								Toast.makeText(GroupDeatailActivity.this, "获取数据失败",
										Toast.LENGTH_SHORT).show();
							} else {
								// org.json returns a JSON null as the text null, so both that and
								// an empty string leave the header fields unchanged.
								String str = jsonObj.getString("data").trim();
								if (!str.equals("null")&&!str.equals("")) {
									JSONObject data = new JSONObject(
											jsonObj.getString("data"));
									if (data != null) {
										sub_replies = data.getString("replies");
										sub_subject = data.getString("subject");
										sub_time = data.getString("dateline");
									}
								}
							}

						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * Looks up user fuid as seen by the current user dzuserid and opens FriendActivity with the
	 * name, uid and friend flag; network failures are ignored.
	 */
	private void httpSearch(final String fuid, String dzuserid,
			final String name) {
		try {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", fuid);
			params.addBodyParameter("id", dzuserid);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getUserByUserid, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								String result;
								JSONObject jsonObj = new JSONObject(responseInfo.result);
								result = jsonObj.getString("result");
								if ("failed".equals(result)) {

									Toast.makeText(GroupDeatailActivity.this,
											"获取数据失败", Toast.LENGTH_SHORT).show();
								} else {

									GetFriendInof getFriend = GsonUtil
											.GsonToObject(responseInfo.result,
													GetFriendInof.class);
									SearchFriend searchFriend = getFriend
											.getData();
									if (searchFriend != null) {
										boolean isFrent = false;
										// Status 1 is what marks the looked-up user as a friend
										// here.
										if (searchFriend.getStatus() == 1) {
											isFrent = true;
										}

										Intent intent = new Intent(
												GroupDeatailActivity.this,
												FriendActivity.class);

										intent.putExtra("username", name);
										// parseInt failure on fuid is swallowed by the surrounding
										// catch, so no page opens.
										intent.putExtra("uid",
												Integer.parseInt(fuid));
										intent.putExtra("isFrent", isFrent);
										startActivity(intent);

									}
								}
							} catch (Exception e) {

							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 回帖列表适配器
	 */

	private class ListAdapter extends BaseAdapter {
		private List<PostDetails> posts;
		private LayoutInflater mInflater;

		public void setPosts(List<PostDetails> posts) {
			this.posts = posts;
		}

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Row 0 is the header and rows 1 to n map to posts[position - 1], hence size + 1; with
			// null posts not even the header is shown.
			return posts != null ? posts.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the post.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				int type = getItemViewType(position);
				ViewHolder holder = null;
				SubjectHolder subjectHolder = null;

				// Each call inflates a fresh row and ignores convertView, so holders are rebuilt
				// every time.
				switch (type) {
				case SUBJECT:
					convertView = mInflater.inflate(
							R.layout.activity_groupdetail_subject_list_item,
							null);
					subjectHolder = new SubjectHolder();
					subjectHolder.subject = (TextView) convertView
							.findViewById(R.id.activity_groupdetail_tv_subjecttext);
					subjectHolder.time = (TextView) convertView
							.findViewById(R.id.activity_groupdetail_tv_subjecttime);

					subjectHolder.replies = (TextView) convertView
							.findViewById(R.id.activity_groupdetail_tv_subject_replies);
					convertView.setTag(subjectHolder);
					break;
				case REPLY:
					convertView = mInflater.inflate(
							R.layout.activity_groupdetail_list_item, null);
					holder = new ViewHolder();
					holder.groupdetail_list_item_username = (TextView) convertView
							.findViewById(R.id.groupdetail_list_item_username);
					holder.groupdetail_list_item_louceng = (TextView) convertView
							.findViewById(R.id.groupdetail_list_item_louceng);
					holder.groupdetail_list_item_webview = (WebView) convertView
							.findViewById(R.id.groupdetail_list_item_webview);
					holder.groupdetail_list_item_louzhu = (TextView) convertView
							.findViewById(R.id.groupdetail_list_item_louzhu);
					holder.groupdetail_list_item_time = (TextView) convertView
							.findViewById(R.id.groupdetail_list_item_time);
					holder.groupdetail_list_item_img = (ImageView) convertView
							.findViewById(R.id.groupdetail_list_item_img);
					convertView.setTag(holder);
					break;

				}

				switch (type) {
				case SUBJECT:
					// A null sub_subject, before any response, also passes and setText(null) shows
					// empty text.
					if (!"".equals(sub_subject)) {
						subjectHolder.subject.setText(sub_subject);
						subjectHolder.replies.setText(sub_replies);
						subjectHolder.time.setText(sub_time);
					}
					break;
				case REPLY:
					// A nonzero first shows the groupdetail_list_item_louzhu view and zero hides
					// it.
					int first = posts.get(position - 1).getFirst();

					if (first == 0) {
						holder.groupdetail_list_item_louzhu
								.setVisibility(View.GONE);
					} else {
						holder.groupdetail_list_item_louzhu
								.setVisibility(View.VISIBLE);
					}

					holder.groupdetail_list_item_time.setText(posts.get(
							position - 1).getDateline());

					// Avatar URL is the photo base with the small size and the author's id.
					bitmap.display(holder.groupdetail_list_item_img,
							QuadatorConstant.photo + "?size=small&uid="
									+ posts.get(position - 1).getAuthorid());

					holder.groupdetail_list_item_username.setText(posts.get(
							position - 1).getAuthor());
					// Floor number equals position because the header takes row 0, so the third
					// reply at position 3 shows 3楼.
					holder.groupdetail_list_item_louceng.setText(position + "楼");
					// Viewport meta and CSS fix images at 240px wide and cap embedded objects at
					// the container width; prepended to each message.
					String ht = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> <style type=\"text/css\">img{width:240px; text-align:left;} object { max-width: 100%;}</style></head>";

					// A null message throws, is caught below, and the row is returned partly
					// filled.
					holder.groupdetail_list_item_webview.loadDataWithBaseURL(
							null, ht + posts.get(position - 1).getMessage().trim(), "text/html",
							"utf-8", null);

					holder.groupdetail_list_item_img
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// 点击跳转至个人信息界面
									SharedPreferences sp = getSharedPreferences(
											"usermsg", Context.MODE_PRIVATE);
									// 0 is used when no id is stored, so it only matches an author
									// id of 0.
									String dzuserid = sp.getInt("dzuserid", 0)
											+ "";

									PostDetails postDetails = posts
											.get(position - 1);
									// Compared as text; the user's own avatar opens the profile
									// editor instead of a lookup.
									if (!dzuserid.equals(postDetails
											.getAuthorid() + "")) {
										httpSearch(
												postDetails.getAuthorid() + "",
												dzuserid,
												postDetails.getAuthor());
									} else {
										startActivity(new Intent(
												GroupDeatailActivity.this,
												EditPersonalMessageActivity.class));
									}
								}
							});

					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Views of one reply row, kept as the row's tag.
	 */
	class ViewHolder {
		TextView groupdetail_list_item_username, groupdetail_list_item_time,
				groupdetail_list_item_louceng, groupdetail_list_item_louzhu;
		ImageView groupdetail_list_item_img;
		WebView groupdetail_list_item_webview;
	}

	/**
	 * Views of the header row, filled from the sub_ fields.
	 */
	class SubjectHolder {
		TextView subject, time, replies;
	}

	@Override
	public void onRefresh() {
		// Restarts at page 1 and reloads header and replies; the first-load path replaces posts.
		currPage = 1;
		initSubject();
		initPost(LOADERFIRST);
	}

	@Override
	public void onLoadMore() {
		if (currPage <= 0) {

			currPage = 1;

		}
		if (currPage >= 1) {
			allsize = currPage * 20;
		}
		currPage++;

		// The header is reloaded with each page as well.
		initSubject();
		initPost(LODERMORE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pause and resume calls are paired so the analytics library can time the page.
		StatService.onPause(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Runs on every return to the foreground, including right after onCreate, which has
		// already sent the same two requests. It starts again from page 1.
		currPage = 1;
		initSubject();
		initPost(LOADERFIRST);
	}
}
