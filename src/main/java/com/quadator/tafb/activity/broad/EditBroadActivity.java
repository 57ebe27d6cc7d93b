/*
 * Composes and publishes a broadcast post with optional pictures. A picture comes from the camera
 * (request 1) or the gallery (request 2) and arrives in onActivityResult. There it is appended to
 * list, with an empty slot at the same index in img_urls, and uploaded at once as base64. A
 * successful upload turns its slot into an img tag. Publishing joins those tags ahead of the text,
 * asks for confirmation, and then posts them with uid and ip. list and img_urls must stay
 * index-aligned, and GridAdapter displays the same list object.
 */
package com.quadator.tafb.activity.broad;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.QuadatorConstant;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发广播界面
 * 
 */
public class EditBroadActivity extends Activity {

	/**
	 * Fields marked ViewInject are filled by ViewUtils.inject in onCreate, so they are null until
	 * that call has run.
	 */
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;// 返回

	@ViewInject(R.id.main_top_right)
	Button btn_more;// 发布

	@ViewInject(R.id.main_top_middle)
	TextView tv_title;// 标题——发布广播

	@ViewInject(R.id.editbroad_edt_content)
	EditText edt_content;// 内容

	@ViewInject(R.id.editbroad_gridview)
	GridView gridView;

	@ViewInject(R.id.editbroad_layout_picture)
	RelativeLayout layout_picture;// 我要发照片布局

	@ViewInject(R.id.editbroad_layout_camera)
	RelativeLayout layout_camera;// 我要提供拍摄布局

	private Intent intent = new Intent();

	private BitmapUtils bitmapUtils;

	private QuadatorApplication app;

	private SharedPreferences sp;

	/**
	 * Read once in initData from the usermsg preferences; 0 is the default when no id is stored
	 * and means not logged in for onResume and the publish button.
	 */
	private int uid;

	private Context mContext;

	/**
	 * Progress dialog created once in initData; it is shown on publish and dismissed by the cancel
	 * button or by either outcome of the post request.
	 */
	ProgressDialog dialog;

	/**
	 * Reused by broadHttp, which replaces params on every call so repeated publishes do not pile
	 * up body parameters.
	 */
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();

	/**
	 * Holds the picture just returned, between the request-code switch and the append step; it is
	 * reset to null after each append.
	 */
	private Bitmap bitmap;

	/**
	 * One map per picture under the key "bitmap"; index i here always pairs with index i in
	 * img_urls.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Entry is an empty string until its upload succeeds, so a picture still uploading or whose
	 * response could not be parsed adds nothing to the post.
	 */
	private List<String> img_urls = new ArrayList<String>();// 图片链接集合

	private GridAdapter adapter;

	// 发帖图片地址
	private String str_img = "";

	private String str_content;

	/**
	 * Copied from the application in initData and sent as useip.
	 */
	private String ip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editbroad);
		// Must run after setContentView and before initData, which writes to the injected views.
		ViewUtils.inject(this);

		mContext = this;

		initData();
	}

	protected void onResume() {
		super.onResume();
		// 集成百度统计功能
		StatService.onResume(this);
		// initData runs in onCreate before the first onResume, so a missing stored id sends the
		// user to login every time this screen resumes.
		if (uid == 0) {
			BaseHelper.shortToast(mContext, "未登录");
			BaseHelper.goLogin(mContext);
		}
	}

	private void initData() {
		app = (QuadatorApplication) getApplication();
		app.activitys.add(EditBroadActivity.this);
		ip = app.ip;
		bitmapUtils = app.bitmap;

		btn_more.setText("发布");
		btn_more.setBackgroundDrawable(null);
		tv_title.setText("发布广播");

		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0);

		dialog = BaseHelper.showDialog(mContext, "请稍后...");
		// The adapter has no list until setList, so the grid starts empty with getCount returning
		// 0.
		adapter = new GridAdapter(this);
		gridView.setAdapter(adapter);
	}

	@OnClick({ R.id.editbroad_layout_camera,// 我要提供拍摄
			R.id.editbroad_layout_picture,// 我要发照片
			R.id.main_top_left,// 返回
			R.id.main_top_right,// 发布
	})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editbroad_layout_camera:// 我要提供拍摄
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Without an output URI the camera app returns only a small bitmap in the "data"
			// extra, which onActivityResult reads.
			startActivityForResult(intent, 1);
			break;
		case R.id.editbroad_layout_picture:// 我要发照片
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, 2);
			break;

		case R.id.main_top_left:// 返回
			finish();
			break;

		case R.id.main_top_right:// 发布
			if (uid == 0) {
				Toast.makeText(mContext, "未登录", Toast.LENGTH_SHORT).show();
			} else {
				str_content = edt_content.getText().toString();
				// Only an exactly empty string is rejected; text of only spaces passes.
				if ("".equals(str_content)) {
					Toast.makeText(mContext, "内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					dialog.show();
					// Reset before rebuilding so a second publish attempt does not repeat tags;
					// e.g. two finished uploads and one pending give two tags in picture order.
					str_img = "";
					if (img_urls != null) {
						for (int i = 0; i < img_urls.size(); i++) {
							str_img += img_urls.get(i);
						}
					}
					// The progress dialog is already showing behind the confirmation; cancelling
					// there dismisses it.
					dialog_send();
				}
			}
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not consulted; the null checks on data and bitmap decide whether anything
		// is added.
		switch (requestCode) {
		case 1:// 相机
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					bitmap = (Bitmap) bundle.get("data");
				}
			}
			break;
		case 2:
			// 获取图片路径
			if (data != null) {
				Uri uri = data.getData();
				// The picked URI is resolved to a file path through its DATA column so the file
				// can be decoded directly.
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				cursor.moveToFirst();
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// Each dimension is reduced by a factor of about ten, which the decoder may round
				// down to a power of two; a 4000x3000 photo comes out near 400x300 or 500x375.
				options.inSampleSize = 10;

				bitmap = BitmapFactory.decodeFile(imgPath, options);
			}
			break;
		default:
			break;
		}
		// Shared by both sources: the new picture is appended and its upload starts.
		if (bitmap != null) {

			Map<String, Object> map_bitmap = new HashMap<String, Object>();
			map_bitmap.put("bitmap", bitmap);
			list.add(map_bitmap);
			// The empty placeholder keeps img_urls aligned with list until the upload callback
			// fills or removes it.
			img_urls.add("");
			// upLoadImage reads the bitmap field, so it must run before the field is cleared
			// below; the index is the last slot, e.g. 2 for the third picture.
			upLoadImage(list.size() - 1);
			adapter.setList(list);
			adapter.notifyDataSetChanged();

			// Cleared so that a later result with no picture does not add this one again.
			bitmap = null;
		}
	}

	/**
	 * 上传图片
	 */
	private void upLoadImage(final int position) {
		try {
			String img = PictureUtils.bitmapToBase64(bitmap);
			RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadImg,
					params, new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObj = new JSONObject(
										responseInfo.result);
								// Only "failed" drops the picture; any other result counts as
								// success and its data value is appended to bbsUrl.
								String result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
									list.remove(position);
									img_urls.remove(position);
									adapter.setList(list);
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
									img_urls.set(
											position,
											"<img src='" + QuadatorConstant.bbsUrl
													+ jsonObj.getString("data")
													+ "' />");
								}
							} catch (Exception e) {
								// The slot stays empty, so the picture remains in the grid but is
								// left out of the post.
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 弹框1
	protected void dialog_send() {
		// Confirming runs broadHttp; the progress dialog then stays up until the request's
		// callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("发布广播");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				broadHttp();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener parameter named dialog hides the field, so the outer instance is
				// needed to reach the progress dialog.
				EditBroadActivity.this.dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 弹框3
	protected void dialog_chose() {
		// Starts the same two requests as the camera and picture buttons, so results go through
		// the same append path.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("选择图片来源");
		builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 1);
			}
		});
		builder.setNegativeButton("相册", new DialogInterface.OnClickListener() {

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

	// 弹框2
	protected void dialog_delete(final int position) {
		// Removes the entry from both lists at the same index to keep them aligned.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("删除此图片");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				list.remove(position);
				img_urls.remove(position);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void broadHttp() {
		try {
			params = new RequestParams();
			params.addBodyParameter("uid", uid + "");
			params.addBodyParameter("subject", "");
			// Tags come first, then a line break, then the text; one picture and "hi" give "<img
			// src='...' /><br/>hi".
			params.addBodyParameter("message", str_img + "<br/>" + str_content);
			params.addBodyParameter("useip", ip);
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.publishPreview, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							dialog.dismiss();
							Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							// Dismissed before parsing so it closes on both success and failure.
							dialog.dismiss();
							try {
								JSONObject jsonObj = new JSONObject(
										responseInfo.result);
								if (jsonObj.getString("result").equals(
										"failed")) {
									Toast.makeText(mContext, "发表失败！", Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(mContext, "发表成功！", Toast.LENGTH_SHORT)
											.show();
									// The screen closes only after a successful post; on failure
									// the text and pictures stay for another attempt.
									finish();
								}
							} catch (Exception e) {
								Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
		}
	}

	/**
	 * Shows one thumbnail per map in the list it was given; it holds a reference to the activity's
	 * list rather than its own copy.
	 */
	public class GridAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;

		private LayoutInflater mInflater;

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tipoff_gridview_item,
						null);
				holder = new ViewHolder();
				holder.picture = (ImageView) convertView
						.findViewById(R.id.tipoff_item_img);
				holder.delete = (Button) convertView
						.findViewById(R.id.tipoff_item_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The delete button is always shown, but the delete dialog is opened by tapping the
			// picture.
			holder.delete.setVisibility(View.VISIBLE);

			Bitmap bp = (Bitmap) list.get(position).get("bitmap");
			holder.picture.setImageBitmap(bp);
			// A new listener is set on every bind so a recycled view captures its current
			// position.
			holder.picture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog_delete(position);
				}
			});
			return convertView;
		}
	}

	/**
	 * Filled by findViewById in getView and cached on the item view with setTag.
	 */
	class ViewHolder {
		@ViewInject(R.id.tipoff_item_img)
		ImageView picture;

		@ViewInject(R.id.tipoff_item_delete)
		Button delete;
	}

	@Override
	protected void onPause() {
		// Pairs with the StatService.onResume call so each visit to this screen is counted.
		super.onPause();
		// 集成百度统计功能
		StatService.onPause(this);
	}
}
