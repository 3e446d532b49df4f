/*
 * Fetches a URL's body as text on a background thread and hands it to a CallbackOfNetworkOperation
 * on the UI thread. Each init method stores the callback in the shared cb field and starts an
 * AsyncTask that calls httpget. DataFetching shows a progress dialog meanwhile; DataFetching2 does
 * not. A failed fetch becomes the "sos" string, which onPostExecute routes to onNetworkFailure,
 * and any other text goes to parseJSON and then execute.
 */
package com.telnovik.push.show;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telnovik.push.models.Show;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveData {
	
	/**
	 * Shared by both task classes and replaced by each init call, so a task still running when
	 * another starts reports to the newer callback.
	 */
	private CallbackOfNetworkOperation cb;
	private Context context;
	private String text;

	public RetrieveData(Context context) {

		this.context = context;

	}

	public void initTopListTask(CallbackOfNetworkOperation cb, String apiTopArticles) {

		this.cb = cb;
		// Passed as the task-type parameter; 1 selects the parse-then-execute branch in
		// onPostExecute.
		int loadmore = 1;
		DataFetching fetchAsyncTask = new DataFetching();
		fetchAsyncTask.execute(apiTopArticles, "" + loadmore);
	}

	/**
	 * Same as initTopListTask but uses DataFetching2, so no progress dialog is shown while
	 * loading.
	 */
	public void initTopListTask2(CallbackOfNetworkOperation cb, String apiTopArticles) {

		this.cb = cb;
		int loadmore = 1;
		DataFetching2 fetchAsyncTask = new DataFetching2();
		fetchAsyncTask.execute(apiTopArticles, "" + loadmore);
	}

	private class DataFetching extends AsyncTask<String, Void, String> {
		ProgressDialog loading;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls,
		 * so the worker-thread write is visible on the UI thread.
		 */
		int taskType;

		@Override
		protected String doInBackground(String... params) {
			// 0 - url; 1 - taskType

			Log.w("backgroind", params[1]);
			taskType = Integer.parseInt(params[1]);
			String getresult;
			try {
				getresult = httpget(params[0], taskType);
			} catch (Exception e) {
				Log.d("mee", "caught exception");
				// Sentinel for any failure, including the NullPointerException httpget throws when
				// no body was read; a real response body equal to "sos" would be treated the same
				// way.
				getresult = "sos";
			}
			return getresult;
		}

		@Override
		protected void onPreExecute() {

			loading = new ProgressDialog(context);
			loading.setTitle("");
			loading.setMessage("载入中，请稍候...");
			// The dialog is cancellable; the "sos" check below still runs if the user dismisses it.
			loading.setCanceledOnTouchOutside(true);
			loading.setCancelable(true);
			loading.show();

		}

		@Override
		protected void onPostExecute(String result) {

			// The failure check runs whether or not the dialog is still showing.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (result.equals("sos")) {
				cb.onNetworkFailure();
				return;
			}

			// Types 1 and 2 behave identically; any other type ends with no callback at all.
			switch (taskType) {
			case 1:
				Log.d("mee", "task 1");
				cb.parseJSON(result);
				cb.execute();

				break;
			case 2:
				Log.d("mee", "task 2");
				cb.parseJSON(result);
				cb.execute();
				break;

			default:
				break;
			}

		}
	}

		
	/**
	 * Mirror of DataFetching without the progress dialog or its dismissal; failure and success are
	 * routed the same way.
	 */
	private class DataFetching2 extends AsyncTask<String, Void, String> {
		int taskType;

		@Override
		protected String doInBackground(String... params) {
			// 0 - url; 1 - taskType

			taskType = Integer.parseInt(params[1]);
			String getresult;
			try {
				getresult = httpget(params[0], taskType);
			} catch (Exception e) {
				Log.d("mee", "caught exception");
				getresult = "sos";
			}
			return getresult;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("sos")) {
				cb.onNetworkFailure();
			} else {

				switch (taskType) {
				case 1:
					Log.d("mee", "task 1");
					cb.parseJSON(result);
					cb.execute();

					break;
				case 2:
					Log.d("mee", "task 2");
					cb.parseJSON(result);
					cb.execute();
					break;

				default:
					break;
				}

			}
		}
	}

	/*
	 * This function is to retrieve the HTTP response
	 */
	private String httpget(String url, int type) throws SocketTimeoutException, ConnectTimeoutException {
		// Declared outside the try so the finally block can close it.
		BufferedReader reader = null;
		String result = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Socket read and connect timeouts are both 6000 ms; a timeout lands in a catch below and
		// leaves result null.
		httpClient.getParams().setIntParameter("http.socket.timeout", 6000);
		httpClient.getParams().setIntParameter("http.connection.timeout", 6000);
		HttpGet getRequst = new HttpGet(url);

		try {
			HttpResponse httpResp = httpClient.execute(getRequst);
			StringBuilder builder = new StringBuilder();

			reader = new BufferedReader(new InputStreamReader(httpResp.getEntity().getContent()));
			// readLine drops line terminators, so a multi-line body is joined with no separators,
			// e.g. "[1," and "2]" become "[1,2]".
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}

			reader.close();
			result = builder.toString();

		} catch (RuntimeException e) {
			// Exceptions are logged and swallowed here; result stays null and the check after
			// finally turns that into a thrown exception.
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			// A new client is built on every call, and shutting its connection manager here
			// releases its connections, so nothing carries over between requests.
			httpClient.getConnectionManager().shutdown();
		}

		if (result == null) {
			// Unchecked, so it needs no throws clause; doInBackground's catch converts it to
			// "sos".
			throw new NullPointerException("retrieved JSON string is null!");
		}
		return result;
	}
	/**
	 * Parses a response shaped as {"entry_num": n, "entries": [[id, date, place, title, price,
	 * status, url], ...]} into Show objects, reading each inner array's fields by position.
	 */
	private List<Show> getMessageFromUrl (String url,String method)
	{
		List<Show> anList = new ArrayList<Show>();
	
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Uses 3000 ms timeouts, half of httpget's.
		httpClient.getParams().setIntParameter("http.socket.timeout", 3000);
		httpClient.getParams().setIntParameter("http.connection.timeout", 3000);
		int datanum = 0;
		
		HttpGet getRequst = new HttpGet(url);
		
		try{
			HttpResponse httpResp = httpClient.execute(getRequst);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpResp.getEntity().getContent()));
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			String datanumString = new JSONObject(builder.toString())
					.getString("entry_num");
			datanum = Integer.parseInt(datanumString);
			JSONArray jsonArray = new JSONObject(builder.toString())
					.getJSONArray("entries");

			// The count comes from entry_num, not from the array's length.
			for (int i = 0; i < datanum; i++) {
				JSONArray jsonShow = (JSONArray) jsonArray.opt(i);
				Show show = new Show();
				show.setMyID(jsonShow.get(0).toString());
				show.setdate(jsonShow.get(1).toString());
				show.setplace(jsonShow.get(2).toString());
				show.settitle(jsonShow.get(3).toString());
				show.setprice(jsonShow.get(4).toString());

				show.setstatus(jsonShow.get(5).toString());
				show.seturl(jsonShow.get(6).toString());
				anList.add(show);
			}
			
			// On a caught exception the method still returns the list, holding whatever entries
			// were added before the failure, or none.
			return anList;
		} catch (ConnectTimeoutException e) {
			Log.w(this.getClass().getName(), "Http request for place information timeout");
			 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return anList;
		
		
	}
	
}
