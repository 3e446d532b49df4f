/*
 * Hosts the pages of the single-sign-on sites as action bar tabs, each backed by an
 * SSOWebpageFragment that is created on first selection. Site requests come from the launching
 * intent, from SSOHomeSitesFragment's listener and from pages that open new windows
 * (onCreateWindow), and each goes through onSiteClicked. onSiteClicked checks the stored
 * preferences and then calls addTab. For site 3 it first fetches cookies on a worker thread and
 * hands the result back through mHandler, holding it back while the activity is paused. Tabs are
 * keyed by string tags from one counter, and three maps keyed by those tags link each tag to its
 * Tab, its pending title and its new-window WebView.
 */
package com.telnovik.sso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.sso.webpagetemplate.SSOUtilClass;
import com.telnovik.sso.webpagetemplate.SSOWebpageFragment;
import com.telnovik.sso.webpagetemplate.TabWebChromeClient;
import com.telnovik.sso.webpagetemplate.TabWebViewClient;
import com.telnovik.sso.webpagetemplate.WebViewWithParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class SSOActionBarTabActivity extends SherlockFragmentActivity 
	implements SSOHomeSitesFragment.onSiteClickedListener, SSOWebpageFragment.getWebViewInterface, TabWebChromeClient.updateWebViewOnActivity, SSOWebpageFragment.closeTabInterface
{	
	/**
	 * Counter behind getNextTabTag. Each new tab and each new-window WebView uses up one value, so
	 * tags run "0", "1", "2"… and are not reused after a tab closes.
	 */
	private int mPageNumber = 0;
	/**
	 * Titles that arrived before their tab was registered in mActionBarTab, keyed by tab tag;
	 * actionbarAddTab applies them.
	 */
	private Map<String, String> mWebPageTitleOnTab;
	private ActionBar mActionBar;
	/**
	 * Created in onCreate on the main thread, so the runnables posted by the cookie thread run
	 * there.
	 */
	private Handler mHandler;
	/**
	 * WebViews created for windows that pages open, keyed by tab tag; the tab's fragment gets its
	 * WebView through getWebViewOfTab.
	 */
	private Map<String, WebViewWithParam> mWebViewOpenedInNewWindow;
	/**
	 * Tab objects by tag, needed because removeTab and setText work on the Tab and not on the tag.
	 */
	private Map<String, ActionBar.Tab> mActionBarTab;
	/**
	 * Set in onDestroy; a cookie result that arrives after that is dropped.
	 */
	private boolean mDestroyed = false;
	/**
	 * True between onPause and onResumeFragments; while it is set, a cookie result is parked in
	 * mCookieResultOnResume instead of committing fragments.
	 */
	private boolean mPaused = false;
	private Runnable mCookieResultOnResume = null;
	/**
	 * Shows one fragment per tab. The fragment is created on the first selection, with the tab's
	 * bundle as its arguments, and added under the tab tag. Later selections attach and detach
	 * that same instance, so its state is kept. When no transaction is passed in, each callback
	 * begins and commits its own.
	 */
	public static class TabListener<T extends SherlockFragment> implements ActionBar.TabListener 
	{
        private SherlockFragment mFragment;
        private final SherlockFragmentActivity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        private final Bundle mFragmentParamBundle;
        
        public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz, Bundle fragmentParamBundle) 
        {
            mActivity = activity;
            mTag = tag;
            mClass = clz;

            mFragmentParamBundle = fragmentParamBundle;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // Check if the fragment is already initialized
            if (mFragment == null) 
            {
                // If not, instantiate and add it to the activity
                mFragment = (SherlockFragment) SherlockFragment.instantiate(mActivity, mClass.getName());
                // Arguments must be set before the fragment is added, because setArguments throws
                // once the fragment is active.
                mFragment.setArguments(mFragmentParamBundle);
                
                if (ft == null)
                {
                	FragmentManager fm = mActivity.getSupportFragmentManager();
                	FragmentTransaction fmft = fm.beginTransaction();
                	fmft.add(android.R.id.content, mFragment, mTag);
                	fmft.commit();
                }
                else
                	ft.add(android.R.id.content, mFragment, mTag);
               
                
            } 
            else 
            {
                // If it exists, simply attach it in order to show it
            	if (ft == null)
            	{
            		FragmentManager fm = mActivity.getSupportFragmentManager();
                	FragmentTransaction fmft = fm.beginTransaction();
            		fmft.attach(mFragment);
            		fmft.commit();
            	}
            	else            		
            		ft.attach(mFragment);
            }
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // There is nothing to detach if the tab was never selected, because the fragment is
            // only created on selection.
            if (mFragment != null)
            {
            	if (ft == null)
            	{
            		FragmentManager fm = mActivity.getSupportFragmentManager();
                	FragmentTransaction fmft = fm.beginTransaction();
                	fmft.detach(mFragment);
                	fmft.commit();
            	}
            	else
            		ft.detach(mFragment);
             
            }
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
 
        }
    }
	
	/**
	 * Inflates the menu that holds the settings item; onPrepareOptionsMenu hides that item in this
	 * activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.sso_menu, menu);		
		return true;
	}
	
	
	/**
	 * Up finishes the activity, the settings item opens SSOPreferenceActivity, and anything else
	 * is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		boolean retVal = true;
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	finish();
        	break;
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
		// The item may be missing from the menu, hence the null check before hiding it.
		MenuItem mi = menu.findItem(R.id.single_signin_setting);
		if (mi != null)
			mi.setVisible(false);
	    return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
   protected void onCreate(Bundle savedInstanceState) 
   {
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		
       // Fragments are not restored from saved state: the tabs and their listeners are created
       // anew below, so restored fragments would have no tab and would overlap the new ones.
       super.onCreate(null);
       final Intent intent = getIntent();
       
       mActionBar = getSupportActionBar();
       if (mActionBar != null)
       {
	       mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);    
	       mActionBar.setDisplayShowTitleEnabled(true);
	       mActionBar.setDisplayHomeAsUpEnabled(true);
	       // Title and icon come from the launching intent's extras, and the icon falls back to
	       // R.drawable.icon1.
	       mActionBar.setTitle(intent.getStringExtra("actionbar_title"));
	       mActionBar.setIcon(intent.getIntExtra("actionbar_icon_id", R.drawable.icon1));
       }
       // The maps and the handler must exist before the onSiteClicked call below, which uses them.
       mWebViewOpenedInNewWindow = new HashMap<String, WebViewWithParam>();
       mWebPageTitleOnTab = new HashMap<String, String>();
       mActionBarTab = new HashMap<String, ActionBar.Tab>();
       
       mHandler = new Handler();
       // Opens the first tab for the intent's site_id, or 0 when that extra is absent; with a null
       // WebView and tag this takes the normal-site path.
       onSiteClicked(intent.getIntExtra("site_id", 0), null, null);
   }
   
   /**
    * Returns null for tabs that were not opened as a new window.
    */
   @Override   
	public WebViewWithParam getWebViewOfTab(String tabTag)
	{
		return mWebViewOpenedInNewWindow.get(tabTag);
	}
   
   /**
    * Routes a site request. An id of -1 registers a WebView created by a page and adds its tab
    * without checking preferences. Any other id first needs a passing preference check, then opens
    * a tab at once or, for site 3, after fetching cookies.
    */
   public void onSiteClicked(int siteId, WebViewWithParam webView, String tabTag)
   {
   	if (siteId == -1)
   	{
   		//called from onCreateWindow() with the WebView of the new window
   		mWebViewOpenedInNewWindow.put(tabTag, webView);	
   		addTab(siteId, tabTag, new Bundle());
   	}
   	else
   	{
   		// The returned bundle carries ret_code and err_desc, and for site 3 also the username and
   		// password read by the fetch thread.
   		final Bundle paramBundle = SSOUtilClass.checkPreferences(getApplicationContext());
   		final int retCode = paramBundle.getInt("ret_code");
   		// A ret_code that is not a multiple of 16 (for example 17) cancels the request and shows
   		// err_desc; 0 or 32 let it go on.
   		if ((retCode % 16) != 0) 
   		{
   			Toast.makeText(getApplicationContext(), paramBundle.getString("err_desc"), Toast.LENGTH_LONG).show();
   		}
   		else
   		{   		
	   		// The tag is taken now, before any fetch, so a tab opened while the fetch runs gets a
	   		// later number.
	   		final String nextTabTag = getNextTabTag();
	   		if (siteId == 3)
	   		{
	   			final Bundle credentialBundle = paramBundle;
	   			final int siteIdFinal = siteId;
	   			final String TabTagFinal = nextTabTag;
	   			// Indeterminate progress dialog; it is dismissed only when the result runnable
	   			// gets past its destroyed and paused checks.
	   			final ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.sso_hint_box), getResources().getString(R.string.sso_fetch_certificate), true);
	   			// The network fetch runs off the main thread, and only its result is passed back,
	   			// through mHandler.
	   			new Thread()
	   			{
					public void run() 
					{
						// Requests cookies from SITES[1][0], passing the two names in SITES[1]
						// with the stored username and password, and asks only for JSESSIONID; a
						// null list counts as failure below.
						final List<Cookie> cookies = SSOUtilClass.getCookieOfSite(SSOWebpageFragment.SITES[1][0], new String[] { SSOWebpageFragment.SITES[1][1], SSOWebpageFragment.SITES[1][2] },
		   				   new String[] {credentialBundle.getString("username"), credentialBundle.getString("password")},
		   				   new HashSet<String>(Arrays.asList(new String[] {"JSESSIONID"})));
						
						
						mHandler.post(new Runnable()
					    {
							public void run() 
							{
								if (mDestroyed)
									return;
								// Adding the tab commits a fragment, which throws once the state is
								// saved, so a result that comes while paused waits for
								// onResumeFragments.
								if (mPaused)
								{
									// onResumeFragments runs this same runnable again, which
									// repeats the destroyed and paused checks.
									mCookieResultOnResume = this;
									return;
								}
								progressDialog.dismiss();
								if (cookies == null)
				   					Toast.makeText(getApplicationContext(), getResources().getString(R.string.sso_fetch_failed), Toast.LENGTH_LONG).show();
				   				else
				   				{
				   					// The cookies are stored before the tab exists; the tab gets a
				   					// new bundle rather than the one holding the credentials.
				   					SSOUtilClass.setCookie(cookies, getApplicationContext());
				   					addTab(siteIdFinal, TabTagFinal, new Bundle());								
				   				}
							}
					    	
					    });
						
					}
	   				
	   			}.start();
	   		}
	   		else
	   			addTab(siteId, nextTabTag, paramBundle);
   		}
   	}
   }
   
    /**
     * Adds the site id and tag to the bundle the fragment will get as arguments, then creates a
     * tab with placeholder text and selects it; selecting it makes the listener create the
     * fragment.
     */
    private void addTab(int siteId, String tabTag, Bundle paramBundle)
    {
    	paramBundle.putInt("site_id", siteId);
    	paramBundle.putString("tab_tag", tabTag);
		ActionBar.Tab tab = mActionBar.newTab()
				.setText(getResources().getString(R.string.sso_new_tag))
				.setTabListener(new TabListener<SSOWebpageFragment>(this, tabTag, SSOWebpageFragment.class, paramBundle));
		
		actionbarAddTab(tab, tabTag, true);
		
    }
   
	private void actionbarAddTab(ActionBar.Tab tab, String tabTag, boolean setSelected)
	{
    	// A title reported before the tab was registered replaces the placeholder text.
    	if (mWebPageTitleOnTab.containsKey(tabTag))
    		tab.setText(mWebPageTitleOnTab.get(tabTag));
		mActionBar.addTab(tab, setSelected);
		mActionBarTab.put(tabTag, tab);
	}
	
	private void actionbarRemoveTab(String tabTag)
	{
		// The last remaining tab is never removed; with one tab left this call does nothing.
		if (mActionBar.getTabCount() >= 2)
		{
			// Removing the tab from the bar leaves its fragment in the manager, so the fragment is
			// looked up by tag and removed as well.
			mActionBar.removeTab(mActionBarTab.get(tabTag));
			mActionBarTab.remove(tabTag);
			mWebViewOpenedInNewWindow.remove(tabTag);
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(tabTag);
			if (fragment != null)
				fm.beginTransaction().remove(fragment).commit();
		}
	}

	private String getNextTabTag()
	{
		// Returns the current count and then increments it: the first call gives "0", the next
		// "1".
		final String tabTag = Integer.toString(mPageNumber);
		mPageNumber ++;
		return tabTag;
	}
	
	
	/**
	 * A title that is stored here is applied only if a tab with that tag is added later.
	 */
	public void setWebPageTitle(String tabTag, String title)
	{
		final ActionBar.Tab tab = mActionBarTab.get(tabTag);
		if (tab != null)
			tab.setText(title);
		else
		{
			//the tab hasn't been added to the ActionBar yet; keep the title for actionbarAddTab()
			mWebPageTitleOnTab.put(tabTag, title);
		}
	}
	
	/**
	 * Answers a page's request for a new window. A new WebView is placed in the transport carried
	 * by resultMsg, and sending the message delivers it to the requesting WebView. The new WebView
	 * then gets its own tab through onSiteClicked(-1). Returning true reports that a window was
	 * created.
	 */
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
	{		
		final WebViewWithParam tWebView = TabWebViewClient.newWebViewWithParam(this, getNextTabTag());
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tWebView);
        resultMsg.sendToTarget();
        onSiteClicked(-1, tWebView, tWebView.mParamBundle.getString("webview_tabtag"));
        return true;
	}
	
	
	
	public void setWebPageLoadingProgess(int newProgress)
	{
		//do nothing
	}
	
	/**
	 * Called by a page fragment to close its tab; actionbarRemoveTab applies the last-tab rule.
	 */
	public void closeTab(final String tabTag)
	{
		actionbarRemoveTab(tabTag);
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
		// The flag is cleared only after super.onResumeFragments has resumed the fragments, when
		// commits are allowed again; the parked result then runs once and is cleared.
		super.onResumeFragments();
		mPaused = false;
		if (mCookieResultOnResume != null)
		{
			mCookieResultOnResume.run();
			mCookieResultOnResume = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The posted cookie runnable checks this flag.
		mDestroyed = true;
		super.onDestroy();
	}
	
}
