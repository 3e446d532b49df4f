/*
 * Shows the holiday-arrangement page from the app server in a WebView that is built at runtime and
 * added to a layout container. onCreate sets up the theme and the action bar, configures the
 * WebView, installs TabWebViewClient and a WebChromeClient, and then loads the page. Geolocation
 * prompts are answered by isAppServerOrigin, which grants access only when the origin's scheme,
 * host and port match the server's. The back key, the home button and handleOnBackButton each
 * finish the activity, and onDestroy detaches and destroys the WebView.
 */
package com.telnovik.xiaoli;

import com.telnovik.configuration.URLConfigClass;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.sso.webpagetemplate.TabWebViewClient;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HolidayActivity extends SherlockFragmentActivity{
	/**
	 * Base URL built from the configured platform server; onCreate appends the page path to it,
	 * and isAppServerOrigin parses it as the reference origin.
	 */
	private static final String APP_SERVER = "http://"+URLConfigClass.PLAT_SVR+"/appserver/";
	private WebView webView;
	private ProgressDialog progressDialog;
	private LinearLayout linearLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before setContentView inflates the layout, so the views pick it up;
		// Samsung devices get their own variant.
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("放假安排");
			actionBar.setIcon(R.drawable.icon_calendar_small);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_realtime);
		linearLayout = (LinearLayout) findViewById(R.id.bus_linearlayout);
		// The WebView is created in code with the application context and added to the layout's
		// container, which lets onDestroy remove it and destroy it.
		webView = new WebView(getApplicationContext());
		linearLayout.addView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Replaces the whole user-agent string with a fixed value, so the server sees the same
		// agent from every device.
		webView.getSettings().setUserAgentString("safari");
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setWebViewClient(new TabWebViewClient(HolidayActivity.this));

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}

			// Pages of the app server may use geolocation without asking the user.
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// The second argument grants or denies access; false as the third means the answer
				// is not remembered, so a later request from the same origin comes back here.
				callback.invoke(origin, isAppServerOrigin(origin), false);
			}

		});

		webView.loadUrl(APP_SERVER
				+ "get_holiday_info_html");
	}

	private static boolean isAppServerOrigin(String origin) {
		if (origin == null)
			return false;
		Uri server = Uri.parse(APP_SERVER);
		Uri requested = Uri.parse(origin);
		return server.getScheme().equalsIgnoreCase(String.valueOf(requested.getScheme()))
				&& server.getHost().equalsIgnoreCase(String.valueOf(requested.getHost()))
				&& server.getPort() == requested.getPort();
	}


	@Override
	public void onBackPressed() {
		// Finishes at once instead of stepping back through the WebView's page history.
		Log.v("BusRealtime", "back pressed");
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("BusRealTime", "on destroy called");
		// The WebView is detached from its parent before destroy is called on it.
		linearLayout.removeAllViews();
		webView.destroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("BusRealTime", "on stop called");
	}

	/**
	 * Handler that prints the uncaught throwable's stack trace to standard error, logs a line, and
	 * then ends the process with exit status 10.
	 */
	private class BusUnCaughtException implements
			Thread.UncaughtExceptionHandler {
		private Context context;

		public BusUnCaughtException(Context context) {
			this.context = context;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter sWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(sWriter));
			System.err.println(sWriter);
			Log.v("BusRealTime", "Caught exception.");
			System.exit(10);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up/home button closes the page.
		case android.R.id.home:

			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void handleOnBackButton() {
		this.finish();
	}
}
