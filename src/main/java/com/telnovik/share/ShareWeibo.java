package com.telnovik.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/** Shares a post (text, picture or link) to the microblog app, through an Intent. */
public class ShareWeibo {
	private static final String APP = "com.sina.weibo";
	private Context mContext;

	public ShareWeibo(Context context) {
		mContext = context;
	}

	public void share(String text, Bitmap image, String title, String description, String url, Bitmap thumb) {
		String words = url == null ? text : ShareIntents.join(text, url);
		Intent send = image != null ? ShareIntents.image(mContext, image, null) : ShareIntents.text(words);
		send.putExtra(Intent.EXTRA_TEXT, words);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		ShareIntents.start(mContext, send, APP);
	}

	/** The microblog app answers a plain Intent with no result, so there is nothing to read back. */
	public void onNewIntent(Intent intent) {
	}
}
