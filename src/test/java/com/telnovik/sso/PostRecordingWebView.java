package com.telnovik.sso;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with postUrl recorded too (its own shadow records only loads). */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
	public String postedUrl;
	public String postedData;
	/** The WebView that posted last, for a screen that keeps its new WebView nowhere until the page starts. */
	public static WebView lastPosting;
	@RealObject private WebView real;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		lastPosting = real;
		postedUrl = url;
		postedData = new String(postData);
	}
}
