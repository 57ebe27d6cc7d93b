/*
 * Lets a logged-in user write and publish a forum thread. It loads the forum list into a spinner
 * and lets the user type a title and body, with face icons added inline to the body. The user may
 * attach one picture from the camera or gallery; it is previewed, but only uploaded when the
 * upload label is tapped, and the returned path is kept in img_url. Submitting posts the chosen
 * forum id, user id, title, body, client ip and any img_url, then finishes on success. The user id
 * is re-read from the "usermsg" preferences on every resume.
 */
package com.quadator.tafb.activity.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.bbs.BBSindecator;
import com.quadator.tafb.po.bbs.GetBBSindecator;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.FaceUtil;
import com.quadator.tafb.utils.GsonUtil;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖子
 */
public class AddSubjectActivity extends Activity {
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.addsubject_tv_upimage)
	TextView tv_upimage;
	@ViewInject(R.id.create_new_post_linear_picture)
	RelativeLayout btn_picture;
	@ViewInject(R.id.create_new_post_linear_camera)
	RelativeLayout btn_camera;
	@ViewInject(R.id.create_new_post_linear_face)
	RelativeLayout btn_face;
	@ViewInject(R.id.addsubject_edt_content)
	EditText edt_content;
	@ViewInject(R.id.addsubject_edt_title)
	EditText edt_title;
	@ViewInject(R.id.addsubject_image_image)
	ImageView img_picture;
	@ViewInject(R.id.addsubject_gridview_face)
	GridView gridView;
	@ViewInject(R.id.addsubject_spinner)
	Spinner spinner;
	/**
	 * Filled from the getAllForum response; spinner positions map one-to-one onto this list, which
	 * is how mfid is looked up.
	 */
	private List<BBSindecator> indicatorlist;
	private GetBBSindecator getBBSindecator;
	private String[] forumNames;
	/**
	 * Created once in initData and shown only while a thread submission is in flight.
	 */
	ProgressDialog dialog;
	/**
	 * Latest captured or picked picture; it is only overwritten when a result yields a bitmap, so
	 * an earlier picture survives a cancelled pick.
	 */
	private Bitmap bitmap;
	private Context mContext;
	private SharedPreferences sp;
	private QuadatorApplication app;
	private String text_content, text_title;
	private String ip;
	/**
	 * Empty means no uploaded picture, and upSubject then omits the "img" parameter.
	 */
	private String img_url = "";
	private Intent intent = new Intent();
	/**
	 * Zero means not logged in; checked before submitting and on every resume.
	 */
	private int dzuserid = 0;
	/**
	 * Forum id taken from the spinner selection; it stays 0 until the forum list has loaded and a
	 * selection event has fired.
	 */
	private int mfid;

	// 表情
	private GridAdapter faceAdapter;
	/**
	 * Parallel arrays: icon i is shown for text code i, and initList reads both at the same index.
	 */
	private int[] faces_icon = FaceUtil.faces_icon;
	private String[] faces_url = FaceUtil.faces;
	private List<Map<String, Object>> face_list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_addsubject);
		ViewUtils.inject(this);
		initData();
		initList();
	}

	private void initData() {
		mContext = this;
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);

		app = (QuadatorApplication) getApplication();
		ip = app.ip;
		// Adds this screen to the application's shared activity list.
		app.activitys.add(this);
		dialog = BaseHelper.showDialog(mContext, "请稍后...");

		tv_title.setText("发帖子");
		// Faces are only ever appended to the body field, so the face button is enabled only while
		// that field has focus.
		btn_face.setEnabled(false);// 一开始不可点击
		btn_right.setText(" 提交 ");
		btn_right.setBackgroundDrawable(null);
		tv_upimage.setVisibility(View.GONE);

		initSpinner();

		edt_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				btn_face.setEnabled(hasFocus);
				if (hasFocus) {
					btn_face.setBackgroundResource(R.drawable.create_new_post_face);
				} else {
					btn_face.setBackgroundResource(R.drawable.create_new_post_unface);
				}
			}
		});
	}

	/**
	 * Builds one map per face with the "drawable" and "face_url" keys that GridAdapter.getView
	 * reads back by position.
	 */
	private void initList() {
		faceAdapter = new GridAdapter(mContext);
		gridView.setAdapter(faceAdapter);
		gridView.setNumColumns(7);

		for (int i = 0; i < faces_icon.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("drawable", faces_icon[i]);
			map.put("face_url", faces_url[i]);
			face_list.add(map);
		}
		faceAdapter.setList(face_list);
		faceAdapter.notifyDataSetChanged();
	}

	/**
	 * Serves the face grid; getItem and getItemId return placeholders, so entries are reached only
	 * through the list set by setList.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> list;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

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
		public View getView(final int position, View convertView, ViewGroup parent) {
			GridHolder holder = null;
			// Inflates a cell only when there is no recycled view, caching its ImageView in a
			// GridHolder tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.face_gridview_item, null);
				holder = new GridHolder();
				holder.picture = (ImageView) convertView.findViewById(R.id.tipoff_item_img);
				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			holder.picture.setImageResource((Integer) list.get(position).get("drawable"));

			// The listener is set on every bind, so a recycled cell always inserts the face for
			// its current position.
			holder.picture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The face text is wrapped in an ImageSpan, so the field shows the icon while
					// getText().toString() still yields the text code. For example, tapping
					// position 3 appends faces_url[3] drawn as faces_icon[3], and the message sent
					// carries faces_url[3].
					ImageSpan imageSpan = new ImageSpan(mContext, BitmapFactory.decodeResource(getResources(), (Integer) list
							.get(position).get("drawable")));
					SpannableString spannableString = new SpannableString((String) list.get(position).get("face_url"));
					spannableString.setSpan(imageSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					edt_content.append(spannableString);
				}
			});
			return convertView;
		}

	}

	/**
	 * Fields are filled by findViewById in getView, not by annotation injection; delete is never
	 * assigned.
	 */
	class GridHolder {
		@ViewInject(R.id.tipoff_item_img)
		ImageView picture;
		@ViewInject(R.id.tipoff_item_delete)
		Button delete;
	}

	// 绑定数据
	private void initSpinner() {
		HttpUtils http = new HttpUtils();
		// Sends no body parameters; the spinner stays empty until this succeeds.
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllForum, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String result = jsonObj.getString("result");
					// A "result" of "failed" marks an error; any other value is treated as
					// success, and the whole body is parsed into GetBBSindecator.
					if ("failed".equals(result)) {
						Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT).show();
					} else {
						getBBSindecator = GsonUtil.GsonToObject(responseInfo.result, GetBBSindecator.class);
						indicatorlist = getBBSindecator.getData();
						// 获取论坛版块names
						forumNames = new String[indicatorlist.size()];
						for (int i = 0; i < indicatorlist.size(); i++) {
							forumNames[i] = indicatorlist.get(i).getName();
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
								forumNames);

						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// For example, picking the third entry sets mfid to
								// indicatorlist.get(2).getMfid().
								mfid = indicatorlist.get(position).getMfid();
								System.out.println("------" + indicatorlist.get(position).getName() + ","
										+ indicatorlist.get(position).getMfid());
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								// With no selection, the first forum is used.
								mfid = indicatorlist.get(0).getMfid();
								System.out.println("------" + indicatorlist.get(0).getName() + "," + indicatorlist.get(0).getMfid());
							}
						});

					}
				} catch (JSONException e) {
					// A body that is not JSON, or has no "result" key, lands here.
					Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * One handler for all annotated views; most branches hide the face grid first so it does not
	 * stay open over other input.
	 */
	@OnClick({ R.id.main_top_left, R.id.main_top_right, R.id.addsubject_edt_title, R.id.addsubject_edt_content,
			R.id.addsubject_tv_upimage, R.id.create_new_post_linear_picture, R.id.create_new_post_linear_camera,
			R.id.create_new_post_linear_face })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		case R.id.main_top_right:
			gridView.setVisibility(View.GONE);
			text_title = edt_title.getText().toString();
			text_content = edt_content.getText().toString();
			// Only exact empty strings are rejected, so a title of only spaces passes.
			if (!"".equals(text_title) && !"".equals(text_content)) {// 不过滤特殊符号
				// dzuserid is refreshed in onResume, so a login done elsewhere counts here.
				if (dzuserid != 0) {
					System.out.println("------------text-" + text_content);
					upSubject();
				} else {
					Toast.makeText(mContext, "未登录", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "主题或内容不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.addsubject_edt_title:
			gridView.setVisibility(View.GONE);
			break;
		case R.id.addsubject_edt_content:
			gridView.setVisibility(View.GONE);
			break;
		case R.id.addsubject_tv_upimage:
			// The upload label only becomes visible after onActivityResult sets a bitmap; the null
			// check still guards the upload.
			if (bitmap != null)
				upimage();
			gridView.setVisibility(View.GONE);
			break;

		case R.id.create_new_post_linear_picture:
			// 从相册获取
			gridView.setVisibility(View.GONE);
			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 2 is handled in onActivityResult by resolving the returned Uri to a
			// file.
			startActivityForResult(pickIntent, 2);
			break;
		case R.id.create_new_post_linear_camera:
			gridView.setVisibility(View.GONE);
			// 拍照获取
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Request code 1 is handled in onActivityResult by reading the "data" extra.
			startActivityForResult(intent, 1);
			break;
		case R.id.create_new_post_linear_face:
			// Hides the keyboard only when no soft input mode was set. The grid is only shown
			// here, never toggled, so tapping again keeps it open.
			if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			if (gridView.getVisibility() != View.VISIBLE) {
				gridView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * 上传帖子
	 */
	private void upSubject() {
		// Shown before the request and dismissed on every callback path.
		dialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("mfid", String.valueOf(mfid));
		params.addBodyParameter("authorid", String.valueOf(dzuserid));
		params.addBodyParameter("subject", text_title);
		params.addBodyParameter("message", text_content);
		params.addBodyParameter("useip", ip);
		// A picture is attached only if upimage finished before submitting; a picked but not
		// uploaded picture is not sent.
		if (!"".equals(img_url)) {
			params.addBodyParameter("img", img_url);
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.publishThread, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String msg) {
				dialog.dismiss();
				BaseHelper.shortToast(mContext, "网络错误");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					String result = jsonObj.getString("result");
					// On "failed" the screen stays open with its text, so the user can submit
					// again.
					if ("failed".equals(result)) {
						Toast.makeText(AddSubjectActivity.this, R.string.error_load, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AddSubjectActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (Exception e) {
					dialog.dismiss();
					Toast.makeText(AddSubjectActivity.this, R.string.error_transform, Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; a cancelled pick is only detected by data being null.
		switch (requestCode) {
		case 1:
			// 拍照获取
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null)
					bitmap = (Bitmap) bundle.get("data");
			}
			break;
		case 2:

			if (data != null) {
				Uri uri = data.getData();
				// Resolves the gallery Uri to a file path through the DATA column of the first
				// row.
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 10; // width，hight设为原来的十分一
				bitmap = BitmapFactory.decodeFile(imgPath, options);
			}
			break;
		}
		// Shared preview step for both sources; it also shows the upload label, the only way
		// upimage is reached.
		if (bitmap != null) {
			tv_upimage.setVisibility(View.VISIBLE);
			img_picture.setImageBitmap(bitmap);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/***
	 * 图片上传
	 */
	private void upimage() {
		try {
			// The bitmap is sent as a base64 string in the "img" body parameter.
			String img = PictureUtils.bitmapToBase64(bitmap);

			RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadImg, params, new RequestCallBack<String>() {

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// Integer percentage: 512 of 2048 bytes gives 512*100/2048 = 25, shown as
					// "正在上传\n25%"; an unknown total of 0 shows 0 instead of dividing by zero.
					tv_upimage.setText("正在上传\n" + (total > 0 ? current * 100 / total : 0) + "%");
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(AddSubjectActivity.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						JSONObject jsonObj = new JSONObject(response.result);
						String result = jsonObj.getString("result");
						if ("failed".equals(result)) {
							tv_upimage.setText("上传失败");
						} else {
							tv_upimage.setText("上传成功");
							// The server's "data" field is a path joined to bbsUrl; upSubject
							// later sends this full URL.
							img_url = QuadatorConstant.bbsUrl + jsonObj.getString("data");
						}
					} catch (JSONException e) {
						Toast.makeText(AddSubjectActivity.this, R.string.error_transform, Toast.LENGTH_SHORT).show();
					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Re-read on every return to this screen, so logging in or out elsewhere takes effect
		// before the next submit.
		dzuserid = sp.getInt("dzuserid", 0);
		if (dzuserid == 0) {
			// With no logged-in user, the login screen is opened straight away.
			BaseHelper.goLogin(mContext);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the StatService.onResume call so the page time is recorded.
		StatService.onPause(this);
	}
}
