package com.telnovik.utils;

import android.content.Context;

public class DensityUtil {

	/** Converts density-independent pixels to pixels on this screen. */
	public static int dp2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
