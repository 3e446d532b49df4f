/*
 * Feeds a ListView from a List of News that the caller supplies. The adapter keeps the same list
 * reference, so addNews, clear and getNewssList all act on the caller's list, and the ListView
 * only redraws after notifyDataSetChanged. getView reuses or inflates a row, then fills in the
 * title, the abstract and the date, each text after a localized prefix. ContentFilter is a
 * separate helper that turns paragraph markup into line breaks.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.push.logutil.Log;
import com.telnovik.push.models.News;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
	public static final String TAG = NewsAdapter.class.getSimpleName();

	private List<News> newsList = null;
	private Context mContext;
	private ListView listView;

	
	/**
	 * data must not be null, because its size is logged right away. The list is stored by
	 * reference, not copied.
	 */
	public NewsAdapter(final Context context, final List<News> data,final ListView listview) {
		super();
		this.newsList = data;
		this.mContext = context;
		this.listView = listview;
		Log.d(TAG, "Clip List Size: " + newsList.size());
	}


	/**
	 * Returns the result of List.add.
	 */
	public boolean addNews(final News News) {
		return newsList.add(News);
	}

	public void clear() {
		newsList.clear();
	}


	@Override
	public int getCount() {
		return newsList.size();
	}


	@Override
	public Object getItem(int position) {
		// Positions here count from 1. Position 1 returns the first element, and position
		// getCount() returns the last. Any position above the count returns null.
		if(position>getCount())return null;
		return newsList.get(position-1);
	}


	@Override
	public long getItemId(int positon) {
		// The row id is simply the position.
		return positon;
	}


	@Override
	public View getView(int position, View listItemLayout, ViewGroup parent) {
		
		
		// A recycled row is reused as it is. A new one is inflated without a parent.
		if(listItemLayout == null)
		{
			
			final LayoutInflater mInflater = LayoutInflater.from(mContext);
			listItemLayout = mInflater.inflate(R.layout.push_newslist_item_refine, null);
			
		}

		View imglayout = listItemLayout.findViewById(R.id.titlePic_layout);
		View progress = listItemLayout.findViewById(R.id.progress);
		ImageView titlePic = (ImageView)listItemLayout.findViewById(R.id.titlePic);
		imglayout.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		titlePic.setVisibility(View.VISIBLE);
		final TextView clipHeader = (TextView) listItemLayout
				.findViewById(R.id.clipHeader);
		final TextView clipAbstract = (TextView) listItemLayout
				.findViewById(R.id.clipAbstract);
		final TextView date = (TextView)listItemLayout.findViewById(R.id.clip_time);
		
		final News news = (News) newsList.get(position);
		// The row's tag holds the item's id, so a row view can be matched back to its News.
		listItemLayout.setTag(news.getMyID());
	
		clipHeader.setText(news.gettitle());
		clipHeader.setTextColor(mContext.getResources().getColor(
				R.color.listitem_text_abstract));
		RelativeLayout listitemLeft = (RelativeLayout) listItemLayout
				.findViewById(R.id.list_item_left);
		LinearLayout listitemRight = (LinearLayout) listItemLayout
				.findViewById(R.id.list_item_right);
		listitemLeft.setBackgroundResource(R.color.listitem_header_blue);
		listitemRight.setBackgroundResource(R.color.listitem_header_blue);

		
		// The abstract and date lines are each built by putting a localized label string in front
		// of the field value.
		clipAbstract.setText(mContext.getResources().getString(
				R.string.push_history_abstract)
				+ news.getnewsabstract());
		date.setText(mContext.getResources().getString(
				R.string.push_history_date)
				+news.getdate());
		// Every row ends with its picture container GONE, after its children were made VISIBLE
		// above. So no row shows an image area.
		imglayout.setVisibility(View.GONE);
		    
		
		return listItemLayout;
	}
	/**
	 * Removes the first "</p><p>" and turns each remaining one into a newline. For example,
	 * "a</p><p>b</p><p>c" becomes "ab\nc". A null or empty input returns "".
	 */
	public String ContentFilter(String news) {
		if (news == null || news.length() == 0)
			return "";
		String tmp = news.replaceFirst("</p><p>", "");
		String tmp2 = tmp.replaceAll("</p><p>", "\n");
		return tmp2;
	}
	
	
	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<News> getNewssList() {
		return newsList;
	}
}
