package com.telnovik.share;

import android.content.Context;
import android.content.Intent;

/** Shares to a QQ friend or to QZone, through an Intent. */
public class ShareQQ {
	private static final String QQ = "com.tencent.mobileqq";
	private static final String QZONE = "com.qzone";
	private Context mContext;

	public ShareQQ(Context context) {
		mContext = context;
	}

	public void shareToQQ(String title, String summary, String targetUrl, String imageUrl) {
		ShareIntents.start(mContext, web(title, summary, targetUrl), QQ);
	}

	/** A picture, given as a local path or a URL. */
	public void shareToQQ(String imageUrl) {
		ShareIntents.start(mContext, ShareIntents.image(mContext, null, imageUrl), QQ);
	}

	public void shareToQzone(String title, String summary, String targetUrl, String imageUrl) {
		ShareIntents.start(mContext, web(title, summary, targetUrl), QZONE);
	}

	private static Intent web(String title, String summary, String targetUrl) {
		Intent send = ShareIntents.text(ShareIntents.join(summary != null && summary.equals(title) ? null : title, summary, targetUrl));
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		return send;
	}
}
