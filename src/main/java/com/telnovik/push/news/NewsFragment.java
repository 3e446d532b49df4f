/*
 * Shows a pull-to-refresh list of news items for one news type, which the SITE_ID argument selects
 * as an index into both the localized names from push_news_type and the fixed query keys in
 * newstypeE. When the view is created, fetchData requests the first page through RetrieveData with
 * task1_cb. task1_cb's parseJSON builds a fresh list, and its execute binds a new NewsAdapter to
 * that list. Each pull sends a second request that carries the last item's ID, and task2_cb
 * appends the reply to the same list. Both callbacks share list, listHash and the networkfailure
 * flag. Tapping a row opens NewsDetailActivity with the item's fields as extras.
 */
package com.telnovik.push.news;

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
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.models.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends SherlockFragment{
	/**
	 * Maps a localized type name to the adapter that was current when a request was sent, so the
	 * stored value can be null before the first page is bound.
	 */
	private HashMap<String, NewsAdapter> adapterHash;
	/**
	 * Items currently shown for this type; both callbacks write it, and the pull handlers read its
	 * last element to build the next request.
	 */
	public List<News> list;
	/**
	 * Keyed by newstypeC[site_id]; task2_cb looks up the stored list here first, so that new
	 * entries are appended to it.
	 */
	private HashMap<String, List<News>> listHash;
	private ListView listView;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Set by either onNetworkFailure; once true it stops task1_cb from showing the empty-reply
	 * toast.
	 */
	private boolean networkfailure;
	private NewsAdapter newsAdapter;
	private String[] newstypeC;
	/**
	 * Index into both newstypeC and newstypeE, so it must lie within the length of each array.
	 */
	private int site_id;
	private HashMap<String, View> tabHash;
	/**
	 * Server query values for news_type, at the same indices as newstypeC.
	 */
	private String[] newstypeE={"toutiao","zonghe","renwu","xiaoqing","zhaosheng","xiaoyuan","lingdao","shifan","shehui","meiti","jiaoxue","guoji","xiaoyou","zijing","gaojiao","xinxi"};
	// appends the next page of news to the list already loaded for this type
	private CallbackOfNetworkOperation task2_cb= new CallbackOfNetworkOperation(){
		// newsAdapter is null until task1_cb's execute has run, so this only refreshes an adapter
		// that already exists, then ends the pull animation.
		@Override
		public void execute() {
			if(newsAdapter!=null){
				newsAdapter.notifyDataSetChanged();
			}
			mPullRefreshListView.onRefreshComplete();
		}
		@Override
		public void parseJSON(String msgText) {
			JSONArray jsonArray;
			try {
				// Reusing the stored list, or else the current one, makes this reply extend what
				// is shown instead of replacing it.
				List<News> cached = listHash.get(newstypeC[site_id]);
				if(cached!=null){
					list = cached;
				}else if(list==null){
					list = new ArrayList<News>();
				}
				JSONObject jsonObject = new JSONObject(msgText);
				String datanumString = jsonObject.getString("entry_num");
				int datanum = Integer.parseInt(datanumString);
				jsonArray = new JSONObject(msgText).getJSONArray("entries");
				// entry_num caps the count: "20" with 15 entries reads 15, and "5" with 15 entries
				// reads 5; a non-numeric entry_num makes parseInt throw NumberFormatException.
				int count = Math.min(datanum, jsonArray.length());
				for(int i=0;i<count;i++){
					// Each entry is a positional array of title, date, url, author, ID, content
					// and abstract; a shorter array throws JSONException and stops the loop, but
					// items already added stay in list.
					JSONArray jsonNews = jsonArray.getJSONArray(i);
					News newsTmp= new News();
					newsTmp.settitle(jsonNews.get(0).toString());
					newsTmp.setdate(jsonNews.get(1).toString());
					newsTmp.seturl(jsonNews.get(2).toString());
					newsTmp.setauthor(jsonNews.get(3).toString());
					newsTmp.setMyID(jsonNews.get(4).toString());
					newsTmp.setcontent(jsonNews.get(5).toString());
					newsTmp.setnewsabstract(jsonNews.get(6).toString());
					list.add(newsTmp);
				}
				listHash.put(newstypeC[site_id], list);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNetworkFailure() {
			// list is left unchanged, so the items already shown remain.
			networkfailure = true;
			mPullRefreshListView.onRefreshComplete();

		}
		@Override
		public Bundle getExtra() {
			return null;
		}
	};
	// loads the first page of news for this type
	private CallbackOfNetworkOperation task1_cb= new CallbackOfNetworkOperation(){
		@Override
		public void execute() {
			// The adapter wraps list itself, so the appends in task2_cb show up after
			// notifyDataSetChanged.
			newsAdapter = new NewsAdapter(getActivity(),list,listView);
			listView.setAdapter(newsAdapter);
		}
		@Override
		public void parseJSON(String msgText) {
			JSONArray jsonArray;
			try {
				// A new list here drops any items loaded earlier for this type.
				list = new ArrayList<News>();
				JSONObject jsonObject = new JSONObject(msgText);
				String datanumString = jsonObject.getString("entry_num");
				int datanum = Integer.parseInt(datanumString);
				jsonArray = new JSONObject(msgText).getJSONArray("entries");
				int count = Math.min(datanum, jsonArray.length());
				for(int i=0;i<count;i++){
					JSONArray jsonNews = jsonArray.getJSONArray(i);
					News newsTmp= new News();
					newsTmp.settitle(jsonNews.get(0).toString());
					newsTmp.setdate(jsonNews.get(1).toString());
					newsTmp.seturl(jsonNews.get(2).toString());
					newsTmp.setauthor(jsonNews.get(3).toString());
					newsTmp.setMyID(jsonNews.get(4).toString());
					newsTmp.setcontent(jsonNews.get(5).toString());
					newsTmp.setnewsabstract(jsonNews.get(6).toString());
					list.add(newsTmp);
				}
				listHash.put(newstypeC[site_id], list);
				// An empty reply shows a "try later" toast unless a network failure was already
				// seen or the fragment has left its activity.
				if(list==null||list.size()==0){
					if(!networkfailure&&getActivity()!=null){
						Toast toast=Toast.makeText(getActivity(), 
								getResources().getString(R.string.push_no_news_try_later), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			} catch (JSONException e) {
				// Removing the entry keeps task2_cb from reusing a list built from a malformed
				// reply.
				listHash.remove(newstypeC[site_id]);
				e.printStackTrace();
			}
		}

		@Override
		public void onNetworkFailure() {
			networkfailure = true;
			// With no host activity there is no context for the dialog, so only the flag is
			// recorded.
			if(getActivity()==null) return;
			
			final CustomizedAlertDialog dialog= new CustomizedAlertDialog(getActivity());
			dialog.setTitle(getResources().getString(R.string.push_connection_error_title));
			dialog.setMessage(getResources().getString(R.string.push_connection_error));
			dialog.setPositiveButton(getResources().getString(R.string.push_confirm), new View.OnClickListener() {
				public void onClick(View v){
					dialog.dismiss();
					// Confirming the error closes the whole host activity, not just this fragment.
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
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.push_news_fragment, container, false);
		tabHash = new HashMap<String, View>();
		adapterHash = new HashMap<String, NewsAdapter>();
		listHash= new HashMap<String, List<News>>();
		newstypeC = getResources().getStringArray(R.array.push_news_type);
		// Bundle.getInt returns 0 when SITE_ID is missing, which selects the first type.
		site_id = getArguments().getInt("SITE_ID");
		Log.v("NewsFragment", "SITE_ID" + site_id);
		adapterHash = new HashMap<String, NewsAdapter>();
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.message_listview);
		mPullRefreshListView.setShowIndicator(false);
        // In this mode only pulling up at the end of the list fires the listener, which calls
        // onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		listView = mPullRefreshListView.getRefreshableView();
		Log.v("site_id", "" + site_id);
		// The fragment object can outlive its view, so items left from an earlier view are cleared
		// before the reload.
		if(list!=null&&list.size()!=0){
			list.clear();
		}
		fetchData();
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh() {
				mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
				String baseurl= "http://"+URLConfigClass.SVR_10+"/telnovik/getNews/?";
				baseurl+="news_type="+newstypeE[site_id];
				// The last item's ID goes out as guid; with site_id 3 and items loaded, the query
				// ends "news_type=xiaoqing&guid=" plus that ID. With no items it matches the
				// first-page request.
				if(list!=null&&list.size()!=0){
					String id= list.get(list.size()-1).getMyID();
					baseurl+="&guid="+id;
				}
				new RetrieveData(getActivity()).initTopListTask2(task2_cb, baseurl);
				adapterHash.put(newstypeC[site_id], newsAdapter); 
			}

			@Override
			public void onPullUpToRefresh() {
				mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
				String baseurl= "http://"+URLConfigClass.SVR_10+"/telnovik/getNews/?";
				baseurl+="news_type="+newstypeE[site_id];
				// Builds the same request as onPullDownToRefresh.
				if(list!=null&&list.size()!=0){
					String id= list.get(list.size()-1).getMyID();
					baseurl+="&guid="+id;
				}
				new RetrieveData(getActivity()).initTopListTask2(task2_cb, baseurl);
				adapterHash.put(newstypeC[site_id], newsAdapter); 

			}

		});
        return v;      
	}
	/**
	 * Requests the first page and wires row taps; until task1_cb's execute runs, newsAdapter may
	 * still be null, so the list starts empty.
	 */
	public void fetchData(){
		mPullRefreshListView.setShowIndicator(false);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		String baseurl= "http://"+URLConfigClass.SVR_10+"/telnovik/getNews/?";
		baseurl+="news_type="+newstypeE[site_id];
		new RetrieveData(getActivity()).initTopListTask(task1_cb, baseurl);
		listView.setAdapter(newsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View current,int position, long id){
				// Position 0 opens nothing; every other position is looked up in newsAdapter by
				// the same index.
				if(position!=0){
					News n = (News)newsAdapter.getItem(position);
					if(n!=null){
						Intent intent=new Intent(getActivity(),NewsDetailActivity.class);
						intent.putExtra("NEWS_ID", n.getMyID());
						intent.putExtra("NEWS_TITLE", n.gettitle());
						intent.putExtra("NEWS_DATE", n.getdate());
						intent.putExtra("NEWS_AUTHOR", n.getauthor());
						intent.putExtra("NEWS_CONTENT", n.getcontent());
						intent.putExtra("NEWS_URI", n.geturl());
						// NEWS_TYPE carries the localized type name, not the query key.
						intent.putExtra("NEWS_TYPE", newstypeC[site_id]);
						intent.putExtra("NEWS_FROM", "NewsMainActivity");
						intent.putExtra("NEWS_ABSTRACT", n.getnewsabstract());
						startActivity(intent);  
					}
				}
			}
		});
		adapterHash.put(newstypeC[site_id], newsAdapter); 
	}
}
