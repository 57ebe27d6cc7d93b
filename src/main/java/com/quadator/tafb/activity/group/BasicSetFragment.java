/*
 * Edits an existing group's basic settings: name, description, public or private visibility, and
 * banner image. onCreateView inflates the form and reads the logged-in user id from the "usermsg"
 * preferences. If that id is set, initData fills the form from the GroupData held by the
 * application object. onCreateView also takes over the host activity's top-right button as the
 * submit action. Choosing an image runs the camera or gallery from dialog_chose; onActivityResult
 * decodes the result, previews it and uploads it, and a successful upload replaces str_img.
 * changeGroup then posts the form, sharing str_img and str_visible with the radio listener and the
 * upload callback.
 */
package com.quadator.tafb.activity.group;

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
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.group.GroupData;
import com.quadator.tafb.utils.BaseHelper;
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

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 基本设置
 */
public class BasicSetFragment extends Fragment {

	/**
	 * These views are null until ViewUtils.inject runs in onCreateView.
	 */
	@ViewInject(R.id.creatgroup_tv_name)
	EditText tv_name;
	@ViewInject(R.id.creatgroup_tv_intro)
	EditText tv_intro;
	@ViewInject(R.id.creatgroup_sp_class)
	Spinner spinner;
	@ViewInject(R.id.creatgroup_img_photo)
	ImageView img_icon;
	@ViewInject(R.id.creatgroup_tv_choseimg)
	TextView tv_choseimg;
	@ViewInject(R.id.creatgroup_radioGroup)
	RadioGroup radioGroup;
	@ViewInject(R.id.creatgroup_radio_public)
	RadioButton radio_public;
	@ViewInject(R.id.creatgroup_radio_private)
	RadioButton radio_private;

	private QuadatorApplication app;
	private GroupData groupData;
	private String str_img, str_name, str_intro, str_visible, str_fid;
	private SharedPreferences sp;
	/**
	 * A field, so a later result that yields no image still leaves the previous bitmap, which
	 * onActivityResult previews and uploads again.
	 */
	private Bitmap bitmap;// 选择的图片
	/**
	 * 0 is the preferences default and is treated as not logged in.
	 */
	private int dzuserid;
	/**
	 * changeGroup shows this dialog before posting, and the request callbacks dismiss it.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView = inflater.inflate(
				R.layout.include_creatgroupbody, container, false);
		ViewUtils.inject(this, contextView);
		sp = getActivity().getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);
		// With no user, initData is skipped, so app, groupData and dialog stay null; the submit
		// listener below repeats this check before it touches them.
		if (dzuserid == 0) {
			Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
			BaseHelper.goLogin(getActivity());
		} else {
			initData();
		}
		
		// 右上角提交更改
		Button btn_right = (Button) getActivity().findViewById(R.id.main_top_right);
		btn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dzuserid == 0) {
					Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
					BaseHelper.goLogin(getActivity());
					return;
				}
				// The text is read at click time, so edits made after initData are what get sent.
				str_name = tv_name.getText().toString();
				str_intro = tv_intro.getText().toString();
				str_fid = groupData.getFid();
				// Only an empty string is rejected; whitespace-only text passes.
				if (!"".equals(str_name) && !"".equals(str_intro)) {
					changeGroup();
				} else {
					BaseHelper.shortToast(getActivity(), "名字或简介不能为空");
				}
			}
		});
		return contextView;
	}

	private void initData() {
		app = ((QuadatorApplication) getActivity().getApplication());
		groupData = app.getGroupData();
		tv_name.setText(groupData.getName());
		tv_intro.setText(groupData.getDescription());
		app.bitmap.display(img_icon, QuadatorConstant.groupUrl
				+ groupData.getBanner());
		str_img = groupData.getBanner();
		// The group's visible value and the form code are inverted: getVisible() == 1 gives
		// str_visible "0" and checks the public radio, and any other value gives "1" (private).
		int isPublic = groupData.getVisible();
		if (isPublic == 1) {
			str_visible = "0";
			radio_public.setChecked(true);
		} else {
			str_visible = "1";
			radio_private.setChecked(true);
		}
		dialog = BaseHelper.showDialog(getActivity(), "请稍后...");

		// The category spinner is hidden, and its value is never sent.
		spinner.setVisibility(View.GONE);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Keeps str_visible in step with the radios, using the same coding as
						// initData: "0" for public, "1" for private.
						if (checkedId == radio_public.getId()) {
							str_visible = "0";
						} else if (checkedId == radio_private.getId()) {
							str_visible = "1";
						}
					}
				});

		tv_choseimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_chose();
			}
		});
	}

	/**
	 * onActivityResult uses request code 1 for the camera and 2 for the gallery to tell the
	 * results apart.
	 */
	protected void dialog_chose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("选择图片");
		// 启动系统相机
		builder.setPositiveButton("系统相机",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE); // 启动系统相机
						// Calling the fragment's startActivityForResult routes the result back to
						// this fragment's onActivityResult.
						startActivityForResult(intent, 1);
					}
				});
		// 进入系统相册
		builder.setNegativeButton("系统相册",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK,
								Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, 2);
					}
				});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String imgpath = "";
		switch (requestCode) {
		case 1:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Without an output URI, the camera intent returns only a small thumbnail in
					// the "data" extra.
					bitmap = (Bitmap) bundle.get("data"); // 获得拍摄的图片
				}
			}
			break;
		case 2:
			if (data != null) {
				Uri uri = data.getData(); // 获得图片uri
				// Resolves the gallery URI to a file path through the MediaStore DATA column. This
				// expects the query to return a cursor with at least one row.
				Cursor cur = getActivity().getContentResolver().query(uri,
						null, null, null, null);
				cur.moveToFirst();
				imgpath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)); // 图片文件路径
				cur.close();
				// 加载图片
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;// 解码完整位图
				// The decoder rounds the sample size down to a power of two, so 10 acts as 8. For
				// example, a 4000x3000 photo decodes to 500x375.
				options.inSampleSize = 10; // 设置缩放比例
				bitmap = BitmapFactory.decodeFile(imgpath, options);
			}
			break;
		default:
			break;
		}
		if (bitmap != null) {
			img_icon.setImageBitmap(bitmap); // 显示预览图
			upimage(bitmap);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the bitmap Base64-encoded as "img". On success, the server's "data" value becomes
	 * str_img, which changeGroup sends later. A submit made before this returns still sends the
	 * old banner.
	 */
	private void upimage(Bitmap bitmap) {
		try {
			String img = PictureUtils.bitmapToBase64(bitmap);
			RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.uploadIcon, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							// isAdded is checked because the reply can arrive after the fragment
							// is detached, when getActivity() returns null.
							if (isAdded()) {
								Toast.makeText(getActivity(),
										R.string.error_connect,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							if (!isAdded()) {
								return;
							}
							try {
								JSONObject jsonObj = new JSONObject(
										response.result);
								String result = jsonObj.getString("result");
								// Only the literal "failed" counts as failure. Any other result is
								// treated as success and must carry a "data" field, or the
								// JSONException branch runs.
								if ("failed".equals(result)) {
									BaseHelper.shortToast(getActivity(),
											"图片上传失败");
								} else {
									BaseHelper.shortToast(getActivity(),
											"图片上传成功");
									str_img = jsonObj.getString("data");
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(),
										R.string.error_transform,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 基本设置
	private void changeGroup() {
		// Every callback path dismisses the dialog, but only while the fragment is still added.
		dialog.show();
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		params.addBodyParameter("uid", dzuserid + "");
		params.addBodyParameter("name", str_name);
		params.addBodyParameter("description", str_intro);
		params.addBodyParameter("visible", str_visible);
		params.addBodyParameter("fid", str_fid);
		// This is either the banner from GroupData or the path returned by the last successful
		// upload.
		params.addBodyParameter("img", str_img);
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.changeGroup,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						if (isAdded()) {
							BaseHelper.shortToast(getActivity(), "网络错误");
							dialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						if (isAdded()) {
							dialog.dismiss();
							try {
								JSONObject json = new JSONObject(response.result);
								String result = json.getString("result");
								// As with the upload, only "failed" is a failure; any other result
								// string reports success.
								if ("failed".equals(result)) {
									Toast.makeText(getActivity(), "修改失败",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getActivity(), "修改成功",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// The dismiss at the top of this block has already run, so this
								// second call only repeats it.
								dialog.dismiss();
								Toast.makeText(getActivity(),
										R.string.error_transform,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

}
