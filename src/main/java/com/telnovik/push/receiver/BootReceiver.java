/*
 * Starts two background services when a broadcast arrives: TopAppService, then SocketService, each
 * by an explicit intent built from the receiving context. The intent's action is never checked, so
 * every broadcast delivered here starts both.
 */
package com.telnovik.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovik.push.others.TopAppService;
import com.telnovik.socketservice.SocketService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		context.getSharedPreferences("com.telnovik.push_preferences", Context.MODE_PRIVATE);

		// start top app service
		Intent intent_topapp = new Intent(context, TopAppService.class);
		context.startService(intent_topapp);

		// start socket service
	  Intent intent_socketservice = new Intent(context,SocketService.class);
	  context.startService(intent_socketservice);
	}
}
