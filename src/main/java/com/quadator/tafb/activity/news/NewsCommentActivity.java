/*
 * Writes a comment or reply for a topic and posts it to one of several server endpoints, chosen by
 * the "way" extra. Emoticons and uploaded pictures go into the text as inline image spans.
 * onCreate reads the saved user ids and the intent extras, then fills the emoticon grid; a user
 * missing either id is sent to login. On send, fresh RequestParams are built for the current way
 * and initHttp posts them, closing the screen on success. A camera or gallery picture is first
 * uploaded as base64, and the returned path is added to the text as an img tag that shows as the
 * picture.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.FaceUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.PictureUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新闻评论
 */
public class NewsCommentActivity extends Activity {

	@ViewInject(R.id.chat_edt)
	EditText edt_text;
	@ViewInject(R.id.chat_btn_send)
	Button btn_commit;
	@ViewInject(R.id.chat_click)
	LinearLayout click;

	@ViewInject(R.id.chat_layout_button)
	LinearLayout layout;

	@ViewInject(R.id.chat_btn_face)
	Button btn_face;
	@ViewInject(R.id.chat_btn_image)
	Button btn_image;
	@ViewInject(R.id.chat_gridview)
	GridView gridView;

	private QuadatorApplication app;
	private SharedPreferences sp;
	private Context mContext;
	/**
	 * topicid stays -1 without extras, which turns send into a no-op. Way 1 uses ctuserid; ways 2
	 * to 4 use dzuserid.
	 */
	private int topicid = -1, ctuserid, dzuserid, way;
	/**
	 * url and successText are set by onClick on each send and read by initHttp and its callback;
	 * str_imgurl holds the tag of the last uploaded picture.
	 */
	private String ip, url, successText, str_imgurl;

	private Bitmap bitmap;
	ProgressDialog dialog;
	/**
	 * Shared between onClick, which fills it, and initHttp, which sends it; upLoadImage builds its
	 * own local params.
	 */
	RequestParams params = new RequestParams();

	/** 表情相关 **/
	private GridAdapter faceAdapter;
	/**
	 * faces_icon and faces are parallel arrays. Index i pairs a drawable with its text code, so
	 * initList needs faces to be at least as long as faces_icon.
	 */
	private int[] faces_icon = FaceUtil.faces_icon;
	private String[] faces = FaceUtil.faces;
	private List<Map<String, Object>> face_list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newscomment);
		ViewUtils.inject(this);
		mContext = this;

		initData();
		initList();
	}

	private void initData() {

		// Created here but shown only when initHttp starts a post.
		dialog = BaseHelper.showDialog(this, "请稍后...");

		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		ctuserid = sp.getInt("ctuserid", 0);
		dzuserid = sp.getInt("dzuserid", 0);

		// 0 is the default for a missing key. Both ids are needed because different ways send
		// different ones.
		if (ctuserid == 0 || dzuserid == 0) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
			BaseHelper.goLogin(this);
			finish();
		} else {
			app = (QuadatorApplication) getApplication();
			app.activitys.add(this);

			ip = app.ip;

			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					topicid = bundle.getInt("topicid");
					way = bundle.getInt("way");
				}
			}
		}

		// Way 1, as opened from the comment list, hides the chat_layout_button row.
		switch (way) {
		case 1:
			layout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	private void initList() {

		faceAdapter = new GridAdapter(mContext);
		gridView.setAdapter(faceAdapter);
		// Seven emoticons per row.
		gridView.setNumColumns(7);

		/** 将faces里的表情放进faces_list里 **/
		for (int i = 0; i < faces_icon.length; i++) {
			// Each entry maps "drawable" to an Integer resource id and "face_url" to the text
			// code; GridAdapter casts both back.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("drawable", faces_icon[i]);// 图片
			map.put("face_url", faces[i]);// 图片的地址
			face_list.add(map);
		}
		faceAdapter.setList(face_list);
		faceAdapter.notifyDataSetChanged();
	}

	@OnClick({ R.id.chat_btn_image, R.id.chat_btn_face, R.id.chat_edt,
			R.id.chat_click, R.id.chat_btn_send })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.chat_click:
			finish();
			break;
		case R.id.chat_btn_image:
			gridView.setVisibility(View.GONE);
			dialog_chose();
			break;
		case R.id.chat_edt:
			gridView.setVisibility(View.GONE);
			break;
		case R.id.chat_btn_face:
			// Hiding the keyboard first leaves room for the emoticon grid that opens below.
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			input.hideSoftInputFromWindow(
					NewsCommentActivity.this.edt_text.getWindowToken(), 0);

			if (gridView.getVisibility() != View.VISIBLE) {
				gridView.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.chat_btn_send:
			gridView.setVisibility(View.GONE);
			String commenttext = edt_text.getText().toString();

			// -1 means the screen got no topic, so the send tap is ignored.
			if (topicid != -1) {

				// Only an exactly empty text is rejected; whitespace alone is still sent.
				if ("".equals(commenttext)) {
					Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
					break;
				}

				// 每次提交使用新的参数，避免重复提交时参数叠加
				params = new RequestParams();

				// Each way posts to its own endpoint with its own parameter names. Ways 3 and 4
				// share the URL and parameters and differ only in the success text.
				if (way == 1) {
					successText = "评论成功";
					url = QuadatorConstant.saveComment;
					params.addBodyParameter("topicid", topicid + "");
					params.addBodyParameter("content", commenttext);
					params.addBodyParameter("ip", ip);
					params.addBodyParameter("userid", ctuserid + "");
				} else if (way == 2) {
					successText = "跟帖成功";
					url = QuadatorConstant.publishPost;
					params.addBodyParameter("mtid", topicid + "");
					params.addBodyParameter("message", commenttext);
					params.addBodyParameter("useip", ip);
					params.addBodyParameter("uid", dzuserid + "");
				} else if (way == 3) {
					successText = "回复成功";
					url = QuadatorConstant.getpublishPost;
					params.addBodyParameter("tid", topicid + "");
					params.addBodyParameter("message", commenttext);
					params.addBodyParameter("useip", ip);
					params.addBodyParameter("uid", dzuserid + "");
				} else if (way == 4) {
					successText = "评论成功";
					url = QuadatorConstant.getpublishPost;
					params.addBodyParameter("uid", dzuserid + "");
					params.addBodyParameter("tid", topicid + "");
					params.addBodyParameter("message", commenttext);
					params.addBodyParameter("useip", ip);
				}

				initHttp(commenttext);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 选择图片来源
	 */
	protected void dialog_chose() {
		// Request code 1 is the camera and 2 the gallery; onActivityResult matches on these codes.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("选择图片来源");
		builder.setPositiveButton("系统相机", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 1);
			}
		});
		builder.setNegativeButton("系统相册", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent pickIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickIntent, 2);
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 相机
		case 1:
			if (data != null) {
				// 获取缩略图
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					bitmap = (Bitmap) bundle.get("data");
				}
			}
			break;
		// 相册
		case 2:
			if (data != null) {
				Uri selectedImage = data.getData();
				// 游标，主要用来匹配盖系统数据库
				Cursor c = getContentResolver().query(selectedImage, null,
						null, null, null);
				// 游标到第一条的位置
				c.moveToFirst();
				// 在照片数据库里拿到它的路径
				String picturePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				c.close();
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = false;
				// BitmapFactory rounds inSampleSize down to a power of two, so 10 acts as 8; a
				// 4000×3000 photo decodes to 500×375.
				op.inSampleSize = 10; // width，hight设为原来的十分一
				bitmap = BitmapFactory.decodeFile(picturePath, op);
			}
			break;
		default:
			break;
		}

		// The bitmap field is cleared after upload, so a later cancelled pick does not upload the
		// same picture again.
		if (bitmap != null) {
			upLoadImage(bitmap);
			bitmap = null;
		}
	}

	/** 发送图片 转base64 **/
	private void upLoadImage(final Bitmap bitmap) {
		try {
			// The whole bitmap is base64-encoded and sent as the single "img" body field.
			String str_img = PictureUtils.bitmapToBase64(bitmap);
			RequestParams params = new RequestParams();
			params.addBodyParameter("img", str_img);

			final HttpUtils httputils = new HttpUtils();
			httputils.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadImg, params,
					new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(responseInfo.result);
								String result = jsonObj.getString("result");
								// Only a literal "failed" counts as failure. Any other result is
								// taken as success, and "data" is read as a path appended to
								// bbsUrl.
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
									str_imgurl = "<img src='" + QuadatorConstant.bbsUrl
											+ jsonObj.getString("data") + "'/>";

									BitmapDrawable drawable = new BitmapDrawable(
											bitmap);
									// The picture is drawn as a square whose side equals the text
									// field's current height.
									drawable.setBounds(
											0,
											0,
											NewsCommentActivity.this.edt_text
													.getHeight(),
											NewsCommentActivity.this.edt_text
													.getHeight());

									ImageSpan imageSpan = new ImageSpan(
											drawable);
									SpannableString spannableString = new SpannableString(
											str_imgurl);

									// The span covers the whole tag. The field shows the picture,
									// while getText().toString() on send yields the img markup.
									spannableString.setSpan(imageSpan, 0,
											spannableString.length(),
											Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

									NewsCommentActivity.this.edt_text
											.append(spannableString);
								}

							} catch (Exception e) {
								Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
							}
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the params and url prepared by onClick. The dialog is dismissed on every outcome, and
	 * success closes the screen so the list behind it reloads in its onResume.
	 */
	private void initHttp(String commenttext) {

		dialog.show();
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				NewsCommentActivity.this.dialog.dismiss();
				Toast.makeText(NewsCommentActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				NewsCommentActivity.this.dialog.dismiss();
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String result = jsonObj.getString("result");
					if ("failed".equals(result)) {
						Toast.makeText(NewsCommentActivity.this, "连接失败", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(NewsCommentActivity.this, successText, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				} catch (Exception e) {
					// A reply that cannot be parsed, or lacks "result", is reported the same way
					// as a network failure.
					NewsCommentActivity.this.dialog.dismiss();
					Toast.makeText(NewsCommentActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((QuadatorApplication) getApplication()).activitys.removeAll(Collections.singleton(this));
	}

	/**
	 * 
	 * ***************************** 表情相关 **********************************
	 * 
	 */
	/**
	 * 表情适配器
	 */
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Set to the activity's face_list; a position indexes both the drawable and its text code.
		 */
		private List<Map<String, Object>> list;

		public void setList(List<Map<String, Object>> list) {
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
			GridHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.face_gridview_item,
						null);
				holder = new GridHolder();
				holder.picture = (ImageView) convertView
						.findViewById(R.id.tipoff_item_img);

				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			holder.picture.setImageResource((Integer) list.get(position).get(
					"drawable"));
			// A new listener is bound on every call, because a recycled view may now stand for a
			// different position.
			holder.picture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The span shows the decoded emoticon over its text code. It is appended at
					// the end of the text, not at the cursor.
					ImageSpan imageSpan = new ImageSpan(mContext,
							BitmapFactory.decodeResource(getResources(),
									(Integer) list.get(position).get(
											"drawable")));

					SpannableString spannableString = new SpannableString((String) list
							.get(position).get("face_url"));
					spannableString.setSpan(imageSpan, 0,
							spannableString.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					edt_text.append(spannableString);
				}
			});
			return convertView;
		}
	}

	/**
	 * getView fills only picture, through findViewById; delete is never set.
	 */
	class GridHolder {
		@ViewInject(R.id.tipoff_item_img)
		ImageView picture;
		@ViewInject(R.id.tipoff_item_delete)
		Button delete;
	}
}
