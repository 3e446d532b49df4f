/* Stand-in for AMap's BitmapDescriptor: a marker image, a bitmap or a drawable resource read when drawn. */
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	public Bitmap getBitmap(Resources res) {
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(res, resId);
		return bitmap;
	}
}
