/*
 * Shows the forum's categories as swipeable tabs, each page a BBSItemFragment, with a side menu
 * and a bottom bar that open other screens. On create it drops two local tables and then loads
 * categories from the server. A visitor with no user id gets every forum; these are cached in the
 * local database and split into shown ("save") and hidden ("other") rows. A logged-in user gets
 * the shown list straight from the response. The adapter draws from whichever of its two lists is
 * set. The interceptTouch flag, set by page changes, the launch intent and drag direction, decides
 * whether the side slider takes a touch.
 */
package com.quadator.tafb.activity.bbs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.broad.BroadCastActivity;
import com.quadator.tafb.activity.group.Group2Activity;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.personal.PersonalCenterActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.shop.ShopActivity;
import com.quadator.tafb.activity.slide.SearchActivity;
import com.quadator.tafb.activity.slide.SetActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.bbs.BBSCategoryOther;
import com.quadator.tafb.po.bbs.BBSCategorySave;
import com.quadator.tafb.po.bbs.BBSindecator;
import com.quadator.tafb.po.bbs.BBSindecatorLogin;
import com.quadator.tafb.po.bbs.GetBBSindecator;
import com.quadator.tafb.po.bbs.GetBBSindecatorLogin;
import com.quadator.tafb.po.bbs.UserIndecatorSave;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
import com.quadator.tafb.view.LeftSliderLayout;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.viewpagerindicator.TabPageIndicator;
import com.zxingtafb.activity.CaptureActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BBSActivity extends FragmentActivity implements LeftSliderLayout.OnLeftSliderLayoutStateListener{

	@ViewInject(R.id.main_top_left)
	ImageView btn_menu;
	
	@ViewInject(R.id.main_top_right)
	Button btn_more;
	
	@ViewInject(R.id.bbs_indicator_more)
	Button btn_moreindicator;
	
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	
	@ViewInject(R.id.menu_broadcast)
	LinearLayout layout_broadcast;
	
	@ViewInject(R.id.menu_friends)
	LinearLayout layout_friends;
	
	@ViewInject(R.id.menu_news)
	LinearLayout layout_news;
	
	@ViewInject(R.id.menu_shop)
	LinearLayout layout_shop;
	
	@ViewInject(R.id.menu_code)
	LinearLayout layout_code;
	
	@ViewInject(R.id.menu_set)
	LinearLayout layout_set;
	
	@ViewInject(R.id.menu_search)
	LinearLayout layout_search;
	
	@ViewInject(R.id.menu_user)
	LinearLayout layout_user;
	
	
	@ViewInject(R.id.bbs_pager)
	ViewPager pager;
	
	@ViewInject(R.id.bbs_indicator)
	TabPageIndicator indicator;
	
	@ViewInject(R.id.mycusView)
	CustomView cusview;
	
	private QuadatorApplication app;
	/**
	 * Kept so the adapter's destroyItem can reuse the transaction begun in initData instead of
	 * starting one per page.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private TabPageIndicatorAdapter adapter;
	private DbUtils db;
	
	private List<BBSindecator> indicatorlist;
	
	private GetBBSindecator getBBSindecator;
	
	private GetBBSindecatorLogin getBBSindecatorLogin;
	
	/**
	 * Shown categories as read back from the database after each sync; the adapter holds the same
	 * list reference.
	 */
	private List<BBSCategorySave> listIndicatorSave;
	private List<BBSCategoryOther> listIndicatorOther;
	private List<UserIndecatorSave> listIndicatorUser;
	
	private BBSindecatorLogin bbsIndecatorLogin;
	
	/**
	 * Returned from OnLeftSliderLayoutInterceptTouch on every event, so its value at that moment
	 * decides whether the slider takes the gesture.
	 */
	private boolean interceptTouch;
	/**
	 * Index of the page now shown, taken from the "location" extra or from onPageSelected; drag
	 * handling checks it for 0.
	 */
	private int nowlocation;
	
	/**
	 * Last state reported by the slider, used only by the leftward-drag check.
	 */
	private boolean isOpen;
	/**
	 * X of the last ACTION_DOWN; endx is the X of the latest ACTION_MOVE, both in view pixels.
	 */
	private int startx;
	private int endx;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	private long exitTime=0;
	
	/**
	 * Read from the "usermsg" preferences; 0 means no logged-in user and selects initIndicator,
	 * any other value selects initIndicatorLogin.
	 */
	private int dzuserid =0;
	
	/**
	 * Shared by both fetch methods; only initIndicatorLogin adds a body parameter, once per
	 * onCreate.
	 */
	RequestParams params = new RequestParams();
	HttpUtils http = new HttpUtils();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs);
		ViewUtils.inject(this);
		
		// The right header button opens AddSubjectActivity (see onClick), so it is shown as a text
		// label with no background image.
		btn_more.setBackgroundResource(0);
		btn_more.setText("发帖");
		tv_title.setText("社区");
		
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);
		
		editor = sp.edit();
		
		app = (QuadatorApplication) getApplication();
		// Registers this activity in the application's shared activitys list.
		app.activitys.add(this);
		db = app.db;
		
		// Must run before either fetch, because the response callbacks call methods on the adapter
		// and indicator that it creates.
		initData();
		initBottomClickListener();
		try {
			// Both tables are rebuilt from the server on every launch, while BBSCategorySave is
			// kept; its rows drive the first-use check in initIndicator. If either drop throws,
			// the catch also skips the fetch, and the pager stays empty.
			db.dropTable(BBSCategoryOther.class);
			db.dropTable(UserIndecatorSave.class);
			System.out.println("------dzuserid"+dzuserid);
			if (dzuserid==0) {
				initIndicator();
			} else {
				initIndicatorLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void initBottomClickListener() {
		// Each bottom-bar button opens its screen through removeCustomView, which also closes this
		// one.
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
	/**
	 * Finishing after the start keeps this activity off the back stack, so Back from the new
	 * screen does not return here.
	 */
	private void removeCustomView(Class cla){
		startActivity(new Intent(BBSActivity.this, cla));
		finish();
	}
	
	private void initIndicatorLogin() {
		// The user id is sent as a string form field.
		params.addBodyParameter("uid", dzuserid+"");
		//登录的时候获取topic的栏目
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getForumByUid,params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(BBSActivity.this, "访问失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The response must be a JSON object with a "result" key; "failed" shows a
					// toast, and any parse or mapping error falls to the catch and its own toast.
					String result = new JSONObject(responseInfo.result).getString("result");
					if ("failed".equals(result)) {
						Toast.makeText(BBSActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					} else {
						getBBSindecatorLogin = GsonUtil.GsonToObject(responseInfo.result, GetBBSindecatorLogin.class);
						bbsIndecatorLogin = getBBSindecatorLogin.getData();
						
						// Only the user list is set on this path, so the adapter uses it; if
						// setIndicator had also been called, the adapter would show nothing.
						adapter.setUserIndicator(bbsIndecatorLogin.getSave());
						adapter.notifyDataSetChanged();
						
						// The indicator rebuilds its tabs from the adapter's titles, so it is
						// refreshed after the adapter.
						indicator.notifyDataSetChanged();
					
						// Runs after the data is loaded so that setCurrentItem has pages to move
						// to.
						setNowIndecator();
						
					}
				} catch (Exception e) {
					Toast.makeText(BBSActivity.this, "转化失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	private void initIndicator() {
		//没有登录的时候获取社区的所有标题
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getAllForum, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(BBSActivity.this, "访问失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String result = new JSONObject(responseInfo.result).getString("result");
					
					if ("failed".equals(result)) {
						Toast.makeText(BBSActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					} else {
						getBBSindecator = GsonUtil.GsonToObject(responseInfo.result, GetBBSindecator.class);
						indicatorlist = getBBSindecator.getData();
						
						// Every server category is written to BBSCategoryOther, which onCreate
						// emptied, so that table matches this response.
						for(int i=0; i<indicatorlist.size(); i++){
							BBSCategoryOther bbsOther = new BBSCategoryOther();
							bbsOther.setMfid(indicatorlist.get(i).getMfid());
							bbsOther.setName(indicatorlist.get(i).getName());
							db.save(bbsOther);
						}
						//判断一下是不是第一次使用
						listIndicatorSave = db.findAll(BBSCategorySave.class);
						listIndicatorOther = db.findAll(BBSCategoryOther.class);
						
						
						// No shown rows means first use: the first rows of "other" are moved to
						// "save". With 10 categories, i runs 0 to 5 and breaks after moving the
						// row at i=5, so 6 are shown and 4 stay hidden; with 3 categories all 3
						// move.
						if (listIndicatorSave==null || listIndicatorSave.size()==0) {
							//说明是第一次进来,则将other中的前六条数据移到save中
							for (int i = 0; i < listIndicatorOther.size(); i++) {
								BBSCategorySave bbsSave = new BBSCategorySave();
								bbsSave.setMfid(listIndicatorOther.get(i).getMfid());
								bbsSave.setName(listIndicatorOther.get(i).getName());
								db.save(bbsSave);
								db.delete(listIndicatorOther.get(i));
								
								if (i>4) {
									break;
								}
							}
						}else {
							//相反,若不是第一次进来则以GetBBSindecator中的为准, other中有的, 则从other中删除已有的
							Iterator<BBSCategorySave> iterator = listIndicatorSave.iterator();
							while (iterator.hasNext()) {
								BBSCategorySave bbsCategorySave = iterator.next();
								BBSCategoryOther sameOther = db.findFirst(Selector.from(BBSCategoryOther.class).where("name","=",bbsCategorySave.getName()));
								if (sameOther==null) {
									db.delete(bbsCategorySave);
								} else {
									db.delete(sameOther);
								}
							}

						}
						// Re-read after the inserts and deletes so the adapter sees the final rows
						// in the order the database returns them.
						listIndicatorSave = db.findAll(BBSCategorySave.class);
						
						adapter.setIndicator(listIndicatorSave);
						adapter.notifyDataSetChanged();
						
						indicator.notifyDataSetChanged();
					
						setNowIndecator();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Picks the starting tab and the intercept flag. A nonzero "location" extra jumps there; a
	 * zero or missing one sets interceptTouch. With no extras, the last page stored in
	 * QuadatorConstant.bbslocation is restored.
	 */
	private void setNowIndecator() {
		Intent i = getIntent();
		if (i!=null) {
			Bundle bundle = i.getExtras();
			if (bundle!=null) {
				// getInt yields 0 when the key is absent, so a bundle without "location" acts as
				// page 0.
				nowlocation = i.getExtras().getInt("location");
				if (nowlocation!=0) {
					pager.setCurrentItem(nowlocation);
					interceptTouch = false;
				} else {
					interceptTouch = true;
				}
			} else if(QuadatorConstant.bbslocation!=0){
				interceptTouch = false;
				pager.setCurrentItem(QuadatorConstant.bbslocation);
			}
			
			// This runs after the extras check. It forces interceptTouch to true whenever the shared
			// position is 0, even if the intent asked for a nonzero location.
			if (QuadatorConstant.bbslocation==0) {
				interceptTouch = true;
			}
		}
	}

	private void initData() {
		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		// The adapter starts with neither list set, so getCount returns 0 and the pager is empty
		// until a fetch callback fills it.
		adapter = new TabPageIndicatorAdapter(fragmentManager);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// interceptTouch is true only on the first page. The slider's intercept callback returns it,
				// so the side menu can take horizontal drags only there.
				if (position==0) {
					interceptTouch = true;
				}else {
					interceptTouch = false;
				}
				nowlocation = position;
				// Stored in a static so a later instance of this activity can reopen on the same
				// tab through setNowIndecator.
				QuadatorConstant.bbslocation = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Bound to these view ids by ViewUtils.inject in onCreate. Only menu_news and
	 * bbs_indicator_more finish this activity; the other targets stack above it.
	 */
	@OnClick({R.id.menu_broadcast,R.id.menu_news,R.id.menu_shop,
		R.id.menu_code,R.id.menu_friends,R.id.menu_set,R.id.menu_user,
		R.id.main_top_left,R.id.main_top_right, R.id.menu_search,R.id.bbs_indicator_more})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_broadcast:
			startActivity(new Intent(BBSActivity.this, BroadCastActivity.class));
			break;
		case R.id.menu_news:
			startActivity(new Intent(BBSActivity.this, NewsMainActivity.class));
			finish();
			break;
		case R.id.menu_shop:
			startActivity(new Intent(BBSActivity.this, ShopActivity.class));
			break;
		case R.id.menu_code:
			startActivity(new Intent(BBSActivity.this, CaptureActivity.class));
			break;
		case R.id.menu_friends:
			startActivity(new Intent(BBSActivity.this, CaptureActivity.class));
			break;
		case R.id.menu_set:
			startActivity(new Intent(BBSActivity.this, SetActivity.class));
			break;
		case R.id.menu_search:
			startActivity(new Intent(BBSActivity.this, SearchActivity.class));
			break;
		case R.id.menu_user:
			startActivity(new Intent(BBSActivity.this, PersonalCenterActivity.class));
			break;
		case R.id.main_top_left:
			// The top-left button acts like the system Back key.
			onBackPressed();
			break;
		case R.id.main_top_right:
			startActivity(new Intent(BBSActivity.this, AddSubjectActivity.class));
			break;
		case R.id.bbs_indicator_more:
			// Finishing here means the next time this activity starts, onCreate runs again and
			// re-syncs the categories.
			startActivity(new Intent(BBSActivity.this, EditTabPageActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Serves pages from exactly one source: listIndicatorSave for visitors, listIndicatorUser for
	 * logged-in users. When both or neither are set, the count is 0 and titles are null.
	 */
	class TabPageIndicatorAdapter extends FragmentStatePagerAdapter{

		private List<BBSCategorySave> listIndicatorSave;
		private List<BBSindecator> listIndicatorUser;
		
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}
		public void setUserIndicator(List<BBSindecator> list) {
			listIndicatorUser = list;
		}
		public void setIndicator(List<BBSCategorySave> listIndicatorSave) {
			this.listIndicatorSave = listIndicatorSave;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new fragment whose arguments are the category's "arg" (its mfid)
			// and its "name"; with no list active the bundle stays empty.
			Fragment fragment = new BBSItemFragment();
			Bundle args = new Bundle();
			if (listIndicatorSave!=null && listIndicatorUser==null) {
				args.putInt("arg", listIndicatorSave.get(position).getMfid());
				args.putString("name", listIndicatorSave.get(position).getName());
			} else if (listIndicatorSave==null && listIndicatorUser!=null) {
				args.putInt("arg", listIndicatorUser.get(position).getMfid());
				args.putString("name", listIndicatorUser.get(position).getName());
			}
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			if (listIndicatorSave!=null && listIndicatorUser==null) {
				// The modulo maps a position back into the list, e.g. position 7 on 6 categories
				// gives index 1; with count equal to the size, positions are already in range.
				return listIndicatorSave.get(position%listIndicatorSave.size()).getName();
			} else if (listIndicatorSave==null && listIndicatorUser!=null) {
				return listIndicatorUser.get(position%listIndicatorUser.size()).getName();
			}
			return null;
		}		

		@Override
		public int getCount() {
			if (listIndicatorSave!=null && listIndicatorUser==null) {
				return listIndicatorSave.size();
			} else if (listIndicatorSave==null && listIndicatorUser!=null) {
				return listIndicatorUser.size();
			}
			// Reached when neither list or both lists are set, which the pager shows as no pages.
			return 0;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Begins the shared transaction on demand in case the field is null, then queues a
			// detach of the removed page.
			if (fragmentTransaction==null) {
				fragmentTransaction = fragmentManager.beginTransaction();
			}
			fragmentTransaction.detach((Fragment)object);
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Baidu Mobile Stats pairs this call with onResume to measure time spent on this page.
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
		// Records whether the slider is open, so a leftward drag keeps interceptTouch unchanged while it is.
		isOpen = bIsOpen;
	}
	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent event) {
		// Only down and move events change state; any other action returns the current flag
		// unchanged.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startx = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			endx = (int) event.getX();
			// A drag more than 10 px to the left while the menu is closed clears interceptTouch, leaving the
			// gesture to the pager. A drag more than 10 px to the right on the first page sets it
			// again.
			if (!isOpen && endx-startx<-10) {
				interceptTouch=false;
			} else if (nowlocation==0 && endx-startx>10) {
				interceptTouch=true;
			}
			break;
		default:
			break;
		}
		return interceptTouch;
	}
}
