package com.telnovik.push.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.push.models.Message;

import java.util.List;

/**
 * Rows of the push history. Like the news list, getItem takes the list's row position, where
 * row 0 is the pull-to-refresh header.
 */
public class MessageAdapter extends BaseAdapter {
	private final List<Message> messageList;
	private final Context mContext;

	public MessageAdapter(Context context, List<Message> data, ListView listview) {
		this.messageList = data;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 1 || position > getCount()) return null;
		return messageList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) row = LayoutInflater.from(mContext).inflate(R.layout.push_newslist_item_refine, parent, false);
		row.findViewById(R.id.titlePic_layout).setVisibility(View.GONE);
		Message message = messageList.get(position);
		((TextView) row.findViewById(R.id.clipHeader)).setText(message.gettitle());
		((TextView) row.findViewById(R.id.clipAbstract)).setText(
				mContext.getString(R.string.push_history_abstract) + message.getmessage());
		((TextView) row.findViewById(R.id.clip_time)).setText(
				mContext.getString(R.string.push_history_date) + message.getdate());
		return row;
	}
}
