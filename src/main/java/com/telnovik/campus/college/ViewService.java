/*
 * Turns a service JSON object into an Intent and shows service pages in a WebView. getIntent picks
 * a phone dial when data has "tel". Otherwise, when data has "url", it opens the URL inside this
 * activity if it contains the SRV_PATH placeholder, or hands it to another app if not. The
 * activity loads the "url" extra with JavaScript on, keeps followed links in the view and uses
 * Back for page history.
 */
package com.telnovik.campus.college;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnovik.campus.common.Common;
import com.telnovik.main.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewService extends Activity {
	private WebView mWebView;

	public static Intent getIntent(JSONObject s) throws JSONException {
		Intent it = new Intent();
		// "tel" takes precedence over "url". With neither, the returned Intent is empty.
		if (s.getJSONObject("data").has("tel")) {
			it.setAction(Intent.ACTION_DIAL);
			it.setData(Uri.parse("tel:"
					+ s.getJSONObject("data").getString("tel")));
		} else if (s.getJSONObject("data").has("url")) {
			String url = s.getJSONObject("data").getString("url");
			String params = "";
			if (s.getJSONObject("data").has("params")) {
				JSONArray ps = s.getJSONObject("data").getJSONArray("params");
				// Parameter values come from the top level of s, not from data, and a missing key
				// gives an empty value. For example, params ["poiid"] with s.poiid 12 adds
				// "?poiid=12". An empty params array leaves a bare "?".
				for (int i = 0; i < ps.length(); i++) {
					String key = ps.getString(i);
					params += "&" + key + "=" + s.optString(key);
				}
				url = url + "?" + (params.length() > 0 ? params.substring(1) : "");
			}
			if (url.contains("SRV_PATH")) {
				url = url.replace("SRV_PATH", Common.getServicePath());
				it.setClass(Common.ct, ViewService.class);
				it.putExtra("url", url);
			} else {
				it.setAction(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
			}
		}
		return it;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new NGNWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (this.getIntent().hasExtra("url"))
			mWebView.loadUrl(this.getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through WebView history first and closes the activity only when there is no
		// page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	private class NGNWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loadUrl keeps followed links inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}
}
