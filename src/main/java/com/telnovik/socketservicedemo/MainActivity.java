/*
 * Demo screen that starts and binds SocketService and ProxyService. Background threads then poll
 * until each binding arrives and issue three requests: fetch a push device token, check the user's
 * credentials, and send an APP_MSG through the proxy. Each request gets a ResponseCallback that
 * shows a toast and appends the result to the main TextView, and the Handler created on the main
 * thread in onCreate is passed with each call. While the activity is started, a priority-10
 * receiver takes push broadcasts, displays chat-type messages and aborts them.
 */
package com.telnovik.socketservicedemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.proxyservice.ProxyService;
import com.telnovik.socketservice.SocketService;
import com.telnovik.socketservice.connection.CommunicationProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = MainActivity.class.getName();
	/**
	 * Only push messages whose type equals this value are shown and consumed by this activity's
	 * receiver.
	 */
	private static final String TARGET_PUSH_MSG_TYPE = "聊天";

	private Handler mHandler;

	/**
	 * These callbacks touch views, so they must be run on the UI thread, for example through the
	 * Handler passed alongside them.
	 */
	private CommunicationProtocol.ResponseCallback mGetTokenCallback = new CommunicationProtocol.ResponseCallback() {

		@Override
		public void onSuccess(String msg) {
			Toast.makeText(getApplicationContext(), "获取Token成功", Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.activity_main_textview);
			tv.append("\n\n获取Token成功: \n" + msg);
		}

		@Override
		public void onFail(String failCode, String failDesc) {
			Toast.makeText(getApplicationContext(), "获取Token失败", Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.activity_main_textview);
			tv.append("\n\n获取Token失败: \n" + failDesc);
		}
	};

	private CommunicationProtocol.ResponseCallback mValidateUserCredentialCallback = new CommunicationProtocol.ResponseCallback() {

		@Override
		public void onSuccess(String payload) {
			Toast.makeText(getApplicationContext(), "用户登录信息正确", Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.activity_main_textview);
			tv.append("\n\n用户登录信息正确");
		}

		@Override
		public void onFail(String failCode, String failDesc) {
			Toast.makeText(getApplicationContext(), "用户登录信息错误", Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.activity_main_textview);
			tv.append("\n\n用户登录信息错误：\n" + failCode + ":" + failDesc);
		}
	};

	private CommunicationProtocol.ResponseCallback mAppMsgReplyCallback = new CommunicationProtocol.ResponseCallback() {

		@Override
		public void onSuccess(String payload) {
			Toast.makeText(getApplicationContext(), "服务器回复", Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.activity_main_textview);
			tv.append("\n\n服务器回复：\n" + payload);
		}

		@Override
		public void onFail(String failCode, String failDesc) {
			Toast.makeText(getApplicationContext(), "服务器无响应", Toast.LENGTH_SHORT).show();
			TextView tv = (TextView) findViewById(R.id.activity_main_textview);
			tv.append("\n\n服务器无响应：\n" + failCode + ":" + failDesc);
		}
	};

	/**
	 * Records that bindService was called, not that the connection has arrived.
	 * doUnbindSocketService uses it so unbindService is called at most once per bind.
	 */
	private boolean mIsSocketServiceBound = false;
	/**
	 * Volatile because the polling threads read this field while onServiceConnected writes it on
	 * the main thread.
	 */
	private volatile SocketService mBoundSocketService = null;
	private ServiceConnection mSocketServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBoundSocketService = null;
			Log.d(TAG, "SocketService unbound.");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This cast only works for the in-process binder that SocketService returns.
			mBoundSocketService = ((SocketService.LocalBinder) service).getService();
			Log.d(TAG, "SocketService bound.");
		}
	};

	private boolean mIsProxyServiceBound = false;
	private ProxyService mBoundProxyService = null;
	private ServiceConnection mProxyServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBoundProxyService = null;
			Log.d(TAG, "ProxyService unbound.");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBoundProxyService = ((ProxyService.LocalBinder) service).getService();
			Log.d(TAG, "ProxyService bound.");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_demo_activity_main);

		mHandler = new Handler();

		// Starting the service before binding keeps it running after the activity unbinds in
		// onDestroy.
		startService(new Intent(getApplicationContext(), SocketService.class));
		doBindSocketService();

		// Polls up to 10 times, 500 ms apart, for about 5 seconds in all, because
		// onServiceConnected arrives asynchronously after bindService. If the binding is not ready
		// by then, the token request is never made.
		new Thread() {
			public void run() {
				super.run();
				for (int i = 0; i < 10; ++i) {
					if (mBoundSocketService != null) {
						mBoundSocketService.getPushServiceDeviceToken(mHandler, mGetTokenCallback);
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();

		doBindProxyService();

		// Same polling scheme as above, waiting for ProxyService before checking credentials.
		new Thread() {
			public void run() {
				super.run();
				for (int i = 0; i < 10; ++i) {
					if (mBoundProxyService != null) {
						mBoundProxyService.isUserCredentialValid(mHandler, mValidateUserCredentialCallback);
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();

		// Builds the APP_MSG JSON. Host and port come from splitting PLAT_SVR on ':', so it must
		// be in host:port form; "example.org:8080" gives host "example.org" and port 8080. A
		// missing or non-numeric port throws an exception the JSONException catch does not handle,
		// which ends this thread.
		new Thread() {
			public void run() {
				super.run();
				for (int i = 0; i < 10; ++i) {
					if (mBoundProxyService != null) {
						// test for APP_MSG
						JSONObject msg = new JSONObject();
						try {
							msg.put("type", "APP_MSG");
							String[] plat = URLConfigClass.PLAT_SVR.split(":");
							msg.put("host", plat[0]);
							msg.put("port", Integer.parseInt(plat[1]));
							msg.put("method", "GET");
							msg.put("path_params",
									"/telnovik/social_login/?user_name=demo_user&password=PLACEHOLDER_PASSWORD&token=PLACEHOLDER_TOKEN&app_type=ios_idep&version=3.7.0");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// If a JSONException occurred above, the partly filled object is still
						// sent.
						mBoundProxyService.sendAppMessage(msg.toString(), mHandler, mAppMsgReplyCallback);
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void doBindSocketService() {
		bindService(new Intent(getApplicationContext(), SocketService.class), mSocketServiceConnection,
				Context.BIND_AUTO_CREATE);
		mIsSocketServiceBound = true;
	}

	private void doUnbindSocketService() {
		if (mIsSocketServiceBound) {
			Log.d(TAG, "unbinding SocketService ...");
			unbindService(mSocketServiceConnection);
			mIsSocketServiceBound = false;
		}
	}

	/**
	 * Unbinds both services. The SocketService keeps running because it was also started.
	 */
	protected void onDestroy() {
		super.onDestroy();

		doUnbindSocketService();
		doUnbindProxyService();
	}

	private void doBindProxyService() {
		bindService(new Intent(getApplicationContext(), ProxyService.class), mProxyServiceConnection,
				Context.BIND_AUTO_CREATE);
		mIsProxyServiceBound = true;
	}

	private void doUnbindProxyService() {
		if (mIsProxyServiceBound) {
			Log.d(TAG, "unbinding ProxyService ...");
			unbindService(mProxyServiceConnection);
			mIsProxyServiceBound = false;
		}
	}

	/**
	 * Called from the receiver's onReceive, which runs on the main thread, so it can touch views
	 * directly.
	 */
	void handlePushMessage(JSONObject jo_msg) throws JSONException {
		Toast.makeText(getApplicationContext(), "收到push消息: " + jo_msg.toString(), Toast.LENGTH_SHORT).show();
		TextView tv = (TextView) findViewById(R.id.activity_main_textview);
		tv.append("\n\n收到push消息: " + jo_msg.toString());
	}

	private PushMsgBroadcastReceiver mReceiver = null;

	private class PushMsgBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// abortBroadcast only has an effect on ordered broadcasts. There it stops
			// lower-priority receivers from seeing chat messages; other types pass on untouched.
			if (intent.getAction().equals("com.telnovik.socketservice.PushMessageReceived")) {
				try {
					JSONObject jo = new JSONObject(intent.getStringExtra("MsgContent"));
					String msgType = jo.getString("type");
					Log.d(TAG, "receive push msg of type: " + msgType);
					if (msgType.equals(TARGET_PUSH_MSG_TYPE)) {
						handlePushMessage(jo);
						abortBroadcast();
					}
				} catch (JSONException e) {
					Log.e(TAG, "PushMsgBroadcastReceiver:onReceive(): parse push msg failed");
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check keeps onStart from registering twice. onStop unregisters and clears the
		// receiver, so it is active only between onStart and onStop.
		if (mReceiver == null) {
			mReceiver = new PushMsgBroadcastReceiver();
			IntentFilter pushMsgFilter = new IntentFilter("com.telnovik.socketservice.PushMessageReceived");
			pushMsgFilter.setPriority(10);
			registerReceiver(mReceiver, pushMsgFilter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	
}
