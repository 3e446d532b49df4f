/*
 * Binds the shared FeedBackMessage list to the chat ListView, inflating a left-side layout for
 * peer messages and a right-side one for local messages. addMessage appends to the caller's own
 * list and refreshes the view.
 */
package com.telnovik.mainsetting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.List;

public class FeedBackAdapter extends BaseAdapter{
	private List<FeedBackMessage> mDataList;
	private Context mContext;

	public FeedBackAdapter(List<FeedBackMessage> dataList, Context ctx) {
		mDataList = dataList;
		mContext = ctx;
	}

	public void addMessage(FeedBackMessage msg) {
		mDataList.add(msg);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public boolean isEnabled(int position) {
		// Returning false makes every row non-clickable and non-selectable.
		return false;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FeedBackMessage msg = (FeedBackMessage) getItem(position);

		View v;
		
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row view is inflated on every call; convertView is not reused.
		if (msg.mIsSendByPeer)
			v = inflater.inflate(R.layout.feed_back_left, null);
		else
			v = inflater.inflate(R.layout.feed_back_right, null);
		
		TextView tsTextView = (TextView) v
				.findViewById(R.id.textview_msg_timestamp);
		// The first row always shows its timestamp. Later rows show it only when the flag equals
		// "true" in any letter case, so "" and "false" hide it. '|' becomes a space, so
		// "2014-09-30|23:50" displays as "2014-09-30 23:50".
		if (position == 0) {
			tsTextView.setText(msg.mTimestamp.replace("|", " "));
			tsTextView.setVisibility(View.VISIBLE);
		} else if (msg.mshowTimeStamp.equalsIgnoreCase("true")) {
			tsTextView.setText(msg.mTimestamp.replace("|", " "));
			tsTextView.setVisibility(View.VISIBLE);
		} else {
			tsTextView.setVisibility(View.GONE);
		}

		TextView textView = (TextView) v.findViewById(R.id.textview_msg_text);
		textView.setText(msg.mText);

		return v;
	}
}
