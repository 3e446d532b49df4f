package com.telnovik.push.show;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's title, loading progress and new-window requests to the activity that shows it.
 */
public class TabWebChromeClient extends WebChromeClient {

	public interface updateWebViewOnActivity {
		void setWebPageTitle(String tabTag, String title);

		void setWebPageLoadingProgess(int progress);

		boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
	}

	private final Activity mActivity;

	public TabWebChromeClient(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		if (mActivity instanceof updateWebViewOnActivity)
			((updateWebViewOnActivity) mActivity).setWebPageTitle(
					((WebViewWithParam) view).mParamBundle.getString("webview_tabtag"), title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (mActivity instanceof updateWebViewOnActivity)
			((updateWebViewOnActivity) mActivity).setWebPageLoadingProgess(newProgress);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		return mActivity instanceof updateWebViewOnActivity
				&& ((updateWebViewOnActivity) mActivity).onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}
}
