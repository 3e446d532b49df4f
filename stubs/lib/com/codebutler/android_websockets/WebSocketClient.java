/*
 * Stand-in for the android-websockets library's WebSocketClient (its four-argument form, with a
 * connection timeout), which no registry serves. It hands the real connection on to
 * org.java-websocket:Java-WebSocket and reports its events to the Listener. Called members only.
 */
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	public interface Listener {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final URI mURI;
	private final Listener mListener;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private final int mConnTimeout;
	private org.java_websocket.client.WebSocketClient mClient;

	/** connTimeout is in milliseconds, as the callers pass it. */
	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders, int connTimeout) {
		mURI = uri;
		mListener = listener;
		mConnTimeout = connTimeout;
		if (extraHeaders != null)
			for (BasicNameValuePair h : extraHeaders)
				mHeaders.put(h.getName(), h.getValue());
	}

	public synchronized void connect() {
		mClient = new org.java_websocket.client.WebSocketClient(mURI, new Draft_6455(), mHeaders, mConnTimeout) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				mListener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				mListener.onError(ex);
			}
		};
		mClient.connect();
	}

	public synchronized void disconnect() {
		if (mClient != null)
			mClient.close();
	}

	public void send(String data) {
		org.java_websocket.client.WebSocketClient client = mClient;
		try {
			if (client == null)
				throw new WebsocketNotConnectedException();
			client.send(data);
		} catch (WebsocketNotConnectedException e) {
			mListener.onError(e);
		}
	}
}
