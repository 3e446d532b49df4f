/*
 * Stand-in for the Maps add-on's com.google.android.maps.ItemizedOverlay: draws each item's marker
 * (or the default one) with its bottom centre on the item's point, and turns a tap on a marker into
 * onTap(index). Called members only.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> shown = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		shown.clear();
		for (int i = 0; i < size(); i++)
			shown.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable place(Item item, Point p) {
		Drawable d = item.marker != null ? item.marker : defaultMarker;
		if (d == null)
			return null;
		int w = Math.max(d.getIntrinsicWidth(), 1), h = Math.max(d.getIntrinsicHeight(), 1);
		d.setBounds(p.x - w / 2, p.y - h, p.x + w - w / 2, p.y);
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : shown) {
			Drawable d = place(item, mapView.getProjection().toPixels(item.point, p));
			if (d != null)
				d.draw(canvas);
		}
	}

	@Override
	public boolean onTap(GeoPoint g, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(g, null), p = new Point();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Drawable d = place(shown.get(i), mapView.getProjection().toPixels(shown.get(i).point, p));
			if (d != null && d.getBounds().contains(tap.x, tap.y))
				return onTap(i);
		}
		return false;
	}
}
