package com.obvevio.view;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter over rows of named values: subclasses make the holder, inflate the row and
 * fill it from data.
 */
public abstract class ListAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected List<Map<String, Object>> data;

	public ListAdapter(Context context, List<Map<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	public static class ViewHolder {
	}

	protected abstract ViewHolder initViewHolder();

	protected abstract View initConverView(ViewHolder holder, ViewGroup parent);

	protected abstract void initHolderView(ViewHolder holder, int position);

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = initViewHolder();
			convertView = initConverView(holder, parent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		initHolderView(holder, position);
		return convertView;
	}
}
