/*
 * A WebView that carries a mutable Bundle, created empty, for attaching per-view parameters.
 */
package com.telnovik.push.show;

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
