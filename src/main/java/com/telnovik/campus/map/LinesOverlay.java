/*
 * Map overlay that draws a polyline, parsed from a comma-separated coordinate string, as
 * semi-transparent blue segments between consecutive points. It always declines snapping.
 */
package com.telnovik.campus.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class LinesOverlay extends Overlay implements Overlay.Snappable {
	public List<GeoPoint> mLines;
	public Paint paint;

	public LinesOverlay(String line) {
		mLines = new ArrayList<GeoPoint>();
		// Values come in longitude,latitude pairs, so "116.3,39.9,116.4,40.0" gives two points,
		// swapped into GPoint's latitude-first order. An odd count throws
		// ArrayIndexOutOfBoundsException on the last pair.
		String[] l = line.split(",");
		for (int i = 0; i < l.length; i += 2) {
			mLines.add(new GPoint(l[i + 1], l[i]));
		}
		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(10);
		// Alpha is set after the color, and setColor replaces the whole ARGB value, so a later
		// call to setColor also resets this transparency.
		paint.setAlpha(150);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws only on the non-shadow pass, so the line is not painted twice.
		if (!shadow) {
			Projection proj = mapView.getProjection();
			Point p1 = new Point();
			Point p2 = new Point();
			
			// With fewer than two points, no segment is drawn.
			for (int i = 0; i < mLines.size() - 1; i++) {
				proj.toPixels(mLines.get(i), p1);
				proj.toPixels(mLines.get(i + 1), p2);

				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
			}
		}
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}
}
