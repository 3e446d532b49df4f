package com.telnovik.IMcampus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a tap flips it and tells the listener (status 1 = on, 0 = off).
 */
public class SlideSwitch extends View implements View.OnClickListener {

	public interface OnSwitchChangedListener {
		void onSwitchChanged(SlideSwitch obj, int status);
	}

	private boolean on;
	private OnSwitchChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	/** Sets the state without telling the listener. */
	public void setStatus(boolean on) {
		this.on = on;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		setStatus(!on);
		if (listener != null) listener.onSwitchChanged(this, on ? 1 : 0);
	}

	/** A track twice as wide as it is high, 32dp high unless the layout fixes its size. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) (32 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(2 * h, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		paint.setColor(on ? Color.rgb(0x2e, 0x9d, 0x4f) : Color.LTGRAY);
		canvas.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(on ? w - h / 2f : h / 2f, h / 2f, h / 2f - 3, paint);
	}
}
