/*
 * Stand-in for AMap's MapView (the AMap SDK is not served by any registry, and a map renderer is
 * not rebuilt): a plain view that draws the polylines, markers and my-location dot of its AMap
 * on a flat background, shows the info window of one marker above it, and passes taps on to the
 * map. It tells the map it has loaded once it has a size.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

public class MapView extends FrameLayout {

	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private View infoWindow;
	private boolean loaded;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFE8EEDD);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	void fireLoadedWhenLaidOut() {
		if (getWidth() > 0 && getHeight() > 0 && map.mapLoadedListener != null && !loaded) {
			loaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					map.mapLoadedListener.onMapLoaded();
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fireLoadedWhenLaidOut();
		placeInfoWindow();
	}

	/** Where a marker's icon is drawn: centred above its point. */
	Rect iconBounds(Marker m) {
		Point p = map.getProjection().toScreenLocation(m.getPosition());
		Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap(getResources());
		int w = icon == null ? 24 : icon.getWidth(), h = icon == null ? 24 : icon.getHeight();
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	void showInfoWindow(final View window) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				public void run() {
					showInfoWindow(window);
				}
			});
			return;
		}
		if (infoWindow != null)
			removeView(infoWindow);
		infoWindow = window;
		if (window != null) {
			addView(window, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			placeInfoWindow();
		}
	}

	void placeInfoWindow() {
		if (infoWindow == null || map.infoWindowMarker == null)
			return;
		infoWindow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		Rect icon = iconBounds(map.infoWindowMarker);
		infoWindow.setTranslationX(icon.centerX() - infoWindow.getMeasuredWidth() / 2f);
		infoWindow.setTranslationY(icon.top - infoWindow.getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			map.tap((int) event.getX(), (int) event.getY());
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline line : map.polylines) {
			Path path = new Path();
			for (LatLng p : line.getPoints()) {
				Point s = projection.toScreenLocation(p);
				if (path.isEmpty())
					path.moveTo(s.x, s.y);
				else
					path.lineTo(s.x, s.y);
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		for (Marker m : map.markers) {
			if (!m.isVisible())
				continue;
			Rect r = iconBounds(m);
			Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap(getResources());
			if (icon != null) {
				canvas.drawBitmap(icon, r.left, r.top, null);
			} else {
				paint.setColor(0xFFD32F2F);
				canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, paint);
			}
		}
		if (map.getMyLocation() != null) {
			Point s = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
			paint.setColor(0xFF1E88E5);
			canvas.drawCircle(s.x, s.y, 10, paint);
		}
	}
}
