/*
 * A search screen: the user types a keyword, picks a search way in a popup, and sees paged results
 * from either a news search or a forum search in one pull-to-refresh list. The chosen way lives in
 * the static ShowPopup.way. The click handler, onRefresh, onLoadMore and the adapter all read it
 * each time they run. searchData posts the keyword and page, then replaces or appends the matching
 * list and hands it to the adapter. currPage is shared state: a new search or refresh sets it to
 * 1, load more raises it first, and failed or empty loads lower it again, clamped at 1.
 */
package com.quadator.tafb.activity.slide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.bbs.BBSDetailsActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsDetailsArticleActivity;
import com.quadator.tafb.activity.news.NewsDetailsPictureActivity;
import com.quadator.tafb.activity.news.NewsDetailsSpecialActivity;
import com.quadator.tafb.activity.news.NewsDetailsVideoActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.bbs.BBSListItem;
import com.quadator.tafb.po.bbs.GetBBSList;
import com.quadator.tafb.po.news.GetNewsListitem;
import com.quadator.tafb.po.news.NewsListitem;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.ShowPopup;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so the list's pull-down and pull-up gestures call onRefresh and
 * onLoadMore on this activity.
 */
public class SearchActivity extends Activity implements XListView.IXListViewListener{
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	
	/**
	 * The index layout and the result list are shown one at a time: a search hides the index and
	 * shows the list, and the top-right button does the reverse.
	 */
	@ViewInject(R.id.search_index)
	RelativeLayout layout_index;
	@ViewInject(R.id.search_edt_text)
	EditText edt_text;
	@ViewInject(R.id.search_btn_go)
	Button btn_go;
	
	@ViewInject(R.id.search_main)
	LinearLayout layout_main;
	@ViewInject(R.id.search_line)
	LinearLayout layout_line;
	@ViewInject(R.id.search_btn_search)
	Button btn_search;
	
	@ViewInject(R.id.search_listview)
	XListView listView;
	
	/**
	 * Created once in initData and reused for every search; only its list references change.
	 */
	private ListAdapter adapter;
	private Context mContext;
	private Intent i = new Intent();
	
	/**
	 * These two lists are the ones load more appends to. The adapter is given the same references,
	 * so after addAll, notifyDataSetChanged shows the new rows.
	 */
	private List<NewsListitem> newslist;
	private List<BBSListItem> bbslist;
	/**
	 * Shared image loader taken from the application; it loads row thumbnails and is paused by the
	 * list's scroll listener.
	 */
	private BitmapUtils bitmap;
	private QuadatorApplication app;
	/**
	 * One-based page number sent as currPage with each request.
	 */
	private int currPage = 1;
	
	/**
	 * The last submitted text, not the live edit box. Refresh and load more reuse it, and forum
	 * rows pass it on as the "name" extra.
	 */
	private String keywords;	//关键字
	
	/**
	 * These are the row view types used by getItemViewType and getView. Forum rows are all of type
	 * 0; in the news way any other value, including 0, binds nothing.
	 */
	final int SPECIAL = 4;
	final int VIDEO = 3;
	final int PICTURE = 2;
	final int ARTICLE = 1;
	
	/**
	 * setContentView must come before ViewUtils.inject so the injected ids exist, and inject must
	 * come before initData and initBottomClickListener, which use the injected views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		ViewUtils.inject(this);
		mContext = this;
		
		initData();
		initBottomClickListener();
	}
	//初始化底部按钮点击事件
	private void initBottomClickListener(){
		// Each wired bottom-bar button opens one of the main screens through removeCustomView.
		cusview.btn6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);
			}
		});
		cusview.btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(CitySearchActivity.class);
			}
		});
		cusview.btn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(Group2Activity.class);
			}
		});
		cusview.btn5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(FindActivity.class);
				
			}
		});
	}
	/**
	 * Starts the target screen and finishes this one, so pressing back there does not return to
	 * the search.
	 */
	private void removeCustomView(Class cla){
		startActivity(new Intent(this, cla));
		SearchActivity.this.finish();
	}
	//初始化数据
	private void initData(){
		// Registers this activity in the application's activitys list and borrows its shared
		// BitmapUtils.
		app = (QuadatorApplication)getApplication();
		app.activitys.add(this);
		bitmap = app.bitmap;
		
		tv_title.setText("搜索");
		// Both pull directions are enabled, and the gestures are routed to this activity's
		// onRefresh and onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setDivider(null);
		listView.setXListViewListener(this);
		// With these xUtils arguments, image loading keeps running during a plain scroll and
		// pauses only during a fling.
		listView.setOnScrollListener(new PauseOnScrollListener(bitmap, false, true));

		btn_more.setVisibility(View.INVISIBLE);
		
		// Until setNews or setBBS is called, the adapter's lists are null and getCount reports 0
		// rows.
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		
	}
	/**
	 * 点击事件
	 */
	@OnClick({R.id.main_top_left,R.id.main_top_right,R.id.search_btn_go,R.id.search_btn_search})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.main_top_left:
			SearchActivity.this.finish();
			break;
		case R.id.main_top_right:
			// Goes back to the index view; the loaded lists stay in place and reappear on the next
			// search.
			layout_index.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case R.id.search_btn_go:
			// The way chooser opens under the divider line, as the other screens place their popups.
			int[] location = new int[2];
			layout_line.getLocationOnScreen(location);
			new ShowPopup(mContext).showSearchWay(layout_main, btn_go.getLeft(), location[1], btn_go);
			break;
		case R.id.search_btn_search:
			// Only the exact empty string is refused; text made of spaces is sent as it is.
			keywords = edt_text.getText().toString();
			if("".equals(keywords)){
				Toast.makeText(mContext, "请输入关键字", Toast.LENGTH_SHORT).show();
			}else{
				// Resetting to page 1 together with isFirst=true makes the response replace the
				// old list rather than extend it.
				currPage = 1;
				// The search, pull to refresh, load more and the adapter all use the chosen
				// ShowPopup.way, so the rows come from the list that was searched.
				searchData(ShowPopup.way,true);
				layout_index.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	//搜索
	private void searchData(final int way,final boolean isFirst){
		// Way 0 posts to the site-wide search address and way 1 to the forum search address.
		String url = "";
		//0表示总站搜索，1表示论坛搜索
		if(way==0){
			url=QuadatorConstant.searchByTitleCmsTop;
		}else if(way==1){
			url=QuadatorConstant.searchByTitleDiscuz	;
		}
		// Sends title, currPage and a fixed pageSize of 20 as POST body fields. For example, after
		// a search and three load-mores the request carries currPage=4.
		RequestParams params = new RequestParams();
		params.addBodyParameter("title", keywords);
		params.addBodyParameter("currPage", String.valueOf(currPage));
		params.addBodyParameter("pageSize", "20");
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException err, String msg) {
				// Both indicators are stopped whatever started the request, so neither spinner is
				// left running.
				listView.stopRefresh();
				listView.stopLoadMore();
				// Only load more raised currPage before sending, so only it is undone. For
				// example, a failed request for page 3 puts currPage back to 2, and the next pull
				// asks for 3 again.
				if(!isFirst){
					currPage--;
					if(currPage<=0){
						currPage = 1;
					}
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The indicators are stopped before parsing, so a JSONException below still
					// clears them.
					listView.stopRefresh();
					listView.stopLoadMore();
					JSONObject jsonobj = new JSONObject(responseInfo.result);
					// getString throws JSONException when the "result" key is absent; the catch
					// below then shows the error_transform toast.
					String result = jsonobj.getString("result");
					
					if("failed".equals(result)){
						Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
						// A refused load more is undone as onFailure does.
						if(!isFirst){
							currPage--;
							if(currPage<=0){
								currPage = 1;
							}
						}
					}else{
						// way is the value captured when the request was sent, so the response
						// fills the list for the way that was searched.
						if(way==0){
							if(isFirst){
								// A first page replaces the list reference outright; if the
								// response has no data, newslist becomes null and later appends
								// are skipped until a new first page arrives.
								GetNewsListitem getnewslist = GsonUtil.GsonToObject(responseInfo.result, GetNewsListitem.class);
								newslist = getnewslist.getData();
							}else{
								GetNewsListitem getMorenews = GsonUtil.GsonToObject(responseInfo.result, GetNewsListitem.class);
								// Items are appended only when both the stored list and the new
								// page exist.
								if(getMorenews.getData()!=null&&newslist!=null){
									newslist.addAll(getMorenews.getData());
								}
								// An empty or missing page means there is no next page. For
								// example, an empty page 5 sets currPage back to 4, so the next
								// load more asks for 5 again.
								if(getMorenews.getData()==null||getMorenews.getData().size()==0){
									currPage--;
									if(currPage<=0){
										currPage = 1;
									}
								}
							}
							// The adapter gets the same list object the activity appends to.
							adapter.setNews(newslist);
							adapter.notifyDataSetChanged();
						}else if(way==1){
							if(isFirst){
								// Forum results are parsed into GetBBSList the same way the news
								// branch parses GetNewsListitem.
								GetBBSList getList = GsonUtil.GsonToObject(responseInfo.result, GetBBSList.class);
								bbslist = getList.getData();
							}else{
								GetBBSList getMore = GsonUtil.GsonToObject(responseInfo.result, GetBBSList.class);
								if(getMore.getData()!=null&&bbslist!=null){
									bbslist.addAll(getMore.getData());
								}
								// Same rollback rule as the news branch: an empty or missing forum
								// page keeps currPage from advancing.
								if(getMore.getData()==null||getMore.getData().size()==0){
									currPage--;
									if(currPage<=0){
										currPage = 1;
									}
								}
							}
							adapter.setBBS(bbslist);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	@Override
	public void onRefresh() {
		currPage = 1;
		searchData(ShowPopup.way,true);
	}
	@Override
	public void onLoadMore() {
		currPage++;
		searchData(ShowPopup.way,false);
	}
	/**
	 * 列表适配器
	 */
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		List<BBSListItem> bbslist;
		public void setBBS(List<BBSListItem> list){
			this.bbslist = list;
		}
		
		List<NewsListitem> newslist;
		public void setNews(List<NewsListitem> list){
			this.newslist = list;
		}
		
		@Override
		public int getCount() {
			// Way 1 counts forum rows and way 0 counts news rows; any other way, or a null list,
			// gives 0.
			if(ShowPopup.way==1&&bbslist!=null){
				return bbslist.size();
			}else if(ShowPopup.way == 0&&newslist!=null){
				return newslist.size();
			}else{
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		public int getItemViewType(int position){
			// All forum rows share type 0, so a recycled forum row always carries a BBSHolder tag.
			if(ShowPopup.way==1){
				return 0;
			}
			try {
				// The row type comes from comparing the item name with localized string resources.
				// Any other name, null too, is shown as an article; a null item or an index out of
				// range falls through to 0.
				if(getString(R.string.news_class_pictures).equals(newslist.get(position).getName())){
					return PICTURE;
				}else if(getString(R.string.news_class_article).equals(newslist.get(position).getName())){
					return ARTICLE;
				}else if(getString(R.string.news_class_video).equals(newslist.get(position).getName())){
					return VIDEO;
				}else if(getString(R.string.news_class_special).equals(newslist.get(position).getName())){
					return SPECIAL;
				}
				return ARTICLE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		@Override
		public int getViewTypeCount(){
			return 5;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				if(ShowPopup.way==1){
					BBSHolder holder;
					// New rows are inflated with no parent, and their views are cached in a holder
					// tag, so findViewById runs only when a row is created.
					if(convertView==null){
						convertView = mInflater.inflate(R.layout.bbs_list_item, null);
						holder = new BBSHolder();
		        		holder.subject = (TextView)convertView.findViewById(R.id.bbs_list_subject);
		        		holder.author = (TextView)convertView.findViewById(R.id.bbs_list_author);
		        		holder.time = (TextView)convertView.findViewById(R.id.bbs_list_time);
		        		holder.number = (TextView)convertView.findViewById(R.id.bbs_list_number);
		        		holder.img_reply = (ImageView)convertView.findViewById(R.id.bbs_img_reply);
		        		convertView.setTag(holder);
					}else{
						holder = (BBSHolder)convertView.getTag();
					}
					holder.subject.setText(bbslist.get(position).getSubject());
	        		holder.author.setText(bbslist.get(position).getAuthor());
	        		// The dateline value is shown as it is, turned into text by String.valueOf.
	        		holder.time.setText(String.valueOf(bbslist.get(position).getDateline()));
	        		// Zero replies selects the reply2 drawable; any other count selects reply1.
	        		if(bbslist.get(position).getReplies()==0){
	        			holder.img_reply.setBackgroundResource(R.drawable.bbs_text_reply2);
	        		}else{
	        			holder.img_reply.setBackgroundResource(R.drawable.bbs_text_reply1);
	        		}
	        		holder.number.setText(String.valueOf(bbslist.get(position).getReplies()));
	        		// The listener is set again on every bind so it uses this row's position. The
	        		// values are read from bbslist at click time.
	        		convertView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("mtid", bbslist.get(position).getMtid());
							intent.putExtra("title", bbslist.get(position).getSubject());
							intent.putExtra("author", bbslist.get(position).getAuthor());
							intent.putExtra("time", bbslist.get(position).getDateline());
							intent.putExtra("name", keywords);
							intent.setClass(mContext, BBSDetailsActivity.class);
							startActivity(intent);
						}
					});
				}else if(ShowPopup.way==0){
					// The type chooses both the layout and the holder. ListView recycles views per
					// type, so a convertView passed in for a type carries that type's holder.
					final int type = getItemViewType(position);
					ArticleHolder articleholder = null;
					PictureHolder pictureHolder = null;
					VideoHolder videoHolder = null;
					SpecialHolder specialHolder = null;
					if(convertView==null){
						switch (type) {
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
							// Special rows use the video row layout; SpecialHolder adds the
							// video-id flag view on top of the same ids VideoHolder uses.
							convertView = mInflater.inflate(R.layout.news_list_video, null);
							specialHolder = new SpecialHolder();
							ViewUtils.inject(specialHolder, convertView);
							convertView.setTag(specialHolder);
							break;
						}
					}else{
						switch (type) {
						case ARTICLE:
							articleholder = (ArticleHolder)convertView.getTag();
							break;
						case PICTURE:
							pictureHolder = (PictureHolder)convertView.getTag();
							break;
						case VIDEO:
							videoHolder = (VideoHolder)convertView.getTag();
							break;
						case SPECIAL:
							specialHolder = (SpecialHolder)convertView.getTag();
							break;
						}
					}
					//-- 设置数据 --//
					switch (type) {
					case ARTICLE:	//文章
						articleholder.content.setText(newslist.get(position).getDescription());
						// Only an exact empty thumb hides the image. Otherwise the thumb path is
						// appended to QuadatorConstant.img and loaded through the shared
						// BitmapUtils.
						if(!"".equals(newslist.get(position).getThumb())){
							bitmap.display(articleholder.img, QuadatorConstant.img+newslist.get(position).getThumb());
						}else{
							articleholder.img.setVisibility(View.GONE);
						}
						articleholder.title.setText(newslist.get(position).getTitle());
						// The reply count is placed between the news_fragment_item_replies text
						// and a closing parenthesis.
						articleholder.number.setText(getString(R.string.news_fragment_item_replies)+newslist.get(position).getResponses()+")");
						articleholder.time.setText(newslist.get(position).getCreated());
						// Opens the article detail with contentid, topicid, description, thumb,
						// title and name read from the row at click time.
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("contentid", newslist.get(position).getContentid());
								intent.putExtra("topicid", newslist.get(position).getTopicid());
								intent.putExtra("description", newslist.get(position).getDescription());
								intent.putExtra("thumb", newslist.get(position).getThumb());
								intent.putExtra("title", newslist.get(position).getTitle());
								intent.putExtra("name", newslist.get(position).getName());
								intent.setClass(SearchActivity.this, NewsDetailsArticleActivity.class);
								startActivity(intent);
							}
						});
						break;
					case PICTURE:		//图片
						String description = newslist.get(position).getDescription();
						// For picture rows the description holds comma-separated image paths. The
						// loop fills at most three slots, because the break at i==2 stops after
						// the third. For example, "a,b,c,d" loads a, b and c, while "a" loads only
						// the first slot.
						String[] urls = description.split(",");
						View[] picsView = new View[]{pictureHolder.pics_img01,pictureHolder.pics_img02,pictureHolder.pics_img03};
						for(int i=0;i<urls.length;i++){
							bitmap.display(picsView[i], QuadatorConstant.img+urls[i]);
							if(i == 2){
								break;
							}
						}
						pictureHolder.pics_title.setText(newslist.get(position).getTitle());
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("contentid", newslist.get(position).getContentid());
								intent.putExtra("topicid", newslist.get(position).getTopicid());
								intent.putExtra("description", newslist.get(position).getDescription());
								intent.putExtra("thumb", newslist.get(position).getThumb());
								intent.putExtra("title", newslist.get(position).getTitle());
								intent.putExtra("name", newslist.get(position).getName());
								intent.setClass(SearchActivity.this, NewsDetailsPictureActivity.class);
								startActivity(intent);
							}
						});
						break;
					case VIDEO:		//视频
						videoHolder.content.setText(newslist.get(position).getDescription());
						if(!"".equals(newslist.get(position).getThumb())){
							bitmap.display(videoHolder.img, QuadatorConstant.img+newslist.get(position).getThumb());
						}else{
							videoHolder.img.setVisibility(View.GONE);
						}
						videoHolder.title.setText(newslist.get(position).getTitle());
						videoHolder.number.setText(getString(R.string.news_fragment_item_replies)+newslist.get(position).getResponses()+")");
						videoHolder.time.setText(newslist.get(position).getCreated());
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("contentid", newslist.get(position).getContentid());
								intent.putExtra("topicid", newslist.get(position).getTopicid());
								intent.putExtra("description", newslist.get(position).getDescription());
								intent.putExtra("thumb", newslist.get(position).getThumb());
								intent.putExtra("title", newslist.get(position).getTitle());
								intent.putExtra("name", newslist.get(position).getName());
								intent.setClass(SearchActivity.this, NewsDetailsVideoActivity.class);
								startActivity(intent);
							}
						});
						break;
					case SPECIAL:		//专题
						specialHolder.content.setText(newslist.get(position).getDescription());
						if(!"".equals(newslist.get(position).getThumb())){
							bitmap.display(specialHolder.img, QuadatorConstant.img+newslist.get(position).getThumb());
						}else{
							specialHolder.img.setVisibility(View.GONE);
						}
						// The flag view gets the img_special background, which marks the row as a
						// special topic.
						specialHolder.flag.setBackgroundResource(R.drawable.img_special);
						specialHolder.title.setText(newslist.get(position).getTitle());
						specialHolder.number.setText(getString(R.string.news_fragment_item_replies)+newslist.get(position).getResponses()+")");
						specialHolder.time.setText(newslist.get(position).getCreated());
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The special detail receives only contentid, thumb and title; the
								// other news detail screens get six extras.
								Intent intent = new Intent();
								intent.putExtra("contentid", newslist.get(position).getContentid());
								intent.putExtra("thumb", newslist.get(position).getThumb());
								intent.putExtra("title", newslist.get(position).getTitle());
								intent.setClass(SearchActivity.this, NewsDetailsSpecialActivity.class);
								startActivity(intent);
							}
						});
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Filled by findViewById in getView, unlike the annotated holders, which ViewUtils.inject
	 * fills.
	 */
	class BBSHolder{
		TextView subject;
        TextView author;
        TextView number;
        TextView time;
        ImageView img_reply;
	}
	class NewsHolder{
		@ViewInject(value=R.id.news_list_text)
		TextView content;
		@ViewInject(value=R.id.news_list_img)
		ImageView img;
		@ViewInject(value=R.id.news_list_title)
		TextView title;
		@ViewInject(value=R.id.news_list_comnumber)
		TextView number;
		@ViewInject(value=R.id.news_list_time)
		TextView time;
	}
	/**
	 * The three image slots take the first three comma-separated paths of the row's description.
	 */
	class PictureHolder{
		@ViewInject(value=R.id.news_list_pics_img01)
		ImageView pics_img01;
		@ViewInject(value=R.id.news_list_pics_img02)
		ImageView pics_img02;
		@ViewInject(value=R.id.news_list_pics_img03)
		ImageView pics_img03;
		@ViewInject(value=R.id.news_list_pics_title)
		TextView pics_title;
	}
	class VideoHolder{
		@ViewInject(value=R.id.news_videolist_text)
		TextView content;
		@ViewInject(value=R.id.news_videolist_img)
		ImageView img;
		@ViewInject(value=R.id.news_videolist_title)
		TextView title;
		@ViewInject(value=R.id.news_videolist_comnumber)
		TextView number;
		@ViewInject(value=R.id.news_videolist_time)
		TextView time;
	}
	/**
	 * Uses the same ids as VideoHolder plus the flag view, which matches the news_list_video
	 * layout inflated for special rows.
	 */
	class SpecialHolder{
		@ViewInject(value=R.id.news_videolist_text)
		TextView content;
		@ViewInject(value=R.id.video)
		ImageView flag;
		@ViewInject(value=R.id.news_videolist_img)
		ImageView img;
		@ViewInject(value=R.id.news_videolist_title)
		TextView title;
		@ViewInject(value=R.id.news_videolist_comnumber)
		TextView number;
		@ViewInject(value=R.id.news_videolist_time)
		TextView time;
	}
	class ArticleHolder{
		@ViewInject(value=R.id.news_list_text)
		TextView content;
		@ViewInject(value=R.id.news_list_img)
		ImageView img;
		@ViewInject(value=R.id.news_list_title)
		TextView title;
		@ViewInject(value=R.id.news_list_comnumber)
		TextView number;
		@ViewInject(value=R.id.news_list_time)
		TextView time;
	}
	/* ----- 百度统计 ----- */
	@Override
	protected void onPause() {
		// The onPause and onResume calls are paired so Baidu StatService can track the time spent
		// on this screen.
		super.onPause();
		StatService.onPause(SearchActivity.this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(SearchActivity.this);
	}
}
