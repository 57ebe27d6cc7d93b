/*
 * Shows a found user's profile and lets the logged-in user send that user a friend request with a
 * note. onCreate inflates the layout and injects the annotated views. initData then reads the
 * shared QuadatorApplication, takes the stored user id from the "usermsg" preferences, and fills
 * the photo and text from app.getSearchFriend(). The top-right button calls httpRequest, which
 * posts uid, username and note and shows the server's reply in a toast. The bottom CustomView
 * buttons open other sections and close this screen.
 */
package com.quadator.tafb.activity.slide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MansInfoActivity extends BaseActivity{
	/*
	 * 查询好友信息界面
	 */
	@ViewInject(R.id.main_top_left)ImageView btn_back; //返回键
	@ViewInject(R.id.main_top_middle)TextView tv_title;
	@ViewInject(R.id.main_top_right)Button btn_more; //更多键
	@ViewInject(R.id.mycusView)CustomView cusview; //底部的自定义控件
	@ViewInject(R.id.mansinfo_photo)ImageView photo; //照片
	@ViewInject(R.id.mansinfo_tv_message)TextView tv_message; //好友的基本信息
	@ViewInject(R.id.mansinfo_edt_note)EditText edt_note; //留言
	
	private Intent i=new Intent();
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	private SearchFriend searchFriend;
    private int status;
    private String gender;
    private String str_note;
    
    private SharedPreferences sp;
    /**
     * Stays 0 when the "dzuserid" key is absent, and onClick reads 0 as not logged in.
     */
    private int uid;
    
    private RequestParams params=new RequestParams();
	private HttpUtils http=new HttpUtils();
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_mansinfo);
			// Injection must come before initData, because initData writes to tv_title, btn_more,
			// photo and the other injected views.
			ViewUtils.inject(this);
			initData();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The bottom buttons are bound here through the cusview field that injection filled.
		initBottomClickListener(); //初始化底部监听
	}
	
	
	/*
	 * 初始化底部监听
	 */
	private void initBottomClickListener() {
		// Each bottom button goes through removeCustomView, so opening a section also closes this
		// screen.
		cusview.btn6.setOnClickListener(new View.OnClickListener(){ //底部来天办
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
			
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener(){ //底部本日新
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener(){ //底部市区购
			@Override
			public void onClick(View v) {
				removeCustomView(CitySearchActivity.class);
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener(){ //底部吃喝玩
			@Override
			public void onClick(View v) {
				removeCustomView(Group2Activity.class);
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener(){ //底部发现
			@Override
			public void onClick(View v) {
				removeCustomView(FindActivity.class);
			}
		});
	}
	
	/**
	 * 从此界面跳转到其它activity
	 * @param cls
	 */
	private void removeCustomView(Class<?> cls){
		// Finishing right after starting means Back from the new screen does not return here.
		startActivity(new Intent(MansInfoActivity.this, cls));
		MansInfoActivity.this.finish();
	}

	
	private void initData(){
		mContext=this;
		
		// The application object supplies the shared activity list, the shared bitmap loader and
		// the SearchFriend to display.
		app=(QuadatorApplication)getApplication();
		app.activitys.add(this);
		bitmap=app.bitmap;
		
		sp= getSharedPreferences("usermsg",Context.MODE_PRIVATE);
		uid=sp.getInt("dzuserid",0);
		
		tv_title.setText("好友信息");
		btn_more.setGravity(Gravity.CENTER);
		btn_more.setBackgroundResource(R.drawable.main_table_more);
		
		searchFriend=app.getSearchFriend();
	    // With no SearchFriend, the title and send button stay, but no photo or details appear,
	    // and a send click only prompts to log in.
	    if(searchFriend!=null){
	    	status=searchFriend.getStatus();
	    	// Status 1 marks an existing friend, so the send button is hidden and the note field
	    	// is prefilled with a notice.
	    	if(status==1){
	    		btn_more.setVisibility(View.INVISIBLE);
	    		edt_note.setText("该用户已经是您的好友");
	    	}
	    	// For uid 42 this loads QuadatorConstant.photo + "?size=big&uid=42".
	    	bitmap.display(photo, QuadatorConstant.photo+"?size=big"+"&uid="+searchFriend.getUid());
	    	
	    	// Gender "1" shows 女. Any other value, null included, shows 男, because equals is
	    	// called on the literal.
	    	if("1".equals(searchFriend.getGender())){
	    		gender="女";
	    	}else{
	    		gender="男";
	    	}
	    	
	    	// Fields are joined as returned, so a getter that returns null shows up as the text
	    	// "null".
	    	tv_message.setText("用户名:"+searchFriend.getUsername()+"\n"+
	    			"性别:"+gender+"\n"+
	    			"生肖:"+searchFriend.getZodiac()+"\n"+
	    			"星座:"+searchFriend.getConstellation()+"\n"+
	    			"居住城市:"+searchFriend.getResidecity()+"\n"+
	    			"邮箱:"+searchFriend.getEmail()+"\n"+
	    			"职业:"+searchFriend.getOccupation()+"\n"+
	    			"交友类型:"+searchFriend.getLookingfor()+"\n"+
	    			"QQ:"+searchFriend.getQq()+"\n"+
	    			"自我介绍:"+searchFriend.getBio()+"\n");
		    	
	    }
	}

	@OnClick({R.id.main_top_left,R.id.main_top_right})
	public void onClick(View v){
		switch(v.getId()){
		case R.id.main_top_left:
			this.finish();
			break;
		case R.id.main_top_right:
			// The note is read at click time, so the latest edit is the one sent.
			str_note=edt_note.getText().toString();
			// Either a missing SearchFriend or the default uid 0 shows the login prompt instead of
			// sending.
			if(searchFriend==null||uid==0){
	    		Toast.makeText(mContext, "请登录",Toast.LENGTH_SHORT).show();
	    	}else{
	    		httpRequest();
	    	}
			break;
		}
	}
	
	//发送添加好友请求
	private void httpRequest(){
		try{
			params.addBodyParameter("uid", uid+"");
			// The target user is named by username here, not by the uid used to load the photo.
			params.addBodyParameter("username", searchFriend.getUsername());
			params.addBodyParameter("note", str_note);
			// The send is asynchronous: the callbacks below run later and only show toasts, so the
			// screen itself does not change.
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.applyFriend, params, new RequestCallBack<String>(){
				
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
				}
		
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo){
					try {
						JSONObject jsonObj=new JSONObject(responseInfo.result);
						// getString throws JSONException when the body is not JSON or lacks
						// "result", which leads to the generic failure toast.
						String result=jsonObj.getString("result");
						if("failed".equals(result)){
							Toast.makeText(mContext, "申请失败", Toast.LENGTH_SHORT).show();
						}
						else{
							// Any result other than "failed" shows the server's "data" string; for
							// example, a reply whose result is "ok" toasts its data text.
							String data=jsonObj.getString("data");
							Toast.makeText(mContext, data, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // StatService.onResume and onPause are called in the matching lifecycle methods, so each
        // visit is recorded as a start paired with an end.
        StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    StatService.onPause(this);    
	}
	
}
