/*
 * Lists goods from one remote endpoint for a category id passed in the launching intent, and lets
 * the user narrow the list through three dropdown popups and page through it with pull-to-refresh.
 * onCreate injects the views, initData builds the two fixed-text adapters, starts location updates
 * and prefetches the parent categories, and then getCategoryGoods loads the first page. The popups
 * and refresh callbacks share mutable state: currentPage and totalPage come from each server
 * reply, sort and sale hold the chosen ordering, cate_id and parentid hold the chosen category,
 * and currentList decides which request a refresh repeats. Every popup choice sets currentPage to
 * 1 before sending, so that the reply replaces the list instead of appending to it.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastActivity;
import com.quadator.tafb.activity.personal.PersonalCenterActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.po.shop.CateListData;
import com.quadator.tafb.po.shop.GoodData;
import com.quadator.tafb.po.shop.TopImgData;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.PullToRefreshView;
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
import com.zxingtafb.activity.CaptureActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements Runnable only so that initData can post this activity to the handler, and the
 * location listener so that it can receive AMapLocation fixes. The two pull-to-refresh interfaces
 * drive paging.
 */
public class ShopActivity extends Activity implements AMapLocationListener,
		Runnable, PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Both refresh listeners are set to this activity in onCreate. Every goods request callback
	 * calls onHeaderRefreshComplete and onFooterRefreshComplete, so whichever indicator is
	 * spinning gets stopped.
	 */
	@ViewInject(R.id.shop_pull_refresh_view)
	PullToRefreshView shop_pull_refresh_view;
	// 标题
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	@ViewInject(R.id.good_name)
	TextView good_name;
	private AlertDialog alertDialog;
	/**
	 * Read in initData. fenlei_chose uses its height to size the category popup to half the
	 * screen.
	 */
	private Display display;
	/**
	 * 分类布局
	 */
	@ViewInject(R.id.shop_rl_fenlei)
	RelativeLayout shop_rl_fenlei;
	/**
	 * 分类提示
	 */
	@ViewInject(R.id.shop_rl_fenlei_on)
	TextView shop_rl_fenlei_on;
	/**
	 * 分类图标
	 */
	@ViewInject(R.id.shop_rl_fenlei_off)
	TextView shop_rl_fenlei_off;

	/**
	 * 排序布局
	 */
	@ViewInject(R.id.shop_rl_paixu)
	RelativeLayout shop_rl_paixu;
	/**
	 * 排序提示
	 */
	@ViewInject(R.id.shop_rl_paixu_on)
	TextView shop_rl_paixu_on;
	/**
	 * 排序图标
	 */
	@ViewInject(R.id.shop_rl_paixu_off)
	TextView shop_rl_paixu_off;

	/**
	 * 折扣和附近
	 */
	@ViewInject(R.id.shop_rl_juli)
	RelativeLayout shop_rl_juli;
	/**
	 * 折扣和附近提示
	 */
	@ViewInject(R.id.shop_rl_juli_on)
	TextView shop_rl_juli_on;
	/**
	 * 折扣和附近图标
	 */
	@ViewInject(R.id.shop_rl_juli_off)
	TextView shop_rl_juli_off;
	/**
	 * 商品listview
	 */
	@ViewInject(R.id.shop_list)
	ListView shop_list;

	/**
	 * Replaced in onCreate and on each category tap, and shown again by popup row clicks.
	 * getCategoryGoods closes it with cancel and getSortedGoods closes it with dismiss, so it must
	 * exist before either request is sent.
	 */
	private ProgressDialog progressDialog;
	/**
	 * 全部分类左边
	 */
	@ViewInject(R.id.shop_fenlei_listview_left)
	ListView shop_fenlei_listview_left;
	/**
	 * 全部分类右边
	 */
	@ViewInject(R.id.shop_fenlei_listview_right)
	ListView shop_fenlei_listview_right;

	/**
	 * 排序
	 */
	private ListView shop_paixu_listview;
	/**
	 * 距离和折扣
	 */
	@ViewInject(R.id.shop_juli_listview)
	ListView shop_juli_listview;
	@ViewInject(R.id.shop_scroll)
	LinearLayout shop_scroll;
	// 分类选择布局
	@ViewInject(R.id.shop_content_fenlei)
	LinearLayout shop_content_fenlei;
	// 排序选择布局
	@ViewInject(R.id.shop_content_paixu)
	LinearLayout shop_content_paixu;
	// 折扣和附近布局
	@ViewInject(R.id.shop_content_juli)
	LinearLayout shop_content_juli;

	// 标题list
	private TextView[] textViews;
	// 图片集合
	private ArrayList<View> topviews;// 页面列表
	// 分类数据,这个数组里存放的是分类页所有的数
	private List<CateListData> cateList;
	/**
	 * Filled by getChildByParent with the children of the selected left row. Right-list clicks
	 * index into it by position.
	 */
	private List<CateListData> childCateList;

	/**
	 * Built once in initData from string arrays. Each popup sets colorTag just before showing, so
	 * the grey row reflects the current sort or sale.
	 */
	private ListViewAdapter paixu_adapter;
	private ListViewAdapter juli_adapter;

	/**
	 * Replaced by a page-1 reply and appended to by later pages. GoodAdapter holds the same list
	 * object, so addAll changes what it shows.
	 */
	private List<GoodData> goodList;

	private List<TopImgData> imgList;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	private int currentItem;

	private GoodAdapter goodAdapter;

	/**
	 * Stays "" until a category row is picked. After that it always equals parentid, because both
	 * are assigned together.
	 */
	private String cate_id = "";
	/**
	 * 0 before the first reply. Each successful reply overwrites it with the server's own
	 * currentPage. onFooterRefresh increments it, while onHeaderRefresh and popup clicks reset it
	 * to 1.
	 */
	private int currentPage = 0;
	/**
	 * Server-reported page count. onFooterRefresh compares currentPage + 1 against it to decide
	 * whether another page exists.
	 */
	private int totalPage = 0;
	/**
	 * Selects which request a refresh repeats: 1 is the category list (getCategoryGoods), and 2 or 3 is
	 * the sort or distance list (getSortedGoods).
	 */
	private int currentList = 1;
	/**
	 * The application-wide BitmapUtils. The default loading and failure images set in onCreate are
	 * configured on this shared instance.
	 */
	BitmapUtils bitmapUtils;
	private String[] paixu_data = null;
	private String[] juli_data = null;

	/**
	 * Created in initData. stopLocation removes the updates, destroys the manager and nulls this
	 * field on the first onPause. onResume does not recreate it.
	 */
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Latest non-null fix, kept by onLocationChanged(AMapLocation).
	 */
	private AMapLocation aMapLocation;
	/**
	 * Runs this activity's run() 12000 ms after initData posts it.
	 */
	private Handler handler = new Handler();
	private long exitTime = 0;

	/**
	 * Starts from the "sort" extra (default 3). juli_chose rows set it to 2, 0, 3 or 4 through
	 * getSortedGoods, and juli_chose reads it back to pick its highlighted row.
	 */
	private int sort;
	/**
	 * Starts from the "sale" extra (default 0). paixu_chose rows set it to the clicked row
	 * position, and paixu_chose highlights row number sale.
	 */
	private int sale;

	/**
	 * Starts from the "id" extra and is rewritten whenever a category row is picked.
	 * getSortedGoods always sends it as the "type" parameter, and fenlei_chose highlights the left
	 * row whose id equals it.
	 */
	private String parentid = "";

	/**
	 * Copied from the intent and sent unchanged as the "userlocation" parameter by both goods
	 * requests.
	 */
	private String userlocation = "";

	private QuadatorApplication app;

	public String strTitle;

	/**
	 * Order matters here. Injection has to run before the refresh listeners are set and before
	 * initData touches btn_more. The title has to be set before getCategoryGoods, because that
	 * method reads tv_title to choose sort and sale. The progress dialog has to exist before the
	 * request, because the callbacks cancel it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		ViewUtils.inject(this);
		shop_pull_refresh_view.setOnFooterRefreshListener(this);
		shop_pull_refresh_view.setOnHeaderRefreshListener(this);

		bitmapUtils = ((QuadatorApplication) getApplication()).bitmap;
		bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(
				R.drawable.default_error));
		bitmapUtils.configDefaultLoadingImage(getResources().getDrawable(
				R.drawable.jiazaimoren));
		initData();
		Intent intent = getIntent();
		// May be null when the extra is missing. getCategoryGoods builds its parameter with "" +
		// parentid, so a null here is sent as the text "null".
		parentid = intent.getStringExtra("id");
		String title = intent.getStringExtra("title");
		strTitle = title;
		userlocation = intent.getStringExtra("userlocation");

		tv_title.setText(title);
		// Defaults of 3 and 0 match the pair that getCategoryGoods sends for any title other than
		// "附近折扣".
		sort = intent.getIntExtra("sort", 3);
		sale = intent.getIntExtra("sale", 0);
		progressDialog = new ProgressDialog(ShopActivity.this);
		progressDialog.setMessage("正在加载,请稍候...");
		progressDialog.show();
		getCategoryGoods(parentid);
	}

	/**
	 * Registers this activity in the application's activitys list and shows the search button in
	 * the top bar. It then builds the sort and distance adapters, starts location updates and
	 * schedules run(). Finally it prefetches parent categories with tag 0, so a failure stays
	 * silent and a success only fills cateList and left_adapter, ready for the first category tap.
	 */
	private void initData() {
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		sp = getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		btn_more.setBackgroundResource(R.drawable.main_top_search);
		btn_more.setVisibility(View.VISIBLE);
		paixu_data = getResources()
				.getStringArray(R.array.shop_textviews_paixu);
		juli_data = getResources().getStringArray(R.array.shop_textviews_juli);
		paixu_adapter = new ListViewAdapter();
		paixu_adapter.setNames(paixu_data);
		juli_adapter = new ListViewAdapter();
		juli_adapter.setNames(juli_data);

		WindowManager manage = getWindowManager();
		display = manage.getDefaultDisplay();
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Uses the "lbs" provider with 2000 and 10 as the time and distance arguments, delivering
		// fixes to onLocationChanged(AMapLocation).
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		handler.postDelayed(this, 12000);
		getCateListData(0);
	}

	/**
	 * 根据父id，得到子id
	 * 
	 * @param parentid
	 */

	private void getChildByParent(String parentid) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("parentid", parentid);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.getChildByParent, params,
				new RequestCallBack<String>() {

					public void onFailure(HttpException exception, String msg) {
					}

					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(
									responseInfo.result);
							// Only a reply whose "type" is "result" is used. The "data" member is
							// read as a string and parsed again, and its "cateList" is turned into
							// the list by Gson.
							if (jsonObj.getString("type").equals("result")) {
								JSONObject data_json = new JSONObject(jsonObj
										.getString("data"));
								String cateList_json = data_json
										.getString("cateList");
								Type listType = new TypeToken<LinkedList<CateListData>>() {
								}.getType();
								Gson gson = new Gson();
								childCateList = gson.fromJson(cateList_json,
										listType);

								right_adapter = new RightListViewAdapter();
								right_adapter.setData(childCateList);

								rightlist.setAdapter(right_adapter);

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 获取分类信息
	 */
	private void getCateListData(final int tag) {

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.parentCategoryGet, null,
				new RequestCallBack<String>() {

					public void onFailure(HttpException exception, String msg) {

						if (tag == 3) {
							progressDialog.cancel();
							Toast.makeText(ShopActivity.this, "获取分类信息失败，请检查您的网络！", Toast.LENGTH_LONG)
									.show();
						}

					}

					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(
									responseInfo.result);
							if (jsonObj.getString("type").equals("result")) {
								JSONObject data_json = new JSONObject(jsonObj
										.getString("data"));
								String cateList_json = data_json
										.getString("cateList");
								Type listType = new TypeToken<LinkedList<CateListData>>() {
								}.getType();
								Gson gson = new Gson();
								cateList = gson.fromJson(cateList_json, listType);

								// Every success replaces left_adapter with a new instance, so its
								// colorTag starts at 0 again until fenlei_chose sets it.
								left_adapter = new LeftListViewAdapter();
								left_adapter.setData(cateList);

								if (tag == 3) {
									fenlei_chose();
								}

							}
						} catch (Exception e) {
							if (tag == 3) {
								progressDialog.cancel();
								Toast.makeText(ShopActivity.this, "获取分类信息失败，请检查您的网络！",
										Toast.LENGTH_LONG).show();
							}

						}
					}
				});
	}

	/**
	 * Maps a popup row to request parameters. With type "zhekou", positions 0 to 3 set sort to 2,
	 * 0, 3 and 4, and any other position leaves sort unchanged. With "juli", sale becomes the
	 * position. For example, getSortedGoods(1, "zhekou") with sale 0 and currentPage 1 sends
	 * sort=0, sale=0, type=parentid and userlocation, with no currentPage.
	 */
	private void getSortedGoods(int position, String type) {
		if (type.equals("zhekou")) {
			if (position == 0) {
				sort = 2;
			} else if (position == 1) {
				sort = 0;
			}
			if (position == 2) {
				sort = 3;
			}
			if (position == 3) {
				sort = 4;
			}
		} else if ("juli".equals(type)) {
			sale = position;
		}
		RequestParams params = new RequestParams();

		// A value of -1 in either field leaves that parameter out of the request.
		if (sort != -1) {
			params.addQueryStringParameter("sort",
					String.valueOf(sort));
		}
		if (sale!=-1) {
			params.addQueryStringParameter("sale",
					String.valueOf(sale));

		}
		// Page 0 and page 1 send no currentPage at all. getCategoryGoods always sends one instead.
		if (currentPage > 1) {
			params.addQueryStringParameter("currentPage",
					String.valueOf(currentPage));
		}
		params.addQueryStringParameter("type", parentid);
		params.addQueryStringParameter("userlocation", userlocation);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllGooods,
				params, new RequestCallBack<String>() {

					public void onFailure(HttpException exception, String msg) {
				        shop_pull_refresh_view.onHeaderRefreshComplete();
				        shop_pull_refresh_view.onFooterRefreshComplete();
						progressDialog.dismiss();
					}

					// The dialog and refresh indicators are closed before parsing, so a malformed
					// reply that throws further down does not leave them showing.
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							progressDialog.dismiss();
					        shop_pull_refresh_view.onHeaderRefreshComplete();
					        shop_pull_refresh_view.onFooterRefreshComplete();
							JSONObject jsonObj = new JSONObject(
									responseInfo.result);
							if (jsonObj.getString("type").equals("result")) {

								JSONObject data_json = new JSONObject(jsonObj
										.getString("data"));
								// The page number the server reports, not the one that was
								// requested, decides below whether the reply appends to the list
								// or replaces it.
								currentPage = Integer.parseInt(data_json
										.getString("currentPage"));
								totalPage = Integer.parseInt(data_json
										.getString("totalPage"));
								String goodList_json = data_json
										.getString("goodsList");
								Type listType = new TypeToken<LinkedList<GoodData>>() {
								}.getType();
								Gson gson = new Gson();
								List<GoodData> newgoodlist = gson.fromJson(
										goodList_json, listType);

								// Appending requires goodList and goodAdapter to have been set by
								// an earlier page-1 reply. Otherwise this throws and the catch
								// only prints the trace.
								if (currentPage > 1) {
									goodList.addAll(newgoodlist);
									goodAdapter.notifyDataSetChanged();

								} else if (currentPage == 1) {
									goodList = newgoodlist;
									goodAdapter = new GoodAdapter();
									goodAdapter.setData(goodList);
									shop_list.setAdapter(goodAdapter);
									if (newgoodlist.isEmpty()) {
										Toast.makeText(ShopActivity.this,
												"未匹配到对应结果", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(ShopActivity.this, "未匹配到对应结果",
											Toast.LENGTH_SHORT).show();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Sends the category id as "type" together with userlocation and a fixed sort and sale pair
	 * chosen by the title text. It ignores the sort and sale fields. currentPage is always sent
	 * and is at least 1. For example, with the title "附近折扣" and currentPage 0, it sends sort=0,
	 * sale=1, currentPage=1.
	 */
	private void getCategoryGoods(String parentid) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("type", "" + parentid);
		if (tv_title.getText().toString().trim().equals("附近折扣")) {
			params.addQueryStringParameter("sort", "0");
			params.addQueryStringParameter("sale", "1");
		}else {
			params.addQueryStringParameter("sort", "3");
			params.addQueryStringParameter("sale", "0");
		}
		
		params.addQueryStringParameter("userlocation", userlocation);
		if (currentPage > 1) {
			params.addQueryStringParameter("currentPage",
					String.valueOf(currentPage));
		} else {
			params.addQueryStringParameter("currentPage", "1");
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllGooods,
				params, new RequestCallBack<String>() {

					// A network failure stops both refresh indicators, cancels the dialog and
					// shows a failure toast. The list stays as it was.
					public void onFailure(HttpException exception, String msg) {
				        shop_pull_refresh_view.onHeaderRefreshComplete();
				        shop_pull_refresh_view.onFooterRefreshComplete();
						progressDialog.cancel();
						Toast.makeText(ShopActivity.this, "获取失败!", Toast.LENGTH_LONG).show();
					}

					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							progressDialog.cancel();
					        shop_pull_refresh_view.onHeaderRefreshComplete();
					        shop_pull_refresh_view.onFooterRefreshComplete();

							JSONObject jsonObj = new JSONObject(
									responseInfo.result);
							if (jsonObj.getString("type").equals("result")) {

								JSONObject data_json = new JSONObject(jsonObj
										.getString("data"));
								currentPage = Integer.parseInt(data_json
										.getString("currentPage"));
								totalPage = Integer.parseInt(data_json
										.getString("totalPage"));
								String goodList_json = data_json
										.getString("goodsList");
								Type listType = new TypeToken<LinkedList<GoodData>>() {
								}.getType();
								Gson gson = new Gson();
								List<GoodData> newgoodlist = gson.fromJson(
										goodList_json, listType);

								// Same paging rule as getSortedGoods: above 1 appends, exactly 1
								// replaces the list and adapter, anything else only toasts.
								if (currentPage > 1) {
									goodList.addAll(newgoodlist);
									goodAdapter.notifyDataSetChanged();

								} else if (currentPage == 1) {
									goodList = newgoodlist;
									goodAdapter = new GoodAdapter();
									goodAdapter.setData(goodList);
									shop_list.setAdapter(goodAdapter);
									if (newgoodlist.isEmpty()) {
										Toast.makeText(ShopActivity.this,
												"未匹配到对应结果", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(ShopActivity.this, "未匹配到对应结果",
											Toast.LENGTH_SHORT).show();
								}

							}
						} catch (Exception e) {
					        // The indicators were already stopped at the start of the try block.
					        // This repeats the calls when parsing throws afterwards.
					        shop_pull_refresh_view.onHeaderRefreshComplete();
					        shop_pull_refresh_view.onFooterRefreshComplete();
							e.printStackTrace();
						}
					}
				});

	}

	@OnClick({ R.id.shop_rl_fenlei, R.id.shop_rl_juli, R.id.main_top_left,
			R.id.shop_rl_paixu, R.id.menu_search, R.id.main_top_right,
			R.id.menu_news, R.id.menu_set, R.id.menu_user,
			R.id.menu_broadcast, R.id.menu_friends, R.id.menu_code })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:// 返回
			finish();
			break;

		case R.id.main_top_right:// 搜索
			// SearchActivity is not imported here, so it resolves to this package. menu_search
			// opens the class of the same name in the slide package.
			startActivity(new Intent(this, SearchActivity.class));
			break;

		case R.id.shop_rl_fenlei:// 分类
			currentList = 1;
			progressDialog = new ProgressDialog(ShopActivity.this);
			progressDialog.setMessage("正在加载...");
			progressDialog.show();
			// left_adapter is set only after a successful category fetch. Until then the popup
			// can't be built, so the fetch runs with tag 3 and opens the popup when the reply
			// arrives.
			if (left_adapter != null) {
				fenlei_chose();
			} else {
				getCateListData(3);
			}
			break;
		case R.id.shop_rl_paixu:// 排序
			currentList = 2;
			paixu_chose();
			break;
		case R.id.shop_rl_juli:// 距离
			currentList = 3;
			juli_chose();
			break;
		case R.id.menu_search:// 搜索
			startActivity(new Intent(this,
					com.quadator.tafb.activity.slide.SearchActivity.class));
			break;
		case R.id.menu_news:
			// 咨讯
			finish();
			break;
		case R.id.menu_broadcast:
			// 广播
			startActivity(new Intent(this, BroadCastActivity.class));
			break;
		case R.id.menu_friends:
			// 朋友
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.menu_code:
			// 扫一扫
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		case R.id.menu_set:
			// 设置
			startActivity(new Intent(this, SetActivity.class));
			break;
		case R.id.menu_user:
			// 个人中心
			startActivity(new Intent(this, PersonalCenterActivity.class));
			break;

		}
	}

	// 上拉加载
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		getCateListData(1);
		if ((currentPage + 1) > totalPage) {
			shop_pull_refresh_view.onFooterRefreshComplete();
			Toast.makeText(this, "没有更多了！", Toast.LENGTH_LONG).show();
		} else {

			currentPage++;
			if (currentList == 1) {
				getCategoryGoods(parentid);
			} else if (currentList == 2 || currentList == 3) {

				// cate_id is passed as the type, so getSortedGoods picks its mapping branch by
				// comparing it with "zhekou" and "juli". For an id matching neither, sort and sale
				// are sent as they were last set, now with the incremented page. The type
				// parameter is parentid in either case.
				getSortedGoods(sort, cate_id);
			}

		}
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		currentPage = 1;
		if (currentList == 1) {
			if (cate_id.equals("") || cate_id == null) {
				getCategoryGoods(parentid);

			} else {
				getCategoryGoods(cate_id);
			}

		} else if (currentList == 2 || currentList == 3) {

			if (cate_id.equals("") || cate_id == null) {
				getSortedGoods(sort, parentid);
			} else {
				getSortedGoods(sort, cate_id);
			}
		}
	}

	/** 左侧列表 */
	private LeftListViewAdapter left_adapter;
	/** 右侧列表 */
	private RightListViewAdapter right_adapter;
	/** 商铺分类过度层 */
	private ListView leftlist;
	/** 商铺分类过度层 */
	private ListView rightlist;

	// 商铺分类
	private void fenlei_chose() {
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.shop_dialog_fenlei, null);

		leftlist = (ListView) popupView.findViewById(R.id.dialog_left);
		rightlist = (ListView) popupView.findViewById(R.id.dialog_right);

		final View layout = findViewById(R.id.shop);
		final PopupWindow ppw = new PopupWindow(ShopActivity.this);
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		ppw.setHeight(display.getHeight() / 2);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);
		ppw.setContentView(popupView);

		int[] location = new int[2];
		layout.getLocationOnScreen(location);
		ppw.showAsDropDown(layout);

		// Highlights the row whose id equals parentid, and the last match wins. If no row matches,
		// colorTag keeps its previous value, which is 0 for a freshly built adapter.
		for (int i = 0; i < cateList.size(); i++) {
			if (cateList.get(i).getCate_id().equals(parentid)) {
				left_adapter.colorTag = i;
			}
		}
		leftlist.setAdapter(left_adapter);
		leftlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		leftlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				left_adapter.colorTag = position;
				left_adapter.notifyDataSetChanged();

				// Changing the title also changes what getCategoryGoods sends: a category named
				// "附近折扣" selects sort 0 and sale 1, and any other name selects 3 and 0.
				tv_title.setText(cateList.get(position).getCate_name());
				// Row 0 is loaded directly without a child list. Any other row waits for
				// getChildByParent, then for a pick in the right list.
				if (position == 0) {
					ppw.dismiss();
					cate_id = cateList.get(position).getCate_id();
					currentPage = 1;
					getCategoryGoods(cate_id);
					progressDialog.show();
				} else {
					cate_id = cateList.get(position).getCate_id();
					getChildByParent(cate_id);
				}

				// For rows other than 0, the parent id is stored before any child is picked.
				// Refreshes and the next highlight therefore use the parent until a child is
				// chosen.
				parentid = cate_id;
			}

		});

		rightlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ppw.dismiss();
				currentPage = 1;
				// childCateList holds the children fetched for the selected left row by
				// getChildByParent.
				cate_id = childCateList.get(position).getCate_id();
				parentid = cate_id;
				getCategoryGoods(cate_id);
				progressDialog.show();
			}

		});
		progressDialog.cancel();
	}

	// 排序
	private void paixu_chose() {
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.shop_dialog_paixu, null);

		shop_paixu_listview = (ListView) popupView
				.findViewById(R.id.shop_paixu_listview);

		final View layout = findViewById(R.id.shop);
		final PopupWindow ppw = new PopupWindow(ShopActivity.this);
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		ppw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);
		ppw.setContentView(popupView);

		int[] location = new int[2];
		layout.getLocationOnScreen(location);
		ppw.showAsDropDown(layout);
		paixu_adapter.colorTag = sale;
		shop_paixu_listview.setAdapter(paixu_adapter);
		shop_paixu_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ppw.dismiss();
				currentPage = 1;
				getSortedGoods(position, "juli");
				progressDialog.show();
			}

		});
	}

	// 距离
	private void juli_chose() {
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.shop_dialog_paixu, null);

		shop_paixu_listview = (ListView) popupView
				.findViewById(R.id.shop_paixu_listview);

		final View layout = findViewById(R.id.shop);
		final PopupWindow ppw = new PopupWindow(ShopActivity.this);
		ppw.setBackgroundDrawable(new BitmapDrawable());
		ppw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		ppw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		ppw.setOutsideTouchable(false);
		ppw.setFocusable(true);
		ppw.setContentView(popupView);

		int[] location = new int[2];
		layout.getLocationOnScreen(location);
		ppw.showAsDropDown(layout);
		// Highlights the row that produced the current sort, reversing the mapping in
		// getSortedGoods: sort 2 gives row 0, sort 0 gives row 1, sort 3 gives row 2 and sort 4
		// gives row 3 (sort - 1). The default sort of 3 therefore starts on row 2.
		juli_adapter.colorTag = sort == 0 ? 1 : (sort == 2 ? 0 : sort - 1);
		shop_paixu_listview.setAdapter(juli_adapter);
		shop_paixu_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ppw.dismiss();
				currentPage = 1;
				getSortedGoods(position, "zhekou");
				progressDialog.show();
			}

		});
	}

	/**
	 * Serves either the names array or a category list. In this class only setNames is called, so
	 * it shows fixed strings. getCount uses the category list when one is set; otherwise names
	 * must be non-null.
	 */
	public class ListViewAdapter extends BaseAdapter {

		public int colorTag;
		String[] names;
		List<CateListData> cateList;

		public void setData(List<CateListData> cateList) {
			this.cateList = cateList;
		}

		private void setNames(String[] names) {
			this.names = names;
		}

		@Override
		public int getCount() {
			return cateList == null ? names.length : cateList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(ShopActivity.this,
						R.layout.shop_fenlei_listview_item, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.shop_fenlei_listview_item_textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (cateList == null) {
				holder.tv_name.setText(names[position]);
				// The background is set in both branches because recycled rows keep the colour
				// from their last use. Without the else branch, the grey could appear on several
				// rows at once.
				if (colorTag == position) {
					convertView.setBackgroundColor(Color.GRAY);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
				}
			} else {
				if (colorTag == position) {
					convertView.setBackgroundColor(Color.GRAY);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
				}
				holder.tv_name.setText(cateList.get(position)
						.getCate_name().toString());
			}

			return convertView;
		}

	}

	/**
	 * Used only with setData, so getCount needs a non-null cateList. Rows are greyed when their
	 * position equals colorTag, which fenlei_chose and the left-row click set.
	 */
	public class LeftListViewAdapter extends BaseAdapter {

		public int colorTag;
		String[] names;
		List<CateListData> cateList;

		private void setData(List<CateListData> cateList) {
			this.cateList = cateList;
		}

		@Override
		public int getCount() {
			return cateList == null ? names.length : cateList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LeftViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(ShopActivity.this,
						R.layout.shop_fenlei_listview_item, null);
				holder = new LeftViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.shop_fenlei_listview_item_textview);
				convertView.setTag(holder);
			} else {
				holder = (LeftViewHolder) convertView.getTag();
			}

			if (cateList == null) {
				holder.tv_name.setText(names[position]);
			} else {
				if (colorTag == position) {
					convertView.setBackgroundColor(Color.GRAY);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
				}
				holder.tv_name.setText(cateList.get(position)
						.getCate_name().toString());
			}
			return convertView;
		}
	}

	/**
	 * Right side of the category popup. getCount reads cateList directly, so setData has to be
	 * called before the adapter is attached, as getChildByParent does.
	 */
	public class RightListViewAdapter extends BaseAdapter {

		List<CateListData> cateList;

		private void setData(List<CateListData> cateList) {
			this.cateList = cateList;
		}

		@Override
		public int getCount() {
			return cateList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			RightViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(ShopActivity.this,
						R.layout.shop_fenlei_listview_item, null);
				holder = new RightViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.shop_fenlei_listview_item_textview);
				convertView.setTag(holder);
			} else {
				holder = (RightViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(cateList.get(position)
					.getCate_name().toString());
			return convertView;
		}

	}

	/**
	 * Caches the row's TextView in the view tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView tv_name;
	}

	public final class LeftViewHolder {
		public TextView tv_name;
	}

	public final class RightViewHolder {
		public TextView tv_name;
	}

	/**
	 * Shows one goods row per GoodData. A null list gives zero rows, so the ListView stays empty
	 * until a page-1 reply sets the data.
	 */
	public class GoodAdapter extends BaseAdapter {

		List<GoodData> goodsList;

		private void setData(List<GoodData> goodsList) {
			this.goodsList = goodsList;
		}

		@Override
		public int getCount() {
			return goodsList == null ? 0 : goodsList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			GoodHolder holder;
			if (convertView == null) {
				convertView = View.inflate(ShopActivity.this,
						R.layout.shop_listview_item, null);
				holder = new GoodHolder();
				holder.good_img = (ImageView) convertView
						.findViewById(R.id.good_img);
				holder.good_name = (TextView) convertView
						.findViewById(R.id.good_name);
				holder.good_jieshao = (TextView) convertView
						.findViewById(R.id.good_jieshao);
				holder.good_tuijian = (Button) convertView
						.findViewById(R.id.good_tuijian);
				holder.tv_shop_juli = (TextView) convertView
						.findViewById(R.id.tv_shop_juli);
				holder.tv_shop_money = (TextView) convertView
						.findViewById(R.id.tv_shop_money);
				holder.tv_shop_oldMoney = (TextView) convertView
						.findViewById(R.id.tv_shop_oldmoney);
				holder.tv_shop_shoucang = (TextView) convertView
						.findViewById(R.id.tv_shop_shoucang);

				convertView.setTag(holder);
			} else {
				holder = (GoodHolder) convertView.getTag();

			}
			// The image URL is the shopGetPic prefix followed by the item's first image name.
			// Loading and failure images come from the defaults set in onCreate.
			bitmapUtils.display(holder.good_img, QuadatorConstant.shopGetPic
					+ goodsList.get(position).getImg_image1());
			holder.good_name.setText(goodsList.get(position).getGoods_name());
			holder.tv_shop_money.setText(goodsList.get(position)
					.getGoods_newprice());
			holder.tv_shop_oldMoney.setText(goodsList.get(position)
					.getGoods_oldprice());
			// setFlags replaces every flag on the paint, leaving only strike-through and
			// anti-aliasing, so the old price is shown crossed out.
			holder.tv_shop_oldMoney.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			// The distance text is parsed and shown with two decimals, so "1.2345" becomes "1.23".
			// A text that is not a number throws NumberFormatException out of getView.
			holder.tv_shop_juli.setText(String.format("%.2f",
					Double.parseDouble(goodsList.get(position).getDistance())));
			holder.tv_shop_shoucang
					.setText(goodsList.get(position).getCollnum());
			// A flag of "0" hides the recommend button and any other value shows it. Both states
			// are set because rows are recycled.
			if (goodsList.get(position).getGoods_ifrecommend().equals("0")) {
				holder.good_tuijian.setVisibility(View.GONE);

			} else {
				holder.good_tuijian.setVisibility(View.VISIBLE);

			}
			holder.good_jieshao.setText(goodsList.get(position)
					.getGoods_introduct());
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the activity's goodList, not goodsList. The two refer to the same list
					// after setData, so the position selects the same item that was drawn. The
					// item's goods id is passed as the "good_id" extra.
					Intent intent = new Intent(ShopActivity.this,
							GoodsDetailsActivity.class);
					intent.putExtra("good_id", goodList.get(position)
							.getGoods_id());
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	public final class GoodHolder {
		ImageView good_img;
		public TextView good_name;
		public TextView good_jieshao;
		Button good_tuijian;
		TextView tv_shop_money;
		TextView tv_shop_oldMoney;
		TextView tv_shop_juli;
		TextView tv_shop_shoucang;
	}

	/**
	 * StatService.onPause pairs with the call in onResume. stopLocation ends location updates for
	 * good, because onResume does not start them again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		/**
		 * 移除定位请求 移除时传入 定位接口才会销毁
		 */
		stopLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	/**
	 * Required by the listener interface. Only the AMapLocation overload below does any work.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			this.aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();

			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				String city_code = locBundle.getString("citycode");
				String address = locBundle.getString("desc");

			}

		}

	}

	/**
	 * Posted through the handler 12000 ms after initData runs. The body is empty.
	 */
	@Override
	public void run() {
	}
}
