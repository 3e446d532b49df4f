package com.telnovik.push.others;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started at boot by push.receiver.BootReceiver beside the push socket service. Nothing in the
 * sources tells what it watched, so it only stays started.
 */
public class TopAppService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
