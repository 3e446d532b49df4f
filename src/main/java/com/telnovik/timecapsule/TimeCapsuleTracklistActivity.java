/*
 * Shows a list of tracks fetched from a URL passed in the launching Intent. onCreate sets the
 * theme, reads baseurl, wires up the pull-to-refresh list and calls fetchData, which starts a
 * FetchDataTask. The task shows a progress dialog and does a blocking HTTP GET on a worker thread.
 * Back on the main thread it either shows an error dialog that closes the activity, or parses the
 * JSON into the list field and binds a new TrackAdapter to it. The list and networkfailure fields
 * are shared by the activity, the task and the callback object.
 */
package com.telnovik.timecapsule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.push.external2.PullToRefreshBase;
import com.telnovik.push.external2.PullToRefreshListView;
import com.telnovik.push.models.Track;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCapsuleTracklistActivity extends SherlockActivity {

	private String TAG = TimeCapsuleTracklistActivity.class.getName();

	private boolean authenticated = false;
	private String passwordString;
	private String usernameString;
	private TrackAdapter trackAdapter;
	private String baseurl;
	private String time;
	private Context ctx;
	private ListView listView;
	/**
	 * Each parse replaces this field with a new list instead of changing the old one; the adapter
	 * built in onPostExecute keeps whichever list object was current at that moment.
	 */
	public List<Track> list;
	/**
	 * Set when the error dialog is shown; while it is true the empty-result toast is suppressed.
	 * onCreate and onResume clear it.
	 */
	private boolean networkfailure;
	private PullToRefreshListView mPullRefreshListView;

	private void settime(String mtime) {
		time = mtime;
	}

	/**
	 * Expects a JSON object whose "data" member is an array, and Gson maps each element onto a
	 * Track. If the text is not a JSON object or has no "data" array, it logs and returns null.
	 * Otherwise it stores the result in list and returns it, so {"data":[]} yields an empty list.
	 */
	private List<Track> parseTrackFromJson(final String jsonStr) {

		try {
			// parse outer layer of jsonObj
			JSONArray ja = new JSONObject(jsonStr).getJSONArray("data");

			Gson gson = new GsonBuilder().serializeNulls().create();
			list = gson.fromJson(ja.toString(),
					new TypeToken<List<Track>>() {
					}.getType());

		} catch (JSONException e) {
			Log.d(TAG, "parseIPEntriesFromJson Error !");
			return null;
		}

		return list;
	}

	private class FetchDataTask extends AsyncTask<String, Integer, String> {
		private String mErr = "SUCCESS";
		ProgressDialog loading;

		/**
		 * Both timeouts are 6000 ms. Lines are joined without separators, so line breaks in the
		 * body are dropped. Any failure during execute or reading is logged and swallowed, leaving
		 * result null, so failures reach the caller as the NullPointerException below.
		 */
		private String httpget(String url, int hour)
				throws SocketTimeoutException, ConnectTimeoutException {
			String result = null;

			BufferedReader reader = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setIntParameter("http.socket.timeout", 6000);
			httpClient.getParams().setIntParameter("http.connection.timeout",
					6000);

			HttpGet getRequest = new HttpGet(url);
			try {
				HttpResponse httpRes = httpClient.execute(getRequest);
				StringBuilder builder = new StringBuilder();
				reader = new BufferedReader(new InputStreamReader(httpRes
						.getEntity().getContent()));
				String aux = null;
				while ((aux = reader.readLine()) != null) {
					builder.append(aux);
				}
				reader.close();

				result = builder.toString();

			} catch (RuntimeException e) {
				Log.d("exception", "RuntimeException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d("exception", "Other Exception");

				e.printStackTrace();
			} finally {

				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				// The client is created for each call, and shutting down its connection manager
				// releases the connection.
				httpClient.getConnectionManager().shutdown();
			}

			if (result == null)
				throw new NullPointerException("retrieved JSON string is null!");
			return result;
		}

		/**
		 * Sets networkfailure so parseJSON will not toast, then shows a dialog whose confirm
		 * button dismisses it and finishes the activity.
		 */
		public void onNetworkFailure() {

			networkfailure = true;

			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(ctx);
			dialog.setTitle(getResources().getString(
					R.string.push_connection_error_title));
			dialog.setMessage(getResources().getString(
					R.string.push_connection_error));
			dialog.setPositiveButton(getResources().getString(
					R.string.push_confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			dialog.create_2();
			dialog.show();
		}

		@SuppressWarnings("unused")
		public void parseJSON(final String jsonStr) {
			Log.e(TAG, "CallbackOfNetworkOperation");

			list = new ArrayList<Track>();
			// The fresh ArrayList is replaced at once. On a parse error this leaves list null until
			// it is reset to an empty list below.
			list = parseTrackFromJson(jsonStr);

			// The toast appears for malformed JSON (null) or an empty array, but not after a
			// network failure.
			if ((list == null || list.size() == 0) && networkfailure == false) {

				final Toast toast = Toast.makeText(ctx, "没有记录", Toast.LENGTH_SHORT);
				toast.show();

			}

			// Guarantees the adapter built next gets a non-null list, so getCount returns 0
			// instead of failing.
			if (list == null)
				list = new ArrayList<Track>();
			Log.e(TAG, list.toString());
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG,
					"ThreadId in AsyncTask DoInBackground: "
							+ Thread.currentThread().getId());
			Log.e(TAG, mErr);

			if (params.length == 0)
				return "FAIL";
			try {
				String json = httpget(baseurl, 1);
				return json;
			} catch (Exception e) {
				Log.d("mee", "caught exception");
			}
			return "sos";

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG,
					"ThreadId in AsyncTask onPostExecute: "
							+ Thread.currentThread().getId());
			Log.e(TAG, mErr);
			// On failure the progress dialog is dismissed before the error dialog is shown.
			if (result.equals("sos")) {
				loading.dismiss();
				onNetworkFailure();
			} else {
				// Every other string goes here, including "FAIL". That text is not a JSON object,
				// so it yields an empty list and the no-records toast.
				parseJSON(result);
				loading.dismiss();
				// A new adapter is made each time so it wraps the list object that parseJSON just
				// assigned.
				trackAdapter = new TrackAdapter(
						TimeCapsuleTracklistActivity.this, list, listView);
				listView.setAdapter(trackAdapter);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG,
					"ThreadId in AsyncTask onPreExecute: "
							+ Thread.currentThread().getId());
			// Uses ctx, so onCreate must have run first. Back or an outside touch can cancel the
			// dialog, but that does not cancel the task.
			loading = new ProgressDialog(ctx);
			loading.setTitle("");
			loading.setMessage("载入中，请稍候...");
			loading.setCanceledOnTouchOutside(true);
			loading.setCancelable(true);
			loading.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Holds the same failure and parse behaviour as FetchDataTask. The difference is that its
	 * parseJSON leaves list null after a parse error, and getExtra returns null.
	 */
	private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation() {

		@SuppressWarnings("unused")
		public void execute() {

		}

		public void onNetworkFailure() {

			networkfailure = true;
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(ctx);
			dialog.setTitle(getResources().getString(
					R.string.push_connection_error_title));
			dialog.setMessage(getResources().getString(
					R.string.push_connection_error));
			dialog.setPositiveButton(getResources().getString(
					R.string.push_confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			dialog.create_2();
			dialog.show();
		}

		@SuppressWarnings("unused")
		public void parseJSON(final String jsonStr) {

			list = new ArrayList<Track>();
			list = parseTrackFromJson(jsonStr);

			if ((list == null || list.size() == 0) && networkfailure == false) {

				final Toast toast = Toast.makeText(ctx, "没有记录", Toast.LENGTH_SHORT);
				toast.show();

			}
		}

		public Bundle getExtra() {
			return null;
		}
	};

	/**
	 * Reapplies the list mode, then starts a new FetchDataTask. execute returns at once, so the
	 * setAdapter call below runs before any data arrives and binds whatever trackAdapter already
	 * holds, which is null on the first call. onPostExecute binds the real adapter when the fetch
	 * ends.
	 */
	public void fetchData() {
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

		SharedPreferences prefs = getSharedPreferences("wifi_auth_stub",
				Context.MODE_PRIVATE);
		prefs.getString("username", "");

		new FetchDataTask().execute("");
		listView.setAdapter(trackAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item, the up arrow enabled in onCreate, closes the activity; the superclass
		// handles every other item.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate of the superclass is called once, after setTheme.
		Log.v(TAG, "now in timecapsuleActivity");

		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.capsule_my_device);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_timecapsule_small);
			actionBar.setTitle("我的足迹");
		}

		Intent intent = getIntent();
		// Read once here and used by every later fetch.
		baseurl = intent.getStringExtra("baseurl");
		ctx = this;
		// Starts empty so list is non-null before the first fetch completes.
		list = new ArrayList<Track>();
		networkfailure = false;

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_listview);

		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		listView = mPullRefreshListView.getRefreshableView();

		fetchData();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume() called");
		// Cleared on each resume so an empty result from a later fetch can show the toast again.
		networkfailure = false;
		super.onResume();
	}

}
