/*
 * Builds the group home screen: a pager of ad images fetched once on create, and a list of the
 * logged-in user's groups fetched again on every resume. The login uid is read from the "usermsg"
 * preferences in onResume, and the list click relies on it to compute isAuthor. Network callbacks
 * share groups and imgList with the adapters, which read these fields live, so each callback
 * replaces its list and then refreshes the view. The bottom bar switches to sibling screens by
 * starting them and finishing this one.
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.hot.HotMainActivity;
import com.quadator.tafb.activity.news.NewsMainActivity;
import com.quadator.tafb.activity.shop.CitySearchActivity;
import com.quadator.tafb.activity.square.FindActivity;
import com.quadator.tafb.po.group.GetJoinGroup;
import com.quadator.tafb.po.group.GroupData;
import com.quadator.tafb.po.group.TopViewPagerData;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.CustomView;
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
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 圈子首页: 广告轮播, 我的圈子 (save; other 是可加入的其他圈子, 见 OtherGroupActivity), 创建圈子, 其他圈子
 */
public class Group2Activity extends Activity {
	@ViewInject(R.id.main_top_left)
	ImageView main_top_left;
	@ViewInject(R.id.main_top_middle)
	TextView main_top_middle;
	@ViewInject(R.id.main_top_right)
	Button main_top_right;
	@ViewInject(R.id.group2_viewpager)
	ViewPager viewpager;
	@ViewInject(R.id.group2_listview)
	ListView listview;
	@ViewInject(R.id.mycusView)
	CustomView cusview;

	/**
	 * Application object, cast once in onCreate; used for its activitys list, setGroupData and the
	 * bitmap loader that fills pager pages.
	 */
	private QuadatorApplication app;
	private SharedPreferences sp;
	/**
	 * Logged-in user id, 0 when logged out; it is set only in onResume, so it is current whenever
	 * a list row can be clicked.
	 */
	private int uid;
	/**
	 * Backing list for AdvAdapter; it starts empty, so getCount is 0 until getAdv succeeds.
	 */
	private LinkedList<TopViewPagerData> imgList = new LinkedList<TopViewPagerData>();
	/**
	 * Kept in the same order as the ListView rows, so a click position indexes straight into it;
	 * showGroups replaces it whole.
	 */
	private List<GroupData> groups = new ArrayList<GroupData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group2);
		ViewUtils.inject(this);
		app = (QuadatorApplication) getApplication();
		app.activitys.add(this);
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		main_top_middle.setText("圈子");
		main_top_right.setVisibility(View.GONE);
		cusview.setBackGroundDrawable(4);
		initBottomClickListener();
		// The adapter is attached before any data arrives; it reads imgList on every call, so
		// getAdv only has to swap the list and notify.
		viewpager.setAdapter(new AdvAdapter());
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This index is valid because showGroups builds the rows from exactly this list,
				// in order; for example, clicking row 2 opens groups.get(2).
				GroupData group = groups.get(position);
				app.setGroupData(group);
				Intent intent = new Intent(Group2Activity.this, JoinedGroup2Activity.class);
				intent.putExtra("fid", group.getFid());
				intent.putExtra("title", group.getName());
				// uid is an int and founderuid a String, so the uid is turned into text first: uid
				// 42 matches "42", and a null founderuid gives false.
				intent.putExtra("isAuthor", String.valueOf(uid).equals(group.getFounderuid()));
				startActivity(intent);
			}
		});
		// A missing key reads as 0 and counts as logged out; the login screen is opened but this
		// activity is not finished, and the ads are still requested.
		if (sp.getInt("dzuserid", 0) == 0) {// 未登录
			Toast.makeText(this, getString(R.string.groupactivity_textview001), Toast.LENGTH_LONG).show();
			BaseHelper.goLogin(this);
		}
		getAdv();
	}

	/** 每次回到本页都重新读取登录用户并刷新圈子列表 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		uid = sp.getInt("dzuserid", 0);
		// With no user, an empty adapter is installed so that a previous user's groups do not stay
		// on screen.
		if (uid != 0) {
			getGroupData(uid);
		} else {
			showGroups(new ArrayList<GroupData>());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume in onResume; keep both calls or neither.
		StatService.onPause(this);
	}

	@OnClick({ R.id.main_top_left, R.id.group2_tv_create, R.id.group2_tv_other })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();
			break;
		case R.id.group2_tv_create:// 创建圈子
			startActivity(new Intent(this, CreatGroupActivity.class));
			break;
		case R.id.group2_tv_other:// 其他圈子
			startActivity(new Intent(this, OtherGroupActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the target screen and then finishes this one, so switching tabs replaces this screen
	 * instead of stacking it on the back stack.
	 */
	private void removeCustomView(Class<?> class1) {
		startActivity(new Intent(this, class1));
		finish();
	}

	private void initBottomClickListener() {
		cusview.btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(HotMainActivity.class);
			}
		});
		cusview.btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(NewsMainActivity.class);// 资讯
			}
		});
		cusview.btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(CitySearchActivity.class);// 商家
			}
		});
		cusview.btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 圈子 (本页)
			}
		});
		cusview.btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCustomView(FindActivity.class);// 发现
			}
		});
	}

	/** 用户的圈子: data.save */
	private void getGroupData(int uid) {
		RequestParams params = new RequestParams();
		// The uid goes in the query string even though the request is sent as a POST.
		params.addQueryStringParameter("uid", uid + "");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QuadatorConstant.getGroupByUid, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(Group2Activity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							// Only an exact "successful" result is parsed; a missing result key
							// makes getString throw, which lands in the catch below.
							if ("successful".equals(jsonObj.getString("result"))) {
								GetJoinGroup joindata = GsonUtil.GsonToObject(responseInfo.result, GetJoinGroup.class);
								List<GroupData> list = new ArrayList<GroupData>();
								// A null save list is treated as no groups, so the list is cleared
								// and the no-groups toast is shown.
								if (joindata.getData().getSave() != null)
									list.addAll(joindata.getData().getSave());
								showGroups(list);
								if (list.size() == 0) {
									Toast.makeText(Group2Activity.this, "尚未加入任何群组！", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Group2Activity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(Group2Activity.this, getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private void showGroups(List<GroupData> list) {
		// groups must be replaced before the adapter is built so that click positions match the
		// new rows.
		groups = list;
		List<String> names = new ArrayList<String>();
		for (GroupData group : groups) {
			names.add(group.getName());
		}
		listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/** 圈子广告 (gimage 图片, gcontent 内容), 图片地址为 getPic + gimage */
	private void getAdv() {
		// Requested once per onCreate, not on resume, so the ads change only when the screen is
		// created again.
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QuadatorConstant.getPic, null,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						viewpager.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							// Only an explicit "failed" hides the pager; any other result value is
							// parsed as a list from the data key.
							if ("failed".equals(jsonObj.getString("result"))) {
								viewpager.setVisibility(View.GONE);
							} else {
								LinkedList<TopViewPagerData> list = new Gson().fromJson(jsonObj.getString("data"),
										new TypeToken<LinkedList<TopViewPagerData>>() {
										}.getType());
								// A JSON null in data parses to null, so this falls back to an
								// empty list and getCount and the visibility check never see null.
								imgList = list == null ? new LinkedList<TopViewPagerData>() : list;
								// The list is published to the application before the pager
								// refresh; the click intent below carries only a position, not the
								// entry.
								QuadatorApplication.setImgList(imgList);
								viewpager.setVisibility(imgList.size() > 0 ? View.VISIBLE : View.GONE);
								// Together with getItemPosition returning POSITION_NONE, this
								// drops and rebuilds every page already created.
								viewpager.getAdapter().notifyDataSetChanged();
							}
						} catch (Exception e) {
							viewpager.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Pager with one ImageView per ad; it reads imgList on each call, so it follows whatever list
	 * getAdv assigned last.
	 */
	private class AdvAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes every existing page count as removed on notifyDataSetChanged, so pages built
			// from an older list are recreated.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView image = new ImageView(Group2Activity.this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String img = imgList.get(position).getGimage();
			// Null, empty and "-" names are skipped; those pages still appear and stay clickable,
			// only without an image.
			if (img != null && img.length() > 0 && !img.equals("-")) {
				// The address is getPic followed directly by gimage, with no separator added
				// between them.
				app.bitmap.display(image, QuadatorConstant.getPic + img);
			}
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Group2Activity.this, CustomAdvActivity.class);
					// position is the captured final parameter, so each page opens with its own
					// index.
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are the ImageViews returned by instantiateItem, which is why isViewFromObject
			// compares them by identity.
			container.removeView((View) object);
		}
	}
}
