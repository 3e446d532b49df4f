/*
 * Shows a filtered list of shows from a server in a pull-to-refresh list and opens a page for a
 * tapped show. When the view is built, fetchData requests the list for the filter chosen by the
 * SITE_ID argument with task1_cb, whose parseJSON rebuilds the list and whose execute binds a new
 * ShowAdapter to it. Pulling up sends a request with task2_cb, which appends parsed entries to the
 * same list and notifies the adapter. The list, the adapter and the per-tag listHash cache are
 * shared fields that both callbacks and the refresh listener read and write.
 */
package com.telnovik.push.show;

import com.telnovik.configuration.URLConfigClass;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.models.Show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragment extends SherlockFragment {
	
	/**
	 * Survives view recreation while the fragment instance lives, so onCreateView must reset it
	 * before fetching.
	 */
	public List<Show> list;
	private boolean networkfailure;
	private ListView listView;
	private PullToRefreshListView mPullRefreshListView;
	private ShowAdapter showAdapter;
	/**
	 * Index into defaultmsgtype; selects the tag that decides the URL filter and the cache key.
	 */
	private int site_id;
	private HashMap<String, View> tabHash;
	private HashMap<String, ShowAdapter> adapterHash;
	/**
	 * Parsed lists keyed by tag; created anew in each onCreateView, so it holds entries only for
	 * the current view's lifetime.
	 */
	private HashMap<String, List<Show>> listHash;
	private String[] defaultmsgtype;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		View view = inflater.inflate(R.layout.push_news_fragment, container, false);
		tabHash = new HashMap<String, View>();
		adapterHash = new HashMap<String, ShowAdapter>();
		listHash = new HashMap<String, List<Show>>();
		// Must be loaded before fetchData, which indexes it with site_id to build the URL.
		defaultmsgtype = getResources().getStringArray(R.array.push_show_type);
		site_id = getArguments().getInt("SITE_ID");
		Log.v("Show_Fragment","SITE_ID" + site_id);
		adapterHash = new HashMap<String, ShowAdapter>();
		// Setup the Pull-To-Refresh list
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.message_listview);
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		listView = mPullRefreshListView.getRefreshableView();
		
		Log.v("site_id",site_id+"");
		
		// Emptying the list keeps fetchData from adding an id parameter, so a rebuilt view loads
		// from the start instead of continuing from stale entries.
		if(list != null && list.size() != 0){
			list.clear();
		}
		
			fetchData();
		
		// In "Refresh" case
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2(){
			@Override
			public void onPullDownToRefresh() {
				mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				
				// Both refresh directions build the same URL: the last loaded show's id pages past
				// what is already shown, then the tag adds a filter.
				String baseurl = "http://"+URLConfigClass.SVR_10+"/telnovik/getShows/?";
				String tag = defaultmsgtype[site_id];
				
				if (list != null && list.size() != 0){
					// Continues after the last entry; with an empty or null list the request
					// carries no id and returns the first page.
					String id = list.get(list.size() - 1).getMyID();
					baseurl = baseurl + "id=" + id + "&";
				}
				// The first literal adds no filter; the other four add a price or status
				// parameter, and any unmatched tag also adds nothing.
				if(!tag.equals("全部演出")){
					if(tag.equals("免费演出"))
						baseurl =  baseurl + "price=免费";
					else if(tag.equals("售票中"))
						baseurl =  baseurl + "status=售票中";
					else if(tag.equals("待售票"))
						baseurl =  baseurl + "status=待售票";
					else if(tag.equals("已售完"))
						baseurl =  baseurl + "status=已售完";
				}
				
				// Uses task2_cb, which appends to the current list instead of replacing it.
				new RetrieveData(getActivity()).initTopListTask2(task2_cb, baseurl);
				
				// Records the adapter under the tag; the map is not read in this class.
				adapterHash.put(defaultmsgtype[site_id], showAdapter);
				
			}

			@Override
			public void onPullUpToRefresh() {
				mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				
				String baseurl = "http://"+URLConfigClass.SVR_10+"/telnovik/getShows/?";
				String tag = defaultmsgtype[site_id];
				
				if (list != null && list.size() != 0){
					String id = list.get(list.size() - 1).getMyID();
					baseurl = baseurl + "id=" + id + "&";
				}
				if(!tag.equals("全部演出")){
					if(tag.equals("免费演出"))
						baseurl =  baseurl + "price=免费";
					else if(tag.equals("售票中"))
						baseurl =  baseurl + "status=售票中";
					else if(tag.equals("待售票"))
						baseurl =  baseurl + "status=待售票";
					else if(tag.equals("已售完"))
						baseurl =  baseurl + "status=已售完";
				}
				
				new RetrieveData(getActivity()).initTopListTask2(task2_cb, baseurl);
				
				adapterHash.put(defaultmsgtype[site_id], showAdapter);
				
			}
		});
		return view;
	}
	
	
	

	/**
	 * Handles paging responses: appends new entries to the tag's cached list, then refreshes the
	 * adapter and ends the pull animation.
	 */
	private CallbackOfNetworkOperation task2_cb = new CallbackOfNetworkOperation() {
		@Override
		public void parseJSON(String response) {
               try {
            	    // A cached list for this tag takes precedence over the field; only when
            	    // neither exists is a fresh list made.
            	    List<Show> cached = listHash.get(defaultmsgtype[site_id]);
            	    if (cached != null)
            	    	list = cached;
            	    else if (list == null)
            	    	list = new ArrayList<Show>();
            	    
            	    // The loop count comes from entry_num rather than from the array's length.
            	    String datanumString = new JSONObject(response).getString("entry_num");
            	    int datanum = Integer.parseInt(datanumString);
            	    JSONArray jsonArray = new JSONObject(response).getJSONArray("entries");
            	    
            		for (int i = 0; i < datanum; i++) {
            			
            			// Each entry is a positional array: id, date, place, title, price, status,
            			// url, image path.
            			JSONArray jsonShow = (JSONArray)jsonArray.opt(i);
            			Show show = new Show();
            			show.setMyID(jsonShow.get(0).toString());
            			show.setdate(jsonShow.get(1).toString());
            			show.setplace(jsonShow.get(2).toString());
            			// Titles pass through ToDBC so full-width letters and spaces display as
            			// ASCII.
            			show.settitle(ToDBC(jsonShow.get(3).toString()));
            			show.setprice(jsonShow.get(4).toString());
        			    show.setstatus(jsonShow.get(5).toString());
        			    show.seturl(jsonShow.get(6).toString());
        			    
        			    // Keeps only the text after "image/"; for "x/image/a.jpg" that is "a.jpg".
        			    // If the marker is absent, indexOf gives -1 and the substring starts at
        			    // index 5.
        			    int position = jsonShow.getString(7).indexOf("image/");
        			    show.setImageName(jsonShow.getString(7).substring(position+6));
            			list.add(show);
            		}
            		// Stores the grown list back so the next page is appended to it.
            		listHash.put(defaultmsgtype[site_id], list);
            		
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
		}

		@Override
		public void execute() {
			// The adapter exists only once task1_cb has bound it; before that there is nothing to
			// notify.
			if (showAdapter != null)
				showAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();           
		}
		
		@Override
		public void onNetworkFailure() {
			// Set so a later empty first load does not also show the no-shows toast.
			networkfailure = true;
			// Ends the pull animation even on failure so the list can be pulled again.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public Bundle getExtra() {
			return null;
		}

	};
	
	/**
	 * Handles the first load: replaces the list with a fresh one, caches it by tag, and builds a
	 * new adapter over it.
	 */
	private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation() {
		@Override
		public void parseJSON(String response) {
	           try {
            	    // Always a new list, so a first load never mixes with earlier entries.
            	    list=new ArrayList<Show>();
            	    
            	    String datanumString = new JSONObject(response).getString("entry_num");
            	    int datanum = Integer.parseInt(datanumString);
            	    JSONArray jsonArray = new JSONObject(response).getJSONArray("entries");
            	    
            		for (int i = 0; i < datanum; i++) {
            			
            			JSONArray jsonShow = (JSONArray)jsonArray.opt(i);
            			Show show = new Show();
            			show.setMyID(jsonShow.get(0).toString());
            			show.setdate(jsonShow.get(1).toString());
            			show.setplace(jsonShow.get(2).toString());
            			show.settitle(ToDBC(jsonShow.get(3).toString()));
            			show.setprice(jsonShow.get(4).toString());
        			    show.setstatus(jsonShow.get(5).toString());
        			    show.seturl(jsonShow.get(6).toString());
    			        
        			    int position = jsonShow.getString(7).indexOf("image/");
        			    show.setImageName(jsonShow.getString(7).substring(position+6));
        			    
            			list.add(show);
            		}
            		listHash.put(defaultmsgtype[site_id], list);
            		// The toast is shown only for a genuinely empty result, not after a network
            		// failure has already been reported.
            		if((list == null || list.size()==0) && (!networkfailure)){
            			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.push_no_show_try_later), Toast.LENGTH_SHORT);
            			toast.show();
            		}
            		
            	} catch (JSONException e) {
            		// Drops the cache for this tag on a malformed response so the next refresh
            		// does not extend a broken list.
            		listHash.remove(defaultmsgtype[site_id]);
            		e.printStackTrace();
            	}
		}

		@Override
		public void execute() {
			
			// Binds the adapter to the list parsed in parseJSON; later appends reach it through
			// notifyDataSetChanged.
			showAdapter = new ShowAdapter(
					getActivity(), list, listView);
			listView.setAdapter(showAdapter);
		}

		@Override
		public void onNetworkFailure() {
			networkfailure = true;
			// The first load failing leaves nothing to show, so the dialog's only button closes
			// the whole activity.
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
					getActivity()); 
			dialog.setTitle(getResources().getString(
					R.string.push_connection_error_title));
			dialog.setMessage(getResources().getString(
					R.string.push_connection_error));
			dialog.setPositiveButton(getResources().getString(R.string.push_confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							getActivity().finish();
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
	   * Converts full-width characters to half-width: the ideographic space U+3000 (12288) becomes
	   * a space, and U+FF01 to U+FF5E shift down by 65248 to ASCII 33 to 126, so '！' (65281)
	   * becomes '!' (33). Other characters are kept.
	   */
	  public static String ToDBC(String input) {   
		    char[] c = input.toCharArray();   
		    for (int i = 0; i < c.length; i++) {   
		    if (c[i] == 12288) {                           
		    c[i] = (char) 32;   
		    continue;   
		    }   
		    if (c[i]> 65280&& c[i]< 65375)   
		    c[i] = (char) (c[i] - 65248);   
		    }   
		    return new String(c);
	  }
	
	/**
	 * Starts the first load for this tag and installs the item click handler; called once per view
	 * creation.
	 */
	public void fetchData(){
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		
		String baseurl = "http://"+URLConfigClass.SVR_10+"/telnovik/getShows/?";
		String tag = defaultmsgtype[site_id];
		
		// Unlike refresh, this uses the first entry's id; after the clear in onCreateView the list
		// is empty and no id is sent.
		if (list != null && list.size() != 0){
			String id = list.get(0).MyID;
			baseurl = baseurl + "id=" + id + "&";
		}
		if(!tag.equals("全部演出")){
			if(tag.equals("免费演出"))
				baseurl =  baseurl + "price=免费";
			else if(tag.equals("售票中"))
				baseurl =  baseurl + "status=售票中";
			else if(tag.equals("待售票"))
				baseurl =  baseurl + "status=待售票";
			else if(tag.equals("已售完"))
				baseurl =  baseurl + "status=已售完";
		}
		
		
		// Uses task1_cb, which replaces the list rather than appending.
		new RetrieveData(getActivity()).initTopListTask(task1_cb, baseurl);
		
		listView.setAdapter(showAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View current, int position, long id) {
				
				// Position 0 is ignored; other positions are looked up in the adapter.
				if (position != 0) {
					Show show = (Show) showAdapter.getItem(position);
					if (show != null) {
						UsageStatThread.setUsageStat(getActivity(), "T_0_10_5", "1", "");
						Intent mintent = new Intent(getActivity(), SingleWebPageActivity.class);
						mintent.putExtra("site_url", show.geturl());
						mintent.putExtra("actionbar_icon_id", R.drawable.icon_iptv);
						mintent.putExtra("title", show.gettitle());
						mintent.putExtra("image", show.getImageName());
						// Date, place and status are sent pre-labelled with localized prefixes so
						// the page can show them as given.
						mintent.putExtra("date", getActivity().getResources().getString(R.string.push_show_time) + show.getdate());
						mintent.putExtra("place", getActivity().getResources().getString(R.string.push_show_place) + show.getplace());
						mintent.putExtra("status", getActivity().getResources().getString(R.string.push_show_status) + show.getstatus());
						// The opened page is told not to fetch credentials.
						mintent.putExtra("fetch_credential", false);
						startActivity(mintent);
					}
				}
			}
		});
		adapterHash.put(defaultmsgtype[site_id], showAdapter);
	}
	
}
