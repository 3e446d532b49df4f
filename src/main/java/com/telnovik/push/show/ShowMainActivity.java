/*
 * Hosts the show tabs in the action bar and swaps a ShowFragment into the content area for the
 * selected tab. onCreate applies a theme, switches the action bar to tab navigation and adds one
 * tab for each non-empty label of push_show_type. Each tab's TabListener passes its label's index
 * as SITE_ID, creates its fragment on first selection, and later only detaches and reattaches it.
 * The static ctx, set in onCreate, is the context TabListener uses for usage statistics.
 */
package com.telnovik.push.show;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.logutil.Log;
import com.telnovik.push.models.Show;

import java.util.HashMap;
import java.util.List;

public class ShowMainActivity extends SherlockFragmentActivity {
	public static final String TAG = ShowMainActivity.class.getSimpleName();

	private View subscribeImageView = null;

	private SharedPreferences sharedPrefs;
	SharedPreferences.Editor sharedPrefEditor;
	private HashMap<View, String> tabHashReverse;
	private HashMap<String, View> tabHash;
	private HashMap<String, View> tabTitleHash;
	private HashMap<String, List<Show>> listHash;
	private HashMap<String, ShowAdapter> adapterHash;
	private HashMap<String, Boolean> tagHash;
	private SharedPreferences mSharedPref = null;
	private TabHost tabHost;
	private boolean networkfailure;
	private String[] newstypeC;
	private String[] newstypeE = { "toutiao", "xiaoqing", "renwu",
		"zhaosheng", "xiaoyuan", "lingdao", "shifan", "shehui",
		"zonghe", "meiti", "jiaoxue", "guoji", "xiaoyou", "zijing",
		"gaojiao", "xinxi" };
	
	public static final int START_ALBUM_MODE_REQ_CODE = 12;
	public static Handler myhandler = new Handler();
	/**
	 * Static so the static TabListener can log usage without holding an activity reference.
	 */
	private static Context ctx;
	
	/* for actionbar */
	private ActionBar mActionBar;
	
    public List<Show> list;
	private ListView listView;
	private PullToRefreshListView mPullRefreshListView;
	private ShowAdapter showAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views it inflates pick it up.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		
		
		/* for actionbar */
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setIcon(R.drawable.icon_iptv);
			mActionBar.setTitle(getResources().getString(R.string.shows));
		}
		ctx = getApplicationContext();
		networkfailure = false;
		newstypeC = getResources().getStringArray(R.array.push_news_type);

		sharedPrefs = getSharedPreferences("com.telnovik.push_preferences",
				Context.MODE_PRIVATE);

		listHash = new HashMap<String, List<Show>>();
		tagHash = new HashMap<String, Boolean>();
		mSharedPref = getSharedPreferences("SUBSCRIPTION", Context.MODE_PRIVATE);
		sharedPrefEditor = mSharedPref.edit();
		// The returned value is discarded.
		mSharedPref.getString("subscription", "");
		String[] defaultmsgtype = getResources().getStringArray(R.array.push_show_type);

		for (int i = 0; i < defaultmsgtype.length; i++) {
			String tag = defaultmsgtype[i];
			// Empty labels produce no tab, so tab positions can differ from array indexes.
			if(!defaultmsgtype[i].equalsIgnoreCase("")){	
			    Bundle paramBundle = new Bundle();
			    int j = 0;
			    // Finds the first index whose label equals this one, ignoring case; the search
			    // always stops at or before i, so duplicate labels share the first one's SITE_ID,
			    // e.g. labels A, B, A give the third tab SITE_ID 0.
			    for(j=0;j<defaultmsgtype.length && !(defaultmsgtype[j]).equalsIgnoreCase(defaultmsgtype[i]);j++);
				if(j<defaultmsgtype.length)
			      paramBundle.putInt("SITE_ID", j);
				else
				  paramBundle.putInt("SITE_ID", i);
				Log.v("site_id","write site_id" + i);
			    ActionBar.Tab Tab1 = mActionBar.newTab().setText(tag)
							.setTabListener(new TabListener<ShowFragment>(this, "tab" + i, ShowFragment.class,paramBundle));
			    mActionBar.addTab(Tab1);	
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart() called");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause() called");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume() called");
		// Cleared on each resume so a past failure does not affect later handling.
		networkfailure = false;
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
		}
	}
	

	/**
	 * Keeps one fragment per tab: created on first selection, then only attached and detached so
	 * its instance survives tab switches.
	 */
	public static class TabListener<T extends SherlockFragment> implements
	ActionBar.TabListener {
        private SherlockFragment mFragment;
        private final SherlockFragmentActivity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        private final Bundle mFragmentParamBundle;
        public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz, Bundle fragmentParamBundle) {
        	mActivity = activity;
        	mTag      = tag;
        	mClass    = clz;
        	mFragmentParamBundle = fragmentParamBundle;
        	// A fragment already registered under this tag, e.g. restored after recreation, is
        	// detached so it stays hidden until its tab is selected.
        	mFragment = (SherlockFragment) mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
        	if (mFragment != null && !mFragment.isDetached()) {
        		FragmentTransaction fragTran = mActivity.getSupportFragmentManager().beginTransaction();
        		fragTran.detach(mFragment);
        		fragTran.commit();
        	}
    	}

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    		// SITE_ID 0 to 3 each record a different usage key; any other index records nothing.
    		switch (mFragmentParamBundle.getInt("SITE_ID")) {
    		case 0:
    			UsageStatThread.setUsageStat(ctx, "T_0_10_2", "1", "");
    			break;
    		case 1:
    			UsageStatThread.setUsageStat(ctx, "T_0_10_3", "1", "");
    			break;
    	    case 2:
    	    	UsageStatThread.setUsageStat(ctx, "T_0_10_4", "1", "");
    			break;
    	    case 3:
    	    	UsageStatThread.setUsageStat(ctx, "T_0_10_1", "1", "");
    			break;
    		}
    	    
            if (mFragment == null) {
            	// Created lazily so unselected tabs never load data; the arguments carry SITE_ID
            	// into ShowFragment.onCreateView.
            	mFragment = (SherlockFragment) SherlockFragment.instantiate(mActivity, mClass.getName());
                mFragment.setArguments(mFragmentParamBundle);
                // When the action bar supplies no transaction, a separate one is opened and
                // committed here.
                if (ft == null) {
                    FragmentManager fragMgr = mActivity.getSupportFragmentManager();
                    FragmentTransaction fragTran = fragMgr.beginTransaction();
                    fragTran.add(android.R.id.content, mFragment, mTag);
                    fragTran.commit();
                } else {
                	ft.add(android.R.id.content, mFragment, mTag);
                }
            } else {
            	if (ft == null) {
                    FragmentManager fragMgr = mActivity.getSupportFragmentManager();
                    FragmentTransaction fragTran = fragMgr.beginTransaction();
                    fragTran.attach(mFragment);
                    fragTran.commit();
                } else {
                    // Reattaching rebuilds the fragment's view, so onCreateView runs again on the
                    // same instance.
                    ft.attach(mFragment);
                }
            }
        }

        /**
         * Detaching keeps the fragment instance and its fields while its view is destroyed.
         */
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                if (ft == null) {
                    FragmentManager fragMgr = mActivity.getSupportFragmentManager();
                    FragmentTransaction fragTran = fragMgr.beginTransaction();
                    fragTran.detach(mFragment);
                    fragTran.commit();
                } else {
                	ft.detach(mFragment);
                }
            }
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }

    }
		
}
