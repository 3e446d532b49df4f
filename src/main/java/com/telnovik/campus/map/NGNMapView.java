/*
 * MapView that runs every touch through a GestureDetector: double tap zooms in at the touched
 * point, while a long press or a confirmed single tap stores the touched map location in
 * lastTouchPoint before calling the listener given to setMyOnLongClickListener or
 * setMyOnClickListener. An optional raw touch listener also sees each event.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class NGNMapView extends MapView {

	private class MapGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			NGNMapView.this.getController().zoomInFixing((int)e.getX(), (int)e.getY());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if(olcl != null) {
				// Set before the callback so the listener can read where the press landed.
				lastTouchPoint = NGNMapView.this.getProjection().fromPixels((int)e.getX(), (int)e.getY());
				olcl.onLongClick(NGNMapView.this);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean b = false;
			if(ocl != null) {
				lastTouchPoint = NGNMapView.this.getProjection().fromPixels((int)e.getX(), (int)e.getY());
				ocl.onClick(NGNMapView.this);
				b = true;
			}
			return b;
		}

	}

	/**
	 * Starts at 0, 0 and changes only when a listener for that gesture is set.
	 */
	public GeoPoint lastTouchPoint = new GeoPoint(0, 0);

	private GestureDetector gDetector;
	private View.OnLongClickListener olcl = null;
	private View.OnClickListener ocl = null;
	public View.OnTouchListener otl = null;

	public NGNMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		constructor(context);
	}

	public NGNMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructor(context);
	}

	public NGNMapView(Context context, String apiKey) {
		super(context, apiKey);
		constructor(context);
	}

	private void constructor(Context context) {
		MapGesture mapGesture = new MapGesture();
		gDetector = new GestureDetector(context, mapGesture);
		gDetector.setOnDoubleTapListener(mapGesture);
		gDetector.setIsLongpressEnabled(true);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector and otl only observe events; the result always comes from MapView, so its
		// own panning still works.
		gDetector.onTouchEvent(ev);
		if(otl != null)
			otl.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	public void setMyOnLongClickListener(View.OnLongClickListener o) {
		olcl = o;
	}

	public void setMyOnClickListener(View.OnClickListener o) {
		ocl = o;
	}

}
