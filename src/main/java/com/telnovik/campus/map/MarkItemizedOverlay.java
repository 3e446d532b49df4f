/*
 * Map overlay holding a growing list of markers and forwarding taps, by item index, to an optional
 * OnTapListener.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MarkItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	protected List<OverlayItem> items = new ArrayList<OverlayItem>();
	protected Context ct;
	public OnTapListener otl = null;
	public MarkItemizedOverlay(Context context, Drawable defaultMarker) {
		super(defaultMarker);
		ct = context;
		populate();
	}
	public void addItem(OverlayItem o) {
		items.add(o);
		// populate makes ItemizedOverlay read size and createItem again, so each added marker gets
		// shown.
		populate();
	}
	@Override
	protected OverlayItem createItem(int i) {
		return (items.get(i));
	}

	@Override
	public int size() {
		return (items.size());
	}
	
	@Override
	protected boolean onTap(int index) {
		if(otl != null)
			otl.onTap(index);
		// The tap is consumed even when no listener is set.
		return true;
	}
}
