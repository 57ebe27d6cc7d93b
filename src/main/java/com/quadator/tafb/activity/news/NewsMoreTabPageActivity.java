/*
 * Lets the user pick which news categories to show. A top grid lists the chosen categories, a
 * bottom grid lists the rest, and taps move an entry from one grid to the other. The user id
 * stored in preferences picks the mode. With id 0, each move is written straight to the
 * CategoryUser and CategoryAll tables. Otherwise moves only change in-memory lists loaded from
 * CategoryLoginSave and CategoryLoginOther, which are posted to the server and written back to the
 * database after a successful save. Grid cells only record a position and send a code to
 * myhandler, which does the move and refreshes both adapters.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.news.CategoryAll;
import com.quadator.tafb.po.news.CategoryLoginOther;
import com.quadator.tafb.po.news.CategoryLoginSave;
import com.quadator.tafb.po.news.CategoryUser;
import com.quadator.tafb.utils.QuadatorConstant;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import org.json.JSONObject;

public class NewsMoreTabPageActivity extends Activity {

	private SharedPreferences sp;
	/**
	 * Read in onCreate. 0, the default when nothing is stored, selects the local-table mode; any
	 * other value selects the server-synced mode in every branch below.
	 */
	private int ctuserid;
	/**
	 * jsonObj and result are only set and read inside the save callback of httpDeal.
	 */
	private JSONObject jsonObj;
	private String result;
	private String msg_fail = "获取数据失败";

	private DbUtils dbUtils;

	/**
	 * In each mode only one pair of these lists is loaded: indicatorlist/indicatorlAll when
	 * ctuserid is 0, otherwise indicatorlSave/indicatorOther.
	 */
	private List<CategoryUser> indicatorlist;
	private List<CategoryAll> indicatorlAll;
	private List<CategoryLoginOther> indicatorOther;
	private List<CategoryLoginSave> indicatorlSave;
	/**
	 * existAdapter (type 0) feeds the chosen categories to gv_exist; addadapter (type 1) feeds the
	 * remaining ones to gv_add.
	 */
	private GridAdapter existAdapter, addadapter;

	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.moreindicator_gv_exist)
	GridView gv_exist;
	@ViewInject(R.id.moreindicator_gv_add)
	GridView gv_add;

	/**
	 * Set by a grid click listener just before it posts a message, and read by myhandler when that
	 * message is handled on the main thread.
	 */
	private int delposition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_moreindicator);
		ViewUtils.inject(this);
		tv_title.setText("定制栏目");
		btn_right.setText(" 保存 ");
		btn_right.setBackgroundDrawable(null);

		QuadatorApplication app = (QuadatorApplication) getApplication();
		dbUtils = app.db;
		sp = this.getSharedPreferences("usermsg", MODE_PRIVATE);
		ctuserid = sp.getInt("ctuserid", 0);

		existAdapter = new GridAdapter(this, 0);
		gv_exist.setAdapter(existAdapter);
		addadapter = new GridAdapter(this, 1);
		gv_add.setAdapter(addadapter);

		// Each adapter is handed exactly one list, which getCount then finds as its only non-null
		// list.
		try {

			if (ctuserid != 0) {
				indicatorOther = dbUtils.findAll(Selector
						.from(CategoryLoginOther.class));
				indicatorlSave = dbUtils.findAll(Selector
						.from(CategoryLoginSave.class));
				existAdapter.setLoginIndicatorlist(indicatorlSave);
				existAdapter.setIsdelete(false);
				addadapter.setLoginList(indicatorOther);
				addadapter.setIsdelete(false);
				existAdapter.notifyDataSetChanged();
				addadapter.notifyDataSetChanged();
			} else {
				indicatorlist = dbUtils.findAll(Selector
						.from(CategoryUser.class));
				indicatorlAll = dbUtils
						.findAll(Selector.from(CategoryAll.class));
				existAdapter.setIndicatorlist(indicatorlist);
				existAdapter.setIsdelete(false);
				addadapter.setList(indicatorlAll);
				addadapter.setIsdelete(false);
				existAdapter.notifyDataSetChanged();
				addadapter.notifyDataSetChanged();
			}

		} catch (DbException e) {
			// The error is only logged. Lists that were not loaded stay null, so getCount returns
			// 0 and the grids are empty.
			e.printStackTrace();
		}
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			// 跳转至导航页
			Intent i = new Intent();
			i.setClass(NewsMoreTabPageActivity.this, NewsMainActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.main_top_right:
			// 保存设置
			existAdapter.setIsdelete(false);
			existAdapter.notifyDataSetChanged();
			// Guest moves were already saved to the database by myhandler, so only the logged-in
			// mode needs the server call.
			if (ctuserid != 0) {
				httpDeal();
			} else {
				startActivity(new Intent(NewsMoreTabPageActivity.this,
						NewsMainActivity.class));
				finish();
			}
			break;
		}
	}

	/**
	 * 将栏目定制保存到服务器
	 */
	private void httpDeal() {
		// 将保存的栏目数据拼成字符串
		String catids = "";
		// Each id gets a trailing comma, so catids 3 and 7 become "3,7,".
		for (int i = 0; i < indicatorlSave.size(); i++) {
			catids += indicatorlSave.get(i).getCatid() + ",";
		}
		System.out.println("----" + catids);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userid", ctuserid + "");
		params.addBodyParameter("catids", catids);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.updateByUserid,
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(NewsMoreTabPageActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							jsonObj = new JSONObject(responseInfo.result);
							result = jsonObj.getString("result");
							// Only the literal "failed" counts as failure; any other result value
							// continues to the success path.
							if ("failed".equals(result)) {
								Toast.makeText(NewsMoreTabPageActivity.this,
										"定制失败", Toast.LENGTH_SHORT).show();
							} else {
								try {
									// getString throws when the response has no data field. The
									// inner catch then skips the toast, the table rewrite and the
									// navigation, and the screen stays open.
									jsonObj.getString("data");
									Toast.makeText(NewsMoreTabPageActivity.this,
											"定制成功", Toast.LENGTH_SHORT).show();
									// Both tables are dropped and refilled from the in-memory
									// lists, so the database matches what was just sent, in the
									// same order.
									dbUtils.dropTable(CategoryLoginSave.class);
									dbUtils.dropTable(CategoryLoginOther.class);
									if (indicatorOther != null) {
										for (int i = 0; i < indicatorOther
												.size(); i++) {
											CategoryLoginOther categoryOther = new CategoryLoginOther();
											categoryOther
													.setCatid(indicatorOther
															.get(i).getCatid());
											categoryOther
													.setCatname(indicatorOther
															.get(i).getCatname());
											dbUtils.save(categoryOther);
										}
									}
									for (int i = 0; i < indicatorlSave.size(); i++) {
										CategoryLoginSave categorySave = new CategoryLoginSave();
										categorySave
												.setCatid(indicatorlSave.get(i)
														.getCatid());
										categorySave
												.setCatname(indicatorlSave
														.get(i).getCatname());
										dbUtils.save(categorySave);
									}
									Intent i = new Intent();
									i.setClass(NewsMoreTabPageActivity.this, NewsMainActivity.class);
									startActivity(i);
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							// Reached when the body is not JSON or has no result field.
							Toast.makeText(NewsMoreTabPageActivity.this,
									msg_fail, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Type 0 binds the chosen categories, with delete buttons and tap-to-open. Type 1 binds the
	 * available categories, where a tap adds the entry.
	 */
	private class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		int type;
		List<CategoryUser> indicatorlist;
		List<CategoryAll> indicatorlAll;
		List<CategoryLoginOther> indicatorOther;
		List<CategoryLoginSave> indicatorlSave;

		public GridAdapter(Context context, int type) {
			mInflater = LayoutInflater.from(context);
			this.type = type;
		}

		public void setLoginList(List<CategoryLoginOther> indicatorOther) {
			this.indicatorOther = indicatorOther;
		}

		public void setLoginIndicatorlist(List<CategoryLoginSave> indicatorlSave) {
			this.indicatorlSave = indicatorlSave;
		}

		public void setIndicatorlist(List<CategoryUser> indicatorlist) {
			this.indicatorlist = indicatorlist;
		}

		public void setList(List<CategoryAll> indicatorlAll) {
			this.indicatorlAll = indicatorlAll;
		}

		/**
		 * Only the exist adapter's flag ever becomes true, through a long press. The save button
		 * clears it.
		 */
		private boolean isDelete;

		public void setIsdelete(boolean isDelete) {
			this.isDelete = isDelete;
		}

		@Override
		public int getCount() {
			// Returns the size of the first list that is non-null and non-empty, checked in
			// declaration order, or 0 if there is none. Since each adapter holds only one list,
			// this is that list's size.
			return indicatorlist != null && indicatorlist.size() != 0 ? indicatorlist
					.size()
					: indicatorlAll != null && indicatorlAll.size() != 0 ? indicatorlAll
							.size()
							: indicatorOther != null
									&& indicatorOther.size() != 0 ? indicatorOther
									.size() : indicatorlSave != null
									&& indicatorlSave.size() != 0 ? indicatorlSave
									.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Placeholders: getView reads cell contents straight from the lists by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// viewholder避免重复findviewbyid
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.layout_gridview_item, null);
				holder = new ViewHolder();
				holder.details = (Button) convertView
						.findViewById(R.id.gridview_item_details);
				holder.delete = (Button) convertView
						.findViewById(R.id.gridview_item_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reapplied on every bind because recycled cells keep the visibility and enabled state
			// of their previous row.
			if (isDelete) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.details.setEnabled(false);
			} else {
				holder.delete.setVisibility(View.GONE);
				holder.details.setEnabled(true);
			}
			switch (type) {
			case 0:
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delposition = position;
						Message msg = new Message();
						msg.what = 0;
						// Only the what code is delivered; the Message above just holds it.
						myhandler.sendEmptyMessage(msg.what);
					}
				});
				if (ctuserid != 0) {
					holder.details.setText(indicatorlSave.get(position)
							.getCatname());
				} else {
					holder.details.setText(indicatorlist.get(position)
							.getCatname());
				}

				final ViewHolder longPressHolder = holder;
				holder.details.setOnLongClickListener((new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Setting the shared flag and calling notifyDataSetChanged rebinds every
						// cell, so all delete buttons appear, not just this cell's.
						isDelete = true;
						longPressHolder.delete.setVisibility(View.VISIBLE);
						existAdapter.notifyDataSetChanged();
						return true;
					}
				}));
				holder.details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The tapped position is kept both in QuadatorConstant.newslocation and in
						// the "location" extra for NewsMainActivity.
						QuadatorConstant.newslocation = position;
						Intent i = new Intent();
						i.putExtra("location", position);
						i.setClass(NewsMoreTabPageActivity.this, NewsMainActivity.class);
						startActivity(i);

						finish();
					}
				});

				break;
			case 1:
				if (ctuserid != 0) {
					holder.details.setText(indicatorOther.get(position)
							.getCatname());
				} else {
					holder.details.setText(indicatorlAll.get(position)
							.getCatname());
				}
				// Tapping an available category posts code 1 to move it into the chosen list.
				holder.details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						delposition = position;

						Message msg = new Message();
						msg.what = 1;
						myhandler.sendEmptyMessage(msg.what);
					}
				});
				break;
			}
			return convertView;
		}
	}

	/**
	 * Caches a cell's two buttons in its tag so getView looks them up only when it inflates a new
	 * cell.
	 */
	class ViewHolder {
		Button details;
		Button delete;
	}

	/**
	 * Code 0 moves the entry at delposition from the chosen list to the available list; code 1
	 * moves it the other way.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 从已定制添加到列表
				try {
					if (ctuserid != 0) {
						// Keeps at least one chosen category and never removes the first one. With
						// three chosen, a delete at position 0 is ignored and one at position 2
						// moves.
						if (indicatorlSave.size() == 1 || delposition == 0)
							return;
						CategoryLoginOther catother = new CategoryLoginOther();
						catother.setCatid(indicatorlSave.get(delposition).getCatid());
						catother.setCatname(indicatorlSave.get(delposition).getCatname());
						System.out.println("-------"+indicatorlSave.get(delposition).getCatname());
						// If no available list was loaded, the copy is saved to the table and the
						// list is reloaded from it. Otherwise it is only appended in memory.
						if (indicatorOther == null) {
							dbUtils.save(catother);
							indicatorOther = dbUtils.findAll(Selector.from(CategoryLoginOther.class));
						} else {
							indicatorOther.add(catother);
						}
						// Removed only after its id and name have been copied into catother.
						indicatorlSave.remove(delposition);
						existAdapter.setLoginIndicatorlist(indicatorlSave);
						existAdapter.notifyDataSetChanged();
						addadapter.setLoginList(indicatorOther);
						addadapter.notifyDataSetChanged();

					} else {
						// Reloaded first so delposition indexes the table's current rows, matching
						// what the grid shows.
						indicatorlist = dbUtils.findAll(Selector.from(CategoryUser.class));
						if (indicatorlist.size() == 1 || delposition == 0)
							return;
						CategoryAll catall = new CategoryAll();
						catall.setCatid(indicatorlist.get(delposition).getCatid());
						catall.setCatname(indicatorlist.get(delposition).getCatname());
						dbUtils.save(catall);
						// Deletes the entity from the list loaded above. Its removal shows up only
						// after the reload on the next line.
						dbUtils.delete(indicatorlist.get(delposition));
						indicatorlist = dbUtils.findAll(Selector.from(CategoryUser.class));
						existAdapter.setIndicatorlist(indicatorlist);
						existAdapter.notifyDataSetChanged();
						indicatorlAll = dbUtils.findAll(Selector.from(CategoryAll.class));
						addadapter.setList(indicatorlAll);
						addadapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				// 从列表添加到已定制
				try {
					if (ctuserid != 0) {
						CategoryLoginSave catsave = new CategoryLoginSave();
						catsave.setCatid(indicatorOther.get(delposition).getCatid());
						catsave.setCatname(indicatorOther.get(delposition).getCatname());
						// Appended at the end, so the new entry becomes the last chosen category
						// and gets the last id in catids.
						indicatorlSave.add(catsave);
						existAdapter.setLoginIndicatorlist(indicatorlSave);
						existAdapter.notifyDataSetChanged();

						indicatorOther.remove(delposition);
						addadapter.setLoginList(indicatorOther);
						addadapter.notifyDataSetChanged();

					} else {
						CategoryUser catuser = new CategoryUser();
						catuser.setCatid(indicatorlAll.get(delposition).getCatid());
						catuser.setCatname(indicatorlAll.get(delposition).getCatname());
						dbUtils.save(catuser);
						indicatorlist = dbUtils.findAll(Selector.from(CategoryUser.class));
						existAdapter.setIndicatorlist(indicatorlist);
						existAdapter.notifyDataSetChanged();

						// Uses the old indicatorlAll entry. The reload has to come after the
						// delete, or delposition would point into the new list.
						dbUtils.delete(indicatorlAll.get(delposition));
						indicatorlAll = dbUtils.findAll(Selector.from(CategoryAll.class));
						addadapter.setList(indicatorlAll);
						addadapter.notifyDataSetChanged();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	/**
	 * The back key returns to NewsMainActivity without calling httpDeal, so logged-in moves are
	 * not sent to the server. Other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.setClass(NewsMoreTabPageActivity.this, NewsMainActivity.class);
			startActivity(i);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// StatService from Baidu mobile statistics must be called in pairs: onPause here and
		// onResume below.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
