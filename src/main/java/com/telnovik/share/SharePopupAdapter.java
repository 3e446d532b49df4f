package com.telnovik.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.ArrayList;

/** The share sheet's rows: an icon and a title each. */
public class SharePopupAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<String> titles;
	ArrayList<Integer> icons;

	public SharePopupAdapter(Context ctx, ArrayList<String> title,
			ArrayList<Integer> icon) {
		mContext = ctx;
		titles = title;
		icons = icon;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.share_dialog_item,
					null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setBackgroundResource(icons.get(position));
		holder.title.setText(titles.get(position));
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
