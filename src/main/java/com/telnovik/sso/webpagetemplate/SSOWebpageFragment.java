/*
 * A fragment that shows one web page in a WebView along with the menu that drives it. Its
 * arguments pick what is shown. A site index into SITES is either loaded directly or, for rows
 * with form field names, posted to with stored or passed credentials. NON_SSO instead takes a
 * WebView the host activity already created for a new window. The host must implement both
 * callback interfaces, which onAttach checks. navigate lets the host go back, forward or refresh
 * and learn when back history is used up.
 */
package com.telnovik.sso.webpagetemplate;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class SSOWebpageFragment extends SherlockFragment {

	/**
	 * Each row is either {url}, loaded with a plain request, or {loginUrl, userField,
	 * passwordField} for a form post; the site_id argument indexes these rows.
	 */
	public static final String[][] SITES = {
		// Single Sign-in
		{ URLConfigClass.https("m.tsinghua.edu.cn:443") + "/Login", "userName", "password" },     // SSO
		{ URLConfigClass.https("info.tsinghua.edu.cn:443") + "/Login", "userName", "password" },  // WELFARE
		{ URLConfigClass.https("id.tsinghua.edu.cn") + "/do/off/ui/auth/login/post/APP_ID_PLACEHOLDER_1/0?/login.do", "i_user", "i_pass" },    // CARD
		
		// Signed in pages
		{ "http://portal.tsinghua.edu.cn/minichan/roamaction.jsp?id=109" },    // MAIL_163
		{ "http://" + URLConfigClass.server("lib.tsinghua.edu.cn") + "/" },                                     // LIBRARY
		{ "http://m.tsinghua.edu.cn/minichan/roamaction.jsp?id=13" },          // LEARN_ZHUOYE
		{ "http://news.tsinghua.edu.cn/publish/news/mobile/index.html" },      // OUC
		{ "http://map.cic.tsinghua.edu.cn/mobile/" },                          // CAMPUSMAP
		
		// Normal pages
		{ "http://t.yygongjiao.com/" },                                        // YY
		
		// Others
		{ URLConfigClass.https("portal.tsinghua.edu.cn:443") + "/Login", "userName", "password" },  // PORTAL
		{ "https://id.tsinghua.edu.cn/do/off/ui/auth/login/post/APP_ID_PLACEHOLDER_2/0?/j_spring_security_thauth_roaming_entry", "i_user", "i_pass" },    // APPCENTER
		{ URLConfigClass.https("id.tsinghua.edu.cn") + "/do/off/ui/auth/login/post/APP_ID_PLACEHOLDER_3/0?/xsglxt/f/jyxt/anony/loginRedirect", "i_user", "i_pass" },    // GRAD
		{ "http://" + URLConfigClass.server("news.tsinghua.edu.cn") + "/publish/thunews/index.html" },          // THUNEWS
	};

	/**
	 * site_id values: SSO is row 0, and NON_SSO is a marker that is never used as a SITES index.
	 */
	public static final int SSO = 0;
	public static final int NON_SSO = -1;
	
	/**
	 * Actions accepted by navigate.
	 */
	public static final int BACK = 0;
	public static final int FORWARD = 1;
	public static final int REFRESH = 2;
	/**
	 * Argument key; the close item is hidden only when this is false and is shown when the key is
	 * absent.
	 */
	public static final String SHOW_CLOSE_IN_MENU = "show_close_in_menu";
	
	private getWebViewInterface mGetWebViewInterface;
	private closeTabInterface mCloseTabInterface;
	/**
	 * Created once and then reused, so later onCreateView calls return the same instance along
	 * with its history.
	 */
	private WebViewWithParam mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 没有容器时不创建视图
        if(container == null){
            return null;
        }
        
        // A view can have only one parent, so the cached WebView is detached from its old
        // container before being returned again.
        if (mWebView != null) {
        	if (mWebView.getParent() != null) {
        		((ViewGroup) mWebView.getParent()).removeView(mWebView);
        	}
        	return mWebView;
        }
		
		Bundle bundle = getArguments();
		int siteId = bundle.getInt("site_id");
	
		if (siteId == NON_SSO) {
			String tabTag = bundle.getString("tab_tag");
			mWebView = mGetWebViewInterface.getWebViewOfTab(tabTag);
			return mWebView;
		} else {
			boolean fetch_credential = bundle.getBoolean("fetch_credential", false);
			if (fetch_credential) {
				Bundle credential_bundle = SSOUtilClass.checkPreferences(this.getSherlockActivity().getApplicationContext());
				int retCode = credential_bundle.getInt("ret_code");
				// A nonzero low hex digit means the credential lookup failed, for example 0x21 %
				// 16 = 1. The error text is shown instead of a page and mWebView stays null, so
				// the next onCreateView tries again.
				if (retCode % 16 != 0) {
					View rootView = inflater.inflate(R.layout.textview, container, false);
					View textView = rootView.findViewById(R.id.text);
					((TextView) textView).setText(credential_bundle.getString("err_desc"));
					return rootView;
				}
				// Stored credentials are written into the arguments, replacing any that were
				// passed in.
				bundle.putString("username", credential_bundle.getString("username"));
				bundle.putString("password", credential_bundle.getString("password"));
			}
			// The fragment's own tag becomes the WebView's tab tag.
			mWebView = TabWebViewClient.newWebViewWithParam(getActivity(), getTag());
			
			String url = SITES[siteId][0];
			// The username and password are both URL-encoded.
			if (SITES[siteId].length >= 3) {
				try {
					String postData = SITES[siteId][1] + "=" + URLEncoder.encode(bundle.getString("username"), "UTF-8") + "&" 
							+ SITES[siteId][2] + "=" + URLEncoder.encode(bundle.getString("password"), "UTF-8");
					Log.v("SSOWebpageFragment", "url is " + url);
					mWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else {
				mWebView.loadUrl(url);
			}
			
			return mWebView;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            // Both casts fail here at attach time rather than at first use.
            mGetWebViewInterface = (getWebViewInterface) activity;
            mCloseTabInterface = (closeTabInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement getWebViewInterface, closeTabInterface");
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing before inflating leaves a single set of these items even when another attached
		// fragment has already inflated the same menu.
		if (menu != null && menu.hasVisibleItems())
			menu.clear();
		Log.v("test", "" + menu.size());
		inflater.inflate(R.menu.sso_webpage_menu, menu);
		Log.v("test", "" + menu.size());
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Returns false only for BACK when there is no WebView or no back history, and the host uses
	 * that to close the tab. FORWARD, REFRESH and unknown values return true even when nothing
	 * happens.
	 */
	public boolean navigate(int category) {
		switch (category) {
		case BACK:
			if (mWebView != null && mWebView.canGoBack()) {		
				mWebView.goBack();
			} else {
				return false;
			}
			break;
		case FORWARD:
			if (mWebView != null && mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case REFRESH:
			if (mWebView != null)
				mWebView.loadUrl(mWebView.getUrl());
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		switch(item.getItemId()) {
			case R.id.sso_menu_back: {
				if (mWebView != null && mWebView.canGoBack()) {		
					mWebView.goBack();
				}
				break;
			}
			case R.id.sso_menu_forward:
				if (mWebView != null && mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			case R.id.sso_menu_refresh:
				if (mWebView != null)
					mWebView.loadUrl(mWebView.getUrl());
				break;
			case R.id.sso_menu_close:
				// Only reports this tab's tag; what closing does is left to the host.
				mCloseTabInterface.closeTab(getTag());
				break;
			default:
				//注意切记调用系统方法
				rtn = super.onOptionsItemSelected(item);
				break;
		}
		return rtn;
	}
	
	// Called every time menu is displayed
	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		MenuItem item = menu.findItem(R.id.single_signin_setting);
		if (item != null) {
			item.setVisible(false);
		}
		item = menu.findItem(R.id.sso_menu_close);
		if (item != null) {
			// The close item is shown unless the arguments set SHOW_CLOSE_IN_MENU to false.
			if (getArguments().getBoolean(SHOW_CLOSE_IN_MENU, true))
				item.setVisible(true);
			else
				item.setVisible(false);
		}
	}
	
	/**
	 * Host callback that returns the WebView stored under a tab tag; used for NON_SSO pages.
	 */
	public interface getWebViewInterface {
		public WebViewWithParam getWebViewOfTab(String tabTag);
	}
	
	/**
	 * Host callback asked to close the tab with the given tag.
	 */
	public interface closeTabInterface {
		public void closeTab(String tabTag);
	}
}
