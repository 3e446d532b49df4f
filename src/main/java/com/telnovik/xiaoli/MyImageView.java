package com.telnovik.xiaoli;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its bitmap into the area given by setdm(), zooms with a pinch
 * (or a double tap, which toggles between the fitted size and twice it) and pans with a drag.
 */
public class MyImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private DisplayMetrics dm;
	private float fitScale = 1f;
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public MyImageView(Context context) {
		this(context, null);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() > fitScale * 1.01f ? fitScale : fitScale * 2;
				zoomBy(target / getScale(), e.getX(), e.getY());
				return true;
			}
		});
	}

	/** The area (in pixels) the image is fitted into. */
	public void setdm(DisplayMetrics dm) {
		this.dm = dm;
		fit();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	public float getScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	private void fit() {
		if (dm == null || getDrawable() == null) return;
		int w = getDrawable().getIntrinsicWidth(), h = getDrawable().getIntrinsicHeight();
		if (w <= 0 || h <= 0) return;
		fitScale = Math.min((float) dm.widthPixels / w, (float) dm.heightPixels / h);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((dm.widthPixels - w * fitScale) / 2, (dm.heightPixels - h * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float px, float py) {
		float scale = getScale() * factor;
		if (scale < fitScale) factor = fitScale / getScale();
		else if (scale > fitScale * MAX_ZOOM) factor = fitScale * MAX_ZOOM / getScale();
		matrix.postScale(factor, factor, px, py);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			break;
		}
		return true;
	}
}
