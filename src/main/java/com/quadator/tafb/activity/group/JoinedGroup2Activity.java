/*
 * Shows a group in two swipeable tabs: the left lists the group's threads and the right lists its
 * members, each fetched page by page from the server for the group id `fid`. Both lists are
 * `XListView`s that report pull-to-refresh and load-more to this activity. The activity uses
 * `currentId`, kept up to date by the page-change listener, to decide which of the two requests to
 * repeat. Each list has its own page counter. A request for page 1 rebuilds the list and its
 * adapter; later pages are appended, and the counter is stepped back when a page fails or comes
 * back empty. Row taps open a thread, a member's friend screen or the user's own profile editor,
 * and the top-right button opens a group popup.
 */
package com.quadator.tafb.activity.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivity;
import com.quadator.tafb.po.group.GroupInfo;
import com.quadator.tafb.po.group.JoinedGroupData;
import com.quadator.tafb.po.group.JoinedGroupMemberData;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.ShowPopup;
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
import java.util.List;

import org.json.JSONObject;

/**
 * 圈子所在小圈子
 */
public class JoinedGroup2Activity extends BaseActivity implements
        XListView.IXListViewListener {
    /**
     * Top-bar views are filled in by `ViewUtils.inject` in `onCreate`, so they are null before
     * that call.
     */
    @ViewInject(R.id.main_top_left)
    ImageView main_top_left;
    @ViewInject(R.id.main_top_middle)
    TextView main_top_middle;
    @ViewInject(R.id.main_top_right)
    Button main_top_right;
    /**
     * Text for the top-bar middle view, read from the intent extra "title".
     */
    private String title;
    /**
     * One-based page of the left list that was last requested. `onLoadMore` raises it before the
     * request, refresh and `onResume` set it back to 1, and the callbacks lower it again when that
     * page fails or is empty.
     */
    private int currentPage = 1;
    /**
     * Thread rows of the left list. The left adapter holds this same list object, so appending to
     * it and calling `notifyDataSetChanged` shows the new rows; page 1 replaces it with a new list
     * and a new adapter.
     */
    private List<GroupInfo> datas;
    /**
     * Rows asked for per request by both the thread and the member endpoints.
     */
    private static final int pageSize = 20;
    private LeftListViewAdapter leftAdapter;
    private RightListViewAdapter rightAdapter;
    @ViewInject(R.id.joined_group_viewpager)
    ViewPager joined_group_viewpager;
    @ViewInject(R.id.joined_linear_left)
    LinearLayout joined_linear_left;
    @ViewInject(R.id.joined_linear_right)
    LinearLayout joined_linear_right;
    @ViewInject(R.id.joined_tv_left)
    TextView joined_tv_left;
    @ViewInject(R.id.joined_tv_right)
    TextView joined_tv_right;
    /**
     * Taken from the two inflated pager layouts in `initViewPager`, not by injection.
     */
    private XListView joined_group_left_listview;
    private XListView joined_group_right_listview;
    /**
     * Tab index written only by `onPageSelected`. `onRefresh` and `onLoadMore` read it to choose
     * which list to reload, because both lists share this activity as their listener.
     */
    private int currentId = 0;// 0代表左边 1代表右边
    /**
     * Group id from the intent extra "fid". It is sent with every request and handed to the popup.
     */
    private String fid;
    /**
     * Member rows of the right list, shared with the right adapter in the same way that `datas` is
     * shared with the left adapter.
     */
    private List<JoinedGroupMemberData.Data> memberDatas;
    QuadatorApplication app;
    private BitmapUtils bitmapUtils;
    /**
     * User id stored as an int under "dzuserid" in the "usermsg" preferences, turned into a
     * string; if the key is absent it becomes "0". Member uids are compared against it to
     * recognise the user's own row.
     */
    private String dzuserid;
    /**
     * Taken from the intent extra "isAuthor", which defaults to false. It is saved to preferences
     * and passed to the popup.
     */
    private boolean isAuthor = false;
    /**
     * The top of this view is added to the status-bar height to place the popup.
     */
    @ViewInject(R.id.joined2_line)
    LinearLayout line;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are injected before `initUI` uses them, and `fid` and
        // `dzuserid` are read before `initUI`, because `initViewPager` starts the member request
        // with them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joined2);
        ViewUtils.inject(this);
        app = (QuadatorApplication) getApplication();
        bitmapUtils = app.bitmap;
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        fid = intent.getStringExtra("fid");
        isAuthor = intent.getBooleanExtra("isAuthor", false);
        sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
        dzuserid = sp.getInt("dzuserid", 0) + "";
        // `commit` writes synchronously, so screens that read "isAuthor" from "usermsg" see this
        // group's value once `onCreate` returns.
        sp.edit().putBoolean("isAuthor", isAuthor).commit();
        initUI();
        // Starts the first page of the left list.
        getGroupInfo(fid);
    }

    /**
     * Inflates both tab pages, wires their lists, installs a pager adapter over the fixed pair of
     * views and starts the member request.
     */
    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view1 = inflater.inflate(R.layout.activity_joined_viewpager_left, null);
        View view2 = inflater.inflate(R.layout.activity_joined_viewpager_right, null);
        joined_group_left_listview = (XListView) view1
                .findViewById(R.id.joined_group_left_listview);
        joined_group_right_listview = (XListView) view2
                .findViewById(R.id.joined_group_right_listview);
        // Both lists get the same listener. Which request runs is decided by `currentId`, not by
        // which list fired.
        joined_group_right_listview.setXListViewListener(this);
        joined_group_right_listview.setPullLoadEnable(true);
        joined_group_right_listview.setPullRefreshEnable(true);
        joined_group_left_listview.setXListViewListener(this);
        joined_group_left_listview.setPullLoadEnable(true);
        joined_group_left_listview.setPullRefreshEnable(true);
        // Final so the anonymous adapter below can capture it. Index 0 is the thread page and
        // index 1 is the member page.
        final ArrayList<View> views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        // `instantiateItem` returns the view itself as the page key, so `isViewFromObject` only
        // needs an identity comparison.
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }

        };
        joined_group_viewpager.setAdapter(mPagerAdapter);
        MyOnPageChangeListener listener = new MyOnPageChangeListener();
        joined_group_viewpager.setOnPageChangeListener(listener);
        joined_group_viewpager.setCurrentItem(0);
        // Called directly so that `currentId` and the tab highlighting are set for page 0 without
        // depending on the pager reporting the selection.
        listener.onPageSelected(0);
        // The member list loads its first page here, once; later member loads only come from
        // refresh or load-more.
        getMemberData(dzuserid, fid);
    }

    /**
     * One-based page of the member list, raised and lowered the same way as `currentPage`.
     */
    private int memberCurrentPage = 1;

    /**
     * 获取该圈子下所有小圈子
     *
     * @param fid
     */
    private void getGroupInfo(String fid) {
        // `currPage` carries `currentPage`, which the caller has already set: 1 for a refresh, or
        // the incremented value for load-more.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("fid", fid + "");
        params.addQueryStringParameter("pageSize", pageSize + "");
        params.addQueryStringParameter("currPage", currentPage + "");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPcThreadByFid, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Stops both the refresh and the load-more indicators, whichever action
                        // started the request.
                        joined_group_left_listview.stopRefresh();
                        joined_group_left_listview.stopLoadMore();
                        // Undoes the increment from `onLoadMore`, then clamps at 1. For example,
                        // if loading page 3 fails, `currentPage` goes back to 2 and the next
                        // load-more asks for page 3 again.
                        if (currentPage > 1)
                            currentPage--;
                        if (currentPage < 1)
                            currentPage = 1;
                        Toast.makeText(JoinedGroup2Activity.this,
                                getString(R.string.error_connect),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            joined_group_left_listview.stopRefresh();
                            joined_group_left_listview.stopLoadMore();
                            // The body must be a JSON object with a "result" string. If the key is
                            // missing, `getString` throws and the catch block treats it as a
                            // failure.
                            JSONObject json = new JSONObject(responseInfo.result);
                            String result = json.getString("result");
                            System.out.println(responseInfo.result);
                            // Any result other than "successful" gets the same rollback and error
                            // toast as a network failure.
                            if (!result.equals("successful")) {
                                if (currentPage > 1)
                                    currentPage--;
                                if (currentPage < 1)
                                    currentPage = 1;
                                Toast.makeText(JoinedGroup2Activity.this,
                                        getString(R.string.error_connect),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                JoinedGroupData jdata = GsonUtil
                                        .GsonToObject(responseInfo.result,
                                                JoinedGroupData.class);
                                List<GroupInfo> groupInfos = jdata.getData();
                                // On page 1 a new list and adapter replace the old ones, so a
                                // refresh shows only the fresh first page.
                                if (currentPage == 1) {
                                    datas = new ArrayList<GroupInfo>();
                                    datas.addAll(groupInfos);
                                    leftAdapter = new LeftListViewAdapter(
                                            datas, JoinedGroup2Activity.this);
                                    joined_group_left_listview
                                            .setAdapter(leftAdapter);
                                } else {
                                    // An empty later page means there is nothing more. Stepping
                                    // back keeps the counter on the last page that had rows: if
                                    // page 4 is empty, `currentPage` becomes 3.
                                    if (groupInfos.size() == 0) {
                                        currentPage--;
                                        Toast.makeText(
                                                JoinedGroup2Activity.this,
                                                "没有更多了", Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        // Appends to the same list the adapter reads, then asks
                                        // the list to redraw.
                                        datas.addAll(groupInfos);
                                        leftAdapter.notifyDataSetChanged();
                                        Toast.makeText(
                                                JoinedGroup2Activity.this,
                                                "加载成功",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        } catch (Exception e) {
                            // Parse errors and other exceptions in this callback roll the page
                            // back exactly like a failed request.
                            if (currentPage > 1)
                                currentPage--;
                            if (currentPage < 1)
                                currentPage = 1;
                            Toast.makeText(JoinedGroup2Activity.this,
                                    getString(R.string.error_connect),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                });
    }

    /**
     * 获取该圈子所有成员
     */
    private void getMemberData(String uid, String fid) {
        // The member request also sends the user id as "uid", alongside the group id and paging
        // values.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("fid", fid + "");
        params.addQueryStringParameter("uid", uid + "");
        params.addQueryStringParameter("pageSize", pageSize + "");
        params.addQueryStringParameter("currPage", memberCurrentPage + "");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getMembersGroup, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Only decrements from above 1, so the counter cannot fall below 1 here.
                        if (memberCurrentPage > 1)
                            memberCurrentPage--;
                        joined_group_right_listview.stopRefresh();
                        joined_group_right_listview.stopLoadMore();
                        Toast.makeText(JoinedGroup2Activity.this,
                                getString(R.string.error_connect),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            joined_group_right_listview.stopRefresh();
                            joined_group_right_listview.stopLoadMore();
                            JSONObject json = new JSONObject(responseInfo.result);
                            String result = json.getString("result");
                            System.out.println(responseInfo.result);
                            if (!result.equals("successful")) {
                                Toast.makeText(JoinedGroup2Activity.this,
                                        getString(R.string.error_connect),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                JoinedGroupMemberData jdata = GsonUtil
                                        .GsonToObject(responseInfo.result,
                                                JoinedGroupMemberData.class);
                                // On page 1 the member list and adapter are recreated, dropping
                                // any earlier pages.
                                if (memberCurrentPage == 1) {
                                    joined_group_right_listview.stopRefresh();
                                    memberDatas = new ArrayList<JoinedGroupMemberData.Data>();
                                    memberDatas.addAll(jdata.getData());
                                    rightAdapter = new RightListViewAdapter(
                                            memberDatas,
                                            JoinedGroup2Activity.this);
                                    joined_group_right_listview
                                            .setAdapter(rightAdapter);
                                } else {
                                    joined_group_right_listview.stopLoadMore();
                                    // An empty later page shows a toast and steps the counter
                                    // back, so the next load-more asks for the same page again.
                                    if (memberCurrentPage > 1
                                            && jdata.getData().size() == 0) {
                                        Toast.makeText(
                                                JoinedGroup2Activity.this,
                                                "没有更多了!", Toast.LENGTH_SHORT)
                                                .show();
                                        memberCurrentPage--;
                                    } else {
                                        // Appends to the list the right adapter holds, then
                                        // redraws.
                                        memberDatas.addAll(jdata.getData());
                                        rightAdapter.notifyDataSetChanged();
                                    }
                                }

                            }
                        } catch (Exception e) {
                            if (memberCurrentPage > 1)
                                memberCurrentPage--;
                            joined_group_right_listview.stopLoadMore();
                            joined_group_right_listview.stopRefresh();
                            Toast.makeText(JoinedGroup2Activity.this,
                                    getString(R.string.error_connect),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                });
    }

    /**
     * `ViewUtils.inject` binds these ids to this method through the annotation. Taps on the two
     * tab headers, the back view and the menu button all arrive here.
     */
    @OnClick({R.id.main_top_left, R.id.main_top_right, R.id.joined_linear_left,
            R.id.joined_linear_right})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.joined_linear_left:
                // Switching the pager page leads to `onPageSelected`, which updates `currentId`
                // and the tab colours.
                joined_group_viewpager.setCurrentItem(0);
                break;
            case R.id.joined_linear_right:
                joined_group_viewpager.setCurrentItem(1);
                break;
            case R.id.main_top_left:
                finish();
                break;
            case R.id.main_top_right:
                // The top of the window's visible frame is used as the status-bar height. The
                // popup's vertical offset is that height plus `line`'s top, e.g. 50 + 120 = 170
                // pixels.
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int statusBarHeight = frame.top;
                View layout = findViewById(R.id.joined2);
                ShowPopup popup = new ShowPopup(this);
                popup.setAuthor(isAuthor);
                popup.showGroupPopup(statusBarHeight + line.getTop(), layout, fid,
                        dzuserid);
                break;

            default:
                break;
        }
    }

    /**
     * Records the selected tab in `currentId`. It gives the selected header the `sanjiao`
     * background and the `group_tv_top_select` text colour, and gives the other header no
     * background and black text.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            currentId = position;
            if (position == 0) {
                joined_linear_left.setBackgroundResource(R.drawable.sanjiao);
                joined_linear_right.setBackgroundDrawable(null);
                joined_tv_left.setTextColor(getResources().getColor(
                        R.color.group_tv_top_select));
                joined_tv_right.setTextColor(getResources().getColor(
                        R.color.black));
            } else {
                joined_linear_right.setBackgroundResource(R.drawable.sanjiao);
                joined_linear_left.setBackgroundDrawable(null);
                joined_tv_right.setTextColor(getResources().getColor(
                        R.color.group_tv_top_select));
                joined_tv_left.setTextColor(getResources().getColor(
                        R.color.black));
            }
        }

        /**
         * Scroll progress and scroll-state changes are not used.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Renders thread rows from the list it was given. `getItem` returns null and `getItemId`
     * returns 0, so row data is always read through `datas.get(position)`.
     */
    private class LeftListViewAdapter extends BaseAdapter {
        private List<GroupInfo> datas;
        private LayoutInflater mInflater;

        public LeftListViewAdapter(List<GroupInfo> datas, Context context) {
            super();
            this.datas = datas;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row view is inflated only when there is none to recycle. Its child views
                // are cached in a `ViewHolder` stored as the tag, so recycled rows skip the
                // `findViewById` lookups.
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.activity_joined_group_list_item, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView
                            .findViewById(R.id.joined_group_list_item_title);
                    holder.time = (TextView) convertView
                            .findViewById(R.id.joined_group_list_item_time);
                    holder.author = (TextView) convertView
                            .findViewById(R.id.joined_group_list_item_author);
                    holder.huifu = (TextView) convertView
                            .findViewById(R.id.joined_group_list_item_huifu);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(datas.get(position).getSubject());
                holder.time.setText(datas.get(position).getDateline());
                holder.author.setText(datas.get(position).getAuthor());
                holder.huifu.setText(datas.get(position).getReplies());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A new listener is set on every bind, so a recycled row opens the thread at its
            // current position. The thread's tid is sent as "mtid" together with a fixed "name".
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("mtid", datas.get(position).getTid());
                    intent.putExtra("name", "圈子");
                    intent.setClass(JoinedGroup2Activity.this,
                            GroupDeatailActivity.class);
                    startActivity(intent);

                }
            });
            return convertView;
        }

    }

    /**
     * Renders member rows with name and avatar. The tap action depends on whether the row is the
     * current user and whether the member's status marks them as a friend.
     */
    private class RightListViewAdapter extends BaseAdapter {
        private List<JoinedGroupMemberData.Data> memberDatas;
        private LayoutInflater mInflater;

        public RightListViewAdapter(
                List<JoinedGroupMemberData.Data> memberDatas, Context context) {
            super();
            this.memberDatas = memberDatas;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return memberDatas == null ? 0 : memberDatas.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            try {
                ViewHolder2 holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.activity_joined_group_right_list_item,
                            null);
                    holder = new ViewHolder2();
                    holder.name = (TextView) convertView
                            .findViewById(R.id.name);
                    holder.img = (ImageView) convertView.findViewById(R.id.img);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder2) convertView.getTag();
                }
                holder.name.setText(memberDatas.get(position).getUsername());
                // The avatar URL is `getMemberPic` followed by the member's uid, and it is loaded
                // through the application's shared `BitmapUtils`.
                bitmapUtils.display(holder.img, QuadatorConstant.getMemberPic
                        + memberDatas.get(position).getUid());
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A uid equal to `dzuserid` marks the user's own row, which opens the
                        // personal-message editor instead of the friend screen.
                        if (!dzuserid.equals(memberDatas.get(position)
                                .getUid())) {
                            // 不是自己
                            Intent intent = new Intent(JoinedGroup2Activity.this,
                                    FriendActivity.class);
                            // A status of "1" sends `isFrent` as true; any other value sends
                            // false.
                            String status = memberDatas.get(position).getStatus();
                            intent.putExtra("username", memberDatas
                                    .get(position).getUsername());
                            // The friend screen receives the uid as an int, parsed from the
                            // member's string uid.
                            intent.putExtra("uid", Integer
                                    .parseInt(memberDatas.get(position)
                                            .getUid()));
                            if (status.equals("1")) {
                                // 是好友
                                intent.putExtra("isFrent", true);
                            } else {
                                intent.putExtra("isFrent", false);
                            }
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(JoinedGroup2Activity.this,
                                    EditPersonalMessageActivity.class));
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Child views cached per thread row through `setTag`.
     */
    class ViewHolder {
        TextView title, time, author, huifu;
    }

    /**
     * Child views cached per member row through `setTag`.
     */
    class ViewHolder2 {
        TextView name;
        ImageView img;
    }

    /**
     * Fills the top bar, then builds the pager, which in turn starts the member request. This is
     * why it runs after the intent and preference values have been read.
     */
    private void initUI() {
        main_top_middle.setText(title);
        main_top_right.setBackgroundResource(R.drawable.btn_right);
        initViewPager();
    }

    /**
     * Pull-to-refresh from either list resets the visible tab's counter to 1 and reloads that tab
     * only, so its list and adapter are rebuilt.
     */
    @Override
    public void onRefresh() {
        if (currentId == 0) {
            currentPage = 1;
            getGroupInfo(fid);
        } else {
            memberCurrentPage = 1;
            getMemberData(dzuserid, fid);
        }
    }

    /**
     * Raises the visible tab's counter before requesting it; for example, page 2 becomes 3 and
     * page 3 is requested. The callbacks lower it back if that page fails or is empty.
     */
    @Override
    public void onLoadMore() {
        if (currentId == 0) {
            currentPage++;
            getGroupInfo(fid);
        } else {
            memberCurrentPage++;
            getMemberData(dzuserid, fid);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with `StatService.onResume` below, so the statistics library can measure time
        // spent on this screen.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Runs on every return to this screen, including right after onCreate, so the first page
        // of the left list is requested from both. It starts again from page 1, so the list and
        // adapter are rebuilt.
        currentPage = 1;
        getGroupInfo(fid);
    }

}
