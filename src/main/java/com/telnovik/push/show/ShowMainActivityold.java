/*
 * Shows a tabbed list of shows fetched from the platform server. There is one tab per non-empty
 * entry of the push_show_type string array, and all tabs share one pull-to-refresh list view.
 * Building each tab's content starts an initial fetch, and its callback task1_cb replaces the
 * shown list and stores it in listHash under the current tab tag. Pull gestures fetch more entries
 * through task2_cb, passing the id of the first or last shown item. Switching tabs rebinds the
 * list view to a new adapter over that tab's stored list, and the field list always holds the
 * shows of whichever tab was last loaded or selected.
 */
package com.telnovik.push.show;

import com.telnovik.configuration.URLConfigClass;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.telnovik.push.models.Show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMainActivityold extends TabActivity implements TabHost.TabContentFactory {
	private ShowAdapter showAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private SharedPreferences mSharedPref = null;
	SharedPreferences.Editor sharedPrefEditor;
	/**
	 * Set in onCreate and passed to RetrieveData. onDestroy clears it only while it still points
	 * to that same instance, so a newer instance's value is not wiped.
	 */
	public static Context ctx;
	/**
	 * Reassigned by tab changes and by both callbacks. The pull handlers read its first or last
	 * item to build the paging id.
	 */
	public List<Show> list ;
	private ListView listView;
	/**
	 * Set by either callback's onNetworkFailure and reset in onCreate and onResume. While it is
	 * true, task1_cb skips the empty-result toast.
	 */
	private boolean networkfailure;
	public static final String TAG = ShowMainActivityold.class.getSimpleName();
	public static final int START_ALBUM_MODE_REQ_CODE = 12;
	private TabHost tabHost;
	private HashMap<String, View> tabHash, tabTitleHash;
	private HashMap<View, String> tabHashReverse;
	private HashMap<String, ShowAdapter> adapterHash;
	/**
	 * Per-tab data keyed by tab tag. Both callbacks write into it, and onTabChanged reads from it.
	 */
	private HashMap<String, List<Show>> listHash;
	private SharedPreferences sharedPrefs;
	public static Handler myhandler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(
				android.view.Window.FEATURE_NO_TITLE);
		ctx = this;
		networkfailure = false;
		setContentView(R.layout.push_show_tabhost);
		sharedPrefs = this.getSharedPreferences(
				"com.telnovik.push_preferences", MODE_PRIVATE);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_listview);
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		listView = mPullRefreshListView.getRefreshableView();
		tabHost = getTabHost();//tab
		tabHash = new HashMap<String, View>();
		tabHashReverse = new HashMap<View, String>();
		tabTitleHash = new HashMap<String, View>();
		adapterHash = new HashMap<String, ShowAdapter>();
		listHash = new HashMap<String, List<Show>>();
		mSharedPref = getSharedPreferences("SUBSCRIPTION", MODE_PRIVATE);
		sharedPrefEditor = mSharedPref.edit();
		String[] defaultmsgtype = this.getResources().getStringArray(
				R.array.push_show_type);//原消息类型
		// Each non-empty entry becomes a tab whose tag and label are the same string.
		// setContent(this) makes createTabContent supply each tab's view.
		for (int i = 0; i < defaultmsgtype.length; i++) {//遍历各分类
			if (!defaultmsgtype[i].equalsIgnoreCase("")) {
				String tag = defaultmsgtype[i];//原消息类型	
				LinearLayout tabLayout = (LinearLayout) LayoutInflater
						.from(getApplicationContext()).inflate(
								R.layout.push_messagelist_tab_layout, null);
				((TextView) tabLayout.findViewById(R.id.messagelist_tab_text))
						.setText(tag);
				TabHost.TabSpec mTabSpec = tabHost.newTabSpec(tag).setIndicator(
						tabLayout).setContent(this);
				tabHost.addTab(mTabSpec);//添加分类页面
        tabTitleHash.put(tag, tabLayout);
			}
		}
		tabHost.setCurrentTabByTag(defaultmsgtype[0]);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// list is assigned even when nothing is stored for the tab yet, so it can become
				// null. The adapter is rebuilt only when stored data exists.
				list = listHash.get(tabId);
				if (listHash.get(tabId) != null) {
					showAdapter = new ShowAdapter(
							getApplicationContext(), listHash.get(tabId),
							listView);
					listView.setAdapter(showAdapter);
				}
			}
		});
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			
					@Override
					public void onPullDownToRefresh() {
						mPullRefreshListView.setLastUpdatedLabel(DateUtils
								.formatDateTime(getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL));
						//要更新最新
						String baseurl = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getShows/?";

						String tag=tabHost.getCurrentTabTag();
						String id;
						// With no shown items no id parameter is added, so the filter follows the
						// "?" directly. With a first item of id 42 on a filter tab, the query
						// becomes "?id=42&" plus that tab's price or status filter.
						if(list==null || list.size()==0){

						}
						else{
							id = (list.get(0)).MyID;
							baseurl  +="id="+id+"&";
						}
						if (tag.equals("全部演出")) {

						}

						else if (tag.equals("免费演出")) {
							baseurl  +="price=免费";

						}

						else if (tag.equals("售票中")) {
							baseurl  +="status=售票中";

						}

						else if (tag.equals("待售票")) {
							baseurl  +="status=待售票";

						}

						else if (tag.equals("已售完")) {
							baseurl  +="status=已售完";

						}

						// task2_cb appends the returned entries to the current tab's stored list
						// instead of replacing it.
						new RetrieveData(ctx).initTopListTask2(task2_cb, baseurl);
					}

					@Override
					public void onPullUpToRefresh() {
						mPullRefreshListView.setLastUpdatedLabel(DateUtils
								.formatDateTime(getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL));
						//要更新最新
						String baseurl = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getShows/?";
						String id;
						String tag=tabHost.getCurrentTabTag();

						if(list==null || list.size()==0){

						}
						else{
							// Pull-up sends the last item's id, while pull-down sends the first
							// item's id.
							id = (list.get(list.size()-1)).getMyID();
							baseurl +="id="+id+"&";

						}
						if (tag.equals("全部演出")) {

						}

						else if (tag.equals("免费演出")) {
							baseurl +="price=免费";

						}

						else if (tag.equals("售票中")) {
							baseurl +="status=售票中";

						}

						else if (tag.equals("待售票")) {
							baseurl +="status=待售票";

						}

						else if (tag.equals("已售完")) {
							baseurl +="status=已售完";

						}
						new RetrieveData(ctx).initTopListTask2(task2_cb, baseurl);
					}

				});
	}
	/**
	 * Handles the initial load for a tab: parseJSON builds a fresh list, then execute binds a new
	 * adapter over it.
	 */
	private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation() {
		@Override
		public void execute() {
			showAdapter = new ShowAdapter(getApplicationContext(),list ,listView);
	    	listView.setAdapter(showAdapter);
		}

		@Override
		public void parseJSON(String jsontext) {
			try {
				// A fresh list replaces whatever tab data was displayed before.
				list = new ArrayList<Show>();
				String datanumString = new JSONObject(jsontext).getString("entry_num");
				// entry_num is read as a string and parsed. The loop uses it as the number of
				// entries to read.
				int datanum=Integer.parseInt(datanumString);
				JSONArray jsonArray = new JSONObject(jsontext).getJSONArray("entries");

				for(int i=0;i<datanum;i++){
					// Each entry is a positional JSON array: id, date, place, title, price, status
					// and url, at indexes 0 to 6.
					JSONArray jsonShow = (JSONArray) jsonArray.opt(i);
					Show show = new Show();
					show.setMyID(jsonShow.get(0).toString());
					show.setdate(jsonShow.get(1).toString());
					show.setplace(jsonShow.get(2).toString());
					show.settitle(jsonShow.get(3).toString());
					show.setprice(jsonShow.get(4).toString());
					show.setstatus(jsonShow.get(5).toString());
					show.seturl(jsonShow.get(6).toString());
					list.add(show);
				}
				// The list is stored under the tab that is current when the response is parsed. If
				// parsing throws first, list keeps the partial entries and listHash is not
				// updated.
				listHash.put(tabHost.getCurrentTabTag(), list);
				// list was just created here, so only the empty case can trigger the toast.
				if ((list == null || list.size() == 0) && !networkfailure) {
					Toast toast = Toast.makeText(ShowMainActivityold.this,
							ShowMainActivityold.this.getResources().getString(
							R.string.push_no_show_try_later),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void onNetworkFailure() {
			networkfailure = true;
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
					ShowMainActivityold.this);
			dialog.setTitle(ShowMainActivityold.this.getResources().getString(
					R.string.push_connection_error_title));
			dialog.setMessage(ShowMainActivityold.this.getResources().getString(
					R.string.push_connection_error));
			dialog.setPositiveButton(
					ShowMainActivityold.this.getResources().getString(
							R.string.push_confirm),
					new android.view.View.OnClickListener() {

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
			return null;
		}
	};
	/**
	 * Handles paging: parseJSON appends to the stored list, then execute refreshes the existing
	 * adapter and ends the refresh animation.
	 */
	private CallbackOfNetworkOperation task2_cb = new CallbackOfNetworkOperation() {
		@Override
		public void execute() {
			showAdapter.notifyDataSetChanged();
	    	mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void parseJSON(String jsontext) {
			try {
				String datanumString = new JSONObject(jsontext).getString("entry_num");
				int datanum=Integer.parseInt(datanumString);
				JSONArray jsonArray = new JSONObject(jsontext).getJSONArray("entries");
				// Starts from the current tab's stored list, or a new one if none exists. Entries
				// are appended without any duplicate check.
				list = listHash.get(tabHost.getCurrentTabTag());
				if (list == null) {
					list = new ArrayList<Show>();
				}
				for(int i=0;i<datanum;i++){
					JSONArray jsonShow = (JSONArray) jsonArray.opt(i);
					Show show = new Show();
					show.setMyID(jsonShow.get(0).toString());
					show.setdate(jsonShow.get(1).toString());
					show.setplace(jsonShow.get(2).toString());
					show.settitle(jsonShow.get(3).toString());
					show.setprice(jsonShow.get(4).toString());
					show.setstatus(jsonShow.get(5).toString());
					show.seturl(jsonShow.get(6).toString());
					list.add(show);
				}
				listHash.put(tabHost.getCurrentTabTag(), list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void onNetworkFailure() {
			networkfailure = true;
			// Unlike the initial load, a paging failure only stops the refresh indicator.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public Bundle getExtra() {
			return null;
		}
	};

	@Override
	protected void onDestroy() {
		if (ctx == this) {
			ctx = null;
		}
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
		// Resetting the flag lets the empty-result toast appear again after an earlier failure.
		networkfailure = false;
		super.onResume();
	}

	/**
	 * The TabHost calls this once per tab. It starts that tab's initial fetch and returns the same
	 * shared listView for every tab. A "?" is added only for filter tabs, so the all-shows tab
	 * requests the bare getShows/ path.
	 */
	@Override
	public View createTabContent(String tag) {
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView
				.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		String baseurl = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getShows/";

		if (tag.equals("全部演出")) {

		}
		
		else if (tag.equals("免费演出")) {
			baseurl +="?"+"price=免费";

		}

		else if (tag.equals("售票中")) {
			baseurl +="?"+"status=售票中";

		}

		else if (tag.equals("待售票")) {
			baseurl +="?"+"status=待售票";

		}

		else if (tag.equals("已售完")) {
			baseurl +="?"+"status=已售完";

		}
		new RetrieveData(ctx).initTopListTask(task1_cb, baseurl);

		new AlertDialog.Builder(this);
		
		// Whatever adapter is current at this moment is bound here and recorded in adapterHash for
		// this tag.
		listView.setAdapter(showAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Position 0 never opens a page. Other positions look up the Show through the
				// adapter and open its url in SingleWebPageActivity.
				if (position != 0) {
					Show show = (Show) showAdapter.getItem(position);
					if (show != null) {
						Intent mintent = new Intent(ShowMainActivityold.this,
								SingleWebPageActivity.class);
						// These extra keys match the ones SingleWebPageActivity reads: site_url,
						// actionbar_icon_id and fetch_credential.
						mintent.putExtra("site_url", show.geturl());
						mintent.putExtra("actionbar_icon_id",
								R.drawable.icon_iptv);
						mintent.putExtra("fetch_credential",
								false);
						startActivity(mintent);
					}
				}
			}
		});
		adapterHash.put(tag, showAdapter);
		return listView;
	}
}
