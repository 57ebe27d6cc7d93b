/*
 * Shows one news topic: it posts the topic's contentid from the launching intent to the server and
 * draws the reply as a list. The reply holds groups, and each group is flattened into a title row
 * followed by its item rows. The activity's newsList is handed to the inner Adapter, which puts a
 * header image row at position 0, so every data row is read at position-1. Views are injected
 * first, then initData wires the list and reads the extras. initHttp runs from initData, from
 * pull-to-refresh and from every onResume. Tapping a row opens the detail screen for its kind, and
 * a row of the special kind reopens this screen with that row's id.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.news.GetSpecial;
import com.quadator.tafb.po.news.NewsListitem;
import com.quadator.tafb.po.news.SpecialItem;
import com.quadator.tafb.utils.DateUtils;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.RelativeDateFormat;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.xlistview.XListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class NewsDetailsSpecialActivity extends Activity implements XListView.IXListViewListener{

	/**
	 * These fields are filled by ViewUtils.inject in onCreate and stay null until then, so nothing
	 * may touch them earlier.
	 */
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.newsspecial_listview)
	XListView listView;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	
	/**
	 * contentid, thumb and title are read from the launch extras in initData. contentid is the key
	 * posted to the server, and thumb is the image path shown in the header row.
	 */
	private int contentid;
	private String thumb;
	private String title;
	
	private Intent i = new Intent();
	private RequestParams params = new RequestParams();
	private HttpUtils http = new HttpUtils();
	private Context mContext;
	private Adapter adapter;
	private List<NewsListitem> speciallist;
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	 /**
	  * View type ids returned by getItemViewType. They must stay within 0..5 because
	  * getViewTypeCount reports 6.
	  */
	 final int FATHER = 5;
	 final int SPECIAL = 4;
     final int VIDEO = 3;
     final int PICTURE = 2;
     final int ARTICLE = 1;
     final int SLIDER = 0;
	 private int currPage = 1;
	 /**
	  * Flattened rows built in onSuccess. The Adapter holds this same list after setList.
	  */
	 private List<NewsListitem> newsList = new ArrayList<NewsListitem>();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsspecial);
		// Injection must come before initData and initBottomClickListener, which both use the
		// injected views.
		ViewUtils.inject(this);
		initData();
		initBottomClickListener();
	}

	//点击底部控制条按钮后跳转到对应的功能页面
    private void removeCustomView(Class activityClass){
    	// The current screen is finished after the target starts, so bottom-bar switching leaves
    	// no copy of this screen behind.
    	startActivity(new Intent(this,activityClass));
		finish();
    }
    
    private void initBottomClickListener() {
	    //底部控制条按钮的点击事件：切换对应的功能页面
	    cusview.btn6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(HotMainActivity.class);
			}
		});
	    cusview.btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(NewsMainActivity.class);
			}
		});  
	    cusview.btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(CitySearchActivity.class);
			}
		});
	    cusview.btn4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(Group2Activity.class);
			}
		});
	    cusview.btn5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				removeCustomView(FindActivity.class);
			}
		});
	}
	
	private void initData() {
		app = (QuadatorApplication) getApplication();
		bitmap = app.bitmap;

		// Registered in the application's shared activity list; onDestroy removes it again.
		app.activitys.add(this);
		
		mContext = this;
		
		tv_title.setText("专题");
		
		btn_more.setVisibility(View.INVISIBLE);
		
		// Pull-up loading is switched off, which is why onLoadMore has an empty body; only
		// pull-down refresh reaches initHttp.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);	
    	listView.setDivider(null);
        listView.setXListViewListener(this);
        // Image loading in the shared BitmapUtils pauses while the list flings but not during a
        // normal scroll.
        listView.setOnScrollListener(new PauseOnScrollListener(bitmap, false, true));
		// The adapter is attached before any data arrives; its list is still null, so getCount
		// returns 1 and only the header row shows.
		adapter = new Adapter(mContext);
		listView.setAdapter(adapter);
		// initHttp runs here only when extras exist. onResume calls it regardless, and then
		// contentid keeps its default of 0.
		if(getIntent()!=null){
			Bundle bundle = getIntent().getExtras();
		    if(bundle!=null){
		    	contentid = bundle.getInt("contentid");
		    	thumb = bundle.getString("thumb");
		    	title = bundle.getString("title");		    
		        initHttp();
		    }
		}
	}
	@OnClick({R.id.main_top_left })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;

		default:
			break;
		}
	}
	
	private void initHttp() {
		try{
			// A fresh RequestParams on each call keeps body parameters from piling up across
			// refreshes and resumes.
			params = new RequestParams();
			params.addBodyParameter("contentid",contentid+"");
			// The topic id is sent as a string POST field; the two callbacks below handle the
			// reply.
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getSpecial, params,new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					try{
						// The refresh spinner is stopped on failure as well as success, or a
						// pull-down would keep spinning.
						listView.stopRefresh();
						Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();	
					}catch (Exception e) {
						e.printStackTrace();
					}
					}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try{

						JSONObject json = new JSONObject(responseInfo.result);
						String result = json.getString("result");
						// Only the exact string "failed" counts as an error; any other value of
						// "result" goes on to the full Gson parse of the same body.
						if (!"failed".equals(result)){
							GetSpecial getSpecial = GsonUtil.GsonToObject(responseInfo.result,GetSpecial.class);
							List<SpecialItem> special_list = getSpecial.getData();
							// The rows are cleared before rebuilding, so a refresh replaces the
							// list instead of appending to it.
							newsList.clear();
							for(SpecialItem spItem : special_list){
								NewsListitem father = new NewsListitem();
								father.setTitle(spItem.getTitle());
								// Layer 0 marks a group title row; getItemViewType turns it into
								// FATHER. For example, two groups of three items give eight rows:
								// title, 3 items, title, 3 items.
								father.setLayer(0);
								newsList.add(father);
								List<NewsListitem> item_list = spItem.getList();
								for (int i = 0;i<item_list.size();i++){
									NewsListitem child = item_list.get(i);
									// Children are the parsed objects themselves, marked layer 1
									// in place, so they are typed by name in getItemViewType.
									child.setLayer(1);
									newsList.add(child);
								}
							}
							// The adapter keeps this same list object rather than a copy, so later
							// changes to newsList show up after the next notify.
							adapter.setList(newsList);

							adapter.notifyDataSetChanged();
							listView.stopRefresh();
						}else{
							listView.stopRefresh();
							Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
							}

						}catch (Exception e) {
						}	
					}
			});	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// removeAll with a singleton drops every entry equal to this activity, even if it was
		// added more than once.
		app.activitys.removeAll(Collections.singleton(this));
	}



	/**
	 * Serves the header row plus the flattened rows, using one inflated layout and one holder
	 * class per view type.
	 */
	private class Adapter extends BaseAdapter{
		private LayoutInflater mInflater;
		/**
		 * This field hides the activity's newsList of the same name. It stays null until setList,
		 * and getCount checks for that.
		 */
		private List<NewsListitem> newsList;
		public Adapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
    	public void setList(List<NewsListitem> list){
    		this.newsList = list;
    	}

		@Override
		public int getCount() {
			// There is one extra row for the header image; with the eight rows above, the count is
			// 9.
			return newsList!=null?newsList.size()+1:1;
		}

		@Override
		public Object getItem(int position) {
			// Both branches yield the position itself, so no data object is returned from here.
			return position==0?0:position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position){
			// Position 0 is always the header slider, so data rows are read at position-1. Rows
			// whose layer is 0 are section headers; other rows are typed by matching their name
			// against the four category strings, and any unmatched name falls back to ARTICLE.
			return position == 0?SLIDER:(newsList.get(position-1).getLayer()==0?FATHER:(getString(R.string.news_class_pictures).equals(newsList.get(position-1).getName())?PICTURE:(getString(R.string.news_class_article).equals(newsList.get(position-1).getName())?ARTICLE:(getString(R.string.news_class_video).equals(newsList.get(position-1).getName())?VIDEO:(getString(R.string.news_class_special).equals(newsList.get(position-1).getName())?SPECIAL:ARTICLE)))));
		}
		@Override
		public int getViewTypeCount(){
			// Matches the six type ids, so ListView keeps a separate recycle pool per type and a
			// reused view's tag always fits the holder cast below.
			return 6;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SliderHolder sliderHolder;
			ArticleHolder articleholder;
			PictureHolder pictureHolder;
		    VideoHolder videoHolder;
		    SpecialHolder specialHolder;
		    FatherHolder fatherHolder;
			// The type is worked out once and drives both the inflate/reuse switch and the binding
			// switch.
			final int type = getItemViewType(position);
			if(convertView == null){
				articleholder = null;
				sliderHolder = null;
				pictureHolder = null;
				videoHolder = null;
				specialHolder = null;
				fatherHolder = null;
				switch(type){
				case SLIDER:
					// The header image row and group title rows share this layout; FATHER hides
					// its image later.
					convertView = mInflater.inflate(R.layout.newsspecial_top, null);
					sliderHolder = new SliderHolder();
					ViewUtils.inject(sliderHolder, convertView);
					convertView.setTag(sliderHolder);
					break;
				case ARTICLE:
					convertView = mInflater.inflate(R.layout.news_list_item, null);
					articleholder = new ArticleHolder();
					ViewUtils.inject(articleholder, convertView);
					convertView.setTag(articleholder);
					break;
				case PICTURE:
					convertView = mInflater.inflate(R.layout.news_list_pictures, null);
					pictureHolder = new PictureHolder();
					ViewUtils.inject(pictureHolder, convertView);
					convertView.setTag(pictureHolder);
					break;
				case VIDEO:
					convertView = mInflater.inflate(R.layout.news_list_video, null);
					videoHolder = new VideoHolder();
					ViewUtils.inject(videoHolder, convertView);
					convertView.setTag(videoHolder);
					break;
				case SPECIAL:
					convertView = mInflater.inflate(R.layout.news_list_video, null);
					specialHolder = new SpecialHolder();
					ViewUtils.inject(specialHolder, convertView);
					convertView.setTag(specialHolder);
					break;
				case FATHER:
					convertView = mInflater.inflate(R.layout.newsspecial_top, null);
					fatherHolder = new FatherHolder();
					ViewUtils.inject(fatherHolder, convertView);
					convertView.setTag(fatherHolder);
					break;
				}
			}else{
				articleholder = null;
				sliderHolder = null;
				pictureHolder = null;
				videoHolder = null;
				specialHolder = null;
				fatherHolder = null;
				// Reuse relies on ListView passing only a convertView of the same type, as
				// getViewTypeCount promises.
				switch(type){
				case SLIDER:
					sliderHolder = (SliderHolder) convertView.getTag();
					break;
				case ARTICLE:
					articleholder = (ArticleHolder) convertView.getTag();
					break;
				case PICTURE:
					pictureHolder = (PictureHolder) convertView.getTag();
					break;
				case VIDEO:
					videoHolder = (VideoHolder) convertView.getTag();
					break;
				case SPECIAL:
					specialHolder = (SpecialHolder) convertView.getTag();
					break;
				case FATHER:
					fatherHolder = (FatherHolder) convertView.getTag();
					break;
				}
			}
			
		    		switch(type){
		    		case SLIDER:
		    		// The header is the full screen width by one third of its height; a 1080×1920
		    		// display gives 1080×640.
		    		int height = getWindowManager().getDefaultDisplay().getHeight()/3;//新闻slider高度
					int width = getWindowManager().getDefaultDisplay().getWidth();//新闻slider宽度
					FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, height);
				    l.gravity=Gravity.CENTER;
				    sliderHolder.image.setLayoutParams(l);
		    		// The topic thumbnail from the launch extras is appended to the image base
		    		// path.
		    		bitmap.display(sliderHolder.image, QuadatorConstant.img + thumb);
		    		break;
		    		case ARTICLE:
		        	String content = newsList.get(position-1).getDescription();
		            articleholder.content.setText(content);
		            // An item with an empty thumb hides its image view; otherwise the image is
		            // loaded and shown again, since a recycled view may have been hidden.
		            if(!"".equals(newsList.get(position-1).getThumb())){
		            	bitmap.display(articleholder.img, QuadatorConstant.img + newsList.get(position-1).getThumb());
		            	articleholder.img.setVisibility(View.VISIBLE);
		            }else{
		        		articleholder.img.setVisibility(View.GONE);
		            }
		            articleholder.title.setText(newsList.get(position-1).getTitle());
		            // The number view shows a relative age built from the created string.
		            articleholder.number.setText(RelativeDateFormat.format(DateUtils.StringToDate(newsList.get(position-1).getCreated())));
		            // Characters 5–6 and 8–9 of the created string are joined with 月 and 日; for a
		            // yyyy-MM-dd string these are the month and day.
		            articleholder.time.setText(newsList.get(position-1).getCreated().substring(5, 7)+"月"+newsList.get(position-1).getCreated().substring(8, 10)+"日");
		            // A new listener is set on every bind, so it captures the position this
		            // recycled view now shows.
		            convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {	
							Intent intent = new Intent();
					    	intent.putExtra("contentid", newsList.get(position-1).getContentid());
					    	intent.putExtra("topicid", newsList.get(position-1).getTopicid());
					    	intent.putExtra("description", newsList.get(position-1).getDescription());
					    	intent.putExtra("thumb", newsList.get(position-1).getThumb());
					    	intent.putExtra("title", newsList.get(position-1).getTitle());
					    	intent.putExtra("name", newsList.get(position-1).getName());
							intent.setClass(mContext, NewsDetailsArticleActivity.class);
					        startActivity(intent);
						}
					});
	            	break;
		    		case PICTURE:
		    		String description = newsList.get(position-1).getDescription();
		    		// The description here holds comma-separated image paths rather than text.
		    		String[] urls = description.split(",");
		    		View[] picsView = new View[]{pictureHolder.pics_img01,pictureHolder.pics_img02,pictureHolder.pics_img03};
		    		for(int i=0;i<urls.length;i++){
		        		bitmap.display(picsView[i], QuadatorConstant.img+urls[i]);
		        		// The loop stops after index 2, so at most three images show even when
		        		// more paths are listed; with fewer paths, only that many views are
		        		// loaded.
		        		if(i==2){
		        			break;
		        		}
		    		}
		    		pictureHolder.pics_title.setText(newsList.get(position-1).getTitle());
		            convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {	
							Intent intent = new Intent();
					    	intent.putExtra("contentid", newsList.get(position-1).getContentid());
					    	intent.putExtra("topicid", newsList.get(position-1).getTopicid());
					    	intent.putExtra("description", newsList.get(position-1).getDescription());
					    	intent.putExtra("thumb", newsList.get(position-1).getThumb());
					    	intent.putExtra("title", newsList.get(position-1).getTitle());
					    	intent.putExtra("name", newsList.get(position-1).getName());
							intent.setClass(mContext, NewsDetailsPictureActivity.class);
					        startActivity(intent);
						}
					});
	            	break;
		    		case VIDEO:
		    			String videocontent = newsList.get(position-1).getDescription();
			            videoHolder.content.setText(videocontent);
			            if(!"".equals(newsList.get(position-1).getThumb())){
			            	bitmap.display(videoHolder.img, QuadatorConstant.img + newsList.get(position-1).getThumb());
			            	videoHolder.img.setVisibility(View.VISIBLE);
			            }else{
			            	videoHolder.img.setVisibility(View.GONE);
			            }
			            videoHolder.title.setText(newsList.get(position-1).getTitle());
			            videoHolder.number.setText(RelativeDateFormat.format(DateUtils.StringToDate(newsList.get(position-1).getCreated())));
			            videoHolder.time.setText(newsList.get(position-1).getCreated().substring(5, 7)+"月"+newsList.get(position-1).getCreated().substring(8, 10)+"日");
			            convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {	
								Intent intent = new Intent();
						    	intent.putExtra("contentid", newsList.get(position-1).getContentid());
						    	intent.putExtra("topicid", newsList.get(position-1).getTopicid());
						    	intent.putExtra("description", newsList.get(position-1).getDescription());
						    	intent.putExtra("thumb", newsList.get(position-1).getThumb());
						    	intent.putExtra("title", newsList.get(position-1).getTitle());
						    	intent.putExtra("name", newsList.get(position-1).getName());
								intent.setClass(mContext, NewsDetailsVideoActivity.class);
						        startActivity(intent);
							}
						});
		            	break;
		            	
		    		// The special kind reuses the video layout and holder fields, plus the extra
		    		// flag image.
		    		case SPECIAL:	
		    			String spcontent = newsList.get(position-1).getDescription();
			            specialHolder.content.setText(spcontent);
			            if(!"".equals(newsList.get(position-1).getThumb())){
			            	bitmap.display(specialHolder.img, QuadatorConstant.img + newsList.get(position-1).getThumb());
			            	specialHolder.img.setVisibility(View.VISIBLE);
			            }else{
			            	specialHolder.img.setVisibility(View.GONE);
			            }
			            // The flag image marks the row as a special rather than a video.
			            specialHolder.flag.setBackgroundResource(R.drawable.img_special);
			            specialHolder.title.setText(newsList.get(position-1).getTitle());
			            specialHolder.number.setText(RelativeDateFormat.format(DateUtils.StringToDate(newsList.get(position-1).getCreated())));
			            specialHolder.time.setText(newsList.get(position-1).getCreated().substring(5, 7)+"月"+newsList.get(position-1).getCreated().substring(8, 10)+"日");
			            convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {	
								Intent intent = new Intent();
								intent.putExtra("contentid", newsList.get(position-1).getContentid());
								intent.putExtra("thumb", newsList.get(position-1).getThumb());
								intent.putExtra("title", newsList.get(position-1).getTitle());
								// This same activity is started with the tapped row's id, thumb
								// and title, and it fetches that topic's list.
								intent.setClass(mContext, NewsDetailsSpecialActivity.class);
							    startActivity(intent);
								// The current topic screen is closed, so moving between specials
								// leaves a single copy on the back stack.
								finish();
							}
						});
		            	break;
		    		case FATHER:
		    			// Group title rows use the header layout but show only text, so its image
		    			// view is hidden.
		    			fatherHolder.image.setVisibility(View.GONE);
		    			fatherHolder.title.setText(newsList.get(position-1).getTitle());
		    			break;
		    		}

				return convertView;		
		}
	}
	class ArticleHolder{
		@ViewInject(R.id.news_list_text)
		TextView content;
		@ViewInject(R.id.news_list_title)
		TextView title;
		@ViewInject(R.id.news_list_img)
		ImageView img;
		@ViewInject(R.id.news_list_time)
		TextView time;
		@ViewInject(R.id.news_list_comnumber)
		TextView number;
	}
	
	class SliderHolder{
		@ViewInject(R.id.special_image)
		ImageView image;
		@ViewInject(R.id.specail_tv_father)
		TextView title;
	}
	
	class PictureHolder{
		@ViewInject(R.id.news_list_pics_title)
		TextView pics_title;
		@ViewInject(R.id.news_list_pics_img01)
		ImageView pics_img01;
		@ViewInject(R.id.news_list_pics_img02)
		ImageView pics_img02;
		@ViewInject(R.id.news_list_pics_img03)
		ImageView pics_img03;
	}
	class VideoHolder{
		@ViewInject(R.id.news_videolist_title)
		TextView title;
		@ViewInject(R.id.news_videolist_img)
		ImageView img;
		@ViewInject(R.id.news_videolist_time)
		TextView time;
		@ViewInject(R.id.news_videolist_comnumber)
		TextView number;
		@ViewInject(R.id.news_videolist_text)
		TextView content;
	}
	class SpecialHolder{
		@ViewInject(R.id.news_videolist_title)
		TextView title;
		@ViewInject(R.id.news_videolist_img)
		ImageView img;
		@ViewInject(R.id.news_videolist_time)
		TextView time;
		@ViewInject(R.id.news_videolist_comnumber)
		TextView number;
		@ViewInject(R.id.news_videolist_text)
		TextView content;
		@ViewInject(R.id.video)
		ImageView flag;
	}
	
	class FatherHolder{
		@ViewInject(R.id.special_image)
		ImageView image;
		@ViewInject(R.id.specail_tv_father)
		TextView title;
	}
	@Override
	public void onRefresh() {
		// A pull-down reloads the whole topic; onSuccess clears and rebuilds the rows.
		initHttp();
	}

	@Override
	public void onLoadMore() {
		
	}
	
	@Override 
	protected void onPause() {
	    super.onPause();
	    // StatService session tracking is paired with the call in onResume.
	    StatService.onPause(this);
	}
	
	@Override 
	protected void onResume() {
	    super.onResume();
	    StatService.onResume(this);
	    // The list is requested again on every return to the foreground, including right after
	    // onCreate.
	    initHttp();
	}
}
