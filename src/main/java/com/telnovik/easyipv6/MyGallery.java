package com.telnovik.easyipv6;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The page carousel of the IPv6 check screen (R.id.gallery in easyipv6_layout). */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
