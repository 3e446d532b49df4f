/*
 * Shows a text label as a tappable bitmap pinned above a map coordinate. setText renders a Button
 * off-screen into a normal bitmap and a touched bitmap. draw projects gp to pixels, paints the
 * current bitmap centered above the point by offset_y, and records its top-left corner in p. isIn
 * reads p, so hit tests only match after a draw. onTouchEvent swaps the bitmaps and arms onTap,
 * which calls the listener on a hit and otherwise removes the overlay.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.telnovik.main.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class ButtonOverlay extends Overlay implements Overlay.Snappable {
	public int offset_y;
	public GeoPoint gp;
	private Point p;
	private Button bt;
	/**
	 * Set by the first touch-down; until then onTap ignores every tap.
	 */
	private boolean state_second = false;
	private Bitmap bm_current;
	private Bitmap bm_normal;
	private Bitmap bm_touch;
	private View.OnClickListener ocl;
	
	public ButtonOverlay(Context ct, GeoPoint gp, int offset_y, String text) {
		this.gp = gp;
		this.offset_y = offset_y;
		bt = new Button(ct);
		bt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		bt.setPadding(5, 3, 8, 12);
		bt.setTextSize(16);
		setText(text);
		p = new Point();
		ocl = null;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			Projection proj = mapView.getProjection();
			proj.toPixels(gp, p);
			// Example: gp at (200,300) with a 100x40 button and offset_y 10 gives p = (150,250).
			p.x = p.x - bt.getWidth() / 2;
			p.y = p.y - bt.getHeight() - offset_y;
			canvas.drawBitmap(bm_current, p.x, p.y, new Paint(Paint.ANTI_ALIAS_FLAG));
		}
	}

	@Override
	public boolean onTap(GeoPoint gp, MapView mapView) {
		boolean reg = false;
		if (state_second) {
			Point tmp = new Point();
			mapView.getProjection().toPixels(gp, tmp);
			// A tap outside the bitmap, or any tap when no listener is set, detaches this overlay
			// and returns false so other overlays can handle it.
			if (isIn(tmp.x, tmp.y) && ocl != null) {
				ocl.onClick(mapView);
				reg = true;
			} else {
				mapView.getOverlays().remove(this);
			}
		}
		return reg;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}
	
	@Override
    public boolean onTouchEvent (MotionEvent event, MapView mapv) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			state_second = true;
		}
		if (event.getAction() != MotionEvent.ACTION_DOWN || isIn((int)event.getX(),(int)event.getY())) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				bm_current = bm_touch;
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				bm_current = bm_normal;
			}
		}
		// Returning false leaves the event to the map, so panning and onTap still work.
		return false;
	}
	
	public void setText(String t) {
		bt.setText(t);
		bt.setBackgroundResource(R.drawable.tip);
		
		// Raw ints carry no MeasureSpec mode bits, so both act as UNSPECIFIED and the button takes
		// its content size.
		bt.measure(180,40);
		bt.layout(0, 0, bt.getMeasuredWidth(), bt.getMeasuredHeight());
		// Wider labels are capped at 320 px and remeasured so the text wraps; a 400 px label
		// becomes 320 px.
		if (bt.getWidth() > 320) {
			bt.setWidth(320);
			bt.measure(180,40);
			bt.layout(0, 0, bt.getMeasuredWidth(), bt.getMeasuredHeight());
		}
		bm_normal = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm_normal);
		bt.draw(canvas);
		
		bm_touch = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bm_touch);
		// Both bitmaps share the size measured above, and the button keeps the touched background
		// until the next setText resets it.
		bt.setBackgroundResource(R.drawable.tiptouch);
		bt.draw(canvas);
		
		bm_current = bm_normal;
	}
	
	public void setOnClickListener(View.OnClickListener o) {
		ocl = o;
	}
	
	public boolean isIn(int x, int y) {
		return x > p.x && y > p.y && x < p.x + bt.getWidth() && y < p.y + bt.getHeight();
	}
}
