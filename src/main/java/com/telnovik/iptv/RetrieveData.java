/*
 * Runs an HTTP GET on an AsyncTask and reports the outcome through a CallbackOfNetworkOperation.
 * httpGet starts DataFetching, which shows a progress dialog and downloads the body on the worker
 * thread, handing it to parseJSON there. Afterwards, on the UI thread, it calls execute on success
 * or onNetworkFailure on failure. Internally, failure is marked by the string sos in place of a
 * body.
 */
package com.telnovik.iptv;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telnovik.bus.CallbackOfNetworkOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RetrieveData {
	private Context c;
	private CallbackOfNetworkOperation cb;

	public RetrieveData(Context c) {
		this.c = c;
	}

	public void httpGet(String uri, CallbackOfNetworkOperation cb) {
		this.cb = cb;
		DataFetching downloader = new DataFetching(cb);
		downloader.execute(uri);
	}

	/**
	 * Reads the whole response body into one string, ending every line with the platform line
	 * separator; the connect and read timeouts are 3.5 s and 13 s. Any exception inside is logged
	 * and swallowed, which leaves result null and leads to the NullPointerException thrown at the
	 * end, so callers see a single failure path.
	 */
	private String httpget(String url) throws SocketTimeoutException,
			ConnectTimeoutException {
		String result = null;
		InputStream is = null;
		StringBuffer sb = null;
		BufferedReader br = null;
		// 设置连接超时和 Socket 超时
		int timeoutConnection = 3500;
		int timeoutSocket = 13000;
		HttpClient httpClient = null;

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(url));

			HttpResponse response = httpClient.execute(httpGet);
			is = response.getEntity().getContent();

			// JSON
			br = new BufferedReader(new InputStreamReader(is));
			sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = br.readLine()) != null) {
				sb.append(line + NL);
			}
			br.close();

			result = sb.toString();
		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
		} finally {
			// On success the reader is already closed; closing here covers the failure paths, and
			// shutting down the connection manager releases the client's connections in every
			// case.
			try {
				if (br != null) {
					br.close();
					br = null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		if (result == null)
			throw new NullPointerException("retrieved JSON string is null!");
		return result;
	}

	private class DataFetching extends AsyncTask<String, Void, String> {
		ProgressDialog loading;
		private final CallbackOfNetworkOperation cb;

		DataFetching(CallbackOfNetworkOperation cb) {
			this.cb = cb;
		}

		@Override
		protected String doInBackground(String... uri) {
			String response;

			try {
				// Any failure from httpget, including its NullPointerException for a missing
				// result, becomes the sos marker.
				response = httpget(uri[0]);
			} catch (Exception e) {
				if (loading.isShowing())
					loading.dismiss();
				Log.d("mee", "caught exception");
				response = "sos";
			}
			// parseJSON runs here on the worker thread, before onPostExecute, so its results are
			// ready when execute runs on the UI thread.
			if (!response.equals("sos")) {
				cb.parseJSON(response, c);
			}

			return response;
		}

		@Override
		protected void onPreExecute() {
			// display the dialog
			loading = ProgressDialog.show(c, "", "载入中，请稍后……", true);
			// The user can cancel the dialog with back; this only hides it and does not stop the
			// download.
			loading.setCancelable(true);
			loading.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// done loading, dismiss the dialog
			if (loading.isShowing())
				loading.dismiss();

			// execute follows every download that did not fail, so parse errors caught inside
			// parseJSON still count as success.
			if (!result.equals("sos")) {
				cb.execute();
			}
			else {
				cb.onNetworkFailure();
			}

		}
	}

}
