package com.quadator.tafb.utils;

import java.util.List;

import org.json.JSONObject;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.quadator.tafb.po.slider.GetRequestInfo;
import com.quadator.tafb.po.slider.RequestInfo;

/**
 * Started by PollingUtils' alarm: for a logged-in user, counts the new messages the way the main
 * screens do and broadcasts the count ("badgeview1") to their receivers, then stops.
 */
public class PollingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		int uid = getSharedPreferences("usermsg", MODE_PRIVATE).getInt("dzuserid", 0);
		if (uid == 0) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid + "");
		params.addBodyParameter("currPage", "1");
		params.addBodyParameter("pageSize", "100");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QuadatorConstant.getNotification, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String result = new JSONObject(responseInfo.result).getString("result");
							if ("successful".equals(result)) {
								List<RequestInfo> list = GsonUtil.GsonToObject(responseInfo.result,
										GetRequestInfo.class).getData();
								if (list != null) {
									int count = 0;
									for (RequestInfo info : list) {
										if (info.getType() != null || info.getMsgsize() != 0) {
											count++;
										}
									}
									sendCount(count);
								}
							} else {
								sendCount(0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						stopSelf(startId);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						stopSelf(startId);
					}
				});
		return START_NOT_STICKY;
	}

	private void sendCount(int count) {
		Intent intent = new Intent();
		intent.setAction("com.quadator.taishan.newmessage");
		intent.putExtra("badgeview1", count);
		sendBroadcast(intent);
	}
}
