/*
 * Shows one news category as a pull-to-refresh, load-more list whose first row is an image slider
 * and whose other rows are news items. onCreateView reads the category id and sets up the
 * XListView, and onActivityCreated creates the Adapter and then sends the slider request and the
 * page-1 list request. Both requests run asynchronously, and their callbacks update the shared
 * fields newsList, sliderList and currPage before calling notifyDataSetChanged. The Adapter must
 * exist before any response arrives, because the callbacks call it without a null check. Tapping a
 * row or slider page starts a detail activity, with the item's fields passed as intent extras.
 */
package com.quadator.tafb.activity.news;

import android.content.Intent;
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

/**
 * 发现页面内容显示框架
 */
public class NewsItemFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Shared image loader taken from the application object; used for list rows, slider pages and
     * the scroll listener.
     */
    private BitmapUtils bitmap;
    private QuadatorApplication app;
    private XListView listView;
    /**
     * Sent as "catid" in both the list request and the slider request.
     */
    private String catid; // 分类id
    /**
     * Page number sent with each list request. onRefresh resets it to 1 and onLoadMore raises it
     * before sending, and every failed or empty load-more lowers it again, with a floor of 1.
     */
    private int currPage = 1; // 当前页码数
    private Adapter adapter;
    /**
     * Both request callbacks overwrite this and jsonObj, and each reads them back only within the
     * same callback run.
     */
    private String result; // json result
    private JSONObject jsonObj;
    private int newsCount = 0;
    /**
     * Replaced by each successful slider response; the Adapter keeps its own copy filled by
     * setSlider.
     */
    private List<MainSlider> sliderList;
    /**
     * Passed to the Adapter by reference, so the fragment and the Adapter read the same list
     * object; it stays null until the first successful refresh.
     */
    List<NewsListitem> newsList;
    TextView textView;
    /**
     * Indicator dots, one per slider entry. setSlider sizes the array, the SLIDER branch of
     * getView fills it, and MyListener recolours it.
     */
    TextView[] textViews;
    private MyPagerAdapter pagerAdapter;
    /**
     * Page views for the slider. They are rebuilt each time row 0 is bound, and the same list
     * object is handed to pagerAdapter.
     */
    private ArrayList<View> viewList;

    /**
     * View type ids. ListView uses them as indexes into its recycle pools, so each one must stay
     * below getViewTypeCount, which is 5.
     */
    final int
            SPECIAL = 4,
            VIDEO = 3,
            PICTURE = 2,
            ARTICLE = 1,
            SLIDER = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取application唯一实例
        app = (QuadatorApplication) getActivity().getApplication();

        // 传入唯一实例中的bitmap
        bitmap = app.bitmap;

        Bundle mBundle = getArguments();

        if (mBundle != null) {
            // Bundle.getInt returns 0 when "arg" is missing, so a bundle without that key also
            // gives "0".
            catid = mBundle.getInt("arg") + "";
        } else {
            catid = "0";
        }

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View contextView = inflater.inflate(R.layout.news_fragment_item, container, false);

        listView = (XListView) contextView.findViewById(R.id.news_listView);
        // 是否可以加载更多
        listView.setPullLoadEnable(true);
        // 是否可以刷新
        listView.setPullRefreshEnable(true);
        // A null divider removes the separator lines between rows.
        listView.setDivider(null);
        // 监听listview
        listView.setXListViewListener(this);
        // 滑动时暂停加载图片
        listView.setOnScrollListener(new PauseOnScrollListener(bitmap, false, true));

        return contextView;
    }


    /**
     * @param way 加载方式：0 刷新，1 加载更多
     */
    private void initHttp(final int way) {

        // Requests one page of this category. way 0 replaces the list and way 1 appends to it. The
        // caller sets currPage first: onRefresh sets it to 1 and onLoadMore increments it.
        try {

            RequestParams params = new RequestParams();
            params.addBodyParameter("catid", catid); // 分类id
            params.addBodyParameter("currPage", currPage + ""); // 当前页
            // Page size is fixed at 10, so page n covers items 10·(n−1)+1 through 10·n.
            params.addBodyParameter("pageSize", "10"); // 每页数量

            // The request is asynchronous, so currPage can change again before this callback runs.
            HttpUtils http = new HttpUtils();

            http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getContent, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {


                    // Responses that arrive after the fragment has been removed are dropped
                    // without touching the list or the views.
                    if (isAdded()) {

                        try {
                            // getString throws JSONException when "result" is absent, and that
                            // exception lands in the catch below.
                            jsonObj = new JSONObject(responseInfo.result);
                            result = jsonObj.getString("result");
                            if ("failed".equals(result)) {
                                Toast.makeText(getActivity(), R.string.error_load, Toast.LENGTH_SHORT).show();
                                listView.stopRefresh();
                                listView.stopLoadMore();
                                // A failed load-more undoes its increment. For example, if page 3
                                // was asked for and failed, currPage returns to 2, so the next
                                // pull asks for page 3 again.
                                if (way == 1) {
                                    currPage--;
                                    if (currPage <= 0)
                                        currPage = 1;
                                }
                            } else {
                                // Any result other than "failed" is parsed as a GetNewsListitem
                                // page.
                                switch (way) {
                                    case 0:
                                        GetNewsListitem getNews = GsonUtil.GsonToObject(responseInfo.result, GetNewsListitem.class);
                                        // Clearing before the reassignment also empties the list
                                        // the Adapter still holds. If getData() is null, newsList
                                        // becomes null and getCount falls back to 1, showing only
                                        // the slider row.
                                        if (newsList != null)
                                            newsList.clear();
                                        newsList = getNews.getData();
                                        break;

                                    case 1:
                                        // Appends to the list built by an earlier refresh.
                                        GetNewsListitem getMorenews = GsonUtil.GsonToObject(responseInfo.result, GetNewsListitem.class);
                                        if (getMorenews.getData() != null)
                                            newsList.addAll(getMorenews.getData());
                                        // An empty or missing page is treated as the end of the
                                        // data and undoes the increment. For example, if page 4
                                        // returns nothing, currPage goes back to 3, and the next
                                        // load-more asks for page 4 again.
                                        if (getMorenews.getData() == null || getMorenews.getData().size() == 0) {

                                            currPage--;
                                            if (currPage <= 0)
                                                currPage = 1;

                                        }
                                        break;
                                }

                                // The adapter keeps a reference to this list rather than a copy,
                                // so later clear or addAll calls on newsList also change what the
                                // adapter shows.
                                adapter.setList(newsList);
                                adapter.notifyDataSetChanged();
                                // The pull indicators stop only after the new data has been handed
                                // to the Adapter.
                                listView.stopRefresh();
                                listView.stopLoadMore();
                            }
                        } catch (Exception e) {


                        }
                    }
                }

                @Override
                public void onFailure(HttpException exception, String message) {


                    // The isAdded check keeps a late failure from building a Toast for a fragment
                    // with no activity.
                    if (isAdded()) {
                        try {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT).show();
                            // A refresh failure leaves the old list and currPage as they were. A
                            // load-more failure rolls currPage back, with the same floor of 1 as
                            // the success path.
                            switch (way) {
                                case 0:
                                    break;
                                case 1:

                                    currPage--;
                                    if (currPage <= 0)
                                        currPage = 1;
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Adapter shares this list object, so clearing it also drops the Adapter's count to 1.
        if (newsList != null)
            newsList.clear();
    }

    @Override
    public void onRefresh() {
        // A refresh also fetches the slider again. currPage is reset before initHttp because
        // initHttp reads the field while building its parameters.
        initSlider();
        currPage = 1;
        // 普通下拉刷新
        initHttp(0);
    }


    @Override
    public void onLoadMore() {
        // Incremented before sending, because the request carries the page being asked for.
        currPage++;
        initHttp(1);
        // Read right after sending, before any response arrives, so it holds the row count before
        // the new page, slider row included. For example, after one page of 10 items it is 11.
        newsCount = adapter.getCount();

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * 显示网络数据
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the first requests are sent, since both callbacks call setList or
        // setSlider on it directly.
        adapter = new Adapter(getActivity());
        listView.setAdapter(adapter);
        initSlider();
        initHttp(0);


    }

    private void initSlider() {

        // Only the fragment's list is cleared. The Adapter holds a copy, so the slider on screen
        // stays as it is until the response arrives.
        if (sliderList != null)
            sliderList.clear();

        RequestParams params = new RequestParams();
        params.addBodyParameter("catid", catid); // 分类id

        HttpUtils http = new HttpUtils();

        http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getSlider, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (isAdded()) {

                    try {
                        // Writes the same jsonObj and result fields as the list callback.
                        jsonObj = new JSONObject(responseInfo.result);
                        result = jsonObj.getString("result");
                        if ("failed".equals(result)) {
                            Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();

                        } else {

                            GetMainSlider getMainslider = GsonUtil.GsonToObject(responseInfo.result, GetMainSlider.class);
                            // getData() may be null. setSlider then leaves the Adapter's slider
                            // list empty and makes textViews zero-length.
                            sliderList = getMainslider.getData();
                            adapter.setSlider(sliderList);

                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // Only JSONException is caught here, so exceptions from the Gson parse or
                        // from the Adapter are not handled in this method.
                        Toast.makeText(getActivity(), "转化异常", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * listview适配器
     */
    private class Adapter extends BaseAdapter {

        /**
         * Shadows the fragment's sliderList, so getView reads this copy. It starts empty, which
         * makes row 0 hide the pager until the first slider response.
         */
        private List<MainSlider> sliderList = new ArrayList<>();

        // 布局填充器
        private LayoutInflater mInflater;
        /**
         * Shadows the fragment's newsList. setList stores the caller's list here by reference.
         */
        private List<NewsListitem> newsList;

        /**
         * Also creates the fragment-level pagerAdapter and viewList, which row 0 reuses on every
         * bind.
         */
        public Adapter(FragmentActivity activity) {
            mInflater = LayoutInflater.from(activity);
            pagerAdapter = new MyPagerAdapter(activity);
            viewList = new ArrayList<>();
        }

        public void setSlider(List<MainSlider> sliderList) {
            this.sliderList.clear();
            if (sliderList != null)
                this.sliderList.addAll(sliderList);
            // The dot array is sized from the same list the SLIDER branch iterates over, so the
            // dot indexes line up with the slider entries.
            textViews = new TextView[this.sliderList.size()];
        }


        public void setList(List<NewsListitem> newsList) {
            this.newsList = newsList;
        }


        @Override
        public int getCount() {
            // Adds one row for the slider at position 0. For example, 10 news items give 11 rows,
            // and a null list gives 1 row.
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


        /**
         * 看每行的类型
         */
        @Override
        public int getItemViewType(int position) {

            // The row type comes from matching the item's name against the four category strings.
            // Any unmatched name falls back to ARTICLE, so that item is bound as an article row.
            return position == 0 ? SLIDER : getString(R.string.news_class_pictures).equals(newsList.get(position - 1).getName()) ? PICTURE :
                    getString(R.string.news_class_article).equals(newsList.get(position - 1).getName()) ? ARTICLE :
                            getString(R.string.news_class_video).equals(newsList.get(position - 1).getName()) ? VIDEO :
                                    getString(R.string.news_class_special).equals(newsList.get(position - 1).getName()) ? SPECIAL :
                                            ARTICLE;

        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of type constants, from SLIDER at 0 through SPECIAL at 4.
            return 5;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ListView passes back only a convertView of the same type, so the tag cast in the
            // else branch matches the holder created here.
            final int type = getItemViewType(position);
            SliderHolder sliderHolder = null;
            ArticleHolder articleholder = null;
            PictureHolder pictureHolder = null;
            VideoHolder videoHolder = null;
            SpecialHolder specialHolder = null;


            // A new row is inflated, ViewUtils.inject fills the holder's @ViewInject fields from
            // it, and the tag keeps that holder for later reuse.
            if (convertView == null) {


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
                        // Special rows use the video layout. SpecialHolder also reads R.id.video
                        // for its flag image.
                        convertView = mInflater.inflate(R.layout.news_list_video, null);
                        specialHolder = new SpecialHolder();

                        ViewUtils.inject(specialHolder, convertView);

                        convertView.setTag(specialHolder);
                        break;
                    case SLIDER:


                        convertView = mInflater.inflate(R.layout.news_list_slider, null);
                        sliderHolder = new SliderHolder();

                        ViewUtils.inject(sliderHolder, convertView);

                        convertView.setTag(sliderHolder);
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

                        videoHolder = (VideoHolder) convertView.getTag();

                        break;
                    case SPECIAL:

                        specialHolder = (SpecialHolder) convertView.getTag();

                        break;
                    case SLIDER:

                        sliderHolder = (SliderHolder) convertView.getTag();

                        break;
                }
            }

            // Every news type reads item position − 1, because position 0 is the slider row.
            switch (type) {
                case ARTICLE:
                    String content = newsList.get(position - 1).getDescription();
                    articleholder.content.setText(content);

                    // A null or empty thumb hides the image. Any other value is taken as a path
                    // under QuadatorConstant.img.
                    if (newsList.get(position - 1).getThumb() == null || newsList.get(position - 1).getThumb().length() == 0) {

                        articleholder.img.setVisibility(View.GONE);

                    } else {

                        bitmap.display(articleholder.img, QuadatorConstant.img + newsList.get(position - 1).getThumb());
                        articleholder.img.setVisibility(View.VISIBLE);
                    }

                    articleholder.title.setText(newsList.get(position - 1).getTitle());

                    // "number" shows the relative time and "time" shows month and day. created
                    // must have month digits at 5–6 and day digits at 8–9, as in yyyy-MM-dd…; a
                    // shorter string makes substring throw.
                    articleholder.number.setText(RelativeDateFormat.format(DateUtils.StringToDate(newsList.get(position - 1).getCreated())));
                    String month = newsList.get(position - 1).getCreated().substring(5, 7);
                    String day = newsList.get(position - 1).getCreated().substring(8, 10);
                    articleholder.time.setText(month + "月" + day + "日");

                    // A new listener is set on each bind, replacing the one a recycled view had.
                    // The captured final position therefore always refers to the item bound last.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("contentid", newsList.get(position - 1).getContentid());
                            intent.putExtra("topicid", newsList.get(position - 1).getTopicid());
                            intent.putExtra("description", newsList.get(position - 1).getDescription());
                            intent.putExtra("thumb", newsList.get(position - 1).getThumb());

                            intent.putExtra("title", newsList.get(position - 1).getTitle());
                            intent.putExtra("name", newsList.get(position - 1).getName());


                            intent.setClass(getActivity(), NewsDetailsArticleActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case PICTURE:
                    String description = newsList.get(position - 1).getDescription();

                    // The description field holds comma-separated image paths. The loop stops
                    // after index 2, so "a,b,c,d" fills the three views with a, b and c. With
                    // fewer paths, only that many views are updated.
                    String[] list = description.split(",");
                    View[] picsView = new View[]{
                            pictureHolder.pics_img01,
                            pictureHolder.pics_img02,
                            pictureHolder.pics_img03};

                    for (int i = 0; i < list.length; i++) {
                        bitmap.display(picsView[i],
                                QuadatorConstant.img + list[i]);
                        if (i == 2)
                            break;
                    }
                    pictureHolder.pics_title.setText(newsList.get(position - 1).getTitle());

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("contentid", newsList.get(position - 1).getContentid());
                            intent.putExtra("topicid", newsList.get(position - 1).getTopicid());
                            intent.putExtra("description", newsList.get(position - 1).getDescription());
                            intent.putExtra("thumb", newsList.get(position - 1).getThumb());

                            intent.putExtra("title", newsList.get(position - 1).getTitle());
                            intent.putExtra("name", newsList.get(position - 1).getName());

                            intent.setClass(getActivity(), NewsDetailsPictureActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case VIDEO:

                    String videocontent = newsList.get(position - 1).getDescription();
                    videoHolder.content.setText(videocontent);

                    // A null or empty thumb hides the image.
                    if (newsList.get(position - 1).getThumb() == null || newsList.get(position - 1).getThumb().length() == 0) {
                        videoHolder.img.setVisibility(View.GONE);
                    } else {


                        String thumb = newsList.get(position - 1).getThumb();

                        // A thumb that starts with "http" is used as a full address. Anything else
                        // is treated as a path under QuadatorConstant.img.
                        if (thumb.startsWith("http")) {
                            bitmap.display(videoHolder.img, thumb);
                        } else
                            bitmap.display(videoHolder.img, QuadatorConstant.img + thumb);
                        videoHolder.img.setVisibility(View.VISIBLE);
                    }
                    videoHolder.title.setText(newsList.get(position - 1).getTitle());

                    videoHolder.number.setText(RelativeDateFormat.format(DateUtils.StringToDate(newsList.get(position - 1).getCreated())));
                    String videomonth = newsList.get(position - 1).getCreated().substring(5, 7);
                    String videoday = newsList.get(position - 1).getCreated().substring(8, 10);
                    videoHolder.time.setText(videomonth + "月" + videoday + "日");

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("contentid", newsList.get(position - 1).getContentid());
                            intent.putExtra("topicid", newsList.get(position - 1).getTopicid());
                            intent.putExtra("description", newsList.get(position - 1).getDescription());
                            intent.putExtra("thumb", newsList.get(position - 1).getThumb());

                            intent.putExtra("title", newsList.get(position - 1).getTitle());
                            intent.putExtra("name", newsList.get(position - 1).getName());

                            intent.setClass(getActivity(), NewsDetailsVideoActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case SPECIAL:

                    String spcontent = newsList.get(position - 1).getDescription();
                    specialHolder.content.setText(spcontent);

                    if (newsList.get(position - 1).getThumb() == null || newsList.get(position - 1).getThumb().length() == 0) {

                        specialHolder.img.setVisibility(View.GONE);

                    } else {

                        bitmap.display(specialHolder.img, QuadatorConstant.img + newsList.get(position - 1).getThumb());
                        specialHolder.img.setVisibility(View.VISIBLE);
                    }
                    // The flag image marks the row as a special item.
                    specialHolder.flag.setBackgroundResource(R.drawable.img_special);
                    specialHolder.title.setText(newsList.get(position - 1).getTitle());

                    specialHolder.number.setText(RelativeDateFormat.format(DateUtils.StringToDate(newsList.get(position - 1).getCreated())));
                    String sptmonth = newsList.get(position - 1).getCreated().substring(5, 7);
                    String spday = newsList.get(position - 1).getCreated().substring(8, 10);
                    specialHolder.time.setText(sptmonth + "月" + spday + "日");

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Special detail intents carry only contentid, thumb and title.
                            Intent intent = new Intent();
                            intent.putExtra("contentid", newsList.get(position - 1).getContentid());
                            intent.putExtra("thumb", newsList.get(position - 1).getThumb());
                            intent.putExtra("title", newsList.get(position - 1).getTitle());
                            intent.setClass(getActivity(), NewsDetailsSpecialActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;

                case SLIDER:

                    // The slider row is rebuilt from scratch on every bind: old pages and dots are
                    // removed first, and an empty slider list hides the pager.
                    viewList.clear();
                    sliderHolder.group.removeAllViews();
                    if (sliderList == null || sliderList.size() == 0) {
                        sliderHolder.viewpager.setVisibility(View.GONE);
                        break;
                    }
                    sliderHolder.viewpager.setVisibility(View.VISIBLE);
                    for (int i = 0; i < sliderList.size(); i++) {

                        // One page view per slider entry. Index i in viewList matches
                        // sliderList.get(i) in MyPagerAdapter.
                        viewList.add(mInflater.inflate(R.layout.layout_newsdetail_picitem, null));

                        //设置ViewGroup
                        textView = new TextView(getActivity());
                        // Each dot is 15 by 15 pixels. Dot 0 starts selected to match
                        // setCurrentItem(0) below.
                        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(15, 15);
                        l.gravity = Gravity.CENTER;

                        textView.setLayoutParams(l);
                        textView.setPadding(0, 0, 20, 0);
                        // textViews has the same size as sliderList because setSlider sized it
                        // from that list, so index i is in range.
                        textViews[i] = textView;

                        if (i == 0) {
                            textViews[i].setBackgroundResource(R.drawable.radio_sel);
                        } else {
                            textViews[i].setBackgroundResource(R.drawable.radio);
                        }
                        sliderHolder.group.addView(textViews[i]);

                    }

                    // The pager adapter reads these two lists by index and receives them fresh on
                    // each bind.
                    pagerAdapter.setSliderList(sliderList);
                    pagerAdapter.setViewList(viewList);
                    sliderHolder.viewpager.setAdapter(pagerAdapter);
                    sliderHolder.viewpager.setOnPageChangeListener(new MyListener());
                    sliderHolder.viewpager.setCurrentItem(0);
                    sliderHolder.viewpager.startAutoScroll();
                    sliderHolder.viewpager.setInterval(5000);
                    sliderHolder.viewpager.setCycle(true);

                    break;
            }

            return convertView;
        }
    }

    class SliderHolder {
        @ViewInject(R.id.news_slider_viewGroup)
        ViewGroup group;
        @ViewInject(R.id.news_slider_viewpager)
        AutoScrollViewPager viewpager;
    }

    class ArticleHolder {

        @ViewInject(R.id.news_list_title)
        TextView title;
        @ViewInject(R.id.news_list_img)
        ImageView img;
        @ViewInject(R.id.news_list_text)
        TextView content;
        @ViewInject(R.id.news_list_comnumber)
        TextView number;
        @ViewInject(R.id.news_list_time)
        TextView time;
    }

    class PictureHolder {

        @ViewInject(R.id.news_list_pics_img01)
        ImageView pics_img01;
        @ViewInject(R.id.news_list_pics_img02)
        ImageView pics_img02;
        @ViewInject(R.id.news_list_pics_img03)
        ImageView pics_img03;
        @ViewInject(R.id.news_list_pics_title)
        TextView pics_title;
    }

    class VideoHolder {

        @ViewInject(R.id.news_videolist_title)
        TextView title;
        @ViewInject(R.id.news_videolist_img)
        ImageView img;
        @ViewInject(R.id.news_videolist_text)
        TextView content;
        @ViewInject(R.id.news_videolist_comnumber)
        TextView number;
        @ViewInject(R.id.news_videolist_time)
        TextView time;
    }

    /**
     * Uses the same view ids as VideoHolder, plus the flag image.
     */
    class SpecialHolder {
        @ViewInject(R.id.news_videolist_title)
        TextView title;
        @ViewInject(R.id.news_videolist_img)
        ImageView img;
        @ViewInject(R.id.news_videolist_text)
        TextView content;
        @ViewInject(R.id.news_videolist_comnumber)
        TextView number;
        @ViewInject(R.id.news_videolist_time)
        TextView time;
        @ViewInject(R.id.video)
        ImageView flag;
    }

    /**
     * Serves slider pages from viewList, taking each page's content from sliderList at the same
     * index.
     */
    private class MyPagerAdapter extends PagerAdapter {
        public MyPagerAdapter(FragmentActivity activity) {

        }

        private ArrayList<View> viewList;
        private List<MainSlider> sliderList;

        public void setViewList(ArrayList<View> viewList) {
            this.viewList = viewList;
        }

        public void setSliderList(List<MainSlider> sliderList) {
            this.sliderList = sliderList;
        }

        /**
         * POSITION_NONE tells ViewPager to drop and re-instantiate every page whenever the data
         * changes.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Equals the slider entry count, because getView adds one page view per entry.
            return viewList != null ? viewList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object returned by instantiateItem is the page view itself.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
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

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(View container, final int position) {


            ((ViewPager) container).addView(viewList.get(position));

            // Looks up the image and title inside the page view that was just added to the pager.
            ImageView img = (ImageView) viewList.get(position).findViewById(R.id.newsdeteil_pictures_img);
            TextView title = (TextView) viewList.get(position).findViewById(R.id.newsdeteil_pictures_title);

            // Slider thumbs are always treated as paths under QuadatorConstant.img.
            bitmap.display(img, QuadatorConstant.img + sliderList.get(position).getThumb());
            title.setText(sliderList.get(position).getTitle());
            viewList.get(position).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.putExtra("contentid", sliderList.get(position).getContentid());
                    intent.putExtra("topicid", sliderList.get(position).getTopicid());
                    intent.putExtra("description", sliderList.get(position).getDescription());
                    intent.putExtra("thumb", sliderList.get(position).getThumb());
                    intent.putExtra("title", sliderList.get(position).getTitle());
                    intent.putExtra("name", sliderList.get(position).getName());
                    System.out.println();
                    // The detail activity is chosen by matching the item name against the four
                    // category strings.
                    if (getString(R.string.news_class_article).equals(sliderList.get(position).getName()))
                        intent.setClass(getActivity(), NewsDetailsArticleActivity.class);
                    else if (getString(R.string.news_class_pictures).equals(sliderList.get(position).getName()))
                        intent.setClass(getActivity(), NewsDetailsPictureActivity.class);
                    else if (getString(R.string.news_class_video).equals(sliderList.get(position).getName()))
                        intent.setClass(getActivity(), NewsDetailsVideoActivity.class);
                    else if (getString(R.string.news_class_special).equals(sliderList.get(position).getName()))
                        intent.setClass(getActivity(), NewsDetailsSpecialActivity.class);

                    // getComponent() is null when no setClass branch matched, so an entry with an
                    // unknown name opens nothing.
                    if (intent.getComponent() != null)
                        startActivity(intent);
                }
            });

            return viewList.get(position);
        }

    }


    /**
     * Moves the dot highlight to the selected slider page.
     */
    private class MyListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int positon, float arg1, int offset) {
        }

        @Override
        public void onPageSelected(int position) {
            // 改变ViewGroup中的小点
            for (int i = 0; i < textViews.length; i++) {
                // The selected dot is set on every pass and the others are reset. For example,
                // with 3 dots and position 1, dot 1 ends selected and dots 0 and 2 plain.
                textViews[position].setBackgroundResource(R.drawable.radio_sel);

                if (position != i)
                    textViews[i].setBackgroundResource(R.drawable.radio);
            }
        }

    }
}
