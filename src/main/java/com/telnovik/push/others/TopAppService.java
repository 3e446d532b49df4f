package com.telnovik.push.others;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started at boot by push.receiver.BootReceiver beside the push socket service. Records when the
 * screen is locked (turned off) and unlocked into Constants.start / end, which the usage upload
 * (main.UsageStatThread) posts and clears.
 */
public class TopAppService extends Service {

	private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String now = String.valueOf(System.currentTimeMillis());
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				Constants.start.add(now);
			else
				Constants.end.add(now);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// the screen broadcasts reach only receivers registered at run time
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(lockReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(lockReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
