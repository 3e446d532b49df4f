/*
 * Stand-in for the Maps add-on's com.google.android.maps.MapView (the add-on and its map tiles
 * can't be had): a ViewGroup that keeps a centre and a zoom level, draws a plain background and
 * the overlays it holds, pans on a drag and passes touches and taps to its overlays, topmost
 * first. Called members only.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private boolean traffic;
	private float downX, downY;
	private GeoPoint downCenter;
	private boolean dragged;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(traffic ? Color.rgb(236, 232, 220) : Color.rgb(232, 236, 224));
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).onTouchEvent(ev, this))
				return true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downCenter = center;
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (downCenter != null && Math.abs(ev.getX() - downX) + Math.abs(ev.getY() - downY) > 10) {
				dragged = true;
				center = downCenter;
				GeoPoint to = projection.fromPixels(Math.round(getWidth() / 2f - ev.getX() + downX),
						Math.round(getHeight() / 2f - ev.getY() + downY));
				controller.setCenter(to);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
				for (int i = list.size() - 1; i >= 0; i--)
					if (list.get(i).onTap(p, this))
						break;
			}
			downCenter = null;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
