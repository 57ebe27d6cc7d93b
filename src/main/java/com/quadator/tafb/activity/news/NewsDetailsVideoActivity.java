/*
 * Shows one news video: it reads the title, description, thumbnail and ids from the launching
 * Intent's extras, displays them, then POSTs the content id to fetch the video details. The
 * response supplies the play URL and a response count that drives a badge on the message button.
 * The fetch repeats on every resume, so the badge refreshes whenever the screen returns. Until a
 * response fills getVideo, only the back button acts; after that, each click builds a ShowPopup
 * that handles sharing, collecting and the comment permission.
 */
package com.quadator.tafb.activity.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.news.GetNewsVideo;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.ShowPopup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailsVideoActivity extends BaseActivity {

	private Context mContext;
	private BitmapUtils bitmap;
	private QuadatorApplication app;
	private GetNewsVideo getVideo;
	public BadgeView badgeview;
	/**
	 * Both ids come from the Intent extras and stay 0 when a key is absent, because Bundle.getInt
	 * defaults to 0.
	 */
	private int topicid, contentid;
	private String title, description, thumb, name;

	@ViewInject(R.id.main_top_right)
	Button btn_right;

	@ViewInject(R.id.newsvideo_tv_title)
	TextView tv_newstitle;

	@ViewInject(R.id.newsvideo_tv_content)
	TextView tv_content;

	@ViewInject(R.id.newsvideo_tv_time)
	TextView tv_time;

	@ViewInject(R.id.main_top_left)
	ImageView btn_left;

	@ViewInject(R.id.main_top_middle)
	TextView tv_title;

	@ViewInject(R.id.newsvideo_imageview_play)
	Button play;// 播放

	@ViewInject(R.id.newsvideo_imageview_img)
	ImageView img;// 缩略图

	@ViewInject(R.id.newsvideo_line)
	LinearLayout line;

	@ViewInject(R.id.newsdetails_btn_back)
	Button back;

	@ViewInject(R.id.newsdetails_btn_comment)
	Button comment;// 评论

	@ViewInject(R.id.newsdetails_btn_share)
	Button share;// 分享

	@ViewInject(R.id.newsdetails_btn_collect)
	Button collect;// 收藏

	@ViewInject(R.id.newsdetails_btn_liuyan)
	Button liuyan;// 留言

	@ViewInject(R.id.mycusView)
	CustomView cusview;

	/**
	 * Stays empty until a response arrives; the play handler checks for the empty string before
	 * building a video URI.
	 */
	private String url = "";
	Intent i = new Intent();

	/**
	 * Holds the same value as url; it is handed to ShowPopup as the share link.
	 */
	private String newsurl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsdetailvideo);
		// Binds the @ViewInject fields and the @OnClick handler, so it must run before initData
		// sets text and images on those views.
		ViewUtils.inject(this);
		mContext = this;
		initData();
		initHttp();

	}

	private void initData() {
		app = (QuadatorApplication) getApplication();
		bitmap = app.bitmap;
		Intent i = getIntent();
		if (i != null) {
			Bundle bundle = i.getExtras();
			if (bundle != null) {
				this.topicid = bundle.getInt("topicid");
				this.contentid = bundle.getInt("contentid");
				// Bundle.getString returns null for a missing key, so these fields can be null.
				this.description = bundle.getString("description");
				this.title = bundle.getString("title");
				this.thumb = bundle.getString("thumb");
				this.name = bundle.getString("name");

			}
		}

		tv_newstitle.setText(title);
		tv_time.setText(description);
		// Relative thumbnail paths are resolved against the image host
		if (thumb.startsWith("http")) {
			bitmap.display(img, thumb);
		} else {
			bitmap.display(img, QuadatorConstant.img + thumb);
		}
	}

	private void initHttp() {
		try {
			RequestParams params = new RequestParams();
			// Sends the id as a decimal string, for example "0" when the extra was missing.
			params.addBodyParameter("contentid", this.contentid + "");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getVideo, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// Every failure reported by the request shows the same "connection
							// timeout" toast.
							Toast.makeText(mContext, "连接超时", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject json = new JSONObject(
										responseInfo.result);
								// Throws JSONException if the key is missing; the empty catch
								// below then leaves the screen unchanged.
								String result = json.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(
											NewsDetailsVideoActivity.this.mContext,
											"获取数据失败", Toast.LENGTH_SHORT).show();
								} else {
									// Any result other than "failed" is parsed into GetNewsVideo
									// with Gson.
									getVideo = GsonUtil
											.GsonToObject(responseInfo.result,
													GetNewsVideo.class);
									
									newsurl = NewsDetailsVideoActivity.this.getVideo.getData().getUrl();

									url = NewsDetailsVideoActivity.this.getVideo.getData().getUrl();
									int count = NewsDetailsVideoActivity.this.getVideo.getData().getResponses();
									// The badge on the message button is built on the first
									// successful load and reused on each resume.
									if (badgeview == null) {
										badgeview = new BadgeView(NewsDetailsVideoActivity.this, liuyan);
										badgeview.setBadgeMargin(0, 0);
									}
									// A count of 3 shows "3" on the badge, while 0 hides it.
									if (count != 0) {
										badgeview.setText(count + "");
										badgeview.show();
									} else {
										badgeview.hide();
									}
								}
							} catch (JSONException e) {
							}
						}
					});
		} catch (Exception e) {
			// Only catches errors raised while building or sending the request; errors inside the
			// callbacks are handled there.
			e.printStackTrace();
		}
	}

	@OnClick({ R.id.newsdetails_btn_back,
			R.id.newsdetails_btn_share, R.id.newsdetails_btn_comment,
			R.id.newsdetails_btn_liuyan, R.id.newsdetails_btn_collect,
			R.id.newsvideo_imageview_play })
	public void onClick(View v) {
		// Video details not loaded yet: only the back button works
		if (getVideo == null) {
			if (v.getId() == R.id.newsdetails_btn_back) {
				finish();
			}
			return;
		}
		// A new popup is configured on each click with the comment permission, the share URL and
		// the title.
		ShowPopup sp = new ShowPopup(NewsDetailsVideoActivity.this);
		// Comments are enabled only when allowcomment is exactly 1.
		sp.isEdit = getVideo.getData().getAllowcomment() == 1;
		sp.setUrl(newsurl);
		sp.setTitle(getVideo.getData().getTitle());
		switch (v.getId()) {

		case R.id.newsvideo_imageview_play:
			if (!"".equals(this.url)) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				// The URI is the video prefix, then url, then ".mp4"; for example, a url of "abc"
				// plays the prefix followed by "abc.mp4".
				i.setDataAndType(Uri.parse(QuadatorConstant.video + url + ".mp4"),
						"video/*");
				startActivity(i);
			}
			break;
		case R.id.newsdetails_btn_back:
			finish();
			break;

		case R.id.newsdetails_btn_comment:
			if (sp.isEdit) {
				Intent i = new Intent();
				// Passes way 1 and the topic id to NewsCommentActivity.
				i.putExtra("way", 1);
				i.putExtra("topicid", topicid);
				i.setClass(NewsDetailsVideoActivity.this, NewsCommentActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(NewsDetailsVideoActivity.this, "暂时不能评论", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.newsdetails_btn_liuyan:
			Intent intent = new Intent();
			// Opens CommentsActivity with only the topic id, whatever the comment permission is.
			intent.putExtra("topicid", topicid);
			intent.setClass(NewsDetailsVideoActivity.this, CommentsActivity.class);
			startActivity(intent);
			break;
		case R.id.newsdetails_btn_share:
			sp.onekeyshare();
			break;
		case R.id.newsdetails_btn_collect:
			// A nonzero user id counts as logged in; zero sends the user to LoginActivity instead
			// of collecting.
			if (sp.getCtuserid() != 0) {
				sp.collectHttp(1, this.topicid, this.contentid);
			} else {
				Toast.makeText(this, "请登陆!", Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		}
	}

	/**
	 * Reads getVideo without a null check, so it needs a loaded response. The share text is the
	 * title, a space, then the URL; the popup is anchored to the root layout at (x, y).
	 */
	private void showPopup(int x, int y) {
		View layout = findViewById(R.id.layout_newsdetailvideo);
		ShowPopup sp = new ShowPopup(NewsDetailsVideoActivity.this);
		sp.isEdit = getVideo.getData().getAllowcomment() == 1;
		sp.setUrl(String.format("%s %s", getVideo.getData().getTitle(), newsurl));
		sp.showPopup(x, y, 0, 0, layout, this.topicid, 1, this.contentid);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with StatService.onResume so that page time is reported between resume and pause.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// onResume also runs right after onCreate, so the first launch sends two requests; the
		// null check on badgeview keeps a single badge.
		initHttp();
	}
}
