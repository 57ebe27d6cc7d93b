/*
 * Lets a signed-in user edit the profile kept in the "usermsg" preferences: name, phone, gender,
 * an optional password change and the avatar. initData loads the stored values into the form and
 * shows the avatar fetched by dzuserid. The save button validates the input and submitData posts
 * the fields. Picking a photo from the gallery or camera ends in onActivityResult, which uploads
 * it as Base64 through submitImage. The activity adds itself to the application's activity list on
 * creation and removes itself on destroy.
 */
package com.quadator.tafb.activity.personal;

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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.MD5Encoder;
import com.quadator.tafb.utils.PictureUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonalMessageActivity extends Activity {

	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;

	@ViewInject(R.id.edit_radioGroup)
	RadioGroup radioGroup;
	@ViewInject(R.id.edit_radio_man)
	RadioButton radio_man;
	@ViewInject(R.id.edit_radio_woman)
	RadioButton radio_woman;
	@ViewInject(R.id.edit_btn_photo)
	Button btn_photo;
	@ViewInject(R.id.edit_btn_save)
	Button btn_save;
	@ViewInject(R.id.edit_image_photo)
	ImageView image_photo;
	@ViewInject(R.id.edit_layout_newpwd)
	LinearLayout layout_newpwd;
	@ViewInject(R.id.edit_edt_pwd)
	EditText edt_pwd; //原密码
	@ViewInject(R.id.edit_edt_newpwd)
	EditText edt_newpwd; // 新密码
	@ViewInject(R.id.edit_edt_username)
	EditText edit_edt_username;
	@ViewInject(R.id.edit_edt_phone)
	EditText edit_edt_phone;

	private Context mContext;
	/**
	 * Set only in onActivityResult; a non-null value there is what starts the upload, and
	 * submitImage encodes whatever it holds.
	 */
	private Bitmap photoBitmap; // 取得的bitmap
	private BitmapUtils bitmap;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	/**
	 * gender uses 1 for man and 2 for woman, and the stored default is 0. dzuserid keys the avatar
	 * URL and the upload, while ctuserid is only sent with the profile update.
	 */
	private int gender, dzuserid, ctuserid;
	private String phone;
	private String realname, oldPwd, newPwd;
	private QuadatorApplication app;
	private Intent i = new Intent();
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpersonal);

		ViewUtils.inject(this);

		mContext = this;

		initData();

		// The listener is attached after initData, so the setChecked calls there do not change
		// gender; a stored 0 stays 0 even though the man button shows checked.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 判断是哪一个radiobutton被选中
				if (checkedId == radio_man.getId()) {
					// 男
					gender = 1;
				} else if (checkedId == radio_woman.getId()) {
					// 女
					gender = 2;
				}
			}
		});

	}

	private void initData() {
		// Created once here but shown only in submitData, and dismissed by that request's
		// callbacks.
		dialog = BaseHelper.showDialog(mContext,"请稍后...");
		
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		bitmap = app.bitmap;

		sp = getSharedPreferences("usermsg", Activity.MODE_PRIVATE);
		editor = sp.edit();
		// 显示信息
		gender = sp.getInt("gender", 0);
		dzuserid = sp.getInt("dzuserid", 0);
		ctuserid = sp.getInt("ctuserid", 0);
		phone = sp.getString("phone", null);
		realname = sp.getString("realname", null);

		edit_edt_username.setText(realname);
		edit_edt_phone.setText(phone);
		tv_title.setText(R.string.edit_personal_title);
		btn_more.setVisibility(View.INVISIBLE);
		// The same URL string is later used as the cache key that submitData clears, so both
		// places must build it identically.
		bitmap.display(image_photo,
				QuadatorConstant.photo + "?size=big&uid=" + dzuserid);

		// 0 falls through to case 1, so an unset gender displays as man; any other value leaves
		// both buttons unchecked.
		switch (gender) {
		case 0:
		case 1:
			radio_man.setChecked(true);
			break;
		case 2:
			radio_woman.setChecked(true);
			break;
		}
	}

	@OnClick({ R.id.edit_btn_photo, R.id.edit_btn_save, R.id.main_top_left })
	public void onClick(View v) {
		switch (v.getId()) {
		/** 点击更换图片 **/
		case R.id.edit_btn_photo:
			// The positive button opens the gallery with request code 2 and the negative one the
			// camera with code 1; onActivityResult branches on these exact codes.
			new AlertDialog.Builder(this).setTitle("选取图片")
					.setPositiveButton("相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, 2);
						}
					})
					.setNegativeButton("相机", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, 1);
						}
					}).show();
			break;
		case R.id.edit_btn_save:
			// The passwords are read untrimmed, while the name and phone below are trimmed before
			// they are checked and sent.
			oldPwd = edt_pwd.getText().toString();
			newPwd = edt_newpwd.getText().toString();
			realname = edit_edt_username.getText().toString().trim();
			phone = edit_edt_phone.getText().toString().trim();

			// The passwords must be both empty (no change) or both filled; for example, old "abc"
			// with new "" shows the toast and nothing is sent.
			if (("".equals(oldPwd) && !"".equals(newPwd))
					|| (!"".equals(oldPwd) && "".equals(newPwd))) {
				Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
			} 
			else if(!BaseActivity.isMobileNO(phone))
			{
				Toast.makeText(mContext, "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
			}
			else if (realname.equals("") || realname.length() == 1) {
				Toast.makeText(mContext, "请输入姓名!", Toast.LENGTH_SHORT).show();
			}
			else {
				submitData();
			}
			break;
		case R.id.main_top_left:
			finish();
			break;
		}
	}

	private void submitData() {
		dialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("dzuserid", dzuserid + "");
		params.addBodyParameter("ctuserid", ctuserid + "");
		params.addBodyParameter("telephone", phone);
		params.addBodyParameter("realname", realname);
		// Phone and name are committed locally before the request is sent, regardless of the
		// server's answer.
		editor.putString("phone", phone);
		editor.putString("realname", realname).commit();

		// The password pair goes out only when both fields are filled. The old password is hashed
		// with MD5Encoder, and the new one is sent as typed.
		if (!"".equals(oldPwd) && !"".equals(newPwd)) {
			params.addBodyParameter("newpwd", newPwd);
			params.addBodyParameter("password", MD5Encoder.ecode(oldPwd));
		}
		params.addBodyParameter("gender", gender + "");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.changeInf,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Only the exact value "failed" counts as failure, and any other value
							// is taken as success. A missing key throws and lands in the catch
							// below.
							String result = jsonObject.getString("result");
							if ("failed".equals(result)) {
								Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
								// Unlike name and phone, gender is committed only after the server
								// accepts the change.
								editor.putInt("gender", gender).commit();
								
								// Dropping the memory and disk entries for the avatar URL makes
								// the next display of it fetch again from the server.
								bitmap.clearCache(QuadatorConstant.photo
										+ "?size=big&uid=" + dzuserid);
								bitmap.clearDiskCache(QuadatorConstant.photo
										+ "?size=big&uid=" + dzuserid);
							}
						} catch (Exception e) {
							dialog.dismiss();
						}
					}
				});
	}

	// 上传图片
	private void submitImage() {
		// photoBitmap must be non-null here; onActivityResult guarantees this before calling.
		String img = PictureUtils.bitmapToBase64(photoBitmap);
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", dzuserid + "");
		params.addBodyParameter("img", img);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.changeImg,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, "网路错误", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							String result = jsonObject.getString("result");
							if ("failed".equals(result)) {
								Toast.makeText(mContext, "上传头像失败",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "上传头像成功",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "上传头像失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The camera intent gets no output URI, so the result carries a small bitmap in the "data"
		// extra.
		case 1:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// 返回的是缩略图
					photoBitmap = (Bitmap) bundle.get("data");
					image_photo.setImageBitmap(photoBitmap);
				}
			}

			break;
		// The gallery returns a content URI, which is resolved to a file path through the DATA
		// column and then decoded from that path.
		case 2:
			if (data != null) {
				Uri uri = data.getData();
				Cursor mCursor = this
						.getContentResolver()
						.query(uri,
								null,
								null, null, null);
				mCursor.moveToFirst();
				String imgPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				mCursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// false means the pixels are really decoded, not just the bounds.
				options.inJustDecodeBounds = false;
				options.inSampleSize = 10; // width，hight设为原来的十分一

				photoBitmap = BitmapFactory.decodeFile(imgPath, options);
				image_photo.setImageBitmap(photoBitmap);
			}
			break;
		}

		// Runs after either branch, so a camera or gallery result uploads straight away without
		// the save button.
		if (photoBitmap != null) {
			submitImage();
		}

		super.onActivityResult(requestCode, resultCode, data);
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
		// removeAll with a singleton drops every entry equal to this activity, including
		// duplicates.
		app.activitys.removeAll(Collections.singleton(this));
	}
}
