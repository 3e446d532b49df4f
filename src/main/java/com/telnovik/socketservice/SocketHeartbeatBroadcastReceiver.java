package com.telnovik.socketservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the heartbeat alarm's broadcast and runs the service's heartbeat action.
 */
public class SocketHeartbeatBroadcastReceiver extends BroadcastReceiver {

	public interface HeartbeatAction {
		void action();
	}

	private final HeartbeatAction mAction;

	public SocketHeartbeatBroadcastReceiver(HeartbeatAction action) {
		this.mAction = action;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mAction.action();
	}
}
