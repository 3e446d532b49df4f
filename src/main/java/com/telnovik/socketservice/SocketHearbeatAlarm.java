package com.telnovik.socketservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

/**
 * A repeating alarm that broadcasts the given action every interval (in milliseconds); a
 * receiver registered for that action runs the heartbeat action.
 */
public class SocketHearbeatAlarm {
	private Context mContext;
	private String mBroadcastAction;
	private int mInterval;
	private SocketHeartbeatBroadcastReceiver mReceiver;
	private PendingIntent mPendingIntent;

	public SocketHearbeatAlarm(Context context, String broadcastAction,
			SocketHeartbeatBroadcastReceiver.HeartbeatAction action, int interval) {
		this.mContext = context;
		this.mBroadcastAction = broadcastAction;
		this.mInterval = interval;
		this.mReceiver = new SocketHeartbeatBroadcastReceiver(action);
	}

	public synchronized void startHeartbeatAlarm() {
		if (mPendingIntent != null) {
			return;
		}
		IntentFilter filter = new IntentFilter(mBroadcastAction);
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		Intent intent = new Intent(mBroadcastAction).setPackage(mContext.getPackageName());
		mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mInterval,
				mInterval, mPendingIntent);
	}

	public synchronized void cancelHeartbeartAlarm() {
		if (mPendingIntent == null) {
			return;
		}
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mPendingIntent);
		mPendingIntent = null;
		mContext.unregisterReceiver(mReceiver);
	}
}
