/*
 * Wraps one WebSocketClient and keeps connecting and connected flags. It forwards socket events
 * (connect, text message, disconnect, error) to a CommunicationProtocol. In return it gives that
 * protocol a SocketOperation for sending raw text and forcing a reconnect. A reconnect
 * disconnects, then asks the service class to start again, after mReconnectInterval ms on a
 * separate thread. The service side calls connect, shutdown and the send methods, and the send
 * methods simply delegate to the protocol.
 */
package com.telnovik.socketservice.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;

public class WrappedSocket {
	private static final String TAG = WrappedSocket.class.getName();
	
	private Class<?> mServiceClass;
	private Context mContext;
	private URI mUri;
	private WebSocketClient mWS;
	/**
	 * Volatile because the listener callbacks and the reconnect thread write these flags from
	 * threads other than the caller of connect.
	 */
	private volatile boolean mConnecting = false;
	private volatile boolean mConnected = false;
	private boolean mReconnectOnError;
	private int mReconnectInterval;
	CommunicationProtocol mProtocol;
	
	public WrappedSocket(Class<?> serviceClass,
			Context context, 
				URI uri, 
				int socketConnTimeoutSec, 
				boolean reconnectOnError, 
				int reconnectInterval, 
				AuthProtocol.AuthStuff authStuff, 
				CommunicationProtocol.OnAuthed onAuthed, 
				String pushMsgBroadcastAction, 
				int msgAckTimeoutSec) {
		
		this.mServiceClass = serviceClass;
		this.mContext = context;
		this.mUri = uri;
		// mListener and mSocketOperationImpl are field initializers, so they are already set when
		// the constructor body runs and passes them on.
		this.mWS = new WebSocketClient(this.mUri, this.mListener, null, socketConnTimeoutSec);
		this.mReconnectOnError = reconnectOnError;
		this.mReconnectInterval = reconnectInterval;
		this.mProtocol = new CommunicationProtocol(
				this.mContext, this.mSocketOperationImpl, authStuff, onAuthed, 
					pushMsgBroadcastAction, msgAckTimeoutSec);
	}
	
	/* define interaction interface to mProtocol */
	private CommunicationProtocol.SocketOperation mSocketOperationImpl = new CommunicationProtocol.SocketOperation() {
		
		@Override
		public void sendMsg(String message) {
			mWS.send(message);
		}
		
		@Override
		public void forceReconnect() {
			// With reconnect off, a forced reconnect just closes the socket and leaves it closed.
			if (!mReconnectOnError) {
				mConnected = false;
				mConnecting = false;
				mWS.disconnect();
			} else {
				// Sleeping on a new thread keeps the caller, often the socket's own callback
				// thread, from blocking for the reconnect interval.
				new Thread() {
					public void run() {
						try {
							// Thread.sleep takes milliseconds. If interrupted, the trace is
							// printed and the reconnect still goes ahead at once.
							sleep(mReconnectInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						mConnected = false;
						mConnecting = false;
						mWS.disconnect();
						
						// reconnect
						Intent initSocketIntent = new Intent(mContext, mServiceClass);
						// Sends an Intent to mServiceClass instead of calling connect directly, so
						// the service decides how to restart the socket.
						mContext.startService(initSocketIntent);
					};
				}.start();
				
			}
		}
	};
	
	// define socket callback functions
	WebSocketClient.Listener mListener = new WebSocketClient.Listener() {
	    @Override
	    public void onConnect() {
	        Log.d(TAG, "connected to server");
	        mConnecting = false;
	        mConnected = true;
	        mProtocol.onSocketConnect();
	    }
	
	    @Override
	    public void onMessage(String message) {
	        Log.d(TAG, "received message: " + message);
	        mProtocol.handleMsg(mContext, message);
	    }
	
	    @Override
	    public void onMessage(byte[] data) {
	        // Binary frames are logged and otherwise dropped; only text reaches the protocol.
	        Log.d(TAG, "received binary data.");
	    }
	
	    @Override
	    public void onDisconnect(int code, String reason) {
	        Log.d(TAG, "disconnect with server");
	        mConnected = false;
	        mConnecting = false;
	        mProtocol.onSocketClose();
	    }
	
	    @Override
	    public void onError(Exception error) {
	        Log.d(TAG, "Oops, socket error");
	        error.printStackTrace();
	        mConnected = false;
	        mConnecting = false;
	        // Clears both flags before notifying, so connect can run again when the protocol
	        // triggers recovery.
	        mProtocol.onSocketErrorSync(ErrorCode.FAIL_SOCKET_ERROR, ErrorCode.DESC(ErrorCode.FAIL_SOCKET_ERROR));
	    }
	};
	
	// define interaction interface to service
	public synchronized void connect() {
		// Synchronized with this check, two concurrent calls cannot both start a connection.
		if ((!mConnecting) && (!mConnected)) {
			mConnecting = true;
			mWS.connect();
		}
	}
	
	public boolean isConnected() {
		return mConnected;
	}
	
	public boolean isConnecting() {
		return mConnecting;
	}
	
	public void shutdown() {
		this.mConnected = false;
		this.mConnecting = false;
		// -1 and this label are passed directly because ErrorCode has no entry for
		// FAIL_SOCKET_SHUTDOWN.
		this.mProtocol.setConnStateSync(-1, "FAIL_SOCKET_SHUTDOWN", "连接已关闭(FAIL_SOCKET_SHUTDOWN)");
		this.mWS.disconnect();
	}
	
	public String[] sendAppMsg(String message, Handler handler, CommunicationProtocol.ResponseCallback callback) {
		return mProtocol.sendAppMsg(message, handler, callback);
	}
	
	public String[] sendProtocolHeartbeat(String timestamp) {
		return mProtocol.sendProtocolHeartbeat(timestamp);
	}
}
