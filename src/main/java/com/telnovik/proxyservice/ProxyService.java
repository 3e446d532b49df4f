/*
 * Keeps one WrappedSocket connection to the WebSocket server at URLConfigClass.WS_SVR,
 * authenticated with Credential, and relays app messages over it. connectServer is called on
 * start, on bind, on each send and on each heartbeat tick that finds no live connection. It is
 * synchronized and builds a new socket only when none exists or the current one is neither
 * connecting nor connected, and only while an active network exists. A SocketHearbeatAlarm created
 * in onCreate fires every 120 seconds once started. sendAppMessage runs on its own thread and
 * reports results through the caller's Handler.
 */
package com.telnovik.proxyservice;

import com.telnovik.configuration.URLConfigClass;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.telnovik.credential.Credential;
import com.telnovik.socketservice.SocketHearbeatAlarm;
import com.telnovik.socketservice.SocketHeartbeatBroadcastReceiver;
import com.telnovik.socketservice.connection.AuthProtocol;
import com.telnovik.socketservice.connection.CommunicationProtocol;
import com.telnovik.socketservice.connection.ErrorCode;
import com.telnovik.socketservice.connection.WrappedSocket;

import java.net.URI;

public class ProxyService extends Service {
	WrappedSocket mSocket;
	private static final String TAG = ProxyService.class.getName();
	
	private static final int SECOND = 1000;
	/**
	 * Passed to WrappedSocket as its acknowledgement timeout, 30 000 ms.
	 */
	private static final int MSG_ACK_TIMEOUT = 30 * SECOND;
	private static final int SOCKET_CONNECTION_TIMEOUT = 30 * SECOND;
	private static final int SOCKET_HEARTBEAT_INTERVAL = 120 * SECOND;
	/**
	 * Instance field built from getClass(), so a subclass gets its own alarm action name.
	 */
	private final String SOCKET_HEARTBEAT_RECEIVER_ACTION = getClass().getName() + ".SocketHeartbeat";
	private static final int SOCKET_RECONNECT_INTERVAL = 5 * SECOND;
	private SocketHearbeatAlarm mSocketHearbeatAlarm;
	private static final int SEND_MSG_MAX_RETRY_COUNT = 50;
	/**
	 * With 50 tries, a message waiting for authentication is retried for roughly 15 seconds (50 ×
	 * 300 ms) before the service gives up.
	 */
	private static final int SEND_MSG_RETRY_INTERVAL = 300; // in millisecond
	
	/** SocketService, the push channel, reconnects on errors and broadcasts pushed messages. */
	protected boolean mReconnectOnError = false;
	protected String mPushMsgBroadcastAction = null;

	private URI mUri = URI.create("ws://"+URLConfigClass.WS_SVR+"/");

	/**
	 * Handed to each new WrappedSocket; it returns Credential.getCredential() at call time rather
	 * than a stored copy.
	 */
	private AuthProtocol.AuthStuff mAuthStuff = new AuthProtocol.AuthStuff() {
		@Override
		public Bundle getCredential() {	
			return Credential.getCredential();
		}		
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mSocketHearbeatAlarm = new SocketHearbeatAlarm(getApplicationContext(), SOCKET_HEARTBEAT_RECEIVER_ACTION, mHeartbeatAction, SOCKET_HEARTBEAT_INTERVAL);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		connectServer();
		// START_NOT_STICKY means the system does not restart the service after killing it unless
		// new start requests arrive.
		return START_NOT_STICKY;
	}

	private synchronized void connectServer() {
		// Avoids replacing a socket that is still handshaking or already up, so repeated calls
		// from start, bind and sends do no harm.
		if (mSocket == null || (!mSocket.isConnecting() && !mSocket.isConnected())) {
			NetworkInfo networkInfo = getActiveNetworkInfo();
			// With no active network nothing is created and the heartbeat alarm is not started; a
			// later call tries again.
			if (networkInfo != null) {
				mSocket = new WrappedSocket(getClass(), 
						getApplicationContext(), mUri, SOCKET_CONNECTION_TIMEOUT, 
						mReconnectOnError, SOCKET_RECONNECT_INTERVAL, mAuthStuff, null, mPushMsgBroadcastAction, MSG_ACK_TIMEOUT);
				mSocket.connect();
				// The alarm starts only after a socket is created, so heartbeats begin with the
				// first connection attempt.
				mSocketHearbeatAlarm.startHeartbeatAlarm();
			}
		}		
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service is being destroyed ...");
		// Cancelling the alarm stops further ticks, which would otherwise call connectServer again
		// after the socket is shut down.
		mSocketHearbeatAlarm.cancelHeartbeartAlarm();
		if (mSocket != null) {
			mSocket.shutdown();
		}
		super.onDestroy();
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			return null;
		}

		return connectivityManager.getActiveNetworkInfo();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {		
		connectServer();
		return mBinder;
	}
	
	private final LocalBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		public ProxyService getService() {
			return ProxyService.this;
		}		
	}
		
	public void sendAppMessage(final String msg, 
			final Handler handler, final CommunicationProtocol.ResponseCallback responseCallback) {
		connectServer();
		new Thread() {
			public void run() {
				super.run();
				String[] res = {"FAIL_UNKNOWN", ErrorCode.DESC("FAIL_UNKNOWN")};
				for (int i = 0; i < SEND_MSG_MAX_RETRY_COUNT; i++) {
					// Read into a local on each pass, so a socket that connectServer replaces on
					// another thread is picked up on the next try but not in the middle of a call.
					WrappedSocket socket = mSocket;
					if (socket == null) {
						break;
					}
					res = socket.sendAppMsg(msg, handler, responseCallback);
					if ("OK".equals(res[0])) {
						// A null message is the credential check from isUserCredentialValid, and
						// its success is posted here with null; for real messages the callback is
						// passed on to sendAppMsg instead.
						if (msg == null && handler != null) {
							handler.post(new Runnable() {
								public void run() {
									responseCallback.onSuccess(null);
								}
							});
						} 
						return;
					} else if ("FAIL_COMM_WAIT_AUTH".equals(res[0])) {
						// Only FAIL_COMM_WAIT_AUTH is retried, after a 300 ms pause; an interrupt
						// just ends the pause early.
						try {
							sleep(SEND_MSG_RETRY_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// Any other failure code stops the loop at once and is reported below.
						break;
					}					
				}
				
				// Reached on break, on a null socket (reporting FAIL_UNKNOWN) or after all retries
				// (reporting the last FAIL_COMM_WAIT_AUTH); without a handler the failure is
				// dropped.
				if (handler != null) {
					final String[] resFinal = res;
					handler.post(new Runnable() {
						public void run() {
							responseCallback.onFail(resFinal[0], resFinal[1]);
						}
					});
				}
			}
		}.start();		
	}
	
	public void isUserCredentialValid(Handler handler, CommunicationProtocol.ResponseCallback responseCallback) {
		// Sends a null message, which sendAppMessage treats as a bare credential check that
		// reports onSuccess(null) or onFail.
		sendAppMessage(null, handler, responseCallback);
	}
	
	private SocketHeartbeatBroadcastReceiver.HeartbeatAction mHeartbeatAction = new SocketHeartbeatBroadcastReceiver.HeartbeatAction() {
	
		@Override
		public void action() {
			// Each tick either sends a PROXY heartbeat on a live socket or tries to reconnect.
			if (mSocket != null && mSocket.isConnected()) {
				mSocket.sendProtocolHeartbeat("PROXY");
			} else {
				connectServer();
			}
		}
	};
}
