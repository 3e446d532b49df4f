/*
 * Draws a rotated marker bitmap centered on gp, optionally with an accuracy circle and a dashed
 * line to line2end, and reports taps near the marker. Callers set the public fields gp, r, acc and
 * line2end between redraws, and each draw reprojects them and rotates the bitmap anew. A tap
 * within 32 px of the marker goes to otl when one is set, and otherwise to the base Overlay.
 */
package com.telnovik.campus.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.telnovik.campus.common.Common;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class DirectionOverlay extends Overlay implements Overlay.Snappable {
	private Bitmap bm;
	public GeoPoint gp;
	public float r;
	/**
	 * Accuracy radius in meters; 0 disables the circle.
	 */
	public float acc;
	public List<GeoPoint> mLines;
	public Paint paint;
	public OnTapListener otl = null;
	public GeoPoint line2end = null;
	private Context ct;
	
	public DirectionOverlay(Context ctt, GeoPoint p, int dr, float rotate) {
		ct = ctt;
		bm = BitmapFactory.decodeResource(ctt.getResources(), dr);
		gp = p;
		r = rotate;
		acc = 0;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			Projection proj = mapView.getProjection();
			Point p = new Point();
			proj.toPixels(gp, p);
			// The circle appears only when acc exceeds 5 m, its on-screen radius exceeds 20 px,
			// and the showAccuracy setting (default true) is on.
			if (acc > 5 && proj.metersToEquatorPixels(acc) > 20 && Common.getSetting(ct).getBoolean("showAccuracy", true)) {
				Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
				cp.setColor(0x200000ff);
				canvas.drawCircle(p.x, p.y, proj.metersToEquatorPixels(acc), cp);
			}
			if (line2end != null) {
				Point p2 = new Point();
				proj.toPixels(line2end, p2);
				Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
				lp.setColor(0x60000000);
				lp.setStrokeWidth(5);
				DashPathEffect dashPath = 
					new DashPathEffect(new float[]{20, 20}, 1);
				lp.setPathEffect(dashPath); 
				canvas.drawLine(p.x, p.y, p2.x, p2.y, lp);
			}
			Matrix matrix = new Matrix();			
		    matrix.setRotate(r);
		    // Rotation enlarges the bounding box, so centering uses the size of rb; a 40x40 bitmap
		    // at 45 degrees becomes about 57x57.
		    Bitmap rb = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
		        bm.getHeight(), matrix, true);
			canvas.drawBitmap(rb, p.x - rb.getWidth() / 2, p.y - rb.getHeight() / 2, paint);
		}
	}
	
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}
	
	public void setDrawable(Context ct, int dr) {
		bm = BitmapFactory.decodeResource(ct.getResources(), dr);
	}
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point p1 = new Point(), p2 = new Point();
		proj.toPixels(gp, p1);
		proj.toPixels(p, p2);
		// Uses Manhattan pixel distance: a marker at (100,100) and a tap at (110,115) give 25,
		// which counts as a hit.
		if (otl != null && Math.abs(p1.x - p2.x) + Math.abs(p1.y - p2.y) < 32) {
			otl.onTap(0);
			return true;
		}
		else
		return super.onTap(p, mapView);
	}

}
