/*
 * Downloads text over HTTP in a background task and hands it to a CallbackOfNetworkOperation on
 * the UI thread. Each init method stores the callback, builds a URL and starts a new DataFetching
 * task with the URL and a task-type string. A progress dialog is shown while the task runs.
 * Afterwards the callback gets parseJSON and then execute with the response, or onNetworkFailure
 * if httpget failed. The callback is held in one field, so starting a second task before the first
 * finishes makes both report to the newer callback.
 */
package com.telnovik.classroom.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telnovik.classroom.utils.Utils;
import com.telnovik.configuration.URLConfigClass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A class that provides easy access to network operations
 *
 */
public class RetrieveData {

	private String text;

	private Context context;
	private CallbackOfNetworkOperation cb;

	public RetrieveData(Context c) {
		context = c;
	}

	public void initTopListTask(CallbackOfNetworkOperation cb) {

		this.cb = cb;
		String urlTopListJSON = URLConfigClass.CLASSROOM_TOP_LIST_URL;
		final String TASK_TYPE = "1";
		DataFetching downloader = new DataFetching();
		downloader.execute(urlTopListJSON, TASK_TYPE);
	}

	public void initBuildingCurveTask(CallbackOfNetworkOperation cb) {
		this.cb = cb;
		// The callback must already hold its building under the key BuildingID, since getExtra is
		// read here at once, before any download starts.
		final int BUILDING_ID = cb.getExtra().getInt("BuildingID");
		final String buildingName = Utils.getBuildingCode(BUILDING_ID);
		final String TASK_TYPE = "2";
		// The %20 contains no pattern letters, so it is copied literally. With the appended 05:00,
		// the stamp reads as today's date, an encoded space, then 05:00.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd%20");
		Calendar cal = Calendar.getInstance();
		String timeStamp = df.format(cal.getTime());
		timeStamp = timeStamp + "05:00";
		final String curveURL = URLConfigClass.CLASSROOM_ONLINE_HIST
				+ "?buildingName=" + buildingName + "&timeStamp=" + timeStamp;
		DataFetching downloader = new DataFetching();
		downloader.execute(curveURL, TASK_TYPE);
	}

	private class DataFetching extends AsyncTask<String, Void, String> {
		ProgressDialog loading;
		int taskType;

		@Override
		protected String doInBackground(String... uri) {
			String responseText = "";
			// The type is kept in a field because onPostExecute receives only the response string.
			taskType = Integer.parseInt(uri[1]);
			try {
				responseText = httpget(uri[0]);
			} catch (Exception e) {
				if (loading != null && loading.isShowing())
					loading.dismiss();
				Log.d("mee", "caught exception");
				// The marker can't collide with a real response: httpget ends every line with a
				// line separator, so a body of sos comes back as sos plus a newline, and an empty
				// body comes back as an empty string.
				responseText = "sos";
				return responseText;
			}

			return responseText;
		}

		@Override
		protected void onPreExecute() {
			loading = ProgressDialog.show(context, "", "Loading. Please wait...",
					true);
			loading.show();
		}

		@Override
		protected void onPostExecute(String result) {
			loading.dismiss();
			if (result.equals("sos")) {
				cb.onNetworkFailure();
			} else {

				switch (taskType) {
				case 1:
					Log.d("mee", "task 1");
					Log.d("mee", result);
					cb.parseJSON(result);
					cb.execute();
					break;
				case 2:
					Log.d("mee", "task 2");
					Log.d("mee", result);
					cb.parseJSON(result);
					cb.execute();
					break;
				default:
					break;
				}
			}
		}
	}

	private String httpget(String url) throws SocketTimeoutException,
	ConnectTimeoutException {
		String result = null;
		BufferedReader in = null;
		// Both limits are in milliseconds: ten seconds to connect and ten seconds of silence while
		// reading.
		int timeoutConnection = 10000;
		int timeoutSocket = 10000;
		HttpClient client = null;
		try {
			// http get reading
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet();

			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			result = sb.toString();
			Log.d("mee", result);
		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
		} catch (Exception f) {
			Log.d("exception", "Other Exception");
			f.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		// Any failure above is caught and logged, leaving result null; this exception is what
		// doInBackground turns into the sos marker.
		if (result == null) {
			throw new NullPointerException("retrieved JSON string is null!");
		} else {
			return result;
		}
	}
}
