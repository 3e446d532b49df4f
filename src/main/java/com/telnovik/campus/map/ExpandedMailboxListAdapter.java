/*
 * Feeds an expandable list from two parallel lists: one GroupItem per group row and, at the same
 * index, an inner list of ChildItem rows. Each row view is either inflated from its layout or
 * reused from the recycled view the list passes in, then filled from the entry at that position.
 * Group rows also swap their expander icon according to the expansion state. Ids are plain
 * positions, and hasStableIds reports true.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.ArrayList;

class ExpandedMailboxListAdapter extends BaseExpandableListAdapter {
	Context context;
	ArrayList<GroupItem> groupList;
	/**
	 * Must hold one inner list per entry of groupList, at the same index, because getChildrenCount
	 * and getChildView index it by groupPosition; a shorter outer list throws
	 * IndexOutOfBoundsException.
	 */
	ArrayList<ArrayList<ChildItem>> childrenList;
	private TextView mMailbox;
	static final String mLoading = "Loading message...";

	ExpandedMailboxListAdapter(Context context, ArrayList<GroupItem> groups,
			ArrayList<ArrayList<ChildItem>> children) {
		this.context = context;
		this.groupList = groups;
		this.childrenList = children;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within a group, so they repeat across groups; the list tells them
		// apart by combining them with the group id.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return childrenList.get(groupPosition).size();
	}

	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		LinearLayout mTodoView;
		// A recycled row is reused as is, so the cast assumes every convertView came from this
		// same layout with a LinearLayout root.
		if (convertView == null)
			mTodoView = (LinearLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.childs, parent, false);
		else
			mTodoView = (LinearLayout) convertView;

		TextView type_name = (TextView) mTodoView.findViewById(R.id.child);
		ImageView type_image = (ImageView) mTodoView
				.findViewById(R.id.childimg);

		ChildItem mChild = (ChildItem) childrenList.get(groupPosition).get(
				childPosition);

		type_name.setText(mChild.getType());
		// getPicture is used as a drawable resource id.
		type_image.setImageResource(mChild.getPicture());
		return mTodoView;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public int getGroupCount() {
		return groupList.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinearLayout mTodoView;
		if (convertView == null)
			mTodoView = (LinearLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.groups, parent, false);
		else
			mTodoView = (LinearLayout) convertView;

		// Holds only the TextView of the group row drawn last; every call overwrites it.
		mMailbox = ((TextView) mTodoView.findViewById(R.id.group));
		mMailbox.setText(groupList.get(groupPosition).getMajorType());
		ImageView mGroupImage = (ImageView) mTodoView
				.findViewById(R.id.groupimg);

		// Both branches set an image because a recycled row still shows the icon from its previous
		// group.
		if (isExpanded) {
			mGroupImage.setImageResource(R.drawable.expander_ic_maximized);
		} else {
			mGroupImage.setImageResource(R.drawable.expander_ic_minimized);
		}
		return mTodoView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	public long getCombinedChildId(long groupId, long childId) {
		// Keeps the base combination of group and child ids and only adds logging.
		long res = super.getCombinedChildId(groupId, childId);
		Log.i("jdoe", "cc:" + res);
		return res;
	}

	public long getCombinedGroupId(long groupId) {
		long res = super.getCombinedGroupId(groupId);
		Log.i("jdoe", "cg:" + res);
		return res;
	}

	public void onGroupCollapsed(int groupPosition) {
		Log.i("jdoe", "Collapsed");
	}

	public void onGroupExpanded(int groupPosition) {
		Log.i("jdoe", "Expanded");
	}
}
