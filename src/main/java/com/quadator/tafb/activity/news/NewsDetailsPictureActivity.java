/*
 * Shows a news item's picture gallery. onCreate binds the views, reads the topicid and contentid
 * extras, then POSTs contentid to the picture endpoint, and onResume sends the same request again.
 * When the reply's result is not "failed", it is parsed into getPictures, which the click handler,
 * the pager adapter and the page listener all read. The click handler guards against it still
 * being null. initPictures builds one page per picture and attaches them to the ViewPager.
 * Changing page updates the counter and caption, and long-pressing an image offers to save it to
 * external storage.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.news.GetNewsPictures;
import com.quadator.tafb.po.news.Pictures;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.ShowPopup;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewsDetailsPictureActivity extends Activity{

	/**
	 * These view fields are filled by ViewUtils.inject in onCreate and stay null before that call.
	 */
	@ViewInject(R.id.newsdetails_pictures_viewpager)
	ViewPager viewpager;
	
	@ViewInject(R.id.newsdetails_picture_line)
	LinearLayout line;
	
	@ViewInject(R.id.newsdetails_pictures_tv_content)
	TextView  tv_content;
	
	@ViewInject(R.id.main_top_left)
	ImageView btn_left;
	
	@ViewInject(R.id.newsdetails_btn_back)
	Button back;
	@ViewInject(R.id.newsdetails_btn_comment)
	Button comment;
	@ViewInject(R.id.newsdetails_btn_collect)
	Button collect;
	@ViewInject(R.id.newsdetails_btn_share)
	Button share;
	
	@ViewInject(R.id.newsdetails_pictures_tv_title)
	TextView tv_newstitle;
	
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.newsdetails_pictures_tv_number)
	TextView  tv_number;
	
	@ViewInject(R.id.newsdetails_btn_liuyan)
    Button liuyan;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	
	/**
	 * Holds one inflated page per entry of pictureList, matched by index, and is rebuilt on every
	 * successful load.
	 */
	private ArrayList<View> viewList;
	private List<Pictures> pictureList;
	
	private BitmapUtils bitmap;
	/**
	 * Stays null until the first successful response, and every use below depends on it being set.
	 */
	private GetNewsPictures getPictures;
	
	/**
	 * Both ids come from the launching intent, and Bundle.getInt gives 0 for a missing key;
	 * contentid is sent to the server, topicid goes to the comment screens and to collecting.
	 */
	private int contentid;
	private int topicid;
	
	private QuadatorApplication app;
	/**
	 * Created once on the first load and reused on later reloads, so only one badge is attached to
	 * the message button.
	 */
	public BadgeView badgeview;
	private String newsurl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsdetailspicture);
		// Must run before any view field is used, since it is what assigns them.
		ViewUtils.inject(this);	
		
		app = (QuadatorApplication) getApplication();
		// Uses the application's shared BitmapUtils instead of creating a new one per screen.
		bitmap = app.bitmap;
		// initData must come first because initHttp sends contentid.
		initData();		
		initHttp();		
	}
	
	private void initData() {
		Intent i = getIntent();
		if(i!=null){
			Bundle bundle = i.getExtras();
			if(bundle!=null){
				topicid = bundle.getInt("topicid");
				contentid = bundle.getInt("contentid");
			}
		}
	}
	
	/**
	 * Handles the five bottom buttons through xUtils click injection.
	 */
	@OnClick({R.id.newsdetails_btn_back,R.id.newsdetails_btn_comment,
		R.id.newsdetails_btn_liuyan,R.id.newsdetails_btn_collect,
		R.id.newsdetails_btn_share})
	public void onClick(View v){
		if(getPictures == null){
			// data not loaded yet; only the back button works
			if(v.getId() == R.id.newsdetails_btn_back){
				finish();
			}
			return;
		}
		// A fresh popup helper is built on each click and given the comment flag, the page url and
		// the title.
		ShowPopup sp = new ShowPopup(NewsDetailsPictureActivity.this);
		// An allowcomment value of 1 enables commenting; any other value disables it.
		sp.isEdit = getPictures.getData().getAllowcomment() == 1;
		sp.setUrl(newsurl);
		sp.setTitle(getPictures.getData().getTitle());
		switch (v.getId()) {
		case R.id.newsdetails_btn_back:
			finish();
			break;
		case R.id.newsdetails_btn_comment:
			if(sp.isEdit){
				Intent i = new Intent();
				// The comment screen is opened with way set to 1 and the current topic.
				i.putExtra("way", 1);
				i.putExtra("topicid", topicid);
				i.setClass(NewsDetailsPictureActivity.this, NewsCommentActivity.class);
				startActivity(i);
			}else{
				Toast.makeText(NewsDetailsPictureActivity.this, "暂时不能评论", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.newsdetails_btn_liuyan:
			Intent intent = new Intent();			
			intent.putExtra("topicid", topicid);			
			intent.setClass(NewsDetailsPictureActivity.this, CommentsActivity.class);
			startActivity(intent);
			break;
		case R.id.newsdetails_btn_collect:
		    // A user id of 0 counts as not logged in, so the user is sent to the login screen
		    // instead of collecting.
		    if(sp.getCtuserid()!=0){				 
				 sp.collectHttp(1,topicid,contentid);
			 }else{
				Toast.makeText(NewsDetailsPictureActivity.this, "请登陆!", Toast.LENGTH_LONG).show();
    			startActivity(new Intent(NewsDetailsPictureActivity.this, LoginActivity.class));
			}
			break;
		case R.id.newsdetails_btn_share:
			sp.onekeyshare();
			break;
		}
	}		

	/**
	 * 显示各种评论、分享、收藏界面
	 * */
	private void showPopup(int x, int y) {
		View layout = this.findViewById(R.id.layout_newsdetailspicture);
		 ShowPopup sp = new ShowPopup(NewsDetailsPictureActivity.this);
		 sp.isEdit = getPictures.getData().getAllowcomment() == 1;
		 // The share text is the title and the url joined by one space.
		 sp.setUrl(String.format("%s %s", getPictures.getData().getTitle(), newsurl));
		 sp.showPopup(x, y, 0, 0, layout, topicid, 1, contentid);
	}
	
	
	private void initHttp(){
		RequestParams params = new RequestParams();		
		// The id is sent as text; if the extra was missing it is sent as 0.
		params.addBodyParameter("contentid", contentid+"");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPicture, params,
				new RequestCallBack<String>(){

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NewsDetailsPictureActivity.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try{
							JSONObject json = new JSONObject(responseInfo.result);
							// A reply without a result key throws here and is caught below, so the
							// screen is left unchanged.
							String result = json.getString("result");							
							if("failed".equals(result)){
								Toast.makeText(NewsDetailsPictureActivity.this, R.string.error_load, Toast.LENGTH_SHORT).show();
							}else{
								// Any result other than "failed" is parsed as a full picture
								// response.
								getPictures = GsonUtil.GsonToObject(responseInfo.result, GetNewsPictures.class);								
								newsurl = getPictures.getData().getUrl();
								
								// The number of responses drives the badge on the message button.
								int count = getPictures.getData().getResponses();
								// One badge is attached to the message button on the first load; a
								// count of 0 hides it instead of showing "0".
								if (badgeview == null) {
									badgeview = new BadgeView(NewsDetailsPictureActivity.this, liuyan);
									badgeview.setBadgeMargin(0, 0);
								}
								if (count != 0) {
									badgeview.setText(count + "");
									badgeview.show();
								} else
									badgeview.hide();
								
								tv_newstitle.setText(getPictures.getData().getTitle());//获取新闻标题
								pictureList = getPictures.getData().getPicture();//得到图片链接 数组								
								// Called only after pictureList is assigned, because the pages are
								// built from it.
								initPictures();
							}							
						}catch(Exception e){
							
						}						
					}
			
		});
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts the download.
	 */
	protected void dialog_down(final String imgURL) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("保存图片");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downImage(imgURL);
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
	
	private void downImage(String imgURL) {
	    // The file name is the current time in milliseconds, so a value of 12345 gives
	    // /0538/download/12345.jpg under the external storage root.
	    String imageFile="/0538/download/"+System.currentTimeMillis()+".jpg";
	    HttpUtils httpUtils = new HttpUtils();	    
	    httpUtils.download(imgURL, Environment.getExternalStorageDirectory()+imageFile, true, new RequestCallBack<File>() {
	      @Override
	      public void onSuccess(ResponseInfo<File> fileResponseInfo) {
	        try {	          
	          // Sends a media-mounted broadcast for the storage root, which prompts a media rescan
	          // so the saved image can show up; any exception from the broadcast is swallowed and
	          // success is still reported.
	          Intent localIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
	          localIntent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
	          sendBroadcast(localIntent);
	        } catch (Exception localException) {
	        }
	        BaseHelper.shortToast(getApplicationContext(), "保存成功");
	      }
	      @Override
	      public void onFailure(HttpException e, String s) {
	      	BaseHelper.shortToast(getApplicationContext(), "下载失败");
	      }
	    });
	  }
	
	private void initPictures(){
		// The counter's total comes from the server's total field, not from pictureList's size.
		tv_number.setText("1/"+getPictures.getData().getTotal());
		// Skips the caption when there are no pictures, which avoids reading index 0 of an empty
		// list.
		if(pictureList.size()>0){
			tv_content.setText(pictureList.get(0).getNote());
		}
		LayoutInflater inflater = getLayoutInflater();
		viewList = new ArrayList<View>();		
		// One page per picture keeps pager positions aligned with pictureList indexes.
		for(int i=0;i<pictureList.size();i++){
			viewList.add(inflater.inflate(R.layout.layout_newsdetail_picitem,null));
		}
		
		viewpager.setAdapter(new MyPagerAdapter());		
		viewpager.setOnPageChangeListener(new MyListener());
		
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
		
		// Reloads the data on every resume, so the badge count and the gallery refresh after
		// returning from the comment screens.
		initHttp();
	}
	
	private class MyPagerAdapter extends PagerAdapter{		

		@Override
		public int getCount() {
			// The page count is the size of viewList, which equals the number of pictures.
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so a page and its key are compared by
			// identity.
			return view==object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView(viewList.get(position));
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}
		//注册监听事件
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager)container).addView(viewList.get(position));
			// Each page is retained in viewList and may be set up again, so the listener and the
			// image load are redone every time the page is instantiated.
			ImageView img = (ImageView) viewList.get(position).findViewById(R.id.newsdeteil_pictures_img);		
			
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The full image address is the base from QuadatorConstant.img followed by the
			// picture's relative path.
			final String imgURL = QuadatorConstant.img+pictureList.get(position).getImage() ;
			img.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					dialog_down(imgURL);					
					// Returning true consumes the long press so it does not also act as a click.
					return true;
				}
			});
			bitmap.display(img, imgURL);
			viewList.get(position).findViewById(R.id.newsdeteil_pictures_layout).setVisibility(View.INVISIBLE);
			return viewList.get(position);
		}
		
	}
	
	private class MyListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int status) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
             // Positions start at 0, so position 1 shows "2/" followed by the total.
             tv_number.setText((position+1)+"/"+getPictures.getData().getTotal());
             // The caption comes from the same index in pictureList, which matches because pages
             // were built one per picture.
             tv_content.setText(pictureList.get(position).getNote());
			
		}
		
	}
}
