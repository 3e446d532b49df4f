/*
 * Older sign-on page: it reads saved credentials, then POSTs them as a form body to the portal URL
 * in a WebView with back, forward and refresh title-bar buttons. checkPreferences both returns a
 * code and fills the credential fields, so it must run before the POST is built. Any code ending
 * in 1 skips the WebView and shows a toast chosen by the code's upper part. The chrome client
 * turns page alerts and confirms into native dialogs and gives script-opened windows a new
 * WebView; the view client keeps all link loads in the same view.
 */
package com.telnovik.sso.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;

import org.apache.http.util.EncodingUtils;

import java.net.URLEncoder;

public class WebviewActivity extends Activity {
	private WebView mWebView = null;
	private ProgressBar mWindowTitlePbar = null;
	private TextView windowTitleTextView = null;
	private LinearLayout rootLayout; 
	private static String mMportalUrl = URLConfigClass.SSO_M_PORTAL_URL;
	/**
	 * Set only as a side effect of checkPreferences on a success code, and null otherwise.
	 */
	private String mLoginUsername;
	private String mLoginPassword;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sso_mywebview);
		Log.d("webview","oncreate()");
		rootLayout = (LinearLayout) findViewById(R.id.webview_root);
		
		mWindowTitlePbar = (ProgressBar)findViewById(R.id.sso_pbar);
		
		// set onClick onclick listeners for refresh button
		View tabRefreshBtn = findViewById(R.id.custom_titlebar_refresh_btn);
		
		tabRefreshBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// mWebView stays null when the settings check fails, so all three title-bar
				// buttons do nothing in that case.
				if (mWebView!=null)
				{
					mWebView.loadUrl(mWebView.getUrl());
				}
					
			}
			
		});
		
		// set back button
		View tabBackBtn = findViewById(R.id.custom_titlebar_left_btn);
		
		tabBackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mWebView != null && 
						mWebView.canGoBack())
					mWebView.goBack();
			}
			
		});
		
		// set forward button
		View tabForwardBtn = findViewById(R.id.custom_titlebar_right_btn);
		
		tabForwardBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mWebView != null && 
						mWebView.canGoForward())
					mWebView.goForward();
			}
			
		});

		// Codes from checkPreferences end in 1 when unusable. For example, 49 % 16 = 1 goes to the
		// toast, while 48 % 16 = 0 loads the page.
		int checkPrefRet = this.checkPreferences();
		if (checkPrefRet%16 == 1)
			handlePrefCheckInvalid(checkPrefRet);
		else 
		{
			// Obtain handle to WebView
			mWebView = (WebView) findViewById(R.id.webview_minfo);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setUseWideViewPort(true);
			// Multiple-window support together with automatic window opening makes script popups
			// go through MyWebChromeClient.onCreateWindow.
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.getSettings().setSupportMultipleWindows(true);
			
			mWebView.setWebViewClient(new MyWebViewClient());
			mWebView.setWebChromeClient(new MyWebChromeClient());
			// Load a page
			Log.d("webview","before loadurl");
			// The form body is built from the fields checkPreferences has just filled.
			String postData = "userName="+URLEncoder.encode(mLoginUsername)+"&"+"password="+URLEncoder.encode(mLoginPassword);
			mWebView.postUrl(mMportalUrl, EncodingUtils.getBytes(postData, "BASE64"));	
			Log.d("webview","after loadurl");
		}
	}
	
	// Result codes: high nibble is the credential source, low bit set means unusable
	public int checkPreferences() {
		// The high part (value / 16) names the credential source: 1 none set, 2 Wi-Fi, 3 typed
		// input, 4 unknown. The low bit marks failure. For example, from_wifi with both values
		// present gives 32 and copies them into the fields.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String ssoPrefPinFrom = sp.getString("sso_pref_pin_from", "");
		int checkResult;
		if (ssoPrefPinFrom.equalsIgnoreCase(""))
			checkResult = 17;
		else
			if (ssoPrefPinFrom.equalsIgnoreCase("from_wifi")) {
				// The Wi-Fi credentials come from a separate private preferences file, not the
				// default one.
				SharedPreferences wifi_auth_sp = this.getSharedPreferences("wifi_auth_stub", Activity.MODE_PRIVATE);
				if (wifi_auth_sp.getString("username", "").equalsIgnoreCase("") ||
						wifi_auth_sp.getString("password","").equalsIgnoreCase(""))
					checkResult = 33;
				else 
				{
					mLoginUsername = wifi_auth_sp.getString("username", "");
					mLoginPassword = wifi_auth_sp.getString("password","");
					checkResult = 32;
				}
			} else if (ssoPrefPinFrom.equalsIgnoreCase("from_input"))
			{
				if (sp.getString("sso_pref_input_username", "").equalsIgnoreCase("") ||
						sp.getString("sso_pref_input_password", "").equalsIgnoreCase(""))
					checkResult = 49;
				else 
				{
					mLoginUsername = sp.getString("sso_pref_input_username", "");
					mLoginPassword = sp.getString("sso_pref_input_password", "");
					checkResult = 48;
				}
			} else
				checkResult = 65;
			
				
				
		return checkResult;
	}
	
	/**
	 * Picks the message by value / 16. For example, 49 / 16 = 3 gives the empty
	 * username-or-password message. Quotients outside 1 to 4 show nothing.
	 */
	public void handlePrefCheckInvalid(int value) {
		if (value / 16 == 1) {
			String alertMsg = "尚未设置登录密码，请在“一站访问”中按手机“menu”键设置";
			Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (value / 16 == 2) {
				String alertMsg = "尚未通过Wi-Fi认证存储完整的登录信息，请在“一站访问”中重新设置";
				Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
			}
			else
			{
				if (value / 16 == 3) {
					String alertMsg = "设置的用户名或密码为空，请在“一站访问”中重新设置";
					Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
				} else
				{
					if (value / 16 == 4)
					{
						String alertMsg = "暂不能读取登录信息设置，请清除应用程序数据后重试";
						Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient  
	{  
		public boolean onCreateWindow(WebView view, boolean dialog,  
				boolean userGesture, Message resultMsg) {
			Log.d("webview", "onCreateWindow");
			// The new view is built with the application context and added to the root layout.
			// Handing it back through the transport and sending resultMsg completes the window
			// request.
			WebView tWebView= new WebView(getApplicationContext());
			WebSettings settings = tWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setSupportMultipleWindows(true);
			tWebView.setWebViewClient(new MyWebViewClient());
			// The same chrome client is reused, so windows opened from the popup are handled the
			// same way.
			tWebView.setWebChromeClient(this);              
			rootLayout.addView(tWebView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;  
			transport.setWebView(tWebView);  
			resultMsg.sendToTarget();  
			return true;  
		}  
		
		/** 
		 * 设置titlebar
		 */
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (WebviewActivity.this.windowTitleTextView != null) {
				WebviewActivity.this.windowTitleTextView.setText(title);
			}
		}
		
		/** 
		 * 设置进度条
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (WebviewActivity.this.mWindowTitlePbar != null) {
				// 100 % 100 = 0, so the bar drops back to empty when a load finishes; values 0 to
				// 99 show as they are.
				WebviewActivity.this.mWindowTitlePbar.setProgress(newProgress % 100);
			}
		}

		/** 
		 * 捕获alert消息 
		 */  
		public boolean onJsAlert(WebView view, String url, String message,  
				final JsResult result) {  
			// The page's script waits until result is confirmed or cancelled. With
			// setCancelable(false), only the buttons can close the dialog, so one of them always
			// resolves it.
			AlertDialog.Builder b = new AlertDialog.Builder(WebviewActivity.this);  
			b.setTitle("提示");  
			b.setMessage(message);  
			b.setPositiveButton("确定", new AlertDialog.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					result.confirm();  
				}  
			});  
			b.setCancelable(false);  
			b.create();
			b.show();  
			return true;  
		}  

		/** 
		 * 捕获confirm消息 
		 *
		 */  
		public boolean onJsConfirm(WebView view, String url, String message,  
				final JsResult result) {  
			AlertDialog.Builder b = new AlertDialog.Builder(WebviewActivity.this);  
			b.setTitle("提示");  
			b.setMessage(message);  
			b.setPositiveButton("确定", new AlertDialog.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					result.confirm();  
				}  
			});  
			b.setNeutralButton("取消", new AlertDialog.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					result.cancel();  
				}  
			});  
			b.setCancelable(false);  
			b.create();  
			b.show();  
			return true;  
		}  

		/** 
		 * 捕获prompt消息 
		 */  
		public boolean onJsPrompt(WebView view, String url, String message,  
				String defaultValue, final JsPromptResult result) {  
			// Prompts are left to WebChromeClient's default handling.
			return super.onJsPrompt(view, url, message, defaultValue, result);  
		}  
	}

	private class MyWebViewClient extends WebViewClient {  

		/**
		 * Returning true after loading the URL here keeps every navigation in this WebView instead
		 * of handing it to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("webview","shouldOverrideUrlLoading");
			// Open links in this WebView instead of an external browser
			view.loadUrl(url);
			return true;
		}
	}
}
