/*
 * Lists the news types from push_news_type except the first three, and records a usage statistic
 * when a row is tapped. The tap then swaps this fragment for a NewsFragment. It detaches itself
 * and adds the new fragment to android.R.id.content, passing SITE_ID as the row position plus
 * three. That offset maps each row back to its index in the full type arrays that NewsFragment
 * uses.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

public class NewsListFragment extends SherlockFragment {

	private Context ctx;
	private ListView listView;
	private NewsListAdapter mAdapter;
	private String[] newstypeC;
	private int site_id;
	private String[] newstypeE={"toutiao","zonghe","renwu","xiaoqing","zhaosheng","xiaoyuan","lingdao","shifan","shehui","meiti","jiaoxue","guoji","xiaoyou","zijing","gaojiao","xinxi"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.push_newslist_fragment, container, false);
		newstypeC = getResources().getStringArray(R.array.push_news_type);
		// Bundle.getInt returns 0 when SITE_ID is missing; here the value is only logged.
		site_id = getArguments().getInt("SITE_ID");
		Log.v("NewsFragment", "SITE_ID" + site_id);
		ctx=getActivity();
		listView = (ListView) v.findViewById(R.id.newslist);
		// This local array shadows the newstypeC field and builds the row labels.
		String[] newstypeC = getResources().getStringArray(R.array.push_news_type);
		// the list skips the first three news types
		String[] newstype=new String[newstypeC.length-3];
		for(int i=0;i<newstype.length;i++){
			newstype[i]=newstypeC[i+3];
		}
		mAdapter = new NewsListAdapter(getActivity(),  newstype, listView);
		listView.setAdapter(mAdapter);
		Log.v("site_id", "" + site_id);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View current,int position, long id){
				// Each of rows 0 to 12 records its own statistic key with count "1"; any other
				// position records nothing but still opens the news list.
				switch(position){
				case 0 : UsageStatThread.setUsageStat(ctx, "T_0_9_7", "1", "");break;
				case 1 : UsageStatThread.setUsageStat(ctx, "T_0_9_3", "1", "");break;
				case 2 : UsageStatThread.setUsageStat(ctx, "T_0_9_8", "1", "");break;
				case 3 : UsageStatThread.setUsageStat(ctx, "T_0_9_9", "1", "");break;
				case 4 : UsageStatThread.setUsageStat(ctx, "T_0_9_10", "1", "");break;
				case 5 : UsageStatThread.setUsageStat(ctx, "T_0_9_11", "1", "");break;
				case 6 : UsageStatThread.setUsageStat(ctx, "T_0_9_12", "1", "");break;
				case 7 : UsageStatThread.setUsageStat(ctx, "T_0_9_4", "1", "");break;
				case 8 : UsageStatThread.setUsageStat(ctx, "T_0_9_14", "1", "");break;
				case 9 : UsageStatThread.setUsageStat(ctx, "T_0_9_15", "1", "");break;
				case 10 : UsageStatThread.setUsageStat(ctx, "T_0_9_16", "1", "");break;
				case 11 : UsageStatThread.setUsageStat(ctx, "T_0_9_17", "1", "");break;
				case 12 : UsageStatThread.setUsageStat(ctx, "T_0_9_18", "1", "");break;

				}
		      	FragmentManager fragMgr=getActivity().getSupportFragmentManager();
		 		FragmentTransaction fragTran=fragMgr.beginTransaction();
		 		// Detaching keeps this fragment in the manager while its view is taken down.
		 		fragTran.detach(NewsListFragment.this);
		 		SherlockFragment mFragment = (SherlockFragment) SherlockFragment.instantiate(getActivity(), NewsFragment.class.getName());
		 		Bundle paramBundle = new Bundle();
		 		// Adding 3 undoes the skip above: row 2 gives SITE_ID 5, so NewsFragment reads
		 		// newstypeE[5] and the tag is "tab2".
		 		paramBundle.putInt("SITE_ID",position+3);
		 		mFragment.setArguments(paramBundle);

		 		fragTran.add(android.R.id.content, mFragment, "tab"+position);  
		 		// commit schedules the transaction, so the swap happens after this click handler
		 		// returns.
		 		fragTran.commit();
			}
		});
		return v;      
	}
}
