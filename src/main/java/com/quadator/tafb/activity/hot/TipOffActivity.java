/*
 * Lets a logged-in user write a tip-off with a subject, content and photos, then submit it. Each
 * photo taken or picked is added to list, which GridAdapter shows, and gets a matching slot in
 * img_urls. The photo is then uploaded at once as Base64, and a successful upload stores an HTML
 * img tag for it. On submit, img_urls is joined into one string and posted with the text after a
 * confirm dialog. The two lists are kept index-aligned, and the bitmap field hands each new image
 * from onActivityResult to upLoadImage.
 */
package com.quadator.tafb.activity.hot;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 爆料
 */
public class TipOffActivity extends Activity {
	
	private Context mContext;
	private QuadatorApplication app;
	private ProgressDialog progressDialog;
	private SharedPreferences sp;//本地信息存储
	private BitmapUtils bitmapUtils;//读取网络图片的工具类
	
	Intent i = new Intent();
	/**
	 * Grid data: each entry is a map holding one Bitmap under the key "bitmap". The adapter is
	 * given this same list object through setList.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Parallel to list: an entry is "" while its image uploads and becomes an img tag once the
	 * upload succeeds.
	 */
	private List<String> img_urls = new ArrayList<String>();
	private int uid;
	/**
	 * Only str_img gets an initial value; subject and content are filled when submit is pressed.
	 */
	private String str_subject,str_content,str_img = "";
	/**
	 * Carries the decoded image from onActivityResult into upLoadImage. It is set back to null
	 * after each use, so a cancelled pick adds nothing.
	 */
	private Bitmap bitmap;
	private GridAdapter adapter;
	
	@ViewInject(R.id.main_top_left)ImageView btn_left;
	@ViewInject(R.id.main_top_right)Button btn_right;
	@ViewInject(R.id.main_top_middle)TextView tv_title;
	@ViewInject(R.id.tipoff_btn_camera)RelativeLayout btn_camera;
	@ViewInject(R.id.tipoff_btn_picture)RelativeLayout layout_picture;
	@ViewInject(R.id.tipoff_gridView)GridView gridView;
	@ViewInject(R.id.tipoff_edt_content)EditText edt_content;
	@ViewInject(R.id.tipoff_edt_subject)EditText edt_subject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tipoff);
		ViewUtils.inject(this);
		mContext = this;
		initData();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");
	}
	
	private void initData() {

		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		tv_title.setText(R.string.news_tipoff_title);
		bitmapUtils=app.bitmap;
		btn_right.setBackgroundDrawable(null);
		btn_right.setText(" 提交 ");
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		// A uid of 0 means no stored login: the user is sent to log in and this screen closes, so
		// the adapter is never created.
		uid = sp.getInt("ctuserid", 0);
		if (uid == 0) {
			BaseHelper.goLogin(mContext);
			finish();
		}else {
			adapter = new GridAdapter(this);
			gridView.setAdapter(adapter);
		}
	}
	
	@OnClick({R.id.main_top_right,R.id.main_top_left,
		R.id.tipoff_btn_picture,R.id.tipoff_btn_camera})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tipoff_btn_camera://拍照
			Intent imageCaptureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(imageCaptureIntent, 1);
			break;
		case R.id.tipoff_btn_picture://相册
			Intent innerIntent = new Intent(Intent.ACTION_PICK,    
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(innerIntent, 2);
			break;
		case R.id.main_top_left:
			finish();
			break;
		case R.id.main_top_right:
			str_subject = edt_subject.getText().toString();
			str_content = edt_content.getText().toString();
			// Only empty strings are rejected; text made only of spaces passes.
			if ("".equals(str_subject) || "".equals(str_content)) {
				Toast.makeText(mContext, "主题或内容不能为空", Toast.LENGTH_SHORT).show();
			}else {
				// Reset before joining so that pressing submit again does not repeat tags. For
				// example, img_urls ["<img src='X' />", ""] joins to "<img src='X' />", because a
				// slot still uploading adds nothing.
				str_img = "";
				if (img_urls != null) {
					for (int i = 0; i < img_urls.size(); i++) {
						str_img = str_img + img_urls.get(i);
					}
				}
				dialog_send();
			}
			break;
		}
	}
	
	//发送提交的提示
	protected void dialog_send() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("爆料");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				httpSend();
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

	//选择拍照或相册
	protected void dialog_chose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("选择图片来源");
		builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(imageCaptureIntent, 1);
			}
		});
		builder.setNegativeButton("相册", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent innerIntent = new Intent(Intent.ACTION_PICK,    
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(innerIntent, 2);
			}
		});
		builder.create().show();
	}
	
	//删除图片的提示
	protected void dialog_delete(final int position) {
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
	
	//拍照或相册返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the camera and 2 is the gallery, matching the codes passed in onClick.
		switch (requestCode) {
		case 1:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Without an output file, the camera app returns a small thumbnail Bitmap in
					// the "data" extra.
					bitmap = (Bitmap) bundle.get("data");
				}
			}
			break;
		case 2:
			if (data != null) {
				Uri uri = data.getData();
				// The gallery returns a content Uri, and the file path is read from the MediaStore
				// DATA column of the first row.
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// Android rounds inSampleSize down to a power of two, so 10 acts as 8. A 4000×3000
				// photo therefore decodes to about 500×375, which keeps memory use and upload size
				// small.
				options.inSampleSize = 10;
				bitmap = BitmapFactory.decodeFile(imgPath, options);
			}
			
			break;
		}
		// Skipped when nothing came back, such as a cancelled capture or pick.
		if (bitmap != null) {
			Map<String, Object> map_bitmap = new HashMap<String, Object>();
			map_bitmap.put("bitmap", bitmap);
			list.add(map_bitmap);
			// The placeholder keeps img_urls the same length as list until the upload reply
			// arrives.
			img_urls.add("");
			// The upload must start before bitmap is cleared below, because upLoadImage encodes
			// that field. The new image's index is list.size()-1.
			upLoadImage(list.size()-1);
			adapter.setList(list);
			adapter.notifyDataSetChanged();
			bitmap = null;
		}
	}

	//提交爆料
	private void httpSend(){
		
		try {
			RequestParams params = new RequestParams();
			params.addBodyParameter("userid", uid+"");
			params.addBodyParameter("title", str_subject);
			params.addBodyParameter("content",str_content);
			params.addBodyParameter("author", "");
			params.addBodyParameter("sourcename", "");
			params.addBodyParameter("img", str_img);
			params.addBodyParameter("sourceurl", "");
			
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.publishNews, params, new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(mContext, R.string.error_connect, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObj = new JSONObject(responseInfo.result);
						String res = jsonObj.getString("result");
						if ("failed".equals(res)) {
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
	
	//上传图片
	private void upLoadImage(final int position) {

		try {
			progressDialog.show();
			String img = PictureUtils.bitmapToBase64(bitmap);
			RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);
			
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadImg, params, new RequestCallBack<String>(){
				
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
						String res = jsonObj.getString("result");
						if ("failed".equals(res)) {
							Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
							// On "failed", the image is dropped from the grid and the grid is
							// redrawn.
							list.remove(position);
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						}else {
							Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
							// The src is bbsUrl followed by the path the server returns in "data",
							// and the tag is added at the image's position.
							img_urls.add(position,"<img src='"+QuadatorConstant.bbsUrl+jsonObj.getString("data")+"' />");
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
					}
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class GridAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		/**
		 * Null until the first setList call; getCount returns 0 until then.
		 */
		private List<Map<String, Object>> list;
		
		public void setList(List<Map<String, Object>> list){
			this.list = list;
		}
		public GridAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return list != null? list.size() :0;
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
			ViewHolder holder = null;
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
			// Each entry holds its Bitmap under "bitmap", as put there by onActivityResult.
			Bitmap bp = (Bitmap) list.get(position).get("bitmap");
			holder.picture.setImageBitmap(bp);
			holder.picture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the image, not the delete button, opens the delete dialog for the
					// position bound last.
					dialog_delete(position);
				}
			});
			
			return convertView;
		}
	}
	class ViewHolder{
		@ViewInject(R.id.tipoff_item_img)ImageView picture;
		@ViewInject(R.id.tipoff_item_delete)Button delete;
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
		// Read again on every resume so a login stored while this screen was paused is used on
		// submit.
		uid = sp.getInt("ctuserid", 0);
	}
	
}
