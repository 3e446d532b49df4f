/*
 * Hosts the single-sign-on pages in a FragmentTabHost: a fixed Home tab with SSOHomeSitesFragment,
 * plus one SSOWebpageFragment tab for each site opened. A site click must pass a preference check,
 * then opens a tab at once or, for site 3, after a cookie fetch on a worker thread. That result
 * comes back through mHandler and waits while the activity is paused. Tabs cannot be closed here,
 * so closeTab does nothing and pages get no close item.
 */
package com.telnovik.sso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;
import com.telnovik.sso.webpagetemplate.SSOUtilClass;
import com.telnovik.sso.webpagetemplate.SSOWebpageFragment;
import com.telnovik.sso.webpagetemplate.WebViewWithParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class SSOTabHostActivity extends SherlockFragmentActivity 
	implements SSOHomeSitesFragment.onSiteClickedListener, SSOWebpageFragment.getWebViewInterface, SSOWebpageFragment.closeTabInterface
{	
	/**
	 * Counter for page tab tags "0", "1", …; the Home tab uses the fixed tag "Home".
	 */
	private int mPageNumber = 0;
	private Handler mHandler;
	/**
	 * WebViews that came with a site request, keyed by tag, and returned to fragments through
	 * getWebViewOfTab.
	 */
	private HashMap<String, WebViewWithParam> mWebViewOpenedInNewWindow;
	private FragmentTabHost mTabHost;
	private boolean mPaused = false;
	private Runnable mCookieResultOnResume = null;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.sso_menu, menu);		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		boolean retVal = true;
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	finish();
        	break;
        // The settings item is visible in this activity (see onPrepareOptionsMenu) and opens the
        // preference screen.
        case R.id.single_signin_setting:
        	Intent intent = new Intent(this, SSOPreferenceActivity.class);
			startActivity(intent);
			break;

        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// A page tab's fragment clears the menu for its own items, so the item can be missing.
		if (menu.findItem(R.id.single_signin_setting) != null)
			menu.findItem(R.id.single_signin_setting).setVisible(true);
	    return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
   protected void onCreate(Bundle savedInstanceState) 
   {
       // Fragments are not restored from saved state: only the "Home" tab is created anew below,
       // so a restored page fragment would have no tab and would cover the home page.
       super.onCreate(null);
       // The layout must contain android.R.id.tabhost and the content container passed to setup,
       // and setup must run before the first addTab.
       setContentView(R.layout.sso_fragment_tabhost);
      
       ActionBar actionBar = getSupportActionBar();
       actionBar.setDisplayShowHomeEnabled(false);       
       actionBar.setDisplayShowTitleEnabled(false);
      
       mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
       mTabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.sso_fragment_tabhost_realtabcontent);
       // The home fragment is given no arguments.
       mTabHost.addTab(mTabHost.newTabSpec("Home").setIndicator("Home"), SSOHomeSitesFragment.class, null);
       mWebViewOpenedInNewWindow = new HashMap<String, WebViewWithParam>();
       mHandler = new Handler();
   }

	@Override
	protected void onPause()
	{
		// Set before super.onPause, so any result posted from this point on is held back.
		mPaused = true;
		super.onPause();
	}

	@Override
	protected void onResumeFragments()
	{
		// Cleared only after the fragments have resumed, when commits are allowed again; the
		// parked result then runs once.
		super.onResumeFragments();
		mPaused = false;
		if (mCookieResultOnResume != null)
		{
			mCookieResultOnResume.run();
			mCookieResultOnResume = null;
		}
	}
   
    @Override
	public void onSiteClicked(int siteId, WebViewWithParam webView, String tabTag)
	{
    	// Every request passes the preference check here, including one that carries a WebView; a
    	// ret_code not divisible by 16 (for example 3) stops it with err_desc.
    	final Bundle paramBundle = SSOUtilClass.checkPreferences(getApplicationContext());
		final int retCode = paramBundle.getInt("ret_code");
		if ((retCode % 16) != 0) 
		{
			Toast.makeText(getApplicationContext(), paramBundle.getString("err_desc"), Toast.LENGTH_LONG).show();
		}
		else
		{		
			// A tag given by the caller is reused; otherwise the next counter value is taken.
			if (tabTag == null)
				tabTag = getNextTabTag();
			
			// Only requests that bring a WebView register one, so getWebViewOfTab returns null for
			// the ordinary sites.
			if (webView != null)
				mWebViewOpenedInNewWindow.put(tabTag, webView);
			
	   		if (siteId == 3)
	   		{
	   			final Bundle credentialBundle = paramBundle;
	   			final int siteIdFinal = siteId;
	   			final String TabTagFinal = tabTag;
	   			final ProgressDialog progressDialog = ProgressDialog.show(this, "提示", "正在获取登录凭证，请稍候...", true);
	   			new Thread()
	   			{
					public void run() 
					{
						// Same cookie request as in the action bar host: the SITES[1] entries with
						// the stored username and password, keeping only JSESSIONID; null counts
						// as failure.
						final List<Cookie> cookies = SSOUtilClass.getCookieOfSite(SSOWebpageFragment.SITES[1][0], new String[] { SSOWebpageFragment.SITES[1][1], SSOWebpageFragment.SITES[1][2] },
		   				   new String[] {credentialBundle.getString("username"), credentialBundle.getString("password")},
		   				   new HashSet<String>(Arrays.asList(new String[] {"JSESSIONID"})));
						
						
						mHandler.post(new Runnable()
					    {
							public void run() 
							{
								// Adding the tab commits a fragment, which throws once the state is
								// saved, so a result that comes while paused waits for
								// onResumeFragments; a destroyed activity never gets there.
								if (mPaused)
								{
									// onResumeFragments runs this same runnable again, which
									// repeats the paused check.
									mCookieResultOnResume = this;
									return;
								}
								progressDialog.dismiss();
								if (cookies == null)
				   					Toast.makeText(getApplicationContext(), "获取登录凭证失败，请稍后重试", Toast.LENGTH_LONG).show();
				   				else
				   				{
				   					// The tab here gets the preference bundle itself, which still
				   					// holds the username and password.
				   					SSOUtilClass.setCookie(cookies, getApplicationContext());
				   					addTab(siteIdFinal, TabTagFinal, paramBundle);								
				   				}
							}
					    	
					    });
						
					}
	   				
	   			}.start();
	   		}
	   		else
	   			addTab(siteId, tabTag, paramBundle);
		}
   	}
    
    private String getNextTabTag()
	{
		// Returns the current count and then increments it, so the first page tab is "0".
		final String tabTag = Integer.toString(mPageNumber);
		mPageNumber ++;
		return tabTag;
	}
    
    /**
     * Puts the site and tag into the fragment's arguments, adds a tab labelled with the tag and
     * switches to it; FragmentTabHost creates the fragment when the tab is shown.
     */
    private void addTab(int siteId, String tabTag, Bundle paramBundle)
    {
    	paramBundle.putInt("site_id", siteId);
    	paramBundle.putString("tab_tag", tabTag);
    	// A FragmentTabHost cannot remove a tab, so the page menu shows no close item.
    	paramBundle.putBoolean(SSOWebpageFragment.SHOW_CLOSE_IN_MENU, false);
		mTabHost.addTab(mTabHost.newTabSpec(tabTag).setIndicator(tabTag), SSOWebpageFragment.class, paramBundle);
		mTabHost.setCurrentTabByTag(tabTag);
    }
   
	/**
	 * Null unless the tag came with a WebView.
	 */
	@Override   
	public WebViewWithParam getWebViewOfTab(String tabTag)
	{
		return mWebViewOpenedInNewWindow.get(tabTag);
	}

	@Override
	public void closeTab(String tabTag) { }
}
