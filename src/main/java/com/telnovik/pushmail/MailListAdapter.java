package com.telnovik.pushmail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Rows of the push-mail list: the subject, then the sender and the time. */
public class MailListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private ArrayList<PushMailModel> mMailList;

	public MailListAdapter(Context context, ArrayList<PushMailModel> mailList) {
		mInflater = LayoutInflater.from(context);
		mMailList = mailList;
	}

	public void setMailList(ArrayList<PushMailModel> mailList) {
		mMailList = mailList;
	}

	@Override
	public int getCount() {
		return mMailList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		PushMailModel mail = mMailList.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(mail.getSubject());
		((TextView) row.findViewById(android.R.id.text2)).setText(mail.getFromAddr() + "    " + mail.getDateTime());
		return row;
	}
}
