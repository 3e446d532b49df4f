/*
 * Posts a class-reminder notification when a scheduled alarm arrives, then schedules the same
 * reminder again a week later. It expects the "alarm" bundle holding a ClassNotifyInfo, as
 * AllClassFragment sets it. It shares NotifyUtils.AlarmNotifyInfo with that fragment so that
 * remove-all can cancel the newest alarm.
 */
package com.telnovik.curriculum;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnovik.push.logutil.Log;
import com.telnovik.push.others.Notifier;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle mBundle = intent.getBundleExtra("alarm");
		// A missing "alarm" extra leaves mBundle null, and this line then throws
		// NullPointerException.
		ClassNotifyInfo info = (ClassNotifyInfo) mBundle.getSerializable("ClassNotifyInfo");
		Log.i("alarm manager", info.toString());
		NotifyUtils.GetCurWeeks();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String notificationtype = "课表通知";
		String notificationTitle = info.getTitle() + "  " + info.getLocation();
		String notificationMessage = "test_Message";
		String notificationauthor = "test_author";
		String notificationUri = "test_uri";
		// The current millisecond time gives each firing a new id string.
		String notificationId = String.valueOf(System.currentTimeMillis());
		Notifier notifier = new Notifier(context);
		notifier.notify(notificationId, notificationtype, "453346649", notificationTitle,
				notificationMessage, notificationUri, notificationauthor, "1234", notificationauthor, df.format(new Date()));
		Intent in = new Intent(context, AlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("ClassNotifyInfo", info);
		in.putExtra("alarm", bundle);
		// Request code and intent match the ones used at scheduling, so with flags 0 getBroadcast
		// returns the existing PendingIntent. Putting it back in the map keeps it cancellable.
		PendingIntent sender = PendingIntent.getBroadcast(context, info.getSequence(), in, 0);
		int nextNotify = 1;
		Log.i("class next notify", info.toString() + " : " + String.valueOf(nextNotify));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// next reminder one week later
		calendar.add(Calendar.SECOND, 7 * 24 * 60 * 60);
		NotifyUtils.AlarmNotifyInfo.put(info.getSequence(), sender);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
}
