package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * First page of the chat screen: the conversations, newest first, each with its last message and
 * its unread count. A tap opens the chat.
 */
public class MyFragment1 extends Fragment {

	public static MyFragment1 newInstance(Context context) {
		ctx = context;
		MyFragment1 f = new MyFragment1();
		f.setArguments(new Bundle());
		return f;
	}

	/** One conversation: with a friend (group false, id = the friend's user id) or a group. */
	static class Conversation {
		String id, name, fallbackName;
		boolean group;
		Message last;
		int unread;
	}

	private static Context ctx;
	private String user_id;
	private NetworkUtil network;
	private final List<Conversation> convs = new ArrayList<Conversation>();
	private final Set<String> seen = new HashSet<String>();
	private ConvAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.imcampus_myfragment1, container, false);
		user_id = ctx.getSharedPreferences("campus_im", Context.MODE_PRIVATE).getString("user_id", "");
		network = new NetworkUtil(ctx, user_id);
		ListView lv = (ListView) view.findViewById(R.id.conversation_lv);
		adapter = new ConvAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Conversation c = convs.get(position);
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.putExtra("to_name", c.name);
				intent.putExtra("group_id", c.group ? c.id : "");
				intent.putExtra("user_id", c.group ? "" : c.id);
				startActivity(intent);
			}
		});
		final DatabaseUtil datawork = new DatabaseUtil(ctx, user_id);
		new DatabaseUtil(ctx, user_id) {
			@Override
			public void whatToPost1(List<Message> messages) {
				add(messages, false);
				for (Conversation c : convs) c.unread = datawork.getUnReadNum(c.id);
				adapter.notifyDataSetChanged();
			}
		}.applyForGetData(1);
		return view;
	}

	/** New messages from the server; those from others count as unread. */
	public void refreshData(List<Message> messages) {
		add(messages, true);
		adapter.notifyDataSetChanged();
	}

	/** The chat with id was read: returns how many of its messages were unread. */
	public int refreshUnreadMsg(String id) {
		for (Conversation c : convs) {
			if (c.id.equals(id)) {
				int n = c.unread;
				c.unread = 0;
				adapter.notifyDataSetChanged();
				return n;
			}
		}
		return 0;
	}

	public void refreshFriendName() {
		for (Conversation c : convs) if (!c.group) c.name = name(c);
		adapter.notifyDataSetChanged();
	}

	public void refreshGroupName() {
		for (Conversation c : convs) if (c.group) c.name = name(c);
		adapter.notifyDataSetChanged();
	}

	private void add(List<Message> messages, boolean countUnread) {
		for (Message m : new ArrayList<Message>(messages)) {
			// notices (is_noti "1") belong to the groups page
			if ("1".equals(m.getIs_noti()) || !seen.add(m.getId() + "/" + m.getFrom_id() + "/" + m.getIs_noti())) continue;
			boolean group = !(m.getGroup_id().equals("0") || m.getGroup_id().equals(""));
			boolean mine = m.getFrom_id().equals(user_id);
			String id = group ? m.getGroup_id() : (mine ? m.getTo_id() : m.getFrom_id());
			Conversation c = null;
			for (Conversation each : convs) if (each.id.equals(id)) c = each;
			if (c == null) {
				c = new Conversation();
				c.id = id;
				c.group = group;
				convs.add(c);
			}
			if (!group) c.fallbackName = mine ? m.getTo_name() : m.getFrom_name();
			c.name = name(c);
			if (c.last == null || c.last.getTime().compareTo(m.getTime()) <= 0) c.last = m;
			if (countUnread && !mine) c.unread++;
		}
		// newest conversation first
		java.util.Collections.sort(convs, new java.util.Comparator<Conversation>() {
			public int compare(Conversation a, Conversation b) {
				return b.last.getTime().compareTo(a.last.getTime());
			}
		});
	}

	private String name(Conversation c) {
		String n = c.group ? network.getGroup_name(c.id) : network.getFriend_realname(c.id);
		if (!n.equals("")) return n;
		return c.group || c.fallbackName == null || c.fallbackName.equals("") ? c.id : c.fallbackName;
	}

	private class ConvAdapter extends BaseAdapter {
		public int getCount() {
			return convs.size();
		}

		public Object getItem(int position) {
			return convs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) view = LayoutInflater.from(ctx).inflate(R.layout.imcampus_conversation_item, parent, false);
			Conversation c = convs.get(position);
			((TextView) view.findViewById(R.id.conversation_name)).setText(c.name);
			String text = c.last.getMsg_type().equals("文本") ? c.last.getMsg() : "[" + c.last.getMsg_type() + "]";
			((TextView) view.findViewById(R.id.conversation_msg)).setText(text);
			((TextView) view.findViewById(R.id.conversation_time)).setText(c.last.getTime());
			TextView unread = (TextView) view.findViewById(R.id.conversation_unread);
			unread.setText(String.valueOf(c.unread));
			unread.setVisibility(c.unread > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
