/*
 * Shows a paged news list for one category, with an auto-scrolling image slider as its first row,
 * and opens a detail screen when a row or slide is tapped. onActivityCreated builds the list
 * adapter and then sends two POST requests: initSlider fetches the slider items and initHttp
 * fetches the first page of list items. Pull-to-refresh repeats both requests and pull-up asks for
 * the next page. Each response callback checks isAdded, parses the JSON body with GsonUtil and
 * pushes the result into the Adapter before notifying it. The fields currPage, newsList, viewList
 * and textViews are shared state between the callbacks, the Adapter, MyPagerAdapter and
 * MyListener.
 */
package com.quadator.tafb.activity.hot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.news.NewsDetailsArticleActivity;
import com.quadator.tafb.activity.news.NewsDetailsPictureActivity;
import com.quadator.tafb.activity.news.NewsDetailsSpecialActivity;
import com.quadator.tafb.activity.news.NewsDetailsVideoActivity;
import com.quadator.tafb.po.news.GetMainSlider;
import com.quadator.tafb.po.news.GetNewsListitem;
import com.quadator.tafb.po.news.MainSlider;
import com.quadator.tafb.po.news.NewsListitem;
import com.quadator.tafb.utils.DateUtils;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.utils.RelativeDateFormat;
import com.quadator.tafb.view.AutoScrollViewPager;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotItemFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * One-based page number sent with each list request. onRefresh resets it to 1 and onLoadMore
	 * raises it before the request is built. The failure and empty-page paths step it back, never
	 * below 1.
	 */
	private int currPage = 1;
	/**
	 * Created in onActivityCreated before either request is sent, because both response callbacks
	 * write into it.
	 */
	private Adapter adapter;
	/**
	 * Image loader taken from the application object and shared by list rows and slider pages. It
	 * is also what the scroll listener pauses.
	 */
	private BitmapUtils bitmap;
	/**
	 * The fragment's list of loaded items. A refresh replaces it with the first page and a
	 * load-more appends to it. It is passed to the adapter by reference, so both hold the same
	 * list object.
	 */
	List<NewsListitem> newsList;

	/**
	 * Scratch values from the latest response. They are used only to read its "result" field
	 * before the full body is parsed.
	 */
	private JSONObject jsonObj;
	private String result;
	/**
	 * Created once in the Adapter constructor and reused each time the slider row is bound.
	 */
	private MyPagerAdapter pagerAdapter;

	/**
	 * Page views for the slider, one per slider item. The list is cleared and refilled on every
	 * bind of row 0, and the same object is handed to pagerAdapter.
	 */
	private ArrayList<View> viewList;
	/**
	 * Slider items from the last successful slider response. It may be null if that response
	 * carried no data. The adapter keeps its own copy (see setSlider).
	 */
	private List<MainSlider> sliderList;

	/**
	 * One page indicator per slider item. setSlider sizes the array, the slider row binding fills
	 * it, and MyListener recolours it on page changes.
	 */
	TextView[] textViews;
	TextView textView;

	private QuadatorApplication app;

	// list item view types
	final int SPECIAL = 4, VIDEO = 3, PICTURE = 2, ARTICLE = 1,
			SLIDER = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host Application to be a QuadatorApplication, which also supplies
		// the shared bitmap loader.
		app = (QuadatorApplication) getActivity().getApplication();
		bitmap = app.bitmap;
		View v = inflater.inflate(R.layout.news_fragment_item, container, false);
		listView = (XListView) v.findViewById(R.id.news_listView);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setDivider(null);
		listView.setBackgroundColor(Color.parseColor("#D9D9D9"));
		// The fragment itself receives pull-to-refresh (onRefresh) and pull-up (onLoadMore).
		listView.setXListViewListener(this);
		// With these flags, xUtils keeps loading images during a normal scroll and pauses loading
		// during a fling.
		listView.setOnScrollListener(new PauseOnScrollListener(bitmap, false, true));
		return v;
	}

	/**
	 * Posts catid 22, the current currPage and a page size of 10 to the content endpoint. way
	 * (REFRESH or LOAD_MORE) decides how the answer is merged into newsList. Example: from page 1,
	 * onLoadMore sets currPage to 2 and requests page 2. If that request fails, currPage returns
	 * to 1, so the next pull asks for page 2 again.
	 */
	private void initHttp(final int way) {
		try {
			RequestParams params = new RequestParams();
			params.addBodyParameter("catid", "22");
			params.addBodyParameter("currPage", currPage + "");
			params.addBodyParameter("pageSize", "10");

			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,
					QuadatorConstant.getContent,
					params, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							// The callback can arrive after the fragment has left its activity. In
							// that case getActivity would be null, so nothing is touched.
							if (isAdded()) {
								try {
									listView.stopRefresh();
									listView.stopLoadMore();
									Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT)
											.show();
									// Only a load-more has already advanced currPage, so only that
									// case rolls it back, letting the next pull retry the same
									// page.
									switch (way) {
									case LOAD_MORE:
										currPage--;
										if (currPage <= 0) {
											currPage = 1;
										}
										break;
									default:
										break;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Checked once, so a fragment that is detached when the response
							// arrives ignores it entirely.
							boolean detached = !isAdded();
							try {

								if (!detached) {

									jsonObj = new JSONObject(responseInfo.result);
									// A result of "failed" shows a message, stops the indicators
									// and rolls back a load-more's page as a connection failure
									// does. Any other value is parsed as a page. Exceptions from
									// parsing are caught and dropped, leaving the list unchanged.
									result = jsonObj.getString("result");
									if ("failed".equals(result)) {
										Toast.makeText(getActivity(), R.string.error_load, Toast.LENGTH_SHORT)
												.show();
										listView.stopRefresh();
										listView.stopLoadMore();
										switch (way) {
										case LOAD_MORE:
											currPage--;
											if (currPage <= 0) {
												currPage = 1;
											}
											break;
										default:
											break;
										}
									} else {
										GetNewsListitem getNewsList = null;
										switch (way) {
										case REFRESH:
											getNewsList = GsonUtil.GsonToObject(
													responseInfo.result,
													GetNewsListitem.class);
											// The shared list is emptied only once the first page
											// has arrived, just before the adapter is notified.
											if (newsList != null) {
												newsList.clear();
											}
											// If the response carries no data, this becomes null
											// and the adapter shows only the slider row.
											newsList = getNewsList.getData();
											break;
										case LOAD_MORE:
											GetNewsListitem getMorenews = GsonUtil
													.GsonToObject(
															responseInfo.result,
															GetNewsListitem.class);
											if (getMorenews.getData() != null) {
												newsList.addAll(getMorenews
														.getData());
											}
											// An empty page means the end was reached, so currPage
											// returns to the last page that had items. Example:
											// page 3 comes back empty, currPage drops to 2, and
											// the next pull requests page 3 again.
											if (getMorenews.getData() == null
													|| getMorenews.getData().size() == 0) {
												currPage--;
												if (currPage <= 0) {
													currPage = 1;
												}
											}
											break;
										default:
											break;
										}
										// Hands the adapter the same list object (after a refresh,
										// the newly parsed one). The indicators are stopped only
										// after the rows are updated.
										adapter.setList(newsList);
										adapter.notifyDataSetChanged();
										listView.stopRefresh();
										listView.stopLoadMore();
									}
								}
							} catch (Exception e) {
							}
						}
					});
		} catch (Exception e) {
			// Catches failures while building or sending the request. The callbacks handle
			// failures of the request itself.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties the shared item list. The adapter holds the same object, so the adapter's list
		// is emptied too.
		if (newsList != null) {
			newsList.clear();
		}
	}

	@Override
	public void onRefresh() {
		// Reloads the slider as well. currPage is reset before initHttp because the request reads
		// currPage when it is built.
		initSlider();
		currPage = 1;
		initHttp(REFRESH);
	}

	@Override
	public void onLoadMore() {
		// Raised before the request, because initHttp reads currPage when building its parameters.
		// The failure paths undo this step.
		currPage++;
		initHttp(LOAD_MORE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Set in onCreateView. The response callbacks later use it to stop the refresh and load-more
	 * indicators.
	 */
	private XListView listView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has set listView. The adapter must exist before initSlider and
		// initHttp start, since their callbacks call into it.
		adapter = new Adapter(getActivity());
		listView.setAdapter(adapter);
		initSlider();
		initHttp(REFRESH);
	};

	/**
	 * Values for initHttp's way argument, telling a first-page load apart from an appended page.
	 */
	final static int REFRESH = 0, LOAD_MORE = 1;

	/**
	 * List adapter whose row 0 is the slider and whose row n shows item n - 1 of newsList. It
	 * holds newsList by reference but keeps its own copy of the slider items.
	 */
	@SuppressLint("InflateParams")
	private class Adapter extends BaseAdapter {

		/**
		 * Shadows the fragment's newsList field. After setList, both refer to the same object.
		 */
		private List<NewsListitem> newsList;
		private LayoutInflater mInflater;
		/**
		 * setSlider copies into this list. When initSlider clears the fragment's list at the start
		 * of a refresh, the slider row keeps its old items until the new response arrives.
		 */
		private List<MainSlider> sliderList = new ArrayList<MainSlider>();

		public Adapter(FragmentActivity activity) {
			mInflater = LayoutInflater.from(activity);
			// Builds the pager adapter and page list once, for the lifetime of this Adapter.
			pagerAdapter = new MyPagerAdapter(activity);
			viewList = new ArrayList<View>();
		}

		/**
		 * A null argument leaves the slider empty. The indicator array is resized to match, so
		 * four items give four indicator slots.
		 */
		public void setSlider(List<MainSlider> sliderlist) {
			this.sliderList.clear();
			if (sliderlist != null) {
				this.sliderList.addAll(sliderlist);
			}
			textViews = new TextView[this.sliderList.size()];
		}

		public void setList(List<NewsListitem> newList) {
			newsList = newList;
		}

		@Override
		public int getCount() {
			// Adds one row for the slider. With no items loaded, the list still shows that single
			// row.
			return newsList != null ? newsList.size() + 1 : 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? 0 : position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 计算类型总数,实际类型为count
		@Override
		public int getViewTypeCount() {
			// Covers the five type values SLIDER through SPECIAL (0 to 4). getItemViewType must
			// stay inside that range for view recycling to work.
			return 5;
		}

		// 分类Item所表示的类型
		@Override
		public int getItemViewType(int position) {
			// Position 0 is the slider. Every other row is typed by matching its name against the
			// category strings, reading newsList at position - 1. A name matching none of them
			// falls back to ARTICLE, the plain row, as in the news list.
			return position == 0 ? SLIDER : getString(R.string.news_class_pictures).equals(newsList.get(position - 1).getName()) ? PICTURE
					: getString(R.string.news_class_article).equals(newsList.get(position - 1).getName()) ? ARTICLE
							: getString(R.string.news_class_video).equals(newsList.get(position - 1).getName()) ? VIDEO
									: getString(R.string.news_class_special).equals(newsList.get(position - 1).getName()) ? SPECIAL
											: ARTICLE;
		}

		// 获得LayoutView视图
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The list only recycles a view into a row of the same type, so the tag cast in the
			// else branch matches the holder created here.
			final int type = getItemViewType(position);
			SliderHolder sliderHolder = null;
			ArticleHolder articleholder = null;
			PictureHolder pictureHolder = null;

			// VIDEO and SPECIAL rows reuse the article layout and ArticleHolder. Only PICTURE and
			// SLIDER have layouts of their own.
			if (convertView == null) {
				switch (type) {
				case SLIDER:
					convertView = mInflater.inflate(R.layout.hot_list_slider,
							null);
					sliderHolder = new SliderHolder();
					ViewUtils.inject(sliderHolder, convertView);
					convertView.setTag(sliderHolder);
					break;
				case ARTICLE:
					convertView = mInflater.inflate(R.layout.hot_list_item,
							null);
					articleholder = new ArticleHolder();
					ViewUtils.inject(articleholder, convertView);
					convertView.setTag(articleholder);
					break;
				case PICTURE:
					convertView = mInflater.inflate(R.layout.hot_list_pictures,
							null);
					pictureHolder = new PictureHolder();
					ViewUtils.inject(pictureHolder, convertView);
					convertView.setTag(pictureHolder);
					break;
				case VIDEO:
					convertView = mInflater.inflate(R.layout.hot_list_item,
							null);
					articleholder = new ArticleHolder();
					ViewUtils.inject(articleholder, convertView);
					convertView.setTag(articleholder);
					break;
				case SPECIAL:
					convertView = mInflater.inflate(R.layout.hot_list_item,
							null);
					articleholder = new ArticleHolder();
					ViewUtils.inject(articleholder, convertView);
					convertView.setTag(articleholder);
					break;
				}
			} else {
				switch (type) {
				case ARTICLE:
					articleholder = (ArticleHolder) convertView.getTag();
					break;
				case PICTURE:
					pictureHolder = (PictureHolder) convertView.getTag();
					break;
				case VIDEO:
					articleholder = (ArticleHolder) convertView.getTag();
					break;
				case SLIDER:
					sliderHolder = (SliderHolder) convertView.getTag();
					break;
				case SPECIAL:
					articleholder = (ArticleHolder) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case ARTICLE:
				// A missing or empty thumbnail hides the image, so the row shows only text.
				if (newsList.get(position - 1).getThumb() != null
						&& newsList.get(position - 1).getThumb().length() != 0) {
					bitmap.display(
							articleholder.img,
							QuadatorConstant.img
									+ newsList.get(position - 1).getThumb());
					articleholder.img.setVisibility(View.VISIBLE);
				} else {
					articleholder.img.setVisibility(View.GONE);
				}
				articleholder.title.setText(newsList.get(position - 1)
						.getTitle());
				// number shows how long ago the item was created. time builds month and day text
				// from the created string.
				articleholder.number.setText(RelativeDateFormat.format(DateUtils
						.StringToDate(newsList.get(position - 1).getCreated())));
				// Takes characters 5–6 and 8–9 of created, which in a yyyy-MM-dd string are the
				// month and day, joined with 月 and 日. The string needs at least 10 characters.
				articleholder.time.setText(newsList.get(position - 1)
						.getCreated().substring(5, 7)
						+ "月"
						+ newsList.get(position - 1).getCreated()
								.substring(8, 10) + "日");
				// The listener captures position and reads newsList when tapped. The extras
				// include the category name and topic id for the article screen.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转到详情
						Intent intent = new Intent();
						intent.putExtra("contentid", newsList
								.get(position - 1).getContentid());
						intent.putExtra("topicid", newsList
								.get(position - 1).getTopicid());
						intent.putExtra("description", newsList
								.get(position - 1).getDescription());
						intent.putExtra("thumb",
								newsList.get(position - 1)
										.getThumb());
						intent.putExtra("title", newsList.get(position - 1)
								.getTitle());
						intent.putExtra("name",
								newsList.get(position - 1).getName());
						intent.setClass(getActivity(),
								NewsDetailsArticleActivity.class);
						startActivity(intent);
					}
				});
				break;
			case PICTURE:
				// the description holds up to three comma-separated image paths
				String uri = newsList.get(position - 1).getDescription();
				// Example: "a,b,c,d" splits into four paths, and the loop below displays a, b and
				// c, breaking after index 2. Fewer paths fill fewer image slots.
				String[] paths = uri.split(",");
				View[] view = { pictureHolder.pics_img01,
						pictureHolder.pics_img02, pictureHolder.pics_img03, };
				for (int i = 0; i < paths.length; i++) {
					bitmap.display(view[i], QuadatorConstant.img + paths[i]);
					if (i == 2) {
						break;
					}
				}

				pictureHolder.pics_title.setText(newsList.get(position - 1)
						.getTitle());
				pictureHolder.pics_number.setText(RelativeDateFormat
						.format(DateUtils.StringToDate(newsList.get(position - 1)
								.getCreated())));
				pictureHolder.pics_time.setText(newsList.get(position - 1)
						.getCreated().substring(5, 7)
						+ "月"
						+ newsList.get(position - 1).getCreated()
								.substring(8, 10) + "日");
				// Passes the same extras as an article row but opens the picture detail screen.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转到详情
						Intent intent1 = new Intent();
						intent1.putExtra("contentid",
								newsList.get(position - 1).getContentid());
						intent1.putExtra("topicid", newsList
								.get(position - 1).getTopicid());
						intent1.putExtra("description", newsList
								.get(position - 1).getDescription());
						intent1.putExtra("thumb",
								newsList.get(position - 1).getThumb());
						intent1.putExtra("title",
								newsList.get(position - 1).getTitle());
						intent1.putExtra("name",
								newsList.get(position - 1).getName());
						intent1.setClass(getActivity(),
								NewsDetailsPictureActivity.class);
						startActivity(intent1);
					}
				});
				break;
			case VIDEO:
				if (newsList.get(position - 1).getThumb() != null
						&& newsList.get(position - 1).getThumb().length() != 0) {
					bitmap.display(
							articleholder.img,
							QuadatorConstant.img
									+ newsList.get(position - 1).getThumb());
					articleholder.img.setVisibility(View.VISIBLE);
				} else {
					articleholder.img.setVisibility(View.GONE);
				}
				articleholder.title.setText(newsList.get(position - 1)
						.getTitle());
				articleholder.number.setText(RelativeDateFormat.format(DateUtils
						.StringToDate(newsList.get(position - 1).getCreated())));
				articleholder.time.setText(newsList.get(position - 1)
						.getCreated().substring(5, 7)
						+ "月"
						+ newsList.get(position - 1).getCreated()
								.substring(8, 10) + "日");
				// Same extras as the article row, but opens the video detail screen.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转到详情
						Intent intent2 = new Intent();
						intent2.putExtra("contentid",
								newsList.get(position - 1).getContentid());
						intent2.putExtra("topicid", newsList
								.get(position - 1).getTopicid());
						intent2.putExtra("description", newsList
								.get(position - 1).getDescription());
						intent2.putExtra("thumb",
								newsList.get(position - 1).getThumb());
						intent2.putExtra("title",
								newsList.get(position - 1).getTitle());
						intent2.putExtra("name",
								newsList.get(position - 1).getName());
						intent2.setClass(getActivity(),
								NewsDetailsVideoActivity.class);
						startActivity(intent2);
					}
				});
				break;
			case SPECIAL:
				if (newsList.get(position - 1).getThumb() != null
						&& newsList.get(position - 1).getThumb().length() != 0) {
					bitmap.display(
							articleholder.img,
							QuadatorConstant.img
									+ newsList.get(position - 1).getThumb());
					articleholder.img.setVisibility(View.VISIBLE);
				} else {
					articleholder.img.setVisibility(View.GONE);
				}
				articleholder.title.setText(newsList.get(position - 1)
						.getTitle());
				articleholder.number.setText(RelativeDateFormat.format(DateUtils
						.StringToDate(newsList.get(position - 1).getCreated())));
				articleholder.time.setText(newsList.get(position - 1)
						.getCreated().substring(5, 7)
						+ "月"
						+ newsList.get(position - 1).getCreated()
								.substring(8, 10) + "日");
				// A special row passes only the content id, thumbnail and title.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转到详情
						Intent intent3 = new Intent();
						intent3.putExtra("contentid",
								newsList.get(position - 1).getContentid());
						intent3.putExtra("thumb",
								newsList.get(position - 1).getThumb());
						intent3.putExtra("title",
								newsList.get(position - 1).getTitle());
						
						intent3.setClass(getActivity(),
								NewsDetailsSpecialActivity.class);
						startActivity(intent3);
					}
				});
				break;
			case SLIDER:		
				// Every bind rebuilds the page views. Here sliderList is the adapter's own copy,
				// so a refresh that has just cleared the fragment's list still shows the previous
				// slides.
				viewList.clear();
				if (sliderList == null || sliderList.size() == 0) {
					sliderHolder.viewpager.setVisibility(View.GONE);
				} else {
					sliderHolder.viewpager.setVisibility(View.VISIBLE);
					for (int i = 0; i < sliderList.size(); i++) {
						viewList.add(mInflater.inflate(
								R.layout.layout_hotdetail_picitem, null));
						textView = new TextView(getActivity());
						// Each indicator is a 15 by 15 pixel view centred in a FrameLayout. The
						// first starts selected and the rest unselected, which matches the
						// setCurrentItem(0) call below.
						FrameLayout.LayoutParams linp = new FrameLayout.LayoutParams(
								15, 15);
						linp.gravity = Gravity.CENTER;
						textView.setLayoutParams(linp);
						textView.setPadding(0, 0, 20, 0);
						textViews[i] = textView;
						if (i == 0) {
							textViews[i]
									.setBackgroundResource(R.drawable.radio_sel);
						} else {
							textViews[i]
									.setBackgroundResource(R.drawable.radio);
						}
					}
					// viewList and sliderList must have the same length, because instantiateItem
					// reads both at the same index. The loop above inflates exactly one view per
					// item.
					pagerAdapter.setSliderList(sliderList);
					pagerAdapter.setViewList(viewList);
					sliderHolder.viewpager.setAdapter(pagerAdapter);
					sliderHolder.viewpager
							.setOnPageChangeListener(new MyListener());

					// Each bind resets the pager to the first slide and restarts auto-scrolling
					// with cycling, so the slide shown goes back to the start whenever row 0 is
					// redrawn.
					sliderHolder.viewpager.setCurrentItem(0);

					sliderHolder.viewpager.startAutoScroll();
					sliderHolder.viewpager.setInterval(5000);
					sliderHolder.viewpager.setCycle(true);
				}
				break;
			}
			return convertView;
		}
	}

	/**
	 * Views of the hot_list_item layout, bound by ViewUtils.inject. This holder serves ARTICLE,
	 * VIDEO and SPECIAL rows.
	 */
	class ArticleHolder {
		@ViewInject(R.id.hot_list_comnumber)
		TextView number;

		@ViewInject(R.id.hot_list_img)
		ImageView img;

		@ViewInject(R.id.hot_list_time)
		TextView time;

		@ViewInject(R.id.hot_list_title)
		TextView title;
	}

	/**
	 * Views of the hot_list_pictures layout: three image slots plus title, relative-time and date
	 * text.
	 */
	class PictureHolder {
		@ViewInject(R.id.hot_list_pics_comnumber)
		TextView pics_number;

		@ViewInject(R.id.hot_list_pics_img01)
		ImageView pics_img01;

		@ViewInject(R.id.hot_list_pics_img02)
		ImageView pics_img02;

		@ViewInject(R.id.hot_list_pics_img03)
		ImageView pics_img03;

		@ViewInject(R.id.hot_list_pics_time)
		TextView pics_time;

		@ViewInject(R.id.hot_list_pics_title)
		TextView pics_title;
	}

	class VideoHolder {
		@ViewInject(R.id.news_videolist_comnumber)
		TextView number;

		@ViewInject(R.id.news_videolist_img)
		ImageView img;

		@ViewInject(R.id.news_videolist_time)
		TextView time;

		@ViewInject(R.id.news_videolist_title)
		TextView title;

		@ViewInject(R.id.news_videolist_text)
		TextView content;
	}

	class SpecialHolder {
		@ViewInject(R.id.news_videolist_comnumber)
		TextView number;

		@ViewInject(R.id.news_videolist_img)
		ImageView img;

		@ViewInject(R.id.news_videolist_time)
		TextView time;

		@ViewInject(R.id.news_videolist_title)
		TextView title;

		@ViewInject(R.id.news_videolist_text)
		TextView content;

		@ViewInject(R.id.video)
		ImageView flag;
	}

	/**
	 * Holds the auto-scrolling pager that fills the slider row.
	 */
	class SliderHolder {
		@ViewInject(R.id.hot_slider_viewpager)
		AutoScrollViewPager viewpager;
	}

	/**
	 * Clears the fragment's slider list and then posts catid 22 to the slider endpoint. On
	 * success, the new items are stored and copied into the adapter, and the list is notified so
	 * row 0 is rebound. A "failed" result or a JSON error only shows a message and leaves the
	 * shown slides as they are.
	 */
	private void initSlider() {
		if (sliderList != null) {
			sliderList.clear();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("catid", "22");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.getSlider,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						if (isAdded()) {
							Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						boolean detached = !isAdded();
						if (!detached) {
							try {
								jsonObj = new JSONObject(responseInfo.result);
								result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(getActivity(), "加载失败",
											Toast.LENGTH_SHORT).show();
								} else {
									GetMainSlider getMainslider = GsonUtil
											.GsonToObject(responseInfo.result,
													GetMainSlider.class);
									// May be null if the body has no data. setSlider treats null
									// as an empty slider, which hides the pager.
									sliderList = getMainslider.getData();
									adapter.setSlider(sliderList);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "转化异常",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * Pager adapter whose pages are the views prebuilt in viewList, paired by index with
	 * sliderList. Each page is bound to its item's image, title and click target when the pager
	 * adds it.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private ArrayList<View> viewList;

		private List<MainSlider> sliderList;

		public MyPagerAdapter(FragmentActivity activity) {
		}

		public void setViewList(ArrayList<View> viewList) {
			this.viewList = viewList;
		}

		public void setSliderList(List<MainSlider> sliderList) {
			this.sliderList = sliderList;
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes the pager treat every page as changed on each notification, so views rebuilt
			// during a slider bind replace the old ones.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return viewList != null ? viewList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * Removes the page's view from the pager. The view stays in viewList, so it can be added
		 * again later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewList.get(position));

		}

		/**
		 * Adds the view at this index to the pager and fills its image from the thumbnail path and
		 * its title from the slider item at the same index.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(viewList.get(position));

			ImageView img = (ImageView) viewList.get(position).findViewById(
					R.id.hotdeteil_pictures_img);
			TextView title = (TextView) viewList.get(position).findViewById(
					R.id.hotdeteil_pictures_title);
			bitmap.display(img,
					QuadatorConstant.img + sliderList.get(position).getThumb());
			title.setText(sliderList.get(position).getTitle());
			viewList.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到详情
					Intent intent = new Intent();
					intent.putExtra("contentid", sliderList.get(position)
							.getContentid());
					intent.putExtra("topicid", sliderList.get(position)
							.getTopicid());
					intent.putExtra("description", sliderList.get(position)
							.getDescription());
					intent.putExtra("thumb", sliderList.get(position)
							.getThumb());
					intent.putExtra("title", sliderList.get(position).getTitle());
					intent.putExtra("name", sliderList.get(position).getName());

					System.out.println();

					// The slider opens the article, picture, video or special detail screen
					// according to the item's category name. An item of any other category opens
					// nothing.
					if (getString(R.string.news_class_article).equals(
							sliderList.get(position).getName())) {
						intent.setClass(getActivity(),
								NewsDetailsArticleActivity.class);
					} else if (getString(R.string.news_class_pictures).equals(
							sliderList.get(position).getName())) {
						intent.setClass(getActivity(),
								NewsDetailsPictureActivity.class);
					} else if (getString(R.string.news_class_video).equals(
							sliderList.get(position).getName())) {
						intent.setClass(getActivity(),
								NewsDetailsVideoActivity.class);
					} else if (getString(R.string.news_class_special).equals(
							sliderList.get(position).getName())) {
						intent.setClass(getActivity(),
								NewsDetailsSpecialActivity.class);
					}
					// setClass is what fills in the component, so a null component means none of
					// the four category names matched.
					if (intent.getComponent() != null) {
						startActivity(intent);
					}
				}

			});

			return viewList.get(position);

		}

	}

	/**
	 * Keeps the indicator row in step with the slider. Only page selection is handled.
	 */
	private class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// This marks the selected page's indicator and resets all the others. position must be
			// below textViews.length.
			for (int i = 0; i < textViews.length; i++) {
				textViews[position].setBackgroundResource(R.drawable.radio_sel);
				if (position != i) {
					textViews[i].setBackgroundResource(R.drawable.radio);
				}
			}
		}
	}
}
