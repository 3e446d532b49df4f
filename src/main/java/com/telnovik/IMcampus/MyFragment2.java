package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Second page of the chat screen: the user's groups with their member count and latest notice;
 * a group whose messages are rejected is greyed. A tap opens the group chat.
 */
public class MyFragment2 extends Fragment {

	public static MyFragment2 newInstance(Context context) {
		ctx = context;
		MyFragment2 f = new MyFragment2();
		f.setArguments(new Bundle());
		return f;
	}

	private static Context ctx;
	private final List<Group> groups = new ArrayList<Group>();
	private final Map<String, Message> notices = new HashMap<String, Message>();
	private GroupAdapter adapter = new GroupAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.imcampus_myfragment2, container, false);
		ListView lv = (ListView) view.findViewById(R.id.group_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Group g = groups.get(position);
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.putExtra("to_name", g.getGroup_name());
				intent.putExtra("group_id", g.getGroup_id());
				intent.putExtra("user_id", "");
				startActivity(intent);
			}
		});
		return view;
	}

	public void refreshData(List<Group> list) {
		groups.clear();
		groups.addAll(list);
		adapter.notifyDataSetChanged();
	}

	/** The group's receiving state changed on the server. */
	public void refreshData(String group_id, String rev) {
		for (Group g : groups) if (g.getGroup_id().equals(group_id)) g.setIs_rev(rev);
		adapter.notifyDataSetChanged();
	}

	/** Keeps each group's latest notice (is_noti "1") out of the new messages. */
	public void refreshNotice(List<Message> messages) {
		for (Message m : new ArrayList<Message>(messages)) {
			if (!"1".equals(m.getIs_noti())) continue;
			Message old = notices.get(m.getGroup_id());
			if (old == null || old.getTime().compareTo(m.getTime()) <= 0) notices.put(m.getGroup_id(), m);
		}
		adapter.notifyDataSetChanged();
	}

	private class GroupAdapter extends BaseAdapter {
		public int getCount() {
			return groups.size();
		}

		public Object getItem(int position) {
			return groups.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) view = LayoutInflater.from(ctx).inflate(R.layout.imcampus_conversation_item, parent, false);
			Group g = groups.get(position);
			TextView name = (TextView) view.findViewById(R.id.conversation_name);
			name.setText(g.getGroup_name());
			name.setTextColor(g.getIs_rev().equals("1") ? Color.BLACK : Color.GRAY);
			Message notice = notices.get(g.getGroup_id());
			((TextView) view.findViewById(R.id.conversation_msg)).setText(notice == null ? "" : notice.getMsg());
			((TextView) view.findViewById(R.id.conversation_time)).setText(ctx.getString(R.string.imcampus_member_count, g.getPeopleNum()));
			view.findViewById(R.id.conversation_unread).setVisibility(View.GONE);
			return view;
		}
	}
}
