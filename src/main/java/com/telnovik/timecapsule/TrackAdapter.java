/*
 * Binds a list of Track objects to rows of a ListView, showing each track's ap value, a login time
 * range and, when available, its coordinates. The adapter keeps the caller's list object itself,
 * so addTrack and clear change that same list, and neither of them calls notifyDataSetChanged.
 * ContentFilter is a separate text helper that does not use the list.
 */
package com.telnovik.timecapsule;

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
import com.telnovik.push.models.Track;

import java.util.List;

public class TrackAdapter extends BaseAdapter {

	public static final String TAG = TrackAdapter.class.getSimpleName();

	private List<Track> trackList = null;
	private Context mContext;
	private ListView listView;

	/**
	 * The list is stored as given; it must be non-null, because getCount calls size on it.
	 */
	public TrackAdapter(Context context, List<Track> list, ListView listView) {
		this.trackList = list;
		mContext = context;
		this.listView = listView;
	}

	public boolean addTrack(Track trac) {
		return trackList.add(trac);
	}

	public void clear() {
		trackList.clear();
	}

	@Override
	public int getCount() {
		return trackList.size();
	}

	@Override
	public Object getItem(int position) {
		// Uses a 0-based position, like getView. Positions at or past getCount() return null.
		return position >= getCount() ? null : trackList.get(position);
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.capsule_track_item_refine, null);
		}

		// A recycled row may carry visibility changes from earlier use, so all three views are
		// reset to VISIBLE before titlePicLayout is hidden again further down.
		View titlePicLayout = convertView.findViewById(R.id.titlePic_layout);
		View progress = convertView.findViewById(R.id.progress);
		ImageView titlePic = (ImageView) convertView.findViewById(R.id.titlePic);

		titlePicLayout.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		titlePic.setVisibility(View.VISIBLE);

		TextView ap = (TextView) convertView.findViewById(R.id.ap);

		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView more = (TextView) convertView.findViewById(R.id.more);

		Track track = trackList.get(position);

		// The row's tag is set to the track's ap value.
		convertView.setTag(track.getAp());

		ap.setText(track.getAp());

		time.setText("登录时间： " + track.getFrom()
				+ "-" + track.getTo());
		// Coordinates are set only when getHave equals "yes" ignoring case; otherwise the
		// text is cleared so a recycled view does not keep another track's coordinates.
		if("yes".equalsIgnoreCase(track.getHave()))
			more.setText("经度：" + track.getLng() + "纬度：" + track.getLat());
		else
			more.setText("");

		RelativeLayout listitemLeft = (RelativeLayout) convertView
				.findViewById(R.id.list_item_left);
		LinearLayout listitemRight = (LinearLayout) convertView
				.findViewById(R.id.list_item_right);
		listitemLeft.setBackgroundResource(R.color.listitem_header_blue);
		listitemRight.setBackgroundResource(R.color.listitem_header_blue);

		titlePicLayout.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * Drops the first paragraph break and turns the remaining ones into line
	 * feeds; returns an empty string for null or empty input.
	 */
	public String ContentFilter(String s) {

		if (s == null || s.length() == 0)
			return "";

		// For "a</p><p>b</p><p>c" this step gives "ab</p><p>c", and the next gives "ab\nc".
		s = s.replaceFirst("</p><p>", "");
		s = s.replaceAll("</p><p>", "\n");
		return s;
	}

	public List<Track> gettrackList() {
		return trackList;
	}
}
