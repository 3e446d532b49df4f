/*
 * Hosts a single SSOWebpageFragment that shows one page, configured from intent extras, with an up
 * button that finishes the activity. onCreate copies site_url, title and fetch_credential into the
 * fragment's argument bundle. It also keeps the title, url, a date/place/status text and an image
 * name in fields for the share dialog. Of the fragment callbacks implemented here, only
 * setWebPageTitle has an effect, updating the action bar title; the others return false or null or
 * do nothing. onNewIntent forwards incoming intents to the share dialog once it has been created.
 */
package com.telnovik.push.show;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.share.ShareDialog;
import com.telnovik.share.SharePopupAdapter;

import java.io.File;

public class SingleWebPageActivity extends SherlockFragmentActivity implements
		SSOWebpageFragment.getWebViewInterface, SSOWebpageFragment.closeTabInterface,
		TabWebChromeClient.updateWebViewOnActivity {
	private ActionBar mActionBar;
	private ShareDialog shareDialog;
	private SharePopupAdapter popupAdapter;
	private SherlockFragment mFragment;
	private String title;
	private String url;
	private String sharestring;
	private String imageName;

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
			Message resultMsg) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog is created once and reused. The shared image is read from the external cache file
	 * named by the "image" extra if it exists, otherwise from the bundled icon1 drawable. A failed
	 * decode leaves the bitmap null.
	 */
	public void showdialogshare() {
		if (shareDialog == null)
			shareDialog = ShareDialog.initialShare(SingleWebPageActivity.this);
		Bitmap shareBitmap = null;
		File file = new File(getExternalCacheDir(), imageName);
		if (file.exists()) {
			try {
				shareBitmap = BitmapFactory.decodeFile(file.getPath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			shareBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon1);
		}
		shareDialog.setShareMsg(title, null, title, sharestring, url,
				shareBitmap, null);
		shareDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung); // This should be called before
													// super.onCreate()
		else
			setTheme(R.style.GreenTheme); // This should be called before
												// super.onCreate()

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			// If the intent carries no icon extra, the default R.drawable.icon is used.
			mActionBar.setIcon(intent.getIntExtra("actionbar_icon_id",
					R.drawable.icon));
			mActionBar.setTitle(intent.getStringExtra("actionbar_title"));
		}

		mFragment = (SherlockFragment) SherlockFragment.instantiate(getApplicationContext(),
				SSOWebpageFragment.class.getName());
		Bundle paramBundle = new Bundle();
		paramBundle.putString("site_url", intent.getStringExtra("site_url"));
		paramBundle.putString("title", intent.getStringExtra("title"));
		paramBundle.putBoolean("fetch_credential",
				intent.getBooleanExtra("fetch_credential", false));
		paramBundle.putBoolean("show_close_in_menu", false);

		title = intent.getStringExtra("title");
		url = intent.getStringExtra("site_url");
		// Each of the three extras is followed by a newline. A missing extra appears as the text
		// "null", because of Java string concatenation.
		sharestring = intent.getStringExtra("date") + "\n"
				+ intent.getStringExtra("place") + "\n"
				+ intent.getStringExtra("status") + "\n";
		imageName = intent.getStringExtra("image");
		mFragment.setArguments(paramBundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// On a fresh start the fragment is added under tag "0". On recreation the fragment
		// restored by the FragmentManager is looked up by that tag instead, the newly instantiated
		// one is dropped, and an empty transaction is committed.
		if (savedInstanceState == null) {
			fragmentTransaction.add(android.R.id.content, mFragment, "0");
		} else {
			mFragment = (SherlockFragment) fragmentManager.findFragmentByTag("0");
		}
		fragmentTransaction.commit();
	}

	@Override
	public WebViewWithParam getWebViewOfTab(String name) {
		return null;
	}

	@Override
	public void closeTab(String name) {
	}

	@Override
	public void setWebPageTitle(String Tag, String name) {
		mActionBar.setTitle(name);
	}

	@Override
	public void setWebPageLoadingProgess(int newProgress) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents whose extras carry the app-key entry go to one share handler; all other intents
		// go to the other.
		if (intent != null && shareDialog != null) {

			if (intent.getExtras() != null && intent.getExtras().get("_weibo_appKey") != null) {
				shareDialog.getWeibo().onNewIntent(intent);
			} else {
				shareDialog.getWeChat().onNewIntent(intent);
			}
		}

	}
}
