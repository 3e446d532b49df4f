package com.telnovik.smartpark;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telnovik.utils.NetworkOperationClass;

/**
 * Runs one parking request on an AsyncTask and reports to its callback: task 0 the current
 * spaces, 1 the administrator login (userName, passWord), 2 the history (from id, count),
 * 3 the administrator's new space counts (sFree, xFree, sTotal, xTotal, userName).
 */
public class RetrieveData {

	private final Context context;

	public RetrieveData(Context context) {
		this.context = context;
	}

	public void initTask(int type, CallbackOfNetworkOperation cb, String[] params) {
		String url;
		try {
			switch (type) {
			case 0:
				url = Constants.GET_CURRENT_DATA;
				break;
			case 1:
				url = Constants.LOGIN + "userName=" + enc(params[0]) + "&passWord=" + enc(params[1]);
				break;
			case 2:
				url = Constants.GET_HISTORY_DATA + "id=" + enc(params[0]) + "&num=" + enc(params[1]);
				break;
			case 3:
				url = Constants.SET_DATA + "sFree=" + enc(params[0]) + "&xFree=" + enc(params[1])
						+ "&sTotal=" + enc(params[2]) + "&xTotal=" + enc(params[3]) + "&userName=" + enc(params[4]);
				break;
			default:
				throw new IllegalArgumentException("task type " + type);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		new Fetch(type, cb).execute(url);
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private class Fetch extends AsyncTask<String, Void, Bundle> {
		private final int type;
		private final CallbackOfNetworkOperation cb;

		Fetch(int type, CallbackOfNetworkOperation cb) {
			this.type = type;
			this.cb = cb;
		}

		@Override
		protected Bundle doInBackground(String... url) {
			return NetworkOperationClass.HTTPGet(url[0]);
		}

		@Override
		protected void onPostExecute(Bundle ret) {
			if (ret.getInt(NetworkOperationClass.RET_CODE) != NetworkOperationClass.SUCCESS) {
				cb.onNetworkFailure();
				return;
			}
			cb.parseJSON(ret.getString(NetworkOperationClass.RESULT_STRING), context, type);
			cb.execute();
		}
	}
}
