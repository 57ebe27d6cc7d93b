/*
 * Collects a title, body text and an optional picture and posts them as a new thread in the
 * section whose id arrives in the "fid" extra. onCreate reads the section, the user id and the
 * application's ip, and the camera or gallery buttons return an image that is shown and uploaded
 * at once. A successful upload stores the server's path in imgurl, and the send button later
 * appends an img tag for that path to the message before posting. Both requests share one progress
 * dialog, and the screen closes only after a post the server does not answer with "failed".
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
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

import org.json.JSONObject;

/**
 * 创建新帖子
 */
public class CreateNewPostActivity extends Activity {

	/** —————————————————————————————————————————————————————————————————————— **/
	/** ————————————————————————————— 控 件 ————————————————————————————— **/
	/** —————————————————————————————————————————————————————————————————————— **/
	@ViewInject(R.id.main_top_left)
	ImageView main_top_left;
	@ViewInject(R.id.main_top_middle)
	TextView main_top_middle;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;

	@ViewInject(R.id.createnewpost_title)
	TextView createnewpost_title; // 标题
	@ViewInject(R.id.createnewpost_content)
	TextView createnewpost_content; // 内容
	@ViewInject(R.id.create_new_post_img)
	ImageView create_new_post_img;

	@ViewInject(R.id.create_new_post_linear_camera)
	RelativeLayout create_new_post_linear_camera;
	@ViewInject(R.id.create_new_post_linear_picture)
	RelativeLayout create_new_post_linear_picture;
	
	@ViewInject(R.id.create_new_post_upimage)
	TextView tv_upimage;

	/** ————————————————————————————————————————————————————————————————————— **/
	/** ————————————————————————— 请 求 需 要 参 数 ——————————————————————— **/
	/** ————————————————————————————————————————————————————————————————————— **/
	private String fid = ""; // 分区
	private String authorid = ""; // 用户id
	private String subject = ""; // 标题
	private String message = ""; // 内容
	private String useip = ""; // 用户ip
	/**
	 * Server path of the last successful upload; the empty string means the post carries no
	 * picture.
	 */
	private String imgurl = ""; // 图片地址

	private QuadatorApplication app;
	/**
	 * Shown for both the upload and the post and dismissed in each of their callbacks.
	 */
	private ProgressDialog mProgressDialog; // 对话框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createnewpost);
		ViewUtils.inject(this);
		
		app = (QuadatorApplication) getApplication();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("请稍后...");
		Intent intent = getIntent();
		// getStringExtra gives null when the caller sets no such extra; these values go into the
		// post request as they are.
		fid = intent.getStringExtra("fid");
		authorid = intent.getStringExtra("userid");
		// The ip kept on the application object is sent as useip.
		useip = app.ip;
		
		// Hidden until onActivityResult gets an image, so the manual upload view cannot be clicked
		// before bitmap holds one.
		tv_upimage.setVisibility(View.INVISIBLE);
		
		initUI();

	}

	/** 初始化控件 **/
	private void initUI() {
		main_top_right.setBackgroundDrawable(null);
		main_top_right.setText(R.string.create_new_post_textview006);
		main_top_middle.setText(R.string.create_new_post_textview001);
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right,
			R.id.create_new_post_linear_camera,
			R.id.create_new_post_linear_picture, R.id.create_new_post_upimage })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			this.finish();
			break;
		case R.id.main_top_right:
			subject = createnewpost_title.getText().toString().trim();
			message = createnewpost_content.getText().toString().trim();
			// Both fields are trimmed first, so text of only spaces counts as empty.
			if (subject.equals("") | message.equals("")) {
				Toast.makeText(this, "请输入内容!", Toast.LENGTH_LONG).show();
			} else {
				createnewpost();
			}
			break;
		case R.id.create_new_post_linear_camera:
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Request codes 1 and 2 tell onActivityResult whether the result came from the camera
			// or the gallery.
			startActivityForResult(cameraIntent, 1);
			break;
		case R.id.create_new_post_linear_picture:
			Intent galleryIntent = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(galleryIntent, 2);
			break;
		case R.id.create_new_post_upimage:
			// Sends the current bitmap again, for example after the automatic upload failed.
			uploadImg(bitmap);
			break;
			
		default:
			break;
		}
	}

	/** 将图片上传到服务器 **/
	private void uploadImg(Bitmap bitmap) {
		mProgressDialog.show();
		// The picture is sent as a Base64 text field named "img".
		String img = PictureUtils.bitmapToBase64(bitmap);
		RequestParams params = new RequestParams();
		params.addBodyParameter("img", img);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadImg, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(
								CreateNewPostActivity.this,
								CreateNewPostActivity.this
										.getString(R.string.create_new_post_upload_fild),
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// Dismissed before parsing, so a malformed body still closes the
							// dialog.
							mProgressDialog.dismiss();
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							String result = jsonObj.getString("result");
							System.out.println(responseInfo.result);
							if (result.equals("failed")) {
								Toast.makeText(
										CreateNewPostActivity.this,
										CreateNewPostActivity.this
												.getString(R.string.create_new_post_upload_fild),
										Toast.LENGTH_SHORT).show();
							} else {
								// Replaces any earlier path, so only the last successful upload
								// goes into the post.
								imgurl = jsonObj.getString("data");
								Toast.makeText(
										CreateNewPostActivity.this,
										CreateNewPostActivity.this
												.getString(R.string.create_new_post_upload_success),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(
									CreateNewPostActivity.this,
									CreateNewPostActivity.this
											.getString(R.string.create_new_post_upload_fild),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/** 创建新帖子 **/
	private void createnewpost() {
		mProgressDialog.show();
		RequestParams params = new RequestParams();
		// Example: with imgurl "x.jpg" the message "hi" becomes "hi" followed by an img tag whose
		// src is bbsUrl joined directly to "x.jpg". The send button reads message from the text
		// field on each click, so a retry does not add the tag twice.
		if (!imgurl.equals("")) {
			params.addQueryStringParameter("img", imgurl);
			message = message.concat(String.format(
					"<img src=\"%s%s\" />",
					QuadatorConstant.bbsUrl, imgurl));
		}
		// Every value is added as a query-string parameter even though the method is POST.
		params.addQueryStringParameter("fid", fid);
		params.addQueryStringParameter("authorid", authorid);
		params.addQueryStringParameter("subject", subject);
		params.addQueryStringParameter("message", message);
		params.addQueryStringParameter("useip", useip);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.publishThread_group, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(CreateNewPostActivity.this,
								getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							mProgressDialog.dismiss();
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							String result = jsonObj.getString("result");
							System.out.println(responseInfo.result);
							// Only a literal "failed" result counts as failure; any other value
							// closes the screen.
							if (result.equals("failed")) {
								Toast.makeText(
										CreateNewPostActivity.this,
										CreateNewPostActivity.this
												.getString(R.string.create_new_post_textview002),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										CreateNewPostActivity.this,
										CreateNewPostActivity.this
												.getString(R.string.create_new_post_textview003),
										Toast.LENGTH_SHORT).show();
								CreateNewPostActivity.this.finish();
							}
						} catch (Exception e) {
							Toast.makeText(
									CreateNewPostActivity.this,
									CreateNewPostActivity.this
											.getString(R.string.create_new_post_textview002),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private Bitmap bitmap;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Started without an output file, the camera returns only a small thumbnail in
					// the "data" extra.
					bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式
				}
			}
			break;
		case 2:
			if (data != null) {
				Uri uri = data.getData();
				// Resolves the picked content URI to a file path through the media store's DATA
				// column.
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				cursor.moveToFirst();
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); // 图片文件路径
				cursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// Decoding at a fraction of full size keeps memory low and the Base64 upload
				// short.
				options.inSampleSize = 10; // 图片长宽各缩小为原来的1/10
				bitmap = BitmapFactory.decodeFile(imgPath, options);
			}
			break;
		default:
			break;
		}
		if (bitmap != null) {
			// Reveals the manual upload view now that bitmap is set, then uploads the image at
			// once.
			tv_upimage.setVisibility(View.VISIBLE);
			create_new_post_img.setImageBitmap(bitmap);// 将图片显示到ImageView中
			uploadImg(bitmap); // 上传图片
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume reports are paired so the statistics service can measure the time spent
		// on this screen.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);

	}

}
