package com.telnovik.push.others;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.models.Message;
import com.telnovik.push.news.NewsAbstractActivity;

/**
 * Keeps a push message in the push history and shows it in the status bar, unless the
 * notification settings turn the status bar off; a tap opens the message's abstract
 * (push.news.NewsAbstractActivity). A developer's reply to feedback (type FEEDBACK_TYPE, the
 * feedback chat's name) goes on as the ordered broadcast that the feedback screens and
 * mainsetting.FeedBackReceiver wait for.
 */
public class Notifier {
	private static final String CHANNEL_ID = "push";
	private static final String FEEDBACK_TYPE = "反馈消息";

	private final Context context;

	public Notifier(Context context) {
		this.context = context;
	}

	public void notify(String notificationId, String type, String apiKey, String title, String message,
			String uri, String author, String packetId, String from, String date) {
		if (FEEDBACK_TYPE.equals(type)) {
			context.sendOrderedBroadcast(new Intent("com.telnovik.mainsetting.feed_back_message_received")
					.setPackage(context.getPackageName()).putExtra("feed_back_message", message), null);
			return;
		}
		Message msg = new Message();
		msg.notificationId = notificationId;
		msg.type = type;
		msg.apiKey = apiKey;
		msg.title = title;
		msg.message = message;
		msg.uri = uri;
		msg.author = author;
		msg.packetid = packetId;
		msg.date = date;
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			helper.insertMessage(msg);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		Constants.push_count++;
		SharedPreferences prefs = context.getSharedPreferences("com.telnovik.main_preferences", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("SETTINGS_STATUSBAR_ENABLED", true)) return;

		Intent intent = new Intent(context, NewsAbstractActivity.class);
		intent.putExtra("NEWS_TITLE", title);
		intent.putExtra("NEWS_DATE", date);
		intent.putExtra("NEWS_AUTHOR", author);
		intent.putExtra("NEWS_CONTENT", message);
		intent.putExtra("NEWS_ABSTRACT", message);
		intent.putExtra("NEWS_URI", uri);
		intent.putExtra("NEWS_TYPE", type);
		intent.putExtra("NOTIFICATION_ID", notificationId);
		intent.putExtra("NOTIFICATION_PACKETID", packetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id = notificationId.hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_push_information),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int defaults = Notification.DEFAULT_LIGHTS;
		if (prefs.getBoolean("SETTINGS_SOUND_ENABLED", false)) defaults |= Notification.DEFAULT_SOUND;
		if (prefs.getBoolean("SETTINGS_VIBRATE_ENABLED", false)) defaults |= Notification.DEFAULT_VIBRATE;
		builder.setSmallIcon(R.drawable.icon1).setContentTitle(title).setContentText(message).setTicker(title)
				.setDefaults(defaults).setAutoCancel(true).setContentIntent(contentIntent);
		manager.notify(id, builder.build());
	}
}
