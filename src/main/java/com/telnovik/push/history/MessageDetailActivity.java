/*
 * Shows one push message passed in through intent extras. The title, date, author and plain-text
 * body go into text views, and the title alone becomes shareString, which the share menu item
 * sends through an ACTION_SEND chooser. When the URI extra is non-empty, a "know more" link is
 * shown that opens the URI in SingleWebPageActivity and then finishes this screen; otherwise the
 * link is hidden. Several extras are read only to be logged.
 */
package com.telnovik.push.history;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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
import com.telnovik.push.show.SingleWebPageActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MessageDetailActivity extends SherlockActivity {

	public static final String TAG = MessageDetailActivity.class
			.getSimpleName();
	private DatabaseHelper databaseHelper = null;
	private String callbackActivityPackageName;
	private String callbackActivityClassName;
	private SharedPreferences sharedPrefs;
	/**
	 * Holds just the message title once onCreate has run; the share action sends exactly this
	 * text.
	 */
	String shareString = new String();

	/**
	 * Lazily gets the ORMLite helper on the first call and keeps it for reuse by later calls.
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
				// If no app can handle the plain-text chooser, the failure is logged and nothing
				// else happens.
				startActivity(Intent.createChooser(intent2, "请选择分享应用"));
			} catch (ActivityNotFoundException ex) {
				Log.v("setting", "没有找到对应的分享应用");
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 添加皮肤改色
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			// Themes are applied before super.onCreate so that the content view inflates with
			// them.
			this.setTheme(R.style.GreenThemeSamsung);
		} else {
			this.setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_history_detail);

		// 添加actionbar
		ActionBar actionBar = getSupportActionBar();

		// The action bar may be absent for some themes, hence the null check before configuring
		// Up, the icon and the title.
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_pushhistory_n);
			actionBar.setTitle(getResources().getString(
					R.string.push_message_detail));
		}

		sharedPrefs = getSharedPreferences(
				"com.telnovik.push_preferences", Context.MODE_PRIVATE);

		Intent intent = getIntent();
		String notificatitonid = intent.getStringExtra("NOTIFICATION_ID");
		String packetid = intent.getStringExtra("NOTIFICATION_PACKETID");

		String type = intent.getStringExtra("NOTIFICATION_TYPE");
		String notificatitonapikey = intent.getStringExtra("NOTIFICATION_API_KEY");
		String title = intent.getStringExtra("NOTIFICATION_TITLE");
		// Unlike the news detail screen, no link or suffix is appended here, so the share text is
		// the bare title.
		shareString = intent.getStringExtra("NOTIFICATION_TITLE");
		String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
		String uri = intent.getStringExtra("NOTIFICATION_URI");

		String date = intent.getStringExtra("NOTIFICATION_DATE");
		String author = intent.getStringExtra("NOTIFICATION_AUTHOR");
		Log.d(TAG, "notificationId=" + notificatitonid);
		Log.d(TAG, "notificationApiKey=" + notificatitonapikey);
		Log.d(TAG, "notificationTitle=" + title);
		Log.d(TAG, "notificationMessage=" + message);
		Log.d(TAG, "notificationUri=" + uri);

		TextView messagetitle = (TextView) findViewById(R.id.newstitle);
		messagetitle.setText(title);

		TextView messagedate = (TextView) findViewById(R.id.newsdate);
		messagedate.setText(date);
		TextView messageauthor = (TextView) findViewById(R.id.newsauthor);
		messageauthor.setText(author);
		TextView messageview = (TextView) findViewById(R.id.newsdetail);
		messageview.setText(message);
		final TextView messagemore = (TextView) findViewById(R.id.newsmore);
		Log.e(TAG, uri);
		// A null or empty URI hides the link with INVISIBLE, which keeps its layout space, instead
		// of GONE, which would remove it.
		if (null == uri || uri.equals("")) {
			messagemore.setVisibility(View.INVISIBLE);
		} else {
			messagemore.setVisibility(View.VISIBLE);
			messagemore.setText(getResources().getString(
					R.string.push_know_more));
			// Copied into a final local so the anonymous click listener can capture it.
			final String notificationUri = uri;
			messagemore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent mintent = new Intent(MessageDetailActivity.this,
							SingleWebPageActivity.class);
					mintent.putExtra("site_url", notificationUri);
					mintent.putExtra("actionbar_icon_id", R.drawable.icon_iptv);
					// The web page is opened with the iptv icon in its action bar and with
					// credential fetching turned off.
					mintent.putExtra("fetch_credential", false);
					startActivity(mintent);
					// Finishing here means Back from the web page does not return to this message.
					finish();// 关闭当前消息页面
				}
			});
		}

	}

	// Whether the save all functionality is enabled
	private boolean isSaveALLEnabled() {
		// The setting counts as enabled when the key has never been stored.
		return sharedPrefs.getBoolean("SETTINGS_SAVEALL_ENABLED", true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
