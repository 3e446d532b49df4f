/* Stand-in for AMap's BitmapDescriptorFactory: marker images from a resource, a bitmap or a hue. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(null, resId);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, 0);
	}

	/** A plain dot in the given hue (0-360). */
	public static BitmapDescriptor defaultMarker(float hue) {
		Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
		new Canvas(b).drawCircle(12, 12, 11, p);
		return new BitmapDescriptor(b, 0);
	}
}
