/*
 * Lets a logged-in user create a group with a name, a description, a public or private choice, a
 * category picked from a list fetched from the server, and an optional icon. onCreate injects the
 * views, wires the bottom bar, reads the user id and starts the category request, and the spinner
 * listener then fills str_fup. Picking an image decodes it, shows it and uploads it at once, and
 * the server's reply is kept in str_img. The create button checks the fields and posts them
 * together with whatever str_img holds at that moment. The screen closes when the server does not
 * answer "failed".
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.group.GetGropuData;
import com.quadator.tafb.po.group.GroupData;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.PictureUtils;
import com.quadator.tafb.view.CustomView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建圈子
 */
public class CreatGroupActivity extends BaseActivity {

	/**
	 * Bottom navigation bar; initBottomClickListener gives five of its buttons a handler that
	 * leaves this screen for another section.
	 */
	@ViewInject(R.id.mycusView)
	CustomView cusview;

	@ViewInject(R.id.layout_main_top)
	LinearLayout layout_top;

	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;

	@ViewInject(R.id.creatgroup_img_photo)
	ImageView img_icon;// 图标
	@ViewInject(R.id.creatgroup_tv_choseimg)
	TextView tv_choseimg;// 选择图片
	@ViewInject(R.id.creatgroup_tv_name)
	EditText tv_name;// 圈子名称
	@ViewInject(R.id.creatgroup_tv_intro)
	EditText tv_intro;// 圈子简介

	@ViewInject(R.id.creatgroup_radioGroup)
	RadioGroup radioGroup;

	@ViewInject(R.id.creatgroup_radio_public)
	RadioButton radio_public;
	@ViewInject(R.id.creatgroup_radio_private)
	RadioButton radio_private;

	@ViewInject(R.id.creatgroup_sp_class)
	Spinner spinner;

	private Context mContext;
	/**
	 * Logged-in user id read from the "usermsg" preferences; 0 means no user, and onResume then
	 * sends the screen to login.
	 */
	private int uid;
	/**
	 * Server value returned by the icon upload; it stays null until an upload succeeds and is sent
	 * as "img" when the group is created.
	 */
	private String str_img;
	private String str_name;
	private String str_intro;// 简介
	/**
	 * The radio group listener in onCreate keeps this in step with the checked button.
	 */
	private String str_visible;// 1 公开, 2 私密
	/**
	 * str_fup is set only by the spinner listener, so it is still null until the category list has
	 * loaded, and no group is created before that.
	 */
	private String str_fup;// 父分类的id

	/**
	 * Opened in initData, which onCreate calls; onResume reads it again, so it must already be set
	 * by then.
	 */
	private SharedPreferences sp;

	/**
	 * One progress dialog, built in initData and reused by every create request; createGroup shows
	 * it before sending and each callback dismisses it.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creatgroup);

		ViewUtils.inject(this);
		mContext = this;

		initBottomClickListener();
		initData();

		// Sets the starting visibility from the layout's checked state, because the change
		// listener below only reacts to later changes.
		if (radio_public.isChecked()) {
			str_visible = "1";
		} else {
			str_visible = "2";
		}

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == radio_public.getId()) {
							str_visible = "1";// 公开
						} else if (checkedId == radio_private.getId()) {
							str_visible = "2";// 私密
						}
					}
				});
	}

	/**
	 * Starts the chosen section and finishes this one, so this form is taken off the back stack.
	 */
	private void removeCustomView(Class<?> activityClass) {
		startActivity(new Intent(mContext, activityClass));
		finish();
	}

	/** custom view bottom click back **/
	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeCustomView(HotMainActivity.class);
			}
		});

		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeCustomView(NewsMainActivity.class);// 资讯
			}
		});

		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeCustomView(CitySearchActivity.class);// 商家
			}
		});

		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeCustomView(Group2Activity.class);// 圈子
			}
		});

		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeCustomView(FindActivity.class);// 发现
			}
		});
	}

	private void initData() {
		btn_right.setBackgroundDrawable(null);
		btn_right.setText("创建");
		tv_title.setText("创建圈子");
		// 读取登录用户id
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		// A missing key gives 0, the same value as a logged-out user.
		uid = sp.getInt("dzuserid", 0);

		// Kept in dialog so createGroup can show and dismiss it around each request.
		dialog = BaseHelper.showDialog(mContext, "请稍后...");

		// The category request runs once here; the create button repeats it only while str_fup is
		// still unset.
		initSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so that a login finished in another screen is picked up; with no
		// user the login screen opens and this one finishes.
		uid = sp.getInt("dzuserid", 0);
		if (uid == 0) {
			BaseHelper.shortToast(mContext, "未登录");
			BaseHelper.goLogin(mContext);
			this.finish();
		}
	}

	private void createGroup() {
		dialog.show();
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		// uid is sent as text; str_img may still be null when no icon upload has succeeded, and an
		// upload still in flight is not included.
		params.addBodyParameter("uid", uid + "");
		params.addBodyParameter("name", str_name);
		params.addBodyParameter("description", str_intro);
		params.addBodyParameter("visible", str_visible);
		params.addBodyParameter("fup", str_fup);
		params.addBodyParameter("img", str_img);
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.createGroup, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						BaseHelper.shortToast(mContext, "网络错误");
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();

						try {
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							String result = jsonObj.getString("result");

							// Only a literal "failed" result counts as failure; any other value is
							// treated as created and closes the screen.
							if ("failed".equals(result)) {
								Toast.makeText(mContext, "创建失败", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "创建成功, 等待审核", Toast.LENGTH_SHORT).show();
								finish();
							}

						} catch (Exception e) {
							// Reached when the body is not JSON or has no "result" field.
							dialog.dismiss();
							Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right,
			R.id.creatgroup_tv_choseimg })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.creatgroup_tv_choseimg:
			dialog_chose();
			break;

		case R.id.main_top_left:
			finish();
			break;

		case R.id.main_top_right:
			str_name = tv_name.getText().toString();
			str_intro = tv_intro.getText().toString();

			// Only exactly empty text is rejected; the values are not trimmed, so text of only
			// spaces passes.
			if ("".equals(str_name) || "".equals(str_intro)) {
				BaseHelper.shortToast(mContext, "名字或简介不能为空");
			} else if (str_fup == null) {
				// The categories have not loaded: ask for them again instead of sending no category.
				initSpinner();
			} else {
				createGroup();
			}

			break;

		default:
			break;
		}
	}

	/** 选择图片 **/
	protected void dialog_chose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择图片");

		builder.setPositiveButton("系统相机",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// 系统相机
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Request code 1 marks a camera result and 2 a gallery result in
						// onActivityResult.
						startActivityForResult(intent, 1);
					}
				});

		builder.setNegativeButton("系统相册",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						Intent intent = new Intent(
								Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, 2);
					}
				});

		builder.create().show();
	}

	private Bitmap bitmap;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:
			// Started without an output file, the camera returns a small thumbnail as the "data"
			// extra, which is what is read here.
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式
				}
			}
			break;
		case 2:
			if (data != null) {
				Uri uri = data.getData();
				// Looks up the picked content URI in the media store to get its file path from the
				// DATA column, then decodes that file.
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				cursor.moveToFirst();
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); // 图片文件路径
				cursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// Example: a 3000 by 2000 photo decodes to about 300 by 200, roughly a hundredth
				// of the pixels, which keeps the bitmap and its Base64 upload small.
				options.inSampleSize = 10; // 图片长宽各缩小为原来的1/10

				bitmap = BitmapFactory.decodeFile(imgPath, options);
			}
			break;
		default:
			break;
		}

		// Each image taken from a result is shown and uploaded at once; this screen has no
		// separate upload step.
		if (bitmap != null) {
			img_icon.setImageBitmap(bitmap);// 将图片显示到ImageView中
			upimage(bitmap);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 上传图片 **/
	private void upimage(Bitmap bitmap) {
		try {
			// The bitmap is sent as a Base64 text field rather than as a file part.
			String img = PictureUtils.bitmapToBase64(bitmap);
			RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);

			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadIcon, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String msg) {
							Toast.makeText(mContext, R.string.error_connect, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObj = new JSONObject(
										responseInfo.result);
								String result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									BaseHelper
											.shortToast(mContext, "图片上传失败");
								} else {
									BaseHelper
											.shortToast(mContext, "图片上传成功");
									// The returned "data" value replaces any earlier one, so the
									// group is created with the last successful upload.
									str_img = jsonObj.getString("data");
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		} catch (Exception e) {
			// Errors while encoding or building the request are only logged, and str_img keeps its
			// earlier value.
			e.printStackTrace();
		}
	}

	/**
	 * 初始化GroupSpinner
	 */
	private void initSpinner() {

		HttpUtils http = new HttpUtils();
		// Posts with no parameters and expects a JSON body with "result" and a "data" list of
		// categories.
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllUpGroup,
				new RequestCallBack<String>() {
					// After a network error the spinner stays empty and str_fup stays unset until a
					// create click asks again.
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(mContext, R.string.error_connect, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							String result = jsonObj.getString("result");
							if ("failed".equals(result)) {
								Toast.makeText(mContext, "获取数据失败", Toast.LENGTH_SHORT)
										.show();
							} else {
								// The same body is parsed twice: first as JSON to check "result",
								// then by Gson into the category objects.
								GetGropuData getGroupData = GsonUtil
										.GsonToObject(responseInfo.result,
												GetGropuData.class);

								final List<GroupData> list_sp = getGroupData
										.getData();

								// names holds the category names in list order, so a spinner
								// position is also an index into list_sp.
								String[] names = new String[list_sp.size()];
								for (int i = 0; i < list_sp.size(); i++) {
									names[i] = list_sp.get(i).getName();
								}

								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										mContext,
										android.R.layout.simple_spinner_item,
										names);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

								spinner.setAdapter(adapter);

								spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position, long id) {

										// Maps the chosen row back to its category id, the value
										// sent as "fup".
										str_fup = list_sp.get(position).getFid();// 获取分类的fid
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent) {
										str_fup = list_sp.get(0).getFid();
									}
								});
							}
						} catch (JSONException e) {
							// A body that is not JSON or has no "result" field leaves the spinner
							// as it was.
							Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();

						}
					}

				});
	}

}
