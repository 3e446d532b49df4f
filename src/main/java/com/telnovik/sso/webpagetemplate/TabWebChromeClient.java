package com.telnovik.sso.webpagetemplate;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's title, its loading progress and its new-window requests to the activity that
 * hosts the WebView; the title goes with the tab tag kept in the WebViewWithParam.
 */
public class TabWebChromeClient extends WebChromeClient {
	private Activity mActivity;

	public TabWebChromeClient(Activity activity) {
		mActivity = activity;
	}

	private updateWebViewOnActivity host() {
		return mActivity instanceof updateWebViewOnActivity ? (updateWebViewOnActivity) mActivity : null;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		if (host() != null && view instanceof WebViewWithParam)
			host().setWebPageTitle(((WebViewWithParam) view).mParamBundle.getString("webview_tabtag"), title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (host() != null)
			host().setWebPageLoadingProgess(newProgress);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		if (host() == null)
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		return host().onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

	public interface updateWebViewOnActivity {
		public void setWebPageTitle(String tabTag, String title);

		public void setWebPageLoadingProgess(int progress);

		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
	}
}
