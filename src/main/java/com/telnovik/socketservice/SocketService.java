package com.telnovik.socketservice;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.telnovik.proxyservice.ProxyService;
import com.telnovik.socketservice.connection.CommunicationProtocol;

/**
 * The push channel: ProxyService's authenticated socket to the push server, which here reconnects
 * when the connection drops, broadcasts each pushed message as PUSH_MSG_BROADCAST_ACTION (extra
 * CommunicationProtocol.BROADCAST_INTENT_EXTRA_PUSH_MSG_CONTENT), and fetches this device's push
 * token.
 */
public class SocketService extends ProxyService {
	public static final String PUSH_MSG_BROADCAST_ACTION = "com.telnovik.socketservice.PushMessageReceived";

	public SocketService() {
		mReconnectOnError = true;
		mPushMsgBroadcastAction = PUSH_MSG_BROADCAST_ACTION;
	}

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		return mBinder;
	}

	private final LocalBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public SocketService getService() {
			return SocketService.this;
		}
	}

	/** Asks the push server for this device's token; onSuccess gets the reply, whose last field is the token. */
	public void getPushServiceDeviceToken(Handler handler, CommunicationProtocol.ResponseCallback responseCallback) {
		sendAppMessage("{\"type\":\"DEVICE_TOKEN\"}", handler, responseCallback);
	}
}
