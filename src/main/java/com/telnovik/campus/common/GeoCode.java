package com.telnovik.campus.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Issues one reverse lookup for a point and reports the outcome to rp through a Bundle carrying
 * "rsCode".
 */
public class GeoCode {
	public double x, y;

	/**
	 * This Handler is created on the thread that constructs GeoCode, so results reach rp on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			Bundle rsBundle = new Bundle();

			switch (msg.what) {
			case UrlGet.NET_ERROR: // timeout
				rsBundle.putInt("rsCode", UrlGet.RC_NETERROR);
				rp.processResult(rsBundle);
				break;
			case UrlGet.NET_SUCCESS: // response received
				Bundle data = msg.getData();
				try {
					String rs = data.getString("rs");
					JSONObject jo = new JSONObject(rs);

					if (jo.has("error")) {
						rsBundle.putInt("rsCode", UrlGet.RC_CONTAINERROR);
						rp.processResult(rsBundle);
					} else {
						rsBundle.putInt("rsCode", UrlGet.RC_SUCCESS);
						rsBundle.putString("rsData", rs);
						rp.processResult(rsBundle);
					}
				} catch (Exception e) {
					rsBundle.putInt("rsCode", UrlGet.RC_PARSEEXCEPTION);
					rp.processResult(rsBundle);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public GeoCode(ResultProcessor crp) {
		rp = crp;
	}

	/**
	 * x and y keep the last requested point. A second call before the first reply overwrites them.
	 */
	public void search(double lng, double lat) {
		x = lng;
		y = lat;
		Bundle bd = new Bundle();
		bd.putInt("type", 102003);
		bd.putDouble("x", x);
		bd.putDouble("y", y);

		UrlGet getUrl = new UrlGet(Common.getHttpClient(), mHandler, UrlGet
				.buildUrl(bd));
		getUrl.start();
	}

	/**
	 * rp must be non-null before any reply arrives, or handleMessage throws.
	 */
	public ResultProcessor rp = null;

}
