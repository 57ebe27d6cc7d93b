/*
 * Handles Baidu push broadcasts by checking their action. Pass-through and ordinary messages do
 * nothing here. A notification click opens the news home screen and carries the notification title
 * and content over as extras.
 */
package com.quadator.tafb.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadator.tafb.activity.news.NewsMainActivity;

// 自定义一个接收推送消息的类，必须继承BroadcastReciver
public class PushMessageReceiver extends BroadcastReceiver {

	
	public static final String TAG = PushMessageReceiver.class.getSimpleName();
	AlertDialog.Builder builder;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 收到透传消息
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			intent.getExtras().getString("message_string");
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			// 普通推送消息不做处理
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			// 点击对应的Notification后启动新闻首页，并带上通知的标题和内容
			Intent aIntent=new Intent();
			// A receiver's context is not an Activity, so starting an activity from it requires a
			// new task.
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aIntent.setClass(context,NewsMainActivity.class);
			String title=intent.getStringExtra("notification_title");
			aIntent.putExtra("notification_title",title);
			String content=intent.getStringExtra("notification_content");
			aIntent.putExtra("notification_content",content);
			context.startActivity(aIntent);
		}
	}
}
