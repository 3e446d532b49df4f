/*
 * Shows news in tabs, one per subscribed category, with every tab sharing a single pull-to-refresh
 * list view whose adapter is swapped as tabs change. Tabs come from the SUBSCRIPTION preference or
 * from a default array. The TabHost asks this activity for each tab's content, which starts a
 * first-page fetch, and pulling the list fetches the next page after the last loaded item's guid.
 * Each fetch queues its tab name in requestTabs, and the two callbacks read the head of that queue
 * to file the reply in listHash under the right tab. After each reply the list field is reset to
 * the current tab's cached list, because the refresh handlers take their paging guid from it.
 */
package com.telnovik.push.news;

import com.telnovik.configuration.URLConfigClass;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.logutil.Log;
import com.telnovik.push.models.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsMainActivityOld extends TabActivity implements TabHost.TabContentFactory{

	public static final String TAG = NewsMainActivity.class.getSimpleName();// Activity name
	public static final int START_ALBUM_MODE_REQ_CODE = 12;
	public List<News> list;
	/**
	 * Static so it can be handed to RetrieveData; onDestroy clears it only while it still points
	 * at the instance being destroyed.
	 */
	public static Context ctx;
	private TabHost tabHost;
	public static Handler myhandler= new Handler(); 
	private ListView listView;
	private NewsAdapter newsAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private HashMap<String,View> tabHash;
	private HashMap<View,String> tabHashReverse;
	private HashMap<String,View> tabTitleHash;
	private HashMap<String, NewsAdapter> adapterHash;
	/**
	 * Cached items per tab name; a missing entry means the tab has not loaded yet or its first
	 * page failed to parse.
	 */
	private HashMap<String, List<News>> listHash;
	/**
	 * Marks tabs whose content the TabHost has already requested through createTabContent.
	 */
	private HashMap<String, Boolean> tagHash;
	// The tab of each request not yet answered, oldest first. Replies come back in the order the
	// requests were made, since the fetches run one after another.
	private LinkedList<String> requestTabs;

	/**
	 * Display names loaded from resources, matched by index against newstypeE to build the
	 * news_type parameter.
	 */
	private String[] newstypeC;
	/**
	 * Request codes parallel to newstypeC by index; the last entry is the fallback for a tab name
	 * that matches no display name.
	 */
	private String[] newstypeE = {
	        "toutiao",
	        "zonghe",
			"renwu",
			"xiaoqing",
			"zhaosheng",
			"xiaoyuan",
			"lingdao",
			"shifan",
			"shehui",
			"meiti",
			"jiaoxue",
			"guoji",
			"xiaoyou",
			"zijing",
			"gaojiao",
			"xinxi",
			};
	private SharedPreferences sharedPrefs;              
	SharedPreferences.Editor sharedPrefEditor; 
	private SharedPreferences mSharedPref = null;
	private View subscribeImageView = null;
	/**
	 * Set by either callback's network-failure path so the "no news" toast is not shown on top of
	 * the error; cleared again in onResume.
	 */
	private boolean networkfailure;
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctx = this;
			networkfailure = false;
			setContentView(R.layout.push_news_tabhost);
			newstypeC = getResources().getStringArray(R.array.push_news_type);
			sharedPrefs = getSharedPreferences("com.telnovik.push_preferences", Context.MODE_PRIVATE);
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_listview);
			mPullRefreshListView.setShowIndicator(false);
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
			listView = mPullRefreshListView.getRefreshableView();	
			
			tabHost = getTabHost();
			tabHash = new HashMap<String,View>();
			tabHashReverse = new HashMap<View,String>();
			tabTitleHash = new HashMap<String, View>();
			adapterHash = new HashMap<String, NewsAdapter>();
			listHash = new HashMap<String, List<News>>();
			tagHash = new HashMap<String, Boolean>();
			requestTabs = new LinkedList<String>();
			
			mSharedPref = getSharedPreferences("SUBSCRIPTION", MODE_PRIVATE);
			sharedPrefEditor = mSharedPref.edit();

			// The subscription is stored as tab names joined by '*', and an empty value means the
			// default categories are used.
			String messagetype = mSharedPref.getString("subscription", ""); 
			String[] defaultmsgtype = getResources().getStringArray(R.array.push_news_default);

			if (!messagetype.equalsIgnoreCase("")){
				// The '*' is escaped because split takes a regex; "A**B" gives "A", "", "B", and
				// the empty piece adds no tab.
				String[] renewedmsgtype = messagetype.split("\\*");					
				for (int i=0;i<renewedmsgtype.length;i++){
					if(!renewedmsgtype[i].equalsIgnoreCase("")){
						String tag = renewedmsgtype[i];						
						LinearLayout tabLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.push_messagelist_tab_layout, null);
						((TextView)(tabLayout.findViewById(R.id.messagelist_tab_text))).setText(tag);
						// Passing this as the content factory makes the TabHost call
						// createTabContent for the tab, which starts its first fetch.
						TabHost.TabSpec mTabSpec = tabHost.newTabSpec(tag).setIndicator(tabLayout).setContent(this);
						tabHost.addTab(mTabSpec);
						tabTitleHash.put(tag, tabLayout);
					}
				}
			    tabHost.setCurrentTabByTag(renewedmsgtype[0]);	
			}
			else{
				for (int i=0;i<defaultmsgtype.length;i++){
					if(!defaultmsgtype[i].equalsIgnoreCase("")){
						String tag = defaultmsgtype[i];
						LinearLayout tabLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.push_messagelist_tab_layout, null);
						((TextView)(tabLayout.findViewById(R.id.messagelist_tab_text))).setText(tag);
						TabHost.TabSpec mTabSpec = tabHost.newTabSpec(tag).setIndicator(tabLayout).setContent(this);
						tabHost.addTab(mTabSpec);
						tabTitleHash.put(tag, tabLayout);
					}
				}
				tabHost.setCurrentTabByTag(defaultmsgtype[0]);
			}
			//create listeners
			//OnTabChangeListener
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// With no cached list, a tab whose content was already created (for example
					// after a failed parse) is fetched again, while a never-created tab is left
					// for the TabHost to build; otherwise the cached list is shown at once.
					if (listHash.get(tabId) == null){
						if (tagHash.get(tabId) != null){
							createTabContent(tabId);
						}
					}
					else{
						list = listHash.get(tabId);
						// A fresh adapter over the cached list, so later in-place appends from
						// task2_cb show up through notifyDataSetChanged.
						newsAdapter = new NewsAdapter(getApplicationContext(), listHash.get(tabId), listView);
						listView.setAdapter(newsAdapter);
					}
				}
			});
			// OnRefreshListener
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
				@Override
				public void onPullDownToRefresh() {
					  mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
							  System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
								));
					 	String tabId =tabHost.getCurrentTabTag();
						String url = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getNews/?";
						int i;
						// Example: if the tab name equals newstypeC[2], the URL gains
						// "news_type=renwu"; if no name matches, i ends equal to newstypeC.length
						// and the last code is used.
						for(i=0;i<newstypeC.length;i++){
							if (tabId.equals(newstypeC[i])){
								url+="news_type="+newstypeE[i];
								break;
							}
						}
						if (i>=newstypeC.length){//default situation
							url+="news_type="+newstypeE[newstypeE.length - 1];
						}
						// The guid of the last loaded item is the paging cursor, so a list of 20
						// items sends the id of item 19; an empty or null list asks for the first
						// page.
						if (list!=null && list.size()!=0){
							String guid = list.get(list.size()-1).getMyID();
							url += "&guid="+guid;
						}
	            		RetrieveData tasktoget = new RetrieveData(ctx);
	            		// Queued before the request starts so the reply finds its tab at the head
	            		// of requestTabs.
	            		requestTabs.add(tabId);
	                	tasktoget.initTopListTask2(task2_cb, url);
	                	 
	                	adapterHash.put(tabId, newsAdapter);
				}
				@Override
				public void onPullUpToRefresh() {
					  mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
							  System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
								));
				 	// Builds the same request as a pull-down: the tab's news type plus the last
				 	// item's guid, answered by task2_cb.
				 	String tabId =tabHost.getCurrentTabTag();
					String url = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getNews/?";
					int i;
					for(i=0;i<newstypeC.length;i++){
						if (tabId.equals(newstypeC[i])){
							url+="news_type="+newstypeE[i];
							break;
						}
					}
					if (i>=newstypeC.length){//default situation
						url+="news_type="+newstypeE[newstypeE.length - 1];
					}
					if (list!=null && list.size()!=0){
						String guid = list.get(list.size()-1).getMyID();
						url += "&guid="+guid;
					}
            		RetrieveData tasktoget = new RetrieveData(ctx);
            		requestTabs.add(tabId);
                	tasktoget.initTopListTask2(task2_cb, url);
                	adapterHash.put(tabId, newsAdapter);
				}
			});
			
			//subscribe
			subscribeImageView = findViewById(R.id.subscribe);
			subscribeImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NewsMainActivityOld.this,SubscribeActivity.class);
					startActivity(intent);
				}
			});
	}
	protected void onDestroy() {
		// A newer instance may already have replaced ctx, and it must not be cleared from under
		// it.
		if (ctx == this) {
			ctx = null;
		}
		super.onDestroy();
	}
	protected void onStart() {
		super.onStart();
	}
	protected void onRestart() {
		Log.i(TAG, "onRestart() called");
		super.onRestart();
	}
	protected void onPause() {
		Log.i(TAG, "onPause() called");
		super.onPause();
	}
	protected void onResume() {
		Log.i(TAG, "onResume() called");
		networkfailure = false;
		super.onResume();
	}

	
	@Override
	public View createTabContent(String tabId) {
		// Recorded so onTabChanged knows this tab's content exists and can refetch it if its list
		// goes missing.
		tagHash.put(tabId, true);
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	
		// Same mapping as the refresh handlers, but with no guid, so the server returns the first
		// page.
		String url = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getNews/?";
		int i;
		for(i=0;i<newstypeC.length;i++){
			if (tabId.equals(newstypeC[i])){
				url+="news_type="+newstypeE[i];
				break;
			}
		}
		if (i>=newstypeC.length){
			url+="news_type="+newstypeE[newstypeE.length - 1];
		}

		RetrieveData tasktoget = new RetrieveData(ctx);
		requestTabs.add(tabId);
		// The reply goes to task1_cb, which replaces the tab's cached list instead of appending to
		// it.
		tasktoget.initTopListTask(task1_cb, url);
		// Until the reply arrives, the view keeps whatever adapter newsAdapter held, which may
		// belong to another tab.
		listView.setAdapter(newsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View current,
					int position, long id) {
				// Position 0 is skipped and is not treated as a news item.
				if (position!=0){
					// Reads the current newsAdapter at click time, so it follows whichever tab's
					// adapter is shown.
					News item = (News)newsAdapter.getItem(position);
					if (item == null) return;
					Intent intent = new Intent(NewsMainActivityOld.this, NewsDetailActivity.class);
					intent.putExtra("NEWS_TITLE", item.gettitle());
					intent.putExtra("NEWS_DATE", item.getdate());
					intent.putExtra("NEWS_AUTHOR", item.getauthor());
					intent.putExtra("NEWS_CONTENT", item.getcontent());
					intent.putExtra("NEWS_URI", item.geturl());
					intent.putExtra("NEWS_TYPE", tabId);
					intent.putExtra("NEWS_FROM", "NewsMainActivity");
					startActivity(intent);
				}
			}

		});
		adapterHash.put(tabId, newsAdapter);
		// Every tab receives the same list view; only its adapter differs per tab.
		return listView;
	}
	/**
	 * Loads the first page for a tab. It rebuilds the shared list from scratch and stores it in
	 * listHash under the tab that made the request; it is shown only if that tab is still current.
	 */
	private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation (){
	
		@Override
		public void parseJSON(String response) {
			JSONArray jsonArray;
			JSONArray singleMessage;
			try {
				// A new list is built each time, so a first-page reply discards any pages appended
				// earlier for that tab.
				list = new ArrayList<News>();
				// entry_num gives how many entries to read; each entry is an array of seven fields
				// read by position: title, date, url, author, id, content and abstract.
				String datanumString = new JSONObject(response).getString("entry_num");
				int datanum = Integer.parseInt(datanumString);
				jsonArray = new JSONObject(response).getJSONArray("entries");
			
				for (int i=0;i<datanum;i++){
					singleMessage = (JSONArray)jsonArray.opt(i);
					News news = new News();
					news.settitle(singleMessage.get(0).toString());
					news.setdate(singleMessage.get(1).toString());
					news.seturl(singleMessage.get(2).toString());
					news.setauthor(singleMessage.get(3).toString());
					news.setMyID(singleMessage.get(4).toString());
					news.setcontent(singleMessage.get(5).toString());
					news.setnewsabstract(singleMessage.get(6).toString());
					
		        	list.add(news);
				}
				// peek, not poll, leaves the head entry naming this reply's tab in place; execute
				// removes it.
				listHash.put(requestTabs.peek(), list);
				// An empty first page shows a toast unless a network failure was already reported.
				if (list==null || list.size() ==0){
					if (!networkfailure){
						Toast toast = Toast.makeText(NewsMainActivityOld.this, getResources().getString(R.string.push_no_news_try_later), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			} catch (JSONException e) {
				// Dropping the entry makes the next switch to this tab refetch it through
				// onTabChanged.
				listHash.remove(requestTabs.peek());
				e.printStackTrace();
			}	
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

		@Override
		public void execute() {
			// A reply for a tab left meanwhile stays in listHash; the shown tab keeps its own list.
			if (!requestTabs.poll().equals(tabHost.getCurrentTabTag())) {
				// parseJSON overwrote the list field, so it is pointed back at the shown tab's
				// list to keep the paging guid correct.
				list = listHash.get(tabHost.getCurrentTabTag());
				return;
			}
			newsAdapter = new NewsAdapter(getApplicationContext(), list, listView);
			listView.setAdapter(newsAdapter);
		}

		@Override
		public void onNetworkFailure() {
			networkfailure = true;
			// Still removes this request's queue entry so later replies stay matched to their
			// tabs.
			requestTabs.poll();
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(NewsMainActivityOld.this);
			dialog.setTitle(getResources().getString(R.string.push_connection_error_title));
			dialog.setMessage(getResources().getString(R.string.push_connection_error));
			dialog.setNeutralButton(getResources().getString(R.string.push_confirm),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Confirming the error closes the activity.
							finish();
						}
			});
			dialog.create_2();
			dialog.show();
		}
	};
	/**
	 * Appends the next page to the requesting tab's cached list in place. The adapter already holds
	 * that list, so execute only needs notifyDataSetChanged.
	 */
	private CallbackOfNetworkOperation task2_cb = new CallbackOfNetworkOperation (){
		
		@Override
		public void parseJSON(String response) {
			JSONArray jsonArray;
			JSONArray singleMessage;
			try {
				// If the requesting tab has no cached list, this page is dropped and the pending or
				// next first-page load fills the tab.
				list = listHash.get(requestTabs.peek());
				if (list == null) {
					return;
				}
				String datanumString = new JSONObject(response).getString("entry_num");
				int datanum = Integer.parseInt(datanumString);
				jsonArray = new JSONObject(response).getJSONArray("entries");
			
				for (int i=0;i<datanum;i++){
					singleMessage = (JSONArray)jsonArray.opt(i);
					News news = new News();
					news.settitle(singleMessage.get(0).toString());
					news.setdate(singleMessage.get(1).toString());
					news.seturl(singleMessage.get(2).toString());
					news.setauthor(singleMessage.get(3).toString());
					news.setMyID(singleMessage.get(4).toString());
					news.setcontent(singleMessage.get(5).toString());
					news.setnewsabstract(singleMessage.get(6).toString());
					
		        	list.add(news);
				}
				// Stores the same list object again; the in-place appends already changed the
				// cached list.
				listHash.put(requestTabs.peek(), list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

		@Override
		public void execute() {
			// Removes this reply's queue entry, then repoints the list field at the shown tab so
			// the next guid comes from it.
			requestTabs.poll();
			list = listHash.get(tabHost.getCurrentTabTag());
			// Only refreshes the current adapter; pages appended for a tab that is not shown
			// appear when that tab is selected and gets a new adapter.
			newsAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onNetworkFailure() {
			networkfailure = true;
			// Keeps the queue aligned and ends the refresh spinner, but unlike task1_cb shows no
			// dialog.
			requestTabs.poll();
			mPullRefreshListView.onRefreshComplete();
		}
		
	};
}
