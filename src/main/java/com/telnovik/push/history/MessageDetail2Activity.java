/*
 * Shows one news item passed in through intent extras. The title, date and author go into text
 * views, and the HTML body is rendered in a WebView with the item's URL as its base. onCreate also
 * builds shareString from the title, a link derived from the URL and a fixed suffix, and the share
 * menu item later sends that string through a chooser. On a mobile data connection, network images
 * in the WebView are blocked, and the Up button just finishes the activity.
 */
package com.telnovik.push.history;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.logutil.Log;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MessageDetail2Activity extends SherlockActivity {

	public static final String TAG = MessageDetail2Activity.class
			.getSimpleName();
	private DatabaseHelper databaseHelper = null;
	private String callbackActivityPackageName;
	private String callbackActivityClassName;
	private SharedPreferences sharedPrefs;
	private int callbackactivity = 100;
	/**
	 * Share text that onCreate rebuilds from the title, the link line and the suffix; the share
	 * menu item sends it as is.
	 */
	String shareString = new String();

	/**
	 * Obtains the ORMLite helper from OpenHelperManager on the first call and caches it in
	 * databaseHelper, so later calls reuse the same instance.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Inflates the share menu; returning true makes the action bar show it.
		inflater.inflate(R.menu.newsshare, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case android.R.id.home:

			finish();
			break;
		case R.id.share:

			Intent intent2 = new Intent(Intent.ACTION_SEND);
			intent2.setType("text/plain");
			intent2.putExtra(Intent.EXTRA_TEXT, shareString);
			try {
				// The chooser lists apps that accept plain text. If none can be started, the
				// exception is only logged and the activity stays open.
				startActivity(Intent.createChooser(intent2, "请选择分享应用"));
			} catch (ActivityNotFoundException ex) {
				Log.v("setting", "没有找到对应的分享应用");
			}

			break;
		default:
			// Items other than Up and share go to the base class, and its result is returned
			// unchanged.
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 添加皮肤改色
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			// The theme must be set before super.onCreate and setContentView so that the layout is
			// inflated with it.
			this.setTheme(R.style.GreenThemeSamsung);
		} else {
			this.setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_history_newsdetail);

		// 添加actionbar
		ActionBar actionBar = getSupportActionBar();

		// getSupportActionBar can return null when the theme has no action bar, so the bar is
		// configured only if one exists.
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_pushhistory_n);
			actionBar.setTitle(getResources().getString(
					R.string.push_message_detail));
		}

		// These are the same preferences file and keys that
		// MessageDetailActivity reads.
		sharedPrefs = getSharedPreferences(
				"com.telnovik.push_preferences", Context.MODE_PRIVATE);
		// Yields an empty string when the key has never been written.
		callbackActivityPackageName = this.sharedPrefs.getString(
				"CALLBACK_ACTIVITY_PACKAGE_NAME", "");

		callbackActivityClassName = "com.telnovik.push.news.NewsMainActivity";

		Intent intent = getIntent();
		String title = intent.getStringExtra("NOTIFICATION_TITLE");
		shareString = intent.getStringExtra("NOTIFICATION_TITLE");
		String date = intent.getStringExtra("NOTIFICATION_DATE");
		String author = intent.getStringExtra("NOTIFICATION_AUTHOR");
		String content = intent.getStringExtra("NOTIFICATION_MESSAGE");
		String url = intent.getStringExtra("NOTIFICATION_URI");

		String type = intent.getStringExtra("NOTIFICATION_TYPE");
		// 分享链接指向新闻的移动版页面
		if (url != null && url.length() >= 41) {
			shareString += "\n新闻链接:" + url.substring(0, 41) +"mobile/"+url.substring(41,url.length());
		} else if (url != null) {
			shareString += "\n新闻链接:" + url;
		}
		shareString += "\n(分享自AtTsinghua)";
		
		String notificatitonid = intent.getStringExtra("NOTIFICATION_ID");
		String packetid = intent.getStringExtra("NOTIFICATION_PACKETID");

		TextView messagetitle = (TextView) findViewById(R.id.newstitle);
		messagetitle.setText(title);

		TextView messagedate = (TextView) findViewById(R.id.newsdate);
		messagedate.setText(date);
		TextView messageauthor = (TextView) findViewById(R.id.newsauthor);
		messageauthor.setText(author);
		WebView mWebView = (WebView) findViewById(R.id.news);
		ConnectivityManager connec = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connec.getActiveNetworkInfo();
		WebSettings webSettings = mWebView.getSettings();
		// 只有使用数据网络时才需要
		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			webSettings.setBlockNetworkImage(true);
			webSettings.setLoadsImagesAutomatically(false);
		}

		mWebView.setAnimationCacheEnabled(false);
		mWebView.setDrawingCacheEnabled(false);
		webSettings.setUseWideViewPort(false);

		// SINGLE_COLUMN, with the wide view port off, lays the HTML out in one column fitted to
		// the view width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Relative links and images in the HTML resolve against the item URL. With a null URL, the
		// WebView falls back to about:blank as the base.
		mWebView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);

	}

	// Whether the save all functionality is enabled
	private boolean isSaveALLEnabled() {
		// Returns true when the key is absent.
		return sharedPrefs.getBoolean("SETTINGS_SAVEALL_ENABLED", true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
