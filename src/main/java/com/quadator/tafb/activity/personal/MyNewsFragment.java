/*
 * Lists the signed-in user's saved news items and lets the user remove them. initData reads
 * ctuserid from the "usermsg" preferences; when it is 0 it shows a toast and hands off to the
 * login screen without setting up the list. Otherwise it configures the pull-to-refresh XListView
 * and calls getCollect. getCollect POSTs the user id with type "0" and passes the parsed item list
 * to ListAdapter. ListAdapter picks one of three row layouts from each item's name. A long press
 * opens dialog_delete, and confirming calls deleteCollect, whose response replaces the list the
 * same way.
 */
package com.quadator.tafb.activity.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsDetailsArticleActivity;
import com.quadator.tafb.activity.news.NewsDetailsPictureActivity;
import com.quadator.tafb.activity.news.NewsDetailsVideoActivity;
import com.quadator.tafb.po.news.GetNewsListitem;
import com.quadator.tafb.po.news.NewsListitem;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNewsFragment extends Fragment implements XListView.IXListViewListener {

	@ViewInject(R.id.news_listView)
	XListView listView;
	private QuadatorApplication app;
	private SharedPreferences sp;
	private BitmapUtils bitmap;
	private ListAdapter adapter;
	/**
	 * These three holder fields are shared across all rows. getView sets the one for the current
	 * row type before binding, so each holder is only valid during that call.
	 */
	private PictureHolder pictureHolder;
	private ArticleHolder articleholder;
	private VideoHolder videoHolder;
	private int uid,ctuserid;
	/**
	 * This is a separate reference from ListAdapter's own list; the two are kept in step through
	 * setList after each response.
	 */
	private List<NewsListitem> newslist;
	/**
	 * The dialog is created in initData before the login check, so it exists whenever
	 * deleteCollect runs.
	 */
	private ProgressDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView = inflater.inflate(R.layout.news_fragment_item, container, false);
		ViewUtils.inject(this, contextView);
		
		app = (QuadatorApplication) getActivity().getApplication();
		bitmap = app.bitmap;
		
		initData();
		
		return contextView;
	}

	private void initData() {
		dialog = BaseHelper.showDialog(getActivity(), "请稍后...");
		sp = getActivity().getSharedPreferences("usermsg", getActivity().MODE_PRIVATE);
		ctuserid = sp.getInt("ctuserid", 0);
		if (ctuserid == 0) {
			Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
			BaseHelper.goLogin(getActivity());
		} else {
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(true);
			listView.setXListViewListener(this);
			listView.setDivider(null);
			listView.setDividerHeight(5);
			// The image loader is passed to the scroll listener so it can pause loading while the
			// list flings.
			listView.setOnScrollListener(new PauseOnScrollListener(bitmap, false,true));
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
			getCollect();
		}	
	}
	/**
	 * These three constants double as adapter view types, so they must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	final int VIDEO = 2;
	final int PICTURE = 1;
	final int ARTICLE = 0;
	
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<NewsListitem> newslist;
		private String imgUrl,content;
		
		public ListAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}
		
		public void setList(List<NewsListitem> newslist) {
			this.newslist = newslist;
		}
		
		@Override
		public int getCount() {
			// Until the first successful response sets the list, the row count is 0.
			return newslist != null ? newslist.size() : 0;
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
			// The row type comes from comparing the item's name with three string resources. A
			// name that matches none of them falls back to 0, which is the ARTICLE layout.
			return getString(R.string.news_class_pictures).equals(newslist.get(position).getName())?PICTURE:getString(R.string.news_class_article).equals(newslist.get(position).getName())?ARTICLE:getString(R.string.news_class_video).equals(newslist.get(position).getName())?VIDEO:0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = this.getItemViewType(position);
			// A recycled view from ListView always has the same view type, so the tag cast in the
			// else branch matches the holder class for that type.
			if(convertView == null){
				switch (type) {
				case PICTURE:
					convertView = mInflater.inflate(R.layout.news_list_pictures, null);
					pictureHolder = new PictureHolder();
					ViewUtils.inject(pictureHolder, convertView);
					convertView.setTag(pictureHolder);
					break;
				case ARTICLE:
					convertView = mInflater.inflate(R.layout.news_list_item, null);
					articleholder = new ArticleHolder();
					ViewUtils.inject(articleholder, convertView);
					convertView.setTag(articleholder);
					break;
				case VIDEO:
					convertView = mInflater.inflate(R.layout.news_list_video, null);
					videoHolder = new VideoHolder();
					ViewUtils.inject(videoHolder, convertView);
					convertView.setTag(videoHolder);
					break;
				default:
					break;
				}
			}else{
				switch (type) {
				case PICTURE:
					pictureHolder = (PictureHolder) convertView.getTag();
					break;
				case ARTICLE:
					articleholder = (ArticleHolder) convertView.getTag();
					break;
				case VIDEO:
					videoHolder = (VideoHolder) convertView.getTag();
					break;
				default:
					break;
				}
		
			}
			switch (type) {
			case PICTURE:
				// The description holds comma-separated image paths. Up to three of them are
				// loaded into the three image slots. For example, with five paths the loop fills
				// slots 0 to 2 and then the break at i == 2 stops it, while with one path only the
				// first slot is filled.
				String []urls = newslist.get(position).getDescription().split(",");
				View [] picsView = {pictureHolder.pics_img01,pictureHolder.pics_img02,pictureHolder.pics_img03};
				for(int i=0;i<urls.length;i++){
					bitmap.display(picsView[i], QuadatorConstant.img+urls[i]);
					if(i == 2)break;
				}
				pictureHolder.pics_title.setText(newslist.get(position).getTitle());
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("contentid", newslist.get(position).getContentid());
						intent.putExtra("topicid", newslist.get(position).getTopicid());
						intent.putExtra("description", newslist.get(position).getDescription());
						intent.putExtra("thumb", newslist.get(position).getThumb());
						intent.putExtra("title", newslist.get(position).getTitle());
						intent.putExtra("name", newslist.get(position).getName());
						intent.setClass(getActivity(), NewsDetailsPictureActivity.class);
						startActivity(intent);
					}
				});
				break;
			case ARTICLE:
				imgUrl = newslist.get(position).getThumb();
				// An empty thumb path loads the bundled default image instead of prefixing the
				// server image base.
				if(!"".equals(imgUrl)){
					bitmap.display(articleholder.img,QuadatorConstant.img+imgUrl);
				}else{
					bitmap.display(articleholder.img, "assets/image/default_img.jpg");
				}
				content = newslist.get(position).getDescription();
				// Only texts longer than 33 characters are cut, to their first 30 characters plus
				// "...". A 40-character description shows 30 characters and the ellipsis, while a
				// 33-character one is shown whole.
				if(content != null && content.toCharArray().length > 33){
					articleholder.content.setText(content.substring(0, 30)+"...");
				}else{
					articleholder.content.setText(content);
				}
				articleholder.title.setText(newslist.get(position).getTitle());		
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("contentid", newslist.get(position).getContentid());
						intent.putExtra("topicid", newslist.get(position).getTopicid());
						intent.putExtra("description", newslist.get(position).getDescription());
						intent.putExtra("thumb", newslist.get(position).getThumb());
						intent.putExtra("title", newslist.get(position).getTitle());		
						intent.setClass(getActivity(), NewsDetailsArticleActivity.class);
						startActivity(intent);
					}
				});
				break;
			case VIDEO:
				String videocontent = newslist.get(position).getDescription();
				if(videocontent != null && videocontent.toCharArray().length > 33){
					videoHolder.content.setText(videocontent.substring(0, 30)+"...");
				}else{
					videoHolder.content.setText(videocontent);
				}
				
				if(!"".equals(newslist.get(position).getThumb())){
					bitmap.display(videoHolder.img, QuadatorConstant.img+newslist.get(position).getThumb());
				}else{
					bitmap.display(videoHolder.img, "");
				}
				
				videoHolder.title.setText(newslist.get(position).getTitle());
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("contentid", newslist.get(position).getContentid());
						intent.putExtra("topicid", newslist.get(position).getTopicid());
						intent.putExtra("description", newslist.get(position).getDescription());
						intent.putExtra("thumb", newslist.get(position).getThumb());
						intent.putExtra("title", newslist.get(position).getTitle());	
						intent.putExtra("name", newslist.get(position).getName());	
						intent.setClass(getActivity(), NewsDetailsVideoActivity.class);
						startActivity(intent);
					}
				});
				break;
			default:
				break;
			}
			// Set on every row type. It passes the item's contentid, which deleteCollect sends as
			// "collectid".
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					dialog_delete(newslist.get(position).getContentid());
					return true;
				}
			});
			return convertView;
		}
	}

	/**
	 * Requests the saved items of type "0" for ctuserid. Both callbacks call stopRefresh so that
	 * the pull-to-refresh header is released whether the request succeeds or fails.
	 */
	private void getCollect() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", ctuserid+"");
		params.addBodyParameter("type", "0");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getCollectRecord,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						// Skips UI work once the fragment is no longer added, since the response
						// can arrive after the user has left.
						if(isAdded()){
							listView.stopRefresh();
							Toast.makeText(getActivity(), "网络错误",Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(isAdded()){
							listView.stopRefresh();
							try {
								JSONObject resultObj = new JSONObject(responseInfo.result);
								// If the body is not JSON or has no "result" key, getString throws
								// JSONException and the catch shows the same failure toast.
								String result = resultObj.getString("result");
								if("failed".equals(result)){
									Toast.makeText(getActivity(), "获取失败",Toast.LENGTH_SHORT).show();
								}else{
									// Any result other than "failed" is treated as success, and
									// the whole body is parsed again with Gson to read its data
									// list.
									GetNewsListitem getList = GsonUtil.GsonToObject(responseInfo.result, GetNewsListitem.class);
									newslist = getList.getData();
									adapter.setList(newslist);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "获取失败",Toast.LENGTH_SHORT).show();
							}
						}
					}
		});
	}

	/**
	 * Only the positive button goes on to the network delete; the negative button just closes the
	 * dialog.
	 */
	protected void dialog_delete(final int collectid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("删除收藏");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteCollect(collectid);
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

	protected void deleteCollect(int collectid) {
		// The progress dialog is shown here and dismissed in both callbacks, but only while the
		// fragment is still added.
		dialog.show();
		// The request carries the same uid and type as getCollect, plus the id of the item to
		// remove.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", ctuserid+"");
		params.addBodyParameter("collectid", collectid+"");
		params.addBodyParameter("type", "0");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.deleteCollect,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						if(isAdded()){
							Toast.makeText(getActivity(), "删除失败",Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(isAdded()){
							dialog.dismiss();
							try {
								JSONObject resultObj = new JSONObject(responseInfo.result);
								String result = resultObj.getString("result");
								if("failed".equals(result)){
									Toast.makeText(getActivity(), "删除失败",Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(getActivity(), "删除成功",Toast.LENGTH_SHORT).show();
									// On success the response body is parsed as a full list, and
									// that list replaces the displayed rows without a separate
									// getCollect call.
									GetNewsListitem getList = GsonUtil.GsonToObject(responseInfo.result, GetNewsListitem.class);
									newslist = getList.getData();
									adapter.setList(newslist);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "删除失败",Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		
	}

	@Override
	public void onRefresh() {
		getCollect();
	}

	@Override
	public void onLoadMore() {
		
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
	
	
	class ArticleHolder{
		@ViewInject(R.id.news_list_title)
		TextView title;
		@ViewInject(R.id.news_list_text)
		TextView content;
		@ViewInject(R.id.news_list_img)
		ImageView img;
		@ViewInject(R.id.news_list_comnumber)
		TextView number;
	}
	
	class VideoHolder{
		@ViewInject(R.id.news_videolist_title)
		TextView title;
		@ViewInject(R.id.news_videolist_text)
		TextView content;
		@ViewInject(R.id.news_videolist_img)
		ImageView img;
	}
	
}
