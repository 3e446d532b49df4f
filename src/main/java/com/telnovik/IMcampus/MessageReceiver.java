package com.telnovik.IMcampus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnovik.main.R;
import com.telnovik.push.others.Constants;

import java.util.Random;

/**
 * 新消息广播接受器（聊天界面之外），
 * 实现的功能为：发出通知
 */
public class MessageReceiver extends BroadcastReceiver {

	private static final Random random = new Random(System.currentTimeMillis());
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("meesageReceiver", "message received outside activity");
		
		String from_real_name = intent.getStringExtra("from_real_name");
		String message = intent.getStringExtra("message");
		// 设置推送标题 
		Notification notification = new Notification();
		notification.icon = R.drawable.icon1_96_96;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.tickerText = from_real_name;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Intent chatIntent = new Intent(context, IMmainActivity.class);
		chatIntent.putExtra("open_from", "notification");
		chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, random.nextInt(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Constants.social_count++;
		if (Constants.social_count==1){
			notification.setLatestEventInfo(context, from_real_name, message, contentIntent);
		}else{
			notification.setLatestEventInfo(context, "新消息提醒", "您有"+Constants.social_count+"条未读消息",contentIntent);
		}
		// 是否发出声音
		if (context.getApplicationContext().
				getSharedPreferences("com.telnovik.main_preferences",Context.MODE_PRIVATE)
				.getBoolean("SETTINGS_SOUND_ENABLED", false)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		// 是否震动
		if (context.getApplicationContext().
				getSharedPreferences("com.telnovik.main_preferences", Context.MODE_PRIVATE)
				.getBoolean("SETTINGS_VIBRATE_ENABLED", false)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// 发出通知
		notificationManager.notify(12171217, notification);
	}
}
