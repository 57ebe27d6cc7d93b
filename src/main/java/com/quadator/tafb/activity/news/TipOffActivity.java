/*
 * Runs a tip-off form where a logged-in user enters a subject and content, attaches pictures from
 * the camera or the gallery, and posts them to the news service. Each chosen picture is appended
 * to list as a preview and gets an empty placeholder at the same index in img_urls. It is then
 * uploaded at once as Base64, and the upload reply either fills that placeholder with an img tag
 * or removes both entries. On submit the placeholders are joined into one string and, after a
 * confirmation dialog, posted with the user id, subject and content. Both lists must stay
 * index-aligned, since the grid, deletion and upload replies all rely on it.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 爆料
 */
public class TipOffActivity extends Activity {
	
	@ViewInject(R.id.main_top_middle) TextView tv_title;
	@ViewInject(R.id.main_top_left) ImageView btn_left;
	@ViewInject(R.id.main_top_right) Button btn_right;
	
	@ViewInject(R.id.tipoff_btn_picture) RelativeLayout layout_picture;
	@ViewInject(R.id.tipoff_btn_camera) RelativeLayout btn_camera;
	@ViewInject(R.id.tipoff_edt_subject) EditText edt_subject;
	@ViewInject(R.id.tipoff_edt_content) EditText edt_content;
	@ViewInject(R.id.tipoff_gridView) GridView gridView;
	private GridAdapter adapter;
	private BitmapUtils bitmapUtils;
	private Context mContext;
	private QuadatorApplication app;
	private SharedPreferences sp;
	Intent i = new Intent();
	/**
	 * User id from the "usermsg" preferences key ctuserid, with 0 standing for no stored login; it
	 * is sent as the userid field on submit.
	 */
	private int uid;
	
	/**
	 * Picture just returned by the camera or gallery; onActivityResult hands it to upLoadImage
	 * through this field and clears it afterwards, so a later result with no picture adds nothing.
	 */
	private Bitmap bitmap;
	/**
	 * str_img is rebuilt from img_urls on every submit.
	 */
	private String str_content, str_subject, str_img;
	/**
	 * Preview entries, each a map holding one Bitmap under "bitmap"; index i here matches index i
	 * of img_urls.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Per-picture upload result: "" while uploading, or an img tag after a successful upload.
	 */
	private List<String> img_urls = new ArrayList<String>();
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tipoff);
		ViewUtils.inject(this);
		str_img = "";
		mContext = this;
		initData();
		// The dialog is shown only by upLoadImage, which runs from onActivityResult, so it exists
		// before any upload starts.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");
	}
	/**
	 * 加载数据
	 */
	private void initData() {
		app = (QuadatorApplication) getApplication();
		// Registers this activity in the application's shared list; onDestroy removes it again.
		app.activitys.add(this);
		tv_title.setText(R.string.news_tipoff_title);
		bitmapUtils = app.bitmap;
		
		btn_right.setBackgroundDrawable(null);
		btn_right.setText(" 提交 ");
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		uid = sp.getInt("ctuserid", 0);
		// Without a stored user id the login screen is opened and this activity finishes; the
		// adapter is then never created.
		if (uid == 0) {
			BaseHelper.goLogin(mContext);
			finish();
		}else {
			adapter = new GridAdapter(this);
			gridView.setAdapter(adapter);
		}
	}
	/**
	 * 控件监听事件
	 */
	@OnClick({R.id.tipoff_btn_picture, R.id.tipoff_btn_camera, R.id.main_top_left, R.id.main_top_right})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tipoff_btn_camera://启动相机
			// Request codes 1 (camera) and 2 (gallery) select the branch in onActivityResult.
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, 1);
			break;
		case R.id.tipoff_btn_picture://调用相册
			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, 2);
			break;
		case R.id.main_top_left://返回
			finish();
			break;
		case R.id.main_top_right://提交
			str_subject = edt_subject.getText().toString();
			str_content = edt_content.getText().toString();
			// Empty subject or content blocks submission; whitespace-only text passes this check.
			if ("".equals(str_subject) || "".equals(str_content)) {
				Toast.makeText(mContext, "主题或内容不能为空", Toast.LENGTH_SHORT).show();
			}else {
				// Resets and joins every placeholder in order, e.g. tags A and B with one picture
				// still uploading give "AB", since the pending entry is empty.
				str_img = "";
				if (img_urls != null) {
					for (int i = 0; i < img_urls.size(); i++) {
						str_img += img_urls.get(i);
					}
				}
				// Nothing is sent until the user confirms in dialog_send.
				dialog_send();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 提交爆料
	 */
	protected void dialog_send() {
		AlertDialog.Builder builder = new Builder(mContext);
		builder.setTitle("爆料");
		builder.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// httpSend uses the str_subject, str_content and str_img captured when submit was
				// pressed, not the fields' current text.
				httpSend();
			}
		});
		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * 选择图片来源
	 */
	protected void dialog_chose() {
		AlertDialog.Builder builder = new Builder(mContext);
		builder.setTitle("选择图片来源");
		builder.setPositiveButton("拍照", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, 1);
			}
		});
		builder.setNegativeButton("相册", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickIntent, 2);
			}
		});
		builder.create().show();
	}
	/**
	 * 删除所选图片
	 * @param position
	 */
	protected void dialog_delete(final int position) {
		AlertDialog.Builder builder = new Builder(mContext);
		builder.setTitle("删除此图片");
		builder.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Removes the same index from both lists to keep them aligned; the grid then
				// rebinds so the remaining items get their new positions. An upload still in
				// flight for another picture finds it again by its entry, not by position.
				list.remove(position);
				img_urls.remove(position);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; when data is null the bitmap field stays null and nothing is
		// added below.
		switch (requestCode) {
		case 1://相机
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Without an output location the camera app returns a small thumbnail in the
					// "data" extra.
					bitmap = (Bitmap) bundle.get("data");
				}
			}
			break;
		case 2://相册
			if (data != null) {
				Uri mUri = data.getData();
				ContentResolver resolver = getContentResolver();
				// The picked content Uri is queried for its file path so the file can be decoded
				// directly.
				Cursor cursor = resolver.query(mUri, null, null, null, null);
				cursor.moveToFirst();
				// The DATA column holds the file path used for decoding.
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				Options opts = new Options();
				opts.inJustDecodeBounds = false;
				// Decoding full pixels with a sample size of 10 yields a much smaller bitmap than
				// the source, keeping memory and upload size down.
				opts.inSampleSize = 10;
				bitmap = BitmapFactory.decodeFile(imgPath, opts);
			}
			break;
		default:
			break;
		}
		// Order matters: upLoadImage encodes the bitmap field and reads list.get(position), so it
		// must run after the entry is added and before the field is cleared. Example: with two
		// pictures already listed, the new one lands at index 2 and upLoadImage(2) uploads it.
		if (bitmap != null) {
			Map<String, Object> map_imgUrl = new HashMap<String, Object>();
			map_imgUrl.put("bitmap", bitmap);
			list.add(map_imgUrl);
			img_urls.add("");
			upLoadImage(list.size()-1);
			adapter.setList(list);
			adapter.notifyDataSetChanged();
			bitmap = null;
		}
	}
	/**
	 * 提交爆料
	 */
	private void httpSend() {
		try {
			RequestParams params = new RequestParams();
			// Empty strings are sent for author, sourcename and sourceurl; img carries the joined
			// img tags, possibly empty.
			params.addBodyParameter("userid", uid+"");
			params.addBodyParameter("title", str_subject);
			params.addBodyParameter("content", str_content);
			params.addBodyParameter("author", "");
			params.addBodyParameter("sourcename", "");
			params.addBodyParameter("img", str_img);
			params.addBodyParameter("sourceurl", "");
			HttpUtils http = new HttpUtils();
			http.send(HttpMethod.POST, QuadatorConstant.publishNews, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(mContext, R.string.error_connect, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObj = new JSONObject(responseInfo.result);
						String result = jsonObj.getString("result");
						// Only the exact value "failed" counts as a rejection; any other result is
						// treated as success and closes the form. A missing result key or a
						// non-JSON body lands in the catch.
						if ("failed".equals(result)) {
							Toast.makeText(mContext, "提交失败", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(mContext, "提交成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					} catch (Exception e) {
						Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 上传图片
	 * @param position
	 */
	private void upLoadImage(final int position) {
		try {
			// One dialog instance is shared by all uploads, so the first reply to arrive dismisses
			// it even while other uploads are still running.
			progressDialog.show();
			// The picture is found again by its entry when the reply comes, as earlier ones may
			// have been deleted meanwhile.
			final Map<String, Object> item = list.get(position);
			// Encodes the bitmap field, not the map entry, which is why onActivityResult clears
			// the field only after this call.
			String img = PictureUtils.bitmapToBase64(bitmap);
			RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);
			HttpUtils http = new HttpUtils();
			http.send(HttpMethod.POST, QuadatorConstant.uploadImg, params, new RequestCallBack<String>() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						progressDialog.dismiss();
						JSONObject jsonObj = new JSONObject(responseInfo.result);
						String result = jsonObj.getString("result");
						// Gives -1 when the picture was deleted before the reply arrived. Example:
						// while the third of three pictures uploads, the first is deleted, so the
						// entry is now found at index 1.
						int at = list.indexOf(item);
						if ("failed".equals(result)) {
							Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
							// The preview and its placeholder are dropped together, unless the
							// picture was deleted meanwhile.
							if (at >= 0) {
								list.remove(at);
								img_urls.remove(at);
							}
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						}else {
							Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
							// Puts the uploaded image tag in the picture's placeholder, using the
							// name returned in "data"; a picture deleted meanwhile gets none.
							if (at >= 0)
								img_urls.set(at, "<img src='"+QuadatorConstant.bbsUrl+jsonObj.getString("data")+"' />");
						}
					} catch (JSONException e) {
						// A reply without result or data, or one that is not JSON, only shows a
						// toast; the entry and its empty placeholder stay, so it adds nothing to
						// the submitted img string.
						Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Holds one grid cell's views and is stored as the cell's tag, so a recycled view skips
	 * findViewById.
	 */
	class ViewHolder {
		@ViewInject(R.id.tipoff_item_img) ImageView picture;
		@ViewInject(R.id.tipoff_item_delete) Button delete;
	}
	/**
	 * Shows the previews from whatever list setList last passed in; the activity passes its own
	 * list, so later changes appear after notifyDataSetChanged.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> list;
		public GridAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		public void setList(List<Map<String, Object>> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			// Reports 0 until setList is first called.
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tipoff_gridview_item, null);
				holder = new ViewHolder();
				holder.picture = (ImageView) convertView.findViewById(R.id.tipoff_item_img);
				holder.delete = (Button) convertView.findViewById(R.id.tipoff_item_delete);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.delete.setVisibility(View.VISIBLE);
			Bitmap bp = (Bitmap) list.get(position).get("bitmap");
			holder.picture.setImageBitmap(bp);
			// Tapping the picture opens the delete dialog for the position bound here; the
			// listener is replaced on each bind, so a recycled cell never keeps an old position.
			holder.picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_delete(position);
				}
			});
			return convertView;
		}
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
		// Re-reads the stored user id on every resume, so submit uses the latest value.
		uid = sp.getInt("ctuserid", 0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll rather than remove drops every reference to this activity from the shared
		// list.
		app.activitys.removeAll(Collections.singleton(this));
	}
}
