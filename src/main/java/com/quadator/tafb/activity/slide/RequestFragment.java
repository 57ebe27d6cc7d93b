/*
 * Lists incoming friend requests for the uid given in the fragment arguments and lets the user
 * accept or ignore each one. When uid is nonzero, onCreateView sets up ListAdapter and calls
 * initRequest. initRequest posts the uid, parses the reply with GsonUtil into GetRequestInfo, and
 * hands its data list to the adapter. A pull to refresh repeats that load. The agree button, or a
 * long press followed by confirming the dialog, calls dealFriendRequest, which posts the request
 * id with agree 1 or 0 and on success removes that entry. Every network callback checks isAdded
 * before it touches the views.
 */
package com.quadator.tafb.activity.slide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so that the list's pull gestures call onRefresh and onLoadMore
 * here.
 */
public class RequestFragment extends Fragment implements XListView.IXListViewListener{
	
	@ViewInject(R.id.request_listview)XListView listView;
	
	private QuadatorApplication app;
	private BitmapUtils bitmap;
	
	private ListAdapter adapter;
	private GetRequestInfo getRequestInfo;
	/**
	 * After a load, the adapter holds this same list object, so removing an entry here also
	 * changes what the adapter draws.
	 */
	private List<RequestInfo> list_info;
	private int uid;
	private RequestParams params=new RequestParams();
	private HttpUtils http=new HttpUtils();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View contextView=inflater.inflate(R.layout.include_myrequest, container,false);
		ViewUtils.inject(this, contextView);
		
		app=(QuadatorApplication) getActivity().getApplication();
		bitmap=app.bitmap;
		
		// Only pull-to-refresh is enabled; load-more stays off, which matches the empty
		// onLoadMore.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(5);
		
		// The fragment must be created with an arguments bundle; a missing "uid" key reads as 0.
		uid=getArguments().getInt("uid");
		
		// With uid 0, no adapter is set and no request is sent, so the list stays empty.
		if(uid!=0){
			adapter=new ListAdapter();
			listView.setAdapter(adapter);
			initRequest();
		}
		
		return contextView;
	}
	
	//初始化好友请求数据
	private void initRequest(){
		try{
			// A new RequestParams on each call keeps repeated refreshes from stacking a second uid
			// parameter.
			params=new RequestParams();
			params.addBodyParameter("uid",uid+"");
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params, new RequestCallBack<String>(){
	
				@Override
				public void onFailure(HttpException error, String msg) {
					// The view is touched only while the fragment is still added, because the
					// reply can arrive after the user has left.
					if(isAdded()){
						Toast.makeText(getActivity(), "连接超时", Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
					}
				}
		
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						if(isAdded()){
							listView.stopRefresh();
							JSONObject jsonObj=new JSONObject(responseInfo.result);
							String result=jsonObj.getString("result");
							if("failed".equals(result)){
								Toast.makeText(getActivity(), R.string.error_load, Toast.LENGTH_SHORT).show();
							}
							else{
								// The reply is parsed a second time, now into GetRequestInfo, and
								// its data list replaces the previous list.
								getRequestInfo=GsonUtil.GsonToObject(responseInfo.result, GetRequestInfo.class);
								// Clearing the old list also empties the adapter's reference to it
								// until the new list is installed below.
								if(list_info!=null)//清空list_info
									list_info.clear();
								list_info=getRequestInfo.getData();
								adapter.setInfoList(list_info);
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						Toast.makeText(getActivity(), R.string.error_transform, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * 弹出“忽略好友请求”的对话框
	 */
	protected void dialog_delete(final int position){
		// The position captured when the row was bound is read only on confirm, so it indexes
		// whatever list_info holds at that moment.
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
		builder.setTitle("忽略好友请求");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// An agree value of 0 ignores the request; the agree button sends 1 to accept.
				dealFriendRequest(position,list_info.get(position).getId(), 0);
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Reads from its own list_info field, which hides the fragment's field. Until setInfoList is
	 * called, getCount returns 0 and no rows are drawn.
	 */
	private class ListAdapter extends BaseAdapter{
		
		private List<RequestInfo> list_info;
		private LayoutInflater mInflater;
		
		public ListAdapter(){
			this.mInflater = LayoutInflater.from(getActivity());
		}
		
		public void setInfoList(List<RequestInfo> list_info){
			this.list_info=list_info;
		}
		
		@Override
		public int getCount() {
			return list_info!=null?list_info.size():0;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values; rows are reached through list_info by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag, so injection runs only once
			// per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.request_list_item, null);
				holder=new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
	        }
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.author.setText(list_info.get(position).getAuthor());
			// For example, authorid 7 loads QuadatorConstant.photo + "?size=small&uid=7".
			bitmap.display(holder.photo, QuadatorConstant.photo+"?size=small"+"&uid="+list_info.get(position).getAuthorid());
			holder.content.setText(list_info.get(position).getNote());
			
			// Listeners are set again on every bind, so a recycled row acts on its current
			// position.
			holder.agree.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dealFriendRequest(position,list_info.get(position).getId(), 1);
				}
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					dialog_delete(position);
					// Returning true consumes the long press, so no click is fired after it.
					return true;
				}
			});
			return convertView;
		}

	}
	
	// 同意好友请求 ，agree=1,同意，agree=0，忽略
	private void dealFriendRequest(final int position,final int id,int agree) {
		try{
			// Local params and a local HttpUtils make each answer a separate request, apart from
			// the fields that initRequest uses.
			RequestParams params=new RequestParams();
			params.addBodyParameter("id", id+"");
			params.addBodyParameter("agree", agree+"");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.agreeRequest, params,
					new RequestCallBack<String>() {
	
						@Override
						public void onFailure(HttpException error, String msg) {
							if(!isAdded()) return;
							Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
						}
	
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo){
							if(!isAdded()) return;
							try {
								JSONObject jsonObj = new JSONObject(responseInfo.result);
								String result = jsonObj.getString("result");
								if ("failed".equals(result)) {
									Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
								}
								else{									
									// This removes the entry with the answered id, wherever a second
									// tap or a refresh has left it, then redraws the list.
									for(int i=0;i<list_info.size();i++){if(list_info.get(i).getId()==id){list_info.remove(i);break;}}
									adapter.setInfoList(list_info);
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Filled by ViewUtils.inject from the request_list_item ids when getView inflates a new row.
	 */
	class ViewHolder{
		@ViewInject(R.id.request_photo)ImageView photo;
		@ViewInject(R.id.request_btn_agree)Button agree;
		@ViewInject(R.id.request_author)TextView author;
		@ViewInject(R.id.request_content)TextView content;
	}
	
	//下拉刷新，发送获取请求
	@Override
	public void onRefresh() {
		// With uid 0 nothing is requested, as at the start; the pull only closes.
		if(uid==0){listView.stopRefresh();return;}
		initRequest();
	}
	
	@Override
	public void onLoadMore() {
	}
	
}
