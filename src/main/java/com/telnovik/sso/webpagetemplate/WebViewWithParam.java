/*
 * A WebView that carries a Bundle, created empty with the view, for per-view values such as its
 * tab tag.
 */
package com.telnovik.sso.webpagetemplate;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewWithParam extends WebView {
	public Bundle mParamBundle;
	
	public WebViewWithParam(Context context) {
		super(context);
		
		mParamBundle = new Bundle();
	}
}
