/*
 * Receives the push-message broadcast, parses its JSON payload and raises a notification through
 * Notifier. The notification uses the payload's type, title, message, author and uri fields, plus
 * the current time formatted as yyyy-MM-dd HH:mm. MainActivity registers a priority-10 receiver
 * for the same action that aborts chat-type messages, which can keep those from reaching this
 * receiver when that one runs first. showNotification is a separate helper that builds and posts a
 * notification directly.
 */
package com.telnovik.socketservicedemo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.telnovik.main.R;
import com.telnovik.push.others.Notifier;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalPushMsgBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = GlobalPushMsgBroadcastReceiver.class.getName();

	public static int PUSH_MESSAGE_RECEIVED_NOTIFICATION_ID = 1;

	public void onReceive(Context context, Intent intent) {
		String targetAction = "com.telnovik.socketservice.PushMessageReceived";
		if (intent.getAction().equals(targetAction)) {
			Log.d(TAG, "Push message received by global receive.");
			try {
				// MsgContent must be a JSON object string. A missing field in any of the getString
				// calls below throws JSONException, which is caught at the end, so no notification
				// is raised.
				JSONObject jo = new JSONObject(intent.getStringExtra("MsgContent"));
				String msgType = jo.getString("type");
				Log.e(TAG, msgType);
				if (msgType.equals("聊天")) {

				} else if (msgType.equals("清华新闻")) {

				} else if (msgType.equals("清华演出")) {

				} else if (msgType.equals("通知信息")) {

				}
				String[] newstype = context.getResources().getStringArray(R.array.push_news_type);
				for (int i = 0; i < newstype.length; i++) {
					if (msgType.equals(newstype[i])) {

					}
				}

				if (msgType.equals("聊天")) {
					PendingIntent chatIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
				} else if (msgType.equals("新闻")) {

				} else if (msgType.equals("清华演出")) {

				}

				Date date_notice = new Date();
				// The pattern gives strings like "2024-01-31 09:05", and that string is what gets
				// passed to Notifier.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String date_str = formatter.format(new Date());
				Log.e(TAG, formatter.format(new Date()));

				String notificationtype = jo.getString("type");
				String notificationTitle = jo.getString("title");
				String notificationMessage = jo.getString("message");
				String notificationauthor = jo.getString("author");
				String notificationUri = jo.getString("uri");
				// The current time in milliseconds serves as a per-message id string, so two
				// messages get the same id only if they arrive within the same millisecond.
				String notificationId = String.valueOf(System.currentTimeMillis());
				
				Notifier notifier = new Notifier(context);
				// Arguments follow the order Notifier.notify expects. The author value is passed
				// twice, in two separate positions.
				notifier.notify(notificationId, notificationtype, "453346649",notificationTitle, notificationMessage, notificationUri, notificationauthor, "1234", notificationauthor, formatter.format(new Date()));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * NewApi is suppressed because Notification.Builder.build() needs API 16. The flags are OR-ed
	 * onto the built notification. Posting again with the same id replaces the earlier
	 * notification, and nothing is posted if the manager is null.
	 */
	@SuppressLint("NewApi")
	public static void showNotification(Context context, String title, String msg, int smallIconId,
			Bitmap largeIconBitmap, int id, PendingIntent intent) {
		Notification.Builder nb = new Notification.Builder(context).setContentTitle(title).setContentText(msg)
				.setSmallIcon(smallIconId).setLargeIcon(largeIconBitmap).setContentIntent(intent);
		Notification notification = nb.build();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(id, notification);
		}
	}
}
