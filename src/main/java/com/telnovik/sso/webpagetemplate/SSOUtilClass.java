/*
 * Helpers for single sign-on: picking which stored credentials to use, posting a login form
 * outside any WebView to collect chosen cookies, and copying cookies into the WebView cookie store
 * so later page loads carry the session. checkPreferences reports through a Bundle whose ret_code
 * has a low hex digit of 0 on success and nonzero on error. getCookieOfSite and setCookie stand
 * apart from it and chain together, since the list the first returns is the type the second takes.
 */
package com.telnovik.sso.webpagetemplate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SSOUtilClass {

	private static final String TAG = "SSOUtilClass";
	
	/**
	 * ret_code 0x20 and 0x30 come with username and password, while 0x11, 0x21, 0x31 and 0x41 come
	 * with err_desc instead. Callers test ret_code % 16; for example 0x30 % 16 = 0 is success and
	 * 0x31 % 16 = 1 is an error.
	 */
	public static Bundle checkPreferences(Context context) {
		Bundle bundle = new Bundle();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty value means no credential source has been chosen; every comparison below
		// ignores case.
		String ssoPrefPinFrom = sp.getString("sso_pref_pin_from", "");
		if (ssoPrefPinFrom.equalsIgnoreCase("")) {
			bundle.putInt("ret_code", 0x11);
			bundle.putString("err_desc", "尚未设置登录信息，请通过\"一站访问\"右上角菜单按钮进行设置");
		} else if (ssoPrefPinFrom.equalsIgnoreCase("from_wifi")) {
			// The from_wifi source reads a separate private preferences file, and both fields
			// there must be non-empty.
			SharedPreferences wifi_auth_sp = context.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
			if (wifi_auth_sp.getString("username", "").equalsIgnoreCase("") 
					|| wifi_auth_sp.getString("password", "").equalsIgnoreCase("")) {
				bundle.putInt("ret_code", 0x21);
				bundle.putString("err_desc", "尚未通过Wi-Fi认证存储完整的登录信息");
			} else {
				bundle.putInt("ret_code", 0x20);
				bundle.putString("username", wifi_auth_sp.getString("username", ""));
				bundle.putString("password", wifi_auth_sp.getString("password", ""));
			}
		} else if (ssoPrefPinFrom.equalsIgnoreCase("from_input")) {
			if (sp.getString("sso_pref_input_username", "").equalsIgnoreCase("")
					|| sp.getString("sso_pref_input_password", "").equalsIgnoreCase("")) {
				bundle.putInt("ret_code", 0x31);
				bundle.putString("err_desc", "设置的用户名或密码为空，请重新设置");
			} else {
				bundle.putInt("ret_code", 0x30);
				bundle.putString("username", sp.getString("sso_pref_input_username", ""));
				bundle.putString("password", sp.getString("sso_pref_input_password", ""));
			}
		} else {
			bundle.putInt("ret_code", 0x41);
			bundle.putString("err_desc", "暂不能读取登录信息设置，请清除应用程序数据后重试");
		}
		return bundle;
	}
	
	/**
	 * Keys and values are paired by index, so paramValues needs at least as many entries as
	 * paramKeys. Returns null when encoding or the request fails, or when the response set no
	 * cookies. Otherwise it returns only the cookies whose names are in cookieNameSet, which may
	 * be an empty list.
	 */
	public static ArrayList<Cookie> getCookieOfSite(String url, String[] paramKeys,
			String[] paramValues,  Set<String> cookieNameSet) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (int i = 0; i < paramKeys.length; i++) {
			paramList.add(new BasicNameValuePair(paramKeys[i], paramValues[i]));
		}
		HttpParams httpParameters = new BasicHttpParams();  
		// 8000 ms for connecting and for each socket read, so an unresponsive server fails the
		// call within seconds instead of blocking.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);  
		HttpConnectionParams.setSoTimeout(httpParameters, 8000);  
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		HttpPost post = new HttpPost(url); 
		try {
			post.setEntity(new UrlEncodedFormEntity(paramList));
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "post.setEntity() error");
			client.getConnectionManager().shutdown();
			return null;
		}
		try {
			// The response itself is ignored; only the cookies the client stored while handling it
			// are used.
			client.execute(post);
		} catch (ClientProtocolException e) {
			Log.d(TAG, "client.execute() ClientProtocolException");
			client.getConnectionManager().shutdown();
			return null;
		} catch (IOException e) {
			Log.d(TAG, "client.execute() IOException");
			client.getConnectionManager().shutdown();
			return null;
		}

		ArrayList<Cookie> retCookies = new ArrayList<Cookie>();
		List<Cookie> cookies = client.getCookieStore().getCookies();
		// The connection manager is shut down on every exit path, each error return included, so
		// no connection is left open.
		client.getConnectionManager().shutdown();
		if (!cookies.isEmpty()){
			for (int i = 0; i < cookies.size(); i++) {
				Log.d(TAG, cookies.get(i).getName());
				if (cookieNameSet.contains(cookies.get(i).getName()))
					retCookies.add(cookies.get(i));
			}
		} else {
			return null;
		}
		return retCookies;
	}
	
	/**
	 * Only name and value are copied, keyed by the cookie's domain; path, expiry and secure
	 * attributes are not carried over.
	 */
	public static void setCookie(List<Cookie> cookies, Context context) {
		// createInstance has to run before CookieSyncManager.getInstance below, which throws if no
		// instance exists.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : cookies) {
			String cookieString = cookie.getName() + "=" + cookie.getValue();
			cookieManager.setCookie(cookie.getDomain(), cookieString);
		}
		// sync writes the cookies now held in memory to the WebView's persistent cookie storage.
		CookieSyncManager.getInstance().sync();
		Log.d(TAG, "cookie set: " + (cookieManager.getCookie("portal.tsinghua.edu.cn") != null));
	}
}
