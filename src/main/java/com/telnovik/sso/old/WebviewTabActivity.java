/*
 * Shows single sign-on web pages in tabs: a fixed home tab holds four site buttons, and each
 * WebView opened becomes its own tab. Every button first calls checkPreferences, which loads
 * stored credentials or returns a code that handlePrefCheckInvalid turns into a toast. Three
 * buttons POST the credentials straight into a new WebView. The library button runs getInfoCookie
 * on a background thread, whose result reaches mHandler, which copies the session cookie into the
 * WebView cookie store and opens the library page. MyWebViewClient registers each WebView as a tab
 * on its first page start, and downloads go to a CustomizedDialog.
 */
package com.telnovik.sso.old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedDialog;
import com.telnovik.main.R;
import com.telnovik.sso.SSOPreferenceActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.apache.http.util.EncodingUtils;

/**
 * As the TabContentFactory, the activity hands TabHost the WebView stored under a tab's tag, so a
 * tag must be in tabHash before its tab is first shown.
 */
public class WebviewTabActivity extends TabActivity implements TabHost.TabContentFactory {
	
	/**
	 * A single title-bar bar shared by all tabs, so it shows whichever WebView reported progress
	 * last.
	 */
	private ProgressBar mWindowTitlePbar;
	/**
	 * Tab tag to WebView. Being a value here is the only test for whether a WebView already has a
	 * tab, and the title-bar buttons and createTabContent read it.
	 */
	private HashMap<String,View> tabHash;
	/**
	 * WebView to tab tag, the reverse of tabHash, so onReceivedTitle can find the tab that a page
	 * belongs to.
	 */
	private HashMap<View,String> tabHashReverse;
	/**
	 * Tab tag to the inflated indicator layout whose text view shows the page title.
	 */
	private HashMap<String,View> tabTitleHash;
	/**
	 * One listener shared by every WebView, including pop-up windows.
	 */
	private MyWebViewDownLoadListener dowloader;
	/**
	 * Null until getInfoCookie first runs; mHandler dismisses it on either result.
	 */
	private ProgressDialog mGetInfoCookieDialog;
	private static String mMportalUrl=URLConfigClass.SSO_M_PORTAL_URL;
	private static String mInfoUrl=URLConfigClass.SSO_INFO_URL;
	private static String mLibUrl=URLConfigClass.SSO_LIB_URL;
	private static String mLearnUrl=URLConfigClass.SSO_LEARN_URL;
	/**
	 * Written only by checkPreferences on a valid result, so after an invalid check they keep the
	 * last valid pair, or stay null if there was none.
	 */
	private String mLoginUsername;
	private String mLoginPassword;
	/**
	 * Set on the getInfoCookie thread before the message is sent and read in handleMessage; null
	 * there means no JSESSIONID cookie came back.
	 */
	private Cookie infoCookie;
	private Handler mHandler;
	private Activity mActivity;
	/**
	 * Values for Message.what passed from the getInfoCookie thread to mHandler.
	 */
	private int GET_INFO_COOKIE_SUCCESS=1;
	private int GET_INFO_COOKIE_FAIL=2;
	/**
	 * Only ever incremented, so tab tags are "1", "2", ... and no tag is reused.
	 */
	private int tabNum=0;   
	private Resources resources;
	private Drawable bkgDrawable;
	private TabHost tabHost;
	/**
	 * Lets mHandler ignore a fetch that finishes after onDestroy.
	 */
	private boolean mDestroyed=false;
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the settings item handled by onOptionsItemSelected.
		this.getMenuInflater().inflate(R.menu.sso_menu, menu);   
		return true;  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=false;     
		// The settings item opens SSOPreferenceActivity, where the credential source and typed
		// credentials are stored; any other item goes to the superclass.
		switch(item.getItemId()) {
		case R.id.single_signin_setting:{
			Intent intent=new Intent(this, SSOPreferenceActivity.class);
			startActivity(intent);    
			res=true;}break;      
		default:
			res=super.onOptionsItemSelected(item);    
		}
		return res;
	}	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply the tab host, the site buttons, the progress bar and the three
		// title-bar buttons that are looked up below.
		setContentView(R.layout.sso_webview_tabhost);
		mActivity=this;
		resources=getResources();			
		bkgDrawable=resources.getDrawable(R.drawable.view_background2);
		tabHash=new HashMap<String,View>();
		tabHashReverse=new HashMap<View,String>();
		tabTitleHash=new HashMap<String,View>();
		dowloader=new MyWebViewDownLoadListener();
		mGetInfoCookieDialog=null;
		tabHost=this.getTabHost();
		// The first tab, "home", holds the site buttons and has no WebView.
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator(getString(R.string.tab_bar_home)).setContent(R.id.sso_home_sites));
		mWindowTitlePbar=(ProgressBar)findViewById(R.id.sso_pbar);    
		
		View tabRefreshBtn=findViewById(R.id.custom_titlebar_refresh_btn);
		tabRefreshBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The home tab has no entry in tabHash, so the lookup below would return null
				// there.
				if (!tabHost.getCurrentTabTag().equals("home"))
				{
					WebView webView=(WebView) tabHash.get(tabHost.getCurrentTabTag());
					// Reloads by URL, so a page first reached by postUrl is fetched again with
					// GET.
					webView.loadUrl(webView.getUrl());
				}
			}

		});
		
		View tabBackBtn=findViewById(R.id.custom_titlebar_left_btn);
		tabBackBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!tabHost.getCurrentTabTag().equals("home"))
				{
					WebView webView=(WebView) tabHash.get(tabHost.getCurrentTabTag());
					if (webView.canGoBack())
						webView.goBack();
				}
			}

		});

		View tabForwardBtn=findViewById(R.id.custom_titlebar_right_btn);
		tabForwardBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!tabHost.getCurrentTabTag().equals("home"))
				{
					WebView webView=(WebView) tabHash.get(tabHost.getCurrentTabTag());
					if (webView.canGoForward())
						webView.goForward();
				}
			}

		});

		Button mportalBtn=(Button) findViewById(R.id.webview_mportal);
		mportalBtn.setOnClickListener(new Button.OnClickListener()
		{

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				// A low nibble of 1 marks an invalid check: 0x21 is 33 and 33 % 16 is 1, so it is
				// rejected, while 0x20 is 32 and gives 0, so credentials were loaded.
				int res=checkPreferences();
				if (res%16==1)
					handlePrefCheckInvalid(res);
				else
				{
					// The new WebView is not added to any view yet; its first onPageStarted
					// reaches shouldOverrideUrlLoading, which gives it a tab and switches to it.
					WebView mWebView=new WebView(mActivity);
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.getSettings().setLoadWithOverviewMode(true);
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					mWebView.getSettings().setSupportMultipleWindows(true);
					mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					mWebView.getSettings().setSupportZoom(true);
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.setWebViewClient(new MyWebViewClient());
					mWebView.setWebChromeClient(new MyWebChromeClient());
					mWebView.setDownloadListener(dowloader);
					// The form body sends the credentials in the userName and password fields; the
					// one-argument URLEncoder.encode uses the platform default charset.
					String postData="userName="+URLEncoder.encode(mLoginUsername)+"&"+"password="+URLEncoder.encode(mLoginPassword);
					// postUrl sends the body as a form POST, so the site receives the login
					// directly in the first request.
					mWebView.postUrl(mMportalUrl, EncodingUtils.getBytes(postData,"BASE64"));
				}
			}

		});
				
		Button infoBtn=(Button) findViewById(R.id.webview_info);
		infoBtn.setOnClickListener(new Button.OnClickListener()
		{

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				int res=checkPreferences();
				if (res%16==1)
					handlePrefCheckInvalid(res);
				else
				{
					WebView mWebView=new WebView(mActivity);
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.getSettings().setLoadWithOverviewMode(true);
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					mWebView.getSettings().setSupportMultipleWindows(true);
					mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					mWebView.getSettings().setSupportZoom(true);
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.setWebViewClient(new MyWebViewClient());
					mWebView.setWebChromeClient(new MyWebChromeClient());
					mWebView.setDownloadListener(dowloader);
					String postData ="userName="+URLEncoder.encode(mLoginUsername)+"&"+"password="+URLEncoder.encode(mLoginPassword);
					mWebView.postUrl(mInfoUrl, EncodingUtils.getBytes(postData,"BASE64"));
				}
			}

		});
		
		Button learnBtn=(Button) findViewById(R.id.webview_learn);
		learnBtn.setOnClickListener(new Button.OnClickListener()
		{

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				int res=checkPreferences();
				if (res%16==1)
					handlePrefCheckInvalid(res);
				else
				{
					WebView mWebView=new WebView(mActivity);
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.getSettings().setLoadWithOverviewMode(true);
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					mWebView.getSettings().setSupportMultipleWindows(true);
					mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					mWebView.getSettings().setSupportZoom(true);
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.setWebViewClient(new MyWebViewClient());
					mWebView.setWebChromeClient(new MyWebChromeClient());
					mWebView.setDownloadListener(dowloader);
					// This site takes the same credentials under the field names userid and
					// userpass.
					String postData="userid="+URLEncoder.encode(mLoginUsername)+"&"+"userpass="+URLEncoder.encode(mLoginPassword);
					mWebView.postUrl(mLearnUrl, EncodingUtils.getBytes(postData,"BASE64"));
				}
			}

		});
		
		Button libBtn=(Button) findViewById(R.id.webview_lib);
		libBtn.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The library page is not opened here; it needs the session cookie from the info
				// site, which getInfoCookie fetches first.
				int res=checkPreferences();
				if (res%16==1)
					handlePrefCheckInvalid(res);
				else
					getInfoCookie();
			}

		});
		
		// Built on the main thread in onCreate, so handleMessage runs on the UI thread, where it
		// may touch the dialog, toasts and WebViews.
		mHandler=new Handler()
		{
			@SuppressLint("NewApi")
			@Override
			public void handleMessage(Message msg)
			{
				// A result that comes after the activity is destroyed (rotated or closed during
				// the fetch) is dropped: its dialog's window is gone.
				if (mDestroyed)
					return;
				if (msg.what==GET_INFO_COOKIE_SUCCESS)
				{
					// dismiss the progress dialog
					if (mGetInfoCookieDialog!=null&&mGetInfoCookieDialog.isShowing())
						mGetInfoCookieDialog.dismiss();
					// The request succeeded but gave no JSESSIONID cookie, so there is no login to
					// pass on.
					if (infoCookie==null)
					{
						String toastMsg="获取登录凭证失败，请稍后再试";
						Toast.makeText(WebviewTabActivity.this, toastMsg, Toast.LENGTH_LONG).show();
					}
					else
					{
						// sync to CookieManager
						CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cookieManager=CookieManager.getInstance();
						// For a cookie JSESSIONID with value abc and domain d, this gives
						// "JSESSIONID=abc; domain=d", stored under the key d.
						String cookieString=infoCookie.getName()+"="+infoCookie.getValue()+"; domain="+infoCookie.getDomain();
						cookieManager.setCookie(infoCookie.getDomain(),cookieString);
						// Flushes the cookie store so the library request below is sent with the
						// session cookie.
						CookieSyncManager.getInstance().sync();
						WebView mWebView=new WebView(mActivity);
						mWebView.getSettings().setJavaScriptEnabled(true);
						mWebView.getSettings().setLoadWithOverviewMode(true);
						mWebView.getSettings().setUseWideViewPort(true);
						mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						mWebView.getSettings().setSupportMultipleWindows(true);
						mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
						mWebView.getSettings().setSupportZoom(true);
						mWebView.getSettings().setBuiltInZoomControls(true);
						mWebView.setWebViewClient(new MyWebViewClient());
						mWebView.setWebChromeClient(new MyWebChromeClient());
						mWebView.setDownloadListener(dowloader);
						// A plain GET; the login rides only on the cookie set above.
						mWebView.loadUrl(mLibUrl);
					}
				}
				else if (msg.what==GET_INFO_COOKIE_FAIL)
				{
					// dismiss the progress dialog
					if (mGetInfoCookieDialog!=null&&mGetInfoCookieDialog.isShowing())
						mGetInfoCookieDialog.dismiss();
					String toastMsg="获取登录凭证失败，请检查网络连接，稍后重试";
					Toast.makeText(WebviewTabActivity.this, toastMsg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Counts opens of this screen per day under the key today + ".sso". For example, with
		// "today" holding X, the count under "X.sso" goes from 0 to 1 on the first open. Nothing
		// is counted while "today" is empty.
		SharedPreferences usageStatSp=getSharedPreferences("usage_stat",MODE_PRIVATE);
		String today=usageStatSp.getString("today","");
		if (!today.equals(""))
		{
			SharedPreferences.Editor sharedPrefEditor=usageStatSp.edit();
			sharedPrefEditor.putLong(today+".sso",usageStatSp.getLong(today+".sso", 0)+1);
			sharedPrefEditor.commit();
		}
		
		// Checking on open warns the user early and loads the credentials before any button is
		// pressed.
		int res=checkPreferences();
		if (res%16==1)
			handlePrefCheckInvalid(res);
	}
	
	@Override
	protected void onDestroy()
	{
		// Set before super.onDestroy so that a fetch still running drops its result instead of
		// touching a dead window.
		mDestroyed=true;
		super.onDestroy();
	}
	
	public void getInfoCookie()
	{
		// Must be called on the UI thread; the dialog is indeterminate and stays up until mHandler
		// dismisses it.
		mGetInfoCookieDialog=ProgressDialog.show(mActivity, "",
				"正在获取登录凭证，请稍候...", true);
		new Thread()
		{
			@Override
			public void run()
			{
				// The same userName and password fields that the info button posts.
				List<NameValuePair> myList=new ArrayList<NameValuePair>();
				myList.add(new BasicNameValuePair("userName",mLoginUsername));
				myList.add(new BasicNameValuePair("password",mLoginPassword));
				HttpParams httpParameters=new BasicHttpParams();
				// 8000 ms each for connecting and for waiting on data, so a dead network ends in
				// GET_INFO_COOKIE_FAIL instead of a spinner that never ends.
				HttpConnectionParams.setConnectionTimeout(httpParameters,8000);
				HttpConnectionParams.setSoTimeout(httpParameters,8000);
				DefaultHttpClient client=new DefaultHttpClient(httpParameters);
				HttpPost post=new HttpPost(mInfoUrl);
				// Any exception while building or sending the request turns the result into
				// GET_INFO_COOKIE_FAIL.
				boolean success=true;
				try
				{
					post.setEntity(new UrlEncodedFormEntity(myList));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					success=false;
				}
				try
				{
					// The response body is not read; only the cookies that the client stores from
					// the response matter.
					client.execute(post);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					success=false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					success=false;
				}
				Message msg=Message.obtain();
				if (success)
				{
					List<Cookie> cookies=client.getCookieStore().getCookies();
					infoCookie=null;
					if (!cookies.isEmpty())
					{
						// Every cookie name is logged; if more than one JSESSIONID is present (the
						// name match ignores case), the last one wins.
						for (int i=0; i<cookies.size(); i++)
						{
							Log.d("webview", cookies.get(i).getName());
							if (cookies.get(i).getName().equalsIgnoreCase("JSESSIONID"))
							{
								infoCookie=cookies.get(i);
							}
						}
					}
					msg.what=GET_INFO_COOKIE_SUCCESS;
				}
				else
					msg.what=GET_INFO_COOKIE_FAIL;
				// The connection is shut down before the message is sent, so the client is
				// released whatever the handler does.
				client.getConnectionManager().shutdown();
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public View createTabContent(String tag)
	{
		// Returns null for a tag never put into tabHash; the home tab never comes here because its
		// content is a view id.
		return tabHash.get(tag);
	}
	
	// The high nibble names the credential source, a low nibble of 1 marks the setting as invalid.
	public int checkPreferences()
	{
		// Possible results: 0x11 when no source is chosen, 0x20 or 0x30 when Wi-Fi or typed
		// credentials are valid, 0x21 or 0x31 when one of their fields is empty, and 0x41 for any
		// other stored source value.
		int res=0;
		// The default preferences hold the chosen source and the typed credentials; Wi-Fi
		// credentials come from the separate "wifi_auth_stub" file.
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String ssoPrefPinFrom=sp.getString("sso_pref_pin_from", "");
		if (ssoPrefPinFrom.equalsIgnoreCase(""))
		{
			res+=0x11;
		}
		else if (ssoPrefPinFrom.equalsIgnoreCase("from_wifi"))
		{
			SharedPreferences wifi_auth_sp=getSharedPreferences("wifi_auth_stub", MODE_PRIVATE);
			if (wifi_auth_sp.getString("username", "").equalsIgnoreCase("")||wifi_auth_sp.getString("password", "").equalsIgnoreCase(""))
			{
				res+=0x21;
			}
			else
			{
				res+=0x20;
				mLoginUsername=wifi_auth_sp.getString("username", "");
				mLoginPassword=wifi_auth_sp.getString("password", "");
			}
		}
		else if (ssoPrefPinFrom.equalsIgnoreCase("from_input"))
		{
			if (sp.getString("sso_pref_input_username", "").equalsIgnoreCase("")||sp.getString("sso_pref_input_password", "").equalsIgnoreCase(""))
			{
				res+=0x31;
			}
			else
			{
				res+=0x30;
				mLoginUsername=sp.getString("sso_pref_input_username", "");
				mLoginPassword=sp.getString("sso_pref_input_password", "");
			}
		}
		else
			res+=0x41;           
		return res;
	}
	
	public void handlePrefCheckInvalid(int value)
	{
		// value / 16 keeps the high nibble, so 0x31 (49) gives 3 and picks the third toast. A code
		// whose high nibble is outside 1 to 4 shows nothing.
		if (value/16==0x01)
		{
			String alertMsg="尚未设置登录密码，请按手机“menu”键设置";
			Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
		}
		else if (value/16==0x02)
		{
			String alertMsg="尚未通过Wi-Fi认证存储完整的登录信息，请重新设置";
			Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
		}
		else if (value/16==0x03)
		{
			String alertMsg="设置的用户名或密码为空，请重新设置";
			Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
		}
		else if (value/16==0x04)
		{
			String alertMsg="暂不能读取登录信息设置，请清除应用程序数据后重试";
			Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each WebView made by a button or mHandler gets its own instance; a pop-up window shares the
	 * instance of the page that opened it.
	 */
	private class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);
			// A title that arrives before the WebView has a tab finds no tag and is dropped.
			String tag=tabHashReverse.get(view);
			if (tag!=null)
			{
				View tabLayout=tabTitleHash.get(tag);
				if (tabLayout!=null)
				{
					TextView tv=(TextView) tabLayout.findViewById(R.id.sso_tab_text);
					if (tv!=null)
						tv.setText(title);
				}
			}
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// A finished load (100) becomes 0, which empties the bar.
			mWindowTitlePbar.setProgress(newProgress%100);
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			Log.d("webview", "onCreateWindow");
			// Configured like the button WebViews, but without overview mode or a default zoom.
			WebView tWebView=new WebView(mActivity);
			WebSettings settings=tWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setSupportMultipleWindows(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			tWebView.setWebViewClient(new MyWebViewClient());
			tWebView.setWebChromeClient(this);
			tWebView.setDownloadListener(dowloader);
			// Handing the new WebView back through the transport and sending the message makes it
			// load the pop-up's content; returning true reports that a window was created. It
			// becomes a tab on its first page start because it is not yet in tabHash.
			WebView.WebViewTransport webViewTransport=(WebView.WebViewTransport) resultMsg.obj;
			webViewTransport.setWebView(tWebView);
			resultMsg.sendToTarget();
			return true;
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			// The page's JavaScript waits on result; the dialog cannot be cancelled, so the only
			// way out is the button that calls confirm.
			AlertDialog.Builder builder=new AlertDialog.Builder(WebviewTabActivity.this);
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(WebviewTabActivity.this);
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			});
			// The neutral button calls cancel, so the page's confirm() returns false; with
			// cancelling disabled, one of the two buttons must be pressed.
			builder.setNeutralButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result.cancel();
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result)
		{
			// Prompts keep the default WebView handling.
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}
	
	private class MyWebViewClient extends WebViewClient
	{
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d("webview", "shouldOverrideUrlLoading");
			// Only a WebView not yet in tabHash gets a new tab; the button handlers create
			// WebViews without registering them, so their first navigation, or else the start of
			// their first page (onPageStarted, with a null url), lands here and is what makes them
			// visible as a tab.
			if (!tabHash.containsValue(view))
			{
				// The tag comes from the incremented counter, so the third WebView to get a tab
				// gets the tag "3".
				tabNum++;
				String tabTag=String.valueOf(tabNum);
				LinearLayout tabLayout=(LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.sso_tab_layout,null);
				TextView tabText=(TextView) tabLayout.findViewById(R.id.sso_tab_text);
				// The indicator starts blank; onReceivedTitle fills it once it finds this tag
				// through tabHashReverse.
				tabText.setText("");
				tabHost.addTab(tabHost.newTabSpec(tabTag).setIndicator(tabLayout).setContent(WebviewTabActivity.this));
				tabHash.put(tabTag,view);
				tabHashReverse.put(view,tabTag);
				tabTitleHash.put(tabTag,tabLayout);
				// The three maps must be filled before this call, because selecting the tab is
				// what makes TabHost ask createTabContent for the WebView.
				tabHost.setCurrentTabByTag(tabTag);
			}
			if (url!=null)
				view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// A first load by postUrl or loadUrl does not pass through shouldOverrideUrlLoading;
			// null keeps the page that is already loading (a POST stays a POST).
			if (!tabHash.containsValue(view))
				shouldOverrideUrlLoading(view, (String) null);
		}
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener
	{
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength)
		{
			String urlFrags[];
			String fileName="";		
			String contentDispositions[];
			// Takes out spaces and the two-character sequences backslash-n and backslash-t, then
			// splits on semicolons. For example, attachment; filename="a b.pdf" becomes attachment
			// and filename="ab.pdf", so spaces inside the name are lost too.
			contentDispositions=contentDisposition.replace("\\n", "").replace(" ", "").replace("\\t", "").split(";");			
			// If several parts start with filename=, the last one that passes the test wins.
			for (int i=0;i<contentDispositions.length;i++)
			{
				// Drops "filename=" and, when present, the enclosing quotes; for example
				// filename="a.pdf" and filename=a.pdf both give a.pdf. The length test above 11
				// skips an empty name "" and guards the substring bounds.
				if (contentDispositions[i].startsWith("filename=")&&contentDispositions[i].length()>11)
				{
					// Nine characters is the length of "filename=".
					fileName=contentDispositions[i].substring(9);
					if (fileName.startsWith("\"")&&fileName.endsWith("\""))
						fileName=fileName.substring(1,fileName.length()-1);
				}
			}
			if (fileName.equals(""))
			{
				urlFrags=url.split("/");
				fileName=urlFrags[urlFrags.length-1];
			}
			if (fileName.equals(""))
				fileName="UnknownNameFile";
			String popMsg="url:"+url+"\n"+"userAgent:"+userAgent+"\n"
					+"contentDisposition:"+contentDisposition+"\n"
					+"mimetype:"+mimetype+"\n"+"contentLength:"+contentLength;
			Log.d("SSO",popMsg);
			// Passes along the cookies the WebView cookie store holds for one fixed host, whatever
			// host the download comes from.
			String cookie=CookieManager.getInstance().getCookie("learn.tsinghua.edu.cn");
			// The dialog gets the URL, the chosen file name, the length as reported (possibly -1
			// when unknown) and that cookie string.
			CustomizedDialog cd=new CustomizedDialog(mActivity, url, fileName, contentLength, cookie);
			cd.show();
		}
	}
}
