/*
 * Runs a one-to-one chat screen with the friend whose name and id arrive in the launching intent's
 * extras. The conversation is reloaded whole from the server each time: a scheduled task started
 * in onStart calls initMessage every five seconds, and pull-to-refresh widens the request by ten
 * messages. Each reply replaces the list held by ListAdapter, which picks a left or right bubble
 * by comparing each author id with the stored user id. Text goes out through sendMessage, while a
 * camera or gallery photo is first uploaded by upLoadImage and its URL then sent as text.
 * GridAdapter shows the face icons and appends a face code, drawn as its icon, to the input box.
 */
package com.quadator.tafb.activity.slide;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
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
import com.quadator.tafb.activity.group.FriendActivity;
import com.quadator.tafb.po.slider.GetChatList;
import com.quadator.tafb.po.slider.MessageItem;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.BaseBitmapLoadCallBack;
import com.quadator.tafb.utils.ExpressionUtil;
import com.quadator.tafb.utils.FaceUtil;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.PictureUtils;
import com.quadator.tafb.view.xlistview.XListView;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天的界面
 * */
public class ChatActivity extends Activity implements XListView.IXListViewListener{

	private Context mContext;
	private ListAdapter adapter;
	private GridAdapter faceAdapter;
	private List<MessageItem> list_chat;
	
	/**
	 * View type codes returned by ListAdapter.getItemViewType; they must stay 0 and 1 because
	 * getViewTypeCount reports 2 and the list view keeps recycled rows apart by these values.
	 */
	final int MINE = 0;
	final int FRIEND = 1;
	
	@ViewInject(R.id.layout_chat)
	RelativeLayout layout_chat;
	@ViewInject(R.id.chat_listview)
	XListView listView;
	/**
	 * Number of ten-message pages shown. initMessage always asks for page 1 with a page size of
	 * currPage*10, so raising it loads more history. It starts at 1, is raised by onRefresh and is
	 * reset to 1 by sendMessage.
	 */
	private int currPage = 1;
	
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle_img)
	ImageView main_top_middle_img;
	//插入图片
	@ViewInject(R.id.chat_btn_image)
	Button btn_image;
	//插入表情
	@ViewInject(R.id.chat_btn_face)
	Button btn_face;
	@ViewInject(R.id.chat_gridview)
	GridView gridView;
	@ViewInject(R.id.chat_edt)
	EditText edt_message;
	@ViewInject(R.id.chat_btn_send)
	Button btn_send;
	
	private BitmapUtils bitmapUtils;
	private String str_message;
	
	private RequestParams params = new RequestParams();
	private RequestParams cirparams = new RequestParams();
	private HttpUtils http = new HttpUtils();
	private HttpUtils cirhttp = new HttpUtils();
	
	private SharedPreferences sp;
	/**
	 * Signed-in user's id from the usermsg preferences, or 0 when the key is absent; compared with
	 * each message's author id to choose the bubble side.
	 */
	private int uid;
	
	private String fdname;
	/**
	 * Friend's numeric id kept as text; it stays null when the activity starts without extras.
	 */
	private String fdid;
	private QuadatorApplication app ;
	
	//表情显示
	int int_face = 0;
	//图片显示
	int int_image = 1;
	/**
	 * Parallel arrays: the icon at index i is shown for the face code at index i, and initList
	 * reads faces_url at every index of faces_icon.
	 */
	private int[] faces_icon = FaceUtil.faces_icon;
	private String[] faces_url = FaceUtil.faces_url;
	//表情集合
	private List<Map<String ,Object>> face_list = new ArrayList<Map<String,Object>>();
	
	//拍照或选照片的图片
	private Bitmap bitmap;
	
//************************************************************************************	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ViewUtils.inject has to run first because the init methods use the injected views, and
		// initData has to precede initMessage, whose request reads the uid and fdid that initData
		// sets.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		ViewUtils.inject(this);
		mContext = ChatActivity.this;
		
		initData();
		initMessage();
		
		initList();
	}
	
	/**
	 * 显示表情的grid	
	 */
	private void initList(){
		// Each map pairs an icon resource under "drawable" with its code under "face_url", the two
		// keys GridAdapter reads. With seven columns, 21 icons fill three rows.
		faceAdapter = new GridAdapter(mContext, int_face);
		gridView.setAdapter(faceAdapter);
		gridView.setNumColumns(7);
		for(int i=0;i<faces_icon.length;i++){
			Map<String ,Object> map = new HashMap<String, Object>();
			map.put("drawable",faces_icon[i]);
			map.put("face_url", faces_url[i]);
			face_list.add(map);
		}
		faceAdapter.setList(face_list);
		faceAdapter.notifyDataSetChanged();
	}
	
	private void initData(){
		app = (QuadatorApplication)getApplication();
		bitmapUtils = app.bitmap;
		Intent intent = getIntent();
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				fdname = bundle.getString("fdname");
				// getInt yields 0 when the fdid extra is missing, so the id then becomes "0".
				fdid = bundle.getInt("fdid")+"";
				tv_title.setText("正在和"+fdname+"聊天");
				// The top-right button shows the friend's small avatar, fetched by uid.
				bitmapUtils.display(btn_more, QuadatorConstant.photo+"?size=small&uid="+fdid);
				btn_more.setWidth(30);
				btn_more.setHeight(30);
			}
		}
		main_top_middle_img.setVisibility(View.GONE);
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		uid = sp.getInt("dzuserid", 0);
		
		cirparams.addBodyParameter("uid", uid+"");
		adapter = new ListAdapter(mContext);
		listView.setAdapter(adapter);
		// Only pull-down is enabled; it calls onRefresh, which widens the request by ten messages.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(5);
		listView.setVerticalScrollBarEnabled(false);
	}
	
	
	private void initMessage(){
		try {
			params = new RequestParams();
			params.addBodyParameter("uid", uid+"");
			params.addBodyParameter("aimid", fdid+"");
			params.addBodyParameter("currPage", "1");
			// Appending "0" to currPage multiplies it by ten as text: currPage 1 asks for 10
			// messages, currPage 3 for 30. Page 1 is always requested, so each reply carries the
			// whole visible history.
			params.addBodyParameter("pageSize", currPage+"0");
			// Page count this request was made for, compared with currPage when the reply arrives.
			final int asked = currPage;
			
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.chatUMessage, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					// Stops the refresh indicator whether the load came from a pull or from the
					// poll.
					listView.stopRefresh();
					Toast.makeText(mContext, "连接超时", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					listView.stopRefresh();
					// A reply for another page size, such as a poll sent before a pull, is left for
					// the reply to the newer request.
					if (asked != currPage) {
						return;
					}
					String data;
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						String result = jsonObject.getString("result");
						// Only a "failed" result shows the load error; any other value is treated
						// as success.
						if("failed".equals(result)){
							Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
						}else {
							data = jsonObject.getString("data");
							if(data != null){
								// The body is parsed again into GetChatList, and its data list
								// replaces the adapter's list rather than being merged into it.
								GetChatList chatList = GsonUtil.GsonToObject(responseInfo.result, GetChatList.class);
								list_chat = chatList.getData();
								// If the last pull brought no older message, step currPage back by
								// one so the next pull starts from what exists. For example,
								// currPage 3 asks for 30; 24 come back, which fill 3 pages, so
								// currPage stays 3; 20 would fill only 2, so it becomes 2. The
								// currPage>1 check keeps it from dropping below 1.
								if(list_chat != null && ((list_chat.size()+9)/10)<currPage&&currPage>1){
									currPage --;
								}
								adapter.setListChat(list_chat);
								adapter.notifyDataSetChanged();
								// Moves to the last row after every reload, the five-second polls
								// included.
								listView.setSelection((list_chat.size() - 1));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	@OnClick({R.id.chat_btn_image,R.id.chat_edt,R.id.chat_btn_face,R.id.chat_btn_send,R.id.main_top_left,R.id.main_top_right})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.chat_btn_image:
			// Hides the soft keyboard before the image source dialog opens.
			BaseActivity.closeIM(getCurrentFocus().getApplicationWindowToken(), ChatActivity.this);
			dialog_chose();
			break;
		case R.id.chat_btn_face:
			BaseActivity.closeIM(getCurrentFocus().getApplicationWindowToken(), ChatActivity.this);
			// Shows the face grid in place of the keyboard; tapping the input box hides it again.
			gridView.setVisibility(View.VISIBLE);
			break;
		case R.id.chat_edt:
			gridView.setVisibility(View.GONE);
			break;
		case R.id.chat_btn_send:
			str_message = edt_message.getText().toString();
			// An empty box sends nothing; text made only of spaces is still sent.
			if(!"".equals(str_message)){
				sendMessage();
			}
			break;
		case R.id.main_top_left:
			finish();
			break;
		case R.id.main_top_right:
			Intent i = new Intent(this, FriendActivity.class);
			i.putExtra("username", fdname);
			// Opens the friend's profile, passing the name and the id turned back into an int.
			i.putExtra("uid", Integer.parseInt(fdid));
			startActivity(i);
			break;
		default:
			break;
		}
	}
	
	/** 插入图片 or 用图像 */
	protected void dialog_chose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("选择图片来源");
		builder.setPositiveButton("系统相机", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//启动相机
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request codes 1 for the camera and 2 for the gallery choose the branch taken in
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
		builder.setNegativeButton("系统相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//启动相册
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        startActivityForResult(intent, 2);
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not read; in both branches a null data intent leaves bitmap unset, so
		// nothing is uploaded.
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        { 
           	case 1: 
           		if(data != null){
           			Bundle extras = data.getExtras(); 
           			if(extras != null) 
           			{ 
           				// Without an output file, the camera intent returns only a small thumbnail
           				// bitmap under the "data" extra.
           				bitmap = (Bitmap) extras.get("data"); 
           			} 
           		}
                break; 
           case 2: 
        	   if(data != null){
        		   Uri selectedImage = data.getData(); 
        		   // Resolves the picked content URI to a file path through the DATA column, then
        		   // decodes that file directly.
        		   Cursor cursor = getContentResolver().query(selectedImage, null, null, null,null); 
        		   cursor.moveToFirst();
        		   String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        		   cursor.close();
        		   BitmapFactory.Options options = new BitmapFactory.Options();
        		   options.inJustDecodeBounds = false;
        		   // BitmapFactory rounds the sample size down to a power of two, so 10 acts as 8:
        		   // a 4000x3000 photo decodes at about 500x375.
        		   options.inSampleSize = 10;
        		   bitmap = BitmapFactory.decodeFile(imgPath, options);
        	   }
           		break; 
        } 
       if(bitmap != null){
    	   upLoadImage();
    	   // Cleared after the upload starts so a later result that yields no image cannot send
    	   // this one again.
    	   bitmap = null;
       }
	}
	
	private void upLoadImage(){
		try {
			// The bitmap is turned into Base64 text and posted as the img form field.
			String img = PictureUtils.bitmapToBase64(bitmap);
			final RequestParams params = new RequestParams();
			params.addBodyParameter("img", img);
			
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.uploadImg,params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObj = new JSONObject(responseInfo.result);
						String result = jsonObj.getString("result");
						if("failed".equals(result)){
							Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
							// On success the uploaded file's name is joined to the server's attachment
							// path, and that URL is sent as an ordinary chat message.
							str_message = QuadatorConstant.bbsUrl+jsonObj.getString("data");
							sendMessage();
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
	
	/**
	 * Sends whatever str_message holds, so the send button and the upload callback each set it
	 * first. Only a result of exactly "successful" counts; then the input is cleared and the list
	 * is reloaded at one page.
	 */
	private void sendMessage(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid+"");
		params.addBodyParameter("aimid", fdid+"");
		params.addBodyParameter("message", str_message);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.sendUMessage, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mContext, "连接超时", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					String result = json.getString("result");
					if("successful".equals(result)){
						edt_message.setText("");
						currPage = 1;
						initMessage();
					}else {
						Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// A pull asks for ten more messages: from currPage 2 the request becomes pageSize "30".
		// initMessage steps it back if no older message came.
		currPage++;
		initMessage();
	}

	@Override
	public void onLoadMore() {
		
	}

	
//******************************************************************************************

	/**
	 * 列表显示信息
	 *
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<MessageItem> list_chat;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context); 
		}
		
		public void setListChat(List<MessageItem> list_msg){
			this.list_chat = list_msg;
		}
		
		@Override
		public int getCount() {
			return list_chat != null?list_chat.size():0;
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
		public int getItemViewType(int position) {
			// Rows whose author id equals the signed-in uid use the MINE layout; every other row
			// uses FRIEND.
			return list_chat.get(position).getAuthorid() == uid?MINE:FRIEND;
		}
		
		//return 2
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MineHolder mineHolder = null;
			FriendHolder friendHolder = null;
			int type = getItemViewType(position);
			// A recycled convertView always comes from a row of the same view type, so its tag
			// holds the matching holder class.
			if(convertView == null){
				switch (type) {
				case MINE:
					convertView = mInflater.inflate(R.layout.chat_item_mine, null);
					mineHolder = new MineHolder();
					ViewUtils.inject(mineHolder, convertView);
					convertView.setTag(mineHolder);
					break;
				case FRIEND:
					convertView = mInflater.inflate(R.layout.chat_item_friend, null);
					friendHolder = new FriendHolder();
					ViewUtils.inject(friendHolder, convertView);
					convertView.setTag(friendHolder);
					break;
				default:
					break;
				}
			}else{
				switch (type) {
				case MINE:
					mineHolder = (MineHolder)convertView.getTag();
					break;
				case FRIEND:
					friendHolder = (FriendHolder)convertView.getTag();
					break;
				default:
					break;
				}
			}
			
			//文本信息处理
			String content = list_chat.get(position).getMessage();
			// Face codes in the message text are turned into image spans before display.
			SpannableString spannableString = ExpressionUtil.getExpressionString(mContext, content);
			switch (type) {
			case MINE:
				mineHolder.time.setText(list_chat.get(position).getDateline());
				bitmapUtils.display(mineHolder.photo, QuadatorConstant.photo+"?size=big&uid="+list_chat.get(position).getAuthorid(),BaseBitmapLoadCallBack.handleCallBack());
				try {
					// A message that reads "0" after conversion gets no text; bitmapUtils loads
					// the image at ExpressionUtil.key into the message view instead.
					if(spannableString.toString().equals("0")){
						mineHolder.message.setText("");
						bitmapUtils.display(mineHolder.message, ExpressionUtil.key);
					}else{
						mineHolder.message.setText(spannableString);
						// The right-hand bubble background is set only for text rows; the friend
						// branch below uses the left one.
						mineHolder.message.setBackgroundResource(R.drawable.chat_right);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FRIEND:
				friendHolder.time.setText(list_chat.get(position).getDateline());
				//获取头像显示
					bitmapUtils.display(friendHolder.photo, QuadatorConstant.photo+"?size=big&uid="+list_chat.get(position).getAuthorid(),BaseBitmapLoadCallBack.handleCallBack());
				//显示文本信息
				try {
					if(spannableString.toString().equals("0")){
						friendHolder.message.setText("");
						bitmapUtils.display(friendHolder.message, ExpressionUtil.key);
					}else {
						friendHolder.message.setText(spannableString);
						friendHolder.message.setBackgroundResource(R.drawable.chat_left);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
			// Tapping any row hides both the face grid and the keyboard.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gridView.setVisibility(View.GONE);
					BaseActivity.closeIM(getCurrentFocus().getApplicationWindowToken(), ChatActivity.this);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * 表情显示的GridView的BaseAdapter
	 *
	 */
	public class GridAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<Map<String ,Object>> list;
		private int int_way;
		
		public GridAdapter(Context context,int int_way){
			mInflater = LayoutInflater.from(context);
			this.int_way = int_way;
		}
		
		public void setList(List<Map<String ,Object>> face_list){
			this.list = face_list;
		}
		
		@Override
		public int getCount() {
			return list != null?list.size():0;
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
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.face_gridview_item, null);
				holder = new GridHolder();
				holder.picture = (ImageView)convertView.findViewById(R.id.tipoff_item_img);
				convertView.setTag(holder);
			}else{
				holder = (GridHolder)convertView.getTag();
			}
			
			// The "drawable" entry holds an Integer resource id put there by initList.
			holder.picture.setImageResource((Integer)list.get(position).get("drawable"));
			holder.picture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The appended text is the face code covered by an image span of its icon, so
					// the box shows the picture while getText().toString() in onClick still yields
					// the code, which is what gets sent.
					ImageSpan imageSpan = new ImageSpan(mContext, BitmapFactory.decodeResource(getResources(), ((Integer)list.get(position).get("drawable")).intValue()));
					SpannableString spannableString = new SpannableString((String)list.get(position).get("face_url"));
					spannableString.setSpan(imageSpan, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					edt_message.append(spannableString);
				}
			});
			return convertView;
		}

	}

	/**
	 * Filled by findViewById in GridAdapter, while the two chat holders below are filled by
	 * ViewUtils.inject from their annotations.
	 */
	class GridHolder{
		ImageView picture;
	}
	
	
	class MineHolder{
		@ViewInject(R.id.chat_item_mine_time)
		TextView time;
		@ViewInject(R.id.chat_item_mine_photo)
		ImageView photo;
		@ViewInject(R.id.chat_item_mine_message)
		TextView message;
	}
	
	class FriendHolder{
		@ViewInject(R.id.chat_item_friend_time)
		TextView time;
		@ViewInject(R.id.chat_item_friend_photo)
		ImageView photo;
		@ViewInject(R.id.chat_item_friend_message)
		TextView message;
	}
	
	/**
	 * Run by the scheduler started in onStart; it calls initMessage on the executor's thread with
	 * whatever currPage holds at that moment.
	 */
	private class GetMessageTask implements Runnable {
		@Override
		public void run() {
			initMessage();
		}
	}
	
	private ScheduledExecutorService scheduledExecutorService;

	@Override
	protected void onStart() {
		// A new executor is made on every start because onStop shuts the previous one down, and a
		// shut-down executor accepts no new tasks. The first poll comes after one second, then one
		// every five seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new GetMessageTask(), 1, 5, TimeUnit.SECONDS);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Stops polling while the screen is not visible; a task already running may still finish.
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to StatService, paired with the onResume call below.
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
