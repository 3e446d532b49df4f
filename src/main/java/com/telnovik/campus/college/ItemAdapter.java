/*
 * Builds a fixed set of tiles, one per picture, each a 150 by 150 vertical layout with a 100-high
 * image above a 50-high centred label. All views are made once in the constructor and handed back
 * unchanged, so convertView is never reused.
 */
package com.telnovik.campus.college;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ItemAdapter extends BaseAdapter {

	private int length;
	private Context mContext;
	private LinearLayout myViews[];
	/**
	 * The three arrays are read at the same positions, so nameIds and types need at least as many
	 * entries as picIds.
	 */
	public ItemAdapter(final Context c, int[] picIds, String[] nameIds, int[] types)
	{
		int position;
		mContext = c;
		length = picIds.length;
		myViews = new LinearLayout[length];
		for (position =0; position<length; position++)
		{
			myViews[position] = new LinearLayout(mContext);
			myViews[position].setOrientation(LinearLayout.VERTICAL);
			myViews[position].setLayoutParams(new AbsListView.LayoutParams(150, 150));
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(150,100));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			TextView textView = new TextView(mContext);
			textView.setLayoutParams(new LinearLayout.LayoutParams(150, 50));
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(20);
			imageView.setImageResource(picIds[position]);
			textView.setText(nameIds[position]);
			myViews[position].addView(imageView);
			myViews[position].addView(textView);
			// The tile's view id holds its type, which getItemId returns in place of the position.
			myViews[position].setId(types[position]);
		}
	}
	@Override
	public int getCount() {
		return length;
	}

	@Override
	public Object getItem(int position) {
		return myViews[position];
	}

	@Override
	public long getItemId(int position) {
		return myViews[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the same prebuilt view for a given position on every call.
		return myViews[position];
	}

}
