/*
 * Hosts a stack of web-page fragments on one screen. The first page is an SSOWebpageFragment built
 * from the launching intent's extras, and each window a page asks to open becomes a new fragment
 * added on top. Tabs are tagged "0", "1", "2" and so on by a counter. New-window WebViews are kept
 * in a map keyed by that tag, so each new fragment can fetch its WebView through getWebViewOfTab.
 * Back first moves back in the current page's history; once that history is used up, it removes
 * the top fragment and shows the one below. The map survives configuration changes as the retained
 * non-configuration object, and the counter survives through the saved-instance bundle.
 */
package com.telnovik.sso.singlewebpage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.sso.webpagetemplate.SSOWebpageFragment;
import com.telnovik.sso.webpagetemplate.TabWebChromeClient;
import com.telnovik.sso.webpagetemplate.TabWebViewClient;
import com.telnovik.sso.webpagetemplate.WebViewWithParam;

import java.util.HashMap;
import java.util.Map;

public class SingleWebPageActivity extends SherlockFragmentActivity
		implements SSOWebpageFragment.getWebViewInterface,
		SSOWebpageFragment.closeTabInterface,
		TabWebChromeClient.updateWebViewOnActivity {
	
	// 当前显示在屏幕上的Fragment
	private SherlockFragment mFragment;
	
	/**
	 * WebViews created for pages that asked for a new window, keyed by tab tag; filled in
	 * onCreateWindow and read back by the matching fragment through getWebViewOfTab.
	 */
	private Map<String, WebViewWithParam> mWebViewOpenedInNewWindow;
	/**
	 * Next tab tag to hand out; tag "0" is the first page, so the top tab's tag is mPageNumber -
	 * 1.
	 */
	private int mPageNumber = 1;
	
	// 默认页面由SSOWebpageFragment负责显示
	// 通过不同的Bundle设置不同定制的页面，比如设置id，是否填写用户名密码，Bundle详见SSOWebpageFragment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the views created afterwards use it; a
		// device-detection flag picks the variant.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// 处理 action bar
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			// The icon falls back to a default drawable when the extra is absent, while a missing
			// title extra leaves the title null.
			mActionBar.setIcon(intent.getIntExtra("actionbar_icon_id", R.drawable.icon1));
			mActionBar.setTitle(intent.getStringExtra("actionbar_title"));
		}
		
		mWebViewOpenedInNewWindow = new HashMap<String, WebViewWithParam>();
		// On recreation the fragment manager has already restored the stacked fragments, so only
		// the map, the counter and the current fragment are rebuilt here.
		if (savedInstanceState != null) {
			// The fragment manager has restored the pages; only the state held here is rebuilt.
			@SuppressWarnings("unchecked")
			Map<String, WebViewWithParam> retained =
					(Map<String, WebViewWithParam>) getLastCustomNonConfigurationInstance();
			// Null when the activity is rebuilt without a retained object, such as after the
			// process was recreated; the map then stays empty.
			if (retained != null) {
				mWebViewOpenedInNewWindow = retained;
			}
			mPageNumber = savedInstanceState.getInt("page_number", 1);
			// Example: after two new windows mPageNumber is 3, so tag "2", the newest tab, becomes
			// the current fragment again.
			mFragment = (SherlockFragment) getSupportFragmentManager().findFragmentByTag("" + (mPageNumber - 1));
			// Returning here keeps a second first page from being added on top of the restored
			// ones.
			return;
		}
		mFragment = (SherlockFragment) SherlockFragment.instantiate(
				getApplicationContext(), SSOWebpageFragment.class.getName());
		
		Bundle paramBundle = new Bundle();
		// Defaults to SSO, row 0 of SITES, when no site extra is given; fetch_credential tells the
		// fragment to read stored login data.
		paramBundle.putInt("site_id", intent.getIntExtra("site_id", SSOWebpageFragment.SSO));
		paramBundle.putBoolean("fetch_credential", intent.getBooleanExtra("fetch_credential", false));
		paramBundle.putBoolean(SSOWebpageFragment.SHOW_CLOSE_IN_MENU, false);
		
		mFragment.setArguments(paramBundle);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Tag "0" marks the first page; the counter starts at 1, so new windows get "1", "2" and
		// so on.
		fragmentTransaction.add(android.R.id.content, mFragment, "" + 0);
		fragmentTransaction.commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page_number", mPageNumber);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mWebViewOpenedInNewWindow;
	}
	
	/**
	 * Returns the current counter as a tag and then advances it, so each call yields a tag not yet
	 * in use.
	 */
	private String getNextTabTag() {
		String tabTag = "" + mPageNumber;
		mPageNumber++;
		return tabTag;
	}
	
	/**
	 * The activity inflates nothing itself; the visible items come from the fragments' own
	 * onCreateOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 不需要显示菜单
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.sso_menu_back: {
				// navigate returns false only when the page has no back history. A tab above the
				// first one is then removed and the one below is shown. Example: top tab "2" with
				// no history is removed, the counter drops from 3 to 2, and tab "1" becomes
				// current. Tab "0" is never removed here.
				Boolean isGoBack = ((SSOWebpageFragment) mFragment).navigate(SSOWebpageFragment.BACK);
				if (!isGoBack) {
					String tabTag = mFragment.getTag();
					int number = Integer.parseInt(tabTag);
					if (number > 0) {
						getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
						number--;
						mPageNumber--;
						mFragment = (SherlockFragment) getSupportFragmentManager().findFragmentByTag("" + number);
						getSupportFragmentManager().beginTransaction().show(mFragment).commit();
					}
				}
				break;
			}
			case R.id.sso_menu_forward:
				((SSOWebpageFragment) mFragment).navigate(SSOWebpageFragment.FORWARD);
				break;
			case R.id.sso_menu_refresh:
				((SSOWebpageFragment) mFragment).navigate(SSOWebpageFragment.REFRESH);
				break;
			default:
				rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}
	
	private ActionBar mActionBar;
	
	@Override
	public WebViewWithParam getWebViewOfTab(String tabTag) {
		return mWebViewOpenedInNewWindow.get(tabTag);
	}
	
	/**
	 * Called when a page asks for a new window. It takes a fresh tag and hands a new WebView back
	 * through the message's WebViewTransport so the requested page loads into it. It then stores
	 * that WebView under the tag and adds a fragment that picks it up by the same tag.
	 */
	@Override 
	public boolean onCreateWindow(WebView webView, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
    	String tabTag = getNextTabTag(); 
    	WebViewWithParam tWebView = TabWebViewClient.newWebViewWithParam(this, tabTag);
    	WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
    	transport.setWebView(tWebView);
    	resultMsg.sendToTarget();
    	// Stored before the fragment is committed, because that fragment's onCreateView looks the
    	// WebView up by this tag.
    	mWebViewOpenedInNewWindow.put(tabTag, tWebView);
		
		Bundle paramBundle = new Bundle();
		// NON_SSO makes the fragment display the stored WebView instead of loading a site itself.
		paramBundle.putInt("site_id", SSOWebpageFragment.NON_SSO);
		paramBundle.putString("tab_tag", tabTag);
		paramBundle.putBoolean(SSOWebpageFragment.SHOW_CLOSE_IN_MENU, false);
		
		mFragment = (SherlockFragment) SherlockFragment.instantiate(
				getApplicationContext(), SSOWebpageFragment.class.getName());
		mFragment.setArguments(paramBundle);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(android.R.id.content, mFragment, tabTag);
		fragmentTransaction.commit();
    	return true;
	}
	
	@Override
	public void closeTab(String tabTag) { }
	
	@Override
	public void setWebPageTitle(String tabTag, String title) { }
	
	@Override
    public void setWebPageLoadingProgess(int progress) { }
}
