package com.telnovik.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/** Shares to a chat friend or to the moments page of the chat app, through an Intent. */
public class ShareWeChat {
	private static final String FRIEND = "com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI";
	private static final String MOMENTS = "com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI";
	private Context mContext;

	public ShareWeChat(Context context) {
		mContext = context;
	}

	public void shareText(String text, boolean toTimeline) {
		ShareIntents.start(mContext, ShareIntents.text(text), toTimeline ? MOMENTS : FRIEND);
	}

	public void shareImage(Bitmap bitmap, boolean toTimeline) {
		ShareIntents.start(mContext, ShareIntents.image(mContext, bitmap, null), toTimeline ? MOMENTS : FRIEND);
	}

	public void shareWeb(String url, String title, String description, Bitmap thumb, boolean toTimeline) {
		Intent send = ShareIntents.text(ShareIntents.join(title, description, url));
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		ShareIntents.start(mContext, send, toTimeline ? MOMENTS : FRIEND);
	}

	/** The chat app answers a plain Intent with no result, so there is nothing to read back. */
	public void onNewIntent(Intent intent) {
	}
}
