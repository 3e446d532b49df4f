package com.telnovik.campus.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.List;

/**
 * Adapts IconItem entries to two row layouts chosen per item by getLayouttype().
 */
public class IconListAdapter extends BaseAdapter {

	public IconListAdapter(LayoutInflater inflater, List<IconItem> list) {
		this.inflater = inflater;
		this.list = list;
	}

	private LayoutInflater inflater;

	private List<IconItem> list;

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null or -1 instead of throwing.
		if (position < list.size())
			return list.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		if (position < list.size())
			return list.get(position).getId();
		else
			return -1l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconItem item = list.get(position);
		int layoutid = 0;
		int imgid = 0;
		int textid = 0;
		int infoid = 0;
		// Any layout type other than 0 or 1 leaves layoutid at 0, and inflate would then fail.
		switch (item.getLayouttype()) {
		case 0:
			layoutid = R.layout.pointresult;
			imgid = R.id.itemimg;
			textid = R.id.itemtext;
			infoid = R.id.iteminfo;
			break;
		case 1:
			layoutid = R.layout.listclickitem;
			imgid = R.id.listclickitemimg;
			textid = R.id.listclickitemtext;
			break;
		}
		View view;
		// A recycled view is reused only if its id matches the wanted layout. Without this check a
		// type-1 row could be bound into a type-0 view.
		if (convertView != null && convertView.getId() == layoutid) {
			view = convertView;
		} else {
			view = inflater.inflate(layoutid, parent, false);
		}
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		if (holder == null) {
			holder = new ItemViewHolder();
			holder.myImageView = (ImageView) view.findViewById(imgid);
			holder.myTextView = (TextView) view.findViewById(textid);
			// Only layout 0 has an info view, so infoView stays null for layout 1 and must not be
			// touched there.
			if (item.getLayouttype()==0) 
				holder.infoView = (TextView) view.findViewById(infoid);
			view.setTag(holder);
		}
		// item was already dereferenced above, so by this point it is never null.
		if (item != null) {
			holder.myImageView.setImageResource(item.getIcon());
			holder.myTextView.setText(item.getCaption());
			if (item.getLayouttype() == 0)
				holder.infoView.setText(item.getInfo());
		}
		return view;
	}

	protected class ItemViewHolder {
		public ImageView myImageView;

		public TextView myTextView;

		public TextView infoView;
	}
}
