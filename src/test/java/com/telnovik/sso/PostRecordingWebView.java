package com.telnovik.sso;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with postUrl recorded too (its own shadow records only loads). */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
	public String postedUrl;
	public String postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = new String(postData);
	}
}
