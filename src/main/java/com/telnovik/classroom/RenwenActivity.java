/*
 * Shows one server-hosted HTML page in a WebView that is built in code and added to a layout
 * container. onCreate sets the theme and action bar, inflates the layout, records a usage
 * statistic, configures the WebView and loads a URL built from URLConfigClass.PLAT_SVR. The back
 * key, the action-bar home item and handleOnBackButton each just finish the activity. onDestroy
 * detaches the WebView from its container and then destroys it, so the view is never destroyed
 * while still attached.
 */
package com.telnovik.classroom;

import com.telnovik.configuration.URLConfigClass;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.telnovik.main.UsageStatThread;
import com.telnovik.sso.webpagetemplate.TabWebViewClient;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class name: RenwenActivity.java
 * Package: com.telnovik.classroom
 * Function: Displays the humanities library information page in a WebView.
 */

public class RenwenActivity extends SherlockFragmentActivity {
	private ProgressDialog progressDialog;

	// Layout containing the webview to be loaded.
	private LinearLayout linearLayout;

	// The web view used to show some information.
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate so that views created afterwards use it.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}

		ActionBar actionbar = getSupportActionBar();

		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);

			// The same title string is the single entry in the popup menu of
			// TopBuildingListActivity, which opens this activity.
			actionbar.setTitle("人文馆信息");
			actionbar.setIcon(R.drawable.icon_classroom_small);
		}

		super.onCreate(savedInstanceState);
		// The layout is shared with a bus screen, which is why the container id and the log tags
		// below carry bus names.
		setContentView(R.layout.bus_realtime);
		// Records a usage event under the key "T_0_3_3" with the value "1" and an empty extra
		// field.
		UsageStatThread.setUsageStat(RenwenActivity.this, "T_0_3_3", "1", "");

		linearLayout = (LinearLayout) this.findViewById(R.id.bus_linearlayout);

		// The following section sets the whole web view.
		webView = new WebView(getApplicationContext());
		// The WebView is added before it is configured; all settings below take effect before
		// loadUrl.
		linearLayout.addView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Replaces the whole user-agent string, so the server sees only "safari".
		webView.getSettings().setUserAgentString("safari");
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDomStorageEnabled(true);

		// Navigation callbacks go to TabWebViewClient, which receives this activity.
		webView.setWebViewClient(new TabWebViewClient(this));

		webView.setWebChromeClient(new WebChromeClient() {

			// Load progress is ignored; the progressDialog field is never shown.
			@Override
			public void onProgressChanged(WebView arg0, int arg1) {
			}

			// Grants geolocation to the requesting origin without showing a prompt; the false
			// argument means the grant is not retained.
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				callback.invoke(origin, true, false);
			}

		});

		// Plain HTTP; the host comes from PLAT_SVR and the path is fixed.
		webView.loadUrl("http://"+URLConfigClass.PLAT_SVR+"/telnovik/get_library_info_html/");
	}

	@Override
	public void onBackPressed() {
		Log.v("BusRealtime", "back pressed");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("BusRealTime", "on destroy called");
		// Removing the WebView from the layout first keeps the hierarchy from holding a destroyed
		// view.
		linearLayout.removeAllViews();
		webView.destroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("BusRealTime", "on stop called");
	}

	// Prints the stack trace of an uncaught exception and exits the process.
	private class BusUnCaughtException implements Thread.UncaughtExceptionHandler {

		private Context context;

		public BusUnCaughtException(Context context) {
			this.context = context;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// The full stack trace is written to standard error through a StringWriter, then the
			// process exits with status 10.
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			ex.printStackTrace(pWriter);
			System.err.println(sWriter);

			Log.v("BusRealTime", "Caught exception.");

			System.exit(10);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Function: Handles the home button in the action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// The home item closes the screen; every other item goes to the superclass, whose result
		// is returned.
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	public void handleOnBackButton() {
		finish();
	}

}
