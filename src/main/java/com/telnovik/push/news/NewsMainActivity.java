/*
 * Shows news as action bar tabs. onCreate adds three news-category tabs and a fourth "more" tab,
 * and each tab has a TabListener that builds its fragment on first selection and then attaches or
 * detaches it as tabs change. The listener is static, so it reaches the activity only through its
 * constructor argument and the static ctx field, which onCreate sets before any tab is added. Two
 * network callbacks parse the same JSON entry format: the first replaces the current tab's cached
 * list and binds a new adapter, and the second appends to that list and ends a pull-to-refresh.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.logutil.Log;
import com.telnovik.push.models.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsMainActivity extends SherlockFragmentActivity {

	public static final String TAG = NewsMainActivity.class.getSimpleName();

	private String[] newstypeE = {
							"toutiao" , 
							"zonghe" ,
							"renwu",
							"xiaoqing" ,
							"zhaosheng" ,
							"xiaoyuan" ,
							"lingdao" ,
							"shifan" ,
							"shehui" ,
							"meiti" ,
							"jiaoxue" ,
							"guoji" ,
							"xiaoyou" ,
							"zijing" ,
							"gaojiao" ,
							"xinxi" 
							};
	private ListView listView;
	private PullToRefreshListView mPullRefreshListView;
	private NewsAdapter newsAdapter;
	/**
	 * The list the callbacks last worked on: task1_cb replaces it with a new list, while task2_cb
	 * points it at the current tab's cached list and then appends to it.
	 */
	public List<News> list;
	
	private TabHost tabHost;
	private SharedPreferences sharedPrefs;
	/**
	 * Parsed lists keyed by the current tab tag; task2_cb appends into the entry task1_cb stored,
	 * and a JSON error in task1_cb drops that entry.
	 */
	private HashMap<String , List<News>> listHash ;
	private HashMap<String , View> tabHash ;
	private HashMap<String, View> tabTitleHash;
	private HashMap<String , NewsAdapter> adapterHash ;
	private HashMap<String , Boolean> tagHash;
	private HashMap<View , String> tabHashReverse;
	/**
	 * Set by either failure handler and cleared in onCreate and onResume; while set, task1_cb
	 * shows no "no news" toast on an empty result.
	 */
	private boolean networkfailure ;
	private String[] newstypeC;
	private SharedPreferences mSharedPref = null;
	/**
	 * Static so the static TabListener can pass a Context to the usage statistics calls.
	 */
	public static Context ctx;
	public static final int START_ALBUM_MODE_REQ_CODE = 12;
	private ActionBar mActionBar;
	public static Handler myhandler = new Handler();
	private View subscribeImageView = null;
	SharedPreferences.Editor sharedPrefEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate because it has to be in place before the window
		// and action bar are built.
		if(DeviceDetection.IS_DEVICE_SAMSUNG) {			
			this.setTheme(R.style.GreenThemeSamsung);
		} else {
			this.setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);		
		mActionBar = getSupportActionBar();
		if(mActionBar != null) {
			// Tab navigation mode makes the tabs added below appear in the action bar.
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setIcon(R.drawable.icon_news);
			mActionBar.setTitle(getResources().getString(R.string.news));
		}
		ctx = this;
		networkfailure = false;
		newstypeC = getResources().getStringArray(R.array.push_news_type);
		sharedPrefs = getSharedPreferences("com.telnovik.push_preferences", Context.MODE_PRIVATE);
		listHash = new HashMap<String , List<News>>();
		tagHash = new HashMap<String, Boolean>();
		mSharedPref = getSharedPreferences("SUBSCRIPTION", MODE_PRIVATE);
		sharedPrefEditor = mSharedPref.edit();
		String	stringsubscription = mSharedPref.getString("newssubscription", "");
		// Holds the labels of the first three tabs, so the array needs at least three entries.
		String [] defaultmsgtype = getResources().getStringArray(R.array.push_news_default);
		// For example, i = 1 gives a NewsFragment tab tagged "tab1" with SITE_ID 1 and labelled
		// defaultmsgtype[1].
		for(int i = 0; i < 3 ; i++){
			Bundle paramBundle = new Bundle();
			paramBundle.putInt("SITE_ID", i);
			ActionBar.Tab tab = mActionBar.newTab()
									  .setText(defaultmsgtype[i])
									  .setTabListener(new TabListener<NewsFragment>(this, "tab" + i, NewsFragment.class, paramBundle));
			mActionBar.addTab(tab);
		}
			// The fourth tab is tagged "tab3" with SITE_ID 100; TabListener keys its usage
			// statistic on the id and its reselect handling on the tag.
			Bundle paramBundle = new Bundle();
			paramBundle.putInt("SITE_ID", 100);
			ActionBar.Tab tab = mActionBar.newTab()
									  .setText(getResources().getString(R.string.push_more))
									  .setTabListener(new TabListener<NewsListFragment>(this, "tab" + 3, NewsListFragment.class, paramBundle));
			mActionBar.addTab(tab);
	}

	/**
	 * Creates its fragment on first selection and then only attaches or detaches it (or the news
	 * type the "tab3" list shows in its place), so a tab keeps its state while another tab is shown.
	 */
	public static class TabListener<T extends SherlockFragment> implements ActionBar.TabListener {
		/**
		 * Null until the tab is first selected; after that it stays set, and only onTabReselected
		 * on "tab3" replaces it.
		 */
		private SherlockFragment mFragment;
		private final SherlockFragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final Bundle mFragmentParamBundle;
		/**
		 * What stood in the content area in place of the "tab3" list when that tab was last
		 * unselected, or null; it is attached instead of mFragment when the tab comes back.
		 */
		private android.support.v4.app.Fragment mShown;
		public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz, Bundle fragmentParamBundle) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mFragmentParamBundle = fragmentParamBundle;
		}
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment == null) {
				mFragment = (SherlockFragment)SherlockFragment.instantiate(mActivity, mClass.getName());
				mFragment.setArguments(mFragmentParamBundle);
				// Statistics are recorded only when the fragment is created, so returning to a tab
				// records nothing.
				switch(mFragmentParamBundle.getInt("SITE_ID")){
				case 0:
					UsageStatThread.setUsageStat(ctx, "T_0_9_5", "1", "");
					break;
				case 1:
					UsageStatThread.setUsageStat(ctx, "T_0_9_2", "1", "");
					break;
				case 2:
					UsageStatThread.setUsageStat(ctx, "T_0_9_6", "1", "");
					break;
				case 100:
					UsageStatThread.setUsageStat(ctx, "T_0_9_1", "1", "");	
					break;
				default:
					break;
				}
				UsageStatThread.setUsageStat(ctx, "T_0_8_1", "1", "");
				// Without a transaction from the action bar, the add runs in a transaction of its
				// own that is committed here; otherwise it rides on the caller's transaction.
				if (ft == null) {
					FragmentManager fragMgr = mActivity.getSupportFragmentManager();
					FragmentTransaction fragTran = fragMgr.beginTransaction();
					fragTran.add(android.R.id.content, mFragment, mTag);
					fragTran.commit(); 
				}else 
					ft.add(android.R.id.content, mFragment, mTag);
			} else
				if (ft == null) {
					FragmentManager fragMgr = mActivity.getSupportFragmentManager();
		    		FragmentTransaction fragTran = fragMgr.beginTransaction();
		    		fragTran.attach(mShown != null ? mShown : mFragment);
		    		fragTran.commit(); 
				}else
					ft.attach(mShown != null ? mShown : mFragment);
			
		}
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// A news type opened from the "tab3" list is shown in the list's place (the list has
				// detached itself); it is detached with the tab and attached again when it returns.
				mShown = mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				// For "tab0" to "tab2", mShown is always cleared, so mFragment is what gets
				// detached; for "tab3" it is kept only when a fragment other than the list is
				// showing and is still attached.
				if (!mTag.equals("tab3") || mShown == mFragment || mShown != null && mShown.isDetached())
					mShown = null;
				if (ft == null) {
					FragmentManager fragMgr = mActivity.getSupportFragmentManager();
					FragmentTransaction fragTran = fragMgr.beginTransaction();
					fragTran.detach(mShown != null ? mShown : mFragment);
					fragTran.commit(); 
				}else
					ft.detach(mShown != null ? mShown : mFragment);
			}
		}
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Only the "more" tab acts on reselection: it throws away whatever it shows and starts
			// over with a new list.
			if (mFragment.getTag().equals("tab3")) {
				// A news type opened from the list is shown in the list's place; it goes too.
				android.support.v4.app.Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				if (shown != null && shown != mFragment && !shown.isDetached()) {
					if (ft == null)
						mActivity.getSupportFragmentManager().beginTransaction().remove(shown).commit();
					else
						ft.remove(shown);
				}
				if (ft == null)
					mActivity.getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
				else
					ft.remove(mFragment);
				// The new list gets the same arguments and tag, so reselecting the tab returns to
				// a fresh copy of the list.
				mFragment = (SherlockFragment)SherlockFragment.instantiate(mActivity, NewsListFragment.class.getName());
				mFragment.setArguments(mFragmentParamBundle);
				if (ft == null) {
					FragmentManager fragMgr = mActivity.getSupportFragmentManager();
					FragmentTransaction fragTran = fragMgr.beginTransaction();
					fragTran.add(android.R.id.content, mFragment, mTag);
					fragTran.commit(); 
				}else 
					ft.add(android.R.id.content, mFragment, mTag);
			}
		}
	}

	@Override
	protected void onDestroy(){
		
	   super.onDestroy();

	}
	
	@Override
	protected void onStart(){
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
		// A failure from before the pause no longer suppresses the empty-result toast.
		networkfailure = false;
		super.onResume();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.push_news_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A handled item returns true; other items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home/up button just closes this activity.
			finish();
			break;
		case R.id.push_news_collect:
			Intent intent = new Intent(NewsMainActivity.this, CollectNewsActivity.class);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Callback for the first load of a tab: it builds a new list from the response, caches it
	 * under the current tab tag and binds a new adapter.
	 */
	private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation(){

		@Override
		public void parseJSON(String result) {
			// *****read listview content from JSON data*****
			try {
				list = new ArrayList<News>();
			    // The loop count comes from "entry_num", which is read as a string and parsed, not
			    // from the length of "entries".
			    String datanumString = new JSONObject(result).getString("entry_num");
			    int datanum = Integer.parseInt(datanumString);
			    JSONArray jary = new JSONObject(result).getJSONArray("entries");
			    for(int i = 0 ; i < datanum ; i++) {
					// Each entry is a positional array: 0 title, 1 date, 2 url, 3 author, 4 id, 5
					// content, 6 abstract.
					JSONArray jo2 = (JSONArray)jary.opt(i);
					News newsitem = new News();
					newsitem.settitle(jo2.get(0).toString());
					newsitem.setdate(jo2.get(1).toString());
					newsitem.seturl(jo2.get(2).toString());
					newsitem.setauthor(jo2.get(3).toString());
					newsitem.setMyID(jo2.get(4).toString());
					newsitem.setcontent(jo2.get(5).toString()); 
					newsitem.setnewsabstract(jo2.get(6).toString());
					list.add(newsitem);
			    }
			   listHash.put(tabHost.getCurrentTabTag(), list);	
			    // An empty result gives a "try later" toast, unless a connection error has already
			    // been reported.
			    if(list == null | list.size()==0 ){
		    		   if(!networkfailure) {
		    			   Toast toast = Toast.makeText(NewsMainActivity.this, getResources().getString(R.string.push_no_news_try_later), Toast.LENGTH_SHORT);
		    			   toast.show();
		    		   }
			    }
			} catch (JSONException e) {
				// On malformed JSON the tab's cached list is dropped, so a later append cannot
				// land on a partial list.
				listHash.remove(tabHost.getCurrentTabTag());
				e.printStackTrace();
			}
		}
		
	    @Override
		public void execute() {
			// The adapter is created on the newly parsed list, so this has to run after parseJSON.
			newsAdapter = new NewsAdapter(getApplicationContext(), list , listView);
			listView.setAdapter(newsAdapter);
		}

		@Override
		public void onNetworkFailure() {
		      networkfailure = true;
		      // After a failed first load the screen has nothing to show, so the dialog's only
		      // button closes the activity.
		      final CustomizedAlertDialog dialog = new CustomizedAlertDialog(NewsMainActivity.this);
		      dialog.setTitle(getResources().getString(R.string.push_connection_error_title));
		      dialog.setMessage(getResources().getString(R.string.push_connection_error));
		      dialog.setPositiveButton(getResources().getString(R.string.push_confirm), new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
		      });
		      dialog.create_2();
		      dialog.show();
		}


		@Override
		public Bundle getExtra() {
			// This callback passes no extra parameters.
			return null;
		}
		
	};

	/**
	 * Callback for loading more items: it appends parsed entries to the current tab's cached list
	 * and ends the pull-to-refresh.
	 */
	private CallbackOfNetworkOperation task2_cb = new CallbackOfNetworkOperation() {

		@Override
		public void parseJSON(String result) {
			try {
				// When the tab is the same, this fetches the object task1_cb stored, which is the
				// list the adapter already holds, so the appends show up without a new adapter.
				list = listHash.get(tabHost.getCurrentTabTag());
			    String datanumString = new JSONObject(result).getString("entry_num");
			    int datanum = Integer.parseInt(datanumString);
			    JSONArray jary = new JSONObject(result).getJSONArray("entries");
			    for(int i = 0 ; i < datanum ; i++) {
					JSONArray jo2 = (JSONArray)jary.opt(i);
					News newsitem = new News();
					newsitem.settitle(jo2.get(0).toString());
					newsitem.setdate(jo2.get(1).toString());
					newsitem.seturl(jo2.get(2).toString());
					newsitem.setauthor(jo2.get(3).toString());
					newsitem.setMyID(jo2.get(4).toString());
					newsitem.setcontent(jo2.get(5).toString());
					newsitem.setnewsabstract(jo2.get(6).toString());
					list.add(newsitem);
			    }
			   listHash.put(tabHost.getCurrentTabTag(), list);	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void execute() {
			// Only a data-changed notice is needed, because the entries were added in place to the
			// adapter's list.
			newsAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
		
		@Override
		public void onNetworkFailure() {
		      networkfailure = true;
		      // The refresh indicator is stopped even on failure, and the list already shown stays
		      // as it is.
		      mPullRefreshListView.onRefreshComplete();
		}
		
		@Override
		public Bundle getExtra() {
			return null;
		}
		
	};
	
	
}
