package com.telnovik.pushmail;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens the campus web mail, signed in with the account that PushMailActivity hands on in the
 * "key" extra (user name, password).
 */
public class Mail_content extends SherlockActivity {
	static final String MAIL_LOGIN_URL = URLConfigClass.https("mail.campus.example") + "/mail/login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.mail);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String[] key = getIntent().getStringArrayExtra("key");
		try {
			webView.postUrl(MAIL_LOGIN_URL, ("uid=" + URLEncoder.encode(key[0], "UTF-8") + "&password="
					+ URLEncoder.encode(key[1], "UTF-8")).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
