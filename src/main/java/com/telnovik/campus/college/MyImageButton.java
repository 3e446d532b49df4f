/*
 * A button of a place's page: an icon over a caption, made in code.
 */
package com.telnovik.campus.college;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyImageButton extends LinearLayout {

	public MyImageButton(Context context, int imageRes, int textRes) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		ImageView iv = new ImageView(context);
		iv.setImageResource(imageRes);
		addView(iv);
		TextView tv = new TextView(context);
		tv.setText(textRes);
		tv.setGravity(Gravity.CENTER);
		addView(tv);
	}
}
