/*
 * Adapter that shows an array of strings, one per row, each in the newstype TextView of the
 * push_newslist layout.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.push.logutil.Log;

public class NewsListAdapter extends BaseAdapter {
	public static final String TAG = NewsListAdapter.class.getSimpleName();
	
    private String[] newslist = null;
    private Context mContext;
    private ListView listView;
    
    public NewsListAdapter(Context context, String[] values, ListView list) {
    	// The array is kept as given, and getCount reads its length on every call.
    	newslist = values;
        mContext = context;
        listView = list;
        Log.d(TAG, "Clip List Size: " + values.length);
    }
    
    @Override
    public int getCount() {
        return this.newslist.length;
    }

    @Override
	public Object getItem(int position) {
        // Positions at or past the end give null; a negative position throws.
        return (position >= getCount())?null:this.newslist[position];
	}

	@Override
	public long getItemId(int positon) {
		// Row IDs are just positions.
		return positon;
	}

	@Override
	public View getView(int position, View listItemLayout, ViewGroup parent) {	

        // Recycled row views are reused as they come; only a missing one is inflated, with no
        // parent.
        if(listItemLayout == null){
        	listItemLayout = LayoutInflater.from(mContext).inflate(R.layout.push_newslist, null);
       }
        
        TextView newstype = (TextView)listItemLayout.findViewById(R.id.newstype);
        newstype.setText((String)getItem(position));

        return listItemLayout;
	}

}
