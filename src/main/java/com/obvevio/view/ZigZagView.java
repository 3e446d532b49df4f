/*
 * Inflates its own layout, finds the inner frame in it, and forwards every background setter to
 * that frame instead of this view. Each constructor inflates first, then applies the styled
 * zigzagBackground attribute through those same setters.
 */
package com.obvevio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.telnovik.main.R;

public class ZigZagView extends FrameLayout {
	private FrameLayout background;

	public ZigZagView(Context context) {
		super(context);
		initView(context);
	}

	public ZigZagView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZigZagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflation must come before the attribute handling below, because setBackground and
		// setBackgroundColor use the inner frame that initView looks up.
		initView(context);

		// The first styleable attribute may hold either a drawable or a color
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ZigZagView, defStyle, 0);
		Drawable d = a.getDrawable(R.styleable.ZigZagView_zigzagBackground);
		if (d != null) {
			setBackground(d);
		} else {
			int c = a.getColor(R.styleable.ZigZagView_zigzagBackground, 0);
			// A color of 0 is also the default when the attribute is absent, so in that case the
			// background is left untouched.
			if (c != 0) {
				setBackgroundColor(c);
			}
		}
		a.recycle();
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.zigzag_view, this, true);
		background = (FrameLayout) findViewById(R.id.back);
	}

	@Override
	public void setBackground(Drawable background) {
		this.background.setBackground(background);
	}

	@Override
	public void setBackgroundColor(int color) {
		this.background.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int resId) {
		this.background.setBackgroundResource(resId);
	}
}
