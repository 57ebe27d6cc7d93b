/*
 * Lets the user choose which forum categories appear as tabs, using a grid of kept categories
 * (adapter mode 0) and a grid of the remaining ones (mode 1). When the stored "dzuserid" is 0 both
 * lists come from local database tables, and each move between them is written to the database at
 * once. Otherwise the lists are fetched from the server by uid into in-memory maps, moves change
 * only those maps, and the save button posts the kept ids back. Grid clicks record the tapped
 * index in delposition and post a message to myhandler, which moves the item and refreshes both
 * adapters. The back key and the top-left button both return by starting BBSActivity and finishing
 * this screen.
 */
package com.quadator.tafb.activity.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.quadator.tafb.po.bbs.BBSCategoryOther;
import com.quadator.tafb.po.bbs.BBSCategorySave;
import com.quadator.tafb.po.bbs.BBSindecator;
import com.quadator.tafb.po.bbs.BBSindecatorLogin;
import com.quadator.tafb.po.bbs.GetBBSindecatorLogin;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTabPageActivity extends Activity {
	/**
	 * Shared database from the application object; only used when no user id is stored.
	 */
	private DbUtils db;
	/**
	 * Local-mode lists, reloaded from the database after every move so they match the stored rows.
	 */
	private List<BBSCategorySave> list_save;
	private List<BBSCategoryOther> list_other;
	
	@ViewInject(R.id.main_top_middle)
	TextView tv_title;
	@ViewInject(R.id.main_top_left)
	ImageView btn_back;
	@ViewInject(R.id.main_top_right)
	Button btn_right;
	@ViewInject(R.id.moreindicator_gv_add)
	GridView gv_other;
	@ViewInject(R.id.moreindicator_gv_exist)
	GridView gv_save;

	private GridAdapter saveAdapter,otherAdapter;
	private QuadatorApplication app;
	/**
	 * 0 means no logged-in user and selects local-database mode throughout the class.
	 */
	private int dzuserid = 0;
	private SharedPreferences sp;
	/**
	 * Logged-in lists of maps with "mfid" and "name" keys; they are filled once by loadUser and
	 * then changed in place by myhandler.
	 */
	private List<Map<String, Object>> listUserSave = new ArrayList<Map<String, Object>>(),listUserOther = new ArrayList<Map<String, Object>>();
	ProgressDialog dialog;
	/**
	 * Index of the tapped cell, written by an adapter click listener and read by myhandler when it
	 * handles the message.
	 */
	private int delposition;
	private GetBBSindecatorLogin getBBSindecatorLogin;
	private BBSindecatorLogin bbsIndecatorLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreindicator);
		ViewUtils.inject(this);

		// The dialog is only shown while saveUserForums is waiting for the server.
		dialog = BaseHelper.showDialog(this, "请稍后...");
		tv_title.setText("定制栏目");
		btn_right.setBackgroundDrawable(null);
		btn_right.setText("保存");
		app = (QuadatorApplication) getApplication();
		// Registers this activity in the application's shared activity list.
		app.activitys.add(this);
		db = app.db;
		sp = getSharedPreferences("usermsg", MODE_PRIVATE);
		dzuserid = sp.getInt("dzuserid", 0);
		saveAdapter = new GridAdapter(this, 0);
		otherAdapter = new GridAdapter(this, 1);
		gv_save.setAdapter(saveAdapter);
		gv_other.setAdapter(otherAdapter);
		// findAll can throw DbException, and only local mode reads the database here.
		try {
			if (dzuserid == 0) {
				list_other = db.findAll(BBSCategoryOther.class);
				list_save = db.findAll(BBSCategorySave.class);
				saveAdapter.setSave(list_save);
				otherAdapter.setOther(list_other);
				saveAdapter.setIsdelete(false);
				otherAdapter.setIsdelete(false);
				saveAdapter.notifyDataSetChanged();
				otherAdapter.notifyDataSetChanged();
			} else {
				// Logged-in grids stay empty until the server reply arrives.
				loadUser();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 加载用户数据
	private void loadUser() {
		RequestParams params = new RequestParams();
		// The uid is sent as text, e.g. 42 becomes "42".
		params.addBodyParameter("uid", dzuserid + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getForumByUid, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(EditTabPageActivity.this, "访问失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							String result = new JSONObject(responseInfo.result)
									.getString("result");
							// Any "result" value other than "failed" is treated as success; a
							// missing key or malformed body throws JSONException and shows the
							// same failure toast.
							if (!"failed".equals(result)) {
								getBBSindecatorLogin = GsonUtil
										.GsonToObject(responseInfo.result,
												GetBBSindecatorLogin.class);
								bbsIndecatorLogin = getBBSindecatorLogin
										.getData();
								List<BBSindecator> other = bbsIndecatorLogin
										.getOther();
								List<BBSindecator> save = bbsIndecatorLogin
										.getSave();

								// Each entity is copied into a map so both grids can read the name
								// by key and saving can read "mfid".
								for (int i = 0; i < save.size(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("mfid", save.get(i).getMfid());
									map.put("name", save.get(i).getName());
									listUserSave.add(map);
								}
								for (int i = 0; i < other.size(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("mfid", other.get(i).getMfid());
									map.put("name", other.get(i).getName());
									listUserOther.add(map);
								}

								// Starts with delete buttons hidden.
								saveAdapter.setIsdelete(false);
								otherAdapter.setIsdelete(false);

								saveAdapter.setUserSave(listUserSave);
								otherAdapter.setUserOther(listUserOther);
								saveAdapter.notifyDataSetChanged();
								otherAdapter.notifyDataSetChanged();
							} else {
								Toast.makeText(EditTabPageActivity.this, "获取数据失败", Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							Toast.makeText(EditTabPageActivity.this, "获取数据失败", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	@OnClick({ R.id.main_top_left, R.id.main_top_right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_top_left:
			// Returns to the forum screen explicitly instead of relying on the back stack.
			Intent i = new Intent();
			i.setClass(this, BBSActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.main_top_right:
			// Saving leaves delete mode on the kept grid.
			saveAdapter.setIsdelete(false);
			saveAdapter.notifyDataSetChanged();
			// 提交数据
			if(dzuserid != 0){
				// Local mode already wrote every move to the database, so only the logged-in mode
				// needs a request.
				saveUserForums();
			}
			break;
		default:
			break;
		}
	}

	private void saveUserForums() {
		dialog.show();
		// Joins the kept ids in display order with a trailing comma, e.g. ids 3 and 7 give "3,7,".
		String forums = "";
		for(int i =0;i < listUserSave.size();i++){
			forums += listUserSave.get(i).get("mfid")+",";
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", dzuserid + "");
		params.addBodyParameter("forums", forums);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.updateForumByUid, params,	new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						dialog.dismiss();
						Toast.makeText(EditTabPageActivity.this, "操作失败", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						try {
							JSONObject jsonObj = new JSONObject(responseInfo.result);
							String result = jsonObj.getString("result");
							// Only an explicit "failed" is reported as a failed update; any other
							// value is treated as success.
							if ("failed".equals(result)) {
								Toast.makeText(EditTabPageActivity.this,
										"更新失败", Toast.LENGTH_SHORT).show();
							} else {
								@SuppressWarnings("unused")
								String data = jsonObj.getString("data");								
								Toast.makeText(EditTabPageActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							dialog.dismiss();
							Toast.makeText(EditTabPageActivity.this, "解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * One class drives both grids. Mode is 0 for the saved grid and 1 for the other grid. Each
	 * instance is only given the list that fits its mode and login state.
	 */
	private class GridAdapter extends BaseAdapter {
		/**
		 * Only the lists matching this adapter's mode and login state are ever set.
		 */
		private LayoutInflater mInflater;
		private List<BBSCategoryOther> list_other;
		private List<BBSCategorySave> list_save;
		private List<Map<String, Object>> list_userSave;
		private List<Map<String, Object>> list_userOther;
		/**
		 * True after a long click on a kept cell, which shows every delete button and disables the
		 * name buttons.
		 */
		private boolean isDelete;
		/**
		 * 0 is the kept grid, 1 the other grid; getView branches on it.
		 */
		private int mode;

		public void setUserOther(List<Map<String, Object>> list_userOther) {
			this.list_userOther = list_userOther;
		}

		public void setUserSave(List<Map<String, Object>> listUserSave) {
			this.list_userSave = listUserSave;
		}

		public void setOther(List<BBSCategoryOther> list_other) {
			this.list_other = list_other;
		}

		public void setSave(List<BBSCategorySave> list_save) {
			this.list_save = list_save;
		}

		public void setIsdelete(boolean isDelete) {
			this.isDelete = isDelete;
		}

		public GridAdapter(Context context, int mode) {
			this.mInflater = LayoutInflater.from(context);
			this.mode = mode;
		}

		@Override
		public int getCount() {
			// Returns the size of the first non-empty list in this order: local saved, local
			// other, user other, user saved, else 0. Because each instance only holds lists for
			// its own mode, this is the size of that grid's list.
			return list_save != null && list_save.size() != 0 ? list_save
					.size()
					: list_other != null && list_other.size() != 0 ? list_other
							.size()
							: list_userOther != null && list_userOther.size() != 0 ?       
								list_userOther.size()
								: list_userSave != null && list_userSave.size()!= 0 ? list_userSave.size() 
										: 0;
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are not used; getView reads the lists directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled cell and its ViewHolder when the grid supplies one, inflating only
			// for new cells.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_gridview_item,
						null);
				holder = new ViewHolder();
				holder.details = (Button) convertView
						.findViewById(R.id.gridview_item_details);
				holder.delete = (Button) convertView
						.findViewById(R.id.gridview_item_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Applied on every bind so recycled cells follow the current delete state.
			if (isDelete) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.details.setEnabled(false);
			} else {
				holder.delete.setVisibility(View.GONE);
				holder.details.setEnabled(true);
			}
			switch (mode) {
			case 0:
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The delete button moves this kept category to the other grid via message
						// 0.
						delposition = position;
						Message msg = new Message();
						msg.what = 0;
						myhandler.sendEmptyMessage(msg.what);
					}
				});
				// Chooses the list by login state, matching what onCreate or loadUser handed to
				// this adapter.
				if(dzuserid != 0){
					if (list_userSave != null)
						holder.details.setText(list_userSave.get(position).get("name").toString());
				}else{
					if (list_save != null)
						holder.details.setText(list_save.get(position).getName());
				}
				final ViewHolder holder1 = holder;
				holder.details
						.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View arg0) {
								// Turns on delete mode for the whole kept grid and rebinds it so
								// every cell shows its delete button.
								isDelete = true;
								holder1.delete.setVisibility(View.VISIBLE);
								saveAdapter.notifyDataSetChanged();
								return true;
							}
						});
				holder.details.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opening a kept category passes its index both in a shared constant and
						// as the "location" extra.
						QuadatorConstant.bbslocation = position;
						Intent i = new Intent();
						i.putExtra("location", position);
						i.setClass(EditTabPageActivity.this, BBSActivity.class);
						startActivity(i);
						finish();
					}
				});
				break;
			case 1:
				// In the other grid a plain tap moves the category into the kept grid via message
				// 1; there is no delete mode here.
				if(dzuserid != 0){
					holder.details.setText(list_userOther.get(position).get("name").toString());
				}else{
					holder.details.setText(list_other.get(position).getName());
				}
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
			default:
				break;
			}
			return convertView;
		}

	}

	/**
	 * Created on the main thread, so moves run on the UI thread after the click that set
	 * delposition.
	 */
	private Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // save
				try {
					if(dzuserid != 0){
						// A move out of the kept list happens only when it has other than one
						// entry, so the last kept category cannot be removed.
						if (listUserSave.size() != 1) {
							// Adds the entry to the other list before removing it by index, so the
							// same delposition refers to the right map.
							listUserOther.add(listUserSave.get(delposition));
							listUserSave.remove(delposition);
							saveAdapter.setUserSave(listUserSave);
							otherAdapter.setUserOther(listUserOther);
							saveAdapter.notifyDataSetChanged();
							otherAdapter.notifyDataSetChanged();
						}
					}else{
						// Re-reads the table so delposition indexes the rows the grid is showing.
						list_save = db.findAll(BBSCategorySave.class);
						if (list_save.size() != 1) {
							BBSCategoryOther other = new BBSCategoryOther();
							other.setMfid(list_save.get(delposition)
									.getMfid());
							other.setName(list_save.get(delposition)
									.getName());
							// The copy is saved to the other table before the original row is
							// deleted, so a failure between the two leaves a duplicate rather than
							// a lost category.
							db.save(other);
							db.delete(list_save.get(delposition));
							// Both tables are reloaded so the adapters show the stored order after
							// the change.
							list_save = db.findAll(BBSCategorySave.class);
							list_other = db.findAll(BBSCategoryOther.class);
							saveAdapter.setSave(list_save);
							otherAdapter.setOther(list_other);
							saveAdapter.notifyDataSetChanged();
							otherAdapter.notifyDataSetChanged();
						}
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1: 
				try {
					if(dzuserid != 0){
						// Moving into the kept list has no size limit; the item is appended at the
						// end.
						listUserSave.add(listUserOther.get(delposition));
						listUserOther.remove(delposition);
						saveAdapter.setUserSave(listUserSave);
						otherAdapter.setUserOther(listUserOther);
						saveAdapter.notifyDataSetChanged();
						otherAdapter.notifyDataSetChanged();
					}else{
						// Local mode mirrors case 0: copy into the kept table, delete the
						// original, then reload both lists.
						list_other = db.findAll(BBSCategoryOther.class);
						BBSCategorySave save = new BBSCategorySave();
						save.setMfid(list_other.get(delposition)
								.getMfid());
						save.setName(list_other.get(delposition)
								.getName());
						db.save(save);
						db.delete(list_other.get(delposition));
						list_save = db.findAll(BBSCategorySave.class);
						list_other = db.findAll(BBSCategoryOther.class);
						saveAdapter.setSave(list_save);
						otherAdapter.setOther(list_other);
						saveAdapter.notifyDataSetChanged();
						otherAdapter.notifyDataSetChanged();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Holds a cell's two buttons so a recycled view skips findViewById.
	 */
	class ViewHolder {
		Button details;
		Button delete;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts BBSActivity before the default back handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.setClass(this, BBSActivity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause and resume of this screen to the statistics service.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
