/*
 * Shows one forum section's threads in a pull-to-refresh list whose first row is an image slider
 * built from a second request. onCreateView reads the section id from the arguments, registers
 * this fragment as the XListView's refresh and load-more listener, and sends the first page
 * request. onActivityCreated sends the slider request. Both POST responses are parsed with Gson
 * and handed to the shared list adapter, and currPage is shared by both requests. Tapping a thread
 * row or a slide opens BBSDetailsActivity with that thread's fields.
 */
package com.quadator.tafb.activity.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.bbs.BBSListItem;
import com.quadator.tafb.po.bbs.GetBBSList;
import com.quadator.tafb.po.bbs.GetTopSlider;
import com.quadator.tafb.po.bbs.TopSlider;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.xlistview.XListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so pulling down calls onRefresh and pulling up calls onLoadMore.
 */
public class BBSItemFragment extends Fragment implements XListView.IXListViewListener {
	/**
	 * Section id sent as the "mfid" body parameter of both requests: the "arg" int argument as a
	 * string, or "0" when there are no arguments.
	 */
	private String mfid;
	/**
	 * Scratch state shared by both callbacks, used only to read the "result" status field before
	 * the full Gson parse.
	 */
	private JSONObject jsonObj;
	private String result;
	private XListView listView;
	private Adapter adapter;
	List<BBSListItem> threadList;
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	private ArrayList<View> viewList;
	private List<TopSlider> sliderList;
	private MyPagerAdapter pagerAdapter;
	TextView textView;
	/**
	 * Indicator dots, one per slide: reallocated by setSlider, filled when the header row is
	 * bound, and recoloured by MyListener.
	 */
	TextView[] textViews;
	private String name;
	/**
	 * View type ids returned by getItemViewType; the ListView recycler indexes its scrap lists by
	 * them, so they must stay within 0 to getViewTypeCount() - 1.
	 */
	final int CONTENT = 1, SLIDER = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (QuadatorApplication) getActivity().getApplication();
		bitmap = app.bitmap;
		Bundle mBundle = getArguments();
		if (mBundle != null) {
			// Appending "" turns the int argument into the string the request needs.
			mfid = mBundle.getInt("arg") + "";
			name = mBundle.getString("name");
		} else {
			mfid = "0";
		}
		View contextView = inflater.inflate(R.layout.news_fragment_item, container, false);
		listView = (XListView) contextView.findViewById(R.id.news_listView);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(bitmap, false, true));
		// Mode 0 loads the first page and replaces whatever list is held.
		initHttp(0);
		adapter = new Adapter(getActivity());
		listView.setAdapter(adapter);
		return contextView;
	}

	/**
	 * One-based page number sent with every request; onRefresh resets it to 1, onLoadMore raises
	 * it before sending, and each rollback stops at 1.
	 */
	private int currPage = 1;

	/**
	 * way 0 replaces threadList with the returned page, way 1 appends to it; way also decides
	 * whether a failure rolls currPage back.
	 */
	private void initHttp(final int way) {
		try {
			RequestParams params = new RequestParams();
			params.addBodyParameter("mfid", mfid);// 栏目id
			params.addBodyParameter("currPage", currPage + "");// 当前页数
			params.addBodyParameter("pageSize", "20");// 每页显示几条
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getThreadByFid, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// The response can arrive after the fragment is detached; isAdded() skips
					// touching the list and toasting in that case.
					if (isAdded()) {
						listView.stopRefresh();
						listView.stopLoadMore();
						Toast.makeText(app, "连接失败", Toast.LENGTH_SHORT).show();
						// Only load-more rolls back, because onLoadMore already raised the page;
						// currPage 3 failing returns to 2, so the next pull asks for page 3 again.
						switch (way) {
						case 1:
							currPage--;
							if (currPage <= 0) {
								currPage = 1;
							}
							break;
						}
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					boolean isDetached = !isAdded();
					try {
						if (!isDetached) {
							jsonObj = new JSONObject(responseInfo.result);
							result = jsonObj.getString("result");
							// The server reports errors as "result":"failed"; any other value is
							// treated as success and the whole body is parsed as GetBBSList.
							if ("failed".equals(result)) {
								Toast.makeText(app, "获取数据失败", Toast.LENGTH_SHORT).show();
								listView.stopRefresh();
								listView.stopLoadMore();
								switch (way) {
								case 1:
									currPage--;
									if (currPage <= 0) {
										currPage = 1;
									}
									break;
								}
							} else {
								switch (way) {
								case 0:
									GetBBSList getList = GsonUtil.GsonToObject(responseInfo.result, GetBBSList.class);
									// The adapter holds this same list object, so clearing it
									// empties the adapter's data before the reference is replaced.
									if (threadList != null) {
										threadList.clear();
									}
									threadList = getList.getData();
									break;
								case 1:
									GetBBSList getMore = GsonUtil.GsonToObject(responseInfo.result, GetBBSList.class);
									// If the appended page is empty the page number steps back, so
									// after page 4 comes back empty currPage is 3 and the next
									// pull requests 4 again.
									threadList.addAll(getMore.getData());
									if (getMore.getData().size() == 0) {
										currPage--;
										if (currPage <= 0) {
											currPage = 1;
										}
									}
									break;
								}
								// The adapter keeps the reference, not a copy, so later appends to
								// threadList are what it shows after notifyDataSetChanged.
								adapter.setList(threadList);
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
			e.printStackTrace();
		}
		// Re-set on each request; it only prints the position, since opening a thread is handled
		// by the row click listener set in getView.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println(position);

			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (threadList != null) {
			threadList.clear();
		}
	}

	@Override
	public void onRefresh() {
		// A refresh resets the page and reloads both the slider and the first thread page.
		currPage = 1;
		initSlider();
		initHttp(0);
	}

	@Override
	public void onLoadMore() {
		// Raised before sending so the request asks for the next page; the callbacks undo this on
		// failure or an empty page.
		currPage++;
		initHttp(1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The slider is requested here, after the thread request already sent from onCreateView.
		initSlider();
	}

	private void initSlider() {
		// The adapter holds this same list, so clearing it also empties the adapter's slide data
		// until the response replaces it.
		if (sliderList != null) {
			sliderList.clear();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("mfid", mfid);// 栏目ID
		params.addBodyParameter("currPage", currPage + "");// 当前页数
		params.addBodyParameter("pageSize", "20");// 每页显示几条
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getTopThread, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (isAdded()) {
					Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (isAdded()) {
					try {
						jsonObj = new JSONObject(responseInfo.result);
						result = jsonObj.getString("result");
						if ("failed".equals(result)) {
							Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
						} else {
							GetTopSlider getSlider = GsonUtil.GsonToObject(responseInfo.result, GetTopSlider.class);
							// setSlider resizes the dot array to the new slide count, and
							// notifyDataSetChanged rebinds the header row that uses it.
							sliderList = getSlider.getData();
							adapter.setSlider(sliderList);
							adapter.notifyDataSetChanged();

						}
					} catch (JSONException e) {
						Toast.makeText(getActivity(), "失败", Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
	}

	/**
	 * Row 0 is the slider header; rows 1 to n show threads, so row position p reads bbslist index
	 * p - 1.
	 */
	private class Adapter extends BaseAdapter {
		List<BBSListItem> bbslist;
		private LayoutInflater mInflater;
		private List<TopSlider> sliderList;

		public Adapter(FragmentActivity activity) {
			try {
				this.mInflater = LayoutInflater.from(activity);
				// Creates the fragment's single pager adapter and the page-view list it shares
				// with the header row.
				pagerAdapter = new MyPagerAdapter(activity);
				viewList = new ArrayList<View>();
			} catch (Exception e) {
				System.out.println("这个什么错");
			}
		}

		public void setSlider(List<TopSlider> sliderList) {
			this.sliderList = sliderList;
			// Sized once per slider load; binding the header fills every slot before MyListener
			// reads them.
			textViews = new TextView[sliderList.size()];
		}

		public void setList(List<BBSListItem> bbslist) {
			this.bbslist = bbslist;
		}

		@Override
		public int getCount() {
			// Thread count plus one for the header, so 20 threads give 21 rows; 0 until the first
			// thread page arrives, so a loaded slider is not shown without threads.
			return bbslist != null ? bbslist.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? SLIDER : CONTENT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			SliderHolder sliderHolder = null;
			ViewHolder holder = null;
			// A new row is inflated only when no recycled view is given; its holder goes in the
			// tag so recycled rows skip findViewById.
			if (convertView == null) {
				switch (type) {
				case SLIDER:
					convertView = mInflater.inflate(R.layout.news_list_slider, null);
					sliderHolder = new SliderHolder();
					sliderHolder.viewpager = (ViewPager) convertView.findViewById(R.id.news_slider_viewpager);
					sliderHolder.group = (ViewGroup) convertView.findViewById(R.id.news_slider_viewGroup);
					convertView.setTag(sliderHolder);
					break;
				case CONTENT:
					convertView = mInflater.inflate(R.layout.bbs_list_item, null);
					holder = new ViewHolder();
					holder.subject = (TextView) convertView.findViewById(R.id.bbs_list_subject);
					holder.author = (TextView) convertView.findViewById(R.id.bbs_list_author);
					holder.time = (TextView) convertView.findViewById(R.id.bbs_list_time);
					holder.number = (TextView) convertView.findViewById(R.id.bbs_list_number);
					holder.img_reply = (ImageView) convertView.findViewById(R.id.bbs_img_reply);
					holder.img_picture = (ImageView) convertView.findViewById(R.id.bbs_list_img);
					convertView.setTag(holder);
					break;
				}
			} else {
				switch (type) {
				case SLIDER:
					sliderHolder = (SliderHolder) convertView.getTag();
					break;
				case CONTENT:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case SLIDER:
				// Each bind of the header rebuilds the pages and dots from scratch; viewList is
				// the same list the pager adapter reads, so it is refilled before setAdapter.
				viewList.clear();
				sliderHolder.group.removeAllViews();
				if (sliderList == null || sliderList.size() == 0) {
					sliderHolder.viewpager.setVisibility(View.GONE);
				} else {
					sliderHolder.viewpager.setVisibility(View.VISIBLE);

					// 这里处理可以处理高度的问题
					int height = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 3;// 屏幕高度的三分之一
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
					// Sets the pager to a third of the screen height, matching the parent width.
					lp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM;
					sliderHolder.viewpager.setLayoutParams(lp);

					for (int i = 0; i < sliderList.size(); i++) {
						// 增长图片数据列表
						viewList.add(mInflater.inflate(R.layout.layout_newsdetail_picitem, null));
						// 创建指示点，添加到布局
						textView = new TextView(getActivity());
						// Each dot is a 10 by 10 pixel TextView used only for its background
						// drawable.
						FrameLayout.LayoutParams textlp = new FrameLayout.LayoutParams(10, 10);
						textView.setLayoutParams(textlp);
						textView.setPadding(0, 0, 2, 0);
						textViews[i] = textView;
						// The first dot starts selected to match setCurrentItem(0) below.
						if (i == 0) {
							textViews[i].setBackgroundResource(R.drawable.radio_sel);
						} else {
							textViews[i].setBackgroundResource(R.drawable.radio);
						}
						sliderHolder.group.addView(textViews[i]);
					}
					pagerAdapter.setSliderList(sliderList);
					pagerAdapter.setViewList(viewList);
					// Setting the adapter again on every header bind, with getItemPosition
					// returning POSITION_NONE, rebuilds all pages.
					sliderHolder.viewpager.setAdapter(pagerAdapter);
					sliderHolder.viewpager.setOnPageChangeListener(new MyListener());
					sliderHolder.viewpager.setCurrentItem(0);
				}
				break;
			case CONTENT:
				// An empty img string hides the picture; any other value is loaded through
				// BitmapUtils.
				if (!"".equals(bbslist.get(position - 1).getImg())) {
					holder.img_picture.setVisibility(View.VISIBLE);
					bitmap.display(holder.img_picture, bbslist.get(position - 1).getImg());
				} else {
					holder.img_picture.setVisibility(View.GONE);
				}
				holder.subject.setText(bbslist.get(position - 1).getSubject());
				holder.author.setText(bbslist.get(position - 1).getAuthor());
				holder.time.setText(bbslist.get(position - 1).getDateline() + "");
				// The reply badge drawable depends on whether the thread has zero replies or some.
				if (bbslist.get(position - 1).getReplies() == 0) {
					holder.img_reply.setBackgroundResource(R.drawable.bbs_text_reply2);
				} else {
					holder.img_reply.setBackgroundResource(R.drawable.bbs_text_reply1);
				}
				holder.number.setText(bbslist.get(position - 1).getReplies() + "");
				// The listener captures position and reads bbslist at click time, passing the
				// thread's fields to the detail screen.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("mtid", bbslist.get(position - 1).getMtid());
						intent.putExtra("title", bbslist.get(position - 1).getSubject());
						intent.putExtra("author", bbslist.get(position - 1).getAuthor());
						intent.putExtra("time", bbslist.get(position - 1).getDateline());
						intent.putExtra("name", name);
						intent.setClass(getActivity(), BBSDetailsActivity.class);
						startActivity(intent);
					}
				});
				break;
			}
			return convertView;
		}
	}

	/**
	 * Page i is viewList[i] filled from sliderList[i]; both lists are set from the header row
	 * before it is attached.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private ArrayList<View> viewList;
		private List<TopSlider> sliderList;

		public MyPagerAdapter(FragmentActivity activity) {
		}

		public void setViewList(ArrayList<View> viewList) {
			this.viewList = viewList;
		}

		public void setSliderList(List<TopSlider> sliderList) {
			this.sliderList = sliderList;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager discard and re-instantiate every page whenever the
			// data set changes.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return viewList != null ? viewList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so no pager state is kept across save and restore.
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(viewList.get(position));
			// Looked up inside the page inflated from layout_newsdetail_picitem.
			ImageView img = (ImageView) viewList.get(position).findViewById(R.id.newsdeteil_pictures_img);
			TextView title = (TextView) viewList.get(position).findViewById(R.id.newsdeteil_pictures_title);
			// The slider image path from the server is prefixed with QuadatorConstant.img to form
			// the address.
			bitmap.display(img, QuadatorConstant.img + sliderList.get(position).getAttachment());
			// Shows the slide's subject as the caption under its image.
			title.setText(sliderList.get(position).getSubject());
			viewList.get(position).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("mtid", sliderList.get(position).getMtid());
					intent.putExtra("name", name);
					intent.putExtra("title", sliderList.get(position).getSubject());
					intent.putExtra("author", sliderList.get(position).getAuthor());
					// The slide's dateline goes under the "description" extra, while thread rows
					// send it as "time".
					intent.putExtra("description", sliderList.get(position).getDateline());
					intent.setClass(getActivity(), BBSDetailsActivity.class);
					startActivity(intent);
				}
			});
			return viewList.get(position);
		}
	}

	/**
	 * Keeps the indicator dots in step with the visible slide.
	 */
	private class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Marks the selected dot and resets the rest; with 3 slides and page 2 selected, dot 2
			// gets radio_sel and dots 0 and 1 get radio.
			for (int i = 0; i < textViews.length; i++) {
				textViews[position].setBackgroundResource(R.drawable.radio_sel);
				if (position != i) {
					textViews[i].setBackgroundResource(R.drawable.radio);
				}
			}
		}
	}

	/**
	 * Views of the slider header row, cached in its tag.
	 */
	class SliderHolder {
		ViewPager viewpager;
		ViewGroup group;
	}

	/**
	 * Views of one thread row, cached in its tag.
	 */
	class ViewHolder {
		TextView subject;
		TextView author;
		TextView time;
		TextView number;
		ImageView img_reply;
		ImageView img_picture;
	}
}
