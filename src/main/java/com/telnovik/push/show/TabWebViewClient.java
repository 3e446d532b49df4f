package com.telnovik.push.show;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of a show or news page in the same WebView.
 */
public class TabWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	public static WebViewWithParam newWebViewWithParam(Activity activity, String tabTag) {
		WebViewWithParam webView = new WebViewWithParam(activity);
		webView.mParamBundle.putString("webview_tabtag", tabTag);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new TabWebViewClient());
		webView.setWebChromeClient(new TabWebChromeClient(activity));
		webView.setDownloadListener(new WebViewDownloader(activity));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		return webView;
	}
}
